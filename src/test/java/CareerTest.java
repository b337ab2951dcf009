import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Career: the name entry makes the career player, the shop buys and refunds upgrades, its pages
 * turn, and the player survives a restart.
 */
@RunWith(EmulatorRunner.class)
public class CareerTest {
  @Test
  public void createPlayerShopAndRestart() {
    UserActions.toMainMenu();
    UserActions.press(UserActions.DOWN, UserActions.DOWN, UserActions.FIRE);
    UserActions.waitFor(26);
    UserActions.press(UserActions.DOWN, UserActions.FIRE, UserActions.RIGHT, UserActions.RIGHT, UserActions.DOWN);
    UserActions.press(UserActions.LEFT_SOFT);
    UserActions.waitFor(27);
    UserActions.press(UserActions.LEFT_SOFT);
    UserActions.waitFor(18);
    Fighter player = GolfCanvas.savedPlayer;
    assertEquals("Aab", player.name);
    assertEquals(2, player.textureId);

    // shop: buy the power upgrade, a second one is short of money, refund, buy again, confirm
    player.money = 30000;
    int drive = player.distances[0];
    UserActions.press(UserActions.DOWN, UserActions.DOWN, UserActions.DOWN, UserActions.FIRE);
    UserActions.waitFor(11);
    UserActions.press(UserActions.DOWN, UserActions.RIGHT, UserActions.RIGHT, UserActions.LEFT, UserActions.RIGHT);
    UserActions.press(UserActions.RIGHT_SOFT);
    UserActions.waitFor(18);
    assertEquals(1, player.levels[0]);
    assertEquals(5000, player.money);
    assertTrue(player.distances[0] > drive);

    // the shop's pages: awards 2/4 and 3/4, statistics 4/4, and back to page 1/4
    UserActions.press(UserActions.FIRE);
    UserActions.waitFor(11);
    UserActions.press(UserActions.RIGHT);
    UserActions.waitFor(30);
    UserActions.press(UserActions.RIGHT, UserActions.RIGHT);
    UserActions.waitFor(34);
    UserActions.press(UserActions.RIGHT);
    UserActions.waitFor(11);

    // what exit writes, a second start reads back
    GolfCanvas.loadSaveRecord(true);
    GolfCanvas.savedPlayer = null;
    GolfCanvas.loadSaveRecord(false);
    assertEquals("Aab", GolfCanvas.savedPlayer.name);
    assertEquals(1, GolfCanvas.savedPlayer.levels[0]);
    assertEquals(5000, GolfCanvas.savedPlayer.money);
  }
}
