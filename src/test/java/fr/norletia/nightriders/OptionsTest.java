/*
 * Opens the options screen from main menu tile 5 and checks that each option tile cycles its
 * label, sets GameConfig and saves its index, and that leaving returns to the main menu or, once a
 * restart-only option has changed, finishes the activity. MenusTest also uses open to reach this
 * screen.
 */
package fr.norletia.nightriders;

import static fr.norletia.nightriders.PlayersTest.prefs;
import static fr.norletia.nightriders.PlayersTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import app.game.GameConfig;
import app.game.GameState;
import app.game.MenuController;
import app.game.Tile;
import app.game.TileList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: the options screen, main menu tile 5. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
    static MenuController open(Play play) {
        tap(play, play.menu().mainMenu, 5, 90);
        // Index 1 is the options screen, as Play.screen reads it.
        assertEquals("options", 1, GameState.indexOf(play.mode()));
        return play.options();
    }

    /** Taps an option once and returns the label it then shows. */
    static String cycle(Play play, TileList list, int index) {
        tap(play, list, index, 1);
        // The third line of a tile holds its current value.
        return list.tiles[index].buttons[2].text;
    }

    @Test
    public void optionsCycleSaveTakeEffectAndReturn() {
        Play play = StartTest.opened(false);
        TileList menu = open(play).menu;
        Tile[] tiles = menu.tiles;
        assertEquals("Shown", tiles[6].buttons[2].text);
        assertTrue(GameConfig.uiEnabled);
        // Two taps on tile 6 bring the display back to its default, saved as index 0.
        assertEquals("Hidden", cycle(play, menu, 6));
        assertFalse(GameConfig.uiEnabled);
        assertEquals("Shown", cycle(play, menu, 6));
        assertEquals(0, prefs().getInt("preferences_ingame_ui_idx", -1));

        assertEquals("No limit", tiles[4].buttons[2].text);
        // The frame delays are 1000/30 and 1000/60 rounded down, 33 and 16 ms, and 0 with no
        // limit.
        assertEquals("30 fps", cycle(play, menu, 4));
        assertEquals(33, GameConfig.frameDelayMs);
        assertEquals("60 fps", cycle(play, menu, 4));
        assertEquals(16, GameConfig.frameDelayMs);
        assertEquals("No limit", cycle(play, menu, 4));
        assertEquals(0, GameConfig.frameDelayMs);
        assertEquals(0, prefs().getInt("preferences_fps_limit_idx", -1));

        assertTrue(GameConfig.sfxEnabled);
        assertEquals("Off", cycle(play, menu, 5));
        assertFalse(GameConfig.sfxEnabled);
        assertEquals(1, prefs().getInt("preferences_sfx_idx", -1));

        // Language goes from the device's language to English to Français, and then every label on
        // the screen switches to French.
        assertEquals("English", cycle(play, menu, 1));
        assertEquals("Français", cycle(play, menu, 1));
        assertEquals("fr", GameConfig.language);
        assertEquals("Langue", tiles[1].buttons[0].text);
        assertEquals("Effets sonores", tiles[5].buttons[0].text);
        assertEquals("Désactivés", tiles[5].buttons[2].text);
        assertEquals("Jouer", tiles[0].buttons[0].text);
        // Back on the device's language the host locale gives "en".
        assertEquals("back to the device's language", "Device language", cycle(play, menu, 1));
        assertEquals("en", GameConfig.language);

        // Tile 0 goes back to the main menu, index 7; 300 frames let that finish before options
        // reopen.
        tap(play, menu, 0, 100);
        assertEquals("the first tile returns", 7, GameState.indexOf(play.mode()));
        play.frames(300);
        open(play);
        // Back also returns to the main menu, and the activity keeps running because no restart
        // option changed.
        play.key(KeyEvent.KEYCODE_BACK);
        play.frames(2);
        assertEquals("back returns", 7, GameState.indexOf(play.mode()));
        assertFalse(play.activity.isFinishing());
    }

    /** Cycles an option through all its labels back to its default, index first. */
    static void restartNotice(int option, String key, int first, String[] labels) {
        Play play = StartTest.opened(false);
        MenuController options = open(play);

        // Label i % n is expected after tap i, so the last tap shows labels[0] again; with 5
        // resolutions that is 1920x1080, 320x180, 640x360, 960x540, then 1280x720.
        for (int i = 1; i <= labels.length; i++) {
            assertEquals(labels[i % labels.length], cycle(play, options.menu, option));
        }
        // first is the index saved for the starting label; the notice stays even though the value
        // came back.
        assertEquals(first, prefs().getInt("preferences_" + key + "_idx", -1));
        assertEquals("Restart the game to apply", options.panel.subtitleLabel.text);
        assertEquals("Restart the game to apply", options.menu.tiles[0].buttons[0].text);
        // With the notice shown, tile 0 finishes the activity instead of returning to the main
        // menu.
        tap(play, options.menu, 0, 2);
        assertTrue("leaving closes the activity", play.activity.isFinishing());
    }

    @Test
    public void resolutionCyclesAndNeedsARestart() {
        restartNotice(2, "internal_size_multiplier", 3, new String[] {"1280x720", "1920x1080", "320x180", "640x360", "960x540"});
        // After the full cycle the width reads 1280.
        assertEquals(1280, GameConfig.screenWidth);
    }

    @Test
    public void shadowsCycleAndNeedARestart() {
        restartNotice(3, "shadow_cnt", 0, new String[] {"Off", "On"});
    }
}
