/*
 * Checks that Actor3D.draw skips figures outside the view: with perspective distance 300 and an
 * identity view, points near the axis at depth 5000 are drawn, and points far to a side or behind
 * are not.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Actor3D.draw hands a figure to the engine only when its sphere is inside the view.
 */
@RunWith(EmulatorRunner.class)
public class FrustumTest {
  private final Actor3D actor = new Actor3D(0);
  private final AffineTrans view = new AffineTrans();

  private boolean drawn(int x, int y, int z) {
    actor.transform.m03 = x;
    actor.transform.m13 = y;
    actor.transform.m23 = z;
    // Resetting the layout to the view first means a skipped draw leaves it there, while a draw
    // replaces it with the actor's world transform, which the identity check detects.
    GolfCanvas.figureLayout.setAffineTrans(view);
    actor.draw(view);
    return GolfCanvas.figureLayout.getAffineTrans() == actor.worldTransform;
  }

  @Test
  public void onlyFiguresInTheViewAreDrawn() {
    UserActions.waitFor(31);
    GolfCanvas.setPerspectiveDistance(300);
    actor.figure = new Figure(new byte[] {0});
    view.setIdentity();
    assertTrue(drawn(0, 0, 5000));
    assertTrue(drawn(700, 900, 5000));
    assertFalse(drawn(2000, 0, 5000));
    assertFalse(drawn(-2000, 0, 5000));
    assertFalse(drawn(0, -3000, 5000));
    assertFalse(drawn(0, 3000, 5000));
    assertFalse(drawn(0, 0, -1000));
  }
}
