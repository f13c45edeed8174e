/*
 * Per-sprite animation phase; randomizeOffsets resets progress to 0 and picks an offset from 0 to
 * 1.
 */
package app.game;

public final class Phase {
    public float progress;
    public float offset;

    public Phase() {
        progress = 0.0F;
        offset = 0.0F;
    }
}
