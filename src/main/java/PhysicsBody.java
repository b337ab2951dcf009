/*
 * Simulates a moving body in integer fixed point (positions with 8 fractional bits) through three
 * states: flight, skid and roll. launch sets velocity and spin from speed, angles and yaw and
 * loads this ground type's coefficient row from the static surface tables. Each update(dt) saves
 * the direction, runs the step for the current state, then adds spin into a rotation vector and
 * wraps it. Contacts are applied from outside through applySurface or integrate, which bounce the
 * velocity off a normal and record the contact height. The next flight step undoes itself with
 * rollback and switches to skidding if it went below that height, which relies on each step saving
 * the previous values first.
 */
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class PhysicsBody
{
  /**
   * Static tables indexed by groundType * 7 + surfaceType; launch reads them, so they must be
   * assigned first, and bytes are read as 0 to 255.
   */
  public static byte[] surfaceBounce;
  public static byte[] surfaceFriction;
  public static byte[] surfaceDamping;
  public static byte[] surfaceStrength;
  public boolean active = false;
  // positions are kept in fixed point with 8 fractional bits
  private Vector3D position = new Vector3D();
  private Vector3D lastPosition = new Vector3D();
  private Vector3D velocity = new Vector3D();
  private Vector3D prevVelocity = new Vector3D();
  private Vector3D force = new Vector3D();
  private Vector3D prevForce = new Vector3D();
  private Vector3D spin = new Vector3D();
  private Vector3D prevSpin = new Vector3D();
  private Vector3D avgVelocity = new Vector3D();
  private Vector3D direction = new Vector3D();
  private Vector3D prevDirection = new Vector3D();
  /**
   * Smallest slip speed seen while skidding; a slip that stops shrinking ends the skid.
   */
  private int bestDist;
  public int prevBestDist;
  private int bounce;
  private int damping;
  private int strength;
  private int friction;
  private Vector3D normal = new Vector3D();
  /**
   * Per-launch copies of one ground type's row, indexed by surface type 0 to 6 in loadParams and
   * applySurface.
   */
  private int[] bounceTable = new int[7];
  private int[] frictionTable = new int[7];
  private int[] dampTable = new int[7];
  private int[] strengthTable = new int[7];
  /**
   * Set by setAcceleration and subtracted from velocity in the flight forces; cleared by every
   * surface contact.
   */
  private Vector3D wind = new Vector3D();
  public boolean running;
  public int lastZ;
  public int lastHit;
  public int hitCount;
  public int rotation;
  /**
   * integrate sets this to the ratio of the normal component to the speed, or 4096 when the body
   * is not moving.
   */
  public int scale;
  private Vector3D scaledPosition = new Vector3D();
  private Vector3D scaledPrevPosition = new Vector3D();
  private Vector3D input = new Vector3D();
  public Vector3D correction = new Vector3D();
  public int magnitude;
  public boolean landed = false;
  private static final int MODE_FLIGHT = 0;
  private static final int MODE_SKID = 1;
  private static final int MODE_ROLL = 2;
  private int state = MODE_FLIGHT;
  /**
   * Returns the same vector on each call, so the next call overwrites values a caller still holds.
   */
  public final Vector3D getPosition()
  {
    scaledPosition.x = position.x >> 8;
    scaledPosition.y = position.y >> 8;
    scaledPosition.z = position.z >> 8;
    return scaledPosition;
  }
  public final void setPosition(int x, int y, int z)
  {
    position.x = x << 8;
    position.y = y << 8;
    position.z = z << 8;
  }
  public final Vector3D getPrevPosition()
  {
    scaledPrevPosition.x = lastPosition.x >> 8;
    scaledPrevPosition.y = lastPosition.y >> 8;
    scaledPrevPosition.z = lastPosition.z >> 8;
    return scaledPrevPosition;
  }
  public final void stop()
  {
    running = false;
  }
  public final void start()
  {
    running = true;
  }
  public final boolean hasState()
  {
    return state != MODE_FLIGHT;
  }
  public PhysicsBody(int x, int y, int z)
  {
    reset(x, y, z);
    velocity.set(0, 0, 0);
    prevVelocity.set(velocity);
    force.set(0, 0, 0);
    prevForce.set(force);
    wind.set(0, 0, 0);
    spin.set(0, 0, 0);
    // -Integer.MAX_VALUE means no contact height is recorded.
    lastZ = -Integer.MAX_VALUE;
    running = false;
    lastHit = -1;
    scale = 4096;
    state = MODE_FLIGHT;
  }
  /**
   * Copies values into this body's own vectors and arrays; hitCount, landed, rotation, input and
   * avgVelocity are not copied.
   */
  public final void copyFrom(PhysicsBody other)
  {
    position.set(other.position);
    lastPosition.set(other.lastPosition);
    velocity.set(other.velocity);
    prevVelocity.set(other.prevVelocity);
    direction.set(other.direction);
    prevDirection.set(other.prevDirection);
    force.set(other.force);
    prevForce.set(other.prevForce);
    wind.set(other.wind);
    spin.set(other.spin);
    prevSpin.set(other.prevSpin);
    bestDist = other.bestDist;
    prevBestDist = other.prevBestDist;
    normal.set(other.normal);
    bounce = other.bounce;
    damping = other.damping;
    strength = other.strength;
    friction = other.friction;
    for (int i = 0; i < 7; i++)
    {
      bounceTable[i] = other.bounceTable[i];
      frictionTable[i] = other.frictionTable[i];
      dampTable[i] = other.dampTable[i];
      strengthTable[i] = other.strengthTable[i];
    }
    lastZ = other.lastZ;
    running = other.running;
    lastHit = other.lastHit;
    state = other.state;
    scale = other.scale;
  }
  public final void reset(int x, int y, int z)
  {
    position.set(x << 8, y << 8, z << 8);
    lastPosition.set(position);
  }
  public final void launch(Vector3D ground, int speed, int angle, int yaw, int spinZ, int spinX, int groundType)
  {
    // A running body ignores launch until stop is called.
    if (running)
    {
      return;
    }
    hitCount = 0;
    landed = false;
    rotation = yaw;
    normal.set(ground);
    int sinA = Util3D.sin(rotation);
    int cosA = Util3D.cos(rotation);
    // Rotates the pair (spinZ, spinX) by the yaw angle into world x and y.
    spin.x = spinZ * cosA - spinX * sinA;
    spin.y = spinZ * sinA + spinX * cosA;
    spin.z = 0;
    int sinI = Util3D.sin(angle);
    int cosI = Util3D.cos(angle);
    // Util3D trig values are scaled by 4096, so these shifts leave velocity with 8 fractional
    // bits; e.g. angle 0 and yaw 0 give vz 0, vx 0 and vy = speed * 256, heading along +y.
    velocity.z = (speed * sinI) >> 4;
    int tmp = (speed * cosI) >> 12;
    velocity.x = -(tmp * sinA) >> 4;
    velocity.y = (tmp * cosA) >> 4;
    // Keeps only the spin component across the horizontal travel direction.
    removeAlongNormal();
    // Ground type 5 starts skidding on the ground; every other type starts in flight.
    state = (groundType == 5) ? MODE_SKID : MODE_FLIGHT;
    // each ground type has a row of 7 per-surface coefficients
    int baseIdx = groundType * 7;
    for (int i = 0; i < 7; i++)
    {
      bounceTable[i] = surfaceBounce[baseIdx + i] & 0xFF;
      frictionTable[i] = surfaceFriction[baseIdx + i] & 0xFF;
      dampTable[i] = surfaceDamping[baseIdx + i] & 0xFF;
      strengthTable[i] = surfaceStrength[baseIdx + i] & 0xFF;
    }
    // The maximum lets the first skid step accept any slip.
    bestDist = Integer.MAX_VALUE;
    prevBestDist = bestDist;
    lastZ = -Integer.MAX_VALUE;
    running = true;
  }
  public final void strafeLeft(int amount)
  {
    int angle = RaceScene.computeAngle(velocity.x, velocity.y);
    spin.x -= amount * Util3D.sin(angle);
    spin.y += amount * Util3D.cos(angle);
  }
  public final void driveForward(int amount)
  {
    int angle = RaceScene.computeAngle(velocity.x, velocity.y);
    spin.x += amount * Util3D.cos(angle);
    spin.y += amount * Util3D.sin(angle);
  }
  public final void removeAlongNormal()
  {
    // A zero horizontal speed has no direction, so spin is left as is; nx and ny form a unit
    // vector scaled by 1024.
    int len = Util3D.sqrt((velocity.x * velocity.x) + (velocity.y * velocity.y));
    if (len == 0)
    {
      return;
    }
    int nx = (velocity.x << 10) / len;
    int ny = (velocity.y << 10) / len;
    int dot = (spin.x * nx + spin.y * ny) >> 10;
    spin.x -= (dot * nx) >> 10;
    spin.y -= (dot * ny) >> 10;
  }
  /**
   * Restores the values each step saved before moving; state and lastZ are not restored.
   */
  public final void rollback()
  {
    force.set(prevForce);
    velocity.set(prevVelocity);
    position.set(lastPosition);
    direction.set(prevDirection);
    spin.set(prevSpin);
    bestDist = prevBestDist;
  }
  public final void setAcceleration(int magnitude, int angle)
  {
    // Each unit of angle is 512 Util3D angle units, e.g. angle 2 gives 1024.
    int turnAngle = angle * 2048 >> 2;
    wind.x = (magnitude * Util3D.cos(turnAngle)) >> 3;
    wind.y = (magnitude * Util3D.sin(turnAngle)) >> 3;
    wind.z = 0;
  }
  private static final int sign(int x)
  {
    // Zero maps to -1, but the callers multiply it by a shifted absolute value of 0, so zero still
    // stays zero.
    return x > 0 ? 1 : -1;
  }
  public final void collide(Vector3D n, int restitution)
  {
    int dot = velocity.x * n.x + velocity.y * n.y + velocity.z * n.z;
    velocity.x -= (dot * n.x) >> 13;
    velocity.y -= (dot * n.y) >> 13;
    velocity.z -= (dot * n.z) >> 13;
    // restitution is in 1/256 units, e.g. 128 halves velocity and spin.
    velocity.x = velocity.x * restitution / 256;
    velocity.y = velocity.y * restitution / 256;
    velocity.z = velocity.z * restitution / 256;
    spin.x = spin.x * restitution;
    // Taking sign and magnitude apart rounds the scaled spin toward zero rather than down.
    spin.x = sign(spin.x) * (Math.abs(spin.x) >> 8);
    spin.y = spin.y * restitution;
    spin.y = sign(spin.y) * (Math.abs(spin.y) >> 8);
    spin.z = spin.z * restitution;
    spin.z = sign(spin.z) * (Math.abs(spin.z) >> 8);
    // hitCount is also raised by integrate, so it counts both kinds of contact.
    hitCount++;
  }
  public final void setInput(Vector3D v)
  {
    input.x = v.x;
    input.y = v.y;
    input.z = v.z;
  }
  public final void setHeight(int z)
  {
    position.z = z << 8;
  }
  /**
   * Unlike reset, lastPosition is kept, so isStill and getPrevPosition still measure from the old
   * spot.
   */
  public final void teleport(int x, int y, int z)
  {
    position.x = x << 8;
    position.y = y << 8;
    position.z = z << 8;
  }
  public final boolean isStill()
  {
    // True when the last step moved less than 5 whole units horizontally.
    int dx = (position.x - lastPosition.x) >> 8;
    int dy = (position.y - lastPosition.y) >> 8;
    return Util3D.sqrt((dx * dx) + (dy * dy)) < 5;
  }
  public final long distanceSquaredTo(Vector3D other)
  {
    // Longs keep the squared distances from overflowing an int.
    long dx = other.x - (position.x >> 8);
    long dy = other.y - (position.y >> 8);
    return (dx * dx) + (dy * dy);
  }
  public final int distanceTo(int x, int y)
  {
    // Dividing by 100 before squaring keeps the sum small; the result is in hundreds of units,
    // truncated.
    int dx = (x - (position.x >> 8)) / 100;
    int dy = (y - (position.y >> 8)) / 100;
    return Util3D.sqrt((dx * dx) + (dy * dy));
  }
  public final void loadParams(Vector3D normal, int surfaceType)
  {
    bounce = bounceTable[surfaceType];
    damping = dampTable[surfaceType];
    this.normal.set(normal);
    strength = strengthTable[surfaceType];
    friction = frictionTable[surfaceType];
  }
  /**
   * Same loading as loadParams, followed by the contact response.
   */
  public final void applySurface(Vector3D normal, int surfaceType)
  {
    bounce = bounceTable[surfaceType];
    damping = dampTable[surfaceType];
    this.normal.set(normal);
    strength = strengthTable[surfaceType];
    friction = frictionTable[surfaceType];
    integrate();
  }
  public final void integrate()
  {
    // dot is the velocity component along the contact normal; the shift by 14 below removes it.
    int dot = velocity.x * normal.x + velocity.y * normal.y + velocity.z * normal.z;
    int speed = Util3D.sqrt((velocity.x >> 8) * (velocity.x >> 8) + (velocity.y >> 8) * (velocity.y >> 8) + (velocity.z >> 8) * (velocity.z >> 8));
    if (speed > 0)
    {
      scale = (Math.abs(dot) >> 3) / speed;
    }
    else
    {
      scale = 4096;
    }
    velocity.x -= (dot * normal.x) >> 14;
    velocity.y -= (dot * normal.y) >> 14;
    velocity.z -= (dot * normal.z) >> 14;
    // c is the velocity cross the normal and s the spin cross the normal, used to trade motion
    // between sliding and turning.
    int cx = (velocity.y * normal.z - velocity.z * normal.y) >> 3;
    int cy = (velocity.z * normal.x - velocity.x * normal.z) >> 3;
    int cz = (velocity.x * normal.y - velocity.y * normal.x) >> 3;
    int sx = (spin.y * normal.z - spin.z * normal.y) >> 11;
    int sy = (spin.z * normal.x - spin.x * normal.z) >> 11;
    int sz = (spin.x * normal.y - spin.y * normal.x) >> 11;
    // damping comes from the 0 to 255 tables; e.g. damping 128 gives half of s plus -0.75 of the
    // tangential velocity.
    velocity.x = (sx * (256 - damping)) / 256 + (velocity.x * (7 * damping - 1280)) / 512;
    velocity.y = (sy * (256 - damping)) / 256 + (velocity.y * (7 * damping - 1280)) / 512;
    velocity.z = (sz * (256 - damping)) / 256 + (velocity.z * (7 * damping - 1280)) / 512;
    // With damping 128 spin gains -1.25 times c.
    spin.x += (5 * (damping - 256) * cx) / 512;
    spin.y += (5 * (damping - 256) * cy) / 512;
    spin.z += (5 * (damping - 256) * cz) / 512;
    // bounce sets how much of the normal component is reflected again, taken as a fraction of 256.
    int tmp = dot * bounce;
    // Rounds the bounced part toward zero, as in collide.
    tmp = sign(tmp) * (Math.abs(tmp) >> 8);
    velocity.x -= (tmp * normal.x) >> 14;
    velocity.y -= (tmp * normal.y) >> 14;
    velocity.z -= (tmp * normal.z) >> 14;
    // Wind applies only until a contact, so setAcceleration must be called again after one.
    wind.x = 0;
    wind.y = 0;
    wind.z = 0;
    hitCount++;
    // Records the contact height, so the next flight step can tell whether the body went below
    // it.
    lastZ = position.z;
  }
  public final void stepFlight(int dt)
  {
    // Saved force, spin, velocity and lastPosition let rollback undo this step.
    prevForce.set(force);
    force.x = 0;
    force.y = 0;
    // Constant downward gravity; skid and roll use half this.
    force.z = -1024;
    prevSpin.set(spin);
    int spinX = spin.x >> 12;
    int spinY = spin.y >> 12;
    int spinZ = spin.z >> 12;
    int vx = velocity.x - wind.x;
    int vy = velocity.y - wind.y;
    int vz = velocity.z - wind.z;
    // Lift from spin crossed with the air-relative velocity.
    force.x += (spinY * vz - spinZ * vy) >> 12;
    force.y += (spinZ * vx - spinX * vz) >> 12;
    force.z += (spinX * vy - spinY * vx) >> 12;
    // Drag factor is -26 minus 16 times a spin measure, e.g. zero spin gives -26, removing 26/4096
    // of the relative velocity each unit.
    int v = Util3D.sqrt((spinX * spinX + spinY * spinY + spinZ * spinZ) >> 9);
    v = -26 - (v << 4);
    force.x += (v * vx) >> 12;
    force.y += (v * vy) >> 12;
    force.z += (v * vz) >> 12;
    prevVelocity.x = velocity.x;
    prevVelocity.y = velocity.y;
    prevVelocity.z = velocity.z;
    // avgVelocity is the midpoint velocity, so with dt 256 the position moves by the mean of the
    // start and end velocities.
    avgVelocity.x = ((prevVelocity.x << 1) + force.x) / 2;
    avgVelocity.y = ((prevVelocity.y << 1) + force.y) / 2;
    avgVelocity.z = ((prevVelocity.z << 1) + force.z) / 2;
    velocity.x += force.x * dt / 256;
    velocity.y += force.y * dt / 256;
    velocity.z += force.z * dt / 256;
    lastPosition.set(position);
    position.x += avgVelocity.x * dt / 256;
    position.y += avgVelocity.y * dt / 256;
    position.z += avgVelocity.z * dt / 256;
    // went below the recorded contact height: undo the step and switch to skidding
    if (lastZ > -Integer.MAX_VALUE)
    {
      if (position.z < lastZ)
      {
        rollback();
        state = MODE_SKID;
      }
      // Clears the contact height, so only the step right after a contact is tested.
      lastZ = -Integer.MAX_VALUE;
    }
  }
  public final void stepSkid(int dt)
  {
    spin.x = 0;
    spin.y = 0;
    spin.z = 0;
    // dot is shifted by 7 here and the products divided by 128, giving the same shift of 14 as
    // integrate.
    int dot = velocity.x * normal.x + velocity.y * normal.y + velocity.z * normal.z;
    dot >>= 7;
    int vx = velocity.x - ((dot * normal.x) / 128);
    int vy = velocity.y - ((dot * normal.y) / 128);
    int vz = velocity.z - ((dot * normal.z) / 128);
    int cx = (spin.y * normal.z - spin.z * normal.y) >> 11;
    int cy = (spin.z * normal.x - spin.x * normal.z) >> 11;
    int cz = (spin.x * normal.y - spin.y * normal.x) >> 11;
    int dx = vx - cx;
    int dy = vy - cy;
    int dz = vz - cz;
    // d is the slip speed along the surface.
    int d = Util3D.sqrt(dx * dx + dy * dy + dz * dz);
    // Once the slip stops shrinking, or is zero, the body switches to rolling and runs that step
    // now; update is called again, so the running flag still applies.
    if ((d == 0) || (d >= bestDist))
    {
      state = MODE_ROLL;
      update(dt);
      return;
    }
    // prevBestDist lets rollback restore the previous best.
    prevBestDist = bestDist;
    bestDist = d;
    prevForce.set(force);
    // Unit slip direction scaled by 256.
    int ux = (dx << 8) / d;
    int uy = (dy << 8) / d;
    int uz = (dz << 8) / d;
    force.x = 0;
    force.y = 0;
    force.z = -512;
    // Friction opposes the slip: strength * u * 1024 >> 16 equals strength * u / 64, e.g. strength
    // 100 and ux 256 give 400.
    force.x -= (strength * ux * 1024) >> 16;
    force.y -= (strength * uy * 1024) >> 16;
    force.z -= (strength * uz * 1024) >> 16;
    cx = (uz * normal.y - uy * normal.z) >> 7;
    cy = (ux * normal.z - uz * normal.x) >> 7;
    cz = (uy * normal.x - ux * normal.y) >> 7;
    // Spin gained from friction grows with strength and with the normal's z part.
    int ns = (1024 * normal.z) >> 7;
    int sr = (5 * strength * ns) / 512;
    prevSpin.set(spin);
    spin.x += (cx * sr) >> 4;
    spin.y += (cy * sr) >> 4;
    spin.z += (cz * sr) >> 4;
    prevVelocity.set(velocity);
    avgVelocity.x = ((prevVelocity.x << 1) + force.x) / 2;
    avgVelocity.y = ((prevVelocity.y << 1) + force.y) / 2;
    avgVelocity.z = ((prevVelocity.z << 1) + force.z) / 2;
    velocity.x += force.x * dt / 256;
    velocity.y += force.y * dt / 256;
    velocity.z += force.z * dt / 256;
    lastPosition.set(position);
    position.x += avgVelocity.x * dt / 256;
    position.y += avgVelocity.y * dt / 256;
    position.z += avgVelocity.z * dt / 256;
    lastZ = -Integer.MAX_VALUE;
  }
  public final void stepRoll(int dt)
  {
    prevForce.set(force);
    int dot = velocity.x * normal.x + velocity.y * normal.y + velocity.z * normal.z;
    dot >>= 7;
    int vx = velocity.x - ((dot * normal.x) / 128);
    int vy = velocity.y - ((dot * normal.y) / 128);
    int vz = velocity.z - ((dot * normal.z) / 128);
    force.x = 0;
    force.y = 0;
    force.z = -512;
    // Rolling resistance is friction/256 of the tangential velocity.
    force.x -= (friction * vx) / 256;
    force.y -= (friction * vy) / 256;
    force.z -= (friction * vz) / 256;
    // friction must not reverse the horizontal motion
    if (force.x == 0 || velocity.x * (velocity.x + force.x) < 0)
    {
      // With dt 256 this brings the velocity on that axis to exactly zero; e.g. velocity 100 and
      // force -150 give force -100.
      force.x = -velocity.x;
    }
    if (force.y == 0 || velocity.y * (velocity.y + force.y) < 0)
    {
      force.y = -velocity.y;
    }
    prevVelocity.set(velocity);
    avgVelocity.x = ((prevVelocity.x << 1) + force.x) / 2;
    avgVelocity.y = ((prevVelocity.y << 1) + force.y) / 2;
    avgVelocity.z = ((prevVelocity.z << 1) + force.z) / 2;
    velocity.x += force.x * dt / 256;
    velocity.y += force.y * dt / 256;
    velocity.z += force.z * dt / 256;
    prevSpin.set(spin);
    // Spin is worked out from the velocity, so a rolling body turns as though it rolls without
    // slipping.
    spin.x = (velocity.z * normal.y - velocity.y * normal.z) >> 3;
    spin.y = (velocity.x * normal.z - velocity.z * normal.x) >> 3;
    spin.z = (velocity.y * normal.x - velocity.x * normal.y) >> 3;
    lastPosition.set(position);
    position.x += avgVelocity.x * dt / 256;
    position.y += avgVelocity.y * dt / 256;
    position.z += avgVelocity.z * dt / 256;
    lastZ = -Integer.MAX_VALUE;
  }
  public final void projectOut(Vector3D n)
  {
    // Removes the velocity along n with the same shift of 14 as the skid step, without bounce or
    // hit count.
    int dot = velocity.x * n.x + velocity.y * n.y + velocity.z * n.z;
    dot >>= 7;
    velocity.x -= (dot * n.x) / 128;
    velocity.y -= (dot * n.y) / 128;
    velocity.z -= (dot * n.z) / 128;
  }
  public final void update(int dt)
  {
    if (!running)
    {
      return;
    }
    // Saved so rollback can restore the direction.
    prevDirection.x = direction.x;
    prevDirection.y = direction.y;
    prevDirection.z = direction.z;
    switch (state)
    {
      case MODE_FLIGHT:
        stepFlight(dt);
        break;
      case MODE_SKID:
        stepSkid(dt);
        break;
      case MODE_ROLL:
        stepRoll(dt);
        break;
    }
    // Spin is added into an accumulated rotation vector at 1/64 scale.
    direction.x += spin.x >> 6;
    direction.y += spin.y >> 6;
    direction.z += spin.z >> 6;
    magnitude = Util3D.sqrt(direction.x * direction.x + direction.y * direction.y + direction.z * direction.z);
    // sc is 2^28 / magnitude, so correction is a length-4096 vector opposite direction; e.g.
    // direction (8192, 0, 0) gives sc 32768, correction.x -4096, and one loop pass leaves
    // direction.x 4096.
    int sc = magnitude == 0 ? 1 : 4194304 / magnitude;
    sc <<= 6;
    // A zero direction gives sc 1 and magnitude 1, so no division by zero occurs and the loop does
    // not run.
    if (magnitude == 0)
    {
      magnitude = 1;
    }
    correction.x = (-direction.x * sc) >> 16;
    correction.y = (-direction.y * sc) >> 16;
    correction.z = (-direction.z * sc) >> 16;
    // wrap the accumulated rotation back into one full turn
    while (magnitude > 4096)
    {
      magnitude -= 4096;
      direction.x += (correction.x * 4096) >> 12;
      direction.y += (correction.y * 4096) >> 12;
      direction.z += (correction.z * 4096) >> 12;
    }
  }
}
