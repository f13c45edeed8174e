/*
 * Holds one control's position, two textures and touch state; pointerId starts at -1, and active
 * and pressed start false.
 */
package app.game;

public final class ControlState
{
    public final TextureLoader texture;
    public final TextureLoader bgTexture;
    public int x;
    public int y;
    public boolean active;
    public int pointerId;
    public boolean pressed;

    public ControlState() {
        active = false;
        pointerId = -1;
        pressed = false;
        texture = new TextureLoader();
        bgTexture = new TextureLoader();
    }
}
