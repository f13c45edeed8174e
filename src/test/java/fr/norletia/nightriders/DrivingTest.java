/*
 * Drives a started race by touch, keys and gamepad buttons, and checks speed, lateral offset, the
 * off-road slowdown, the stick knob and a collision with a rival. Each test opens the game with
 * StartTest.opened, starts a race with raceStarted and then advances it with Play.frames, so every
 * check reads the state after a known number of 16 ms frames.
 */
package fr.norletia.nightriders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import app.game.ButtonState;
import app.game.InputController;
import app.game.RaceScene;
import app.game.StickState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 10: driving by touch, keys and gamepad, off the road and into a rival. */
@RunWith(RobolectricTestRunner.class)
public class DrivingTest {
    /**
     * Five frames run before the rivals are cleared; callers then drive on an empty road.
     */
    static RaceScene raceStarted(Play play) {
        RaceScene race = RaceTest.race(play, 3, 1);
        play.frames(5);
        // Rivals start at random places; with none on the road no chance collision stops the bike.
        race.rivals.count = 0;
        return race;
    }

    @Test
    public void mobileDrivesByTouch() {
        Play play = StartTest.opened(false);
        RaceScene race = raceStarted(play);
        ButtonState button = InputController.buttonState;
        StickState stick = InputController.stickState;
        // The touch lands 10 px past the button's stored x and y.
        play.touch(MotionEvent.ACTION_DOWN, button.buttonX + 10, button.buttonY + 10);
        // 200 frames are 3.2 s of game time at 16 ms each.
        play.frames(200);
        assertTrue("the button accelerates", race.speed > 1.0f);
        play.touch(MotionEvent.ACTION_UP, button.buttonX + 10, button.buttonY + 10);
        float speed = race.speed;
        play.frames(20);
        assertTrue("released, the bike slows", race.speed < speed);

        // A stays held so the bike keeps moving while the stick steers, which lets the lateral
        // offset change.
        play.hold(KeyEvent.KEYCODE_BUTTON_A);
        // The drag starts half the stick's size past its centre on both axes and goes 150 px
        // right, which the test expects to reach the knob's limit of 1.0.
        float x = stick.centerX + stick.size / 2, y = stick.centerY + stick.size / 2;
        play.touch(MotionEvent.ACTION_DOWN, x, y);
        // Two moves as in Play.drag: the first starts the drag and the second is the one the stick
        // sees.
        play.touch(MotionEvent.ACTION_MOVE, x + 150, y);
        play.touch(MotionEvent.ACTION_MOVE, x + 150, y);
        assertEquals("dragged to the stick's edge", 1.0f, stick.knobOffset, 0);
        float lateral = race.lateralOffset;
        play.frames(10);
        assertTrue("steers right", race.lateralOffset > lateral);
        play.frames(100);
        assertTrue(race.offRoad);
        assertEquals("off the road the bike slows to its least speed", 0.6f, race.speed, 0);
        play.touch(MotionEvent.ACTION_UP, x + 150, y);
        // 12 frames, 192 ms, for the knob to spring back to exactly 0.
        play.frames(12);
        assertEquals("released, the knob springs back", 0.0f, stick.knobOffset, 0);
    }

    @Test
    public void keysAccelerateBrakeAndSteer() {
        // Each pair is an accelerate key then a brake key; both schemes are checked on the TV
        // activity.
        for (int[] keys : new int[][] {{KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_X}, {KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_Y}}) {
            Play play = StartTest.opened(true);
            RaceScene race = raceStarted(play);
            play.hold(keys[0]);
            play.frames(250);
            float speed = race.speed;
            assertTrue(speed > 1.5f);
            play.hold(keys[1]);
            play.frames(10);
            assertTrue("brakes", race.speed < speed - 0.2f);
            // InputController's states are static and outlive each Play, so the keys are released
            // before the next pass opens a fresh game.
            play.release(keys[1]);
            play.release(keys[0]);
        }
        Play play = StartTest.opened(false);
        RaceScene race = raceStarted(play);
        play.hold(KeyEvent.KEYCODE_ENTER);
        play.frames(50);
        assertTrue(InputController.buttonState.active);
        float lateral = race.lateralOffset;
        play.hold(KeyEvent.KEYCODE_DPAD_LEFT);
        play.frames(5);
        // After 5 frames, 80 ms, the knob is near halfway within 0.1; ten more frames reach the
        // full -1.0.
        assertEquals(-0.5f, InputController.stickState.knobOffset, 0.1f);
        play.frames(10);
        assertEquals(-1.0f, InputController.stickState.knobOffset, 0);
        assertTrue("steers left", race.lateralOffset < lateral - 0.01f);
        play.release(KeyEvent.KEYCODE_DPAD_LEFT);
        play.frames(12);
        assertEquals(0.0f, InputController.stickState.knobOffset, 0);
    }

    @Test
    public void touchingARivalStopsTheBikeWithASound() {
        Play play = StartTest.opened(false);
        RaceScene race = raceStarted(play);
        play.hold(KeyEvent.KEYCODE_BUTTON_A);
        play.frames(250);
        assertTrue(race.speed > 1.5f);
        // One rival is placed 2.3 ahead at the bike's own speed, so the gap holds until the frame
        // runs, with its x taken from the track width at that distance.
        race.rivals.count = 1;
        race.rivals.positions[0] = race.trackPosition + 2.3f;
        race.rivals.baseX[0] = race.playerX - race.track.widthAt(2.3f) * 4.0f;
        race.rivals.speeds[0] = race.speed;
        // Clearing first means only sounds from the next single frame count.
        SoundTest.played(play).clearPlayed();
        play.frames(1);
        assertEquals("stopped", 0.0f, race.speed, 0);
        assertTrue(SoundTest.played(play).wasResourcePlayed(R.raw.sfx_collision));
    }
}
