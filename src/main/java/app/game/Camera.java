/*
 * Builds a fixed perspective projection from the screen's aspect ratio once, at construction.
 * lookAt then stores the eye, target and up vector, rebuilds the view matrix and multiplies it
 * into viewProjection. viewProjection holds only zeros until lookAt has run at least once.
 */
package app.game;

import android.opengl.Matrix;

/**
 * Perspective camera with a look-at view transform.
 */
public final class Camera {
        
    public final Vec3 eye = new Vec3();
    public final Vec3 target = new Vec3();
    public final Vec3 up = new Vec3();
    public final float[] viewMatrix = new float[16];
    public final float[] projectionMatrix = new float[16];
    public final float[] viewProjection = new float[16];
    
    public Camera() {
        // The width is cast to float before dividing so the ratio is not truncated. screenHeight
        // must be nonzero, or the aspect becomes infinite or NaN.
        final float aspect = (float)GameConfig.screenWidth/GameConfig.screenHeight;
        
        //--- Set up perspective projection, 60 degrees vertical field of view
        double fovY = 60.0F;
        // degrees to radians, halved
        float f = 1.0F / (float) Math.tan(fovY * 0.008726646259971648);

        // The layout is column-major, as android.opengl.Matrix expects. With fovY 60, f =
        // 1/tan(30°) ≈ 1.732, so on a 1920x1080 screen (aspect ≈ 1.778) element 0 is about 0.974.
        this.projectionMatrix[0] = f / aspect;
        this.projectionMatrix[1] = 0.0F;
        this.projectionMatrix[2] = 0.0F;
        this.projectionMatrix[3] = 0.0F;
        this.projectionMatrix[4] = 0.0F;
        this.projectionMatrix[5] = f;
        this.projectionMatrix[6] = 0.0F;
        this.projectionMatrix[7] = 0.0F;
        this.projectionMatrix[8] = 0.0F;
        this.projectionMatrix[9] = 0.0F;
        this.projectionMatrix[10] = -1.0039139F;
        // Element 11 copies the eye-space -z into w, which gives the perspective divide; that is
        // why element 15 is zero.
        this.projectionMatrix[11] = -1.0F;
        this.projectionMatrix[12] = 0.0F;
        this.projectionMatrix[13] = 0.0F;
        this.projectionMatrix[14] = -2.0039139F;
        this.projectionMatrix[15] = 0.0F;
    }
    
    /**
     * The up vector's x is always forced to 0, so only an up direction in the y/z plane can be
     * given.
     */
    public final void lookAt(float eX, float eY, float eZ, float cX, float cY, float cZ, float uY, float uZ) {
        this.eye.x = eX;
        this.eye.y = eY;
        this.eye.z = eZ;
        this.target.x = cX;
        this.target.y = cY;
        this.target.z = cZ;
        this.up.x = 0.0F;
        this.up.y = uY;
        this.up.z = uZ;

        Matrix.setLookAtM(this.viewMatrix, 0,
                this.eye.x, this.eye.y, this.eye.z,
                this.target.x, this.target.y, this.target.z,
                0.0f, this.up.y, this.up.z);

        // Projection times view, in that order, so points go to eye space first and are then
        // projected.
        Matrix.multiplyMM(this.viewProjection, 0, this.projectionMatrix, 0, this.viewMatrix, 0);
    }
}
