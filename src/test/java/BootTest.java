import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Boots the real game in MicroEmulator: it is up once GameCanvas.gameMode leaves 0. */
public class BootTest {
    private GameHarness game;

    @After
    public void shutDown() throws Exception {
        if (game != null) {
            game.shutdown();
        }
    }

    @Test
    public void bootsIntoAGameMode() throws Exception {
        game = GameHarness.boot();
        assertTrue("gameMode is still 0", game.waitFor(30000, () -> game.getInt("gameMode") != 0));
    }
}
