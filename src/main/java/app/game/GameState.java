package app.game;

/**
 * Maps the numeric modes, screen states, touch codes, key actions and track shapes to the index
 * their users switch on. Every value stands one above its index: mode 8 is index 7.
 */
public abstract class GameState {
    /**
     * Value 1 gives index 0, so a value of 0 gives -1, and no case in any switch matches -1.
     */
    public static int indexOf(int value) {
        return value - 1;
    }
}
