/*
 * Drives the game once, through GameDriver, from start-up to the main menu for the whole class,
 * then checks each main-menu panel by pressing keys and reading scene fields by reflection. Every
 * test shares that one running game, and the class sets no method order, so each panel test ends
 * by pressing -7 to get back to screenState 6, where the next test's choose expects to begin.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start-up path: splash, sound prompt, main menu and its panels, pause. */
public class MainMenuTest {

    @BeforeClass
    public static void startGame() {
        // The argument answers the sound prompt; soundPromptYesTurnsSoundOnAndReachesMenu relies
        // on it by expecting soundEnabled to be true.
        toMainMenu(true);
    }

    /** Moves the menu cursor to an entry and selects it. */
    private static void choose(int entry) {
        // Precondition: the menu (state 6) must be showing. A test that left a panel open fails
        // here instead of sending keys to the wrong screen.
        assertEquals(6, getInt(scene(), "screenState"));
        // Steps the cursor with -2 until it equals entry; an entry the cursor can never reach
        // keeps this loop running.
        while (getInt(scene(), "cursor") != entry)
            key(-2);
        key(-6);
    }

    @Test
    public void soundPromptYesTurnsSoundOnAndReachesMenu() {
        assertTrue((Boolean) get("GameConfig", "soundEnabled"));
        assertEquals("MainMenuScreen", sceneName());
    }

    @Test
    public void helpPagesTurnAndBackReturnsToMenu() {
        choose(3);
        assertEquals(3, getInt(scene(), "screenState"));
        int pages = getInt(scene(), "pageCount");
        assertTrue(pages > 1);
        // pageIndex counts from 1, so one press from the first page gives 2.
        key(-4);
        assertEquals(2, getInt(scene(), "pageIndex"));
        // Pressing pages + 2 times pushes past the last page; the check below shows pageIndex
        // stops at pages and does not wrap.
        for (int i = 0; i < pages + 2; i++)
            key(-4);
        assertEquals(pages, getInt(scene(), "pageIndex"));
        key(-3);
        assertEquals(pages - 1, getInt(scene(), "pageIndex"));
        key(-7);
        assertEquals(6, getInt(scene(), "screenState"));
    }

    @Test
    public void wrapByWordsKeepsTheLastWord() {
        Vector<Object> lines = new Vector<>();
        // Width 160, mode 1. The joined result keeps all three words, each followed by a space, so
        // the final word is not lost.
        call("GraphicsUtil", "wrapTextMode", lines, "one two three", 160, 1);
        assertEquals("one two three ", String.join("", lines.toArray(new String[0])));
    }

    @Test
    public void settingsFlipsTheSoundFlag() {
        boolean before = (Boolean) get("GameConfig", "soundEnabled");
        choose(4);
        // The first press flips the flag and the second restores it, so other tests see sound as
        // it was.
        key(-6);
        assertEquals(!before, get("GameConfig", "soundEnabled"));
        key(-6);
        assertEquals(before, get("GameConfig", "soundEnabled"));
        key(-7);
        assertEquals(6, getInt(scene(), "screenState"));
    }

    @Test
    public void aboutShowsTheLinesOfAboutAb() {
        choose(5);
        assertEquals(7, getInt(scene(), "screenState"));
        Vector<?> lines = (Vector<?>) get(scene(), "aboutLines");
        assertTrue(lines.size() >= 4);
        assertEquals("A role-playing game", lines.elementAt(0));
        Object font = get("GraphicsUtil", "font");
        for (Object line : lines)
            assertTrue(line + " fits the panel", (Integer) call(font, "stringWidth", line) <= 165);
        key(-7);
        assertEquals(6, getInt(scene(), "screenState"));
    }

    @Test
    public void loadShowsThreeEmptySlotsThatCannotBeLoaded() {
        choose(2);
        assertEquals(5, getInt(scene(), "screenState"));
        String[][] slots = (String[][]) get("GameConfig", "slotTable");
        for (int i = 0; i < 3; i++)
            assertEquals("无记录", slots[i][0]);
        // Choosing an empty slot must not load: subState stays 0 and the scene is still
        // MainMenuScreen.
        key(-6);
        assertEquals(0, getInt(scene(), "subState"));
        assertEquals("MainMenuScreen", sceneName());
        key(-7);
        assertEquals(6, getInt(scene(), "screenState"));
    }

    @Test
    public void pauseShowsTheOverlayThatTheNextKeyTakesAway() {
        Object midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        // pauseApp sets the canvas's paused flag; the next key press (-5 here) clears it and
        // leaves the menu in state 6.
        call(midlet, "pauseApp");
        assertTrue((Boolean) get(canvas(), "paused"));
        call(canvas(), "keyPressed", -5);
        assertFalse((Boolean) get(canvas(), "paused"));
        assertEquals(6, getInt(scene(), "screenState"));
    }
}
