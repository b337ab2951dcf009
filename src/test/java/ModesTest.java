import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mascotcapsule.micro3d.v3.Vector3D;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Rounds as a user leaves them: Resume after quitting mid-hole, also after a practice hole, and
 * after the last hole; the career challenge's best result per hole.
 */
@RunWith(EmulatorRunner.class)
public class ModesTest {
  @Test
  public void resumeMidHoleAndChallengeBest() {
    // quit a quick-play hole after the first shot, then Resume puts the ball back where it lay
    RaceScene scene = HoleTest.loadHole(0);
    scene.golfers[0].human = false;
    for (int i = 0; i < 3000 && GolfCanvas.players[0].hitCount == 0 || scene.state != 4; i++) {
      scene.updateFrame();
    }
    Vector3D lay = new Vector3D();
    lay.set(RaceScene.balls[0].getPosition());
    scene.golfers[0].human = true;
    cMIDlet.game.paused = false;
    UserActions.press(UserActions.RIGHT_SOFT);
    UserActions.waitFor(14);
    UserActions.press(UserActions.DOWN, UserActions.FIRE);
    UserActions.waitFor(6);
    // a practice hole played to its end leaves that saved round as it was
    UserActions.choose(4);
    UserActions.waitFor(3);
    GolfCanvas.getScene().cheatScoreA = 4;
    GolfCanvas.getScene().completeHoleCheat = true;
    UserActions.waitFor(6);
    assertTrue(GolfCanvas.hasSavedGame);
    UserActions.choose(0);
    UserActions.waitFor(3);
    assertEquals(1, GolfCanvas.gameMode);
    assertEquals(lay.x, RaceScene.balls[0].getPosition().x);
    assertEquals(lay.y, RaceScene.balls[0].getPosition().y);
    assertEquals(1, GolfCanvas.players[0].hitCount);

    // the round's last hole completed, left at the scorecard, a practice hole played: Resume ends
    // the round on the main menu
    GolfCanvas.holeIndex = 17;
    GolfCanvas.getScene().cheatScoreA = 4;
    GolfCanvas.getScene().cheatScoreB = 4;
    GolfCanvas.getScene().completeHoleCheat = true;
    UserActions.waitFor(15);
    UserActions.press(UserActions.RIGHT_SOFT);
    UserActions.waitFor(6);
    UserActions.choose(4);
    UserActions.waitFor(3);
    GolfCanvas.getScene().cheatScoreA = 4;
    GolfCanvas.getScene().completeHoleCheat = true;
    UserActions.waitFor(6);
    UserActions.choose(0);
    UserActions.waitFor(6);
    assertFalse(GolfCanvas.hasSavedGame);

    // career challenge on hole 1, completed in three strokes: a birdie is the hole's best
    GolfCanvas.savedPlayer = GolfCanvas.basePlayer;
    UserActions.choose(3);
    UserActions.waitFor(18);
    UserActions.press(UserActions.FIRE);
    UserActions.waitFor(16);
    // the preview shows the last hole played, hole 18; right goes on to hole 1
    UserActions.press(UserActions.RIGHT, UserActions.FIRE);
    UserActions.waitFor(3);
    GolfCanvas.getScene().cheatScoreA = 3;
    GolfCanvas.getScene().completeHoleCheat = true;
    UserActions.waitFor(16);
    assertEquals(3, GolfCanvas.savedPlayer.bestResults[0]);
    assertTrue(GolfCanvas.savedPlayer.bestResults[1] == 8);
  }
}
