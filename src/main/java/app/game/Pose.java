/*
 * Per-joint state: an angle plus local and composed 4x4 matrices.
 */
package app.game;

public final class Pose {

  public float angle;
  public final float[] worldMatrix;
  public final float[] localMatrix;

  public Pose() {
    worldMatrix = new float[16];
    localMatrix = new float[16];
  }

}
