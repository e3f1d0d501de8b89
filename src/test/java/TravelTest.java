import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Travel: doors, ladders, the world map, the area map, quest logs, and a walk through every map. */
public class TravelTest {
    /** Right (facing 0) walks toward bounds[0], the x+1 side; left walks toward the x-1 side. */
    private static final String PLUS_X = "right", MINUS_X = "left";
    private GameHarness game;

    @After
    public void shutDown() throws Exception {
        if (game != null) {
            game.shutdown();
        }
    }

    /** New game, prologue skipped, first talk paged: play starts in map 3, room 8 at (0,0). */
    private void play() throws Exception {
        game = GameHarness.boot().newGameToPlay();
    }

    private Object player(String field) {
        return GameHarness.get(((Object[]) game.get("actors"))[0], field);
    }

    private String spot() {
        return game.getInt("gameMode") + " " + game.getInt("currentMap") + " " + game.getInt("cellX") + ","
                + game.getInt("cellY") + " " + game.getInt("cellIndex") + " " + player("tileBase");
    }

    /** Precondition, set directly: the room's enemies are down (fighting is not under test here). */
    private void clearRoom() throws Exception {
        Object[] actors = (Object[]) game.get("actors");
        for (int i = 1; i < actors.length; i++) {
            for (String name : new String[] {"active", "type"}) { // type 0: out of the fight too
                GameHarness.set(actors[i], name, 0);
            }
        }
        assertTrue(game.waitFor(60, () -> game.getInt("allEnemiesDefeated") > 0));
    }

    /** True once the spot left 'from'; then lets the frame that builds the room end. */
    private boolean movedFrom(String from, int frames) throws Exception {
        boolean moved = game.waitFor(frames, () -> !spot().equals(from));
        game.ticks(2);
        return moved;
    }

    /** '5' on the world map: the chosen area loads and play starts in its start room. */
    private void enterArea() throws Exception {
        game.press("5");
        assertTrue(game.waitFor(600, () -> game.getInt("gameMode") == 3 && game.getInt("gameState") == 3));
        game.ticks(2);
    }

    /** Walks into the side door the key leads to; true once the room (or mode) changed. */
    private boolean walk(String key) throws Exception {
        String from = spot();
        for (int i = 0; i < 4 && spot().equals(from); i++) {
            game.hold(GameHarness.key(key), 40);
        }
        return movedFrom(from, 60);
    }

    /**
     * Walks to column 3 (doors and ladders) and presses key there; true once the spot changed.
     * A walk goes on after the key is released, so the key is pressed in the frame it gets there.
     */
    private boolean use(String key) throws Exception {
        int cell = game.getInt("cellWidth");
        for (int i = 0; i < 4 && (Integer) player("posX") / cell != 3; i++) {
            game.press((Integer) player("posX") < 3 * cell ? PLUS_X : MINUS_X);
            game.waitFor(100, () -> (Integer) player("posX") / cell == 3);
        }
        String from = spot();
        game.press(key);
        return movedFrom(from, 80);
    }

    @Test
    public void leftWalksTowardSmallerXAndRightTowardLargerX() throws Exception {
        play();
        int x = (Integer) player("posX"); // beside the left exit of a room without enemies
        game.hold(GameHarness.RIGHT, 10);
        assertTrue("right raises x", (Integer) player("posX") > x);
        x = (Integer) player("posX");
        game.hold(GameHarness.LEFT, 2);
        assertTrue("left lowers x", (Integer) player("posX") < x);
        assertEquals("still in the room", 3, game.getInt("gameMode"));
    }

    @Test
    public void doorsOpenOnceTheRoomIsClearedAndLeadToTheNextRoom() throws Exception {
        play();
        assertEquals("3 3 0,0 8 0", spot());
        assertTrue(use("down")); // the door of a cleared room leads down (exit bit 1)
        assertEquals("3 3 0,1 9 0", spot());
        // enemies spawn at random: walk between rooms 9 and 1 until one stands in the room
        for (int i = 0; i < 12 && game.getInt("allEnemiesDefeated") != 0; i++) {
            clearRoom();
            assertTrue(walk(i % 2 == 0 ? PLUS_X : MINUS_X));
        }
        assertEquals("a room with an enemy is not cleared", 0, game.getInt("allEnemiesDefeated"));
        String room = spot();
        game.hold(GameHarness.key(PLUS_X), 40);
        assertEquals("no exit while an enemy stands", room, spot());
        // turn back to the middle (a hit may have kept us near the start): clearing must not walk
        // us out unseen
        game.hold(GameHarness.key((Integer) player("posX") > game.getInt("centerX") ? MINUS_X : PLUS_X), 2);
        clearRoom();
        assertTrue(walk(PLUS_X));
        assertEquals(3, game.getInt("gameMode"));
    }

    @Test
    public void mapEdgeOpensTheWorldMapWhereAnotherAreaIsChosenAndItsLadderClimbed() throws Exception {
        play();
        assertTrue(walk(MINUS_X)); // room 8 turns x-1 into y-1, off the grid
        assertEquals(22, game.getInt("gameMode"));
        game.press("left");
        assertEquals(2, game.getInt("currentMap"));
        enterArea();
        assertEquals("3 2 0,6 1 0", spot());
        clearRoom();
        assertTrue(use("up"));
        assertEquals("3 2 0,5 1 11", spot());
        assertTrue(use("down"));
        assertEquals("3 2 0,6 1 0", spot());
    }

    @Test
    public void areaMapOpensWithTheCurrentRoomMarkedAndCloses() throws Exception {
        play();
        game.press("softRight");
        game.press("down");
        game.press("fire");
        assertEquals(4, game.getInt("gameState"));
        assertEquals(0, game.getInt("itemView"));
        game.ticks(2);
        // room 8 of map 3: pointTable dot (9, 17) from (centerX - 43, centerY - 38), filled 8 x 9
        int x = game.getInt("centerX") - 43 + 9 + 4, y = game.getInt("centerY") - 38 + 17 + 4;
        assertEquals(0x60AEAE, game.screen().getRGB(x, y) & 0xFFFFFF);
        game.press("softRight");
        assertEquals(20, game.getInt("gameState"));
        game.press("softRight");
        assertEquals(3, game.getInt("gameState"));
    }

    @Test
    public void mainAndSideQuestLogsOpenAndClose() throws Exception {
        play();
        game.press("softRight");
        game.press("down");
        for (int row = 2; row <= 3; row++) {
            game.press("down");
            assertEquals(row, game.getInt("menuRow"));
            game.press("fire");
            assertEquals(6, game.getInt("gameState"));
            assertEquals(row - 2, game.getInt("questType"));
            game.ticks(2);
            String[] log = (String[]) GameHarness.get(game.current(), "menuLabels");
            assertTrue(log.length > 2 && !log[0].isEmpty());
            game.press("softRight");
            assertEquals(20, game.getInt("gameState"));
        }
        game.press("softRight");
        assertEquals(3, game.getInt("gameState"));
    }

    /** Per map, in world-map order from map 3: start room, then moves (L/R side door to x+1/x-1,
     *  D door, U/d ladder up/down) with the room each leads to (0 = world map). */
    private static final String[] WALKS = {
        "3:4 R6 R5 R10 R9 R8 R0", "2:1 U1 d1 L3 R1 R0", "1:1 L2 R1 R0", "7:1 L2 R1 R0",
        "6:1 L2 L3 D6 D3 R2 R1 R0", "5:1 D9 D1 R0", "4:1 D5 L6 L7 R3 R2 R1 R0"};

    @Test
    public void everyMapIsWalkedFromItsStartRoomToItsWorldMapExit() throws Exception {
        play();
        assertTrue(walk(MINUS_X));
        for (String walk : WALKS) {
            String[] steps = walk.split(" ");
            int map = Integer.parseInt(steps[0].split(":")[0]);
            assertTrue(game.pressUntil("left", 100, () -> game.getInt("currentMap") == map));
            enterArea();
            assertEquals(walk, steps[0], map + ":" + game.getInt("cellIndex"));
            for (int i = 1; i < steps.length; i++) {
                clearRoom();
                char move = steps[i].charAt(0);
                assertTrue(walk + " step " + i, move == 'L' ? walk(PLUS_X) : move == 'R' ? walk(MINUS_X)
                        : use(move == 'U' ? "up" : "down"));
                int room = game.getInt("gameMode") == 22 ? 0 : game.getInt("cellIndex");
                assertEquals(walk + " step " + i, steps[i].substring(1), "" + room);
            }
        }
    }
}
