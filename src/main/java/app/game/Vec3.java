/*
 * A mutable three-component float vector whose components all start at zero.
 */
package app.game;

public final class Vec3 {

    public float x = 0.0f;
    public float y = 0.0f;
    public float z = 0.0f;
    
}
