package fr.norletia.nightriders;

import android.app.Activity;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.game.MainMenu;
import app.game.MenuController;
import app.game.NameEntryScreen;
import app.game.RaceScene;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: builds the mobile or the TV activity under Robolectric and does the GL thread's part
 * (surface created, changed to 1280x720, then one onDrawFrame per 16 ms frame, the frame clock
 * moved back instead of sleeping), and hands it touches and keys as a device would.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
    public Activity activity;
    public NightRiders mobile;
    public TVNightRiders tv;

    public static Play start(boolean onTv) {
        Play play = new Play();
        if (onTv) {
            play.activity = play.tv = Robolectric.buildActivity(TVNightRiders.class).setup().get();
            play.tv.onSurfaceCreated(null, null);
            play.tv.onSurfaceChanged(null, 1280, 720);
        } else {
            play.activity = play.mobile = Robolectric.buildActivity(NightRiders.class).setup().get();
            play.mobile.onSurfaceCreated(null, null);
            play.mobile.onSurfaceChanged(null, 1280, 720);
        }
        return play;
    }

    public void frames(int count) {
        for (int i = 0; i < count; i++) {
            if (tv != null) {
                tv.timePrevious -= 16;
                tv.onDrawFrame(null);
            } else {
                mobile.lastFrameTime -= 16;
                mobile.onDrawFrame(null);
            }
        }
    }

    public int mode() {
        return tv != null ? tv.currentState : mobile.mode;
    }

    public MainMenu menu() {
        return tv != null ? tv.uiStateConfigure : mobile.menuScene;
    }

    public MenuController options() {
        return tv != null ? tv.uiStateTitle : mobile.titleScene;
    }

    public NameEntryScreen names() {
        return tv != null ? tv.uiStateEnd : mobile.gameScene;
    }

    public RaceScene race() {
        return tv != null ? tv.glGame : mobile.playScene;
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.onTouchEvent(event);
        event.recycle();
    }

    public void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    public void key(int code) {
        hold(code);
        release(code);
    }

    public void hold(int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    public void release(int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }
}
