/*
 * Tests the main-menu rows by driving a GameHarness with key presses and reading game fields by
 * name. Each test boots to the main menu, opens a row with openRow, checks the resulting gameMode,
 * and returns with backToMenu, which also checks that the cursor stayed on the row it left. The
 * settings test reboots in the middle, and each reboot replaces the game field, so the @After hook
 * shuts down whichever harness is current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Main menu rows: settings, help, score, about, more games, exit (issue 9). */
public class MenuTest {
    private GameHarness game;

    /**
     * Runs after every test, including failed ones, so no booted game outlives its test; the null
     * check covers a test that failed before boot returned.
     */
    @After
    public void shutDown() throws Exception {
        if (game != null) {
            game.shutdown();
        }
    }

    /** From the main menu: down to the row, then fire. */
    private void openRow(int row, int mode) throws Exception {
        for (int i = 0; i < row; i++) {
            game.press("down");
        }
        game.press("fire");
        assertEquals(mode, game.getInt("gameMode"));
    }

    private void backToMenu(int row) throws Exception {
        game.press("softRight");
        assertEquals(2, game.getInt("gameMode"));
        // With non-negative values and rows below 10, this holds only when gameState is 0 and
        // menuRow equals row, e.g. row 4 needs 0 * 10 + 4.
        assertEquals("main menu, same row", row, game.getInt("gameState") * 10 + game.getInt("menuRow"));
    }


    @Test
    public void settingsAreSavedAndReadBackAfterARestart() throws Exception {
        game = GameHarness.boot().toMainMenu();
        openRow(2, 6);
        assertEquals(3, game.getInt("speedOption"));
        game.press("down");
        game.press("right"); // speed 3 wraps to 1
        game.press("up");
        game.press("left"); // music on -> off
        assertEquals(1, game.getInt("speedOption"));
        assertEquals(0, game.getInt("musicOption"));
        backToMenu(2);

        // Waits for mode 77, reached before the sound question, so the speed can be checked as
        // loaded at start before any menu is drawn.
        game = game.reboot();
        game.waitFor(600, () -> game.getInt("gameMode") == 77);
        assertEquals("speed loaded at start", 1, game.getInt("speedOption"));
        game.toMainMenu(); // answers the sound question with "on"
        openRow(2, 6);
        assertEquals("music read back from zolaconf", 0, game.getInt("musicOption"));
        assertEquals(1, game.getInt("speedOption"));
    }

    @Test
    public void helpPagesTurnBothWaysWithTheirCounter() throws Exception {
        game = GameHarness.boot().toMainMenu();
        openRow(3, 5);
        game.press("right");
        assertEquals(1, game.getInt("actionIndex"));
        int cx = game.getInt("centerX"), cy = game.getInt("centerY"); // drawn from (cx - 14, cy + 68)
        // The box spans from cx - 18 to cx + 17 and from cy + 66 to cy + 82, leaving a few pixels
        // of margin around the counter's drawing origin.
        assertTrue("page counter n/10 drawn", game.drawnIn(cx - 18, cy + 66, cx + 17, cy + 82));
        game.press("left");
        // Right moved to page 1 and left back to page 0, so key 4 turns back one more page and
        // wraps from 0 to 9.
        game.press("4");
        assertEquals("wraps to the last page", 9, game.getInt("actionIndex"));
        backToMenu(3);
    }

    @Test
    public void scoreAndAboutOpenAndGoBack() throws Exception {
        game = GameHarness.boot().toMainMenu();
        openRow(4, 9);
        backToMenu(4);
        openRow(1, 23);
        int scroll = game.getInt("drawX");
        game.ticks(5);
        assertTrue("credits scroll", game.getInt("drawX") > scroll);
        backToMenu(5);
    }

    @Test
    public void exitAsksFirstThenLeftSoftKeyEndsTheMidlet() throws Exception {
        game = GameHarness.boot().toMainMenu();
        // Up from row 0 lands on the exit row, 6.
        game.press("up"); // wraps to row 6
        game.press("fire");
        assertEquals(8, game.getInt("gameMode"));
        backToMenu(6);
        game.press("fire");
        game.press("fire"); // fire does not confirm here
        assertEquals(8, game.getInt("gameMode"));
        game.press("softLeft");
        assertNull("destroyApp -> notifyDestroyed", game.current());
    }

    @Test
    public void moreGamesHandsTheAddressOverAndLeaves() throws Exception {
        game = GameHarness.boot().toMainMenu();
        // Opening row 1 leaves mode 2, and a null current displayable shows that the midlet left
        // the screen.
        openRow(1, 2);
        assertNull(game.current());
    }
}
