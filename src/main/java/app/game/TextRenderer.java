package app.game;

import android.app.Activity;
import android.opengl.GLES20;

import fr.norletia.nightriders.R;

/**
 * Reuses the sprite vertex shader and pairs it with a text fragment shader; the location fields
 * here are never filled in by this class.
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
}
