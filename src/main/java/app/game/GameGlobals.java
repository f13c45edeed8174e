/*
 * Holds process-wide static state: a sound list, a GameUtils built once at class load, the music
 * player, and a sound flag that starts off.
 */
package app.game;

import android.media.MediaPlayer;

import java.util.Vector;

public abstract class GameGlobals {
    public static final Vector sounds = new Vector();
    public static final GameUtils state;
    public static MediaPlayer music;
    public static boolean soundEnabled = false;

    static {
        state = new GameUtils();
    }
}
