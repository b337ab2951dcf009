import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The club tables the game loads from /sounds (GolfCanvas.loadSounds) make a club set a golfer
 * knows: Fighter.computeDistances, flat ground, no wind, full power, in yards.
 */
@RunWith(EmulatorRunner.class)
public class ClubTableTest {
  private static int[] lengths(int powerLevel) {
    Fighter golfer = new Fighter(true, "");
    golfer.levels = new int[] {powerLevel, 0, 0, 0};
    golfer.initDistances();
    return golfer.distances;
  }

  private static void within(String club, int yards, int min, int max) {
    assertTrue(club + ": " + yards + " yards, not " + min + ".." + max, yards >= min && yards <= max);
  }

  @Test
  public void clubLengthsAndPowerUpgrade() {
    UserActions.waitFor(31);
    // the clubs the computer and selectTarget fall back on: full 0, punch 11, chip 7, pitch 11, putts
    for (int index : new int[] {0, 15 + 11, 45 + 7, 60 + 11, 75 + 13, 75 + 14}) {
      assertTrue("club " + index % 15 + " of shot type " + index / 15, Fighter.enabledFlags[index] != 0);
    }
    int[] d = lengths(0);
    int previous = 0;
    for (int club = 1; club < 15; club++) {
      if (Fighter.enabledFlags[club] != 0) {
        assertTrue("full swing club " + club + ": " + d[club] + " after " + d[previous], d[club] < d[previous]);
        previous = club;
      }
    }
    within("driver", d[0], 240, 290);
    within("pitching wedge", d[11], 70, 110);
    within("sand wedge", d[12], 70, 110);
    assertTrue("power swing driver " + d[30] + " after " + d[0], d[30] > d[0]);
    for (int club = 0; club < 15; club++) {
      if (Fighter.enabledFlags[45 + club] != 0) {
        within("chip with club " + club, d[45 + club], 1, 69);
      }
    }
    within("long putt", d[88], 15, 40);
    within("short putt", d[89], 1, 11);
    assertTrue("short putt " + d[89] + " after long " + d[88], d[89] < d[88]);
    int upgraded = lengths(1)[0];
    assertTrue("driver with power upgrade: " + upgraded + " after " + d[0], upgraded > d[0]);
  }
}
