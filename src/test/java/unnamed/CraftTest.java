/*
 * Walks the craft panel in one ordered session from a new game: key '1' opens it, the smith
 * profession is chosen, a recipe is crafted from materials put in the bag, a recipe lacking
 * materials is refused, the help pages are checked, and the panel is left. Each test relies on the
 * menu state the previous one left, so NAME_ASCENDING order is required. CraftScreen fields are
 * read directly, and paintOnce() paints in the test thread so paint faults fail the test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The craft panel: open it from the map, choose a profession, craft, refuse, read the help, leave (in order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CraftTest {

    /**
     * Adds one item by id through GameMenu.addItem, with every other argument zero.
     */
    private static void give(int id) {
        call("GameMenu", "addItem", id, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    @Test
    public void a_keyOneOpensTheProfessionPage() {
        newGame();
        // 49 is the code of '1', which switches the map to state 6 (the craft panel).
        key(49);
        assertEquals(6, getInt("MapScene", "state"));
        assertEquals(1, getInt("CraftScreen", "menuState"));
    }

    @Test
    public void b_confirmOnTheDetailPageChoosesTheSmith() {
        // Down, then OK, opens the detail page (menuState 3). OK there picks the smith, with title
        // level 4 and two recipes.
        keys(-2, -5);
        assertEquals(3, getInt("CraftScreen", "menuState"));
        key(-5);
        assertEquals(4, getInt("CraftScreen", "titleLevel"));
        assertEquals(2, getInt("CraftScreen", "recipeCount"));
        assertEquals(2, getInt("CraftScreen", "menuState"));
    }

    @Test
    public void c_aRecipeWithItsMaterialsInTheBagIsCrafted() {
        // Three of item 92 go into the bag. The craft below uses two, leaving one.
        give(92);
        give(92);
        give(92);
        keys(-5, -5);
        paintOnce();
        // OK on the second recipe selects it (selectedRecipe 3), and the next OK starts smelting.
        key(-5);
        assertEquals(3, getInt("CraftScreen", "selectedRecipe"));
        key(-5);
        paintOnce();
        waitFor("the smelting", () -> getInt("CraftScreen", "craftPhase") == 3, 20000);
        assertEquals(1, count(123));
        assertEquals(1, count(92));
        // The result's score is fixed at 317 for this run.
        assertEquals(317, getInt("CraftScreen", "score"));
        waitFor("the result to close", () -> getInt("CraftScreen", "craftPhase") == 0, 20000);
    }

    @Test
    public void d_aRecipeWithoutItsMaterialsIsRefused() {
        // OK, down, then OK on the next recipe lacks materials, so a message shows, nothing is
        // used up, and selectedRecipe is -1.
        keys(-5, -2, -5);
        assertTrue((Boolean) get("CraftScreen", "messageShown"));
        assertEquals(1, getInt("CraftScreen", "craftPhase"));
        assertEquals(-1, getInt("CraftScreen", "selectedRecipe"));
        assertEquals(1, count(92));
        assertEquals(0, count(124));
    }

    @Test
    public void e_theHelpShowsEveryLineOnceAcrossItsPages() {
        // Three F2 presses back out to the profession menu (menuState 2).
        keys(-7, -7, -7);
        assertEquals(2, getInt("CraftScreen", "menuState"));
        // Up, then OK, opens the help (menuState 6).
        keys(-1, -5);
        assertEquals(6, getInt("CraftScreen", "menuState"));
        java.util.Vector<?> lines = (java.util.Vector<?>) get("CraftScreen", "textLines");
        int pages = getInt("CraftScreen", "pageCount");
        // Seven lines fit a page. For example, 15 lines must give 3 pages, because 14 < 15 ≤ 21.
        assertTrue("no page left empty", (pages - 1) * 7 < lines.size() && lines.size() <= pages * 7);
        for (int page = 1; page <= pages; page++) {
            StringBuilder shown = new StringBuilder();
            // Joins the lines of this page, rows (page − 1) × 7 up to the end of the page or the
            // list.
            for (int row = (page - 1) * 7; row < page * 7 && row < lines.size(); row++)
                shown.append(lines.elementAt(row));
            // The recorder captures every string paint draws, so the joined page must appear in
            // it. Right (-4) then turns the page.
            MenuTest.Recorder r = new MenuTest.Recorder();
            call("CraftScreen", "paint", r);
            assertTrue("page " + page, r.text.toString().contains(shown));
            key(-4);
        }
        key(-7);
        assertEquals(2, getInt("CraftScreen", "menuState"));
    }

    @Test
    public void f_rightSoftKeyLeadsBackToWalking() {
        // F2 from the profession menu returns the map to walking and resets the panel's menuState.
        key(-7);
        assertEquals(0, getInt("MapScene", "state"));
        assertEquals(0, getInt("CraftScreen", "menuState"));
    }
}
