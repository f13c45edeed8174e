/*
 * Follows the game's audio through Robolectric's shadows of SoundPool and MediaPlayer. Effects are
 * checked by resource id among the pool's recorded playbacks, and the music by the player's state.
 * One test drives a course race and checks menu, engine, lap and music behaviour through pause,
 * resume and home. The other saves options that turn effects and music off and checks that nothing
 * plays.
 */
package fr.norletia.nightriders;

import static fr.norletia.nightriders.PlayersTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import app.game.GameConfig;
import app.game.GameGlobals;
import app.game.RaceScene;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

/** Job 14: menu, lap, collision and engine sounds, the sound option, and the music. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    /**
     * Playbacks of the shared pool held in GameConfig, as recorded by the shadow.
     */
    static ShadowSoundPool played(Play play) {
        return Shadows.shadowOf(GameConfig.soundPool);
    }

    static ShadowMediaPlayer.State music() {
        return Shadows.shadowOf(GameGlobals.music).getState();
    }

    @Test
    public void effectsEngineAndMusicFollowTheRace() {
        Play play = StartTest.opened(false);
        tap(play, play.menu().mainMenu, 3, 30);
        assertTrue("menu click", played(play).wasResourcePlayed(R.raw.sfx_menu));
        tap(play, play.menu().courseMenu, 1, 100);
        RaceScene race = play.race();
        // The race counts as started once it has a current checkpoint; by then the engine sound
        // has been started exactly once.
        RaceTest.until(play, "started", 100, () -> race.currentCheckpoint != null);
        List<ShadowSoundPool.Playback> engine = played(play).getResourcePlaybacks(R.raw.sfx_speed);
        assertEquals(1, engine.size());
        assertEquals("the engine loops", -1, engine.get(0).loop);
        // Rate 0.5 is the engine's pitch at rest, which the formula checked below also gives at
        // zero throttle.
        assertEquals(0.5f, engine.get(0).rate, 0);
        assertEquals(R.raw.music1, Shadows.shadowOf(GameGlobals.music).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, music());
        play.hold(KeyEvent.KEYCODE_BUTTON_A);
        play.frames(200);
        // Engine pitch maps throttle 0 to 1 onto 0.5 to 2.0; e.g. throttle 0.5 gives 1.25.
        assertEquals("the engine's rate follows the speed", race.throttle * 1.5f + 0.5f, GameConfig.speedSoundHandle.scale, 0.02f);
        RaceTest.until(play, "first track", 300, () -> race.lapText.equals("1/3"));
        assertTrue("lap", played(play).wasResourcePlayed(R.raw.sfx_laptime));
        play.key(KeyEvent.KEYCODE_BACK);
        // Checked with no frame in between, so the music is paused during the key handling itself.
        assertEquals("paused with the race", ShadowMediaPlayer.State.PAUSED, music());
        play.frames(30);
        tap(play, race.hud, 2, 30);
        assertEquals(ShadowMediaPlayer.State.STARTED, music());
        play.key(KeyEvent.KEYCODE_BACK);
        play.frames(30);
        tap(play, race.hud, 0, 2);
        // Going home stops the music and turns sound off altogether.
        assertFalse("silent after home", GameGlobals.music.isPlaying() || GameGlobals.soundEnabled);
    }

    @Test
    public void theSoundOptionSilencesEffects() {
        // Effect option index 1 disables effects, and music mode 0 chooses no track, so
        // GameGlobals.music stays null.
        PlayersTest.prefs().edit().putInt("preferences_sfx_idx", 1).putInt("music_mode", 0).commit();
        Play play = StartTest.opened(false);
        tap(play, play.menu().mainMenu, 3, 30);
        tap(play, play.menu().courseMenu, 1, 100);
        play.frames(200);
        assertFalse(GameConfig.sfxEnabled);
        assertFalse(played(play).wasResourcePlayed(R.raw.sfx_menu));
        assertFalse(played(play).wasResourcePlayed(R.raw.sfx_speed));
        assertNull("no music chosen", GameGlobals.music);
    }
}
