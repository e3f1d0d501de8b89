/*
 * Drives a new story game through scenes (mode 14, step in introStep), quest cards (15), talks
 * (16), side-quest talks (17) and live play (3). The helper newGameToFirstTalk reaches the first
 * talk by keys. Each test then sets only the fields that would take many rooms or the whole game
 * to reach by play, and checks the modes, indices and saved slots that the game derives from them.
 * Field writes come after the talk has started, so the game's own start-up code does not overwrite
 * them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Story play: new game, prologue, quest cards, talks (modes 14 to 17), quest steps, ending. */
public class StoryTest {
    private GameHarness game;

    @After
    public void shutDown() throws Exception {
        if (game != null) {
            game.shutdown();
        }
    }

    private int mode() {
        return game.getInt("gameMode");
    }

    /** Boot, Start, Story: prologue (skipped), quest card 1, first scene, up to the first talk. */
    private void newGameToFirstTalk() throws Exception {
        game = GameHarness.boot();
        game.toMainMenu();
        game.press("fire");
        game.press("fire");
        assertEquals(14, mode());
        // Step 6 is the prologue shown first; right soft key is pressed until it gives way to the
        // quest card.
        assertEquals(6, game.getInt("introStep"));
        assertTrue(game.pressUntil("softRight", 400, () -> mode() == 15));
        assertEquals(1, game.getInt("questIndex"));
        game.press("fire");
        assertEquals(14, mode());
        // The quest card leads on to scene 0 rather than back to the prologue.
        assertEquals(0, game.getInt("introStep"));
        int scroll = game.getInt("modeStep");
        game.press("fire");
        // A single fire press jumps the scene forward by at least 10 steps instead of letting it
        // scroll.
        assertTrue("fire fast-forwards the scene", game.getInt("modeStep") >= scroll + 10);
        game.press("softRight");
        assertTrue(game.waitFor(600, () -> mode() == 16));
        // One more frame after the talk opens, so the autosave slots read by the next test are
        // already written.
        game.ticks(1);
    }

    @Test
    public void newGameReachesTheFirstRoomWithQuestOneAndAnAutosave() throws Exception {
        newGameToFirstTalk();
        assertEquals(300, game.getInt("money"));
        assertEquals(0, game.getInt("entryIndex"));
        Object player = ((Object[]) game.get("actors"))[0];
        assertEquals(1, GameHarness.get(player, "rank"));
        assertEquals(0, ((int[]) game.get("itemCounts"))[0]);
        assertEquals("map", 3, game.getInt("currentMap"));
        // Both coordinates are non-negative, so a zero sum means the room at (0,0).
        assertEquals(0, game.getInt("cellX") + game.getInt("cellY"));
        assertEquals("saved map", 3, game.savedSlot(4));
        assertEquals("saved quest", 1, game.savedSlot(18));
        assertEquals("saved gold", 300, game.savedSlot(15));
        // Paging the talk to its end moves entryIndex from 0 to 1, as checked below.
        assertTrue(game.pressUntil("fire", 400, () -> mode() == 3));
        assertEquals(1, game.getInt("entryIndex"));
        assertEquals(3, game.getInt("gameState"));
    }

    @Test
    public void walkingIntoTheLastTriggerOfQuestOneAdvancesToQuestTwo() throws Exception {
        newGameToFirstTalk();
        // Precondition set directly: entries 1 to 4 lie many rooms and fights away. The first talk
        // ends in room (0,1) of map 3, beside room (0,0) where entry 5 (last of quest 1) triggers.
        game.set("cellY", 1);
        game.set("cellIndex", 9);
        assertTrue(game.pressUntil("fire", 400, () -> mode() == 3));
        assertEquals(9, game.getInt("cellIndex"));
        // Set only after play resumes, because ending the talk sets entryIndex itself (0 to 1 in
        // the first test) and would overwrite a value written earlier.
        game.set("entryIndex", 5);
        assertTrue(game.pressUntil("left", 400, () -> mode() != 3));
        assertEquals(16, mode());
        assertEquals(0, game.getInt("cellY"));
        assertEquals("autosave at the trigger", 5, game.savedSlot(21));
        assertTrue(game.pressUntil("fire", 400, () -> mode() != 16));
        assertEquals("quest card", 15, mode());
        assertEquals(2, game.getInt("questIndex"));
        // Reaching the last trigger of quest 1 at entry 5 moves the game to quest 2, whose first
        // entry is 6.
        assertEquals(6, game.getInt("entryIndex"));
        game.press("fire");
        assertEquals(14, mode());
        // The card for quest 2 leads on to scene 1.
        assertEquals(1, game.getInt("introStep"));
        game.press("softRight");
        assertTrue("quest 2 opens with its talk", game.waitFor(600, () -> mode() == 16));
        assertEquals(6, game.getInt("entryIndex"));
    }

    @Test
    public void sideQuestTalkRunsOnEnteringItsRoom() throws Exception {
        newGameToFirstTalk();
        // Precondition set directly: side quest 0 done (subQuestIndex 1), player in room (5,3) of
        // map 3, beside (6,3) where side quest 1 starts.
        game.set("cellX", 5);
        game.set("cellY", 3);
        game.set("cellIndex", 11);
        game.set("subQuestIndex", 1);
        assertTrue(game.pressUntil("fire", 400, () -> mode() == 3));
        assertTrue(game.pressUntil("right", 400, () -> mode() != 3));
        assertEquals(17, mode());
        assertEquals(6, game.getInt("cellX"));
        assertTrue(game.pressUntil("fire", 400, () -> mode() == 3));
        // The side-quest talk changes only subQuestPhase, and the main-quest entry stays at 1.
        assertEquals(1, game.getInt("subQuestPhase"));
        assertEquals(1, game.getInt("entryIndex"));
    }

    @Test
    public void lastQuestEndsWithTheEndingThenANewGameResetsProgress() throws Exception {
        newGameToFirstTalk();
        // Precondition set directly: this talk stands for the last one of quest 7 (entry 29),
        // after cut-scene 4; playing there by keys takes the whole game.
        game.set("questIndex", 7);
        game.set("entryIndex", 29);
        // With introStep at 5, the end of this talk opens scene 5, and right soft key then moves
        // on to step 11 and from there to the main menu.
        game.set("introStep", 5);
        assertTrue(game.pressUntil("fire", 400, () -> mode() != 16));
        assertEquals(14, mode());
        assertEquals(5, game.getInt("introStep"));
        game.press("softRight");
        assertEquals(11, game.getInt("introStep"));
        game.press("softRight");
        assertTrue("back to the main menu", game.waitFor(600, () -> mode() == 2));
        game.ticks(2);
        assertEquals(0, game.getInt("gameState"));
        game.press("fire");
        game.press("fire");
        assertEquals("a game in memory offers New/Continue", 2, game.getInt("gameState"));
        // Up moves off the preselected Continue row to New.
        game.press("up");
        game.press("fire");
        assertEquals(7, mode());
        game.press("fire");
        assertEquals(14, mode());
        // Starting a new game puts questIndex and entryIndex back to 0 even though a finished game
        // is still in memory.
        assertEquals(0, game.getInt("questIndex"));
        assertEquals(0, game.getInt("entryIndex"));
    }
}
