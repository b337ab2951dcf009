/*
 * Keeps a ribbon of up to 255 textured quads trailing a moving point. addSegment pushes every quad
 * back one slot and builds a new front quad at the point, and draw renders the quads with renderer
 * objects taken from GolfCanvas. setSegmentCount must come first, because it sets the quad count
 * and texture coordinates that init, addSegment and draw rely on.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class Trail {
    private int[] vertexData = new int[3060];
    private int[] uvData = new int[2040];
    private int[] normals = new int[1];
    private int[] colors = new int[1];
    private int count = 0;
    public Texture texture;
    private int renderFlags = 0x4003050;
    private int segments = 0;
    public boolean enabled;
    public int row = 0;
    public static Graphics3D graphics;
    public static Effect3D effect;
    public static FigureLayout layout;

    public Trail() {
        enabled = true;
    }

    public final void init(Vector3D position) {
        try {
            // Four vertices per segment, so every quad starts collapsed onto one point.
            int limit = segments << 2;
            int idx = 0;
            for (int i = 0; i < limit; i++) {
                vertexData[idx++] = position.x;
                vertexData[idx++] = position.y;
                vertexData[idx++] = position.z;
            }
        } catch (Exception e) {
            System.out.println("Exception " + e + " in Trail.init");
        }
    }

    /**
     * Copying 12 ints moves each quad back one slot and drops the last one. The new front quad
     * takes the new pair, 6 units either side along angle's (cos, sin), as vertices 0 and 1. The
     * old front edge becomes vertices 3 and 2, so neighbouring quads share an edge. A null
     * position only shifts, which duplicates the front quad.
     */
    public final void addSegment(Vector3D position, int angle) {
        if (segments <= 0) return;
        for (int i = (segments * 12) - 1; i > 11; i--) {
            vertexData[i] = vertexData[i - 12];
        }
        if (null != position) {
            int sinAngle = Util3D.sin(angle);
            int halfW = 6;
            int cosAngle = Util3D.cos(angle);
            int dx = (halfW * cosAngle) >> 12;
            int dy = (halfW * sinAngle) >> 12;
            vertexData[9] = vertexData[0];
            vertexData[10] = vertexData[1];
            vertexData[11] = vertexData[2];
            vertexData[0] = position.x - dx;
            vertexData[1] = position.y - dy;
            vertexData[2] = position.z;
            vertexData[6] = vertexData[3];
            vertexData[7] = vertexData[4];
            vertexData[8] = vertexData[5];
            vertexData[3] = position.x + dx;
            vertexData[4] = position.y + dy;
            vertexData[5] = position.z;
        }
    }

    public final void setSegmentCount(int n) {
        this.count = n;
        if (this.count > 255) {
            this.count = 255;
        }
        segments = this.count;
        int idx = 0;
        // u is in <<8 fixed point, starting at 128 and spreading 32 texels evenly over the quads;
        // for example, 8 segments give 4 texels each. A count of zero makes the division throw
        // ArithmeticException.
        int u = 0x8000;
        int duRun = 0x2000 / segments;
        int v0 = row * 32 + 194;
        int v1 = v0 + 27;
        for (int i = 0; i < segments; i++) {
            uvData[idx++] = u >> 8;
            uvData[idx++] = v0;
            uvData[idx++] = u >> 8;
            uvData[idx++] = v1;
            u += duRun;
            uvData[idx++] = u >> 8;
            uvData[idx++] = v1;
            uvData[idx++] = u >> 8;
            uvData[idx++] = v0;
        }
    }

    public final void draw(AffineTrans t) {
        if (count == 0 || !enabled) return;
        layout.setAffineTrans(t);
        graphics.renderPrimitives(texture, 0, 0, layout, effect, renderFlags, count, vertexData, normals, uvData, colors);
    }

    static {
        // Read once at class initialisation, so GolfCanvas must have built these objects before
        // Trail is first used.
        graphics = GolfCanvas.graphics3d;
        effect = GolfCanvas.effect3d;
        layout = GolfCanvas.figureLayout;
    }
}
