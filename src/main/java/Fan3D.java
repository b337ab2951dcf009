/*
 * Builds and draws a textured strip of quads from an origin along heading. A launch angle lifts
 * the strip into an arc, and its width blends from a start width to an end width. updateTip or
 * updateFromTerrain chooses a segment count and calls buildStrip. buildStrip fills vertices and
 * then coords, which draw passes to renderPrimitives together with the uvs from updateUvs.
 * allocateVertices must run before any strip is built, and setOrigin must run before
 * updateFromTerrain.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class Fan3D {
    /**
     * 41 points per edge cover up to 40 segments plus the tip. coords holds 12 ints per quad and
     * uvs holds 8 per quad, for 40 quads.
     */
    private Vector3D[] vertices = new Vector3D[82];
    private int[] coords = new int[480];
    private int[] normals = new int[1];
    private int[] uvs = new int[320];
    private int[] colors = new int[1];
    private RaceScene scene;
    public int segments;
    public int row;
    public int length;
    public int heading;
    private int phase;
    private int halfLaunchAngle;
    private int startWidth;
    private int endWidth;
    public boolean visible;
    private Vector3D origin = new Vector3D();
    private Vector3D tip = new Vector3D();

    public final int getVertexX(int i) {
        return vertices[i].x;
    }

    public final int getVertexY(int i) {
        return vertices[i].y;
    }

    public final int getVertexZ(int i) {
        return vertices[i].z;
    }

    public final int getTipX() {
        return tip.x;
    }

    public final int getTipY() {
        return tip.y;
    }

    public final void setOrigin(Vector3D v) {
        scene = GolfCanvas.getScene();
        origin.x = v.x;
        origin.y = v.y;
        origin.z = v.z;
    }

    public final void setLaunchAngle(int launchAngle) {
        halfLaunchAngle = launchAngle >> 1;
    }

    public final void updateTip() {
        tip.x = origin.x - ((Util3D.sin(heading) * length) >> 12);
        tip.y = origin.y + ((Util3D.cos(heading) * length) >> 12);
        tip.z = origin.z;
        // About one segment per 200 units, clamped to 1..40 to fit the arrays. For example, a
        // length of 3000 gives 15 segments.
        segments = (length / 100) >> 1;
        if (segments < 1) {
            segments = 1;
        }
        if (segments > 40) {
            segments = 40;
        }
        buildStrip(halfLaunchAngle);
    }

    public final void setEdgeWidths(int start, int end) {
        startWidth = start;
        endWidth = end;
    }

    // Left edge goes into vertices[0..40], right edge into vertices[41..81].
    public final void buildStrip(int t) {
        // Steps along the centre line in <<10 fixed point. Each segment raises z by the horizontal
        // step length times a slope that starts at tan(t)/4 and falls by a fixed amount per step,
        // so the heights trace an arc. Because Util3D.sin(0) is 0, the sway offset stays zero.
        int sinT = Util3D.sin(t), cosT = Util3D.cos(t);
        int sinH = Util3D.sin(heading), cosH = Util3D.cos(heading);
        Vector3D point = new Vector3D();
        int sideX = startWidth * cosH;
        int sideY = startWidth * sinH;
        int sideStepX = ((endWidth - startWidth) * cosH) / 40;
        int sideStepY = ((endWidth - startWidth) * sinH) / 40;
        int sinZero = Util3D.sin(0), cosZero = Util3D.cos(0);
        int ax = 1, bx = 42;
        vertices[0].set(origin.x - (sideX >> 12), origin.y - (sideY >> 12), origin.z);
        vertices[41].set(origin.x + (sideX >> 12), origin.y + (sideY >> 12), origin.z);
        int posX = origin.x << 10, posY = origin.y << 10, posZ = origin.z << 10;
        int sway = 0;
        int swayStep = (((sinZero << 12) / cosZero * length) >> 2) / segments;
        int stepX = -((sinH * length) >> 2) / segments;
        int stepY = ((cosH * length) >> 2) / segments;
        int swayDecay = (swayStep << 1) / segments;
        int dxF = (stepX >> 10), dyF = (stepY >> 10);
        int liftPerUnit = Util3D.sqrt(dxF * dxF + dyF * dyF) << 10;
        int slope = ((sinT << 12) / cosT) >> 2;
        int slopeGrowth = -(2 * slope * liftPerUnit) / length;
        int segCount = segments;
        while (segCount-- != 0) {
            swayStep -= swayDecay;
            posX += stepX;
            posY += stepY;
            posZ += (liftPerUnit >> 10) * slope;
            slope += slopeGrowth >> 10;
            sway += swayStep;
            point.x = (posX >> 10) + ((sway >> 10) * cosH >> 12);
            point.y = (posY >> 10) + ((sway >> 10) * sinH >> 12);
            point.z = posZ >> 10;
            sideX += sideStepX;
            sideY += sideStepY;
            vertices[ax++].set(point.x - (sideX >> 12), point.y - (sideY >> 12), point.z);
            vertices[bx++].set(point.x + (sideX >> 12), point.y + (sideY >> 12), point.z);
        }
        // The arc's end height can differ from tip.z. A correction that grows linearly from 0 at
        // the origin is therefore added to each edge pair. The last pair is then set to the tip
        // itself, closing the strip to a point.
        int drop3d = 0;
        int dropStep = (liftPerUnit * (tip.z - (posZ >> 10))) / length;
        int left = 0, right = 41;
        segCount = segments;
        while (segCount-- != 0) {
            vertices[left++].z += drop3d >> 10;
            vertices[right++].z += drop3d >> 10;
            drop3d += dropStep;
        }
        vertices[left].set(tip);
        vertices[right].set(tip);
        // Each quad is listed as left i, right i, right i+1, left i+1.
        int idx = 0;
        for (int i = 0; i < segments; i++) {
            int mirrorIdx = 41 + i;
            coords[idx++] = vertices[i].x;
            coords[idx++] = vertices[i].y;
            coords[idx++] = vertices[i].z;
            coords[idx++] = vertices[mirrorIdx].x;
            coords[idx++] = vertices[mirrorIdx].y;
            coords[idx++] = vertices[mirrorIdx].z;
            coords[idx++] = vertices[mirrorIdx + 1].x;
            coords[idx++] = vertices[mirrorIdx + 1].y;
            coords[idx++] = vertices[mirrorIdx + 1].z;
            coords[idx++] = vertices[i + 1].x;
            coords[idx++] = vertices[i + 1].y;
            coords[idx++] = vertices[i + 1].z;
        }
    }

    public final void allocateVertices() {
        for (int i = 0; i < 82; i++) {
            vertices[i] = new Vector3D();
        }
    }

    public final void updateUvs() {
        // phase cycles 0..3, moving to the next 32-texel column on each call so the texture
        // animates. row picks a 32-texel band starting at v 192; for example, row 1 gives v
        // 224..255.
        if (++phase >= 4) {
            phase = 0;
        }
        int idx = 0;
        int u0 = phase * 32;
        int u1 = u0 + 31;
        int v0 = row * 32 + 192;
        int v1 = v0 + 31;
        for (int i = 0; i < segments; i++) {
            uvs[idx++] = u0;
            uvs[idx++] = v0;
            uvs[idx++] = u0;
            uvs[idx++] = v1;
            uvs[idx++] = u1;
            uvs[idx++] = v1;
            uvs[idx++] = u1;
            uvs[idx++] = v0;
        }
    }

    public final void draw(AffineTrans t) {
        if (!visible) return;
        GolfCanvas.figureLayout.setAffineTrans(t);
        GolfCanvas.graphics3d.renderPrimitives(RaceScene.mainTexture, 0, 0, GolfCanvas.figureLayout, GolfCanvas.effect3d, 0x4003050, segments, coords, normals, uvs, colors);
    }

    /**
     * Length comes from the scene's sight distance and is never below 1, and the tip is placed on
     * the ground there. Segments are length/256, clamped to 1..40. Any exception is caught and
     * dropped, so fields already written keep their new values.
     */
    public final void updateFromTerrain(int distance) {
        try {
            length = scene.computeSightDistance(origin.x, origin.y, heading, distance);
            if (length <= 0) {
                length = 1;
            }
            tip.x = origin.x - ((Util3D.sin(heading) * length) >> 12);
            tip.y = origin.y + ((Util3D.cos(heading) * length) >> 12);
            tip.z = scene.getGroundHeight(tip.x, tip.y);
            this.segments = this.length >> 8;
            if (this.segments < 1) {
                this.segments = 1;
            }
            if (this.segments > 40) {
                this.segments = 40;
            }
            buildStrip(this.halfLaunchAngle);
        } catch (Exception e) {
        }
    }
}
