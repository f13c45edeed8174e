/*
 * Drives the difficulty, music, track and course menus and checks the preferences and GameConfig
 * fields they write and the labels they show. Preferences are read back with PlayersTest.prefs;
 * the records test seeds them before opening the game, so the menus are built from them.
 */
package fr.norletia.nightriders;

import static fr.norletia.nightriders.PlayersTest.prefs;
import static fr.norletia.nightriders.PlayersTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.KeyEvent;

import app.game.GameConfig;
import app.game.MainMenu;
import app.game.Tile;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 5 (difficulty), 6 (music) and 13 (records in menus). */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {
    @Test
    public void eachDifficultyIsSavedAndShown() {
        Play play = StartTest.opened(false);
        MainMenu menu = play.menu();
        assertEquals("Normal", menu.mainMenu.tiles[1].buttons[1].text);
        tap(play, menu.mainMenu, 1, 30);
        String[] names = {"Very easy", "Easy", "Normal", "Hard"};
        for (int level = 0; level < 4; level++) {
            // Difficulty tiles 1 to 4 give levels 0 to 3; only the tapped tile shows "selected",
            // and main menu tile 1 shows the level's name.
            tap(play, menu.difficultyMenu, level + 1, 1);
            assertEquals(level, prefs().getInt("difficulty", -1));
            assertEquals(level, GameConfig.difficulty);
            for (int i = 1; i <= 4; i++) {
                assertEquals(i == level + 1 ? "selected" : "", menu.difficultyMenu.tiles[i].buttons[1].text);
            }
            assertEquals(names[level], menu.mainMenu.tiles[1].buttons[1].text);
        }
        // After the loop tile 4 is selected; up moves to tile 3, which saves level 2.
        play.key(KeyEvent.KEYCODE_DPAD_UP);
        play.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("by keys", 2, prefs().getInt("difficulty", -1));
    }

    @Test
    public void musicFilesAreListedAfterTheSongAndChosen() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "nightriders/music");
        dir.mkdirs();
        // Only b.mp3, A.ogg and c.FLAC are expected as music; the order A, b, c and the upper-case
        // FLAC show sorting and extensions ignore case.
        for (String name : new String[] {"b.mp3", "notes.txt", "A.ogg", "c.FLAC", "d.wma"}) {
            new File(dir, name).createNewFile();
        }
        Play play = StartTest.opened(false);
        MainMenu menu = play.menu();
        tap(play, menu.mainMenu, 2, 30);
        Tile[] tiles = menu.musicMenu.tiles;
        assertEquals(7, tiles.length);
        assertEquals("Ride the Night", tiles[3].buttons[0].text);
        assertEquals("A.ogg", tiles[4].buttons[0].text);
        assertEquals("b.mp3", tiles[5].buttons[0].text);
        assertEquals("c.FLAC", tiles[6].buttons[0].text);
        // Files follow the built-in song at tile 3, so the track number is the tile minus 3: tile
        // 5 is track 2.
        tap(play, menu.musicMenu, 5, 1);
        assertEquals(1, prefs().getInt("music_mode", -1));
        assertEquals(2, prefs().getInt("music_current_track", -1));
        assertEquals("selected", tiles[5].buttons[1].text);
        assertEquals("b.mp3", menu.mainMenu.tiles[2].buttons[1].text);
        // Tile 1 sets mode 0, tile 2 mode 2, and tile 3 mode 1 with the song as track 0.
        tap(play, menu.musicMenu, 1, 1);
        assertEquals(0, prefs().getInt("music_mode", -1));
        assertEquals("No music", menu.mainMenu.tiles[2].buttons[1].text);
        tap(play, menu.musicMenu, 2, 1);
        assertEquals(2, prefs().getInt("music_mode", -1));
        assertEquals("Random", menu.mainMenu.tiles[2].buttons[1].text);
        tap(play, menu.musicMenu, 3, 1);
        assertEquals(1, prefs().getInt("music_mode", -1));
        assertEquals(0, prefs().getInt("music_current_track", -1));
        assertEquals("Ride the Night", menu.mainMenu.tiles[2].buttons[1].text);
        // Tile 6 is c.FLAC, track 3, which is left selected for the rescan below.
        tap(play, menu.musicMenu, 6, 1);
        play.key(KeyEvent.KEYCODE_BACK);
        play.frames(30);
        assertEquals("main menu", 3, menu.state);
        // The files go; coming back from the options rescans them, and the selection is left
        // past the end of the shorter list, where confirm picks nothing.
        for (File file : dir.listFiles()) {
            file.delete();
        }
        OptionsTest.open(play);
        play.key(KeyEvent.KEYCODE_BACK);
        play.frames(400);
        tap(play, menu.mainMenu, 2, 30);
        // Only the four fixed tiles remain, so selection 6 is past count 4 and confirm leaves
        // track 3 saved.
        assertEquals(4, menu.musicMenu.count);
        play.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(3, prefs().getInt("music_current_track", -1));
    }

    @Test
    public void recordsShowTimeHolderAndGap() {
        // Two players are seeded with BOB current; ANA holds the beginner course at 50.0 s to
        // BOB's 52.0 s, a gap of 2.00 s, and BOB holds desert himself.
        prefs().edit().putInt("player_cnt", 2).putString("player_name_1", "ANA").putString("player_name_2", "BOB")
            .putInt("player_current", 2)
            .putLong("course_name_duration_millis_beginner", 50000).putInt("course_player_beginner", 1)
            .putLong("course_name_duration_byplayer_2_beginner", 52000)
            .putLong("track_duration_millis_desert", 30500).putInt("track_player_desert", 2)
            .putLong("track_duration_byplayer_2_desert", 30500)
            .putBoolean("is_track_locked_desert_2", false).putBoolean("is_track_locked_night_1", false).commit();
        Play play = StartTest.opened(false);
        MainMenu menu = play.menu();
        assertEquals("ANA : 50.0\" (- 2.00\")", menu.courseMenu.tiles[1].buttons[1].text);
        assertEquals("", menu.courseMenu.tiles[2].buttons[1].text);
        assertEquals("own record, no gap", "BOB : 30.5\"", menu.trackMenu.tiles[2].buttons[1].text);
        assertFalse("desert unlocked for BOB", menu.trackMenu.tiles[2].disabled);
        // Each lock flag carries a player number: desert is open for player 2 and night only for
        // player 1.
        assertTrue("night unlocked only for ANA", menu.trackMenu.tiles[3].disabled);
        tap(play, menu.mainMenu, 4, 30);
        // Tile 3 is the night track, disabled for BOB, so the track menu stays in state 4.
        tap(play, menu.trackMenu, 3, 1);
        assertEquals("a locked track does not start", 4, menu.state);
    }
}
