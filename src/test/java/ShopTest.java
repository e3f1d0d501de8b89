import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Shop (mode 18, map 4 room (0,1)), healer (mode 19, map 3 room (2,3)) and items used in play. */
public class ShopTest {
    private GameHarness game;

    @After
    public void shutDown() throws Exception {
        if (game != null) {
            game.shutdown();
        }
    }

    /**
     * Boots, starts a new game by keys and skips the scenes up to the loading bar of the first
     * room. There, as a precondition (walking there means clearing many rooms), the room to build
     * is set: map, cell, room number, and one more static (name, value).
     */
    private void newGameInto(int map, int x, int y, int room, String field, int value) throws Exception {
        game = GameHarness.boot();
        game.toMainMenu();
        game.press("fire");
        game.press("fire");
        assertTrue(game.pressUntil("softRight", 600, () -> game.getInt("gameMode") == 15));
        game.press("fire");
        assertTrue(game.pressUntil("softRight", 600, () -> game.getInt("gameMode") == 800));
        game.set("currentMap", map);
        game.set("cellX", x);
        game.set("cellY", y);
        game.set("cellIndex", room);
        game.set(field, value);
    }

    private void toShop() throws Exception {
        newGameInto(4, 0, 1, 5, "entryIndex", 4); // story far enough for the shop
        assertTrue(game.waitFor(400, () -> game.getInt("gameMode") == 18));
    }

    private int[] items() {
        return (int[]) game.get("itemCounts");
    }

    private Object player() {
        return ((Object[]) game.get("actors"))[0];
    }

    private int player(String field) {
        return (Integer) GameHarness.get(player(), field);
    }

    private void setPlayer(String field, int value) {
        GameHarness.set(player(), field, value);
    }

    @Test
    public void buysAnItemForItsPriceAndLeaves() throws Exception {
        toShop();
        assertEquals(300, game.getInt("money"));
        game.press("fire"); // browse
        game.press("right"); // slot 1, price 150
        game.press("fire");
        assertEquals("asks to confirm", 5, game.getInt("modeStep"));
        game.press("fire");
        assertEquals(150, game.getInt("money"));
        assertArrayEquals(new int[] {0, 1, 0, 0, 0, 0}, items());
        game.press("softRight");
        game.press("fire");
        assertTrue(game.waitFor(100, () -> game.getInt("gameMode") == 3));
        assertEquals(150, game.getInt("money"));
    }

    @Test
    public void refusesWhenGoldIsShortOrTheStackIsFull() throws Exception {
        toShop();
        game.press("fire");
        game.press("up"); // wraps to slot 3
        game.press("left"); // slot 2, price 200
        game.set("money", 199); // gold and stacks are set as preconditions (by keys: many fights)
        game.press("fire");
        assertEquals("can't afford", 2, game.getInt("modeStep"));
        game.press("fire");
        assertEquals(4, game.getInt("modeStep"));
        game.set("money", 1000);
        items()[2] = 9;
        game.press("fire");
        assertEquals("stack full", 3, game.getInt("modeStep"));
        game.press("fire");
        game.press("right"); // slot 3: confirm, then cancel with the right soft key
        game.press("fire");
        game.press("softRight");
        assertEquals(4, game.getInt("modeStep"));
        assertEquals(1000, game.getInt("money"));
        assertArrayEquals(new int[] {0, 0, 9, 0, 0, 0}, items());
    }

    @Test
    public void healerRestoresEnergy() throws Exception {
        newGameInto(3, 2, 3, 12, "subQuestIndex", 3); // side quests far enough for the healer
        assertTrue(game.waitFor(400, () -> game.getInt("gameMode") == 19));
        setPlayer("hp", 200); // precondition: hurt
        game.press("fire");
        game.press("fire");
        game.press("fire");
        assertTrue(game.waitFor(100, () -> game.getInt("gameMode") == 3));
        int healed = player("hp") - 200;
        assertTrue("healed " + healed, healed >= 100 && healed < 500 && healed % 10 == 0);
    }

    @Test
    public void usesItemsInPlayFromTheItemRow() throws Exception {
        newGameInto(4, 1, 0, 2, "entryIndex", 1); // a plain room of map 4
        assertTrue(game.waitFor(400, () -> game.getInt("gameMode") == 3 && game.getInt("gameState") == 3));
        game.press("softRight");
        assertEquals("item row", 20, game.getInt("gameState"));
        game.press("fire");
        assertEquals("item grid", 4, game.getInt("gameState"));
        int[] items = items();
        items[1] = 2; // precondition: items bought earlier (the shop is tested above)
        items[4] = 1;
        items[5] = 1;
        setPlayer("hp", 300);
        setPlayer("power", 0);
        game.press("right"); // slot 1: +180 hp
        game.press("fire");
        assertEquals(480, player("hp"));
        game.press("right"); // slot 2 is empty: nothing
        game.press("fire");
        assertEquals(0, player("power"));
        game.press("down"); // slot 5: invincible
        game.press("fire");
        assertEquals(300, game.getInt("freezeTimer"));
        game.press("left"); // slot 4: full hp and power
        game.press("fire");
        assertEquals(1000, player("hp"));
        assertEquals(1000, player("power"));
        assertArrayEquals(new int[] {0, 1, 0, 0, 0, 0}, items);
        game.press("softRight");
        game.press("softRight");
        assertEquals(3, game.getInt("gameState"));
    }
}
