import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Playing a hole: quick play from the main menu, then the hole driven frame by frame.
 */
@RunWith(EmulatorRunner.class)
public class HoleTest {
  @Test
  public void debug() {
    UserActions.toMainMenu();
    UserActions.press(UserActions.FIRE);
    UserActions.waitFor(35);
    UserActions.press(UserActions.RIGHT_SOFT);
    UserActions.waitFor(3);
    EmulatorRunner.pause(4000);
    cMIDlet.game.paused = true;
    EmulatorRunner.pause(200);
    RaceScene scene = GolfCanvas.getScene();
    System.out.println("DBG state=" + scene.state + " tip=" + scene.throttle.getTipX() + "," + scene.throttle.getTipY() + " amount=" + scene.throttleAmount
        + " screen=" + GolfCanvas.screenX + "," + GolfCanvas.screenY + " ball=" + RaceScene.activeCar.getPosition().x + "," + RaceScene.activeCar.getPosition().y + "," + RaceScene.activeCar.getPosition().z);
    com.mascotcapsule.micro3d.v3.AffineTrans t = GolfCanvas.figureLayout.getAffineTrans();
    System.out.println("DBG view " + t.m00 + " " + t.m01 + " " + t.m02 + " " + t.m03 + " / " + t.m10 + " " + t.m11 + " " + t.m12 + " " + t.m13 + " / " + t.m20 + " " + t.m21 + " " + t.m22 + " " + t.m23);
  }
}
