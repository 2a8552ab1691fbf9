/*
 * Drives one game through three ordered tests sharing the running emulator: the sword master's
 * scripted fight, guarded through until it is lost, and then an ordinary field fight lost to the
 * game-over screen. Each test starts where the previous one stopped, so NAME_ASCENDING order is
 * required. Helpers come from GameDriver: command(2) guards, and waitFor polls game fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The sword master's fight on the field (opcodes 23, 24, 25 with 999), lost on purpose, then a
 * lost map-enemy fight (one journey, in order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleDefeatTest {

    private static int hp() {
        return getInt(hero(), "hp");
    }

    @Test
    public void a_anAreaAttackCompletesAndDamagesTheHero() {
        toField();
        toMastersFight();
        // A scripted fight reuses its set enemy group. A map enemy leaves firstStage true instead.
        assertFalse((Boolean) get("ResultScene", "firstStage"));
        int hp = hp();
        // Guarding (wheel entry 2) keeps the hero from attacking, so the damage measured comes
        // only from the master.
        assertTrue(command(2));
        waitFor("the area attack", () -> battle("state") == 8 && battle("attackPhase") == 2, 20000);
        waitFor("the hero's next turn", () -> battle("state") == 0 && !(Boolean) get("ResultScene", "enemyTurn"), 20000);
        assertEquals("the master's area attack takes 235 - 105 = 130", hp - 130, hp());
    }

    @Test
    public void b_aScriptedFightLostUnder999ReturnsToTheScriptsLossBranch() {
        int turns = 0;
        // Guards turn after turn until command reports the fight over. More than four turns fails
        // the test.
        while (command(2))
            assertTrue(++turns < 5);
        waitFor("the loss branch", () -> getInt("MapScene", "phase") == 0 && getInt("MapScene", "state") == 1
            && "你还差得远呢。".equals(text()), 30000);
        assertEquals(1, battle("battleOver"));
        assertEquals("the fallen hero gets up with 1 HP", 1, hp());
        // Presses OK through the script's remaining dialogue until the map leaves state 1.
        while (getInt("MapScene", "state") == 1)
            key(-5);
        waitMap(3);
    }

    @Test
    public void c_aLostOrdinaryFightReachesGameOverThenTheMainMenu() {
        // Walks up, then right, stopping as soon as a fight or map transition begins.
        walkUntil(-1, () -> getInt("MapScene", "state") != 0 || (Boolean) get("MapScene", "transitioning"), 80);
        walkUntil(-4, () -> getInt("MapScene", "state") != 0 || (Boolean) get("MapScene", "transitioning"), 80);
        waitFor("the battle", () -> getInt("MapScene", "state") == 4 && getInt("MapScene", "phase") == 4, 10000);
        int turns = 0;
        while (command(2))
            assertTrue(++turns < 10);
        // ResultScene state 16 is the game-over screen, which OK leaves for the main menu.
        waitFor("the game-over screen", () -> battle("state") == 16, 10000);
        key(-5);
        waitScene("MainMenuScreen");
        waitFor("the menu", () -> getInt(scene(), "screenState") == 6, 20000);
    }
}
