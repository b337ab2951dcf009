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

  /** From the main menu to the career menu, with a new career golfer. */
  private static Fighter toCareerMenu(boolean quickStart) {
    UserActions.toMainMenu();
    Fighter golfer = careerGolfer();
    GolfCanvas.quickStart = quickStart;
    UserActions.choose(3);
    UserActions.waitFor(18);
    return golfer;
  }

  /** The complete-hole cheat of the pause menu, with the strokes of the two golfers. */
  private static void completeHole(int strokes, int other) {
    UserActions.waitFor(3);
    RaceScene scene = GolfCanvas.getScene();
    scene.cheatScoreA = strokes;
    scene.cheatScoreB = other;
    scene.completeHoleCheat = true;
    UserActions.waitFor(15);
  }

  @Test
  public void careerMatchResumedBetweenHolesAndWon() {
    Fighter golfer = toCareerMenu(false);
    UserActions.press(UserActions.DOWN, UserActions.FIRE);
    UserActions.waitFor(28);
    // match play, against the first golfer
    UserActions.press(UserActions.DOWN);
    while (GolfCanvas.scoringMode != 0) {
      UserActions.press(UserActions.RIGHT);
    }
    UserActions.press(UserActions.FIRE);
    UserActions.waitFor(35);
    UserActions.press(UserActions.RIGHT_SOFT);
    completeHole(3, 6);

    // quit at the scorecard; Resume goes on with hole 2, the scores kept
    UserActions.press(UserActions.RIGHT_SOFT);
    UserActions.waitFor(6);
    UserActions.choose(0);
    UserActions.waitFor(3);
    assertEquals(1, GolfCanvas.holeIndex);
    assertEquals(golfer, GolfCanvas.players[0]);
    assertEquals(-1, golfer.scores[0]);
    assertTrue(golfer.careerStarted);

    // six up after hole 6 with three to play ends the match early: the next golfer is unlocked
    // and the prize paid
    for (int hole = 1; hole < 5; hole++) {
      golfer.scores[hole] = -1;
      GolfCanvas.players[1].scores[hole] = 0;
    }
    GolfCanvas.holeIndex = 5;
    completeHole(4, 5);
    assertEquals(1, GolfCanvas.getScene().resultType);
    assertFalse(GolfCanvas.golferLocked[1]);
    assertTrue(GolfCanvas.golferLocked[2]);
    assertEquals(25000, golfer.money);
    assertEquals(25000, golfer.statistics[8]);
    assertTrue(golfer.awards[12]);
    assertFalse(golfer.careerStarted);
    UserActions.press(UserActions.LEFT_SOFT);
    UserActions.waitFor(6);
  }

  @Test
  public void tourWonPaysAndUnlocksTheNextTour() {
    Fighter golfer = toCareerMenu(true);
    UserActions.press(UserActions.DOWN, UserActions.DOWN, UserActions.FIRE);
    UserActions.waitFor(21);
    UserActions.press(UserActions.FIRE);
    completeHole(3, 0);
    assertEquals(4, GolfCanvas.gameMode);

    // the last hole: the field's cards are level with par but one, which the golfer ties
    UserActions.press(UserActions.LEFT_SOFT);
    UserActions.waitFor(3);
    for (int group = 0; group < 5; group++) {
      java.util.Arrays.fill(GolfCanvas.handicapTable[group], 0);
    }
    GolfCanvas.handicapTable[0][4] = -3;
    GolfCanvas.holeIndex = 17;
    completeHole(3, 0);
    assertEquals(-3, golfer.scores[0] + golfer.scores[17]);
    assertEquals(100000, golfer.money);
    assertFalse(GolfCanvas.tourLocked[1]);
    assertTrue(GolfCanvas.tourLocked[2]);
    assertEquals(1, golfer.statistics[7]);
    assertEquals(68, golfer.statistics[0]);
    assertTrue(golfer.awards[14] && golfer.awards[9] && golfer.awards[8]);
    assertFalse(golfer.awards[15]);
    assertFalse(GolfCanvas.hasSavedGame);
    // a card better than the golfer's, as the leaderboard orders them, pays second place half
    GolfCanvas.handicapTable[1][0] = -10;
    assertEquals(50000, GolfCanvas.endRound(0));
    UserActions.press(UserActions.LEFT_SOFT);
    UserActions.waitFor(6);
  }

  @Test
  public void tutorialLessonsThenTheRoundAskedFor() {
    UserActions.toMainMenu();
    GolfCanvas.quickStart = false;
    UserActions.choose(1);
    UserActions.waitFor(35);
    UserActions.press(UserActions.LEFT_SOFT);
    UserActions.waitFor(3);
    RaceScene scene = GolfCanvas.getScene();
    assertEquals(5, GolfCanvas.gameMode);
    for (int i = 0; i < 100 && scene.state != 1; i++) {
      EmulatorRunner.pause(100);
    }
    assertEquals(296, scene.hud.lastId);
    // each lesson ends when its keys are pressed: aim, club, shot type (key 1), spin (0, then fire)
    int[] keys = {UserActions.LEFT, UserActions.DOWN, '1', '0', UserActions.FIRE};
    for (int lesson = 0; lesson < 5; lesson++) {
      UserActions.press(keys[lesson]);
      assertEquals(lesson < 3 ? lesson + 1 : lesson, GolfCanvas.lesson);
    }
    assertEquals(300, scene.hud.lastId);
    cMIDlet.game.paused = true;
    EmulatorRunner.pause(200);
    HoleTest.scene = scene;
    HoleTest.swing(40);
    assertEquals(5, GolfCanvas.lesson);

    // the practice hole's end starts the quick play round
    HoleTest.scene.cheatScoreA = 4;
    HoleTest.scene.completeHoleCheat = true;
    cMIDlet.game.paused = false;
    for (int i = 0; i < 100 && GolfCanvas.gameMode == 5; i++) {
      EmulatorRunner.pause(100);
    }
    UserActions.waitFor(3);
    assertEquals(1, GolfCanvas.gameMode);
    assertEquals(2, GolfCanvas.getScene().playerCount);
    UserActions.press(UserActions.RIGHT_SOFT);
    UserActions.waitFor(14);
    UserActions.press(UserActions.DOWN, UserActions.FIRE);
    UserActions.waitFor(6);
  }

  @Test
  public void careerGolfersShotsAndHolesEarnStatisticsAndAwards() {
    UserActions.toMainMenu();
    Fighter golfer = careerGolfer();
    GolfCanvas.quickStart = false;
    RaceScene scene = HoleTest.loadHole(0);
    assertEquals(golfer, scene.golfers[0]);
    HoleTest.until(1);
    HoleTest.swing(100);
    int drive = (int) Math.sqrt(RaceScene.balls[0].distanceSquaredTo(scene.lastBallPosition)) / 100;
    assertTrue(drive > 150);
    assertEquals(drive, golfer.statistics[1]);
    assertFalse(golfer.awards[0] || golfer.awards[1]);

    // a feat forced in the pause menu is given on the next shot, the others are not
    scene.forcedAwards[1] = true;
    HoleTest.until(1);
    HoleTest.swing(30);
    assertTrue(golfer.awards[1]);
    assertFalse(golfer.awards[0]);

    // a birdie after two others on the holes before: birdie count and streak, no eagle
    GolfCanvas.holeIndex = 2;
    golfer.scores[0] = -1;
    golfer.scores[1] = -2;
    scene.cheatScoreA = 3;
    scene.cheatScoreB = 4;
    scene.completeHoleCheat = true;
    assertEquals(11, HoleTest.frame(0));
    assertEquals(1, golfer.statistics[6]);
    assertEquals(0, golfer.statistics[5]);
    assertTrue(golfer.awards[7]);
    assertFalse(golfer.awards[4] || golfer.awards[5]);

    // a hole in one counts as one and earns its award, but it starts no streak
    golfer.awards[7] = false;
    golfer.scores[1] = 0;
    scene = HoleTest.loadHole(3);
    scene.cheatScoreA = 1;
    scene.cheatScoreB = 4;
    scene.completeHoleCheat = true;
    HoleTest.frame(0);
    assertEquals(1, golfer.statistics[4]);
    assertTrue(golfer.awards[5]);
    assertFalse(golfer.awards[7]);
    cMIDlet.game.paused = false;
    UserActions.press(UserActions.RIGHT_SOFT);
    UserActions.waitFor(14);
    UserActions.press(UserActions.DOWN, UserActions.FIRE);
    UserActions.waitFor(6);
  }
}
