/*
 * Loads a track description from a raw text resource and answers height, width, side and piece
 * queries by position. load reads one record per line. 10-token t lines become Material pieces.
 * 5-token xc or yc lines add bump segments, and 2-token xs or ys lines add flat stretches, to the
 * left or right list; each segment starts where the previous one on its side ended. After parsing,
 * the shorter side is padded so both sides end at maxLength. Loading again without reset appends
 * to all three lists.
 */
package app.game;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public final class RoadTrack
{
    public float maxLength = 0.0f;
    public float leftLength = 0.0f;
    public int leftCount = 0;
    public final Vector leftSegments = new Vector();
    public float rightLength = 0.0f;
    public int rightCount = 0;
    public final Vector rightSegments = new Vector();
    public int pieceCount = 0;
    public final Vector pieces = new Vector();

    public final Material blendPiece = new Material();
    /**
     * Per-row values spaced 4 units of position apart, read by widthAt, sideAt and RoadRenderer.
     * load and reset leave them untouched.
     */
    public final float[] widths = new float[32];
    public final float[] shifts = new float[32];
    public final float[] sides = new float[32];
    public final float[] heights = new float[32];
    public String name = "";
    public String author = "";
    public int difficulty = 0;

    public RoadTrack() {
    }

    public final void load(Activity activity, String track, int mode)
    {
	String trackName = "road_" + track;
	// The resource is found by the name road_ followed by the track argument.
	int resId = activity.getResources().getIdentifier(trackName, "raw", activity.getPackageName());
	InputStream inputstream = activity.getResources().openRawResource(resId);
	InputStreamReader inputreader = new InputStreamReader(inputstream);
	BufferedReader buffreader = new BufferedReader(inputreader);
	String line;
	String[] lineArray;
	int nbrData;

	while (true) {
	    try {
		line = buffreader.readLine();
	    } catch (IOException e) {
                break;
            }

	    if (line == null) break;
	    line = line.trim();
	    if (line.equals("")) continue;
	    // Tokens split on runs of spaces only, so a tab stays inside a token. A first token of #
	    // marks a comment line.
	    lineArray = line.split("[ ]+");
	    nbrData = lineArray.length;
	    if ((nbrData > 0) && lineArray[0].equals("#")) continue;

	    // The token count picks the record type, and a line matching no count and first token is
	    // skipped. A malformed number throws NumberFormatException out of load.
	    if (nbrData == 10) {
		if (lineArray[0].equals("t")) {
		    Material newPiece = new Material();
		    newPiece.name = track;
		    // A piece starts at the current maxLength, which is set at the end of each load, so it
		    // starts where the track loaded before it ends.
		    newPiece.startPosition = maxLength;
		    // Token 1 is the segment index that RoadRenderer watches to start its crossfade.
		    // Tokens 2 to 8 are floats, and token 9 is the label.
		    newPiece.segmentIndex = Integer.parseInt(lineArray[1]);
		    newPiece.label = lineArray[9];
		    newPiece.minDiff = Float.valueOf(lineArray[2]);
		    newPiece.maxDiff = Float.valueOf(lineArray[3]);
		    newPiece.specMax = Float.valueOf(lineArray[4]);
		    newPiece.fogMul = Float.valueOf(lineArray[5]);
		    newPiece.fogR = Float.valueOf(lineArray[6]);
		    newPiece.fogG = Float.valueOf(lineArray[7]);
		    newPiece.fogB = Float.valueOf(lineArray[8]);
		    newPiece.lapTimeMillis = 0;
		    // The mode argument is stored in timeBonusMillis of every piece from this load.
		    newPiece.timeBonusMillis = mode;

                    pieces.add(newPiece);
		    pieceCount++;
		}
            } else if (nbrData == 5) {
		TrackSegment newSegment = new TrackSegment();
		newSegment.shape = 3;
		newSegment.peakHeight = Float.valueOf(lineArray[1]);
		newSegment.riseLength = Float.valueOf(lineArray[2]);
		newSegment.plateauLength = Float.valueOf(lineArray[3]);
		newSegment.fallLength = Float.valueOf(lineArray[4]);
		// The line xc 2 4 2 4 gives peak 2 over 4 + 2 + 4 = 10 units, starting at the current
		// leftLength.
		newSegment.totalLength = newSegment.riseLength + newSegment.plateauLength + newSegment.fallLength;

                if (lineArray[0].equals("xc")) {
                    newSegment.startPosition = leftLength;
                    leftSegments.add(newSegment);
                    leftCount++;
                    leftLength += newSegment.totalLength;
                } else if (lineArray[0].equals("yc")) {
                    newSegment.startPosition = rightLength;
                    rightSegments.add(newSegment);
                    rightCount++;
                    rightLength += newSegment.totalLength;
                }
            } else if (nbrData == 2) {
		if (lineArray[0].equals("xs")) {
                    addLeftStraight(Float.valueOf(lineArray[1]));
                } else if (lineArray[0].equals("ys")) {
                    addRightStraight(Float.valueOf(lineArray[1]));
                }
            }
        }

        try {
            inputstream.close();
            inputreader.close();
            buffreader.close();
        } catch (IOException ignored) {
        }

        // Left 100 and right 60 give maxLength 100 and a 40-unit straight on the right; equal
        // sides add nothing.
        maxLength = Math.max(leftLength, rightLength);
        if (leftLength < maxLength) {
            addLeftStraight(maxLength - leftLength);
        } else if (rightLength < maxLength) {
            addRightStraight(maxLength - rightLength);
        }
    }

    /**
     * Appends a segment of the given length at the current end of the left side and advances
     * leftLength. Its peakHeight of 0 makes heightAt return 0 over the whole length.
     */
    public final void addLeftStraight(float length) {
        TrackSegment seg = new TrackSegment();
        seg.shape = 2;
        seg.peakHeight = 0.0f;
        seg.riseLength = 0.0f;
        seg.plateauLength = 0.0f;
        seg.fallLength = 0.0f;
        seg.totalLength = length;
        seg.startPosition = leftLength;
        leftSegments.add(seg);
        leftCount++;
        leftLength += seg.totalLength;
    }

    /**
     * Same as addLeftStraight, on the right side.
     */
    public final void addRightStraight(float length) {
        TrackSegment seg = new TrackSegment();
        seg.shape = 2;
        seg.peakHeight = 0.0f;
        seg.riseLength = 0.0f;
        seg.plateauLength = 0.0f;
        seg.fallLength = 0.0f;
        seg.totalLength = length;
        seg.startPosition = rightLength;
        rightSegments.add(seg);
        rightCount++;
        rightLength += seg.totalLength;
    }

    /**
     * Sums heightAt over every left segment whose half-open range from start to start plus
     * totalLength holds pos, so overlapping segments add up. A position past all segments gives 0,
     * and the scan is linear in leftCount.
     */
    public final float leftHeightAt(float pos) {
        float sum = 0.0f;
        for (int i = 0; i < leftCount; i++) {
            TrackSegment seg = (TrackSegment) leftSegments.get(i);
            if (pos >= seg.startPosition && pos < seg.startPosition + seg.totalLength) {
                sum += seg.heightAt(pos);
            }
        }
	return sum;
    }

    public final float rightHeightAt(float pos) {
        float sum = 0.0f;
        for (int i = 0; i < rightCount; i++) {
            TrackSegment seg = (TrackSegment) rightSegments.get(i);
            if (pos >= seg.startPosition && pos < seg.startPosition + seg.totalLength) {
                sum += seg.heightAt(pos);
            }
        }
        return sum;
    }

    /**
     * Rows lie 4 units apart and values are blended linearly: pos 10 gives row 2 and t 0.5,
     * halfway between widths[2] and widths[3]. Positions below 0 or from 128 on give 0, and from
     * 124 to 128 the last row is returned unblended.
     */
    public final float widthAt(float pos) {
        int idx = (int)Math.floor(pos / 4.0f);
        if (idx >= 32 || idx < 0) return 0.0f;
        int next = idx + 1;
        if (next >= 32 || idx < 0) return widths[idx];
        float t = (pos - (float)idx * 4.0f) / 4.0f;
        return widths[idx] + (widths[next] - widths[idx]) * t;
    }

    /**
     * Same interpolation as widthAt, over sides.
     */
    public final float sideAt(float pos) {
        int idx = (int)Math.floor(pos / 4.0f);
        if (idx >= 32 || idx < 0) return 0.0f;
        int next = idx + 1;
        if (next >= 32 || idx < 0) return sides[idx];
        float t = (pos - (float)idx * 4.0f) / 4.0f;
        return sides[idx] + (sides[next] - sides[idx]) * t;
    }

    /**
     * Pieces must be sorted by startPosition; the scan stops at the first piece that begins after
     * pos.
     */
    public final Material pieceAt(float pos) {
        // With pieces starting at 0, 50 and 120 and pos 60, the scan stops at the third piece and
        // returns the second.
        int lastIdx = -1;
        for (int i = 0; i < pieceCount; i++) {
            if (!(pos >= ((Material) pieces.get(i)).startPosition)) break;
            lastIdx = i;
        }
	if (lastIdx < 0) return null;
        return (Material) pieces.get(lastIdx);
    }

    /**
     * Clears the lists, lengths and descriptive fields, so the next load starts at position 0; the
     * row arrays and blendPiece keep their values.
     */
    public final void reset() {
        leftSegments.clear();
        rightSegments.clear();
        pieces.clear();
        maxLength = 0.0f;
        rightLength = 0.0f;
        leftLength = 0.0f;
        pieceCount = 0;
        rightCount = 0;
        leftCount = 0;
        name = "";
        author = "";
        difficulty = 0;
    }
}
