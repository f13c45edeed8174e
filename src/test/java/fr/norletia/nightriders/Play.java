package fr.norletia.nightriders;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.game.GameConfig;
import app.game.GameGlobals;
import app.game.GameState;
import app.game.InputController;
import app.game.MainMenu;
import app.game.MenuController;
import app.game.NameEntryScreen;
import app.game.RaceScene;
import app.game.TextLabel;
import app.game.TileList;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * The start: builds the mobile or the TV activity under Robolectric and does the GL thread's part
 * (surface created, changed to 1280x720, then one onDrawFrame per 16 ms frame, the frame clock
 * set 16 ms back and the menu key's debounce stamp moved back instead of sleeping), and hands it
 * touches and keys as a device would.
 *
 * <p>Run as {@code mvn -q test -Dtest=Play -Dactivity=mobile|tv -Dinput=FILE}: it reads one
 * command a line from FILE, or from standard input where none is named (frames N, tap X Y,
 * drag X1 Y1 X2 Y2, down X Y, move X Y, up X Y, key CODE, hold CODE, release CODE), prints what
 * the screen shows and the sounds started after each, and the saved preferences at the end.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
    /**
     * Indexed by GameState.indexOf of a menu state, so index 0 is unused.
     */
    static final String[] MENUS = {"", "title", "main menu", "track menu", "course menu",
        "player menu", "music menu", "difficulty menu", "leaving", "left"};

    public Activity activity;
    public NightRiders mobile;
    public TVNightRiders tv;

    public static Play start(boolean onTv) {
        Play play = new Play();
        // The device's decoder: any song plays for a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        if (onTv) {
            play.activity = play.tv = Robolectric.buildActivity(TVNightRiders.class).setup().get();
            // There is no GL thread under Robolectric, so the surface calls are made here. The
            // test coordinates assume 1280x720.
            play.tv.onSurfaceCreated(null, null);
            play.tv.onSurfaceChanged(null, 1280, 720);
        } else {
            play.activity = play.mobile = Robolectric.buildActivity(NightRiders.class).setup().get();
            play.mobile.onSurfaceCreated(null, null);
            play.mobile.onSurfaceChanged(null, 1280, 720);
        }
        return play;
    }

    @Test
    public void run() throws IOException {
        // Any activity value other than tv starts the mobile activity.
        Play play = start("tv".equals(System.getProperty("activity")));
        String input = System.getProperty("input");
        BufferedReader in = new BufferedReader(input == null || input.isEmpty()
            ? new InputStreamReader(System.in) : new FileReader(input));
        for (String line; (line = in.readLine()) != null; ) {
            String[] word = line.trim().split("\\s+");
            // Blank lines and lines starting with # are skipped.
            if (word[0].isEmpty() || word[0].startsWith("#")) {
                continue;
            }
            // n[0] stands for the command word, so the numbers start at n[1]. A missing number
            // throws ArrayIndexOutOfBoundsException, and a word that is not a number throws
            // NumberFormatException.
            float[] n = new float[word.length];
            for (int i = 1; i < word.length; i++) {
                n[i] = Float.parseFloat(word[i]);
            }
            switch (word[0]) {
                case "frames": play.frames((int) n[1]); break;
                case "tap": play.tap(n[1], n[2]); break;
                case "drag": play.drag(n[1], n[2], n[3], n[4]); break;
                case "down": play.touch(MotionEvent.ACTION_DOWN, n[1], n[2]); break;
                case "move": play.touch(MotionEvent.ACTION_MOVE, n[1], n[2]); break;
                case "up": play.touch(MotionEvent.ACTION_UP, n[1], n[2]); break;
                case "key": play.key((int) n[1]); break;
                case "hold": play.hold((int) n[1]); break;
                case "release": play.release((int) n[1]); break;
                // continue skips the screen line for an unknown command.
                default: System.out.println("unknown command: " + line); continue;
            }
            // An activity the command started, such as a link opening.
            Intent opened = Shadows.shadowOf(play.activity).getNextStartedActivity();
            System.out.println(line.trim() + " -> " + play.screen() + play.sounds() + (opened == null ? "" : ", opens " + opened.getDataString())
                + (play.activity.isFinishing() ? ", activity closed" : ""));
        }
        System.out.println("preferences: " + new TreeMap<>(
            PreferenceManager.getDefaultSharedPreferences(play.activity).getAll()));
    }

    public void frames(int count) {
        for (int i = 0; i < count; i++) {
            // The menu key's debounce stamp is on the same clock.
            InputController.lastKeyTime -= 16;
            // Each frame is 16 ms of game time however long the host took over the last one, so
            // a pause of the test's JVM does not leap the race ahead.
            if (tv != null) {
                tv.timePrevious = System.currentTimeMillis() - 16;
                tv.onDrawFrame(null);
            } else {
                mobile.lastFrameTime = System.currentTimeMillis() - 16;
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

    /** One line of what the screen shows, read from the game's own fields. */
    public String screen() {
        // The cases are mode indexes: 1 options, 2 name entry, 4 race, 7 title menus.
        switch (GameState.indexOf(mode())) {
            case 1:
                return "options" + (options().timer.started ? " loading" : ", " + highlighted(options().menu)
                    + (options().restartNeeded ? ", restart notice" : ""));
            case 2:
                return "name entry" + (names().hudBar.started ? " loading" : ", name \"" + names().playerName
                    + "\", " + highlighted(names().tileList));
            case 4:
                RaceScene race = race();
                if (race.loader.started) {
                    return "race loading";
                }
                // The speed shown is throttle × 175, so a throttle of 1.0 reads 175 K/H.
                String text = String.format("race, speed %d K/H, %.1f\" left, lap %s", (int) (race.throttle * 3.5f * 50.0f),
                    race.timeRemainingMillis / 1000.0f, race.lapText);
                // The banners drawOverlay draws in this state, while they have not faded out.
                TextLabel[] banners = race.gameState == 2 ? new TextLabel[] {race.trackNameLabel, race.lapFade}
                    : race.gameState == 3 ? new TextLabel[] {race.totalTimeLabel, race.resultLabel, race.trackNameLabel, race.lapFade}
                    : race.gameState == 4 ? new TextLabel[] {race.gameOverLabel, race.lapFade} : new TextLabel[0];
                for (TextLabel banner : banners) {
                    if (banner.fade.alpha > 0 && !banner.text.isEmpty()) {
                        text += ", banner \"" + banner.text + "\"";
                    }
                }
                return text + (race.hud.isAnimating() ? ", race menu, " + highlighted(race.hud) : "");
            case 7:
                MainMenu menu = menu();
                if (menu.loader.started) {
                    return "title loading";
                }
                TileList[] lists = {null, null, menu.mainMenu, menu.trackMenu, menu.courseMenu,
                    menu.playerMenu, menu.musicMenu, menu.difficultyMenu};
                // Only menu states 2 to 7 have a tile list, and the others print a name alone.
                int index = GameState.indexOf(menu.state);
                return MENUS[index] + (index >= 2 && index <= 7 ? ", " + highlighted(lists[index]) : "");
            default:
                return "mode " + mode();
        }
    }

    /** The sounds started since the last call, the engine's rate and whether music plays. */
    public String sounds() {
        String text = "";
        if (GameConfig.soundPool != null) {
            ShadowSoundPool pool = Shadows.shadowOf(GameConfig.soundPool);
            for (int id : new int[] {R.raw.sfx_menu, R.raw.sfx_laptime, R.raw.sfx_collision, R.raw.sfx_speed}) {
                // Prints one entry for each playback of each sound since the last clear.
                for (int i = pool.getResourcePlaybacks(id).size(); i > 0; i--) {
                    text += ", plays " + activity.getResources().getResourceEntryName(id);
                }
            }
            // Cleared so that the next call lists only new sounds.
            pool.clearPlayed();
        }
        // A streamId of 0 means the engine sound is not playing.
        if (GameConfig.sfxEnabled && GameConfig.speedSoundHandle.streamId != 0) {
            text += String.format(", engine at rate %.2f", GameConfig.speedSoundHandle.scale);
        }
        return text + (GameGlobals.music != null && GameGlobals.music.isPlaying() ? ", music playing" : "");
    }

    private static String highlighted(TileList list) {
        // A selection of -1, or one left past count after a list shrinks, highlights nothing.
        if (list.selected < 0 || list.selected >= list.count) {
            return "no tile highlighted";
        }
        String text = "tile " + list.selected + " \"" + list.tiles[list.selected].buttons[0].text + "\"";
        // The tile's other lines: a value, "selected", a record.
        for (int i = 1; i < list.tiles[list.selected].buttons.length; i++) {
            String line = list.tiles[list.selected].buttons[i].text;
            text += line == null || line.isEmpty() ? "" : " / \"" + line + "\"";
        }
        return text;
    }

    public void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are both now, with meta state 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.onTouchEvent(event);
        // Recycled once dispatched, so the activity must not keep the event.
        event.recycle();
    }

    public void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Down, a first move that starts the drag, a move the screen sees, then up. */
    public void drag(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        touch(MotionEvent.ACTION_MOVE, x2, y2);
        touch(MotionEvent.ACTION_MOVE, x2, y2);
        touch(MotionEvent.ACTION_UP, x2, y2);
    }

    public void key(int code) {
        // A key is a down then an up with no frame between them.
        hold(code);
        release(code);
    }

    public void hold(int code) {
        // Only the action and code are set, with no event time or device.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    public void release(int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }
}
