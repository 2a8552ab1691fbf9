/*
 * Plays the in-game menu as one fixed journey. A single start-up makes a new game, links hero 1,
 * gives three items and sets gold. The tests run in name order because each one builds on the menu
 * position and the GameMenu and hero state that the previous test left: points spent in a_ are
 * checked in b_, and the ring equipped in d_ is swapped back in g_. Values on screen are read
 * through Recorder, which logs each drawImage together with the clip in force and turns clipped
 * digit-strip draws back into numbers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu opened with F1 on the walking map: each page and its actions, in one journey.
 * Hero 1 joins through the fields the party-join opcode sets (partnerId, linkedId, onMap, active),
 * items and missions are given through GameMenu.addItem and GameMenu.addMission.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void startGame() {
        newGame();
        joinHeroOne();
        // A ring with its own bonuses: attack/defence 7, armour 3, body 4, life 20, spirit 10.
        call("GameMenu", "addItem", 12, 0, 7, 3, 0, 0, 4, 0, 0, 0, 20, 10);
        // A second item 12 with no bonuses. bagIndex finds the ring first, so d_ equips the ring
        // and expects one 12 to stay in the bag.
        call("GameMenu", "addItem", 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // Item 56 is the one f_ sells for 50 gold.
        call("GameMenu", "addItem", 56, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        set("GameMenu", "gold", 1000);
    }

    @Test
    public void a_pointsAddedAndConfirmedRaiseTheAttribute() {
        // Only this test opens the menu from the map; later tests start from wherever the previous
        // one left the menu.
        openMenu();
        choose(0);
        Object h = hero(0);
        int strength = getInt(h, "baseStrength"), points = getInt(h, "bonusPoints"), attack = getInt(h, "totalAttack");
        // With -4 adding and -3 removing a pending point, -4, -4, -3, -4 nets two, which -6
        // confirms; the checks expect exactly +2 strength and -2 points.
        keys(-2, -4, -4, -3, -4, -6);
        assertEquals(strength + 2, getInt(h, "baseStrength"));
        assertEquals(points - 2, getInt(h, "bonusPoints"));
        assertTrue(getInt(h, "totalAttack") > attack);
        // Adds one more pending point, then moves to the cancel button and presses -6 there; the
        // checks show nothing further is applied.
        keys(-4, -2, -2, -2, -2, -2, -6);
        assertEquals("F1 on the cancel button drops the pending point", strength + 2, getInt(h, "baseStrength"));
        assertEquals(points - 2, getInt(h, "bonusPoints"));
    }

    @Test
    public void b_pendingPointsStayWithTheirHeroWhenTheHeroIsSwitched() {
        Object h0 = hero(0), h1 = hero(1);
        int strength0 = getInt(h0, "baseStrength"), points0 = getInt(h0, "bonusPoints"), strength1 = getInt(h1, "baseStrength");
        // Ends on hero 1 (selectedRole 1) with points pending from both sides of the switch. After
        // the confirm, hero 1 (no bonus points) is unchanged and hero 0 keeps its values, so
        // pending points never cross to the other hero.
        keys(-1, -1, -1, -1, -1, -1, -2, -4, -1, -4);
        assertEquals(1, getInt("GameMenu", "selectedRole"));
        keys(-2, -6);
        assertEquals(strength1, getInt(h1, "baseStrength"));
        assertEquals(0, getInt(h1, "bonusPoints"));
        assertEquals(strength0, getInt(h0, "baseStrength"));
        assertEquals(points0, getInt(h0, "bonusPoints"));
        key(-7);
    }

    @Test
    public void c_anItemUsedFromTheBagHealsAndIsUsedUp() {
        Object h = hero(0);
        set(h, "hp", 10);
        int potions = count(110);
        choose(2);
        keys(-2, -4);
        assertEquals(110, bagItem(1));
        keys(-5, -5);
        // Healing is 30% of totalMaxHp in integer arithmetic: with totalMaxHp 200, hp goes from 10
        // to 10 + 60 = 70.
        assertEquals(10 + getInt(h, "totalMaxHp") * 30 / 100, getInt(h, "hp"));
        assertEquals(potions - 1, count(110));
        assertEquals("金创药使用成功", get("GameMenu", "message"));
        key(-7);
    }

    @Test
    public void d_anItemEquippedFromTheBagMovesToItsSlotAndChangesTheTotals() {
        Object h = hero(0);
        int hp = getInt(h, "totalMaxHp"), attack = getInt(h, "totalAttack");
        toCell(bagIndex(12));
        keys(-5, -5);
        // Row 8 of equipSlots is where the ring lands: its byte 1, masked with 0xFF, is the item
        // id, and field 10 holds the life bonus of 20 passed to addItem.
        short[] slot = ((short[][]) get(h, "equipSlots"))[8];
        assertEquals(12, slot[1] & 0xFF);
        assertEquals(20, slot[10]);
        assertEquals(1, count(12));
        assertEquals(hp + 20, getInt(h, "totalMaxHp"));
        // Expected attack adds 2, the ring's 7 and twice its 4 body points, 17 in all.
        assertEquals(attack + 2 + 7 + 4 * 2, getInt(h, "totalAttack"));
        // The equipped row must be a different array object from every bag row.
        for (short[] row : (short[][]) get("GameMenu", "itemSlots"))
            assertNotSame(slot, row);
        // Three backs return to the side panel for the next test.
        keys(-7, -7, -7);
    }

    @Test
    public void e_statusValuesMatchTheHerosTotals() {
        choose(0);
        Object h = hero(0);
        Recorder r = paintMenu();
        Image digits = image(5);
        // numberFrom reads digits left to right, starting at a clip origin; numberTo reads right
        // to left, ending at an x.
        assertEquals(getInt(h, "totalMaxHp"), r.numberFrom(digits, 138, 27));
        assertEquals(getInt(h, "totalMaxMp"), r.numberFrom(digits, 138, 43));
        assertEquals(getInt(h, "totalAttack"), r.numberTo(digits, 64, 87));
        assertEquals(getInt(h, "totalDefense"), r.numberTo(digits, 64, 99));
        assertEquals(getInt(h, "totalAccuracy"), r.numberTo(digits, 64, 112));
        assertEquals(getInt("GameMenu", "gold"), r.numberFrom(digits, 44, 173));
        key(-7);
    }

    @Test
    public void f_anItemSoldFromTheBagAddsHalfItsPrice() {
        int gold = getInt("GameMenu", "gold");
        choose(2);
        key(-2);
        toCell(bagIndex(56));
        // The sale adds 50 gold and removes the only item 56.
        keys(-5, -2, -5);
        assertEquals(gold + 50, getInt("GameMenu", "gold"));
        assertEquals(0, count(56));
        keys(-7, -7, -7);
    }

    @Test
    public void g_aRingSwappedOnTheEquipmentScreenReturnsToTheBagWithItsBonuses() {
        Object h = hero(0);
        choose(1);
        keys(-2, -4, -4, -2, -2, -2);
        // The cursor reaches slot 8 only after some time, so the test polls for up to 2000 ms
        // before confirming.
        waitFor("slot 8", () -> getInt("GameMenu", "cursor") == 8, 2000);
        keys(-5, -5);
        // After the swap, slot 8's field 6 is 0, while the ring back in the bag still has attack 7
        // in field 2 and body 4 in field 6.
        assertEquals(0, ((short[][]) get(h, "equipSlots"))[8][6]);
        short[] back = ((short[][]) get("GameMenu", "itemSlots"))[bagIndex(12)];
        assertEquals(7, back[2]);
        assertEquals(4, back[6]);
        assertEquals(0, back[7]);
        keys(-7, -7);
    }

    @Test
    public void h_aTalentRaisedAndCommittedChangesTheHero() {
        Object h = hero(0);
        int strength = getInt(h, "strength"), promotions = getInt(h, "promotions");
        choose(3);
        keys(-2, -4, -3);
        // Down, right, left leaves the talent cursor on 4.
        assertEquals(4, getInt("GameMenu", "cursor"));
        keys(-5, -4, -6);
        // Committing sets talent 4's level field to 1, adds 3 strength and uses up one promotion.
        assertEquals(1, ((short[][]) get(h, "skillLevels"))[4][5]);
        assertEquals(strength + 3, getInt(h, "strength"));
        assertEquals(promotions - 1, getInt(h, "promotions"));
        Object h1 = hero(1);
        int promotions1 = getInt(h1, "promotions");
        // Moves to hero 1 and commits there; hero 1 keeps level 0 and its promotions, so hero 0's
        // choice does not carry over.
        keys(-7, -4, -2, -5, -6);
        assertEquals("hero 1 commits its own talents", 0, ((short[][]) get(h1, "skillLevels"))[4][5]);
        assertEquals(promotions1, getInt(h1, "promotions"));
        keys(-7, -7);
    }

    @Test
    public void i_aTitleChosenAppliesItsBonusToTheParty() {
        Object h0 = hero(0), h1 = hero(1);
        int attack0 = getInt(h0, "attack"), attack1 = getInt(h1, "attack");
        choose(5);
        keys(-5, -2, -5);
        // Choosing the title sets slotTiers[4] to 1 and adds 25 attack to both heroes, then resets
        // subMode and cursor to 0.
        assertEquals(1, ((byte[]) get("Hero", "slotTiers"))[4]);
        assertEquals(attack0 + 25, getInt(h0, "attack"));
        assertEquals(attack1 + 25, getInt(h1, "attack"));
        assertEquals(0, getInt("GameMenu", "subMode"));
        assertEquals(0, getInt("GameMenu", "cursor"));
        key(-7);
    }

    @Test
    public void j_aJoinedHerosStatusPageOpens() {
        choose(0);
        key(-4);
        assertEquals(1, getInt("GameMenu", "selectedRole"));
        Object h = hero(1);
        assertTrue(getInt(h, "totalMaxHp") > 0);
        Recorder r = paintMenu();
        assertEquals(getInt(h, "totalMaxHp"), r.numberFrom(image(5), 138, 27));
        // The name image must be drawn at x 19 - 37 = -18, y 13.
        assertTrue("hero 1's name", r.drawnAt(image(2), 19 - 37, 13));
        keys(-7, -7);
        // Two backs close the menu; map state 0 means walking again.
        waitFor("the map", () -> getInt("MapScene", "state") == 0, 5000);
    }

    @Test
    public void k_aMissionOpenedFromTheMapShowsItsTextNeedsAndRewards() {
        String[] list = (String[]) get("MapScene", "missionList");
        // Each mission takes six strings, so seventeen extra missions add 17 * 6 entries.
        String[] more = java.util.Arrays.copyOf(list, list.length + 17 * 6);
        for (int m = 1; m <= 17; m++) {
            // The first three new missions take their own number for the prefix of their needs and
            // rewards; the rest use 0.
            int n = m > 3 ? 0 : m;
            String needs = n + "#110,30,92,2,93,1,", gains = (n + 1) + "#50,20,110,1,111,1,112,1,";
            String[] row = {"任务" + m, "第" + m + "个任务的说明。", needs, gains, "完成" + m, "2"};
            System.arraycopy(row, 0, more, list.length + (m - 1) * 6, 6);
        }
        set("MapScene", "missionList", more);
        for (int m = 0; m <= 3; m++)
            call("GameMenu", "addMission", m == 0 ? 0 : list.length / 6 + m - 1);
        key(-7);
        // On the map, -7 opens the missions screen, which is mode 3.
        waitFor("the missions screen", () -> getInt("GameMenu", "mode") == 3, 5000);
        keys(-2, -2, -2);
        assertEquals(1, getInt("GameMenu", "page"));
        Recorder r = paintMenu();
        // Recorder.text joins every drawn string, so one contains check finds the description.
        assertTrue(r.text.toString().contains("第3个任务的说明。"));
        assertFalse(r.text.toString().contains("(完成)"));
        // Exactly three icons of image 22 are drawn at clip y 86, and three at clip y 120.
        assertEquals(3, r.count(image(22), 86));
        assertEquals(3, r.count(image(22), 120));
        assertEquals(count(110), r.numberTo(image(23), 46, 105));
        assertEquals(50, r.numberFrom(image(23), 148, 123));
        keys(-7, -7);
        waitFor("the map", () -> getInt("MapScene", "state") == 0, 5000);
        for (int m = 4; m <= 17; m++)
            call("GameMenu", "addMission", list.length / 6 + m - 1);
        // Four missions taken earlier plus fourteen here make eighteen.
        assertEquals("eighteen missions taken", 18, getInt("GameMenu", "missionCount"));
    }

    @Test
    public void l_anEquipmentListOpenedAfterTheRecordsPageScrollsOverItsOwnItems() {
        openMenu();
        choose(5);
        keys(-2, -5);
        // Opening a records category sets subMode 2; the equipment list opened next must not
        // inherit it.
        assertEquals("a records category", 2, getInt("GameMenu", "subMode"));
        keys(-7, -7);
        choose(1);
        key(-2);
        // Fields 7 and 8 of tempStats are read as the cursor's row and column; each loop steps
        // until it reaches row 3, column 2.
        int[] rowAndColumn = (int[]) get("GameMenu", "tempStats");
        while (rowAndColumn[7] != 3)
            key(-2);
        while (rowAndColumn[8] != 2)
            key(-4);
        waitFor("slot 8", () -> getInt("GameMenu", "cursor") == 8, 2000);
        key(-5);
        // Nine downs scroll the list; painting once before the selection runs the draw code on the
        // scrolled state.
        for (int i = 0; i < 9; i++)
            key(-2);
        paintMenu();
        key(-5);
        // Selecting there shows the message and puts subMode at 1.
        assertEquals("没有装备", get("GameMenu", "message"));
        assertEquals(1, getInt("GameMenu", "subMode"));
        keys(-7, -7, -7);
        waitFor("the map", () -> getInt("MapScene", "state") == 0, 5000);
    }

    // ---- helpers

    /** Links hero 1 behind hero 0, through the fields the party-join opcode sets. */
    static void joinHeroOne() {
        // Sets the fields that join hero 1 to hero 0, and activeCount 2 makes two heroes active on
        // the map.
        Object h0 = hero(0), h1 = hero(1);
        set(h0, "partnerId", 1);
        set(h0, "linkedId", 1);
        set(h1, "linkedId", 0);
        set(h1, "onMap", true);
        set(h1, "active", true);
        set("MapScene", "activeCount", 2);
    }

    static Object hero(int i) {
        return ((Object[]) get("MapScene", "heroes"))[i];
    }

    static Image image(int i) {
        return ((Image[]) get("GameMenu", "images"))[i];
    }

    static int bagItem(int index) {
        // Masking with 0xFF reads field 1 as an unsigned byte, the item id.
        return ((short[][]) get("GameMenu", "itemSlots"))[index][1] & 0xFF;
    }

    /** Moves the bag cursor (first page) to a cell. */
    static void toCell(int cell) {
        // At most 21 presses: -4 raises the cursor and -3 lowers it. If the cell is not reached,
        // it stops without failing and the caller's checks catch it.
        for (int i = 0; i < 21 && getInt("GameMenu", "cursor") != cell; i++)
            key(getInt("GameMenu", "cursor") < cell ? -4 : -3);
    }

    static int bagIndex(int item) {
        // Returns the first bag index holding the item and throws AssertionError when the bag has
        // none.
        for (int i = 0; i < getInt("GameMenu", "itemCount"); i++)
            if (bagItem(i) == item)
                return i;
        throw new AssertionError("no item " + item + " in the bag");
    }

    /** F1 on the walking map, then the side panel. */
    static void openMenu() {
        key(-6);
        // Waits up to 5000 ms for mode 5, the side panel.
        waitFor("the side panel", () -> getInt("GameMenu", "mode") == 5, 5000);
    }

    /** Opens a side-panel entry: 0 status, 1 equipment, 2 bag, 3 talents, 4 missions, 5 titles, 6 system. */
    static void choose(int entry) {
        assertEquals(5, getInt("GameMenu", "mode"));
        // At most seven presses cover the seven entries; the loop stops as soon as the cursor
        // matches.
        for (int i = 0; i < 7 && getInt("GameMenu", "cursor") != entry; i++)
            key(-2);
        key(-5);
    }

    /** Paints the menu as it stands into a Recorder. */
    static Recorder paintMenu() {
        Recorder r = new Recorder();
        call("GameMenu", "paint", r);
        return r;
    }

    /** A Graphics that draws nothing and keeps the images and strings drawn, with their clips. */
    static final class Recorder extends Graphics {
        /**
         * One entry per drawImage, in call order: clip x, clip y and clip width in force, then the
         * draw x and y. It runs in step with images, whose element at the same index is the image
         * drawn.
         */
        final List<int[]> draws = new ArrayList<>();
        final List<Image> images = new ArrayList<>();
        final StringBuilder text = new StringBuilder();
        /**
         * Clip, translation and colour are only stored so that getters return what was set.
         * clipRect leaves the clip unchanged.
         */
        int cx, cy, cw, ch, tx, ty, color;

        @Override public void setClip(int x, int y, int w, int h) { cx = x; cy = y; cw = w; ch = h; }
        @Override public void clipRect(int x, int y, int w, int h) { }
        @Override public int getClipX() { return cx; }
        @Override public int getClipY() { return cy; }
        @Override public int getClipWidth() { return cw; }
        @Override public int getClipHeight() { return ch; }
        /**
         * Translations add up and are never reset, as with a real Graphics.
         */
        @Override public void translate(int x, int y) { tx += x; ty += y; }
        @Override public int getTranslateX() { return tx; }
        @Override public int getTranslateY() { return ty; }
        @Override public void setColor(int c) { color = c; }
        @Override public void setColor(int r, int g, int b) { color = r << 16 | g << 8 | b; }
        @Override public int getColor() { return color; }
        @Override public void setFont(javax.microedition.lcdui.Font f) { }
        @Override public void fillRect(int x, int y, int w, int h) { }
        @Override public void drawRect(int x, int y, int w, int h) { }
        @Override public void drawLine(int x1, int y1, int x2, int y2) { }
        @Override public void drawRGB(int[] rgb, int o, int s, int x, int y, int w, int h, boolean a) { }
        @Override public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int a) { }
        @Override public void drawString(String s, int x, int y, int a) { text.append(s); }
        @Override public void drawImage(Image i, int x, int y, int a) {
            images.add(i);
            draws.add(new int[] {cx, cy, cw, x, y});
        }

        private int[] at(Image img, int x, int y) {
            // Returns the first draw of img whose clip origin is x, y, or null when there is none.
            for (int i = 0; i < draws.size(); i++)
                if (images.get(i) == img && draws.get(i)[0] == x && draws.get(i)[1] == y)
                    return draws.get(i);
            return null;
        }

        private int digit(int[] d) {
            // A digit strip is drawn shifted left so that the clip shows one glyph: with clip x
            // 138, width 7 and draw x 117, the digit is (138 - 117) / 7 = 3.
            return (d[0] - d[3]) / d[2];
        }

        /** The number drawn with digit strip img whose first digit is clipped at x, y. */
        int numberFrom(Image img, int x, int y) {
            int n = 0;
            // Moves right by the clip width for each digit until no draw of img starts there.
            // Digits 4 at clip 138 and 2 at clip 145 (width 7) give 42.
            for (int[] d; (d = at(img, x, y)) != null; x += d[2])
                n = n * 10 + digit(d);
            return n;
        }

        /** The number drawn with 5-pixel digit strip img that ends at x, y. */
        int numberTo(Image img, int x, int y) {
            int n = 0, place = 1;
            // The first lookup, at x - 5, is the units digit; each step moves 5 pixels left and
            // multiplies place by 10.
            for (int[] d; (d = at(img, x - 5, y)) != null; x -= 5, place *= 10)
                n += digit(d) * place;
            return n;
        }

        int count(Image img, int y) {
            int n = 0;
            for (int i = 0; i < draws.size(); i++)
                if (images.get(i) == img && draws.get(i)[1] == y)
                    n++;
            return n;
        }

        boolean drawnAt(Image img, int x, int y) {
            for (int i = 0; i < draws.size(); i++)
                if (images.get(i) == img && draws.get(i)[3] == x && draws.get(i)[4] == y)
                    return true;
            return false;
        }
    }
}
