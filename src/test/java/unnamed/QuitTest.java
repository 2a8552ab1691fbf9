package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.GameDriver.*;

import org.junit.Test;

/** Quit from the main menu: confirm, then the promo's exit stops the game loop. */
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
        key(-7);
        waitFor("the game loop to end", () -> !(Boolean) get(canvas(), "running"), 5000);
    }
}
