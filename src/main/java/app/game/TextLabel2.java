/*
 * Draws a text string as a textured sprite. render lays the text out on a bitmap, uploads it as a
 * GL texture and then draws that texture, offset and faded by anim. The texture is rebuilt only
 * when text differs from lastText, so a change of colour, width, scale or alignment shows only
 * after the next change of text. width must be positive before the first render of new text, since
 * it sizes the bitmap.
 */
package app.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/** Text label rendered into a GL texture. **/

public final class TextLabel2 {
    // Last rendered text; the texture is rebuilt when text differs
    public String lastText;
    public String text;
    // Position
    public int x;
    public int y;
    // Appearance animation
    public FadeAnimator anim;
    public boolean visible;

    /**
     * Holds the GL texture; its id is replaced on each rebuild.
     */
    public final TextureLoader texture;
    // Bitmap width and text layout settings
    public int width;
    public int scaleMode;
    public float textScale;
    public int lineScale;
    public int align;
    // Text color as 0-255 components
    public int colorR;
    public int colorG;
    public int colorB;

    public TextLabel2() {
        text = "";
        x = 0;
        y = 0;
        anim = null;
        visible = false;
        texture = new TextureLoader();
        scaleMode = 1;
        textScale = 1.0f;
        lineScale = 1;
        applyNormalColor();
        lastText = "";
        anim = new FadeAnimator();
    }

    public final void render(int tX, int tY) {
        if (!text.equals("")) {
            // Empty text was already skipped, so a new string replaces the texture here; the old
            // one is released first.
            if (!lastText.equals(text) && (text != "")) {
                lastText = text;
                texture.release();
                Bitmap bitmap = Bitmap.createBitmap(width, textHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                bitmap.eraseColor(0);
                TextPaint paint = new TextPaint();
                paint.setTextSize(GameConfig.fontSize * textScale);
                paint.setAntiAlias(true);
                paint.setARGB(255, colorR, colorG, colorB);
                Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
                // Only 3 and 4 change alignment; any other value, such as the 2 MenuController
                // sets, keeps normal alignment.
                if (align == 3) {
                    alignment = Layout.Alignment.ALIGN_OPPOSITE;
                } else if (align == 4) {
                    alignment = Layout.Alignment.ALIGN_CENTER;
                }
                new StaticLayout(text, paint, width, alignment, 1.0f, 0.0f, false).draw(canvas);
                // The id comes from a counter shared in GameConfig and is then bumped, so each
                // rebuild takes a fresh id.
                int i = GameConfig.nextTextureId;
                texture.textureId = i;
                GameConfig.nextTextureId = i + 1;
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, i);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
                bitmap.recycle();
            }
            int i2 = 0;
            if (visible) {
                // The offset is alpha times height minus height, e.g. height 40 gives -40 at alpha
                // 0, -20 at 0.5 and 0 at 1; hidden labels get no offset.
                i2 = (int) (anim.alpha * textHeight() - textHeight());
            }
            GameConfig.spriteRenderer.enable(true);
            GameConfig.spriteRenderer.bindTexture(texture.textureId);
            GameConfig.spriteRenderer.draw(x + tX, y + i2 + tY, width,
                textHeight(), anim.alpha);
            GameConfig.spriteRenderer.disableVertexArray();
        }
    }

    /**
     * Height is glyphSize scaled by textScale and lineScale, and 0 for empty text.
     */
    public final int textHeight() {
        if (text.equals("")) {
            return 0;
        }
        // e.g. glyphSize 32, textScale 1.5 and lineScale 2 give 96; the cast truncates.
        return (int) (GameConfig.glyphSize * textScale * lineScale);
    }

    public final void setVisible(boolean visible) {
        // The animation restarts on every call, whether showing or hiding.
        anim.start(1, 0.25f, 0.125f);
        this.visible = visible;
    }

    public final void applySelectedColor() {
        // Components from 0 to 1 become 0 to 255 with truncation, e.g. 0.5 gives 127.
        colorR = (int)(GameConfig.white[0] * 255.0f);
        colorG = (int)(GameConfig.white[1] * 255.0f);
        colorB = (int)(GameConfig.white[2] * 255.0f);
    }

    public final void applyNormalColor() {
        colorR = (int) (GameConfig.lightGrey[0] * 255.0f);
        colorG = (int) (GameConfig.lightGrey[1] * 255.0f);
        colorB = (int) (GameConfig.lightGrey[2] * 255.0f);
    }

    public final void applyHighlightColor() {
        colorR = (int) (GameConfig.lightBlue[0] * 255.0f);
        colorG = (int) (GameConfig.lightBlue[1] * 255.0f);
        colorB = (int) (GameConfig.lightBlue[2] * 255.0f);
    }
}
