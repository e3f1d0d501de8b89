import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import org.junit.After;
import org.junit.Test;

/**
 * Fighting in a room (mode 3): moves, attacks, enemies, a kill, a pick-up, level up, the last life.
 * Each test reaches room (0,0) from boot by keys; room (1,0) is entered with fixed spawn rolls.
 */
public class FightTest {
    private GameHarness game;
    private final List<Integer> seen = new ArrayList<>(); // actor 0's states, one per change

    @After
    public void shutDown() throws Exception {
        if (game != null) {
            game.shutdown();
        }
    }

    @Test
    public void keysMoveAndChainAttacksInTheFirstRoom() throws Exception {
        toFirstRoom();
        assertKeysGive("8 fire up up", 9, 10, 6); // crouch, crouch punch, stand up, jump
        game.press("6");
        game.press("6");
        assertEquals("a quick second 6 runs", 2, actor(0, "state"));
        assertTrue(game.waitFor(100, () -> actor(0, "tileIndex") >= 4)); // past the door
        game.press("8"); // crouch
        assertKeysGive("1", 6);
        assertEquals("1 jumps to -x", 1, actor(0, "facing"));
        assertKeysGive("3", 6);
        assertEquals("3 jumps to +x", 0, actor(0, "facing"));
        assertKeysGive("fire fire fire fire", 3, 3, 4, 8);
        assertKeysGive("7 7 7", 22, 5, 23);
        assertKeysGive("fire fire up", 3, 3, 41);
        assertKeysGive("7 7 up", 22, 5, 40);
        assertKeysGive("fire fire fire 9", 3, 3, 4, 13);
        assertKeysGive("0", 12); // power 500 allows the shot
        assertEquals("the shot costs 130 power", 370, actor(0, "power"));
        setActor(0, "rage", 1000); // precondition: full rage (some 20 hits by keys)
        assertTrue(game.waitFor(100, () -> game.getInt("rageActive") == 1));
        idle();
        // precondition: the fire's roll gives 29; a 49 (2 in 11) dashes out of the cleared room
        game.set("random", new Random(1));
        assertKeysGive("fire");
        List<Integer> got = seen();
        got.removeAll(Arrays.asList(0));
        assertTrue("rage: fire gives a random special " + got,
                Arrays.asList(8, 49, 13, 5, 23, 29, 40, 41, 47).contains(got.get(0)));
        assertTrue("rage drains", actor(0, "rage") < 1000);
        game.press("4");
        assertTrue(game.waitFor(100, () -> actor(0, "tileIndex") == 3));
        clearSeen();
        game.press("8"); // on the door cell of a cleared room
        assertTrue("8 takes the door", seen().contains(51));
        assertTrue("down to room (0,1)", game.waitFor(100, () -> game.getInt("cellY") == 1));
    }

    @Test
    public void anEnemyClosesInHitsAndFallsToPunches() throws Exception {
        toSecondRoom(5);
        int x = actor(1, "posX");
        int hpBar = hud(0xFFC000);
        assertTrue("the enemy hits", game.waitFor(400, () -> actor(0, "hp") < 1000));
        assertTrue("it closed in", actor(1, "posX") < x);
        assertTrue("hits fill rage", actor(0, "rage") > 0);
        game.ticks(2);
        assertTrue("HUD: shorter hp bar, rage bar", hud(0xFFC000) < hpBar && hud(0xFF4000) > 0);
        int hp = actor(1, "hp");
        int power = actor(0, "power");
        int exp = actor(0, "exp");
        assertTrue(game.pressUntil("fire", 200, () -> actor(1, "hp") < hp));
        int damage = hp - actor(1, "hp");
        assertTrue("a punch deals 30 or 40, not " + damage, damage == 30 || damage == 40);
        game.ticks(2);
        assertTrue("HUD: the enemy's hp bar", hud(0xFF00FF) > 0);
        assertTrue(game.pressUntil("fire", 400, () -> actor(1, "hp") == 0));
        assertTrue("knocked down", actor(1, "state") == 14 || actor(1, "state") == 42);
        assertTrue("removed", game.waitFor(100, () -> actor(1, "active") == 0));
        int level = actor(1, "level");
        assertEquals("kill: power + 10L + 30", power + 10 * level + 30, actor(0, "power"));
        assertEquals("kill: exp + 3L + 5", exp + 3 * level + 5, actor(0, "exp"));
    }

    @Test
    public void aSingleHitShotStopsAtTheFirstEnemyItHits() throws Exception {
        toSecondRoom(5); // two enemies
        int[] hp = {actor(1, "hp"), actor(2, "hp")};
        Object[] shot = {null};
        game.observe(() -> {
            for (int i = 0; i < 5 && shot[0] == null; i++) {
                Object effect = Array.get(game.get("effects"), i);
                if (field(effect, "active") == 1 && field(effect, "kind") == 12) {
                    shot[0] = effect;
                    // precondition: a single-hit shot (3 in 4 are), both enemies just ahead of it
                    GameHarness.set(effect, "variant", 0);
                    int ahead = field(effect, "speed") + 12;
                    for (int enemy = 1; enemy < 3; enemy++) {
                        setActor(enemy, "posX", field(effect, "posX") + (field(effect, "direction") == 0 ? ahead : -ahead));
                    }
                }
            }
        });
        game.press("0");
        assertTrue(game.waitFor(100, () -> shot[0] != null && field(shot[0], "active") == 0));
        int hit = (actor(1, "hp") < hp[0] ? 1 : 0) + (actor(2, "hp") < hp[1] ? 1 : 0);
        assertEquals("enemies a single-hit shot hit", 1, hit);
    }

    @Test
    public void aKillThatFillsTheExpLimitLevelsUp() throws Exception {
        toSecondRoom(5);
        setActor(0, "exp", 99); // precondition: one kill short of level 2 (some 12 kills by keys)
        int gold = game.getInt("money");
        assertTrue(game.pressUntil("fire", 400, () -> actor(0, "level") == 2));
        assertEquals(0, actor(0, "exp"));
        assertEquals(1000, actor(0, "power"));
        assertEquals(actor(0, "maxHp"), actor(0, "hp"));
        assertEquals("level up pays 100 gold", gold + 100, game.getInt("money"));
    }

    @Test
    public void pressing8OnAnItemPicksItUp() throws Exception {
        toSecondRoom(252); // no enemy; item 25 (invincibility) on cell 6
        assertEquals(25, ((int[]) game.get("cellItems"))[6]);
        game.press("6");
        assertTrue(game.waitFor(200, () -> actor(0, "tileIndex") == 6));
        game.press("8");
        assertTrue("picked up", game.waitFor(100, () -> ((int[]) game.get("cellItems"))[6] == 0));
        assertTrue("invincible for a while", game.getInt("freezeTimer") > 250);
    }

    @Test
    public void losingTheLastLifeEndsInTheGameOverState() throws Exception {
        toSecondRoom(5);
        setActor(0, "hp", 20); // precondition: one hit from death (some 40 hits by keys)
        assertTrue(game.waitFor(600, () -> game.getInt("gameState") == 11));
        assertEquals("down for good", 37, actor(0, "state"));
        assertTrue("knocked down, then out", seen().containsAll(Arrays.asList(14, 42)));
    }

    /** From boot to play in the first room, then samples actor 0's state after every frame and key. */
    private void toFirstRoom() throws Exception {
        game = GameHarness.boot().newGameToPlay();
        int[] last = {-1};
        game.observe(() -> {
            int state = actor(0, "state");
            synchronized (seen) {
                if (seen.isEmpty() || state != last[0]) {
                    seen.add(state);
                }
                last[0] = state;
            }
        });
    }

    /** Walks (6) from room (0,0) into room (1,0) and crouches (8) to stop. */
    private void toSecondRoom(long seed) throws Exception {
        toFirstRoom();
        game.set("random", new Random(seed)); // precondition: fixed spawn rolls for the next room
        game.press("6");
        assertTrue(game.waitFor(400, () -> game.getInt("cellX") == 1));
        game.press("8");
    }

    /** Pixels of the colour in the HUD rows (the bottom 50) of the last frame. */
    private int hud(int rgb) {
        BufferedImage s = game.screen();
        int n = 0;
        for (int y = s.getHeight() - 50; y < s.getHeight(); y++) {
            for (int x = 0; x < s.getWidth(); x++) {
                n += (s.getRGB(x, y) & 0xFFFFFF) == rgb ? 1 : 0;
            }
        }
        return n;
    }

    /** Presses the keys once actor 0 is idle; it must go through the states in this order. */
    private void assertKeysGive(String keys, int... states) throws Exception {
        idle();
        clearSeen();
        for (String key : keys.split(" ")) {
            game.press(key);
        }
        idle();
        int i = 0;
        for (int state : seen()) {
            i += i < states.length && states[i] == state ? 1 : 0;
        }
        assertEquals(keys + " gave " + seen(), states.length, i);
    }

    private void idle() throws InterruptedException {
        assertTrue("busy", game.waitFor(200, () -> actor(0, "state") == 0 || actor(0, "state") == 9));
    }

    private void clearSeen() {
        synchronized (seen) {
            seen.clear();
        }
    }

    private List<Integer> seen() {
        synchronized (seen) {
            return new ArrayList<>(seen);
        }
    }

    private int actor(int i, String field) {
        return field(Array.get(game.get("actors"), i), field);
    }

    private static int field(Object target, String name) {
        return ((Number) GameHarness.get(target, name)).intValue();
    }

    private void setActor(int i, String field, int value) {
        GameHarness.set(Array.get(game.get("actors"), i), field, value);
    }
}
