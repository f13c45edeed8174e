/*
 * Drives the game through its player screens under Robolectric: picking a player from the player
 * menu, and typing a new one on the name entry screen, then saving it or leaving without saving.
 * Each test seeds the default shared preferences, opens the mobile activity through
 * StartTest.opened, then taps tiles through tap. It checks both the tiles' button texts and the
 * stored keys player_cnt, player_name_N and player_current. nameEntry chains the two taps that
 * reach name entry from the main menu and is shared by the name tests.
 */
package fr.norletia.nightriders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import app.game.GameState;
import app.game.MainMenu;
import app.game.NameEntryScreen;
import app.game.Tile;
import app.game.TileList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 3 (players) and 4 (new player). */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest {
    /**
     * Same store the game reads at start, so values committed here before StartTest.opened are the
     * ones the menus show.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Taps a tile of a list, dragging the list first where the tile lies below the screen. */
    static void tap(Play play, TileList list, int index, int frames) {
        Tile tile = list.tiles[index];
        // Centre of the tile on screen: its layout y plus the list's current scroll. A centre
        // below 700 is dragged up first; e.g. a centre at 800 drags from 600 to 100, a move of 500
        // upward.
        float y = tile.y + tile.height / 2 + list.scrollOffset;
        if (y > 700) {
            play.drag(640, 600, 640, 900 - y);
            // Recomputed from scrollOffset, which the drag is expected to have moved, so the tap
            // lands where the tile now is.
            y = tile.y + tile.height / 2 + list.scrollOffset;
        }
        play.tap(tile.x + tile.width / 2, y);
        play.frames(frames);
    }

    @Test
    public void pickingAPlayerMakesItCurrent() {
        // Three players are counted but only two names are stored, to see how the unnamed third is
        // shown; player 1 starts as current.
        prefs().edit().putInt("player_cnt", 3).putString("player_name_1", "ANA")
            .putString("player_name_2", "BOB").putInt("player_current", 1).commit();
        Play play = StartTest.opened(false);
        MainMenu menu = play.menu();
        assertEquals("ANA", menu.mainMenu.tiles[0].buttons[1].text);
        tap(play, menu.mainMenu, 0, 30);
        assertEquals("player menu", 6, menu.state);
        Tile[] tiles = menu.playerMenu.tiles;
        // Tiles 2 to 4 hold players 1 to 3, so player n sits at tile n + 1; the third, having no
        // name, reads "?".
        assertEquals(5, tiles.length);
        assertEquals("ANA", tiles[2].buttons[0].text);
        assertEquals("BOB", tiles[3].buttons[0].text);
        assertEquals("?", tiles[4].buttons[0].text);
        assertEquals("selected", tiles[2].buttons[1].text);
        // Tile 3 is player 2; one frame is enough for the choice to be stored and the selected
        // mark to move.
        tap(play, menu.playerMenu, 3, 1);
        assertEquals(2, prefs().getInt("player_current", 0));
        assertEquals("", tiles[2].buttons[1].text);
        assertEquals("selected", tiles[3].buttons[1].text);
        // Back closes the player menu; after 30 frames the main menu's player tile shows the new
        // current name.
        play.key(KeyEvent.KEYCODE_BACK);
        play.frames(30);
        assertEquals("BOB", menu.mainMenu.tiles[0].buttons[1].text);
    }

    /** Opens the name entry screen from the main menu's player tile. */
    static NameEntryScreen nameEntry(Play play) {
        MainMenu menu = play.menu();
        // Main menu tile 0 opens the player menu, whose tile 1 opens name entry; the 200 frames
        // let the screen change finish.
        tap(play, menu.mainMenu, 0, 30);
        tap(play, menu.playerMenu, 1, 200);
        assertEquals("name entry", 2, GameState.indexOf(play.mode()));
        return play.names();
    }

    @Test
    public void newPlayerIsTypedSavedAndMadeCurrent() {
        prefs().edit().putInt("player_cnt", 1).putString("player_name_1", "ANA").putInt("player_current", 1).commit();
        Play play = StartTest.opened(false);
        NameEntryScreen names = nameEntry(play);
        // Key tiles as used below: 0 cancels, 1 is OK, 2 deletes, 3 to 28 type A to Z and 29 to 38
        // the digits 0 to 9, e.g. 3 + 25 types Z and 29 + 7 types 7.
        Tile[] keys = names.tileList.tiles;
        assertTrue("OK disabled", keys[1].disabled);
        assertTrue("DEL disabled", keys[2].disabled);
        tap(play, names.tileList, 3 + 25, 1);
        tap(play, names.tileList, 29 + 7, 1);
        // The trailing underscore marks the next free place, and the name holds at most three
        // characters.
        assertEquals("Z7_", names.playerName);
        assertFalse(keys[1].disabled);
        tap(play, names.tileList, 2, 1);
        assertEquals("Z_", names.playerName);
        tap(play, names.tileList, 3, 1);
        tap(play, names.tileList, 4, 1);
        assertEquals("ZAB", names.playerName);
        // With three characters typed, every letter and digit key is disabled, so tapping C next
        // changes nothing.
        for (int i = 3; i < 39; i++) {
            assertTrue("full name disables " + i, keys[i].disabled);
        }
        tap(play, names.tileList, 5, 1);
        assertEquals("ZAB", names.playerName);
        // OK saves the name as the next player (here the second), makes it current, and returns to
        // the main menu within 400 frames.
        tap(play, names.tileList, 1, 400);
        assertEquals("main menu", 7, GameState.indexOf(play.mode()));
        assertEquals("ZAB", prefs().getString("player_name_2", null));
        assertEquals(2, prefs().getInt("player_cnt", 0));
        assertEquals(2, prefs().getInt("player_current", 0));
        MainMenu menu = play.menu();
        assertEquals("ZAB", menu.mainMenu.tiles[0].buttons[1].text);
        // The new player appears at tile 3 of the player menu, following the player n at tile n +
        // 1 layout.
        assertEquals("ZAB", menu.playerMenu.tiles[3].buttons[0].text);
        assertEquals("selected", menu.playerMenu.tiles[3].buttons[1].text);
    }

    @Test
    public void cancelAndBackLeaveWithoutSaving() {
        // No players are seeded, so the store starts with none and must still have none after both
        // exits.
        Play play = StartTest.opened(false);
        NameEntryScreen names = nameEntry(play);
        tap(play, names.tileList, 3, 1);
        tap(play, names.tileList, 0, 100);
        assertEquals("cancel returns", 7, GameState.indexOf(play.mode()));
        // Lets the screen change finish before name entry is opened again.
        play.frames(400);
        names = nameEntry(play);
        assertEquals("the name starts empty again", "_", names.playerName);
        tap(play, names.tileList, 3, 1);
        // Back from name entry must leave without saving, just as cancel does.
        play.key(KeyEvent.KEYCODE_BACK);
        play.frames(2);
        assertEquals("back returns", 7, GameState.indexOf(play.mode()));
        assertEquals(0, prefs().getInt("player_cnt", 0));
        assertFalse(prefs().contains("player_name_1"));
    }
}
