import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The career's progress as rounds end: a career match won, a tour won, and what the career
 * golfer's play earns in statistics and awards.
 */
@RunWith(EmulatorRunner.class)
public class ProgressTest {
  /** The career golfer as the name entry makes it. */
  private static Fighter careerGolfer() {
    Fighter golfer = new Fighter(true, "Ann");
    golfer.textureId = 1;
    golfer.initDistances();
    GolfCanvas.savedPlayer = golfer;
    return golfer;
  }

  /** The complete-hole cheat of the pause menu, with the strokes of the two golfers. */
  private static void completeHole(int strokes, int other) {
    UserActions.waitFor(3);
    RaceScene scene = GolfCanvas.getScene();
    scene.startSpeedA = strokes;
    scene.startSpeedB = other;
    scene.retreatRequested = true;
    UserActions.waitFor(15);
  }

  @Test
  public void careerMatchResumedBetweenHolesAndWon() {
    UserActions.toMainMenu();
    Fighter golfer = careerGolfer();
    UserActions.press(UserActions.DOWN, UserActions.DOWN, UserActions.FIRE);
    UserActions.waitFor(18);
    UserActions.press(UserActions.DOWN, UserActions.FIRE);
    UserActions.waitFor(28);
    UserActions.press(UserActions.FIRE);
    UserActions.waitFor(35);
    UserActions.press(UserActions.RIGHT_SOFT);
    completeHole(3, 6);

    // quit at the scorecard; Resume goes on with hole 2, the scores kept
    UserActions.press(UserActions.RIGHT_SOFT);
    UserActions.waitFor(6);
    UserActions.press(UserActions.UP, UserActions.FIRE);
    UserActions.waitFor(3);
    assertEquals(1, GolfCanvas.holeIndex);
    assertEquals(golfer, GolfCanvas.players[0]);
    assertEquals(-1, golfer.scores[0]);
    assertTrue(golfer.careerStarted);

    // the front nine's last hole ends the match: the next golfer is unlocked and the prize paid
    GolfCanvas.holeIndex = 8;
    completeHole(4, 5);
    assertFalse(GolfCanvas.courseUnlocked[1]);
    assertTrue(GolfCanvas.courseUnlocked[2]);
    assertEquals(25000, golfer.cursor);
    assertEquals(25000, golfer.statistics[8]);
    assertTrue(golfer.keyStates[12]);
    assertFalse(golfer.careerStarted);
    UserActions.press(UserActions.LEFT_SOFT);
    UserActions.waitFor(6);
  }
}
