/*
 * Menu-key flags: key events set held, and advance copies it into pressed and down.
 */
package app.game;

public final class KeyState {
    public boolean pressed;
    public boolean held;
    public boolean down;

    public KeyState() {
        pressed = false;
        held = false;
        down = false;
    }
}
