/*
 * Runs whole races through the game loop and checks the records and unlocks they leave in the
 * shared preferences. race opens the course menu (main tile 3) or the track menu (tile 4), starts
 * an entry and waits for loading. until then steps one frame at a time until a condition holds. A
 * course race is three tracks in a row, each saving its own time and unlocking the next; a single
 * track race is three laps; a course driven with no key held ends by time out.
 */
package fr.norletia.nightriders;

import static fr.norletia.nightriders.PlayersTest.prefs;
import static fr.norletia.nightriders.PlayersTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import app.game.GameState;
import app.game.RaceScene;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 8 (course race), 9 (track race) and 13 (the records a race saves). */
@RunWith(RobolectricTestRunner.class)
public class RaceTest {
    static void until(Play play, String what, int maxFrames, BooleanSupplier done) {
        // Checks the condition before each frame and stops as soon as it holds, so waits are no
        // longer than needed; the final assert names the event that never came.
        for (int i = 0; i < maxFrames && !done.getAsBoolean(); i++) {
            play.frames(1);
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** Starts a race from the main menu: tile 3 opens the courses, tile 4 the tracks. */
    static RaceScene race(Play play, int menuTile, int raceTile) {
        tap(play, play.menu().mainMenu, menuTile, 30);
        // Mode index 4 is the race scene; loading counts as done once loader.started turns false,
        // within 50 frames.
        tap(play, menuTile == 3 ? play.menu().courseMenu : play.menu().trackMenu, raceTile, 100);
        assertEquals("race", 4, GameState.indexOf(play.mode()));
        RaceScene race = play.race();
        until(play, "loaded", 50, () -> !race.loader.started);
        return race;
    }

    @Test
    public void courseRaceCountsDownSavesRecordsAndUnlocksTracks() {
        // One player, ANA, is current, so records and unlocks are kept under player 1.
        prefs().edit().putInt("player_cnt", 1).putString("player_name_1", "ANA").putInt("player_current", 1).commit();
        Play play = StartTest.opened(false);
        RaceScene race = race(play, 3, 1);
        // gameState 2 is the state a race starts and restarts in; holding A keeps the throttle on
        // from here to the finish.
        assertEquals(2, race.gameState);
        play.hold(KeyEvent.KEYCODE_BUTTON_A);
        until(play, "first track", 600, () -> race.lapText.equals("1/3"));
        // The countdown starts from the track's time bonus plus the difficulty's share and has run
        // briefly by the time it is read, hence the 12000 to 12500 ms window.
        assertTrue("countdown from the bonus plus the difficulty's", race.timeRemainingMillis > 12000 && race.timeRemainingMillis <= 12500);
        until(play, "second track", 600, () -> race.lapText.equals("2/3"));
        assertTrue(race.lapFade.text.startsWith("LAP TIME: "));
        // Finishing the first track stores its time and unlocks it for player 1 (key suffix _1),
        // while canyon stays locked until the course is finished.
        assertTrue(prefs().getLong("track_duration_millis_nature", 0) > 0);
        assertFalse(prefs().getBoolean("is_track_locked_nature_1", true));
        assertTrue(prefs().getBoolean("is_track_locked_canyon_1", true));
        until(play, "finish", 1200, () -> race.gameState == 3);
        long total = race.totalTimeMillis;
        assertEquals(total, prefs().getLong("course_duration_millis_beginner", 0));
        assertEquals(total, prefs().getLong("course_name_duration_millis_beginner", 0));
        assertEquals(total, prefs().getLong("course_name_duration_byplayer_1_beginner", 0));
        // The course total is exactly the sum of its three track times.
        assertEquals(prefs().getLong("track_duration_millis_nature", 0) + prefs().getLong("track_duration_millis_desert", 0)
            + prefs().getLong("track_duration_millis_canyon", 0), total);
        assertFalse(prefs().getBoolean("is_track_locked_canyon_1", true));
        assertEquals("COMPLETED !", race.resultLabel.text);
        assertTrue(race.totalTimeLabel.text.startsWith("TOTAL TIME: "));
        until(play, "race menu", 600, () -> race.hud.state == 4);
        tap(play, race.hud, 0, 2);
        assertEquals("home", 7, GameState.indexOf(play.mode()));
        // Going home releases the race's meshes and textures.
        assertFalse("meshes released", race.trackMesh.loaded || race.bikeMesh.loaded || race.rivalMesh.loaded);
        assertEquals("textures released", 0, race.scene.edgeSegment.textureId);
        // After 400 frames on the menu, the course tile shows the best time with ANA's name, and
        // the first track tile is enabled for ANA.
        play.frames(400);
        assertEquals("Beginner", play.menu().courseMenu.tiles[1].buttons[0].text);
        assertTrue(play.menu().courseMenu.tiles[1].buttons[1].text.startsWith("ANA : "));
        assertFalse("nature unlocked for ANA", play.menu().trackMenu.tiles[1].disabled);
    }

    @Test
    public void timeOutEndsInGameOverAndRestartRacesAgain() {
        Play play = StartTest.opened(false);
        // Course tile 2 is raced with no key held, so once timeLimited turns on the countdown runs
        // out and gameState becomes 4.
        RaceScene race = race(play, 3, 2);
        until(play, "countdown", 600, () -> race.timeLimited);
        until(play, "time out", 900, () -> race.gameState == 4);
        assertEquals("Game Over !", race.gameOverLabel.text);
        assertEquals(0, race.timeRemainingMillis);
        until(play, "race menu", 600, () -> race.hud.state == 4);
        // After a game over, the race menu opens with restart (tile 1) selected, and no course
        // record is written.
        assertEquals("restart highlighted", 1, race.hud.selected);
        assertFalse(prefs().contains("course_duration_millis_intermediate"));
        tap(play, race.hud, 1, 2);
        // Restart returns the race to its start state: position near 0 and no countdown.
        assertEquals(2, race.gameState);
        assertEquals(0, race.trackPosition, 1f);
        assertFalse(race.timeLimited);
    }

    @Test
    public void unlockedTrackRacesThreeLapsToFinish() {
        // The desert unlock key ends in _0 because no player is saved in this test; track tile 1
        // stays locked, and tile 2 is the one raced.
        prefs().edit().putBoolean("is_track_locked_desert_0", false).commit();
        Play play = StartTest.opened(false);
        assertTrue("locked", play.menu().trackMenu.tiles[1].disabled);
        RaceScene race = race(play, 4, 2);
        play.hold(KeyEvent.KEYCODE_ENTER);
        until(play, "third lap", 2000, () -> race.lapText.equals("3/3"));
        // A single track race runs with no time limit.
        assertEquals("no countdown", 0, race.timeRemainingMillis);
        until(play, "finish", 1000, () -> race.gameState == 3);
        assertEquals("FINISH !", race.resultLabel.text);
        assertTrue(prefs().getLong("course_duration_millis_desertx3", 0) > 0);
        // A track race stores only the plain course duration, under the track name plus x3, and no
        // named record.
        assertFalse(prefs().contains("course_name_duration_millis_desertx3"));
    }
}
