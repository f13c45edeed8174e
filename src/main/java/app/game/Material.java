package app.game;

/**
 * One piece of a track: the file it came from, its shown label, its texture set, where it starts,
 * its time bonus and lap time, and the lighting and fog it is drawn with.
 */
public final class Material {
    /**
     * These start as empty strings rather than null, so a piece that is never filled in still
     * reads as text.
     */
    public String name = "";
    public String label = "";
    public int segmentIndex;
    public float startPosition;
    public int timeBonusMillis;
    public long lapTimeMillis;
    public float minDiff;
    public float maxDiff;
    public float specMax;
    public float fogMul;
    public float fogR;
    public float fogG;
    public float fogB;
}
