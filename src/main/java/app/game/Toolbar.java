/*
 * Draws a header bar with an optional square image and two text labels. setBounds positions the
 * bar and labels and resets index. advance then loads the image texture, and draw shows nothing
 * until index equals count.
 */
package app.game;

import android.app.Activity;

public final class Toolbar {
    
    public final TextLabel2 titleLabel = new TextLabel2();
    public final TextLabel2 subtitleLabel = new TextLabel2();
    public final TextureLoader effect = new TextureLoader();
    public int delay = 2;
    public int index;
    public int x;
    public int y;
    public int width;
    public int height;
    public int badgeId;
    /**
     * draw and advance treat index equal to count as fully loaded.
     */
    public int count;

    public final void draw() {
        if (index != count)
            return;

        GameConfig.colorProgram.begin();
        // A black quad from the top of the view down to the bar's bottom edge covers whatever is
        // behind it. The bar is then drawn over it.
        GameConfig.colorProgram.drawQuad(0, 0, GameConfig.viewWidth, y+height, GameConfig.black, 1);
        GameConfig.colorProgram.drawQuad(x, y, width, height, GameConfig.darkGrey, 1);
        GameConfig.colorProgram.end();

        if (badgeId>0) {
            GameConfig.spriteRenderer.enable(true);
            GameConfig.spriteRenderer.bindTexture(effect.textureId);
            // The image fills a rowHeight square at the bar's left edge, the space setBounds
            // leaves free before the labels.
            GameConfig.spriteRenderer.draw(x, y, GameConfig.rowHeight, GameConfig.rowHeight, 1);
            GameConfig.spriteRenderer.disableVertexArray();
        }
        
        // Zero offsets, so the labels draw exactly where setBounds placed them.
        titleLabel.render(0, 0);
        subtitleLabel.render(0, 0);
    }

    /**
     * Returns false while loading remains, and true once index reaches count or when count is
     * below 1.
     */
    public final boolean advance(Activity activity) {
        if (index!=count && count>=1) {
            effect.release();
            if (badgeId>0) {
                effect.loadTextureWrapped(activity, badgeId, delay);
            }
            index++;
            if (index!=count) {
                return false;
            }
        }
        return true;
    }

    /**
     * badgeId must be set first, since it decides whether the labels shift right.
     */
    public final void setBounds(int left, int top, int wrapWidth) {
        x = left;
        y = top;
        width = wrapWidth;
        height = GameConfig.rowHeight;
        int offset = 0;
        // The text shifts right by one rowHeight only when a badge occupies the left square.
        if (badgeId>0) {
            offset = GameConfig.rowHeight;
        }
        titleLabel.x = x+offset;
        titleLabel.y = top;
        titleLabel.width = wrapWidth;
        titleLabel.lastText = "";
        // The subtitle sits one glyphSize below the title.
        int textTopNorm = y+GameConfig.glyphSize;
        subtitleLabel.x = x+offset;
        subtitleLabel.y = textTopNorm;
        subtitleLabel.width = wrapWidth;
        subtitleLabel.lastText = "";
        index = 0;
    }
}
