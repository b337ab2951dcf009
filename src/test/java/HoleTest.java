import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mascotcapsule.micro3d.v3.Vector3D;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Playing a hole: quick play from the main menu, then the hole driven frame by frame with the
 * key masks the game loop would set.
 */
@RunWith(EmulatorRunner.class)
public class HoleTest {
  private RaceScene scene;

  private int frame(int keys) {
    GolfCanvas.keyPressedMask = keys;
    GolfCanvas.keyCurrentMask = keys;
    scene.handleInput();
    return scene.updateFrame();
  }

  private int frames(int count) {
    int result = 0;
    for (int i = 0; i < count && result == 0; i++) {
      result = frame(0);
    }
    return result;
  }

  @Test
  public void debug() {
    UserActions.toMainMenu();
    UserActions.press(UserActions.FIRE);
    UserActions.waitFor(35);
    UserActions.press(UserActions.RIGHT_SOFT);
    UserActions.waitFor(3);
    cMIDlet.game.paused = true;
    EmulatorRunner.pause(200);
    scene = GolfCanvas.getScene();
    scene.carStates[0].player = false;
    for (int st = 0; st < 6; st++) { StringBuffer b = new StringBuffer("DBG dist " + st + ":"); for (int c = 0; c < 15; c++) b.append(" " + scene.carStates[0].distances[st * 15 + c]); System.out.println(b); }
    int r = 0, f = 0, last = -1;
    while (r == 0 && f++ < 20000) { r = frame(0); if (scene.state != last) { last = scene.state; if (last == 9 && RaceScene.activeCar.distanceTo(scene.playerPosition.x, scene.playerPosition.y) < 45) { Fighter g = scene.activeCarState; int sh = g.heading; int ss = g.stance, sl = g.slot; g.faceTarget(scene.playerPosition); g.stance = 3; g.slot = 11; int d = RaceScene.activeCar.distanceTo(scene.playerPosition.x, scene.playerPosition.y); StringBuffer b = new StringBuffer("DBG chip d=" + d + " lie=" + scene.getSpeedLimit() + ":"); for (int pw = 30; pw <= 100; pw += 10) b.append(" " + pw + "->" + Integer.toHexString(g.computeShot(g.computeDamage(pw), g.getRange(), g.heading, scene.playerPosition.x, scene.playerPosition.y, d))); System.out.println(b); g.setHeading(sh); g.stance = ss; g.slot = sl; } if (last == 3 || last == 4) { Fighter g = scene.activeCarState; System.out.println("DBG st " + last + " " + g.name + " hits=" + g.hitCount + " angle=" + g.angle + " stance=" + g.stance + " slot=" + g.slot + " ball=" + RaceScene.activeCar.getPosition().x + "," + RaceScene.activeCar.getPosition().y + " lie=" + scene.getTerrainType(RaceScene.activeCar.lastHit) + " status=" + scene.statusText); } } }
    System.out.println("DBG r=" + r + " frames=" + f);
    for (int i = 0; i < 2; i++) System.out.println("DBG ball " + i + " hits=" + GolfCanvas.players[i].hitCount + " active=" + GolfCanvas.players[i].active + " score=" + GolfCanvas.players[i].scores[0]);
  }
}
