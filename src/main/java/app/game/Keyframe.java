/*
 * One animation sample: a value at a time, for the channel given by column and row.
 */
package app.game;

public final class Keyframe {
    public int column;
    public int row;
    public float time;
    public float value;

    public Keyframe() {
    }
}
