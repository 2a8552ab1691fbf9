/*
 * Plays one ordered journey from a new game through map scripts: an NPC dialogue, a three-way
 * choice, a mission granted and completed, a companion joining and leaving, rain on first entering
 * map 1, and a shop. Each test walks on from where the previous one stopped, so NAME_ASCENDING
 * order and the hero's position carry over. Helpers read MapScene and SceneManager fields.
 * pressUntil and answer press OK through scripts, while walkTo steps with arrows until a condition
 * holds and fails if it never does.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import java.util.function.BooleanSupplier;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Scripted events on the first maps, one journey from a new game: the elder's dialogue, the
 * hunter's choice, the elder's mission, the companion who joins and leaves, the rain on entering
 * the city, the merchant's shop.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventsTest {

    /**
     * MapScene state 0 is walking, 1 a running script, and 7 the shop, as the tests below use
     * them.
     */
    private static int state() {
        return getInt("MapScene", "state");
    }

    /**
     * Reads one byte of MapScene.missionFlags, which scripts set as progress markers.
     */
    private static int flag(int i) {
        return ((byte[]) get("MapScene", "missionFlags"))[i];
    }

    private static Object npc(int i) {
        return ((Object[]) get("MapScene", "monsters"))[i];
    }

    private static Object party(int i) {
        return ((Object[]) get("MapScene", "heroes"))[i];
    }

    /** The open script effect of a kind (0 dialogue, 0x27 choice), or null. */
    private static Object effect(int kind) {
        // Skips empty slots and unlocked effects, returning the first locked one whose score
        // equals the kind.
        for (Object e : (Object[]) get("SceneManager", "effects"))
            if (e != null && !(Boolean) get(e, "unlocked") && getInt(e, "score") == kind)
                return e;
        return null;
    }

    private static String text() {
        // This shadows GameDriver.text and returns "" instead of null, so equals checks never meet
        // null.
        char[] t = (char[]) get("SceneManager", "textChars");
        return t == null ? "" : new String(t);
    }

    /** Presses OK until `done` holds. */
    private static void pressUntil(String what, BooleanSupplier done) {
        // The deadline is 30 s. Each round presses OK and waits 100 ms so the script can react
        // before the condition is checked again.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out pressing through to " + what);
            key(-5);
            sleep(100);
        }
    }

    /** Presses through the dialogue up to the choice menu and picks an option. */
    private static void answer(int option) {
        // Waits for the choice effect, then for textPos 6 before moving. Down is pressed option
        // times, so answer(2) picks the third entry.
        pressUntil("the choice", () -> effect(0x27) != null);
        waitFor("the choice to open", () -> getInt("SceneManager", "textPos") == 6, 5000);
        for (int i = 0; i < option; i++)
            key(-2);
        key(-5);
    }

    private static void walkTo(int arrow, BooleanSupplier done) {
        // walkUntil stops quietly after 40 steps, so the assert turns a missed target into a
        // failure.
        walkUntil(arrow, done, 40);
        assertTrue("walked there", done.getAsBoolean());
    }

    @Test
    public void a_anNpcsDialogueOpensOnTouchAndClosesAfterItsPages() {
        newGame();
        // Walks up to y ≤ 96, then right until touching the elder starts his script.
        walkTo(-1, () -> heroY() <= 96);
        walkTo(-4, () -> state() == 1);
        waitFor("the elder's dialogue", () -> effect(0) != null, 5000);
        assertEquals("村长", get("SceneManager", "dialogText"));
        assertNotNull("portrait", get("SceneManager", "browSprite"));
        String elder = text();
        // A page holds two lines of charsPerLine characters. textOffset reaching that value means
        // the same text has paged on.
        int page = 2 * getInt("SceneManager", "charsPerLine");
        assertTrue("longer than one page", elder.length() > page);
        pressUntil("the second page", () -> getInt("SceneManager", "textOffset") == page);
        assertEquals(elder, text());
        pressUntil("the next line", () -> !text().equals(elder));
        assertEquals("好，我这就去找。", text());
        pressUntil("the end of the script", () -> state() == 0);
        assertEquals(null, effect(0));
    }

    @Test
    public void b_aChoiceLeadsToItsBranch() {
        // Three steps down, then right to x ≥ 13 × 24 + 12 = 324, then up into the hunter.
        walk(-2, 3);
        walkTo(-4, () -> heroX() >= 13 * 24 + 12);
        walkTo(-1, () -> state() == 1);
        answer(2);
        waitFor("the else branch", () -> text().equals("我是村里的猎户，住在山脚下。"), 5000);
        assertTrue("the else branch shakes the screen", (Boolean) get("SceneManager", "shakeEnabled"));
        pressUntil("the end of the script", () -> state() == 0);

        walkTo(-1, () -> state() == 1);
        // Option 1 gives no item 114 and leaves flag 22 at 0. Only option 0 below gives one item
        // 114 and sets flag 22 to 4.
        answer(1);
        waitFor("the else-if branch", () -> text().equals("那就算了。"), 5000);
        pressUntil("the end of the script", () -> state() == 0);
        assertEquals(0, count(114));
        assertEquals(0, flag(22));

        walkTo(-1, () -> state() == 1);
        answer(0);
        pressUntil("the end of the script", () -> state() == 0);
        assertEquals(1, count(114));
        assertEquals(4, flag(22));
    }

    @Test
    public void c_aMissionIsAddedAndCompleted() {
        // The choice in b_ added mission 1, and holding item 114 already set flag 21 to 3.
        assertEquals(1, getInt("GameMenu", "missionCount"));
        assertEquals(1, ((byte[]) get("GameMenu", "missionIds"))[0]);
        assertTrue("new mission banner", (Boolean) get("MapScene", "showNewMission"));
        assertEquals("the token completes it", 3, flag(21));
        assertEquals("the elder's mark follows", 3, getInt(npc(0), "missionMark"));

        // Left to x ≤ 9 × 24 + 12 = 228, then up into the elder to hand in the token.
        walkTo(-3, () -> heroX() <= 9 * 24 + 12);
        walkTo(-1, () -> state() == 1);
        pressUntil("the end of the script", () -> state() == 0);
        assertEquals(4, flag(21));
        assertEquals(0, getInt(npc(0), "missionMark"));
        // Completing the mission removes it and takes item 114, leaving the gold at 150.
        assertEquals(0, getInt("GameMenu", "missionCount"));
        assertEquals(0, count(114));
        assertEquals(150, getInt("GameMenu", "gold"));
    }

    @Test
    public void d_heroOneJoinsFollowsAndLeaves() {
        // Right to x ≥ 324, then down into the companion, whose script shows hero 1 before
        // joining.
        walkTo(-4, () -> heroX() >= 13 * 24 + 12);
        walkTo(-2, () -> state() == 1);
        pressUntil("hero 1 to appear", () -> (Boolean) get(party(1), "visible"));
        assertEquals("placed by the script before it joins", -1, getInt(party(0), "partnerId"));
        pressUntil("the end of the script", () -> state() == 0);
        // The join links the two heroes both ways and raises activeCount to 2.
        assertEquals(1, getInt(party(0), "partnerId"));
        assertEquals(0, getInt(party(1), "linkedId"));
        assertEquals(1, getInt(party(0), "linkedId"));
        assertEquals(2, getInt("MapScene", "activeCount"));
        assertFalse("the companion NPC is gone", (Boolean) get(npc(2), "visible"));

        // Six steps left must pull hero 1's mapX lower too.
        int x = getInt(party(1), "mapX");
        walk(-3, 6);
        assertTrue("hero 1 follows", getInt(party(1), "mapX") < x);
        assertTrue((Boolean) get(party(1), "visible"));
        assertTrue((Boolean) get(party(1), "active"));

        // Left to x ≤ 10 × 24 + 12 = 252, then down into the spot whose script parts them,
        // clearing flag 23.
        walkTo(-3, () -> heroX() <= 10 * 24 + 12);
        walkTo(-2, () -> state() == 1);
        pressUntil("the end of the script", () -> state() == 0);
        assertEquals(-1, getInt(party(0), "partnerId"));
        assertFalse((Boolean) get(party(1), "active"));
        assertEquals(1, getInt("MapScene", "activeCount"));
        assertEquals(0, flag(23));
        assertEquals("the exit was not taken", 2, getInt("GameConfig", "mapNumber"));
    }

    @Test
    public void e_rainStartsWhenTheCityIsFirstEntered() {
        // Right to x ≥ 17 × 24 + 12 = 420, up to y ≤ 264, then right across the edge into map 1.
        walkTo(-4, () -> heroX() >= 17 * 24 + 12);
        walkTo(-1, () -> heroY() <= 10 * 24 + 24);
        walkUntil(-4, () -> getInt("GameConfig", "mapNumber") == 1, 10);
        waitMap(1);
        assertEquals(1, flag(24));
        assertEquals(1, getInt("MapScene", "weatherKind"));
        assertNotNull(get("MapScene", "weather"));
        // The cutscene leaves the hero at x 2 × 24 + 12 = 60, y 264.
        assertEquals("the cutscene ends where it began", 2 * 24 + 12, heroX());
        assertEquals(10 * 24 + 24, heroY());
    }

    @Test
    public void f_theShopBuysWithAndWithoutEnoughGold() {
        // Up to y ≤ 7 × 24 + 24 = 192, then right into the merchant. OK presses go through his
        // script until the shop opens.
        walkTo(-1, () -> heroY() <= 7 * 24 + 24);
        walkTo(-4, () -> state() == 1);
        pressUntil("the shop", () -> state() == 7);
        int sold = 0;
        // Counts every row of expreStats whose high byte of column 0 is non-zero. Filter 0 must
        // list exactly that many.
        for (short[] row : (short[][]) get("MapScene", "expreStats"))
            sold += row[0] >> 8 != 0 ? 1 : 0;
        assertEquals("filter 0 lists every item with a flags byte", sold, getInt("ShopPanel", "visibleCount"));
        assertEquals("the scroll bar's total", sold, getInt("ShopPanel", "rareCount"));
        // Moves down at most ten times until item 116 is selected, which also scrolls the list.
        for (int i = 0; i < 10 && getInt("ShopPanel", "selectedItem") != 116; i++)
            key(-2);
        assertEquals(116, getInt("ShopPanel", "selectedItem"));
        assertTrue("the list scrolled", getInt("ShopPanel", "topIndex") > 0);
        waitFor("the description to scroll", () -> getInt("ShopPanel", "scrollOffset") > 0, 10000);

        // Column 1 of an item's row is its price. One OK buys one unit out of the 150 gold.
        int price = ((short[][]) get("MapScene", "expreStats"))[116][1];
        key(-5);
        assertEquals(150 - price, getInt("GameMenu", "gold"));
        assertEquals(1, count(116));
        String bought = (String) get("ShopPanel", "message");
        // Keeps buying in pairs of OK presses until the gold falls below the price. One more
        // attempt must then fail with a different message and change nothing.
        while (getInt("GameMenu", "gold") >= price)
            keys(-5, -5);
        int gold = getInt("GameMenu", "gold"), items = count(116);
        keys(-5, -5);
        assertTrue((Boolean) get("ShopPanel", "messageShown"));
        assertNotEquals(bought, get("ShopPanel", "message"));
        assertEquals(gold, getInt("GameMenu", "gold"));
        assertEquals(items, count(116));
        // OK clears the message, then F2 closes the shop and returns to walking.
        keys(-5, -7);
        assertEquals(0, state());

        walkTo(-4, () -> state() == 1);
        pressUntil("the shop again", () -> state() == 7);
        assertEquals("the scroll bar's total on a second visit", sold, getInt("ShopPanel", "rareCount"));
        // clone copies only the outer array, so replacing rows in two leaves the stats rows
        // untouched.
        short[][] stats = (short[][]) get("MapScene", "expreStats"), two = stats.clone();
        // Rows 70..79 get a made-up record before filter 3 is applied. Three down presses must
        // then stop on item 69.
        for (int i = 70; i < 80; i++)
            two[i] = new short[] {100, 0, 0, 0, 0, 1, 0};
        set("MapScene", "expreStats", two);
        call("ShopPanel", "filterItems", 3);
        keys(-2, -2, -2);
        assertEquals("a two-item list stops on its last item", 69, getInt("ShopPanel", "selectedItem"));
        set("MapScene", "expreStats", stats);
        key(-7);
    }
}
