/*
 * Advances the road visuals each frame and rebuilds the terrain mesh from a RoadTrack. render
 * wraps a scroll offset and starts a crossfade when the piece under the player changes its segment
 * index. It also moves 16 columns between rising and falling and grows fallSpeed by 0.0001 for
 * every 16.6666 units of frameTime. It then writes the track's 32 row values into
 * GameConfig.terrainMesh twice: once with widths and shifts for the road, once with fixed x for
 * the shadow. The column arrays need at least 16 entries, and fadeAnimator must be set, before the
 * first render.
 */
package app.game;

import java.util.Random;

public final class RoadRenderer
{
    public float[] columnX = null;
    public int[] columnTop = null;
    public float columnProgress[] = null;
    public float columnSpeed[] = null;
    public int currentSegment = 0;
    public int previousSegment = 0;
    public boolean columnFalling[] = null;
    public float fallSpeed = 0;
    public TextureLoader leftSegments[] = null;
    public TextureLoader rightSegments[] = null;
    public TextureLoader centerSegments[] = null;
    public TextureLoader edgeSegment = null;
    public TextureLoader fillSegment = null;
    public int rowCount;
    public int lastRow;
    public float scrollOffset = 0.0f;
    public FadeAnimator fadeAnimator;

    /**
     * Returns a value from min to max inclusive: 0 and 3 give nextInt(4) + 0, one of 0 to 3. A max
     * below min makes nextInt throw IllegalArgumentException.
     */
    public static int randomInt(int min, int max) {
        Random r = new Random();
        return r.nextInt(max + 1 - min) + min;
    }

    public final void render(long frameTime, float playerPosition, float speed, RoadTrack track)
    {
        scrollOffset += speed;

        // Keeps the offset at or below 1: 0.7 plus 0.5 becomes 0.2.
        while (scrollOffset > 1.0f) {
            scrollOffset -= 1.0f;
        }

        fadeAnimator.update(frameTime);

        // pieceAt returns null before the first piece starts, and reading piece.segmentIndex would
        // then throw.
        Material piece = track.pieceAt(playerPosition);
        float[] heights = track.heights;
        float[] sides = track.sides;

        int newSegment = piece.segmentIndex;
        // previousSegment keeps the old index while fadeAnimator runs from 1 to 0.
        if (currentSegment != newSegment) {
            previousSegment = currentSegment;
            currentSegment = newSegment;
            fadeAnimator.start(1, 1.0f, 0.0f);
        }

        // column animation (rise/fall)
        for (int i = 0; i < 16; i++) {
            // A falling column that reaches 0 respawns at a random x across the screen width and a
            // random top within the upper third of the screen height, then rises again.
            if (columnFalling[i]) {
                columnProgress[i] -= columnSpeed[i];
                if (columnProgress[i] <= 0.0f) {
                    columnX[i] = randomInt(0, GameConfig.screenWidth);
                    columnTop[i] = randomInt(0, GameConfig.screenHeight/3);
                    columnProgress[i] = 0.0f;
                    columnFalling[i] = false;
                }
            } else {
                columnProgress[i] += columnSpeed[i];
                // Clamping at 1 before flipping direction keeps progress within 0 to 1.
                if (columnProgress[i] >= 1.0f) {
                    columnProgress[i] = 1.0f;
                    columnFalling[i] = true;
                }
            }
        }

        // fall speed accumulation
        fallSpeed += ((float) frameTime * 0.0001f) / 16.6666f;

        // update terrain vertices
        for (int i = 0; i < 32; i++) {
            // Each of the 32 rows owns 18 floats, six vertices of x, y and z, stored back to
            // front, so row 0 fills floats 558 to 575. x sits at offsets 0, 3, 6, 9, 12 and 15, y
            // at 1, 4, 7, 10, 13 and 16, and z is left as it is. Vertices 1, 2 and 3 get the row
            // shift and height; the others stay at the side offset.
            GameConfig.terrainMesh.initialVertices[(31 - i) * 18 + 0] = track.widths[i] + 0.5f;
            GameConfig.terrainMesh.initialVertices[(31 - i) * 18 + 12] = track.widths[i] + -0.5f;
            GameConfig.terrainMesh.initialVertices[(31 - i) * 18 + 15] = track.widths[i] + 0.5f;
            GameConfig.terrainMesh.initialVertices[(31 - i) * 18 + 3] = track.widths[i] + 0.5f + track.shifts[i];
            GameConfig.terrainMesh.initialVertices[(31 - i) * 18 + 6] = track.widths[i] + -0.5f + track.shifts[i];
            GameConfig.terrainMesh.initialVertices[(31 - i) * 18 + 9] = track.widths[i] + -0.5f + track.shifts[i];
            GameConfig.terrainMesh.initialVertices[(31 - i) * 18 + 1] = 0.0f + sides[i];
            GameConfig.terrainMesh.initialVertices[(31 - i) * 18 + 13] = 0.0f + sides[i];
            GameConfig.terrainMesh.initialVertices[(31 - i) * 18 + 16] = 0.0f + sides[i];
            GameConfig.terrainMesh.initialVertices[(31 - i) * 18 + 4] = heights[i] + 0.0f + sides[i];
            GameConfig.terrainMesh.initialVertices[(31 - i) * 18 + 7] = heights[i] + 0.0f + sides[i];
            GameConfig.terrainMesh.initialVertices[(31 - i) * 18 + 10] = heights[i] + 0.0f + sides[i];
        }

        // put advances the buffer position, so it is set back to 0 for GL to read from the start.
        GameConfig.terrainMesh.vertexBuffer.clear();
        GameConfig.terrainMesh.vertexBuffer.put(GameConfig.terrainMesh.initialVertices);
        GameConfig.terrainMesh.vertexBuffer.position(0);

        // update shadow terrain vertices (same source, flattened)
        for (int i = 0; i < 32; i++) {
            // initialVertices is overwritten here, so the road copy must already be in
            // vertexBuffer. After render, the array holds the shadow values.
            GameConfig.terrainMesh.initialVertices[(31 - i) * 18 + 0] = 0.5f;
            GameConfig.terrainMesh.initialVertices[(31 - i) * 18 + 12] = -0.5f;
            GameConfig.terrainMesh.initialVertices[(31 - i) * 18 + 15] = 0.5f;
            GameConfig.terrainMesh.initialVertices[(31 - i) * 18 + 3] = 0.5f;
            GameConfig.terrainMesh.initialVertices[(31 - i) * 18 + 6] = -0.5f;
            GameConfig.terrainMesh.initialVertices[(31 - i) * 18 + 9] = -0.5f;
            GameConfig.terrainMesh.initialVertices[(31 - i) * 18 + 1] = 0.0f + sides[i];
            GameConfig.terrainMesh.initialVertices[(31 - i) * 18 + 13] = 0.0f + sides[i];
            GameConfig.terrainMesh.initialVertices[(31 - i) * 18 + 16] = 0.0f + sides[i];
            GameConfig.terrainMesh.initialVertices[(31 - i) * 18 + 4] = heights[i] + 0.0f + sides[i];
            GameConfig.terrainMesh.initialVertices[(31 - i) * 18 + 7] = heights[i] + 0.0f + sides[i];
            GameConfig.terrainMesh.initialVertices[(31 - i) * 18 + 10] = heights[i] + 0.0f + sides[i];
        }

        GameConfig.terrainMesh.shadowVertexBuffer.clear();
        GameConfig.terrainMesh.shadowVertexBuffer.put(GameConfig.terrainMesh.initialVertices);
        GameConfig.terrainMesh.shadowVertexBuffer.position(0);
    }
}
