/*
 * Loads a jointed mesh from a binary asset and draws it with per-joint transforms. init sets the
 * asset name and creates the texture parts and one keyframe track. load reads joints and vertices
 * from "mesh_<name>.bin" into direct float buffers. computePose builds each joint's local matrix
 * from keyframe channels in a Skeleton, then prefixes every ancestor's local matrix onto that
 * joint's world matrix. draw renders the whole vertex set with the world matrix of the joint whose
 * id equals format. computePose, findJointIndex and draw do nothing, or return -1, until load has
 * succeeded.
 */
package app.game;

import android.app.Activity;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Vector;

public final class AnimatedMesh {

 public String name;
 /**
  * Holds the TextureLoader instances created by init, one per part; release frees each one.
  */
 public final SpriteBank parts;
 /**
  * Holds exactly one KeyframeTrack after init, and computePose reads every channel from entry 0.
  */
 public final SpriteBank animators;

 /**
  * Number of vertex records after load, which is three times the count stored in the asset.
  */
 public int vertexCount;

 public int jointCount;
 /**
  * ParticleConfig records in file order: type is the id that findJointIndex matches, count is the
  * parent id passed to it, and scale, speed and lifetime form the rotation pivot.
  */
 public final Vector joints;

 /**
  * Direct buffers filled by load and handed to GL: 3 floats per vertex for positions and normals,
  * 2 for uvs.
  */
 public FloatBuffer positionBuffer;
 public FloatBuffer normalBuffer;
 public FloatBuffer uvBuffer;

 public final GameUtils reader;
 public float positions[];
 public float normals[];
 public float uvs[];

 /**
  * Holds a copy of a world matrix before multiplyMM, because Android's multiplyMM gives undefined
  * results when the result overlaps an input.
  */
 public final float[] scratch = new float[16];
 /**
  * Id of the joint whose world matrix draw uses. load sets it to 2 when the asset has exactly two
  * joints and to 1 otherwise.
  */
 public int format = 1;

 public AnimatedMesh()
 {
    parts = new SpriteBank(false);
    animators = new SpriteBank(false);
    joints = new Vector();
    positions = null;
    normals = null;
    uvs = null;
    vertexCount = 0;
    jointCount = 0;
    name = "";
    reader = new GameUtils();
    loaded = false;
    this.format = 1;
   }

 /**
  * Set only at the end of a successful load, and cleared by init and release.
  */
 public boolean loaded;
 /**
  * Drops the CPU arrays, resets the GL buffers, frees the part textures, and empties the keyframes
  * and joints. Clearing loaded makes the next load reread the asset.
  */
 public final void release()
 {
  int i;

  positions = null;
  normals = null;
  uvs = null;

  ((Buffer) positionBuffer).clear();
  ((Buffer) normalBuffer).clear();
  ((Buffer) uvBuffer).clear();

  i = 0;
  while (i < parts.spriteCount) {

    {
     TextureLoader spb = ((TextureLoader[]) parts.sprites)[i];
     spb.release();
    }
    ++i;
  }

  i = 0;
  while (i < animators.spriteCount) {

    {
     KeyframeTrack sb = ((KeyframeTrack[]) animators.sprites)[i];
     sb.keyframes.clear();
    }
    ++i;
  }

  joints.clear();
  loaded = false;
 }

 /**
  * Reads nothing and leaves loaded false, so load must follow before anything is posed or drawn.
  */
 public final void init(int playerCount, String fileName)
 {
  name = fileName;

  animators.spriteCount = 1;
  animators.sprites = new KeyframeTrack[animators.spriteCount];
  {int i = 0;
  while (i < animators.spriteCount) {
   ((KeyframeTrack[]) animators.sprites)[i] = new KeyframeTrack();
   ++i;
  }}

  parts.spriteCount = playerCount;
  parts.sprites = new TextureLoader[parts.spriteCount];
  {int i = 0;
  while (i < parts.spriteCount) {
   ((TextureLoader[]) parts.sprites)[i] = new TextureLoader();
   ++i;
  }}

  loaded = false;
 }

 /**
  * arg8 goes to interpolate for every channel. The skeleton's poses must hold at least jointCount
  * entries.
  */
 public final void computePose(float f, float f1, float f2, float arg8, Skeleton skeleton)
 {
  if (!loaded)
   return;

  skeleton.offsetX = f;
  int offset = 0;
  skeleton.offsetZ = f2;
  float a;
  float b;
  float c;
  float d;
  float e;

  Pose pose;
  int j = 0;
  while (j < jointCount) {

   {
    ParticleConfig at = (ParticleConfig)joints.get(j);
    pose = (Pose)skeleton.poses.get(j);

    // A joint with parent id 0 is a root: its translation channels get f, f1, f2 and its Y
    // rotation gets 180. Other joints pass their pose angle to the X rotation and zero elsewhere.
    if (at.count == 0)
    {
     a = f;
     b = f1;
     c = f2;
     d = 0.0F;
     e = 180.0F;
    }
    else
    {
     d = pose.angle;
     e = 0.0F;
     a = 0.0F;
     b = 0.0F;
     c = 0.0F;
    }

    float af1[];
    float af2[];
    float af3[];
    float f3;
    float f4;
    float f5;
    float f6;
    float f7;
    float f8;

    // af1 and af2 are the same array, so every translate and rotate below builds one local matrix
    // in place.
    af1 = pose.localMatrix;
    af2 = pose.localMatrix;
    Matrix.setIdentityM(af1, 0);
    f3 = ((KeyframeTrack[]) animators.sprites)[0].interpolate(at.type, 1, arg8, a);
    f4 = ((KeyframeTrack[]) animators.sprites)[0].interpolate(at.type, 2, arg8, b);
    f5 = ((KeyframeTrack[]) animators.sprites)[0].interpolate(at.type, 3, arg8, c);

    // Zero offsets and zero angles are skipped because they would leave the matrix unchanged.
    if (f3 != 0.0F || f4 != 0.0F || f5 != 0.0F)
     Matrix.translateM(af1, 0, f3, f4, f5);

    f6 = ((KeyframeTrack[]) animators.sprites)[0].interpolate(at.type, 4, arg8, d);
    f7 = ((KeyframeTrack[]) animators.sprites)[0].interpolate(at.type, 5, arg8, e);
    f8 = ((KeyframeTrack[]) animators.sprites)[0].interpolate(at.type, 6, arg8, 0.0F);

    if (f6 != 0.0F || f7 != 0.0F || f8 != 0.0F)
    {
     // Rotation happens about the joint pivot: move to it, rotate, move back. Because rotateM
     // post-multiplies, a vertex turns about X first, then Y, then Z, in degrees.
     Matrix.translateM(af1, 0, at.scale * 1.0F, at.speed * 1.0F, at.lifetime * 1.0F);

     if (f8 != 0.0F)
      Matrix.rotateM(af2, 0, f8, 0.0F, 0.0F, 1.0F);

     if (f7 != 0.0F)
      Matrix.rotateM(af2, 0, f7, 0.0F, 1.0F, 0.0F);

     if (f6 != 0.0F)
      Matrix.rotateM(af2, 0, f6, 1.0F, 0.0F, 0.0F);

     Matrix.translateM(af1, 0, -at.scale * 1.0F, -at.speed * 1.0F, -at.lifetime * 1.0F);
    }

    // The world matrix starts as a copy of the local one, and the second pass prefixes the
    // ancestors.
    af3 = pose.worldMatrix;
    {
     int i;
     i = 0;

     while (i < 16) {
      af3[i] = af1[i];
      ++i;
     }

    }
   }
   ++j;

  }

  // Must run after every local matrix is built, since each joint reads its ancestors' local
  // matrices. For root, child and grandchild, the grandchild ends with world = Lroot * Lchild *
  // Lgrandchild.
  j = 0;
  ParticleConfig b1;

  while (j < jointCount) {

   {
    b1 = (ParticleConfig)joints.get(j);
    pose = (Pose)skeleton.poses.get(j);

    while (true) {
     // Moves up one parent per turn. The walk ends when no joint has the parent id, which also
     // advances j.
     int i = findJointIndex(b1.count);

     if (i == -1)
     {
      ++j;
      break;
     }

     // pose stays the joint being composed; only b1 and pose1 move up the chain.
     b1 = (ParticleConfig)joints.get(i);
     Pose pose1 = (Pose)skeleton.poses.get(i);

     {
      for (offset = 0; offset < 16; ++offset)
       scratch[offset] = pose.worldMatrix[offset];

     }
     Matrix.multiplyMM(pose.worldMatrix, 0, pose1.localMatrix, 0, scratch, 0);
    }
   }

  }

 }

 public final void load(Activity ctx)
 {
  // A second call does nothing while loaded, and a missing asset leaves loaded false.
  if (loaded)
  {
   return;
  }

  joints.clear();

  String mesh_name = "mesh_" + name + ".bin";

  byte data[] = reader.readAsset(ctx, mesh_name);

  if (data == null)
   return;
  // The joint count is at byte 6 and joint records start at byte 10. With two joints, the vertex
  // count is at byte 74 and vertex records start at 78.
  int offset = 6;
  jointCount = GameUtils.readInt(data, offset);
  if (jointCount == 2) {
      format = 2;
  } else {
      format = 1;
  }
  offset += 4;

  // Joint records, 32 bytes each: id, parent id, pivot x/y/z and three unused floats
  for (int i = 0; i < jointCount; i++) {
    ParticleConfig ab = new ParticleConfig();
    ab.type = GameUtils.readInt(data, offset);
    ab.count = GameUtils.readInt(data, offset + 4);
    ab.scale = GameUtils.readFloat(data, offset + 8);
    ab.speed = GameUtils.readFloat(data, offset + 12);
    ab.lifetime = GameUtils.readFloat(data, offset + 16);
    GameUtils.readFloat(data, offset + 20);
    GameUtils.readFloat(data, offset + 24);
    GameUtils.readFloat(data, offset + 28);
    offset += 32;
    joints.add(ab);
  }

  // Vertex records, 32 bytes each: position, normal, uv
  {
   int i;
   vertexCount = GameUtils.readInt(data, offset);
   offset += 4;
   // Each of the tripled vertices has its own record, so a stored 10 reads 30 records, or 960
   // bytes.
   vertexCount *= 3;

   positions = new float[ vertexCount * 3 ];
   normals = new float[ vertexCount * 3 ];
   uvs = new float[ vertexCount * 2 ];

   i = 0;
   while (i < vertexCount) {

    {
     positions[(i * 3) ] = GameUtils.readFloat(data, offset);
     positions[(i * 3) + 1] = GameUtils.readFloat(data, offset + 4);
     positions[(i * 3) + 2] = GameUtils.readFloat(data, offset + 8);
     normals[(i * 3) ] = GameUtils.readFloat(data, offset + 12);
     normals[(i * 3) + 1] = GameUtils.readFloat(data, offset + 16);
     normals[(i * 3) + 2] = GameUtils.readFloat(data, offset + 20);
     uvs[(i * 2) ] = GameUtils.readFloat(data, offset + 24);
     uvs[(i * 2) + 1] = GameUtils.readFloat(data, offset + 28);

    }
    ++i;
    offset += 32;
   }
  }

  // Allocates 12 bytes per vertex for three floats and 8 for two. position(0) rewinds after put so
  // GL reads from the first vertex.
  ByteBuffer posBuf = ByteBuffer.allocateDirect( vertexCount * 12 );
  posBuf.order( ByteOrder.nativeOrder() );
  positionBuffer = posBuf.asFloatBuffer();
  positionBuffer.put( positions );
  ((Buffer) positionBuffer).position( 0 );

  ByteBuffer norBuf = ByteBuffer.allocateDirect( vertexCount * 12 );
  norBuf.order( ByteOrder.nativeOrder() );
  normalBuffer = norBuf.asFloatBuffer();
  normalBuffer.put( normals );
  ((Buffer) normalBuffer).position( 0 );

  ByteBuffer uvBuf = ByteBuffer.allocateDirect( vertexCount * 8 );
  uvBuf.order( ByteOrder.nativeOrder() );
  uvBuffer = uvBuf.asFloatBuffer();
  uvBuffer.put( uvs);
  ((Buffer) uvBuffer).position( 0 );

  // Only the uv array is dropped; positions and normals stay in memory.
  uvs = null;
  animators.loadAnimations( ctx, name );
  loaded = true;
 }

 /**
  * Linear search for the first joint whose id equals i. Returns -1 if none matches or nothing is
  * loaded.
  */
 public final int findJointIndex(int i)
 {
  if (!loaded)
   return -1;

  int f;
  int j = 0;

  while (j < jointCount) {
   f = ((ParticleConfig) joints.get(j)).type;

   if (f == i)
    return j;
   ++j;
  }

  return -1;
 }

 /**
  * A positive pass draws the shadow of light pass minus 1; otherwise
  * part minus 1 picks the part texture, so part must be at least 1.
  */
 public final void draw(int pass, EntryBuffer lights, Camera camera, int part, Material piece, Skeleton skeleton)
 {
  if (!loaded)
   return;

  // The whole mesh uses one world matrix, that of the joint with id equal to format, and nothing
  // is drawn without that joint.
  int which = findJointIndex(format);

  if (which == -1)
   return;

  if (pass > 0)
  {
   ShadowRenderer shadowProgram = GameConfig.shadowRenderer;

   // The shadow path binds only positions, so only that attribute array is disabled afterwards.
   shadowProgram.begin(lights.entries[pass - 1]);

   {
    shadowProgram.vertexCount = vertexCount;
    GLES20.glVertexAttribPointer(shadowProgram.vertexPositionLocation, 3, GLES20.GL_FLOAT, false, 12, positionBuffer);
    GLES20.glEnableVertexAttribArray(shadowProgram.vertexPositionLocation);
    shadowProgram.draw( ((Pose)skeleton.poses.get(which)).worldMatrix );
    GLES20.glDisableVertexAttribArray( shadowProgram.vertexPositionLocation );
   }
   return;
  }

  LightingProgram prog = GameConfig.lightingProgram;
  prog.bind(camera);
  GLES20.glUniform1f(prog.opacityUniform, 1.0f);

  {
   // The material's minDiff, maxDiff, specMax and fog values are copied into the matching
   // uniforms.
   GLES20.glUniform1f(prog.minDiffUniform, piece.minDiff);
   GLES20.glUniform1f(prog.maxDiffUniform, piece.maxDiff);
   GLES20.glUniform1f(prog.specMaxUniform, piece.specMax);
   {
    GLES20.glUniform1f(prog.fogMulUniform, piece.fogMul);
    GLES20.glUniform1f(prog.fogRUniform, piece.fogR);
    GLES20.glUniform1f(prog.fogGUniform, piece.fogG);
   }

   {
    GLES20.glUniform1f(prog.fogBUniform, piece.fogB);
    prog.setVertexBuffers( vertexCount,positionBuffer, uvBuffer, normalBuffer);
    prog.bindTextures(((TextureLoader[]) parts.sprites)[part - 1].textureId,lights);
    prog.draw( ((Pose)skeleton.poses.get(which)).worldMatrix, lights);
   }
  }

  // Disables the position, uv and normal attribute arrays after the lit draw.
  GLES20.glDisableVertexAttribArray( prog.normalAttrib );
  GLES20.glDisableVertexAttribArray( prog.textureCoordAttrib );
  GLES20.glDisableVertexAttribArray( prog.positionAttrib );
 }

}
