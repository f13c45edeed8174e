/*
 * Pairs a Camera array with an int index array whose capacity is set by allocate.
 */
package app.game;

public final class EntryBuffer {
    public int indices[];
    public Camera entries[];
    public int count;
    public int capacity;

    public EntryBuffer() {
        indices = null;
        entries = null;
        count = 0;
        capacity = 0;
    }

    /**
     * Always creates exactly one Camera whatever size is; indices gets a new array only when size
     * is positive, and otherwise keeps its previous value, which is null after construction.
     */
    public final void allocate(int size) {
        count = 1;
        entries = new Camera[count];
        for (int i = 0; i < count; i++) {
            entries[i] = new Camera();
        }
        capacity = size;
        if (size > 0) {
            indices = new int[size];
        }
    }
}
