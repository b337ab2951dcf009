/*
 * Draws one textured point sprite with MascotCapsule Graphics3D.renderPrimitives. The renderer,
 * effect and layout are static copies of GolfCanvas fields taken when this class is first
 * initialized, so those fields must be set before then. The constructor packs the primitive
 * settings into primData. Each render writes the position and visibility, sets the transform on
 * the shared layout and draws.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class PrimitiveSprite
{
  private Texture texture;
  public int[] primParams = new int[3];
  public int[] primLayout = new int[1];
  public int[] primData = new int[8];
  public int[] primResult = new int[1];
  /**
   * Static fields copy the GolfCanvas references once, so later reassignments there are not seen
   * here.
   */
  public static Graphics3D renderer = GolfCanvas.graphics3d;
  public static Effect3D effect = GolfCanvas.effect3d;
  public static FigureLayout layout = GolfCanvas.figureLayout;
  public PrimitiveSprite(int primType, int colorR, int colorG, Texture tex, int colorA, int width, int height, int color)
  {
    primData[0] = primType;
    primData[1] = colorR;
    primData[2] = colorG;
    primData[3] = colorA;
    primData[4] = width;
    primData[5] = height;
    primData[6] = color;
    texture = tex;
  }
  public final void render(AffineTrans transform, Vector3D position, boolean visible)
  {
    render(transform, position.x, position.y, position.z, visible);
  }
  public final void render(AffineTrans transform, int x, int y, int z, boolean visible)
  {
    primParams[0] = x; primParams[1] = y; primParams[2] = z;
    // Slot 7 is 0 when visible and 2 otherwise.
    primData[7] = visible ? 0 : 2;
    // The layout is shared, so this transform stays set for any later draw that uses it.
    layout.setAffineTrans(transform);
    // single textured point sprite, drawn with the shared layout and effect
    renderer.renderPrimitives(texture, 0, 0, layout, effect, 83898384, 1, primParams, primLayout, primData, primResult);
  }
}
