/*
 * Plays a new game as one journey in name order: intro, first map, walking, an exit, the world
 * map. Each test starts where the previous one left the hero. Positions use 24-pixel tiles, with x
 * at a column's centre (col * 24 + 12) and y at a row's bottom (row * 24 + 24); column 5, row 5 is
 * x 132, y 144. The last test stands alone and drives a Chaser built by reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game: the intro, the first map, walking, exits and the world map (one journey, in order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

    @Test
    public void a_newGameGoesThroughTheIntroToHeroZeroOnItsEntryCell() {
        newGame();
        assertEquals(5 * 24 + 12, heroX());
        assertEquals(5 * 24 + 24, heroY());
        assertTrue((Boolean) get(hero(), "onMap"));
        assertTrue((Boolean) get(hero(), "visible"));
    }

    @Test
    public void b_arrowsMoveTheHeroAndAWallStopsIt() {
        int x = heroX(), y = heroY();
        walk(-2, 2);
        assertTrue(heroY() > y);
        walk(-3, 1);
        assertTrue(heroX() < x);
        // Twenty steps up, then three more that leave y unchanged, show the hero is blocked; top >
        // 24 means it stopped before row 0.
        walk(-1, 20);
        int top = heroY();
        assertTrue("stopped by the wall row, not the map edge", top > 24);
        walk(-1, 3);
        assertEquals(top, heroY());
    }

    @Test
    public void c_theViewScrollsUpToTheMapsEdge() {
        assertEquals(0, getInt("MapSystem", "viewCol"));
        walk(-2, 15);
        walkUntil(-4, () -> heroX() >= 420, 60);
        int cols = ((short[][]) get("MapSystem", "tileIds"))[0].length;
        int viewCol = getInt("MapSystem", "viewCol");
        assertTrue(viewCol > 0);
        // 240 / 24 = 10 columns are visible, so the view must never start past cols - 10.
        assertTrue(viewCol + 240 / 24 <= cols);
        assertTrue("the hero walks on to the right edge", heroX() > 240);
    }

    @Test
    public void d_anExitTileLoadsTheOtherMap() {
        walkUntil(-2, () -> heroY() >= 264, 30);
        // Walks right until the exit loads map 1, arriving at column 2, row 10: x 60, y 264.
        walkUntil(-4, () -> getInt("GameConfig", "mapNumber") == 1, 10);
        waitMap(1);
        assertEquals(2 * 24 + 12, heroX());
        assertEquals(10 * 24 + 24, heroY());
    }

    @Test
    public void e_theWorldMapOpensAndItsCitiesAreLockedOrOpen() {
        walkUntil(-4, () -> heroX() >= 10 * 24 + 12, 40);
        walkUntil(-2, () -> getInt("MapScene", "state") == 5, 40);
        waitFor("the world map", () -> getInt("MapScene", "state") == 5, 10000);
        Object sprite = get("MapScene", "heroSprite");
        int y = getInt(sprite, "posY");
        assertEquals(0, getInt("MapScene", "currentCity"));
        // Each hold presses down until the sprite moves, repeated until city 1 is selected or the
        // sprite has gone 80 pixels.
        while (getInt("MapScene", "currentCity") != 1 && getInt(sprite, "posY") < y + 80) {
            int before = getInt(sprite, "posY");
            hold(-2, () -> getInt(sprite, "posY") != before);
        }
        assertNotEquals(y, getInt(sprite, "posY"));
        assertEquals(1, getInt("MapScene", "currentCity"));
        key(-5);
        // A locked city shows the message and keeps the world map (state 5); the next -5 dismisses
        // it.
        assertEquals("不可以进入", get("MapScene", "message"));
        assertEquals(5, getInt("MapScene", "state"));
        key(-5);
        while (getInt("MapScene", "currentCity") != 0) {
            int before = getInt(sprite, "posY");
            hold(-1, () -> getInt(sprite, "posY") != before);
        }
        // City 0 is open: entering loads map 1 with the hero at column 10.
        key(-5);
        waitMap(1);
        assertEquals(10 * 24 + 12, heroX());
    }

    @Test
    public void f_aKindTwoMapEnemyTurnsOnlyUpOrDown() throws Exception {
        // A Chaser with kind argument 2; for each start direction, a forced update (tick 7) must
        // pick a different direction, and only 2 or 3.
        Object chaser = type("Chaser").getConstructor(String.class, int.class, int.class).newInstance("guai", 0, 2);
        call(chaser, "setPosition", 0, 0);
        for (int dir : new int[] {-1, 2, 3}) {
            set(chaser, "dir", dir);
            set(chaser, "tick", 7);
            call(chaser, "update");
            int turned = getInt(chaser, "dir");
            assertTrue(dir + " turned to " + turned, turned != dir && (turned == 2 || turned == 3));
        }
        call(chaser, "release");
    }
}
