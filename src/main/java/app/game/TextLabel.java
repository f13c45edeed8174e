package app.game;

public final class TextLabel {
    public String text = "";
    public float labelX;
    public float labelY;
    public float labelWidth;
    public final FadeAnimator fade = new FadeAnimator();
    public boolean visible = false;

    /**
     * Text and position update on every call. The fade-in restarts only when the label goes from
     * hidden to visible, so calling this every frame does not restart the animation.
     */
    public void show(String s, float x, float y, float width, float timeMs) {
        this.text = s;
        this.labelX = x;
        this.labelY = y;
        this.labelWidth = width;
        
        if (!this.visible) {
            this.visible = true;
            // FadeIn(0.25f, timeMs)
            this.fade.start(1, 0.25f, timeMs);
        }
    }

    /**
     * Does nothing if the label is already hidden, so a fade-out in progress is not restarted.
     */
    public void hide(float timeMs) {
        if (this.visible) {
            this.visible = false;
            // FadeOut(0.25f, timeMs)
            this.fade.start(2, 0.25f, timeMs);
        }
    }

    /**
     * Draws nothing once the fade has fully run out (alpha 0).
     */
    public void draw(int size, float duration) {
        if (this.fade.alpha > 0.0f) {
            float alpha = this.fade.alpha;
            // The label is shifted by up to one line height while it fades
            int lineHeight = GameConfig.glyphSize;
            // The vertical position is size*lineHeight - lineHeight*(1 - alpha). With lineHeight
            // 20 and alpha 0.5 that is size*20 - 10; at full alpha it is exactly size*lineHeight.
            TextRenderer2.drawText(this.text, GameConfig.marginX, size * lineHeight + (int) (lineHeight * alpha) - lineHeight + GameConfig.marginY, GameConfig.viewWidth - GameConfig.marginX * 2, duration, 4, this.labelX, this.labelY, this.labelWidth, alpha);
        }
    }
}
