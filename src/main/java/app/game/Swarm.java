package app.game;

/**
 * Rivals moving along the road track.  Updates their speed, position,
 * rotation and poses, and supplies the overlap test against the player.
 */
public final class Swarm {
    
    /**
     * Places each rival at a random distance along the track and gives it a random lane offset
     * and level. All rivals start stopped and inactive.
     */
    public void setup(RoadTrack road) {
        count = road.difficulty;
        active = new boolean[count];
        positions = new float[count];
        baseX = new float[count];
        speeds = new float[count];
        riders = new Skeleton[count];
        backWheels = new Skeleton[count];
        frontWheels = new Skeleton[count];
        rotations = new float[count];
        levels = new int[count];
        for (int i=0; i<count; i++) {
            positions[i] = GameUtils.randomInt(0, (int)road.maxLength);
            baseX[i] = GameUtils.randomInt(0, 3)-1.6666666F;
            levels[i] = GameUtils.randomInt(1, 5);
            speeds[i] = 0;
            active[i] = false;
            riders[i] = new Skeleton();
            riders[i].resize(1);
            backWheels[i] = new Skeleton();
            backWheels[i].resize(2);
            frontWheels[i] = new Skeleton();
            frontWheels[i].resize(2);
            rotations[i] = 0;
        }
    }
    
    public boolean update(long ms, RoadTrack road, float offset, float xOffsetA, float posOffsetA, float rotOffsetA, AnimatedMesh riderMesh, AnimatedMesh backWheelMesh, AnimatedMesh frontWheelMesh) {
        boolean result = false;
        
        for (int i=0; i<count; i++) {
            // A higher level means a lower top speed. Level 1 gives 3.065 and level 4 gives about
            // 1.216. The floor is 0.6.
            float maxSpeed = 2.4650002F/(float)levels[i]+0.6F;

            //--- Linear acceleration
            speeds[i] += 0.005F*ms/16.6666F;
            if (speeds[i]>maxSpeed) {
                speeds[i] = maxSpeed;
            }
            if (speeds[i]<0.6F) {
                speeds[i] = 0.6F;
            }

            //--- Distance covered
            positions[i] += speeds[i]/3.5F*0.5F*ms/16.6666F;
            // Past the track end the rival wraps to the start.
            if (positions[i] > road.maxLength) {
                positions[i] = 0;
            }

            //--- Rotation speed
            rotations[i] += speeds[i]/3.5F*32.0F*ms/16.6666F;
            if (rotations[i]>0) {
                while (rotations[i]>360) {
                    rotations[i] -= 360.0f;
                }
            }
            
            //--- If the rival is out of visible range, don't compute skeleton
            if (positions[i]<offset || positions[i]>(offset+64.0F)) {
                active[i] = false;
                continue;
            } else {
                active[i] = true;
            }

            //--- Dynamic scale according to distance
            float currentSidePos = road.widthAt(positions[i]-offset);
            float nextSidePos = road.widthAt((positions[i]-offset)+6.0F);
            // The scale follows the track width 6 units ahead, then is clamped to the range 1 to
            // 61.
            float scale = nextSidePos*32.0F+31.0F;
            
            //--- Limit the scale of the skeleton to reasonable bounds
            if (scale<1.0F) scale = 1.0F;
            else if (scale>61.0F) scale = 61.0F;

            //--- Compute the mesh positions for current tick
            Pose rootPose = (Pose) backWheels[i].poses.get(backWheelMesh.findJointIndex(2));
            rootPose.angle = rotations[i];
            rootPose = (Pose) frontWheels[i].poses.get(frontWheelMesh.findJointIndex(2));
            rootPose.angle = rotations[i];
        
            riderMesh.computePose(baseX[i]+(currentSidePos*4.0F),
                    road.sideAt(positions[i]-offset), 
                    -(positions[i]-offset), 
                    scale, 
                    riders[i]);
            backWheelMesh.computePose(baseX[i]+(currentSidePos*4.0F),
                    road.sideAt(positions[i]-offset), 
                    -(positions[i]-offset), 
                    scale, 
                    backWheels[i]);
            frontWheelMesh.computePose(baseX[i]+(currentSidePos*4.0F),
                    road.sideAt(positions[i]-offset), 
                    -(positions[i]-offset), 
                    scale, 
                    frontWheels[i]);

            //--- Report an overlap of the player with this rival
            if (!result && isOverlapping(xOffsetA, posOffsetA, rotOffsetA, -(positions[i]-offset), 
                    baseX[i]+(currentSidePos*4.0F), 0
                )) {
                result = true;
            }

            //--- Overlap the other way round resets the rival's speed
            if (isOverlapping(-(positions[i]-offset), baseX[i]+(currentSidePos*4.0F), 0, 
                xOffsetA, posOffsetA, rotOffsetA)) {
                speeds[i] = 0.0F;
            }
        }
        return result;
    }
    
    /**
     * Treats each object as a box 0.5 long and 0.25 wide, whose edges tilt with rotation in
     * degrees. Objects with equal y always overlap once the x test passes.
     */
    public static boolean isOverlapping(float aX, float aY, float aRotA, float bX, float bY, float bRotA) {
        float offsetAX = Math.abs(aX);
        float offsetBX = Math.abs(bX);

        //--- B must be at most 0.75 beyond A
        if (!(offsetBX >= offsetAX && offsetBX - offsetAX <= 0.75F)) {
            return false;
        }

        if (bY < aY) {
            float left;

            //--- Edge of A facing B
            if (aRotA < 0.0F) {
                // A negative rotation pushes A's facing edge out by the rotated half length plus
                // the rotated half width.
                left = (float) (aY - Math.sin(Math.PI*Math.abs(aRotA)/180) * 0.5);
                left = (float) (left - Math.sin(Math.PI*(90.0F-Math.abs(aRotA))/180) * 0.125);
            } else {
                left = aY - 0.125F;
            }

            //--- Edge of B facing A
            float right;
            if (bRotA > 0.0F) {
                right = (float) (bY + Math.sin(Math.PI*Math.abs(bRotA)/180) * 0.5);
                right = (float) (right + Math.sin(Math.PI*(90.0F-Math.abs(bRotA))/180) * 0.125);
            } else {
                right = bY + 0.125F;
            }

            if (!(left < right)) {
                return false;
            }
        } else if (aY < bY) {
            float left;

            //--- Edge of B facing A
            if (bRotA < 0.0F) {
                left = (float) (bY - Math.sin(Math.PI*Math.abs(bRotA)/180) * 0.5);
                left = (float) (left - Math.sin(Math.PI*(90.0F-Math.abs(bRotA))/180) * 0.125);
            } else {
                left = bY - 0.125F;
            }

            //--- Edge of A facing B
            float right;
            if (aRotA > 0.0F) {
                right = (float) (aY + Math.sin(Math.PI*Math.abs(aRotA)/180) * 0.5);
                right = (float) (right + Math.sin(Math.PI*(90.0F-Math.abs(aRotA))/180) * 0.125);
            } else {
                right = aY + 0.125F;
            }

            if (!(left < right)) {
                return false;
            }
        }

        return true;
    }
    
    public int count = 0;
    public float[] rotations = null;
    public float[] positions = null;
    public float[] baseX = null;
    public int[] levels = null;
    public float[] speeds = null;
    public boolean[] active = null;
    public Skeleton[] riders = null;
    public Skeleton[] backWheels = null;
    public Skeleton[] frontWheels = null;
    
}
