/*
 * Tests the grid behind every menu on its own, without a running game. The grid holds seven tiles
 * in three columns, laid out 200 high over content 256 high, so it scrolls by up to 56.
 * settledGrid puts it in its entered state before each test. The tests then call handleKey,
 * hitTest and snapToSelected directly and read selected, the offsets and the return values.
 */
package fr.norletia.nightriders;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import app.game.GameConfig;
import app.game.TileList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The menu grid's rules: key navigation, taps and scrolling. */
@RunWith(RobolectricTestRunner.class)
public class TileListTest {
    /**
     * A new list for each test, since JUnit makes a fresh instance for every test method.
     */
    TileList list = new TileList();

    @Before
    public void settledGrid() {
        // Fixed sizes, so contentHeight and the scroll limits come out the same on every run.
        GameConfig.rowHeight = 64;
        GameConfig.padding = 4;
        GameConfig.glyphSize = 32;
        list.init(7, 2, 3);
        list.layout(100, 100, 900, 200);
        // State 4 with tileIndex at tileTotal is the fully entered grid; state 5, used below, is
        // leaving and ignores input.
        list.state = 4;
        list.tileIndex = list.tileTotal;
    }

    @Test
    public void keysMoveByRowAndColumnAndWrap() {
        // From tile 0, down steps a row (0, 3, 6) and wraps to the top, and up from the top wraps
        // to 6. Left and right step one index and wrap across all seven tiles, so right from 6
        // gives 0.
        int[][] moves = {{KeyEvent.KEYCODE_DPAD_DOWN, 3}, {KeyEvent.KEYCODE_DPAD_DOWN, 6}, {KeyEvent.KEYCODE_DPAD_DOWN, 0},
            {KeyEvent.KEYCODE_DPAD_UP, 6}, {KeyEvent.KEYCODE_DPAD_RIGHT, 0}, {KeyEvent.KEYCODE_DPAD_LEFT, 6},
            {KeyEvent.KEYCODE_DPAD_LEFT, 5}};
        for (int[] move : moves) {
            assertEquals(-1, list.handleKey(move[0]));
            assertEquals(move[1], list.selected);
        }
        // Moves return -1, while confirming returns the selected index.
        assertEquals(5, list.handleKey(KeyEvent.KEYCODE_BUTTON_A));
        list.tiles[5].disabled = true;
        assertEquals("a disabled tile is not chosen", -1, list.handleKey(KeyEvent.KEYCODE_ENTER));
        list.state = 5;
        list.tiles[5].disabled = false;
        assertEquals("no input while leaving", -1, list.handleKey(KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void tapsHitEnabledTilesOnly() {
        float x = list.tiles[4].x + 5;
        float y = list.tiles[4].y + 5;
        // Action 2 is a tap and returns the tile index, and 3 is a press that chooses nothing;
        // (10, 10) lies outside the grid laid out from (100, 100).
        assertEquals(4, list.hitTest(2, x, y, 0));
        assertEquals("a press is no tap", -1, list.hitTest(3, x, y, 0));
        list.tiles[4].disabled = true;
        assertEquals(-1, list.hitTest(2, x, y, 0));
        assertEquals(-1, list.hitTest(2, 10, 10, 0));
    }

    @Test
    public void dragsScrollWithinTheContent() {
        assertEquals(256, list.contentHeight);
        // Action 4 drags by the last argument, which is held in dragOffset; action 7 releases,
        // folding it into scrollOffset.
        list.hitTest(4, 0, 0, -30);
        assertEquals(-30, list.dragOffset, 0);
        list.hitTest(7, 0, 0, 0);
        assertEquals("release keeps the position", -30, list.scrollOffset, 0);
        assertEquals(0, list.dragOffset, 0);
        list.hitTest(4, 0, 0, -500);
        // The sum is clamped to [200 - 256, 0] = [-56, 0]; here -30 - 500 is held at -56, and the
        // next drag brings it back up to 0.
        assertEquals("stops at the content's end", 200 - 256, list.scrollOffset + list.dragOffset, 0);
        list.hitTest(4, 0, 0, 500);
        assertEquals("stops at the top", 0, list.scrollOffset + list.dragOffset, 0);
        list.selected = 6;
        list.snapToSelected();
        assertEquals("the last row is scrolled into view", 200 - 256, list.scrollOffset, 0);
        list.selected = 0;
        list.snapToSelected();
        assertEquals("and the first", 0, list.scrollOffset, 0);
    }
}
