/*
 * Checks InputController's static key groups, back-key debounce and knob spring, and
 * Swarm.isOverlapping, directly and with no activity. onKeyDown and onKeyUp return whether a key
 * belongs to a group, and matchesKey tests a code against a group number, group 8 also dropping a
 * press within 500 ms of lastKeyTime.
 */
package fr.norletia.nightriders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import app.game.InputController;
import app.game.StickState;
import app.game.Swarm;

import org.junit.Test;

/** The rules driving rests on: key groups, the back-key debounce, the knob's spring-back, overlaps. */
public class InputRulesTest {
    @Test
    public void keyGroupsAndTheBackKeyDebounce() {
        // The static state is reset so keys left held by another test do not count.
        InputController.reset();
        assertTrue(InputController.onKeyDown(KeyEvent.KEYCODE_ENTER));
        assertTrue("Enter accelerates", InputController.buttonState.keyHeld);
        assertFalse("and does not brake", InputController.keyState.held);
        assertTrue(InputController.onKeyDown(KeyEvent.KEYCODE_BUTTON_Y));
        assertTrue("Y brakes", InputController.keyState.held);
        assertTrue(InputController.onKeyUp(KeyEvent.KEYCODE_BUTTON_Y));
        assertFalse(InputController.keyState.held);
        assertFalse("a key of no group", InputController.onKeyDown(KeyEvent.KEYCODE_BUTTON_B));
        assertTrue(InputController.matchesKey(KeyEvent.KEYCODE_DPAD_UP, 4));
        assertTrue(InputController.matchesKey(KeyEvent.KEYCODE_DPAD_DOWN, 5));
        assertFalse(InputController.matchesKey(KeyEvent.KEYCODE_DPAD_DOWN, 4));

        // A stamp of 0 puts the first press far past the 500 ms window.
        InputController.lastKeyTime = 0;
        assertTrue(InputController.matchesKey(KeyEvent.KEYCODE_BACK, 8));
        assertFalse("a second press within 500 ms is dropped", InputController.matchesKey(KeyEvent.KEYCODE_MENU, 8));
        // 501 ms back is just past the window, so the third press passes.
        InputController.lastKeyTime -= 501;
        assertTrue(InputController.matchesKey(KeyEvent.KEYCODE_BUTTON_START, 8));
    }

    @Test
    public void theKnobSpringsBackWithoutOvershooting() {
        StickState stick = InputController.stickState;
        InputController.reset();
        assertTrue(InputController.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT));
        InputController.advance(50);
        assertEquals(0.3f, stick.knobOffset, 1e-3f);
        assertTrue(InputController.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT));
        // Released at 0.3, 16 ms brings it to 0.204, a drop of 0.006 per ms; 50 ms more at that
        // rate would pass -0.09, yet it stops at exactly 0.
        InputController.advance(16);
        assertEquals(0.204f, stick.knobOffset, 1e-3f);
        InputController.advance(50);
        assertEquals(0.0f, stick.knobOffset, 0);
        assertFalse("the spring has stopped", stick.pressed);
        // From -0.05, 16 ms at that rate would cross zero to the other side; it stops at 0 from
        // this side too.
        stick.knobOffset = -0.05f;
        stick.pressed = true;
        InputController.advance(16);
        assertEquals(0.0f, stick.knobOffset, 0);
    }

    @Test
    public void overlapsNeedTheSameSideAndAShortGap() {
        // Only the fourth argument changes across the first three checks: 1.5 overlaps, 1.8 and
        // 0.9 do not.
        assertTrue("equal lanes", Swarm.isOverlapping(1, 0, 0, 1.5f, 0, 0));
        assertFalse("too far ahead", Swarm.isOverlapping(1, 0, 0, 1.8f, 0, 0));
        assertFalse("behind", Swarm.isOverlapping(1, 0, 0, 0.9f, 0, 0));
        // A difference of 0.3 in the second argument needs the last argument at 30; in the fifth,
        // 0.2 still overlaps and 0.3 does not.
        assertFalse("side by side", Swarm.isOverlapping(1, 0.3f, 0, 1.2f, 0, 0));
        assertTrue("a tilt reaches across", Swarm.isOverlapping(1, 0.3f, 0, 1.2f, 0, 30));
        assertTrue("close on the other side", Swarm.isOverlapping(1, 0, 0, 1.2f, 0.2f, 0));
        assertFalse(Swarm.isOverlapping(1, 0, 0, 1.2f, 0.3f, 0));
    }
}
