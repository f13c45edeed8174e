/*
 * Draws geometry as shadows with its own shader pair. The constructor compiles and links the
 * shaders, and begin binds the program and sets opaque, depth-tested drawing. draw uploads
 * camera.viewProjection times a model matrix and issues vertexCount triangle vertices. begin must
 * come first, since draw reads the camera it stores. No attribute pointer is set here; begin only
 * looks up the vertex_position location.
 */
package app.game;

import android.app.Activity;
import android.opengl.GLES20;
import android.opengl.Matrix;

import fr.norletia.nightriders.R;

public final class ShadowRenderer
{
    public final int program;
    public final float[] modelMatrix = new float[16];
    public final float[] mvpMatrix = new float[16];
    public int mvpLocation;
    public int vertexPositionLocation;
    public int vertexCount = 0;
    public Camera camera = null;

    public ShadowRenderer(Activity activity) {
        String vertexShader = GameConfig.readRawResource(activity, R.raw.vshader_shadow);
        String fragmentShader = GameConfig.readRawResource(activity, R.raw.fshader_shadow);
        int vs = GameConfig.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        int fs = GameConfig.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        program = GameConfig.linkProgram(vs, fs);
    }

    public final void begin(Camera camera) {
        this.camera = camera;
        GLES20.glUseProgram(program);
        mvpLocation = GLES20.glGetUniformLocation(program, "modelviewprojection_matrix");
        vertexPositionLocation = GLES20.glGetAttribLocation(program, "vertex_position");
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        // LEQUAL lets fragments at the same depth as what is already drawn pass.
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        GLES20.glDepthMask(true);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
    }

    public final void draw(float[] src)
    {
	Matrix.setIdentityM(mvpMatrix, 0);
	for (int i=0; i<16; i++) modelMatrix[i] = src[i];
	Matrix.multiplyMM(mvpMatrix, 0, camera.viewProjection, 0, modelMatrix, 0);
	GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
	// vertexCount starts at 0, so nothing is drawn until a caller sets it.
	GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
    }
}
