/*
 * Manages one offscreen color target plus one extra framebuffer per EntryBuffer entry, all sharing
 * a single depth renderbuffer, and presents the offscreen texture on the default framebuffer.
 * allocate creates the textures and framebuffers at the offscreen size. setSize derives the screen
 * and offscreen orthographic matrices from the window size and the allocated size. Each frame,
 * bindMain or bindCascade selects and clears a target, and presentToScreen draws the main texture
 * across the window through GameConfig.screenProgram. Texture names are handed out from the
 * GameConfig.nextTextureId counter.
 */
package app.game;

import android.opengl.GLES20;
import android.opengl.Matrix;

public final class RenderTarget {
    /**
     * Offscreen size in pixels, set by allocate; viewWidth and viewHeight hold the window size set
     * by setSize.
     */
    public int width;
    public int height;
    public final float[] viewMatrix = new float[16];
    public final float[] projectionMatrix = new float[16];
    public final float[] shadowProjection = new float[16];
    public final float[] viewProjection = new float[16];
    public int textureId = 0;
    public int[] framebufferIds;
    public int[] depthRenderbufferIds;
    public int viewWidth;
    public int viewHeight;
    /**
     * Offscreen corner, -width/2 and -height/2, computed in setSize from the size that allocate
     * stored.
     */
    public int offsetX;
    public int offsetY;
    public int left;
    public int bottom;

    /**
     * Index 0 of framebufferIds serves the main target and index i+1 serves cubeMap entry i, so
     * the array holds capacity + 1 names. Calling allocate again first releases what the previous
     * call made, then replaces it.
     */
    public void allocate(int width, int height, EntryBuffer cubeMap) {
        this.width = width;
        this.height = height;
        // Frees the framebuffers and the depth renderbuffer of an earlier allocate.
        if (this.framebufferIds != null) {
            GLES20.glDeleteFramebuffers(this.framebufferIds.length, this.framebufferIds, 0);
            GLES20.glDeleteRenderbuffers(1, this.depthRenderbufferIds, 0);
        }
        this.framebufferIds = new int[cubeMap.capacity + 1];
        this.depthRenderbufferIds = new int[1];
        
        // glIsTexture is false for name 0, so the first call skips this delete.
        if (GLES20.glIsTexture(this.textureId)) {
            GLES20.glDeleteTextures(1, new int[]{this.textureId}, 0);
            this.textureId = 0;
        }

        GLES20.glGenFramebuffers(cubeMap.capacity + 1, this.framebufferIds, 0);
        
        // Texture names are handed out from a running counter kept in GameConfig.nextTextureId
        this.textureId = GameConfig.nextTextureId;
        // With a counter of 5, the main texture takes name 5 and the counter moves to 6, so the
        // first entry below gets 6.
        GameConfig.nextTextureId = this.textureId + 1;
        
        // Color attachment (0-th entry)
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, this.framebufferIds[0]);
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_RGBA, this.width, this.height);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
        // A null data pointer reserves width x height RGBA storage without uploading pixels;
        // clamp-to-edge wrapping and linear filtering without mipmaps keep the texture usable as a
        // sampler.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, this.width, this.height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

        // Each entry gets a fresh texture with the same size and settings as the main one; with
        // capacity 3 and the counter at 6, the entries get names 6, 7 and 8, and the counter ends
        // at 9.
        for (int i = 0; i < cubeMap.capacity; i++) {
            // Frees the entry's texture from an earlier allocate; GL ignores name 0 on the first.
            GLES20.glDeleteTextures(1, cubeMap.indices, i);
            cubeMap.indices[i] = GameConfig.nextTextureId; // Assign to cubeMap indices
            GameConfig.nextTextureId = cubeMap.indices[i] + 1;
            
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, this.framebufferIds[i + 1]);
            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_RGBA, this.width, this.height);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, cubeMap.indices[i]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, this.width, this.height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        }
        
        // Renderbuffer for depth
        GLES20.glGenRenderbuffers(1, this.depthRenderbufferIds, 0);
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, this.depthRenderbufferIds[0]);
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, this.width, this.height);
    }

    /**
     * Returns to the default framebuffer at the window size and clears it to opaque black; the
     * screen corner and viewProjection are passed to GameConfig.applyProjection.
     */
    public void clearScreen() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, this.viewWidth, this.viewHeight);
        
        GameConfig.applyProjection(this.left, this.bottom, this.viewProjection);
        
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    /**
     * The framebuffer is bound and the viewport set to the offscreen size, then the main texture
     * and the shared depth buffer are attached before the clear, so the clear reaches this
     * target's color and depth.
     */
    public void bindMain() {
        // Bind the color FBO
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebufferIds[0]);
        GLES20.glViewport(0, 0, this.width, this.height);

        GameConfig.applyProjection(this.offsetX, this.offsetY, this.shadowProjection);

        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.textureId, 0);
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, this.depthRenderbufferIds[0]);

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    /**
     * Call this after allocate, because the offscreen projection uses width and height from
     * allocate, and Matrix.orthoM throws when left equals right, as it would with a width of 0.
     * Both projections pass half the height as bottom and minus half as top, so y grows downward
     * from a centered origin.
     */
    public void setSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        
        // Integer division truncates: a width of 801 gives left -400 and right 400.
        this.left = -width / 2;
        this.bottom = -height / 2;
        
        // Screen projection
        Matrix.orthoM(this.projectionMatrix, 0, this.left, width / 2, height / 2, this.bottom, 1.0f, 512.0f);
        
        // The eye sits at z 1 looking down -z with y up, so with near 1 and far 512 the visible
        // depth runs from z 0 to z -511.
        Matrix.setLookAtM(this.viewMatrix, 0, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, -1.0f, 0.0f, 1.0f, 0.0f);
        // viewProjection = screen projection * view. projectionMatrix and viewMatrix are
        // overwritten below, so only this product keeps the screen version.
        Matrix.multiplyMM(this.viewProjection, 0, this.projectionMatrix, 0, this.viewMatrix, 0);
        
        this.offsetX = -this.width / 2;
        this.offsetY = -this.height / 2;
        
        // Shadow projection
        Matrix.orthoM(this.projectionMatrix, 0, this.offsetX, this.width / 2, this.height / 2, this.offsetY, 1.0f, 512.0f);
        
        Matrix.setLookAtM(this.viewMatrix, 0, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, -1.0f, 0.0f, 1.0f, 0.0f);
        // shadowProjection = offscreen projection * view, and projectionMatrix is left holding the
        // offscreen projection.
        Matrix.multiplyMM(this.shadowProjection, 0, this.projectionMatrix, 0, this.viewMatrix, 0);
    }

    /**
     * Targets framebufferIds[index + 1] with texture buffer.indices[index]; index must be below
     * the capacity passed to allocate.
     */
    public void bindCascade(int index, EntryBuffer buffer) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebufferIds[index + 1]);
        GLES20.glViewport(0, 0, this.width, this.height);
        
        GameConfig.applyProjection(this.offsetX, this.offsetY, this.shadowProjection);
        
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, buffer.indices[index], 0);
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, this.depthRenderbufferIds[0]);
        
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    public void presentToScreen() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, this.viewWidth, this.viewHeight);
        
        GameConfig.applyProjection(this.left, this.bottom, this.viewProjection);
        
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Draw the offscreen texture to the screen, letterboxed vertically
        int drawHeight = (this.viewWidth * this.height) / this.width;
        // The texture is fitted to the full window width at its own aspect ratio and centered: a
        // 1080x1920 window with an 800x480 target gives drawHeight 648 and yOffset 636. A taller
        // image gives a negative offset and extends past the window edges.
        int yOffset = (this.viewHeight - drawHeight) / 2;

        ScreenProgram screenProgram = GameConfig.screenProgram;
        GLES20.glUseProgram(screenProgram.programId);
        
        // The screen program's locations are looked up on every present and written back into its
        // fields.
        screenProgram.positionAttrib = GLES20.glGetAttribLocation(screenProgram.programId, "vertex_position");
        GLES20.glEnableVertexAttribArray(screenProgram.positionAttrib);
        GLES20.glVertexAttribPointer(screenProgram.positionAttrib, 3, GLES20.GL_FLOAT, false, 12, screenProgram.vertexBuffer);
        
        screenProgram.samplerUniform = GLES20.glGetUniformLocation(screenProgram.programId, "sampler_texture_1");
        
        screenProgram.texCoordAttrib = GLES20.glGetAttribLocation(screenProgram.programId, "texture_coordinate");
        GLES20.glVertexAttribPointer(screenProgram.texCoordAttrib, 2, GLES20.GL_FLOAT, false, 8, screenProgram.uvBuffer);
        GLES20.glEnableVertexAttribArray(screenProgram.texCoordAttrib);
        
        screenProgram.mvpUniform = GLES20.glGetUniformLocation(screenProgram.programId, "modelviewprojection_matrix");
        screenProgram.opacityUniform = GLES20.glGetUniformLocation(screenProgram.programId, "opacity");
        
        // The quad overwrites the cleared screen with no blending, depth test or face culling.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        
        GLES20.glUniform1f(GameConfig.screenProgram.opacityUniform, 1.0f);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
        GLES20.glUniform1i(GameConfig.screenProgram.samplerUniform, 0);
        
        int mvpUniform = GameConfig.screenProgram.mvpUniform;
        float offsetX = GameConfig.screenProgram.offsetX;
        float offsetY = GameConfig.screenProgram.offsetY;
        
        Matrix.setIdentityM(GameConfig.screenProgram.modelMatrix, 0);
        Matrix.setIdentityM(GameConfig.screenProgram.mvpMatrix, 0);
        
        float[] modelMat = GameConfig.screenProgram.modelMatrix;
        float[] projMat = GameConfig.screenProgram.projectionMatrix;
        float[] outMatrix = GameConfig.screenProgram.mvpMatrix;
        
        // The center is half the window width and yOffset + drawHeight/2, plus the screen
        // program's offsets; with the numbers above that is (540, 960) before offsets.
        Matrix.translateM(modelMat, 0, (float) this.viewWidth / 2.0f + offsetX, (float) drawHeight / 2.0f + (yOffset + offsetY), 0.0f);
        // The negative y scale mirrors the quad vertically, which flips the order in which the
        // texture's rows appear on screen.
        Matrix.scaleM(modelMat, 0, (float)this.viewWidth, -1.0f * (float)drawHeight, 1.0f);
        Matrix.multiplyMM(outMatrix, 0, projMat, 0, modelMat, 0);
        
        GLES20.glUniformMatrix4fv(mvpUniform, 1, false, outMatrix, 0);
        GLES20.glUniform1f(GameConfig.screenProgram.opacityUniform, 1.0f);

        // Draw indexed triangles
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, GameConfig.screenProgram.indexData.length, GLES20.GL_UNSIGNED_SHORT, GameConfig.screenProgram.indexBuffer);

        GLES20.glDisableVertexAttribArray(GameConfig.screenProgram.positionAttrib);
    }
}
