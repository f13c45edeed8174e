/*
 * Holds the virtual stick: textures, layout set by loadTextures, and a knobOffset in [-1, 1] that
 * advance moves by knobTarget and, while pressed is set, springs back to 0.
 */
package app.game;

public final class StickState
{
    public final TextureLoader stickTexture;
    public final TextureLoader stickBgTexture;
    public int pointerId;
    public int centerX;
    public int centerY;
    public int radius;
    public int size;
    public float knobOffset;
    public float knobTarget;
    public boolean pressed;

    public StickState() {
        pointerId = -1;
        knobOffset = 0.0F;
        knobTarget = 0.0F;
        pressed = false;
        stickTexture = new TextureLoader();
        stickBgTexture = new TextureLoader();
    }
}
