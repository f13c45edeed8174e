/*
 * Gives the height a segment adds at a track position. It is zero before the start, then rises
 * quadratically from 0 to peakHeight over riseLength, stays flat over the plateau, falls
 * quadratically to 0 over fallLength and is zero again after. Only shape values that
 * GameState.indexOf maps to 2 get this profile; any other result, or a peakHeight of 0, gives 0.
 */
package app.game;

public final class TrackSegment {
    public int shape;
    public float peakHeight;
    public float riseLength;
    public float plateauLength;
    public float fallLength;
    public float totalLength;
    public float startPosition;

    public TrackSegment() {
    }

    public final float heightAt(float x) {
        switch (GameState.indexOf(shape)) {
            case 1:
            default:
                return 0.0f;
            case 2:
                if (x < startPosition || peakHeight == 0.0f) return 0.0f;
                // With start 10, rise 4, plateau 2, fall 4 and peak 2, x 12 gives 2 × 0.25 = 0.5,
                // x 15 gives 2, and x 17 gives 2 × 0.75² = 1.125. A zero riseLength or fallLength
                // leaves its range empty, so its division never runs.
                if (x >= startPosition && x < startPosition + riseLength) {
                    return (float) (peakHeight * Math.pow((x - startPosition) / riseLength, 2.0));
                } else if (x >= startPosition + riseLength && x < (startPosition + riseLength) + plateauLength) {
                    return peakHeight;
                } else if (x >= (startPosition + riseLength) + plateauLength && x < totalLength + startPosition) {
                    return (float) (peakHeight * Math.pow((fallLength - (x - (startPosition + riseLength + plateauLength))) / fallLength, 2.0));
                } else {
                    return 0.0f;
                }
        }
    }
}
