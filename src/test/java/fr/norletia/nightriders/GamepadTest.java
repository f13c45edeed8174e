/*
 * Plugs a virtual gamepad into Robolectric's InputManager, sends it joystick motion events and
 * checks that the hat moves the main menu selection, that a device change drops the cached axes,
 * and that the stick's X axis sets the knob and steers a race. The same sequence runs against the
 * mobile and the TV activity.
 */
package fr.norletia.nightriders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;

import app.game.InputController;
import app.game.JoystickAxes;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Job 10 by gamepad: the analog stick steers, the hat moves through menus, devices change. */
@RunWith(RobolectricTestRunner.class)
public class GamepadTest {
    /**
     * The one id used for registering the device, for its events and in the device-change list.
     */
    static final int PAD = 7;

    static void plugIn(Play play) {
        InputDevice.Builder pad = new InputDevice.Builder().setId(PAD).setGeneration(1).setName("pad")
            .setSources(InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_GAMEPAD);
        for (int axis : new int[] {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y}) {
            // Each axis spans -1 to 1 with a flat zone of 0.1 and no fuzz; the flat zone is what
            // the -0.05 move later falls inside.
            pad.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.1f, 0, 0);
        }
        Shadows.shadowOf(play.activity.getSystemService(InputManager.class)).addInputDevice(pad.build());
    }

    static void move(Play play, float stickX, float hatY) {
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, stickX);
        coords.setAxisValue(MotionEvent.AXIS_HAT_Y, hatY);
        // The device id and joystick source set here are what the activity reads to route the
        // event.
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {pointer},
            new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, PAD, 0, InputDevice.SOURCE_JOYSTICK, 0);
        // A device's input reader tells each event its device; Robolectric leaves that to the host.
        Shadows.shadowOf(event).setDevice(InputDevice.getDevice(PAD));
        play.activity.dispatchGenericMotionEvent(event);
    }

    static JoystickAxes cached(Play play) {
        // The activity's cached axes, read from whichever of the two activities is running.
        return play.tv != null ? play.tv.deviceState : play.mobile.currentDevice;
    }

    static void gamepad(boolean tv) throws Exception {
        Play play = StartTest.opened(tv);
        plugIn(play);
        // Hat Y of 1 moves the selection from tile 0 to tile 1.
        move(play, 0, 1);
        assertEquals("the hat moves down the menu", 1, play.menu().mainMenu.selected);
        move(play, 0, 0);
        assertNotNull(cached(play));
        // A device is added: InputManager tells its listeners.
        Method changed = InputManagerGlobal.class.getDeclaredMethod("onInputDevicesChanged", int[].class);
        changed.setAccessible(true);
        // The array pairs device ids with generations: the pad at 1 and a new device one id above
        // it, also at 1.
        changed.invoke(InputManagerGlobal.getInstance(), new int[] {PAD, 1, PAD + 1, 1});
        // Listeners are called through the main looper, so it is idled before the cache is
        // checked.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNull("a device change drops the cached axes", cached(play));

        DrivingTest.raceStarted(play);
        // A stick value of 0.5 sets the knob to 0.5; -0.05 is inside the 0.1 flat zone and gives
        // 0.
        move(play, 0.5f, 0);
        assertEquals(0.5f, InputController.stickState.knobOffset, 1e-6f);
        move(play, -0.05f, 0);
        assertEquals("inside the flat zone", 0.0f, InputController.stickState.knobOffset, 0);
        move(play, -1, 0);
        float lateral = play.race().lateralOffset;
        play.frames(10);
        assertEquals(-1.0f, InputController.stickState.knobOffset, 0);
        assertEquals("steers left", true, play.race().lateralOffset < lateral);
    }

    @Test
    public void mobileGamepad() throws Exception {
        gamepad(false);
    }

    @Test
    public void tvGamepad() throws Exception {
        gamepad(true);
    }
}
