import static org.junit.Assert.fail;

/**
 * What a test does to the running game: keys as a player presses them, and waits for a screen.
 */
final class UserActions {
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;
  static final int FIRE = -5;
  static final int LEFT_SOFT = -6;
  static final int RIGHT_SOFT = -7;

  static void press(int... keys) {
    for (int key : keys) {
      EmulatorRunner.press(key);
    }
  }

  /** Waits until the game shows screen nextState, for at most 20 seconds. */
  static void waitFor(int screen) {
    long end = System.currentTimeMillis() + 20000;
    while (cMIDlet.game.nextState != screen) {
      if (System.currentTimeMillis() > end) {
        fail("screen " + screen + " not reached; on " + cMIDlet.game.nextState);
      }
      EmulatorRunner.pause(20);
    }
    EmulatorRunner.pause(150);
  }

  /** Moves the menu's cursor to item with the up and down keys, and selects it. */
  static void choose(int item) {
    while (cMIDlet.game.menuCursor != item) {
      press(cMIDlet.game.menuCursor > item ? UP : DOWN);
    }
    press(FIRE);
  }

  /** From a fresh record store: language, sound question, loading, to the main menu. */
  static void toMainMenu() {
    if (cMIDlet.game.nextState == 6) {
      return;
    }
    waitFor(31);
    press(FIRE);
    waitFor(8);
    press(FIRE);
    waitFor(6);
  }
}
