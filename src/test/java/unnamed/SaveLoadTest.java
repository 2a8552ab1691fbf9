/*
 * The tests drive one game session through saving and loading, then compare the game state before
 * and after. startGame builds a distinctive state once. The tests then run in name order, and each
 * relies on the menu position and slot contents left by the one before. record holds the slot
 * bytes from the first save, and saved holds the state text that later loads must reproduce.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;
import static unnamed.MenuTest.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Save and load through the menu's system page and the main menu, in one journey. The party
 * (hero 1 linked as the party-join opcode does), bag, gold, equipment, skills, title, missions
 * and music are set through game code paths before the first save.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
    /**
     * Snapshot text taken in b just before the confirmed overwrite; d and f compare the loaded
     * state against it.
     */
    private static String saved;
    /**
     * Bytes of slot 2 after the first save in a; b uses them to show that a cancelled overwrite
     * leaves the slot unchanged and a confirmed one does not.
     */
    private static byte[] record;

    @BeforeClass
    public static void startGame() {
        newGame();
        walk(-2, 3);
        walk(-4, 2);
        joinHeroOne();
        Object h0 = hero(0);
        call("GameMenu", "addItem", 12, 0, 7, 3, 0, 0, 4, 0, 0, 0, 20, 10);
        call("GameMenu", "addItem", 56, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        int hat = bagIndex(56);
        // The hat is equipped by its bag index, found from item id 56, and is passed that bag
        // row's slot data.
        call(h0, "equipItem", 56, hat, ((short[][]) get("GameMenu", "itemSlots"))[hat]);
        call(h0, "learnSkill", 0, 5, 2);
        set(h0, "hp", 50);
        int hp = getInt(h0, "totalMaxHp");
        // totalMaxHp is read before the boost so the next assert can check that the gain is
        // exactly 40.
        call(h0, "applyStatBoost", -8, 40);
        assertEquals("a scripted max HP gain stays", hp + 40, getInt(h0, "totalMaxHp"));
        ((byte[]) get("Hero", "slotTiers"))[4] = 1;
        // All three heroes are recalculated after slotTiers[4] changes so their derived totals
        // match it before any save.
        for (int i = 0; i < 3; i++)
            call(hero(i), "recalcStats");
        call("GameMenu", "addMission", 0);
        set("SceneManager", "musicId", (byte) 3);
        set(get("GameConfig", "soundPlayer"), "soundName", "3.mid");
        set("GameMenu", "gold", 777);
    }

    @Test
    public void a_savingToAnEmptySlotShowsTheSceneDateAndTime() {
        openMenu();
        choose(6);
        keys(-5, -2, -2);
        key(-5);
        // Row 2 of slotTable holds the scene name, date and time of the slot just written.
        String[] slot = ((String[][]) get("GameConfig", "slotTable"))[2];
        assertEquals(get("SceneManager", "sceneName"), slot[0]);
        assertTrue(slot[1], slot[1].matches("\\d{4}/\\d{1,2}/\\d{1,2}"));
        assertTrue(slot[2], slot[2].matches("\\d{1,2}:\\d{1,2}:\\d{1,2}"));
        record = slot(2);
        // A length over 1000 bytes is only a rough check that a whole record was written.
        assertTrue(record.length > 1000);
    }

    @Test
    public void b_overwritingAsksFirst() {
        set("GameMenu", "gold", 888);
        key(-5);
        // Saving onto the now used slot first sets confirmMode to 1 instead of writing, and
        // cancelling must leave the bytes equal to record.
        assertEquals(1, getInt("GameMenu", "confirmMode"));
        key(-7);
        assertEquals(0, getInt("GameMenu", "confirmMode"));
        assertArrayEquals(record, slot(2));
        // The snapshot is taken after gold becomes 888 and before the confirmed save, so it
        // describes what slot 2 is about to hold.
        saved = snapshot();
        keys(-5, -5);
        assertFalse(Arrays.equals(record, slot(2)));
    }

    @Test
    public void c_anEmptySlotCannotBeLoaded() {
        // Cursor 0 is a slot with no save. Confirming there leaves confirmMode 0, recordToLoad 0
        // and nextScene null, so no load is queued.
        keys(-7, -2, -5);
        assertEquals(1, getInt("GameMenu", "subMode"));
        assertEquals(0, getInt("GameMenu", "cursor"));
        key(-5);
        assertEquals(0, getInt("GameMenu", "confirmMode"));
        assertEquals(0, getInt("GameConfig", "recordToLoad"));
        assertNull(get("GameCanvas", "nextScene"));
    }

    @Test
    public void d_loadingFromTheSystemPageBringsBackWhatWasSaved() {
        keys(-7, -7, -7);
        waitFor("the map", () -> getInt("MapScene", "state") == 0, 5000);
        // This step and the changes after it move the state away from saved, so equality after the
        // load proves the load restored it.
        walk(-2, 2);
        set("GameMenu", "gold", 5);
        call("GameMenu", "removeItems", 110, 4);
        call("GameMenu", "removeMission", 0);
        call(hero(0), "learnSkill", 0, 6, 1);
        set(hero(0), "partnerId", -1);
        ((byte[]) get("Hero", "slotTiers"))[4] = 0;
        ((byte[]) get("MapScene", "missionFlags"))[5] = 2;
        set("SceneManager", "musicId", (byte) 1);
        openMenu();
        choose(6);
        keys(-2, -5, -2, -2, -5, -5);
        waitMap(2);
        // Only the fields listed in snapshot are compared, so a load that restores anything else
        // goes unchecked here.
        assertEquals(saved, snapshot());
        key(-7);
        waitFor("the missions screen", () -> getInt("GameMenu", "mode") == 3, 5000);
        String[] list = (String[]) get("MapScene", "missionList");
        assertTrue(paintMenu().text.toString().contains(list[4]));
        keys(-7, -7);
        waitFor("the map", () -> getInt("MapScene", "state") == 0, 5000);
    }

    @Test
    public void e_aSaveWithAnEmptyBagLoads() {
        // Items are always removed from index 0 until itemCount reaches zero, which leaves the bag
        // empty for the save.
        while (getInt("GameMenu", "itemCount") > 0)
            call("GameMenu", "removeItem", 0);
        openMenu();
        choose(6);
        keys(-5, -2, -5, -7, -2, -5, -2, -5, -5);
        waitMap(2);
        assertEquals(0, getInt("GameMenu", "itemCount"));
        openMenu();
        choose(1);
        key(-2);
        // The mask reads the low byte of the short as unsigned, which should be the hat's item id
        // 56, equipped before the first save.
        assertEquals(56, ((short[][]) get(hero(0), "equipSlots"))[0][1] & 0xFF);
        paintMenu();
        keys(-7, -7, -7);
        waitFor("the map", () -> getInt("MapScene", "state") == 0, 5000);
    }

    @Test
    public void f_backToTheTitleReturnsToTheMainMenuWhereTheSaveLoads() {
        openMenu();
        choose(6);
        keys(-2, -2, -2, -2, -5);
        assertEquals(10, getInt("GameMenu", "mode"));
        key(-6);
        waitScene("MainMenuScreen");
        // The longer timeout covers the return to the title and the menu that follows it.
        waitFor("the menu", () -> getInt(scene(), "screenState") == 6, 20000);
        keys(-2, -2, -6, -2, -2, -6, -6);
        waitMap(2);
        assertEquals(saved, snapshot());
    }

    // ---- helpers

    private static byte[] slot(int slot) {
        // Storage records are numbered 2 above the menu's slots, so slot 2 reads record 4.
        return (byte[]) call("SaveManager", "readRecord", slot + 2);
    }

    /** Everything a save keeps, as text. */
    private static String snapshot() {
        StringBuilder s = new StringBuilder();
        Object h0 = hero(0);
        s.append("map ").append(getInt("GameConfig", "mapNumber")).append(" at ").append(getInt(h0, "mapX")).append(',')
            .append(getInt(h0, "mapY")).append(" view ").append(getInt("MapSystem", "viewCol")).append(',')
            .append(getInt("MapSystem", "viewRow")).append(" weather ").append(getInt("MapScene", "weatherKind"))
            .append(" music ").append(get(get("GameConfig", "soundPlayer"), "soundName")).append(" gold ")
            .append(getInt("GameMenu", "gold"));
        String[] fields = {"level", "exp", "hp", "mp", "baseStrength", "baseAgility", "baseSpirit",
            "baseWisdom", "bonusPoints", "promotions", "partnerId", "linkedId", "onMap", "totalMaxHp", "totalMaxMp",
            "totalAttack", "totalDefense", "totalAccuracy", "totalSpeed", "totalMagic"};
        for (int i = 0; i < 3; i++) {
            s.append("\nhero ").append(i);
            for (String f : fields)
                s.append(' ').append(f).append('=').append(get(hero(i), f));
            s.append(Arrays.deepToString((short[][]) get(hero(i), "equipSlots")));
            for (short[] skill : (short[][]) get(hero(i), "skillLevels"))
                s.append(' ').append(skill[5]);
        }
        short[][] bag = (short[][]) get("GameMenu", "itemSlots");
        // Only the first itemCount bag rows are included, so leftover rows past the count cannot
        // affect the comparison.
        s.append("\nbag ").append(Arrays.deepToString(Arrays.copyOf(bag, getInt("GameMenu", "itemCount"))));
        s.append("\nflags ").append(Arrays.toString((byte[]) get("MapScene", "missionFlags")));
        byte[] missions = (byte[]) get("GameMenu", "missionIds");
        s.append("\nmissions ").append(Arrays.toString(Arrays.copyOf(missions, getInt("GameMenu", "missionCount"))));
        for (String f : new String[] {"unlockFlags", "slotTiers", "statValues", "enabledItems"})
            s.append('\n').append(f).append(' ').append(Arrays.deepToString(new Object[] {get("Hero", f)}));
        return s.toString();
    }
}
