/*
 * Builds and drives a lit, textured shader program with one light and a chosen number of shadow
 * textures. The constructor generates and links shaders for that shadow count. bind makes the
 * program current, stores the camera, caches every location and sets opaque, depth-tested,
 * back-face-culled state. setVertexBuffers and bindTextures supply geometry and samplers, and draw
 * builds the per-object matrices from the stored camera and the light entries, then issues the
 * draw. bind must run first, because the other methods read the locations and camera it stores.
 */
package app.game;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;

public final class LightingProgram {
    public final int programId;
    public int textureUniform;
    public int mvpUniform;
    public int modelviewUniform;
    public int viewUniform;
    public int opacityUniform;
    public int positionAttrib;
    public int normalAttrib;
    public int textureCoordAttrib;

    /**
     * These arrays are sized for exactly one light, and the loops in bind and draw run once to
     * match.
     */
    public final int[] lightColorUniforms;
    /**
     * Stays null when shadowCount is zero; every loop over it is bounded by shadowCount, so it is
     * never read in that case.
     */
    public int[] shadowSamplerUniforms;
    public final int[] lightMvpUniforms;

    public float[][] lightMatrices = null;
    public final float[] cameraMatrix = new float[16];
    public final float[] modelMatrix = new float[16];
    public final float[] mvpMatrix = new float[16];
    public final int shadowCount;
    public int vertexCount = 0;
    public int minDiffUniform;
    public int maxDiffUniform;
    public int specMaxUniform;
    public int fogMulUniform;
    public int fogRUniform;
    public int fogGUniform;
    public int fogBUniform;
    public Camera scene = null;

    public LightingProgram(int shadowCount) {
        this.shadowSamplerUniforms = null;
        this.shadowCount = shadowCount;
        this.lightColorUniforms = new int[1];
        this.lightMvpUniforms = new int[1];
        this.lightMatrices = new float[1][16];
        if (shadowCount > 0) {
            this.shadowSamplerUniforms = new int[shadowCount];
        }

        String vshader = GameConfig.buildVertexShader();
        // The fragment source depends on the shadow count, so each instance compiles and links its
        // own program.
        String fshader = GameConfig.buildFragmentShader(shadowCount, 2);
        int vsIdx = GameConfig.compileShader(GLES20.GL_VERTEX_SHADER, vshader);
        int fsIdx = GameConfig.compileShader(GLES20.GL_FRAGMENT_SHADER, fshader);
        this.programId = GameConfig.linkProgram(vsIdx, fsIdx);
    }

    /**
     * Locations are queried again on every call and overwrite the cached fields; a name missing
     * from the linked shader yields -1.
     */
    public void bind(Camera camera) {
        this.scene = camera;
        int progId = this.programId;
        GLES20.glUseProgram(progId);
        
        this.textureUniform = GLES20.glGetUniformLocation(progId, "sampler_texture_1");
        this.mvpUniform = GLES20.glGetUniformLocation(progId, "modelviewprojection_matrix");
        this.modelviewUniform = GLES20.glGetUniformLocation(progId, "modelview_matrix");
        this.viewUniform = GLES20.glGetUniformLocation(progId, "view_matrix");
        this.opacityUniform = GLES20.glGetUniformLocation(progId, "opacity");
        
        this.positionAttrib = GLES20.glGetAttribLocation(progId, "vertex_position");
        this.normalAttrib = GLES20.glGetAttribLocation(progId, "normal");
        this.textureCoordAttrib = GLES20.glGetAttribLocation(progId, "texture_coordinate");
        
        for (int i = 0; i < 1; i++) {
            // Uniform names are 1-based, so index 0 maps to light_mvp_matrix_1 and in_light_1.
            this.lightMvpUniforms[i] = GLES20.glGetUniformLocation(progId, "light_mvp_matrix_" + (i + 1));
            this.lightColorUniforms[i] = GLES20.glGetUniformLocation(progId, "in_light_" + (i + 1));
        }

        for (int i = 0; i < this.shadowCount; i++) {
            this.shadowSamplerUniforms[i] = GLES20.glGetUniformLocation(progId, "sampler_texture_shadow_" + (i + 1));
        }
        
        // These locations are only stored in public fields; no method here assigns values to them.
        this.minDiffUniform = GLES20.glGetUniformLocation(progId, "min_diff");
        this.maxDiffUniform = GLES20.glGetUniformLocation(progId, "max_diff");
        this.specMaxUniform = GLES20.glGetUniformLocation(progId, "spec_max");
        this.fogMulUniform = GLES20.glGetUniformLocation(progId, "fog_mul");
        this.fogRUniform = GLES20.glGetUniformLocation(progId, "fog_r");
        this.fogGUniform = GLES20.glGetUniformLocation(progId, "fog_g");
        this.fogBUniform = GLES20.glGetUniformLocation(progId, "fog_b");
        
        // Opaque pass: blending is off and depth writes are on, and LEQUAL lets a fragment at
        // equal depth replace one drawn earlier.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        GLES20.glDepthMask(true);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_BACK);
    }

    /**
     * Records the vertex count used by draw and points each attribute at its client-side buffer:
     * positions and normals as three floats (12-byte stride), texture coordinates as two floats
     * (8-byte stride). The buffers are read at draw time, so they must stay unchanged until then.
     */
    public void setVertexBuffers(int vertexCount, FloatBuffer vertexBuffer, FloatBuffer uvBuffer, FloatBuffer normalBuffer) {
        this.vertexCount = vertexCount;
        
        GLES20.glVertexAttribPointer(this.positionAttrib, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
        GLES20.glEnableVertexAttribArray(this.positionAttrib);
        
        GLES20.glVertexAttribPointer(this.textureCoordAttrib, 2, GLES20.GL_FLOAT, false, 8, uvBuffer);
        GLES20.glEnableVertexAttribArray(this.textureCoordAttrib);
        
        GLES20.glVertexAttribPointer(this.normalAttrib, 3, GLES20.GL_FLOAT, false, 12, normalBuffer);
        GLES20.glEnableVertexAttribArray(this.normalAttrib);
    }

    /**
     * The diffuse texture goes on unit 0, and shadow texture i goes on unit i+1 from
     * entryBuffer.indices, so two shadows use units 1 and 2. entryBuffer needs at least
     * shadowCount indices.
     */
    public void bindTextures(int textureId, EntryBuffer entryBuffer) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(this.textureUniform, 0);
        
        for (int i = 0; i < this.shadowCount; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, entryBuffer.indices[i]);
            GLES20.glUniform1i(this.shadowSamplerUniforms[i], i + 1);
        }
    }

    /**
     * The caller's model matrix is first copied into a private array, so later changes to the
     * caller's array do not affect the products computed here.
     */
    public void draw(float[] modelMatrix, EntryBuffer entryBuffer) {
        float[] mvp = this.mvpMatrix;
        Matrix.setIdentityM(mvp, 0);
        
        float[] modelview = this.cameraMatrix;
        Matrix.setIdentityM(modelview, 0);
        
        for (int i = 0; i < 16; i++) {
            this.modelMatrix[i] = modelMatrix[i];
        }
        
        // mvp = camera viewProjection * model and modelview = camera viewMatrix * model; both
        // require the scene stored by bind to be non-null.
        Matrix.multiplyMM(mvp, 0, this.scene.viewProjection, 0, this.modelMatrix, 0);
        Matrix.multiplyMM(modelview, 0, this.scene.viewMatrix, 0, this.modelMatrix, 0);
        
        for (int i = 0; i < 1; i++) {
            float[] lightMat = this.lightMatrices[i];
            // For each light, the light-space transform is the entry's viewProjection * model, and
            // the entry's eye position is sent as the light uniform.
            Matrix.multiplyMM(lightMat, 0, entryBuffer.entries[i].viewProjection, 0, this.modelMatrix, 0);
            GLES20.glUniformMatrix4fv(this.lightMvpUniforms[i], 1, false, lightMat, 0);
            GLES20.glUniform3f(this.lightColorUniforms[i], entryBuffer.entries[i].eye.x, entryBuffer.entries[i].eye.y, entryBuffer.entries[i].eye.z);
        }
        
        GLES20.glUniformMatrix4fv(this.viewUniform, 1, false, this.scene.viewMatrix, 0);
        GLES20.glUniformMatrix4fv(this.modelviewUniform, 1, false, modelview, 0);
        GLES20.glUniformMatrix4fv(this.mvpUniform, 1, false, mvp, 0);
        // Draws vertexCount vertices without indices from the buffers set by setVertexBuffers,
        // taking three vertices per triangle.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, this.vertexCount);
    }
}
