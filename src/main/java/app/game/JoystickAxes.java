/*
 * Records which axes of an input device belong to the joystick source class, and turns a raw axis
 * reading into a normalized value with a dead zone.
 */
package app.game;

import android.util.SparseIntArray;
import android.view.InputDevice;

public final class JoystickAxes {
    
    public final InputDevice device;
    public final int[] axes;
    public final SparseIntArray axisMap;
    
    public JoystickAxes(InputDevice baseDevice) {
        this.device = baseDevice;
        
        //--- Count axes
        int count = 0;
        // There are two passes over the motion ranges: this one only counts, so axes can be sized
        // exactly before the second pass fills it.
        for (InputDevice.MotionRange range : this.device.getMotionRanges()) {
            if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK)!=0) {
                count++;
            }
        }
        
        //--- Collect the joystick axis ids
        axes = new int[count];
        count = 0;
        float[] values = new float[axes.length];
        axisMap = new SparseIntArray();
        for (InputDevice.MotionRange range : this.device.getMotionRanges()) {
            if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK)!=0) {
                axes[count] = range.getAxis();
                count++;
            }
        }
    }

    /**
     * Dividing the magnitude by getMin restores the sign when the minimum is negative. With min
     * -1, max 1 and flat 0.1, a reading of -0.5 gives -0.5 and a reading of 0.05 gives 0.
     */
    public static float normalize(InputDevice.MotionRange range, float value) {
        //--- Zero inside the flat region, else scaled by the range limit
        float v = Math.abs(value);
        if (v<=range.getFlat()) {
            v = 0;
        } else {
            if (value<0) {
                v /= range.getMin();
            } else {
                v /= range.getMax();
            }
        }
        return v;
    }
}
