/*
 * Draws textured screen-space quads with the sprite shader pair, using buffers and matrices
 * inherited from LightParams. enable binds the program, wires the position and texture coordinate
 * arrays and looks up uniform locations, so it must precede bindTexture and drawQuad. drawQuad
 * then builds a matrix for each quad and sets opacity and UV window uniforms before each draw.
 * Depth testing and culling are off, and blending is chosen by the caller.
 */
package app.game;

import android.app.Activity;
import android.opengl.GLES20;
import android.opengl.Matrix;

import fr.norletia.nightriders.R;

public final class SpriteRenderer extends LightParams
{
    public int samplerLocation;
    public int texCoordLocation;
    public int transULocation;
    public int transVLocation;
    public int ratioULocation;
    public int ratioVLocation;

    public SpriteRenderer(Activity activity) {
        String vertexShader = GameConfig.readRawResource(activity, R.raw.vshader_sprite);
        String fragmentShader = GameConfig.readRawResource(activity, R.raw.fshader_sprite);

        int vs = GameConfig.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        int fs = GameConfig.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        programId = GameConfig.linkProgram(vs, fs);
    }

    public final void enable(boolean blend)
    {
	GLES20.glUseProgram(programId);

	positionAttrib = GLES20.glGetAttribLocation(programId, "vertex_position");
	GLES20.glEnableVertexAttribArray(positionAttrib);
	GLES20.glVertexAttribPointer(positionAttrib, 3, GLES20.GL_FLOAT, false, 3 * 4, vertexBuffer);

	samplerLocation = GLES20.glGetUniformLocation(programId, "sampler_texture_1");

	texCoordLocation = GLES20.glGetAttribLocation(programId, "texture_coordinate");
	GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 2 * 4, uvBuffer);
	GLES20.glEnableVertexAttribArray(texCoordLocation);

	mvpUniform = GLES20.glGetUniformLocation(programId, "modelviewprojection_matrix");
	opacityUniform = GLES20.glGetUniformLocation(programId, "opacity");

	transULocation = GLES20.glGetUniformLocation(programId, "trans_u");
	transVLocation = GLES20.glGetUniformLocation(programId, "trans_v");
	ratioULocation = GLES20.glGetUniformLocation(programId, "ratio_u");
	ratioVLocation = GLES20.glGetUniformLocation(programId, "ratio_v");
	if (blend) GLES20.glEnable(GLES20.GL_BLEND);
	else GLES20.glDisable(GLES20.GL_BLEND);
	GLES20.glDisable(GLES20.GL_DEPTH_TEST);
	GLES20.glDisable(GLES20.GL_CULL_FACE);
    }

    public final void draw(int x, int y, int w, int h, float opacity)
    {
	// Offsets of 0 and ratios of 1 select the whole texture.
	drawQuad(x, y, w, h, opacity, 0, 0, 1, 1);
    }

    public final void drawQuad(int x, int y, int w, int h, float opacity, float tru, float trv, float ru, float rv)
    {
	// Nearly transparent quads are skipped before any uniform is set.
	if (opacity<0.01f) return;

	float verticesMatrix[] = modelMatrix;
	Matrix.setIdentityM(verticesMatrix, 0);

	float mvpMatrix[] = this.mvpMatrix;
	Matrix.setIdentityM(mvpMatrix, 0);

	// The inherited offsetX and offsetY shift every quad this renderer draws.
	x += offsetX;
	y += offsetY;

	// The quad is moved to the rectangle's centre and scaled to its size: x 10, y 20, w 100, h 50
	// give a translation of 60, 45 and a scale of 100, 50. Dividing by 2.0f keeps half pixels, so
	// w 5 centres at x + 2.5.
	Matrix.translateM(verticesMatrix, 0, x + w/2.0f, y + h/2.0f/1.0f, 0);
	Matrix.scaleM(verticesMatrix, 0, w, h*1.0f, 1);

	Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, verticesMatrix, 0);

	GLES20.glUniformMatrix4fv(mvpUniform, 1, false, mvpMatrix, 0);
	GLES20.glUniform1f(opacityUniform, opacity);

	GLES20.glUniform1f(transULocation, tru);
	GLES20.glUniform1f(transVLocation, trv);
	GLES20.glUniform1f(ratioULocation, ru);
	GLES20.glUniform1f(ratioVLocation, rv);

	GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexData.length, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
    }

    public final void disableVertexArray()
    {
	GLES20.glDisableVertexAttribArray(positionAttrib);
    }

    public final void bindTexture(int handle)
    {
	GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle);
	// Unit 0 is chosen explicitly because TextRenderer.drawText leaves unit 1 active.
	GLES20.glUniform1i(samplerLocation, 0);
    }
}
