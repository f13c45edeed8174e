/*
 * Draws solid-colored rectangles with a shader program built from the color shader resources.
 * begin makes the program current, points the position attribute at the inherited vertex buffer,
 * caches the uniform locations and sets the blend state. drawQuad then places the inherited
 * indexed mesh once per call, and end disables the attribute. Calls must come in that order,
 * because drawQuad relies on the program and the locations that begin stores.
 */
package app.game;

import android.app.Activity;
import android.opengl.GLES20;
import android.opengl.Matrix;

import fr.norletia.nightriders.R;

public final class ColorProgram extends LightParams {
    public int colorUniform;

    public ColorProgram(Activity activity) {
        String vshader = GameConfig.readRawResource(activity, R.raw.vshader_color);
        String fshader = GameConfig.readRawResource(activity, R.raw.fshader_color);

        int vsIdx = GameConfig.compileShader(GLES20.GL_VERTEX_SHADER, vshader);
        int fsIdx = GameConfig.compileShader(GLES20.GL_FRAGMENT_SHADER, fshader);
        this.programId = GameConfig.linkProgram(vsIdx, fsIdx);
    }

    /**
     * Both inherited matrices are reset to identity on every call, so no transform carries over
     * from one quad to the next; the result sent to the shader is mvp = projectionMatrix * model.
     */
    public void drawQuad(int x, int y, int width, int height, float[] color, float opacity) {
        float[] modelMat = this.modelMatrix;
        Matrix.setIdentityM(modelMat, 0);
        
        float[] outMatrix = this.mvpMatrix;
        Matrix.setIdentityM(outMatrix, 0);
        
        // The mesh center lands at offset + position + half the size: x 10, width 100 and offsetX
        // 0 give a center x of 60.
        Matrix.translateM(modelMat, 0, this.offsetX + x + (float) width / 2.0f, this.offsetY + y + (float) height / 2.0f, 0.0f);
        Matrix.scaleM(modelMat, 0, (float)width, (float)height, 1.0f);
        Matrix.multiplyMM(outMatrix, 0, this.projectionMatrix, 0, modelMat, 0);
        
        GLES20.glUniform4fv(this.colorUniform, 1, color, 0);
        GLES20.glUniformMatrix4fv(this.mvpUniform, 1, false, outMatrix, 0);
        GLES20.glUniform1f(this.opacityUniform, opacity);
        
        // Draw elements triangles
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, this.indexData.length, GLES20.GL_UNSIGNED_SHORT, this.indexBuffer);
    }

    public void begin() {
        GLES20.glUseProgram(this.programId);
        
        this.positionAttrib = GLES20.glGetAttribLocation(this.programId, "vertex_position");
        GLES20.glEnableVertexAttribArray(this.positionAttrib);
        // Stride 12 is three floats of four bytes each, one position per vertex.
        GLES20.glVertexAttribPointer(this.positionAttrib, 3, GLES20.GL_FLOAT, false, 12, this.vertexBuffer);
        
        this.colorUniform = GLES20.glGetUniformLocation(this.programId, "vertex_color");
        this.mvpUniform = GLES20.glGetUniformLocation(this.programId, "modelviewprojection_matrix");
        this.opacityUniform = GLES20.glGetUniformLocation(this.programId, "opacity");

        GLES20.glEnable(GLES20.GL_BLEND);
        // The source is added unscaled and the destination is kept at one minus the source alpha,
        // which is the blend for premultiplied-alpha colors.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
    }

    public void end() {
        GLES20.glDisableVertexAttribArray(this.positionAttrib);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }
}
