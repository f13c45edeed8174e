/*
 * Checks the first launch on both the mobile and the TV activity: the game opens in its main menu
 * mode, shows the title splash, then brings in the main menu tiles. opened gives the other tests
 * the same start without the checks. The two tests also check the screen settings each activity
 * picks.
 */
package fr.norletia.nightriders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import app.game.GameConfig;
import app.game.MainMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: either activity opens on the title splash, then the main menu's eight tiles. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Expected first button text of each of the eight main menu tiles, in order.
     */
    static final String[] ENGLISH = {"Player", "Difficulty", "Music", "Courses", "Tracks", "Options",
        "Night Riders on the store", "© Copyright 2013-2024 studio.example"};

    /** The start, run until the main menu has entered. */
    static Play opened(boolean tv) {
        Play play = Play.start(tv);
        // 400 frames is the 100 plus 300 that titleThenMainMenu needs to reach the settled main
        // menu.
        play.frames(400);
        return play;
    }

    static Play titleThenMainMenu(boolean tv) {
        Play play = Play.start(tv);
        MainMenu menu = play.menu();
        // Mode index 7 (main menu) holds from the start; the title splash is a state within that
        // menu.
        assertEquals(7, app.game.GameState.indexOf(play.mode()));
        play.frames(100);
        assertEquals("title splash", 2, menu.state);
        assertTrue("title shown", menu.sky.alpha > 0.5f);
        play.frames(300);
        assertEquals("main menu", 3, menu.state);
        assertEquals("tiles entered", 4, menu.mainMenu.state);
        assertEquals(0.0f, menu.sky.alpha, 0.0f);
        for (int i = 0; i < 8; i++) {
            assertEquals(ENGLISH[i], menu.mainMenu.tiles[i].buttons[0].text);
        }
        // The first launch stamps first_start in the preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(play.activity).getLong("first_start", 0) > 0);
        return play;
    }

    @Test
    public void mobileOpensOnTitleThenMainMenu() {
        titleThenMainMenu(false);
        assertEquals(false, GameConfig.largeScreen);
        assertEquals(1280, GameConfig.screenWidth);
    }

    @Test
    public void tvOpensOnTitleThenMainMenuWithLargeScreenDefaults() {
        titleThenMainMenu(true);
        assertEquals(true, GameConfig.largeScreen);
        assertEquals(1920, GameConfig.screenWidth);
    }
}
