package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.GameDriver.*;

import org.junit.Test;

/** Quit from the main menu: confirm, then the promo's exit stops the game loop; after a pause on
 *  that promo, "more games" returns to the menu. */
public class QuitTest {

    @Test
    public void quitConfirmThenPromoExitStopsTheCanvas() {
        toMainMenu(false);
        assertFalse((Boolean) get("GameConfig", "soundEnabled"));
        while (getInt(scene(), "cursor") != 6)
            key(-1);
        key(-6);
        assertEquals(4, getInt(scene(), "screenState"));
        key(-6);
        assertEquals(999, getInt(scene(), "screenState"));
        call(org.microemu.MIDletBridge.getCurrentMIDlet(), "pauseApp");
        call(canvas(), "keyPressed", -5);
        assertEquals(6, getInt(scene(), "screenState"));
        while (getInt(scene(), "cursor") != 1)
            key(-2);
        key(-6);
        assertEquals("more games", 999, getInt(scene(), "screenState"));
        key(-7);
        assertEquals("back to the menu", 6, getInt(scene(), "screenState"));
        while (getInt(scene(), "cursor") != 6)
            key(-1);
        keys(-6, -6);
        key(-7);
        waitFor("the game loop to end", () -> !(Boolean) get(canvas(), "running"), 5000);
    }
}
