package app.game;

/**
 * A sound handle: soundId is the loaded sound (-1 none), streamId the playing stream (0
 * none) and scale its playback rate.
 */
public final class ViewState {
    public int soundId;
    public int streamId;
    public float scale;

    public ViewState() {
        soundId = -1;
        streamId = 0;
        scale = 1.0f;
    }
}
