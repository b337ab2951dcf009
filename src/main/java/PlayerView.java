/*
 * Draws one 3D figure whose heading follows a direction read from a caller's transform, plus a
 * small random sway. The constructor builds a fixed, X-tilted view transform. draw sets the
 * heading, prepends that view to the inherited transform, draws at (centerX, 31) and then resets
 * the layout center to (88, 110).
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * Draws the wind indicator from a fixed camera, turned to the wind's direction as seen through
 * the given transform.
 */
public final class PlayerView extends Actor3D {
    private AffineTrans viewTransform = new AffineTrans();
    private Vector3D yAxis = new Vector3D(0, 1, 0);
    public int centerX = 200;
    public int baseAngle;
    private int swayOffset;

    public PlayerView() {
        this.viewTransform.lookAt(new Vector3D(0, 0, 1792), new Vector3D(0, 0, -2048), new Vector3D(0, 4096, 0));
        AffineTrans rotation;
        (rotation = new AffineTrans()).rotationX(-640);
        this.viewTransform.mul(rotation);
        this.swayOffset = 0;
        this.baseAngle = 0;
    }

    public final void randomizeSway(int tick) {
        if(GolfCanvas.randomRange(0, 8) == 0) {
            // Shift binds looser than minus, so the draw minus 6 is scaled by 16: a draw of 9
            // gives 48, and a draw of 0 gives -96.
            this.swayOffset = GolfCanvas.randomRange(0, 12) - 6 << 4;
        }

    }

    public final void draw(AffineTrans trans) {
        // With yAxis fixed at (0, 1, 0), these dot products reduce to m01 and m21. After the +1024
        // offset each wrap applies at most once, so a computeAngle result of -1500 becomes -476
        // and then 3620.
        int angle = this.yAxis.x * trans.m00 + this.yAxis.y * trans.m01 + this.yAxis.z * trans.m02;
        int depth = this.yAxis.x * trans.m20 + this.yAxis.y * trans.m21 + this.yAxis.z * trans.m22;
        angle = RaceScene.computeAngle(angle, depth);
        angle += 1024;
        if(angle < 0) {
            angle += 4096;
        }

        if(angle > 4096) {
            angle -= 4096;
        }

        this.setHeading(this.baseAngle + this.swayOffset - angle);
        this.layout.setCenter(this.centerX, 31);
        this.worldTransform.set(this.viewTransform);
        this.worldTransform.mul(this.transform);
        this.layout.setAffineTrans(this.worldTransform);
        graphics.drawFigure(this.figure, 0, 0, this.layout, this.effect);
        this.layout.setCenter(88, 110);
    }
}
