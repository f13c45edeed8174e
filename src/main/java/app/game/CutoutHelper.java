/*
 * Sets window layout params so content may extend into display cutout areas.
 */
package app.game;

import android.view.WindowManager;

public abstract class CutoutHelper {

    public static void allowCutoutAlways(WindowManager.LayoutParams params) {
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
    }
}
