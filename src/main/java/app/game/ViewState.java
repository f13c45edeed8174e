package app.game;

/**
 * A selectedScore of -1 means no score is selected.
 */
public final class ViewState {
    public int selectedScore;
    public int timer;
    public float scrollSpeed;

    public ViewState() {
        selectedScore = -1;
        timer = 0;
        scrollSpeed = 1.0f;
    }
}
