package app.game;

public final class TextLabel {
    public String text = "";
    public float red;
    public float green;
    public float blue;
    public final FadeAnimator fade = new FadeAnimator();
    public boolean visible = false;

    /**
     * Text and colour update on every call. The fade-in restarts only when the label goes from
     * hidden to visible, so calling this every frame does not restart the animation.
     */
    public void show(String s, float red, float green, float blue, float delaySeconds) {
        this.text = s;
        this.red = red;
        this.green = green;
        this.blue = blue;
        
        if (!this.visible) {
            this.visible = true;
            this.fade.start(1, 0.25f, delaySeconds);
        }
    }

    /**
     * Does nothing if the label is already hidden, so a fade-out in progress is not restarted.
     */
    public void hide(float delaySeconds) {
        if (this.visible) {
            this.visible = false;
            this.fade.start(2, 0.25f, delaySeconds);
        }
    }

    /**
     * Draws nothing once the fade has fully run out (alpha 0).
     */
    public void draw(int line, float charSize) {
        if (this.fade.alpha > 0.0f) {
            float alpha = this.fade.alpha;
            // The label is shifted by up to one line height while it fades
            int lineHeight = GameConfig.glyphSize;
            // The vertical position is line*lineHeight - lineHeight*(1 - alpha). With lineHeight
            // 20 and alpha 0.5 that is line*20 - 10; at full alpha it is exactly line*lineHeight.
            TextRenderer.drawText(this.text, GameConfig.marginX, line * lineHeight + (int) (lineHeight * alpha) - lineHeight + GameConfig.marginY, GameConfig.viewWidth - GameConfig.marginX * 2, charSize, 4, this.red, this.green, this.blue, alpha);
        }
    }
}
