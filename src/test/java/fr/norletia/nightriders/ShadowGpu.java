package fr.norletia.nightriders;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Stand-in for the device's GPU driver under Robolectric, whose own GLES20 stand-in leaves every
 * query at 0: it reports a texture size limit, as every OpenGL ES 2 device does.
 */
@Implements(GLES20.class)
public class ShadowGpu extends ShadowGLES20 {
    /**
     * Only the texture size query is answered; any other name leaves params as the caller filled
     * it.
     */
    @Implementation
    protected static void glGetIntegerv(int name, int[] params, int offset) {
        if (name == GLES20.GL_MAX_TEXTURE_SIZE) {
            params[offset] = 2048;
        }
    }
}
