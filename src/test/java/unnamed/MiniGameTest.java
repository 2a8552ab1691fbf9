/*
 * Plays the village's four mini-games as one journey. A new game is walked to map 4 once, and the
 * tests run in name order. Each test reaches its NPC through talkTo, then plays by reading the
 * game object's fields and pressing keys at the right moment, using the polling helper until. At
 * the end it checks Hero.statValues and slotTiers. Those arrays are shared across tests: fishing
 * counts sit at 0 to 5, hunting at 6 to 11 and mining at 12 to 17, and forging consumes 12 and 13.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The four mini-games of the village (map 4), each started by its NPC's script (opcode 40), played
 * on keys to its end, and settled into Hero.statValues and Hero.slotTiers (one journey, in order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGameTest {

    @BeforeClass
    public static void toTheVillage() {
        newGame();
        // Walks down until y 456 (18 * 24 + 24), then right to x 252, then down until map 4 loads.
        walkUntil(-2, () -> heroY() >= 18 * 24 + 24, 45);
        walkUntil(-4, () -> heroX() >= 10 * 24 + 12, 20);
        walkUntil(-2, () -> getInt("GameConfig", "mapNumber") == 4, 5);
        waitMap(4);
    }

    private static int mapState() {
        return getInt("MapScene", "state");
    }

    private static int[] stats() {
        return (int[]) get("Hero", "statValues");
    }

    private static int tier(int i) {
        return ((byte[]) get("Hero", "slotTiers"))[i];
    }

    private static int sum(int[] a, int from, int to) {
        int s = 0;
        for (int i = from; i < to; i++)
            s += a[i];
        return s;
    }

    /** Walks into NPC i (row 5, column 4 + 4i), closes its line and returns the mini-game it starts. */
    private static Object talkTo(int npc, String game) {
        walkUntil(-1, () -> heroY() <= 3 * 24 + 24, 10);
        // NPC column 4 + 4i, centred: NPC 2 is at x 12 * 24 + 12 = 300.
        int x = (4 + 4 * npc) * 24 + 12;
        walkUntil(heroX() < x ? -4 : -3, () -> heroX() == x, 30);
        // Walking down into the NPC starts its script, so the map state leaves 0.
        walkUntil(-2, () -> mapState() != 0, 10);
        // Presses -5 up to ten times, 300 ms apart, until state 8 shows the mini-game.
        for (int i = 0; i < 10 && mapState() != 8; i++) {
            key(-5);
            sleep(300);
        }
        assertEquals(8, mapState());
        Object scene = get("MapScene", "menuScene");
        assertEquals(game, scene.getClass().getSimpleName());
        return scene;
    }

    /** The game has handed back (state 1) and the NPC's script has ended in walking state 0. */
    private static void backOnTheMap() {
        waitFor("the walking map", () -> mapState() == 0, 10000);
        assertEquals(0, getInt("MapScene", "phase"));
    }

    /** Ends the round (-7), settles the results (-5) and finds the round's six counts added at Hero.statValues[first]. */
    private static void endAndSettle(Object game, int first) {
        int before = sum(stats(), first, first + 6);
        key(-7);
        assertEquals(2, getInt(game, "state"));
        int got = sum((int[]) get(game, "earnedCounts"), 0, 6);
        key(-5);
        backOnTheMap();
        // Settling must add exactly the round's six earned counts to the six stats starting at
        // first.
        assertEquals(before + got, sum(stats(), first, first + 6));
    }

    private static void until(String what, BooleanSupplier done, long millis, Runnable step) {
        long end = System.currentTimeMillis() + millis;
        // Checks done before every step and sleeps 10 ms between steps; after millis it fails with
        // AssertionError.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            step.run();
            sleep(10);
        }
    }

    @Test
    public void a_miningGivesOresAndProficiency() {
        int level = tier(3);
        Object mole = talkTo(0, "MoleGameScreen");
        key(-6);
        assertEquals(1, getInt(mole, "state"));
        int[] earned = (int[]) get(mole, "earnedCounts");
        until("two ores", () -> sum(earned, 0, 6) >= 2, 60000, () -> {
            boolean[] up = (boolean[]) get(mole, "moleActive");
            boolean[] swinging = (boolean[]) get(mole, "hammerActive");
            Object[] moles = (Object[]) get(mole, "moleSprites");
            for (int s = 0; s < 9; s++) {
                int anim = getInt(moles[s], "animIndex");
                // Hits a mole only when it is up, not already being hammered, and in animation
                // frames below 18 with frame % 9 below 6. The digit key '1' + s aims at hole s.
                if (up[s] && !swinging[s] && anim < 18 && anim % 9 < 6) {
                    key('1' + s);
                    return;
                }
            }
        });
        endAndSettle(mole, 12);
        assertTrue(tier(3) > level);
    }

    @Test
    public void b_forgingIsRefusedWithoutMaterials() {
        Object forge = talkTo(1, "ForgeScreen");
        // An offscreen 240x320 Graphics; after paint its translation must be back at 0.
        Object g = call(call("javax.microedition.lcdui.Image", "createImage", 240, 320), "getGraphics");
        call(forge, "paint", g);
        assertEquals("the category list undoes its translation", 0, call(g, "getTranslateX"));
        keys(-2, -6);
        for (int i = 0; i < 11; i++)
            key(-2);
        // After eleven downs, subIndex rests at 6.
        assertEquals(6, getInt(forge, "subIndex"));
        keys(-7, -2);
        // Mining filled stat 12; clearing it makes the recipe short of materials.
        stats()[12] = 0;
        key(-6);
        assertEquals(0, getInt(forge, "category"));
        assertEquals("the first category starts unscrolled", 0, getInt(forge, "subIndex"));
        assertEquals(101, getInt(forge, "state"));
        key(-6);
        assertEquals("材料不足", get(forge, "message"));
        assertEquals(101, getInt(forge, "state"));
        key(-7);
        key(-7);
        backOnTheMap();
    }

    @Test
    public void c_forgingGoesThroughTheStartScreenAndMakesTheItem() {
        Object forge = talkTo(1, "ForgeScreen");
        // Enough materials in stats 12 and 13; the success checks below expect both to reach 0.
        stats()[12] = 5;
        stats()[13] = 6;
        int items = getInt("GameMenu", "itemCount"), level = tier(0);
        key(-6);
        key(-6);
        assertEquals("the recipe leads to the start screen", 0, getInt(forge, "state"));
        // '*' leads to state 99 and -7 returns to the start screen (state 0).
        key('*');
        assertEquals(99, getInt(forge, "state"));
        key(-7);
        assertEquals(0, getInt(forge, "state"));
        key(-6);
        assertEquals(1, getInt(forge, "state"));
        char[] keyFor = {'4', '5', '6', '7', '8', '9', '0'};
        until("the round's end", () -> getInt(forge, "state") != 1, 90000, () -> {
            int[] lane = (int[]) get(forge, "lane4");
            int[] types = (int[]) get(forge, "noteTypes");
            int next = ((int[]) get(forge, "counters"))[4];
            // Presses the key for the next note while it is between 272 and 288 pixels; note type
            // 0 to 6 picks '4' to '9' or '0'.
            if (lane != null && lane[next] >= 272 && lane[next] <= 288 && types[next] < 7)
                key(keyFor[types[next]]);
        });
        assertEquals("success", 3, getInt(forge, "state"));
        backOnTheMap();
        assertEquals(items + 1, getInt("GameMenu", "itemCount"));
        assertEquals(0, stats()[12]);
        assertEquals(0, stats()[13]);
        assertTrue(tier(0) > level);
    }

    /** Starts fishing, throws at once and waits for the reel. */
    private static Object castTheLine() {
        Object fishing = talkTo(2, "FishingScene");
        // Starts the game and throws at once, then waits up to 40 s for state 4, the reel.
        keys(-6, -5, -5, -5);
        waitFor("the reel", () -> getInt(fishing, "state") == 4, 40000);
        return fishing;
    }

    @Test
    public void d_fishingReeledInGivesTheCatch() {
        int level = tier(1);
        Object fishing = castTheLine();
        // The zone's fish count is kept at statValues[zone - 1].
        int zone = getInt(fishing, "hitIndex"), fish = stats()[zone - 1];
        until("the catch", () -> getInt(fishing, "state") != 4, 60000,
            () -> hold(-5, () -> getInt(fishing, "stalls") > 0 || getInt(fishing, "state") != 4));
        assertEquals(6, getInt(fishing, "state"));
        backOnTheMap();
        assertEquals(fish + 1, stats()[zone - 1]);
        // A catch raises fishing's tier by 2; a fish that gets away, in the next test, by 1.
        assertEquals(level + 2, tier(1));
    }

    @Test
    public void e_fishingLetGoLosesTheFish() {
        int fish = sum(stats(), 0, 6), level = tier(1);
        Object fishing = castTheLine();
        waitFor("the fish to get away", () -> getInt(fishing, "state") == 5, 30000);
        backOnTheMap();
        assertEquals(fish, sum(stats(), 0, 6));
        assertEquals(level + 1, tier(1));
    }

    @Test
    public void f_huntingGivesHidesAndProficiency() {
        int level = tier(2);
        Object hunt = talkTo(3, "EndScene");
        key(-6);
        int[] earned = (int[]) get(hunt, "earnedCounts");
        until("two hides", () -> sum(earned, 0, 6) >= 2, 30000, () -> {
            int[] kind = (int[]) get(hunt, "animalKind");
            int[] x = (int[]) get(hunt, "animalX");
            for (int lane = 0; lane < 3; lane++)
                if (kind[lane] >= 0 && Math.abs(x[lane] - 120) <= 8) {
                    key('1' + lane);
                    return;
                }
        });
        endAndSettle(hunt, 6);
        assertTrue(tier(2) > level);
    }
}
