/*
 * Checks the rules under the races without driving. It loads RoadTrack from a plain activity's
 * resources and tests its lookups, then tests the course record keeping that RaceScene.updateState
 * does when a race finishes. finish sets the player and time and forces the finished state, so
 * records can be tested with any chosen times.
 */
package fr.norletia.nightriders;

import static fr.norletia.nightriders.PlayersTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import app.game.GameConfig;
import app.game.Material;
import app.game.RaceScene;
import app.game.RoadTrack;
import app.game.TrackSegment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules races rest on: the track loader, piece lookup, curves, and course records. */
@RunWith(RobolectricTestRunner.class)
public class TrackRulesTest {
    @Test
    public void loaderPadsTheShorterSideAndFindsPieces() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        RoadTrack track = new RoadTrack();
        // The last argument becomes the piece's time bonus, 7 here.
        track.load(activity, "nature", 7);
        assertEquals(140, track.maxLength, 0);
        // The curves reach 140 and the hills only 130, so a pad 10 long starting at 130 evens the
        // two sides.
        assertEquals("the hills are padded to the curves' length", 140, track.rightLength, 0);
        TrackSegment pad = (TrackSegment) track.rightSegments.lastElement();
        assertEquals(10, pad.totalLength, 0);
        assertEquals(130, pad.startPosition, 0);
        Material nature = track.pieceAt(0);
        assertEquals("nature", nature.name);
        assertEquals("Nature", nature.label);
        assertEquals(2, nature.segmentIndex);
        assertEquals(7, nature.timeBonusMillis);
        float[] lighting = {nature.minDiff, nature.maxDiff, nature.specMax, nature.fogMul, nature.fogR, nature.fogG, nature.fogB};
        assertEquals("[0.45, 1.0, 0.2, 1.0, 0.1, 0.2, 0.1]", java.util.Arrays.toString(lighting));
        // Heights of the left side: 0 on the straight at 20, rising through 45, and held at 0.004
        // at 60.
        assertEquals("a curve rises", 0.001f, track.leftHeightAt(45), 1e-6f);
        assertEquals("and holds its peak", 0.004f, track.leftHeightAt(60), 1e-6f);
        assertEquals("a straight is flat", 0, track.leftHeightAt(20), 0);
        // A second load adds a piece after the first instead of replacing it. Nature still covers
        // up to 140, postrace starts there and also answers past the end, and negative positions
        // have no piece.
        track.load(activity, "postrace", 0);
        assertSame(nature, track.pieceAt(139.9f));
        assertEquals("postrace", track.pieceAt(140).name);
        assertEquals(140, track.pieceAt(400).startPosition, 0);
        assertNull(track.pieceAt(-1));
    }

    static String finish(RaceScene race, int player, long millis) {
        GameConfig.currentPlayer = player;
        race.totalTimeMillis = millis;
        race.gameState = 3;
        // Runs the finish handling with gameState 3, which writes the records and fills the total
        // time label.
        race.updateState();
        return race.totalTimeLabel.text;
    }

    @Test
    public void courseRecordsKeepTheBestTimes() {
        RaceScene race = Play.start(false).race();
        race.track.name = "beginner";
        race.track.author = "beginner";
        // The label shows the total to one decimal and, once a best exists, the signed gap to it
        // to two decimals: 18000 against 20000 gives -2.00.
        assertEquals("first record", "TOTAL TIME: 20.0\"", finish(race, 1, 20000));
        assertEquals("better", "TOTAL TIME: 18.0\" (-2.00\")", finish(race, 1, 18000));
        assertEquals(18000, prefs().getLong("course_name_duration_millis_beginner", 0));
        // Player 2's 19500 is 1.50 behind the best, so the course best and its holder, player 1,
        // stay, while player 2's own first time is stored.
        assertEquals("worse", "TOTAL TIME: 19.5\" (+1.50\")", finish(race, 2, 19500));
        assertEquals(18000, prefs().getLong("course_duration_millis_beginner", 0));
        assertEquals(1, prefs().getInt("course_player_beginner", 0));
        assertEquals("a player's own first time", 19500, prefs().getLong("course_name_duration_byplayer_2_beginner", 0));
        // A player's record keeps only their best, so 25000 does not replace player 1's 18000.
        finish(race, 1, 25000);
        assertEquals("a player's worse time", 18000, prefs().getLong("course_name_duration_byplayer_1_beginner", 0));
    }
}
