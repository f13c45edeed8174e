/*
 * Compiles and links one of two shader pairs chosen by type. A type of 1 selects the sprite vertex
 * shader with the no-alpha sprite fragment shader; any other value, including 0 or a negative
 * number, selects the depth pair. Only the program id is set here, and the remaining state comes
 * from the inherited fields.
 */
package app.game;

import android.app.Activity;
import android.opengl.GLES20;

import fr.norletia.nightriders.R;

public final class SpriteProgram extends LightParams {
    public SpriteProgram(Activity activity, int type) {
        String vshader;
        String fshader;

        switch (type) {
            default:
                vshader = GameConfig.readRawResource(activity, R.raw.vshader_depth);
                fshader = GameConfig.readRawResource(activity, R.raw.fshader_depth);
                break;
            case 1:
                vshader = GameConfig.readRawResource(activity, R.raw.vshader_sprite);
                fshader = GameConfig.readRawResource(activity, R.raw.fshader_sprite_noalpha);
                break;
        }

        int vsIdx = GameConfig.compileShader(GLES20.GL_VERTEX_SHADER, vshader);
        int fsIdx = GameConfig.compileShader(GLES20.GL_FRAGMENT_SHADER, fshader);
        this.programId = GameConfig.linkProgram(vsIdx, fsIdx);
    }
}
