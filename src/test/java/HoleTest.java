/*
 * Plays hole 1 by hand with the game loop paused. loadHole builds the scene through the game's
 * loader, frame feeds one key mask through input and update, until steps keyless frames toward a
 * state, and swing times the fire presses against the gauge. All of them share the static scene,
 * which must be set before they run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Playing a hole: quick play from the main menu, then hole 1 driven frame by frame with the key
 * masks the game loop would set.
 */
@RunWith(EmulatorRunner.class)
public class HoleTest {
  /**
   * Key bits that frame writes to both key masks; a mask of 0 means no key.
   */
  private static final int FIRE = 0x2000;
  private static final int LEFT = 0x1000;
  static RaceScene scene;

  /** Loads hole 1 afresh through the game's loader, the game loop paused. */
  static RaceScene loadHole(int hole) {
    // The menu walk runs only when the game is not already on screen 3, so a later load in the
    // same JVM starts from the round already running.
    if (cMIDlet.game.nextState != 3) {
      UserActions.toMainMenu();
      UserActions.choose(1);
      UserActions.waitFor(35);
      UserActions.press(UserActions.RIGHT_SOFT);
      UserActions.waitFor(3);
    }
    // Pausing and sleeping first gives the live loop time to stop before the statics below are
    // rewritten.
    cMIDlet.game.paused = true;
    EmulatorRunner.pause(200);
    GolfCanvas.sharedRng = new Random(7);
    GolfCanvas.players[0].human = true;
    GolfCanvas.players[1].human = false;
    GolfCanvas.holeIndex = hole;
    // Restarting loadStep at 0 and calling the loader eleven times, each with a fresh off-screen
    // 176 by 220 graphics, runs the load through its steps.
    cMIDlet.game.loadStep = 0;
    for (int step = 0; step <= 10; step++) {
      cMIDlet.game.loadHoleFrame(Image.createImage(176, 220).getGraphics(), false);
    }
    return scene = GolfCanvas.getScene();
  }

  /**
   * Marks the keys as both just pressed and held, then returns updateFrame's result; a nonzero
   * result marks an event, such as 11 at the hole's end.
   */
  static int frame(int keys) {
    GolfCanvas.keyPressedMask = keys;
    GolfCanvas.keyCurrentMask = keys;
    scene.handleInput();
    return scene.updateFrame();
  }

  /**
   * Steps at most 3000 keyless frames and returns 0 if the state was reached or the limit hit,
   * otherwise the first nonzero frame result.
   */
  static int until(int state) {
    int result = 0;
    for (int i = 0; i < 3000 && scene.state != state && result == 0; i++) {
      result = frame(0);
    }
    return result;
  }

  /** Fire, fire again at the power percent, then at the accuracy's centre. */
  static void swing(int percent) {
    frame(FIRE);
    while (scene.gauge.getScore() < percent) {
      frame(0);
    }
    frame(FIRE);
    for (int i = 0; i < 200 && !scene.gauge.isFinished(); i++) {
      // Fire is sent only while the power reads 0, and the loop gives up after 200 frames.
      frame(scene.gauge.getPower() == 0 ? FIRE : 0);
    }
    until(4);
  }

  @Test
  public void humansAimAndSwingAndTheFarthestPlaysNext() {
    scene = loadHole(0);
    scene.golfers[1].human = true;
    until(1);
    assertEquals(scene.golfers[0], scene.activeGolfer);
    int teeY = RaceScene.activeBall.getPosition().y;
    swing(50);
    assertEquals(1, scene.golfers[0].hitCount);
    until(1);
    assertEquals(scene.golfers[1], scene.activeGolfer);
    // Six frames of left turn golfer 1's aim, so the harder swing lands farther up and left of the
    // first ball, and golfer 0, the shorter, plays next.
    for (int i = 0; i < 6; i++) {
      frame(LEFT);
    }
    swing(90);
    int shortX = RaceScene.balls[0].getPosition().x;
    int shortY = RaceScene.balls[0].getPosition().y;
    assertTrue(RaceScene.balls[1].getPosition().y > shortY + 3000);
    assertTrue(shortY > teeY + 3000);
    assertTrue(RaceScene.balls[1].getPosition().x < shortX - 1000);
    until(1);
    assertEquals(scene.golfers[0], scene.activeGolfer);
  }

  /** The camera's mover: a curved move given no duration takes the default one and ends. */
  @Test
  public void aCurvedMoveWithNoDurationEndsOnItsTarget() {
    Interpolator mover = new Interpolator();
    mover.start(100, 2, 0);
    for (int i = 0; i < 100 && mover.advance(); i++) {
    }
    assertEquals(100, mover.getValue());
  }

  @Test
  public void outOfBoundsCostsAStrokeAndComputersHoleOut() {
    scene = loadHole(0);
    until(1);
    int teeX = RaceScene.activeBall.getPosition().x;
    int teeY = RaceScene.activeBall.getPosition().y;
    // Sixty-four frames of left send a full swing off the course; the stroke plus a penalty make
    // two, and the ball returns to the tee.
    for (int i = 0; i < 64; i++) {
      frame(LEFT);
    }
    swing(100);
    assertEquals(2, scene.golfers[0].hitCount);
    assertEquals(GolfCanvas.getText(198), scene.statusText);
    assertEquals(teeX, RaceScene.activeBall.getPosition().x);
    assertEquals(teeY, RaceScene.activeBall.getPosition().y);

    // Once both golfers are computers, frames run until one returns 11; each stored score is
    // strokes minus 4.
    scene.golfers[0].human = false;
    int result = 0;
    for (int i = 0; i < 40000 && result == 0; i++) {
      result = frame(0);
    }
    assertEquals(11, result);
    for (int i = 0; i < 2; i++) {
      Fighter golfer = scene.golfers[i];
      assertTrue(golfer.holedOut);
      assertEquals(golfer.hitCount - 4, golfer.scores[0]);
    }
    assertTrue(scene.golfers[1].hitCount < 10);
    assertEquals(2, scene.messageCount);

    // as the game loop does with 11: the end of the hole, the scorecard, then the next hole
    cMIDlet.game.nextState = 4;
    cMIDlet.game.paused = false;
    UserActions.waitFor(15);
    UserActions.press(UserActions.LEFT_SOFT);
    UserActions.waitFor(3);
    assertEquals(1, GolfCanvas.holeIndex);
  }
}
