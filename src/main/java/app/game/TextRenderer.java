/*
 * Draws strings one square glyph quad at a time from a font atlas texture and a mask texture,
 * tinted by r, g and b and faded by alpha. drawText is static and works through
 * GameConfig.textRenderer, so that instance must be built, and fontAtlas and fontMask loaded,
 * before any text is drawn. Each call sets up the program, arrays, textures and blend state
 * itself, then picks the atlas cell for each character, places its quad and draws it. Align 4
 * centres the text in maxWidth, 3 right-aligns it, and any other value starts it at x.
 */
package app.game;

import android.app.Activity;
import android.opengl.GLES20;
import android.opengl.Matrix;

import fr.norletia.nightriders.R;

/**
 * Reuses the sprite vertex shader and pairs it with a text fragment shader; drawText fills in the
 * location fields on every call.
 */
public final class TextRenderer extends LightParams
{
    public int opacityLocation;
    public int transULocation;
    public int transVLocation;
    public int ratioULocation;
    public int ratioVLocation;
    public int samplerLocation;
    public int texCoordLocation;
    public int positionLocation;
    public int mvpLocation;
    public int sampler2Location;
    public int uvNormalisationLocation;
    public int redLocation;
    public int greenLocation;
    public int blueLocation;

    public TextRenderer(Activity activity) {
        String vertexShader = GameConfig.readRawResource(activity, R.raw.vshader_sprite);
        String fragmentShader = GameConfig.readRawResource(activity, R.raw.fshader_txt);
        int vs = GameConfig.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        int fs = GameConfig.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        programId = GameConfig.linkProgram(vs, fs);
    }

    public static final TextureLoader fontAtlas = new TextureLoader();

    public static final TextureLoader fontMask = new TextureLoader();

    public static void drawText(String text, int x, int y, int maxWidth, float charSize, int align, float r, float g, float b, float alpha) {
        // Text fainter than 0.1 is not drawn at all, and an empty string returns before any GL
        // state changes.
        if (alpha < 0.1F) {
            return;
        }
        int len = text.length();
        if (len <= 0) {
            return;
        }
        int offsetX = 0;
        if (align == 4) {
            offsetX = (int) (charSize * GameConfig.glyphSize);
            // Example: charSize 1, glyphSize 16, five characters and maxWidth 200 give offsetX
            // (200 - 80) / 2 = 60.
            offsetX = (maxWidth - offsetX * len) / 2;
        } else if (align == 3) {
            offsetX = (int) (charSize * GameConfig.glyphSize);
            // charSize 1, glyphSize 16, five characters and maxWidth 200 give 200 - 80 = 120.
            // Glyph width is fixed, so text wider than maxWidth gets a negative offset and starts
            // left of x.
            offsetX = maxWidth - offsetX * len;
        }
        TextRenderer shader = GameConfig.textRenderer;
        GLES20.glUseProgram(shader.programId);
        shader.positionLocation = GLES20.glGetAttribLocation(shader.programId, "vertex_position");
        GLES20.glEnableVertexAttribArray(shader.positionLocation);
        GLES20.glVertexAttribPointer(shader.positionLocation, 3, GLES20.GL_FLOAT, false, 12, shader.vertexBuffer);
        shader.samplerLocation = GLES20.glGetUniformLocation(shader.programId, "sampler_texture_1");
        shader.sampler2Location = GLES20.glGetUniformLocation(shader.programId, "sampler_texture_2");
        shader.texCoordLocation = GLES20.glGetAttribLocation(shader.programId, "texture_coordinate");
        GLES20.glVertexAttribPointer(shader.texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, shader.uvBuffer);
        GLES20.glEnableVertexAttribArray(shader.texCoordLocation);
        shader.mvpLocation = GLES20.glGetUniformLocation(shader.programId, "modelviewprojection_matrix");
        shader.opacityLocation = GLES20.glGetUniformLocation(shader.programId, "opacity");
        shader.transULocation = GLES20.glGetUniformLocation(shader.programId, "trans_u");
        shader.transVLocation = GLES20.glGetUniformLocation(shader.programId, "trans_v");
        shader.uvNormalisationLocation = GLES20.glGetUniformLocation(shader.programId, "uv_normalisation");
        shader.redLocation = GLES20.glGetUniformLocation(shader.programId, "r");
        shader.greenLocation = GLES20.glGetUniformLocation(shader.programId, "g");
        shader.blueLocation = GLES20.glGetUniformLocation(shader.programId, "b");
        GLES20.glEnable(GLES20.GL_BLEND);
        // With depth testing off, text is drawn whatever depth values are already in the buffer.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fontAtlas.textureId);
        GLES20.glUniform1i(shader.samplerLocation, 0);
        // The atlas goes on unit 0 and the mask on unit 1, and unit 1 is still the active unit
        // when drawText returns.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fontMask.textureId);
        GLES20.glUniform1i(shader.sampler2Location, 1);
        for (int i = 0; i < len; i++) {
            // the font atlas is a 16x16 grid indexed by character code
            char c = text.charAt(i);
            // Code 37 gives column 5 and row 2, so u is 0.3125 and v is 0.125. Only codes below
            // 256 land inside the grid.
            int col = c % 16;
            int row = c / 16;
            int size = (int) (charSize * GameConfig.glyphSize);
            float gridSize = 16;
            float u = col / gridSize;
            float v = row / gridSize;
            float[] modelMatrix = shader.modelMatrix;
            float[] mvpMatrix = shader.mvpMatrix;
            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.setIdentityM(mvpMatrix, 0);
            // Glyphs are placed edge to edge, each one size wide.
            float glyphX = shader.offsetX + (i * size + (x + offsetX));
            float scale = size;
            float half = scale / 2.0F;
            // The translation is by half a glyph so the unit quad, which is scaled up after, sits
            // with its corner at glyphX.
            Matrix.translateM(modelMatrix, 0, glyphX + half, half + (y + shader.offsetY), 0.0F);
            Matrix.scaleM(modelMatrix, 0, scale, scale, 1.0F);
            Matrix.multiplyMM(mvpMatrix, 0, shader.projectionMatrix, 0, shader.modelMatrix, 0);
            GLES20.glUniformMatrix4fv(shader.mvpLocation, 1, false, mvpMatrix, 0);
            GLES20.glUniform1f(shader.opacityLocation, alpha);
            GLES20.glUniform1f(shader.transULocation, u);
            GLES20.glUniform1f(shader.transVLocation, v);
            GLES20.glUniform1f(shader.uvNormalisationLocation, gridSize);
            GLES20.glUniform1f(shader.redLocation, r);
            GLES20.glUniform1f(shader.greenLocation, g);
            GLES20.glUniform1f(shader.blueLocation, b);
            // One draw call per character, with every uniform set again each time.
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, shader.indexData.length, GLES20.GL_UNSIGNED_SHORT, shader.indexBuffer);
        }
        // Only the position array is disabled; the texture coordinate array stays enabled.
        GLES20.glDisableVertexAttribArray(shader.positionLocation);
    }
}
