package app.game;

/**
 * A sound handle: selectedIndex is the loaded sound (-1 none), frameCount the playing stream (0
 * none) and scale its playback rate.
 */
public final class ViewState {
    public int selectedIndex;
    public int frameCount;
    public float scale;

    public ViewState() {
        selectedIndex = -1;
        frameCount = 0;
        scale = 1.0f;
    }
}
