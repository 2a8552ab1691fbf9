/*
 * Plays one ordered journey on map 3: a roaming enemy starts a battle, the skill entry is checked
 * with skills hidden, attacks win the fight, and the sword master's scripted fight is won with
 * skills. Each test continues from the previous one's game state, which NAME_ASCENDING order
 * preserves. units() reads the bag through GameMenu's item slots, letting rewards be compared
 * before and after a fight.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A map enemy on the field (map 3) starts a battle, and attacking wins it (one journey, in order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /**
     * Kept static because JUnit makes a new instance per test. The values are set and read within
     * b_.
     */
    private static short[] drops;
    private static int gold, exp, level;

    /**
     * Each slot's second short packs the item id in the low 8 bits and the quantity above them.
     * The count is summed over every matching slot, so a value of (3 << 8) | 101 counts as three
     * of item 101.
     */
    private static int units(int id) {
        short[][] slots = (short[][]) get("GameMenu", "itemSlots");
        int n = 0;
        for (int i = 0; i < getInt("GameMenu", "itemCount"); i++)
            if ((slots[i][1] & 255) == id)
                n += slots[i][1] >> 8;
        return n;
    }

    @Test
    public void a_aMapEnemyStartsABattle() {
        toField();
        walkUntil(-1, () -> getInt("MapScene", "state") != 0 || (Boolean) get("MapScene", "transitioning"), 60);
        waitFor("the battle", () -> getInt("MapScene", "state") == 4 && getInt("MapScene", "phase") == 4, 10000);
        Object[] enemies = (Object[]) get("ResultScene", "enemies");
        assertTrue(enemies.length >= 1 && enemies.length <= 3);
        // A roaming map enemy sets firstStage true, unlike the scripted fight in BattleDefeatTest.
        assertEquals("a map enemy rolls a fresh group", true, get("ResultScene", "firstStage"));
    }

    @Test
    public void a_bTheSkillEntryOfAHeroWithNoSkillSaysSo() {
        // Saves column 5 of every skill row, then clears it on rows whose column 0 is 7 or more.
        // The saved values are written back before the wheel closes.
        short[][] skills = (short[][]) get(hero(), "skillLevels");
        short[] learnt = new short[skills.length];
        for (int i = 0; i < skills.length; i++) {
            learnt[i] = skills[i][5];
            skills[i][5] = skills[i][0] >= 7 ? 0 : skills[i][5];
        }
        waitFor("the hero's turn", () -> !(Boolean) get("MapScene", "transitioning") && battle("state") == 0 && !(Boolean) get("ResultScene", "enemyTurn"), 60000);
        key(-5);
        waitFor("the command wheel", () -> battle("state") == 1, 10000);
        // Right (-4) turns the wheel one entry, to the skill entry (menuMode 1).
        key(-4);
        waitFor("the skill entry", () -> battle("state") == 1 && battle("menuMode") == 1, 10000);
        key(-5);
        waitFor("the message", () -> battle("state") == 4, 5000);
        assertEquals("还不会任何绝技", get("ResultScene", "message"));
        for (int i = 0; i < skills.length; i++)
            skills[i][5] = learnt[i];
        // OK dismisses the message, then F2 closes the wheel.
        keys(-5, -7);
        waitFor("the wheel to close", () -> battle("state") == 0, 5000);
    }

    @Test
    public void b_attackingUntilTheEnemiesFallWinsWithExpGoldAndDrops() {
        // Column 1 of each reward row is the drop's item id, and the bag is counted for each id
        // before the fight.
        short[][] rewards = (short[][]) get("ResultScene", "rewards");
        drops = new short[rewards.length];
        for (int i = 0; i < drops.length; i++)
            drops[i] = rewards[i][1];
        assertTrue("every wolf drops (100%)", drops.length >= 1);
        int[] before = new int[drops.length];
        for (int i = 0; i < drops.length; i++)
            before[i] = units(drops[i]);
        gold = getInt("GameMenu", "gold");
        exp = getInt(hero(), "exp");
        level = getInt(hero(), "level");
        int turns = 0;
        // Attacks each turn, failing if the wolves survive 11 turns.
        while (command(0))
            assertTrue("the wolves fall within 12 turns", ++turns < 12);
        throughResults();
        waitFor("the field", () -> getInt("MapScene", "state") == 0 && !(Boolean) get("MapScene", "transitioning"), 20000);
        assertTrue(getInt("GameMenu", "gold") > gold);
        // A level-up can reset exp, so either a higher level or more exp passes.
        assertTrue(getInt(hero(), "level") > level || getInt(hero(), "exp") > exp);
        for (int i = 0; i < drops.length; i++)
            assertTrue("drop " + drops[i] + " is in the bag", units(drops[i]) > before[i]);
        assertEquals(3, getInt("GameConfig", "mapNumber"));
    }

    @Test
    public void c_aScriptedFightWonTakesTheWinBranchAndGivesItsDrop() {
        // Item 101 is the script's drop, counted here so the win adds exactly one.
        int fangs = units(101);
        // Walks down to y 17 × 24 + 24 = 432, the master's entry row.
        walkUntil(-2, () -> heroY() >= 17 * 24 + 24, 80);
        toMastersFight();
        int turns = 0;
        // Uses the first skill each turn. command returns false once the fight ends, and more than
        // three turns fails.
        while (command(1))
            assertTrue("three skills fell the master", ++turns <= 3);
        throughResults();
        waitFor("the win branch", () -> getInt("MapScene", "phase") == 0 && getInt("MapScene", "state") == 1 && "好功夫！".equals(text()), 30000);
        // battleOver is 0 after this win and 1 after the loss in BattleDefeatTest.
        assertEquals(0, battle("battleOver"));
        assertEquals("the script's drop (opcode 23) is in the bag", fangs + 1, units(101));
        while (getInt("MapScene", "state") == 1)
            key(-5);
        waitMap(3);
    }
}
