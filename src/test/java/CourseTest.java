import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.mascotcapsule.micro3d.v3.Vector3D;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The 18 holes through the game's loader: tees, pin, and the ball against the ground as the
 * computer's planning (Fighter.computeShot, simulateHit) plays it.
 */
@RunWith(EmulatorRunner.class)
public class CourseTest {
  private RaceScene scene;
  private Fighter golfer;

  /** Puts the active ball at (x, y) on the ground, the golfer standing at it facing the pin. */
  private void placeBall(int x, int y) {
    RaceScene.activeBall.reset(x, y, scene.getGroundHeight(x, y));
    RaceScene.activeBall.lastHit = scene.findFaceAt(x, y);
    golfer.reset();
    golfer.faceTarget(scene.pinPosition);
  }

  private int shot(int power) {
    return golfer.computeShot(golfer.computeDamage(power), golfer.getRange(), golfer.heading, scene.pinPosition.x,
        scene.pinPosition.y, 1000);
  }

  /** One frame of a ball, stepped as Fighter.computeShot steps it. */
  private void step(PhysicsBody body) {
    int[] status = new int[1];
    for (int fraction = 256; fraction != 0;) {
      body.update(fraction);
      fraction -= body.hasState() ? scene.moveBallOnGround(body, fraction, status) : scene.moveBallInAir(body, fraction, status);
    }
  }

  /** A shot from the active ball at 45 degrees, with spin put in along its line, 20 frames on. */
  private PhysicsBody flight(int spin) {
    PhysicsBody ball = new PhysicsBody(0, 0, 0);
    ball.copyFrom(RaceScene.activeBall);
    ball.launch(RaceScene.upVector, golfer.computeDamage(50), golfer.getRange(), 512, 0, spin, 0);
    for (int i = 0; i < 20; i++) {
      step(ball);
    }
    return ball;
  }

  @Test
  public void everyHoleLoadsAndPlays() throws Exception {
    Field field = GolfCanvas.class.getDeclaredField("holeValues");
    field.setAccessible(true);
    int[][] yards = (int[][]) field.get(null);
    for (int hole = 0; hole < 18; hole++) {
      for (int tee = 2; tee >= 0; tee--) {
        GolfCanvas.tee = tee;
        scene = HoleTest.loadHole(hole);
        while (scene.state == 0) {
          scene.updateFrame();
        }
        Vector3D ball = RaceScene.activeBall.getPosition();
        double yardsToPin = Math.hypot(scene.pinPosition.x - ball.x, scene.pinPosition.y - ball.y) / 100;
        assertTrue("hole " + (hole + 1) + " tee " + tee, Math.abs(yardsToPin - yards[tee][hole]) <= 3);
      }
      assertEquals(GolfCanvas.parTable[hole], scene.par);
      assertEquals(4, scene.getTerrainType(scene.findFaceAt(scene.pinPosition.x, scene.pinPosition.y)));
      golfer = scene.golfers[0];

      // from the forward tee, the club selectTarget picks at full power rests on the course
      golfer.reset();
      golfer.faceTarget(scene.pinPosition);
      golfer.selectTarget(scene.pinPosition);
      assertEquals("hole " + (hole + 1), 0, shot(100) & 0x0C);

      // the computer's planning finishes, from the tee and on the green
      golfer.resetSearch();
      int tries = 0;
      while (golfer.updateAim() != 1) {
        assertTrue(++tries < 100);
      }
      placeBall(scene.pinPosition.x + 600, scene.pinPosition.y);
      assertEquals(1, golfer.updateAim());
    }

    // hole 1: a putt of three yards drops at some power, off the green side it curves
    scene = HoleTest.loadHole(0);
    while (scene.state == 0) {
      scene.updateFrame();
    }
    golfer = scene.golfers[0];
    placeBall(scene.pinPosition.x, scene.pinPosition.y - 300);
    golfer.stance = 5;
    golfer.slot = 14;
    boolean holed = false;
    for (int power = 10; power <= 100 && !holed; power += 2) {
      placeBall(scene.pinPosition.x, scene.pinPosition.y - 300);
      holed = (shot(power) & 4) != 0;
    }
    assertTrue(holed);
    placeBall(scene.pinPosition.x - 800, scene.pinPosition.y);
    shot(20);
    assertNotEquals(0, golfer.lastAdjust);

    // a copy of a putt under way, as the planning makes one, rolls on as the putt does
    placeBall(scene.pinPosition.x - 800, scene.pinPosition.y);
    PhysicsBody putt = new PhysicsBody(0, 0, 0);
    putt.copyFrom(RaceScene.activeBall);
    putt.launch(scene.getFaceNormal(putt.lastHit), golfer.computeDamage(20), golfer.getRange(), golfer.heading, 0, 0, 5);
    step(putt);
    PhysicsBody copy = new PhysicsBody(0, 0, 0);
    copy.copyFrom(putt);
    for (int i = 0; i < 10; i++) {
      step(putt);
      step(copy);
    }
    assertEquals(putt.getPosition().x, copy.getPosition().x);
    assertEquals(putt.getPosition().y, copy.getPosition().y);

    // spin put in along the line of a shot is taken off at any heading: at 45 degrees the shot
    // flies as one without it
    PhysicsBody plain = flight(0);
    PhysicsBody spun = flight(400);
    assertEquals(plain.getPosition().x, spun.getPosition().x);
    assertEquals(plain.getPosition().z, spun.getPosition().z);

    // a full shot 90 degrees off the line leaves the course: status -20000
    placeBall(0, scene.pinPosition.y - 20000);
    golfer.selectTarget(scene.pinPosition);
    golfer.setHeading(golfer.heading + 1024);
    assertEquals(8, shot(100) & 0x0C);
  }
}
