/*
 * Checks that a running race can be paused into its menu and resumed in four ways: the back key,
 * the menu key, a touch on the pause button, and the activity's onPause. The checks run once for
 * the mobile activity and once for the TV one. pausesAndResumes holds the whole sequence, and the
 * two tests only choose the activity.
 */
package fr.norletia.nightriders;

import static fr.norletia.nightriders.PlayersTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import app.game.RaceScene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 11: the race menu, by back, menu key, pause button and the activity's onPause. */
@RunWith(RobolectricTestRunner.class)
public class RaceMenuTest {
    static void pausesAndResumes(boolean tv) {
        Play play = StartTest.opened(tv);
        RaceScene race = DrivingTest.raceStarted(play);
        play.key(KeyEvent.KEYCODE_BACK);
        play.frames(30);
        assertEquals("back opens the menu", 4, race.hud.state);
        // The race position is sampled and compared after 30 more frames, to prove the open menu
        // really freezes the race.
        float position = race.trackPosition;
        play.frames(30);
        assertEquals("the race is paused", position, race.trackPosition, 0);
        play.key(KeyEvent.KEYCODE_BACK);
        play.frames(30);
        assertFalse("back resumes", race.hud.isAnimating());
        assertTrue(race.trackPosition > position);

        play.key(KeyEvent.KEYCODE_MENU);
        play.frames(30);
        assertEquals("the menu key opens it", 4, race.hud.state);
        // Hud tile 2 resumes the race.
        tap(play, race.hud, 2, 30);
        assertFalse("resume", race.hud.isAnimating());

        // A touch just inside the touch controls' left edge, near the top, hits the pause button;
        // each down and up pair toggles the menu.
        float x = race.touchControls.x + 10;
        play.touch(MotionEvent.ACTION_DOWN, x, 10);
        play.touch(MotionEvent.ACTION_UP, x, 10);
        play.frames(30);
        assertEquals("the pause button opens it", 4, race.hud.state);
        play.touch(MotionEvent.ACTION_DOWN, x, 10);
        play.touch(MotionEvent.ACTION_UP, x, 10);
        play.frames(30);
        assertFalse("and closes it", race.hud.isAnimating());

        // onPause of whichever activity hosts the game must leave the race paused in its menu.
        if (tv) {
            play.tv.onPause();
        } else {
            play.mobile.onPause();
        }
        play.frames(30);
        assertEquals("onPause pauses the race", 4, race.hud.state);
    }

    @Test
    public void mobileRaceMenu() {
        pausesAndResumes(false);
    }

    @Test
    public void tvRaceMenu() {
        pausesAndResumes(true);
    }
}
