/*
 * Compiles and links the screen shader pair used to draw a texture across the window. Only the
 * program id is set here; RenderTarget.presentToScreen looks up texCoordAttrib and samplerUniform
 * and supplies the inherited buffers and matrices.
 */
package app.game;

import android.app.Activity;
import android.opengl.GLES20;

import fr.norletia.nightriders.R;

public final class ScreenProgram extends LightParams {
    public int texCoordAttrib;
    public int samplerUniform;

    public ScreenProgram(Activity activity) {
        String vshader = GameConfig.readRawResource(activity, R.raw.vshader_screen);
        String fshader = GameConfig.readRawResource(activity, R.raw.fshader_screen);

        int vsIdx = GameConfig.compileShader(GLES20.GL_VERTEX_SHADER, vshader);
        int fsIdx = GameConfig.compileShader(GLES20.GL_FRAGMENT_SHADER, fshader);
        this.programId = GameConfig.linkProgram(vsIdx, fsIdx);
    }
}
