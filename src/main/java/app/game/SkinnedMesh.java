/*
 * updatePose builds each joint's local matrix from keyframe channels and composes ancestor local
 * matrices into world matrices. It then sums every vertex's position and normal over the weighted
 * joint matrices into output arrays. Those outputs are copied into the existing position and
 * normal buffers. It requires loaded to be true and positions, normals, weights, both output
 * arrays and both buffers to be set. The buffers must hold vertexCount * 3 floats.
 */
package app.game;

import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.Vector;

/**
 * Skeletal mesh skinned on the CPU: each pose update blends vertex positions and
 * normals by the weighted joint transforms.
 */
public final class SkinnedMesh {

 // Name of the mesh asset.
 public String name;
 // Sprite parts bank.
 public final SpriteBank parts;
 // Animator bank that drives the skeleton.
 public final SpriteBank animators;

 // Number of vertices.
 public int vertexCount;

 // Number of bones.
 public int jointCount;
 // Bone definitions.
 public final Vector joints;
 // Pose data, one entry per bone.
 public final Vector poses;

 // Vertex buffers; the position and normal buffers receive the skinned output.
 public FloatBuffer positionBuffer;
 public FloatBuffer normalBuffer;
 public FloatBuffer uvBuffer;

 public final GameUtils reader;
 /**
  * Bind-pose input, 3 floats per vertex; updatePose reads it and never writes it.
  */
 public float positions[];
 /**
  * Skinned output, zeroed and rebuilt for each vertex on every update.
  */
 public float outPositions[];
 public float normals[];
 public float outNormals[];

 public float spare[];
 // Per-vertex joint weights, jointCount entries per vertex.
 public float weights[];

 /**
  * Holds a copy of a world matrix so multiplyMM never writes into one of its own inputs.
  */
 public final float[] tempMatrix = new float[16];

 public final float[] rootMatrix = new float[16];

 // Creates a skinned mesh.
 public SkinnedMesh()
 {
    // Every array starts null and loaded false, so updatePose returns at once until the data is
    // set.
    parts = new SpriteBank(false);
    animators = new SpriteBank(false);
    joints = new Vector();
    poses = new Vector();
    positions = null;
    outPositions = null;
    normals = null;
    outNormals = null;
    spare = null;
    weights = null;
    vertexCount = 0;
    jointCount = 0;
    name = "";
    reader = new GameUtils();
    loaded = false;
}

 // Indicates whether mesh data has been loaded.
 public boolean loaded;

 // Updates the posed mesh output for the current bind state.
 public final void updatePose(float f, float f1, float f2, float arg7)
 {
  if (!loaded)
  {
   return;
  }

  int j = 0;
  float a_float;
  float b_float;
  float d_float;
  float g;
  float h;
  float d;

  Pose pose;
  while (j < jointCount) {
    ParticleConfig at = (ParticleConfig)joints.get(j);
    float f5;
    pose = (Pose)poses.get(j);

   if (at.count == 0)
   {
    float[] root = rootMatrix;
    Matrix.setIdentityM(root, 0);
    Matrix.translateM(root, 0, f, f1, f2);
    f5 = pose.angle;
   }
   else
   {
    f5 = pose.angle;
   }

    float af1[];
    float af2[];
    // Translation channels 1 to 3 all pass zero as the last argument, for root and child alike.
    g = ((KeyframeTrack[]) animators.sprites)[0].interpolate(at.type, 1, arg7, 0.0F);
    h = ((KeyframeTrack[]) animators.sprites)[0].interpolate(at.type, 2, arg7, 0.0F);
    d = ((KeyframeTrack[]) animators.sprites)[0].interpolate(at.type, 3, arg7, 0.0F);


    af1 = pose.localMatrix;
    af2 = pose.localMatrix;
    Matrix.setIdentityM(af1, 0);
    if (g != 0.0F || h != 0.0F || d != 0.0F) {
       Matrix.translateM(af1, 0, g, h, d);
    }

    // Channel 4, the X rotation, takes pose.angle as its last argument for every joint.
    d_float = ((KeyframeTrack[]) animators.sprites)[0].interpolate(at.type, 4, arg7, f5);
    a_float = ((KeyframeTrack[]) animators.sprites)[0].interpolate(at.type, 5, arg7, 0.0F);
    b_float = ((KeyframeTrack[]) animators.sprites)[0].interpolate(at.type, 6, arg7, 0.0F);



    // Rotates about the pivot held in scale, speed and lifetime; post-multiplication turns a
    // vertex about X, then Y, then Z.
    if (d_float != 0.0F || a_float != 0.0F || b_float != 0.0F)
    {
     Matrix.translateM(af1, 0, at.scale, at.speed, at.lifetime);
     if (b_float != 0.0F) {
        Matrix.rotateM(af2, 0, b_float, 0f, 0f, 1.0F);
     }

     if (a_float != 0.0F) {
        Matrix.rotateM(af2, 0, a_float, 0f, 1.0F, 0.0F);
     }
     if (d_float != 0.0F) {
        Matrix.rotateM(af2, 0, d_float, 1.0F, 0f, 0.0F);
     }

     Matrix.translateM(af1, 0, -at.scale, -at.speed, -at.lifetime);
    }

    // The world matrix starts as the local matrix; the next loop prefixes each ancestor's local
    // matrix in turn.
    af2 = pose.worldMatrix;
    {
     int i;
     for (i = 0; i < 16; ++i) {
        af2[i] = af1[i];
      }
    }

   ++j;
    }

  int i = 0;
  int i1;
  while (i < jointCount) {
    ParticleConfig b1 = (ParticleConfig)joints.get(i);
    pose = (Pose)poses.get(i);

   // Inline form of the same parent lookup by id. A root chain gives world = Lroot * Lparent *
   // Lself.
   while (true) {
     int k = b1.count;
      int l = -1;
      if (loaded) {
          for (i1 = 0; i1 < jointCount; ++i1) {
            if (((ParticleConfig) joints.get(i1)).type == k) {
                l = i1;
                break;
            }
          }
      }

      if (l == -1) {
          break;
      }

      b1 = (ParticleConfig)joints.get(l);
      Pose pose1 = (Pose)poses.get(l);
      float[] sourceA = pose.worldMatrix;
      
      for (i1 = 0; i1 < 16; ++i1) {
          tempMatrix[i1] = sourceA[i1];
      }

      Matrix.multiplyMM(pose.worldMatrix, 0, pose1.localMatrix, 0, tempMatrix, 0);
  }

    ++i;

  }

  // Blend each vertex through every joint whose weight is significant
  i = 0;

  // A vertex with weight 0.7 on joint 0 and 0.3 on joint 1 ends at 0.7 * M0 * p + 0.3 * M1 * p.
  while (i < vertexCount) {
    outPositions[(i * 3) ] = 0.0F;
    outPositions[(i * 3) + 1] = 0.0F;
    outPositions[(i * 3) + 2] = 0.0F;
    outNormals[(i * 3) ] = 0.0F;
    outNormals[(i * 3) + 1] = 0.0F;
    outNormals[(i * 3) + 2] = 0.0F;

   i1 = 0;
   
   while (i1 < jointCount) {
     float f14;
     float f15;
     float f16;
     float f17;

     // Weights are stored vertex-major: with 4 joints, vertex 2 and joint 1 read weights[9].
     j = i1 + (jointCount * i);
     pose = (Pose)poses.get(i1);
     f14 = weights[j];
     
     // Joints with weight 0.01 or less add nothing to this vertex.
     if (f14 > 0.01F) {
       float ai[];

       ai = pose.worldMatrix;
       f16 = positions[3 * i];
       f17 = positions[3 * i + 1];
       b_float = positions[3 * i + 2];
       // Column-major multiply: x' = m0 x + m4 y + m8 z + m12, with the last column giving the
       // translation.
       d_float = ai[0] * f16 + ai[4] * f17 + ai[8] * b_float + ai[12];
       h = ai[1] * f16 + ai[5] * f17 + ai[9] * b_float + ai[13];
       b_float = ai[2] * f16 + ai[6] * f17 + ai[10] * b_float + ai[14];

       outPositions[3 * i] += d_float * weights[j];
       outPositions[(3 * i) + 1] += h * weights[j];
       outPositions[(3 * i) + 2] += b_float * weights[j];
       
       f15 = normals[3 * i];
       f14 = normals[(3 * i) + 1];
       f16 = normals[(3 * i) + 2];
       
       // Normals are directions: they turn with the joint but take no translation.
       d_float = ai[0] * f15 + ai[4] * f14 + ai[8] * f16;
       b_float = ai[1] * f15 + ai[5] * f14 + ai[9] * f16;
       f15 = ai[2] * f15 + ai[6] * f14 + ai[10] * f16;

       outNormals[3 * i] += d_float * weights[j];
       outNormals[(3 * i) + 1] += b_float * weights[j];
       outNormals[(3 * i) + 2] += f15 * weights[j];
       
     }

     ++i1;
    }
     ++i;

 }

  ((Buffer) positionBuffer).clear();
  // clear resets position and limit, so put writes from the start; position(0) then rewinds for
  // GL.
  positionBuffer.put(outPositions);
  ((Buffer) positionBuffer).position(0);
  ((Buffer) normalBuffer).clear();
  normalBuffer.put(outNormals);
  ((Buffer) normalBuffer).position(0);
 }

}
