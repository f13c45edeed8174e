/*
 * Builds a flat, upward-facing ground made of 32 strips as client-side vertex arrays, and draws it
 * with a lit shader whose fragment stage depends on the shadow count. The constructor fills the
 * position, texture-coordinate and normal arrays, copies them into direct buffers and links the
 * program. At draw time, bindVertices picks one of two position buffers, bindTextures binds the
 * floor, wall and shadow textures, and draw builds the model and light matrices from the assigned
 * scene and an EntryBuffer before drawing 192 vertices.
 */
package app.game;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class TerrainMesh {
    public final int programId;
    /**
     * Both position buffers start with identical data; bindVertices chooses between them by pass.
     */
    public final FloatBuffer vertexBuffer;
    public final FloatBuffer shadowVertexBuffer;
    public final FloatBuffer normalBuffer;
    public final FloatBuffer uvBuffer;
    public int positionAttrib;

    public int texCoordAttrib;

    public int textureUniform;

    public int mvpUniform;

    public int modelviewUniform2;

    public int viewProjectionUniform;

    public int normalAttrib;

    public int opacityUniform;

    public int shadowTextureUniform;

    /**
     * Null when shadowCount is 0; loops over it stop at shadowCount, so it is not touched in that
     * case.
     */
    public int[] shadowSamplerUniforms;

    public int[] lightPosUniforms;

    public int[] lightMvpUniforms;

    public int minDiffUniform;

    public int maxDiffUniform;

    public int specMaxUniform;

    public int fogMulUniform;

    public int fogRUniform;

    public int fogGUniform;

    public int fogBUniform;

    public int fromY;

    public final int shadowCount;

    public final int lightCount;
    public float[][] lightMatrices;
    public final float[] modelMatrix;
    public final float[] viewMatrix;
    public final float[] vertexData;
    public final float[] initialVertices;
    public final float[] normalData;
    public final float[] uvData;
    public final float[] viewProjection;
    /**
     * Must be assigned before draw, which reads its viewProjection and viewMatrix; the constructor
     * leaves it null.
     */
    public Camera scene;

    public TerrainMesh(int shadowCount) {
        this.lightPosUniforms = null;
        this.shadowSamplerUniforms = null;
        this.lightMvpUniforms = null;
        this.lightMatrices = null;
        this.scene = null;
        this.modelMatrix = new float[16];
        this.viewMatrix = new float[16];
        this.vertexData = new float[576]; // 192 vertices * 3
        this.initialVertices = new float[576];
        this.normalData = new float[576];
        this.uvData = new float[384]; // 192 vertices * 2
        this.viewProjection = new float[16];

        // Each strip is a quad split into two triangles: 6 vertices, or 18 floats starting at
        // i*18. It spans x from -0.5 to 0.5 and a z slice of 0.5/32 = 0.015625, so strip 0 covers
        // z -0.5 to -0.484375.
        for (int i = 0; i < 32; ++i) {
            float[] verts = this.vertexData;
            int idx = i * 18;

            // First triangle of the strip
            verts[idx] = 0.5f;
            verts[idx + 1] = 0.0f;
            verts[idx + 2] = (i + 1) * (0.5f / 32) - 0.5f;
            verts[idx + 3] = 0.5f;
            verts[idx + 4] = 0.0f;
            verts[idx + 5] = i * (0.5f / 32) - 0.5f;
            verts[idx + 6] = -0.5f;
            verts[idx + 7] = 0.0f;
            verts[idx + 8] = i * (0.5f / 32) - 0.5f;

            // Second triangle of the strip
            verts[idx + 9] = -0.5f;
            verts[idx + 10] = 0.0f;
            verts[idx + 11] = i * (0.5f / 32) - 0.5f;
            verts[idx + 12] = -0.5f;
            verts[idx + 13] = 0.0f;
            verts[idx + 14] = (i + 1) * (0.5f / 32) - 0.5f;
            verts[idx + 15] = 0.5f;
            verts[idx + 16] = 0.0f;
            verts[idx + 17] = (i + 1) * (0.5f / 32) - 0.5f;

            // The last strip stops just short of Z=0.0
            if (i == 31) {
                verts[idx + 2] = -0.00078125f;
                verts[idx + 14] = -0.00078125f;
                verts[idx + 17] = -0.00078125f;
            }

            // Setup UVs
            float[] uvs = this.uvData;
            // Each strip maps the whole texture, with u = x + 0.5 and v = 1 on the edge with
            // larger z, so the texture repeats 32 times along z.
            uvs[i * 12] = 1.0f;
            uvs[i * 12 + 1] = 1.0f;
            uvs[i * 12 + 2] = 1.0f;
            uvs[i * 12 + 3] = 0.0f;
            uvs[i * 12 + 4] = 0.0f;
            uvs[i * 12 + 5] = 0.0f;
            uvs[i * 12 + 6] = 0.0f;
            uvs[i * 12 + 7] = 0.0f;
            uvs[i * 12 + 8] = 0.0f;
            uvs[i * 12 + 9] = 1.0f;
            uvs[i * 12 + 10] = 1.0f;
            uvs[i * 12 + 11] = 1.0f;

            // Upward normal for each of the strip's six vertices
            for (int j = 0; j < 6; ++j) {
                float[] norms = this.normalData;
                // Reuses idx, the strip's float offset, because normals share the position layout
                // of three floats per vertex.
                norms[idx + j * 3] = 0.0f;
                norms[idx + j * 3 + 1] = 1.0f;
                norms[idx + j * 3 + 2] = 0.0f;
            }
        }

        // Make copy of initial vertexes
        for (int i = 0; i < this.vertexData.length; ++i) {
            this.initialVertices[i] = this.vertexData[i];
        }

        // GLES20 vertex pointers need direct buffers in native byte order; at four bytes per
        // float, the positions take 2304 bytes.
        ByteBuffer vb = ByteBuffer.allocateDirect(this.vertexData.length * 4);
        vb.order(ByteOrder.nativeOrder());
        this.vertexBuffer = vb.asFloatBuffer();
        // put advances the buffer position to the end, so the position is reset to 0 next;
        // otherwise GL would start reading past the data.
        this.vertexBuffer.put(this.vertexData);
        ((Buffer) this.vertexBuffer).position(0);

        ByteBuffer svb = ByteBuffer.allocateDirect(this.vertexData.length * 4);
        svb.order(ByteOrder.nativeOrder());
        this.shadowVertexBuffer = svb.asFloatBuffer();
        this.shadowVertexBuffer.put(this.vertexData);
        ((Buffer) this.shadowVertexBuffer).position(0);

        ByteBuffer uvb = ByteBuffer.allocateDirect(this.uvData.length * 4);
        uvb.order(ByteOrder.nativeOrder());
        this.uvBuffer = uvb.asFloatBuffer();
        this.uvBuffer.put(this.uvData);
        ((Buffer) this.uvBuffer).position(0);

        ByteBuffer nb = ByteBuffer.allocateDirect(this.normalData.length * 4);
        nb.order(ByteOrder.nativeOrder());
        this.normalBuffer = nb.asFloatBuffer();
        this.normalBuffer.put(this.normalData);
        ((Buffer) this.normalBuffer).position(0);

        this.lightCount = 1;
        this.shadowCount = shadowCount;
        this.lightPosUniforms = new int[1];
        this.lightMvpUniforms = new int[1];
        this.lightMatrices = new float[1][16];
        if (shadowCount > 0) {
            this.shadowSamplerUniforms = new int[shadowCount];
        }

        // Linking program
        String vshader = GameConfig.buildVertexShader();
        // Uses the same vertex shader as LightingProgram, but passes 3 instead of 2 as the
        // fragment builder's second argument.
        String fshader = GameConfig.buildFragmentShader(shadowCount, 3);
        int vsIdx = GameConfig.compileShader(GLES20.GL_VERTEX_SHADER, vshader);
        int fsIdx = GameConfig.compileShader(GLES20.GL_FRAGMENT_SHADER, fshader);
        this.programId = GameConfig.linkProgram(vsIdx, fsIdx);
    }

    /**
     * Pass 1 points positions at vertexBuffer and pass 2 at shadowVertexBuffer; any other value
     * only enables the attribute and keeps the pointer from an earlier call.
     */
    public void bindVertices(int pass) {
        int progId = this.programId;
        this.positionAttrib = GLES20.glGetAttribLocation(progId, "vertex_position");
        GLES20.glEnableVertexAttribArray(this.positionAttrib);
        
        if (pass == 1) {
            GLES20.glVertexAttribPointer(this.positionAttrib, 3, GLES20.GL_FLOAT, false, 12, this.vertexBuffer);
        } else if (pass == 2) {
            GLES20.glVertexAttribPointer(this.positionAttrib, 3, GLES20.GL_FLOAT, false, 12, this.shadowVertexBuffer);
        }
    }

    /**
     * Unit 0 holds the floor texture, unit 1 holds the wall texture through shadowTextureUniform,
     * and shadow i sits on unit i+2, so two shadows use units 2 and 3. This method only reads the
     * stored uniform locations, so they must already be set.
     */
    public void bindTextures(int activeFloor, int activeWall, EntryBuffer entryBuffer) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, activeFloor);
        GLES20.glUniform1i(this.textureUniform, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, activeWall);
        GLES20.glUniform1i(this.shadowTextureUniform, 1);

        for (int i = 0; i < this.shadowCount; ++i) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, entryBuffer.indices[i]);
            GLES20.glUniform1i(this.shadowSamplerUniforms[i], i + 2);
        }
    }

    /**
     * model = translate(0, z, 0) * scale(scale, 1, 256), so the parameter z moves the mesh along
     * y. With scale 10, the mesh covers x -5 to 5 and z -128 to -0.2.
     */
    public void draw(float z, float scale, EntryBuffer entryBuffer) {
        float[] matrix = this.modelMatrix;
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, 0.0f, z, 0.0f);
        Matrix.scaleM(matrix, 0, scale, 1.0f, 256.0f);

        // temp, the viewMatrix field, receives scene viewProjection * model; vp, the
        // viewProjection field, receives scene viewMatrix * model.
        float[] temp = this.viewMatrix;
        Matrix.multiplyMM(temp, 0, this.scene.viewProjection, 0, matrix, 0);
        float[] view = this.scene.viewMatrix;
        float[] vp = this.viewProjection;
        Matrix.multiplyMM(vp, 0, view, 0, matrix, 0);

        // lightCount is fixed at 1, so entryBuffer must hold at least one entry, which supplies
        // the light-space transform and eye position.
        for (int i = 0; i < this.lightCount; ++i) {
            float[] mat = this.lightMatrices[i];
            Matrix.multiplyMM(mat, 0, entryBuffer.entries[i].viewProjection, 0, matrix, 0);
            GLES20.glUniformMatrix4fv(this.lightMvpUniforms[i], 1, false, mat, 0);
            GLES20.glUniform3f(this.lightPosUniforms[i], 
                entryBuffer.entries[i].eye.x,
                entryBuffer.entries[i].eye.y,
                entryBuffer.entries[i].eye.z);
        }

        // mvpUniform receives the camera view matrix alone, viewProjectionUniform receives view *
        // model, and modelviewUniform2 receives viewProjection * model.
        GLES20.glUniformMatrix4fv(this.mvpUniform, 1, false, this.scene.viewMatrix, 0);
        GLES20.glUniformMatrix4fv(this.viewProjectionUniform, 1, false, vp, 0);
        GLES20.glUniformMatrix4fv(this.modelviewUniform2, 1, false, temp, 0);
        // 192 is 32 strips times 6 vertices, so this count must change if the constructor's strip
        // count changes.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 192);
    }
}
