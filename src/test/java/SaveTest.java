import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.After;
import org.junit.Test;

/** Save ("zola"/"zolaconf"), continue in a new boot, game over, system menu, interruptions. */
public class SaveTest {
    private GameHarness game;

    @After
    public void shutDown() throws Exception {
        if (game != null) {
            game.shutdown();
        }
    }

    @Test
    public void savedGameContinuesInANewBoot() throws Exception {
        toPlay();
        // Preconditions: gold, items and damage would take the shop and fights; a save point is
        // rooms away, so one is put under the player.
        game.set("money", 777);
        Array.setInt(game.get("itemCounts"), 2, 3);
        actor("hp", 640);
        assertEquals(3, game.getInt("gameState"));
        pickUpSavePoint();
        game.press("softRight"); // "no": back to play, nothing written
        assertEquals(3, game.getInt("gameState"));
        assertEquals("autosave of the story talk", 300, game.savedSlot(15));
        pickUpSavePoint();
        game.press("fire");
        assertEquals("saved", 98, game.getInt("dialogId"));
        game.press("fire");
        assertEquals(3, game.getInt("gameState"));
        int map = game.getInt("currentMap"), room = game.getInt("cellIndex");

        game = game.reboot();
        game.toMainMenu();
        game.press("fire");
        game.press("fire");
        assertEquals("New/Continue, Continue preselected", 2, game.getInt("gameState"));
        assertEquals(1, game.getInt("menuRow"));
        game.press("fire");
        assertTrue(game.waitFor(600, () -> game.getInt("gameMode") == 3 && game.getInt("gameState") == 3));
        assertEquals(map, game.getInt("currentMap"));
        assertEquals(room, game.getInt("cellIndex"));
        assertEquals(777, game.getInt("money"));
        assertEquals(3, Array.getInt(game.get("itemCounts"), 2));
        assertEquals(640, actor("hp", null));
        assertEquals(1, game.getInt("questIndex"));
    }

    @Test
    public void gameOverReloadsTheLastSaveOrQuitsToTheMenu() throws Exception {
        toPlay(); // the story talk saved the game with 300 gold
        game.set("money", 999);
        die();
        game.press("down");
        game.press("fire");
        assertEquals("quit? confirm", 2, game.getInt("menuRow"));
        game.press("softRight");
        assertEquals(1, game.getInt("menuRow"));
        game.press("up");
        game.press("fire"); // row 0: reload
        assertTrue(game.waitFor(600, () -> game.getInt("gameMode") == 16));
        assertEquals(300, game.getInt("money"));
        assertEquals(1000, actor("hp", null));
        assertTrue(game.pressUntil("fire", 600, () -> game.getInt("gameMode") == 3));

        die();
        game.press("down");
        game.press("fire");
        game.press("fire");
        assertTrue(game.waitFor(600, () -> game.getInt("gameMode") == 2));
    }

    @Test
    public void systemMenuPausesResumesAndQuitsToTheMenu() throws Exception {
        toPlay();
        game.press("softLeft");
        assertEquals(7, game.getInt("gameState"));
        int x = actor("posX", null);
        game.hold(GameHarness.RIGHT, 15);
        assertEquals("frozen", x, actor("posX", null));
        game.press("fire"); // row 0: resume
        assertEquals(3, game.getInt("gameState"));

        // An interruption (hideNotify/showNotify) pauses live play; Back resumes it.
        Display display = Display.getDisplay(game.midlet());
        Displayable canvas = game.current();
        display.setCurrent(new Form("call"));
        game.sync();
        display.setCurrent(canvas);
        game.sync();
        assertEquals(7, game.getInt("gameState"));
        game.press("softRight");
        assertEquals(3, game.getInt("gameState"));

        game.press("softLeft");
        game.press("up"); // wraps to row 3: quit
        game.press("fire");
        assertEquals(10, game.getInt("gameState"));
        game.press("softRight");
        assertEquals("cancel", 7, game.getInt("gameState"));
        game.press("fire");
        game.press("fire");
        assertTrue(game.waitFor(600, () -> game.getInt("gameMode") == 2 && game.getInt("gameState") == 0));
    }

    /** Boot, new story game: prologue, quest card, first scene and talk into live play. */
    private void toPlay() throws Exception {
        game = GameHarness.boot().newGameToPlay();
    }

    private void pickUpSavePoint() throws Exception {
        Array.setInt(game.get("cellItems"), actor("tileIndex", null), 36);
        game.press("down");
        assertTrue(game.waitFor(100, () -> game.getInt("gameState") == 5 && game.getInt("dialogId") == 99));
        game.ticks(4); // as a player reads it: the pick-up marker that opens it has run out
    }

    /** Precondition: no enemy of the first room attacks, so the player is knocked out directly. */
    private void die() throws Exception {
        actor("hp", 0);
        actor("state", 14);
        assertTrue(game.waitFor(200, () -> game.getInt("gameState") == 11));
        assertEquals(0, game.getInt("menuRow"));
    }

    /** Reads (value null) or writes a field of the player, actors[0]. */
    private int actor(String name, Integer value) {
        Object player = Array.get(game.get("actors"), 0);
        if (value != null) {
            GameHarness.set(player, name, value);
        }
        return (Integer) GameHarness.get(player, name);
    }

}
