import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import org.junit.After;
import org.junit.Test;

/** Mystery mode, the timed score run (issue 10). */
public class MysteryTest {
    private GameHarness game;

    @After
    public void shutDown() throws Exception {
        if (game != null) {
            game.shutdown();
        }
    }

    /** Start, then its second row: mystery mode. */
    private void openMystery(int mode) throws Exception {
        game.toMainMenu();
        game.press("fire");
        game.press("down");
        game.press("fire");
        assertEquals(mode, game.getInt("gameMode"));
    }

    @Test
    public void lockedModeSaysSoAndGoesBack() throws Exception {
        game = GameHarness.boot();
        openMystery(11);
        game.press("fire");
        assertEquals("fire does not start it", 11, game.getInt("gameMode"));
        game.press("softRight");
        assertEquals(2, game.getInt("gameMode"));
        assertEquals("back on the start sub-menu", 1, game.getInt("gameState"));
    }

    @Test
    public void purchasedUnlockRunsToTheResult() throws Exception {
        game = GameHarness.boot();
        // Test code alone records the SMS purchase: its paid path sets mysteryUnlocked (bonus) to 1.
        game.set("bonus", 1);
        openMystery(12);
        game.press("fire");
        assertEquals("world map with the run's timer", 22, game.getInt("gameMode"));
        assertEquals(300, game.getInt("bonusCount"));
        game.set("random", new Random(1)); // a seeded roll, so the first room has enemies to kill
        game.press("5");
        assertTrue(game.waitFor(600, () -> game.getInt("gameMode") == 3));
        assertTrue("a kill scores", game.pressUntil("fire", 1200, () -> game.getInt("goldHundreds") > 0));
        assertTrue("counts down", game.getInt("bonusCount") < 300);

        game.set("bonusCount", 2); // only to skip most of the 300-count wait (about 3 minutes)
        assertTrue(game.waitFor(200, () -> game.getInt("gameMode") == 13));
        int score = game.getInt("goldHundreds");
        assertEquals("new high score", score, game.getInt("highScore"));
        game.ticks(3);
        int cx = game.getInt("centerX"), cy = game.getInt("centerY"); // drawn from (cx + 5, cy - 35)
        assertTrue("kill count drawn beside the arrow", game.drawnIn(cx + 4, cy - 38, cx + 32, cy - 20));
        game.press("fire");
        assertTrue(game.waitFor(600, () -> game.getInt("gameMode") == 2));

        game = game.reboot();
        game.waitFor(600, () -> game.getInt("gameMode") == 77);
        assertEquals("high score saved", score, game.getInt("highScore"));
    }
}
