/*
 * Loads each of the five languages through loadSprites and checks that each has 350 texts and its
 * own text 10.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Every language loads through loadSprites with as many texts as English, and shows its own.
 */
@RunWith(EmulatorRunner.class)
public class LanguageTest {
  @Test
  public void everyLanguageHasEveryText() {
    UserActions.waitFor(31);
    cMIDlet.game.paused = true;
    EmulatorRunner.pause(200);
    String[] titles = new String[5];
    for (int language = 0; language < 5; language++) {
      GolfCanvas.language = language;
      cMIDlet.game.loadSprites();
      assertEquals(GolfCanvas.spriteIndex[0].length, 350);
      titles[language] = GolfCanvas.getText(10);
      for (int other = 0; other < language; other++) {
        assertNotEquals(titles[other], titles[language]);
      }
    }
    // The loop leaves the last language, index 4, loaded, so text 61 is checked in that language.
    assertEquals("Franc\u00e9s", GolfCanvas.getText(61));
  }
}
