import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A new user's first start: language, sound question, loading bar, main menu; then the options.
 */
@RunWith(EmulatorRunner.class)
public class StartupTest {
  @Test
  public void firstStartThenOptions() {
    UserActions.waitFor(31);
    UserActions.press(UserActions.FIRE);
    UserActions.waitFor(8);
    UserActions.press(UserActions.UP, UserActions.FIRE);
    UserActions.waitFor(6);
    assertTrue(GolfCanvas.musicOn);
    assertEquals("Resume", GolfCanvas.getText(4));
    assertEquals("", cMIDlet.game.menuItems[0]);
    assertEquals(1, cMIDlet.game.menuCursor);

    // Options: main menu item 5; sound off, then help pages 1/2 and 2/2 and back
    UserActions.press(UserActions.DOWN, UserActions.DOWN, UserActions.DOWN, UserActions.DOWN, UserActions.FIRE);
    UserActions.waitFor(10);
    UserActions.press(UserActions.DOWN, UserActions.FIRE);
    UserActions.waitFor(10);
    assertFalse(GolfCanvas.sfxOn);
    UserActions.press(UserActions.DOWN, UserActions.DOWN, UserActions.DOWN, UserActions.FIRE);
    UserActions.waitFor(12);
    UserActions.press(UserActions.RIGHT);
    UserActions.press(UserActions.RIGHT_SOFT);
    UserActions.waitFor(10);
    assertEquals(8, cMIDlet.game.menuCursor);

    // reset: cancel keeps the options, confirm goes to the main menu
    UserActions.press(UserActions.DOWN, UserActions.FIRE);
    UserActions.waitFor(32);
    UserActions.press(UserActions.RIGHT_SOFT);
    UserActions.waitFor(10);
    UserActions.press(UserActions.FIRE);
    UserActions.waitFor(32);
    UserActions.press(UserActions.LEFT_SOFT);
    UserActions.waitFor(6);

    // what exit writes, a second start reads back
    GolfCanvas.loadSaveRecord(true);
    GolfCanvas.sfxOn = true;
    GolfCanvas.musicOn = false;
    GolfCanvas.loadSaveRecord(false);
    assertFalse(GolfCanvas.sfxOn);
    assertTrue(GolfCanvas.musicOn);
  }
}
