/*
 * Plain holder for a particle setup: type, count, scale, speed and lifetime, all zero by default.
 */
package app.game;

public final class ParticleConfig
{
    public int type;
    public int count;
    public float scale;
    public float speed;
    public float lifetime;
}
