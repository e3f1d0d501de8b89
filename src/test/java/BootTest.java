import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Boot: logo and its sound question, title, loading bar, main menu. */
public class BootTest {
    private GameHarness game;

    @After
    public void shutDown() throws Exception {
        if (game != null) {
            game.shutdown();
        }
    }

    @Test
    public void bootsThroughLogoAndTitleToTheMainMenu() throws Exception {
        game = GameHarness.boot();
        assertTrue(game.waitFor(600, () -> game.getInt("gameMode") == 77));
        game.toMainMenu();
        assertEquals("music on", 1, game.getInt("musicOption"));
        assertEquals("main menu, first row", 0, game.getInt("gameState") + game.getInt("menuRow"));
    }

    @Test
    public void rightSoftKeyAtTheSoundQuestionTurnsMusicOff() throws Exception {
        game = GameHarness.boot();
        assertTrue(game.pressUntil("softRight", 600, () -> game.getInt("gameMode") == 1));
        assertEquals(0, game.getInt("musicOption"));
    }
}
