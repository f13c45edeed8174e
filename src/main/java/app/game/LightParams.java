/*
 * Fills three direct buffers in native byte order for a quad of side 1 centred on the origin: its
 * four corners, their texture coordinates, and six indices that draw it as two triangles. The
 * matrix arrays start zeroed, and the program and GL handles are not set here.
 */
package app.game;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Base of the screen-quad programs: a unit quad centred on the origin that the draw methods move
 * and scale, and the screen matrix and offsets that GameConfig.applyProjection hands in.
 */
public abstract class LightParams {
    public int programId;
    public final FloatBuffer vertexBuffer;
    public final FloatBuffer uvBuffer;
    /**
     * Triangles 0-1-2 and 0-2-3 share the diagonal from corner 0 to corner 2.
     */
    public final short[] indexData = {0, 1, 2, 0, 2, 3};
    public final ShortBuffer indexBuffer;
    public final float[] modelMatrix = new float[16];
    public final float[] mvpMatrix = new float[16];
    public float[] projectionMatrix = new float[16];
    public int offsetX;
    public int offsetY;
    public int positionAttrib;
    public int mvpUniform;
    public int opacityUniform;

    public LightParams() {
        float[] vertices = {-0.5f, -0.5f, 0.0f, 0.5f, -0.5f, 0.0f, 0.5f, 0.5f, 0.0f, -0.5f, 0.5f, 0.0f};
        float[] uvs = {0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f};
        // Four bytes per float; each put leaves the position at the end, so it is set back to 0
        // before GL reads from the start.
        vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(vertices);
        ((Buffer) vertexBuffer).position(0);
        uvBuffer = ByteBuffer.allocateDirect(uvs.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvBuffer.put(uvs);
        ((Buffer) uvBuffer).position(0);
        indexBuffer = ByteBuffer.allocateDirect(indexData.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        indexBuffer.put(indexData);
        ((Buffer) indexBuffer).position(0);
    }
}
