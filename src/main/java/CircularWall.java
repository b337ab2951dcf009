/*
 * Tests a body's last move against a circle in the x/y plane that has a floor height and a ceiling
 * height, then pushes the body back out. intersect solves the segment–circle quadratic, stores the
 * hit point, ratio and a pending mode, and returns -2147483645 on contact or -2147483647
 * otherwise. resolve applies the response chosen by that mode and then clears it, so it must
 * follow intersect.
 */
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class CircularWall
{
  public int ratio;
  public int hitX;
  public int hitY;
  public int centerX;
  public int centerY;
  public int floorZ;
  public int ceilingZ;
  public int radius;
  /**
   * Pending response for resolve: 0 none, 1 wall bounce, 2 settle, 3 floor bounce.
   */
  private int mode = 0;
  private int circleConstant;

  public final boolean isValid() {
    if ((this.ratio >= 0) && (this.ratio <= 1024)) return true;
    return false;
  }
  public final int scaleBy(int value) {
    // Example: ratio 512 maps 300 to 300*512>>10 = 150.
    return value * this.ratio >> 10;
  }

  public CircularWall(int centerX, int centerY, int floorZ, int ceilingZ, int radius) {
    this.centerX = centerX; this.centerY = centerY; this.floorZ = floorZ; this.ceilingZ = ceilingZ;
    this.radius = radius;
    // |C|² - r², the constant term of the circle equation, with the
    // point's own terms added in intersect().
    this.circleConstant = (this.centerX * this.centerX + this.centerY * this.centerY - radius * radius);
    this.hitX = 0; this.hitY = 0;
  }

  // Intersects the body's last movement segment with the circle; the ratio is in 1/1024 of the segment
  public final int intersect(PhysicsBody body) {
    Vector3D prev = body.getPrevPosition();
    Vector3D cur = body.getPosition();
    this.mode = 1;
    if ((prev.z > this.ceilingZ) && (cur.z > this.ceilingZ))
      return -2147483647;
    // With P(t) = prev + t·(cur-prev), lenSq, linear and constant are the a, b and c of a·t² + b·t
    // + c = 0 for |P(t)-C|² = r². The constant works out to |prev-C|² - r².
    int lenSq = (cur.x - prev.x) * (cur.x - prev.x) + (cur.y - prev.y) * (cur.y - prev.y);
    int linear = (cur.x - prev.x) * (prev.x - this.centerX) + (cur.y - prev.y) * (prev.y - this.centerY) << 1;
    int constant = this.circleConstant + prev.x * prev.x + prev.y * prev.y - (this.centerX * prev.x + this.centerY * prev.y << 1);
    int disc;
    if ((disc = linear * linear - (lenSq * constant << 2)) < 0) return -2147483647;
    // A body that did not move has no t to solve for. It is settled when it sits inside the circle
    // or within 10 squared units of the edge.
    if (lenSq == 0) {
      if (constant <= 10) { this.ratio = 0; this.mode = 2; return -2147483645; }
      return -2147483647; }
    int root = Util3D.sqrt(disc);

    int t;
    // Roots are scaled so that 1024 is the segment end. Example: centre (0,0), r 10, prev (0,0),
    // cur (20,0) give a 400, b 0, c -100 and root 400, so the roots are -512 and 512 and the hit
    // is at x 10.
    int tNear = (-linear + root << 9) / lenSq;
    int tFar = (-linear - root << 9) / lenSq;
    if (tNear > tFar) { int swap = tNear; tNear = tFar; tFar = swap;
    }

    if ((tNear > 1024) || (tFar < 0)) return -2147483647;
    int dz;
    // While falling, t is where z reaches floorZ. If that comes before the far crossing, the floor
    // is hit first.
    if (((dz = cur.z - prev.z) < 0) && ((t = (this.floorZ - prev.z << 10) / dz) >= 0) && (t < tFar)) {
      this.hitX = (prev.x + (cur.x - prev.x) * t / 1024); this.hitY = (prev.y + (cur.y - prev.y) * t / 1024);
      this.mode = 3; this.ratio = t; return -2147483645;
    }

    this.hitX = (prev.x + (cur.x - prev.x) * tFar / 1024); this.hitY = (prev.y + (cur.y - prev.y) * tFar / 1024);
    this.ratio = tFar; return -2147483645;
  }

  public final void resolve(PhysicsBody body) {
    switch (this.mode) {
    case 0:
      break;
    case 1:
      bounceOut(body);
      break;
    case 2:
      settle(body);
      break;
    case 3:
      bounceOnFloor(body); }
    this.mode = 0;
  }

  public final void bounceOut(PhysicsBody body)
  {
    Vector3D normal;
    (normal = new Vector3D()).x = (this.centerX - this.hitX);
    normal.y = (this.centerY - this.hitY);
    normal.z = 0;
    int len = Util3D.sqrt(normal.x * normal.x + normal.y * normal.y);
    normal.x = (normal.x << 7) / len;
    normal.y = (normal.y << 7) / len;
    body.collide(normal, 120);

    Vector3D pos = body.getPosition();
    int dist = Util3D.sqrt((pos.x - this.centerX) * (pos.x - this.centerX) + (pos.y - this.centerY) * (pos.y - this.centerY));

    // Places the body back on the circle along the ray from the centre, never below floorZ.
    int z = pos.z < this.floorZ ? this.floorZ : pos.z;
    body.teleport(this.centerX + (pos.x - this.centerX) * this.radius / dist, this.centerY + (pos.y - this.centerY) * this.radius / dist, z);
  }

  public final void bounceOnFloor(PhysicsBody body)
  {
    Vector3D normal;
    (normal = new Vector3D()).x = 0; normal.y = 0; normal.z = 128;
    body.collide(normal, 0);
    Vector3D pos = body.getPosition();
    body.setHeight(pos.z < this.floorZ ? this.floorZ : pos.z);
    body.projectOut(normal);
  }

  public final void settle(PhysicsBody body) { body.setHeight(this.floorZ); body.stop();
  }
}
