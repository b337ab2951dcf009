/*
 * Positions, animates and draws one figure of the scene. Its local AffineTrans gets its
 * translation from setPosition or placeAt and its rotation from setRotation or setHeading. draw
 * multiplies this transform onto the caller's view transform, culls using a per-figure radius and
 * renders through renderer objects shared with GolfCanvas. setAction, advance and playRandomAction
 * each push a posture to the figure, so figure and actionTable must be assigned before any of them
 * runs.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Util3D;

public class Actor3D {
    public Figure figure;
    public ActionTable actionTable;
    public int figureIndex;
    public AffineTrans transform = new AffineTrans();
    public int actionIndex;
    public int frame;
    public int loopCount;
    public int heading;
    public boolean forward;
    private int face;
    private int terrain;
    public AffineTrans worldTransform = new AffineTrans();
    /**
     * Bounding radius per figureIndex; isVisible widens its depth and plane tests by this actor's
     * entry.
     */
    public static final int[] radii = {0xc8, 0x3e8, 0x3e8, 0, 0, 0x64, 0x3e8, 0, 100, 0,
            100, 0x1319, 0x11ee, 0x136d, 0x1309, 0x1f06, 0xf7c, 0x149a,
            0x1caa, 0x16c4, 0xfb6, 0x1018, 0x2710, 0x1838, 0x1fa4, 0x1e14,
            0x1644, 30000, 0x12c0, 0x1a90, 0x1770, 0x1388, 0xce4, 0xd48,
            0xce4, 0x1b58, 0x125c, 0x9c4, 30000, 30000, 30000, 0x1c84,
            0x26ac, 0x1b58, 20000, 0x2a94, 0x2a30, 0x1e78, 0x19c8,
            0x19c8, 0x1518, 0xe10, 0x1068, 0x251c, 0x189c, 30000, 30000, 0x1fa4,
            0x1d4c, 0x1c84, 0x1bbc, 30000, 0x1e78, 0x2580, 0x319c,
            0x3b60, 0x2c88, 0x3e1c, 0x2cec, 0x28a0};
    public static FigureLayout layout;
    public static Effect3D effect;
    public static Graphics3D graphics;
    /**
     * Despite the name, entries are used as action indices: playRandomAction picks one whenever
     * the current action ends.
     */
    public int[] frameTable = {4, 4, 4, 4, 4, 21, 21, 21, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23};

    /**
     * figureIndex comes from the int constructor and must be a valid index into the array.
     */
    public final void bindFigure(Figure[] figures) {
        figure = figures[figureIndex];
    }

    public final void setPosition(short[] position) {
        transform.m03 = position[0];
        transform.m13 = position[1];
        transform.m23 = position[2];
    }

    public final int getX() {
        return transform.m03;
    }

    public final int getY() {
        return transform.m13;
    }

    public final int getZ() {
        return transform.m23;
    }

    public final void setHeight(int z) {
        transform.m23 = z;
    }

    /**
     * Also caches the face and terrain code under x, y, so isOnGreen needs no later lookup.
     */
    public final void placeAt(int x, int y, int z) {
        transform.m03 = x;
        transform.m13 = y;
        transform.m23 = z;
        RaceScene scene = GolfCanvas.getScene();
        // A negative face means the point lies on no terrain face; the terrain then depends on
        // distance to the pin.
        face = scene.findFaceAt(x, y);
        if (face >= 0) {
            terrain = scene.getTerrainType(face);
            return;
        }
        int dx = x - scene.pinPosition.x, dy = y - scene.pinPosition.y;
        int dist = Util3D.sqrt(dx * dx + dy * dy);
        // Off every face, points closer than 50 units to the pin get code 4, which isOnGreen
        // reports as green. For example, dx 30 and dy 40 give dist 50, which is not under 50, so
        // the code is 5.
        if (dist < 50) {
            terrain = 4;
            return;
        }
        terrain = 5;
    }

    public final void setRotation(byte[] quat) {
        // The byte components are read as a unit quaternion scaled by about 128, so each product
        // is on the 0x4000 scale that stands for 1. The final shift by 2 brings the matrix to the
        // 4096 scale that setHeading uses. With x, y and z all zero, the diagonal becomes 0x4000
        // >> 2 = 4096 and every other entry is 0.
        int qx = quat[0], qy = quat[1], qz = quat[2], qw = quat[3];
        int x2 = qx * qx, y2 = qy * qy, z2 = qz * qz;
        int xy = qx * qy, zw = qz * qw, yz = qy * qz;
        int xw = qx * qw, xz = qx * qz, yw = qy * qw;
        transform.m00 = (0x4000 - ((y2 + z2) << 1)) >> 2;
        transform.m01 = ((xy + zw) << 1) >> 2;
        transform.m02 = ((xz - yw) << 1) >> 2;
        transform.m10 = ((xy - zw) << 1) >> 2;
        transform.m11 = (0x4000 - ((x2 + z2) << 1)) >> 2;
        transform.m12 = ((yz + xw) << 1) >> 2;
        transform.m20 = ((xz + yw) << 1) >> 2;
        transform.m21 = ((yz - xw) << 1) >> 2;
        transform.m22 = (0x4000 - ((x2 + y2) << 1)) >> 2;
    }

    public final boolean isOnGreen() {
        if (this.terrain == 4) return true;
        return false;
    }

    /**
     * Replaces the whole rotation block with a turn about z only, discarding any tilt set by
     * setRotation.
     */
    public final void setHeading(int angle) {
        heading = angle;
        int cosA = Util3D.cos(heading);
        int sinA = Util3D.sin(heading);
        transform.m00 = cosA;
        transform.m01 = -sinA;
        transform.m02 = 0;
        transform.m10 = sinA;
        transform.m11 = cosA;
        transform.m12 = 0;
        transform.m20 = 0;
        transform.m21 = 0;
        transform.m22 = 4096;
    }

    /**
     * Takes the actor's origin in view space. It rejects when z ± radius misses the range
     * 50..32767, or when any of the four plane sums passes the radius. Those sums are built from
     * the GolfCanvas tilt sines and cosines, shifted by 14.
     */
    private final boolean isVisible(long x, long y, long z) {
        long r = radii[figureIndex];
        if (z - r > 32767L) return false;
        if (z + r < 50L) return false;
        long v1 = (GolfCanvas.tiltCosA * x) >> 14;
        long h1 = (GolfCanvas.tiltSinA * z) >> 14;
        if (h1 + v1 > r) return false;
        if (h1 - v1 > r) return false;
        long v2 = (GolfCanvas.tiltSinB * z) >> 14;
        long h2 = (GolfCanvas.tiltCosB * y) >> 14;
        if (v2 + h2 > r) return false;
        if (v2 - h2 > r) return false;
        return true;
    }

    public Actor3D() {
    }

    public Actor3D(int idx) {
        figure = null;
        figureIndex = idx;
        actionIndex = 0;
        frame = 0;
        loopCount = 0;
        forward = true;
        face = -1;
        transform.setIdentity();
    }

    public final int getActionCount() {
        return actionTable.getNumActions();
    }

    /**
     * Out-of-range actions are ignored and keep the current posture. Otherwise playback restarts
     * at the first frame, or at the last frame when forward is false.
     */
    public final void setAction(int action) {
        if (action < 0 || action >= getActionCount()) {
            return;
        }
        actionIndex = action;
        frame = 0;
        loopCount = 0;
        int r = frame;
        if (!forward) {
            r = actionTable.getNumFrames(actionIndex) - frame - 1;
        }
        figure.setPosture(actionTable, actionIndex, r);
    }

    public final boolean hasLooped() {
        if (loopCount > 0) {
            return true;
        }
        return false;
    }

    /**
     * t comes first in the product, so the actor transform acts on the figure before the view.
     * Only the resulting translation is tested for culling.
     */
    public void draw(AffineTrans t) {
        worldTransform.set(t);
        worldTransform.mul(transform);
        if (isVisible(worldTransform.m03, worldTransform.m13, worldTransform.m23)) {
            layout.setAffineTrans(worldTransform);
            graphics.renderFigure(figure, 0, 0, layout, effect);
        }
    }

    /**
     * frame grows by 0x10000 per call and is compared directly with getNumFrames, so both are in
     * the same fixed-point units. When looped is false, frame keeps running past the end and
     * loopCount rises on every later call.
     */
    public final void advance(boolean looped) {
        int numFrames = actionTable.getNumFrames(actionIndex);
        frame += 0x10000;
        if (frame >= numFrames) {
            if (looped) {
                frame = 0;
            }
            loopCount = loopCount + 1;
        }
        int r = frame;
        if (!forward) {
            r = numFrames - frame - 1;
        }
        figure.setPosture(actionTable, actionIndex, r);
    }

    /**
     * This ignores forward and loopCount. Action 0 is replaced on every call, so an actor left on
     * action 0 switches at once to an action from frameTable.
     */
    public final void playRandomAction() {
        int numFrames = actionTable.getNumFrames(actionIndex);
        frame += 0x10000;
        if (frame >= numFrames || actionIndex == 0) {
            actionIndex = frameTable[GolfCanvas.randomRange(0, frameTable.length - 1)];
            frame = 0;
        }
        figure.setPosture(actionTable, actionIndex, frame);
    }

    public final int getFrame() {
        int numFrames = actionTable.getNumFrames(actionIndex);
        if (forward) return frame;
        return numFrames - frame - 1;
    }

    public final void release() {
        if (figure != null) {
            figure.dispose();
        }
    }

    static {
        // These are read once at class initialisation, so GolfCanvas must have built these objects
        // before Actor3D is first used.
        layout = GolfCanvas.figureLayout;
        effect = GolfCanvas.effect3d;
        graphics = GolfCanvas.graphics3d;
    }
}
