/*
 * Holds one Pose per joint plus X and Z offsets; resize replaces every pose with a new one at
 * angle zero.
 */
package app.game;

import java.util.Vector;

public final class Skeleton {

 public float offsetZ;
 public float offsetX;

 public final Vector poses;

 public Skeleton()
 {
    poses = new Vector();
    offsetZ = 0.0F;
   }

 public final void resize(int stateIndex)
 {
  int k;

  offsetZ = 0.0F;
  offsetX = 0.0F;
  poses.clear();

  for (k = 0; k < stateIndex; ++k)
  {
    Pose f1 = new Pose();
    f1.angle = 0.0F;
    poses.add(f1);
  }

 }

}
