/*
 * Holds the on-screen action button: its two textures, its square on screen, its touch pointer and
 * its held flags, plus a highlight alpha that InputController.advance raises while the button is
 * touched or key-held.
 */
package app.game;

public final class ButtonState
{
    public final TextureLoader buttonTexture;
    public final TextureLoader buttonBgTexture;
    public int pointerId;
    public int buttonX;
    public int buttonY;
    public int buttonSize;
    public boolean active;
    public boolean touched;
    public float alpha;
    public boolean keyHeld;

    public ButtonState() {
        pointerId = -1;
        active = false;
        touched = false;
        alpha = 0.0F;
        keyHeld = false;
        buttonTexture = new TextureLoader();
        buttonBgTexture = new TextureLoader();
    }
}
