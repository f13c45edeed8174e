/*
 * Opens the game under locale qualifiers and checks menu labels, movement between the main menu
 * and its sub-menus by taps and keys, and the two link tiles that start VIEW intents. Menu states
 * are compared as raw numbers, with 30 frames after each change so it completes before the check.
 */
package fr.norletia.nightriders;

import static fr.norletia.nightriders.PlayersTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.KeyEvent;

import app.game.MainMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** Jobs 1 (language), 2 (main menu by touch and by keys) and 12 (links). */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    @Test
    @Config(qualifiers = "fr")
    public void frenchDeviceGetsFrenchLabels() {
        MainMenu menu = StartTest.opened(false).menu();
        assertEquals("Joueur", menu.mainMenu.tiles[0].buttons[0].text);
        assertEquals("Parcours", menu.mainMenu.tiles[3].buttons[0].text);
    }

    @Test
    @Config(qualifiers = "de")
    public void otherLanguageGetsEnglishLabels() {
        // A German device has no labels of its own, so the English ones are shown.
        MainMenu menu = StartTest.opened(true).menu();
        assertEquals("Player", menu.mainMenu.tiles[0].buttons[0].text);
        assertEquals("Courses", menu.mainMenu.tiles[3].buttons[0].text);
    }

    static void touchAndKeys(boolean tv) {
        Play play = StartTest.opened(tv);
        MainMenu menu = play.menu();
        tap(play, menu.mainMenu, 3, 30);
        // State 5 is index 4 after GameState.indexOf, the course menu, and state 3 is the main
        // menu.
        assertEquals("course menu", 5, menu.state);
        play.key(KeyEvent.KEYCODE_BACK);
        play.frames(30);
        assertEquals("main menu", 3, menu.state);
        // From tile 0, up wraps to tile 7, the last of the eight tiles, and down wraps back.
        menu.mainMenu.selected = 0;
        play.key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("wraps to the last tile", 7, menu.mainMenu.selected);
        play.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("wraps to the first tile", 0, menu.mainMenu.selected);
        // Down moves to tile 1, and centre opens it as the difficulty menu, state 8.
        play.key(KeyEvent.KEYCODE_DPAD_DOWN);
        play.key(KeyEvent.KEYCODE_DPAD_CENTER);
        play.frames(30);
        assertEquals("difficulty menu", 8, menu.state);
        play.key(KeyEvent.KEYCODE_BACK);
        play.frames(30);
        assertEquals("main menu", 3, menu.state);
    }

    @Test
    public void mobileMainMenuByTouchAndKeys() {
        touchAndKeys(false);
    }

    @Test
    public void tvMainMenuByTouchAndKeys() {
        touchAndKeys(true);
    }

    /**
     * Tiles 6 and 7 each start one VIEW intent, and no third intent follows.
     */
    static void links(boolean tv, String store, String site) {
        Play play = StartTest.opened(tv);
        MainMenu menu = play.menu();
        tap(play, menu.mainMenu, 6, 30);
        Intent intent = Shadows.shadowOf(play.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(store, intent.getDataString());
        tap(play, menu.mainMenu, 7, 30);
        intent = Shadows.shadowOf(play.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(site, intent.getDataString());
        assertNull(Shadows.shadowOf(play.activity).getNextStartedActivity());
        assertEquals("the menu stays", 3, menu.state);
        // A device with no store app and no browser: the links open nothing and the game goes on.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(play, menu.mainMenu, 6, 30);
        tap(play, menu.mainMenu, 7, 30);
        assertEquals("the menu stays", 3, menu.state);
    }

    @Test
    public void mobileLinksOpenStoreAndWebsite() {
        links(false, "market://details?id=APP_PACKAGE_ID", "https://studio.example/?lang=en");
    }

    @Test
    @Config(qualifiers = "fr")
    public void tvLinksOpenStoreAndWebsite() {
        // The TV case runs under the French qualifier, so its expected site string differs in its
        // language parameter as well.
        links(true, "market://details?id=your.app.id", "https://games.example/?lang=fr");
    }
}
