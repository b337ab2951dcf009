/*
 * Builds an outer ring of 80 quads and an inner arc of 32 quads once, in buildGeometry. Each
 * update then consumes one key press, advances fill and slider, and recolours both strips and the
 * pointer triangle from them. render places the geometry using the view, the active golfer's
 * transform and a fixed tilt, and paintHud draws the prompt text for the current state. getScore
 * and getPower turn the two stopping points into results. targetSegment and difficulty, set from
 * outside, shape the tolerances and the red target band.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Graphics;

/**
 * Ring-and-slider power gauge drawn on the active golfer. update() runs a state machine: 0 idle, 1
 * filling, 2 draining, 3 hit flash, 4 locked, 5 slider, 6 slider stopped, 8 finished. fill and
 * slider are 16.16 fixed point, with one segment per 65536.
 */
public final class PowerGauge
{
  private RaceScene parent;
  private Vector3D[] ringVertices;
  private int[] ringColors;
  /**
   * Flat x,y,z lists, twelve ints (four vertices) per quad, handed directly to renderPrimitives.
   */
  private int[] ringCoords;
  private Vector3D[] innerVertices;
  private int[] innerColors;
  private int[] innerCoords;
  private int[] markerCoords;
  private int[] markerColor = new int[] { 16776960 };

  private AffineTrans baseTransform;
  public AffineTrans worldTransform = new AffineTrans();
  private int state;
  private int frame;
  private int fill;
  /**
   * Signed change in fill per update, also 16.16; positive while filling and negative while
   * draining.
   */
  private int velocity;
  /**
   * Once set, getScore reports targetSegment instead of the fill position.
   */
  private boolean resultSet;
  /**
   * Set on a good slider stop; getPower then reports 0.
   */
  private boolean stopped;
  /**
   * Target on getScore's 0..100 scale, converted to a ring segment in updateColors; -1 shows no
   * red band.
   */
  public int targetSegment;
  public int difficulty;
  private int slider;
  public static Graphics3D graphics3D = GolfCanvas.graphics3d;
  public static Effect3D effect = GolfCanvas.effect3d;
  public static FigureLayout layout = GolfCanvas.figureLayout;
  public static int[] offsets = new int[1];
  public static int[] auxOffsets = new int[1];

  /**
   * Channel extractors for 0xRRGGBB colours, used in the colour blends.
   */
  public static final int redOf(int color)
  {
    return (color & 0xFF0000) >> 16;
  }

  public static final int greenOf(int color)
  {
    return (color & 0xFF00) >> 8;
  }

  public static final int blueOf(int color)
  {
    return color & 0xFF;
  }

  public final boolean isIdle()
  {
    if (state == 0) return true; 
    return false;
  }

  public final boolean isFinished()
  {
    if (state == 8) return true;
    return false;
  }

  public final boolean isLocked() {
    if (state == 4) return true;
    return false;
  }

  public PowerGauge(RaceScene scene) {
    this.parent = scene;
  }

  public final int buildGeometry()
  {
    // 81 vertex pairs, at radius 80 and 120, bound the 80 quads in 30-unit angle steps. Util3D sin
    // and cos are scaled by 4096, hence the >>12.
    this.ringVertices = new Vector3D[162];
    this.ringColors = new int[80];
    this.ringCoords = new int[960];
    for (int seg = 0; seg <= 80; seg++) {
      int angle = seg * 3600 / 120;
      int sin = Util3D.sin(angle);
      int cos = Util3D.cos(angle);
      this.ringVertices[(seg * 2)] = new Vector3D();
      this.ringVertices[(seg * 2)].x = (sin * 80 >> 12);
      this.ringVertices[(seg * 2)].y = (cos * 80 >> 12);
      this.ringVertices[(seg * 2)].z = 0;
      this.ringVertices[(seg * 2 + 1)] = new Vector3D();
      this.ringVertices[(seg * 2 + 1)].x = (sin * 120 >> 12);
      this.ringVertices[(seg * 2 + 1)].y = (cos * 120 >> 12);
      this.ringVertices[(seg * 2 + 1)].z = 0;
    }
    int pos = 0;
    // Each quad lists the inner, outer, next outer and next inner vertex (base, base+1, base+3,
    // base+2), so its corners go around the quad rather than crosswise.
    for (int seg = 0; seg < 80; seg++) {
      int base = 2 * seg;
      this.ringColors[seg] = 0;
      this.ringCoords[(pos++)] = this.ringVertices[base].x;
      this.ringCoords[(pos++)] = this.ringVertices[base].y;
      this.ringCoords[(pos++)] = this.ringVertices[base].z;
      this.ringCoords[(pos++)] = this.ringVertices[(base + 1)].x;
      this.ringCoords[(pos++)] = this.ringVertices[(base + 1)].y;
      this.ringCoords[(pos++)] = this.ringVertices[(base + 1)].z;
      this.ringCoords[(pos++)] = this.ringVertices[(base + 3)].x;
      this.ringCoords[(pos++)] = this.ringVertices[(base + 3)].y;
      this.ringCoords[(pos++)] = this.ringVertices[(base + 3)].z;
      this.ringCoords[(pos++)] = this.ringVertices[(base + 2)].x;
      this.ringCoords[(pos++)] = this.ringVertices[(base + 2)].y;
      this.ringCoords[(pos++)] = this.ringVertices[(base + 2)].z;
    }
    this.innerVertices = new Vector3D[66];
    this.innerColors = new int[32];
    this.innerCoords = new int[384];
    // Inner arc: 33 vertex pairs at radius 130 and 150, from angle 600 in 24-unit steps.
    // updateMarker uses the same 600 + 24·segment angles for the slider.
    for (int seg = 0; seg <= 32; seg++) {
      int angle = 600 + seg * 3600 / 150;
      int sin = Util3D.sin(angle);
      int cos = Util3D.cos(angle);
      this.innerVertices[(seg * 2)] = new Vector3D();
      this.innerVertices[(seg * 2)].x = (sin * 130 >> 12);
      this.innerVertices[(seg * 2)].y = (cos * 130 >> 12);
      this.innerVertices[(seg * 2)].z = 0;
      this.innerVertices[(seg * 2 + 1)] = new Vector3D();
      this.innerVertices[(seg * 2 + 1)].x = (sin * 150 >> 12);
      this.innerVertices[(seg * 2 + 1)].y = (cos * 150 >> 12);
      this.innerVertices[(seg * 2 + 1)].z = 0;
    }
    int innerPos = 0;
    for (int seg = 0; seg < 32; seg++) {
      int base = 2 * seg;
      this.innerColors[seg] = 0;
      this.innerCoords[(innerPos++)] = this.innerVertices[base].x;
      this.innerCoords[(innerPos++)] = this.innerVertices[base].y;
      this.innerCoords[(innerPos++)] = this.innerVertices[base].z;
      this.innerCoords[(innerPos++)] = this.innerVertices[(base + 1)].x;
      this.innerCoords[(innerPos++)] = this.innerVertices[(base + 1)].y;
      this.innerCoords[(innerPos++)] = this.innerVertices[(base + 1)].z;
      this.innerCoords[(innerPos++)] = this.innerVertices[(base + 3)].x;
      this.innerCoords[(innerPos++)] = this.innerVertices[(base + 3)].y;
      this.innerCoords[(innerPos++)] = this.innerVertices[(base + 3)].z;
      this.innerCoords[(innerPos++)] = this.innerVertices[(base + 2)].x;
      this.innerCoords[(innerPos++)] = this.innerVertices[(base + 2)].y;
      this.innerCoords[(innerPos++)] = this.innerVertices[(base + 2)].z;
    }
    // Three vertices for the single pointer triangle that updateMarker fills.
    this.markerCoords = new int[9];
    this.targetSegment = -1;
    this.difficulty = 0;
    // Tilt and offset that place the gauge beside the golfer; render applies it only off the
    // green. The order of the mul calls fixes the composite, so reordering them moves or turns the
    // ring.
    AffineTrans translate = new AffineTrans();
    AffineTrans rotateZ = new AffineTrans();
    AffineTrans rotateY = new AffineTrans();
    AffineTrans rotateX = new AffineTrans();
    translate.setIdentity();
    translate.m03 = 0;
    translate.m13 = -120;
    translate.m23 = 0;
    rotateZ.setIdentity();
    rotateZ.rotationZ(-1500);
    rotateY.setIdentity();
    rotateY.rotationY(50);
    rotateX.setIdentity();
    rotateX.rotationX(-675);
    this.baseTransform = new AffineTrans();
    this.baseTransform.setIdentity();
    this.baseTransform.m03 = 0;
    this.baseTransform.m13 = -25;
    this.baseTransform.m23 = 0;
    this.baseTransform.mul(rotateZ);
    this.baseTransform.mul(rotateY);
    this.baseTransform.mul(rotateX);
    this.baseTransform.mul(translate);
    return 0;
  }

  public final void reset() {
    this.fill = 0;
    // 2097152 is segment 32, the top of the 32-segment arc; the slider counts down from here.
    this.slider = 2097152;
    this.frame = 0;
    this.state = 0;
  }

  public final int getScore() {
    if (this.resultSet) return this.targetSegment;
    // Fill position on a 0..100 scale: segment 40 gives 40*100/80 = 50.
    return (this.fill >> 16) * 100 / 80;
  }

  public final int getPower() {
    if (this.stopped) return 0;
    // Zero at slider segment 16 and 16 per segment away from it: segment 15 gives 16, segment 17
    // gives -16.
    return (16 - (this.slider >> 16)) * 256 / 16;
  }

  public final void wrapFrame() {
    if (this.frame >= 8) this.frame = 0;
  }

  public final void update()
  {
    // Bit 0x2000 is read and cleared (-8193 is ~0x2000), so one press acts on one update only.
    boolean pressed = (GolfCanvas.keyPressedMask & 0x2000) != 0;
    GolfCanvas.keyPressedMask &= -8193;
    switch (this.state) {
    // Idle: a press starts filling at one segment per update; otherwise frame only drives the grey
    // pulse in updateColors.
    case 0:
      if (pressed) {
        this.fill = 0;
        this.velocity = 65536;
        this.resultSet = false;
        this.stopped = false;
        this.frame = 0;
        this.state = 1;
      } else {
        this.frame += 1;
      }
      break;
    case 1:
      if (pressed) {
        this.velocity = 0;
        this.frame = 0;
        // Compares the 0..100 score with the target. With tolerance 3, score 50 against target 52
        // (diff -2) goes to the hit flash; a score 3 or more away goes straight to locked.
        int diff = getScore() - this.targetSegment;
        int tolerance = this.difficulty >= 2 ? 6 : 3;
        if ((diff > -tolerance) && (diff < tolerance)) this.state = 3;
        else this.state = 4;
      } else { this.velocity += (this.difficulty >= 1 ? 3276 : 6553);
        // After the gain above (3276 or 6553, that is 0.05 or 0.1 segment), speed stays at least
        // one segment per update.
        if (this.velocity < 65536) this.velocity = 65536;
        this.fill += this.velocity;
        // 5242880 is 80 segments, the end of the ring; reaching it reverses velocity and starts
        // the drain.
        if (this.fill > 5242880) {
          this.fill = 5242880;
          this.velocity = (-this.velocity);
          this.frame = 0;
          this.state = 2;
        }
      }
      break;
    case 2:
      if (pressed) {
        this.velocity = 0;
        this.frame = 0;
        int diff = getScore() - this.targetSegment;
        int tolerance = this.difficulty >= 2 ? 6 : 3;
        if ((diff > -tolerance) && (diff < tolerance)) this.state = 3;
        else this.state = 4;
      } else { this.velocity += (this.difficulty >= 1 ? 3276 : 6553);
        // The same gain now slows the drain, but its speed stays at least one segment per update.
        // Reaching 0 returns to idle with no result.
        if (this.velocity > -65536) this.velocity = -65536;
        this.fill += this.velocity;
        if (this.fill < 0) {
          this.fill = 0;
          this.velocity = 0;
          this.frame = 0;
          this.state = 0;
        }
      }
      break;
    case 3:
      // The post-increment makes the flash last 17 updates (frame 0 to 16) before resultSet fixes
      // the score to the target.
      if (this.frame++ >= 16) {
        GolfCanvas.playSoundEffect(4, 1, 100, 1);
        this.resultSet = true;
        this.frame = 0;
        this.state = 4;
      }
      break;
    case 4:
      // The locked pause lasts 9 updates, then the slider restarts from segment 32.
      if (this.frame++ >= 8) {
        this.slider = 2097152;
        this.frame = 0;
        this.state = 5;
      }
      break;
    case 5:
      if (pressed) {
        this.frame = 0;
        int power = getPower();
        // Power must lie strictly inside ±10, or ±20 at difficulty 4 and up. So only segment 16
        // qualifies, or segments 15 to 17 with the wider tolerance.
        int tolerance = this.difficulty >= 4 ? 20 : 10;
        if ((power > -tolerance) && (power < tolerance)) {
          GolfCanvas.playSoundEffect(4, 1, 100, 1);
          this.stopped = true;
          this.state = 6;
        } else {
          this.state = 8;
        }
        break;
      } else if ((this.difficulty >= 3) && (this.slider >> 16 == 16) && (this.frame < 1)) {
        this.frame += 1;
      } else {
        // At difficulty 3 and up, the slider holds one extra update at segment 16, since frame was
        // 0 on entering this state. Otherwise it drops one segment per update.
        this.slider -= 65536;
      }
      // Running below segment 0 without a press finishes the gauge with no stop.
      if (this.slider < 0) {
        this.slider = 0;
        this.frame = 0;
        this.state = 8;
      }
      break;
    case 6:
      // The stopped flash lasts 17 updates, then the gauge is finished.
      if (this.frame++ >= 16) {
        this.frame = 0;
        this.state = 8;
      }
      break;
    }

    // Colours and marker are rebuilt after every update, whatever the state.
    updateColors();
    updateInnerColors();
    updateMarker();
  }

  private final void updateColors() {
    int filled = this.fill >> 16;
    int markStart = 0;
    int markEnd = 0;
    int shade;
    if (this.targetSegment >= 0) {
      // Converts the target percent to a ring segment: 52 gives 52*80/100 = 41, so segments 40..41
      // are red, or 39..42 at difficulty 2 and up. Near the ring's end the band is pinned to the
      // last segments.
      int target = this.targetSegment * 80 / 100;
      if (this.difficulty >= 2) {
        if (target >= 78) {
          markStart = 76;
          markEnd = 80;
        } else {
          markStart = target - 2;
          markEnd = target + 2;
        }
      }
      else if (target >= 79) {
        markStart = 78;
        markEnd = 80;
      } else {
        markStart = target - 1;
        markEnd = target + 1;
      }
    }
    for (int seg = 0; seg < 80; seg++) {
      int color;
      if ((seg >= markStart) && (seg < markEnd)) {
        color = 16711680;
      } else {
        // Unfilled segments pulse grey in idle, using sin² of frame: the peak 4096²>>16 = 256 is
        // clamped to 255. In state 3 they pulse only up to 128 (>>17); in other states they are
        // black.
        if (seg >= filled) {
          if (this.state == 0) { color = Util3D.sin(this.frame << 7);
            if ((shade = color * color >> 16) > 255) shade = 255;
            color = shade << 16 | shade << 8 | shade;
          } else {
            color = 0;
          }

          if (this.state == 3) { color = Util3D.sin(this.frame << 6);
            shade = color * color >> 17; color = shade << 16 | shade << 8 | shade;
          }
        } else {
          // Gradient from yellow to red along the filled part
          shade = (seg << 16) / 79;
          int inverse = 65536 - shade;
          int red = redOf(16776960) * inverse + redOf(16711680) * shade >> 16;
          int green = greenOf(16776960) * inverse + greenOf(16711680) * shade >> 16;
          int blue = blueOf(16776960) * inverse + blueOf(16711680) * shade >> 16;
          // In the hit flash the gradient is mixed with white by blend = sin²>>8, which runs from
          // 0 (all white) to 65536 (pure gradient).
          if (this.state == 3) { color = Util3D.sin(this.frame << 6);
            int blend = color * color >> 8;
            int invBlend = 65536 - blend;
            red = 255 * invBlend + red * blend >> 16;
            green = 255 * invBlend + green * blend >> 16;
            blue = 255 * invBlend + blue * blend >> 16;
          }
          color = red << 16 | green << 8 | blue;
        }
      }
      this.ringColors[seg] = color;
    }
  }

  private final void updateInnerColors() {
    int level = this.slider >> 16;
    int bandStart;
    int bandEnd;
    // The band's white interior (segment 16, or 15..17 at difficulty 4 and up) covers the slider
    // segments whose power falls inside the tolerance in update.
    if (this.difficulty >= 4) { bandStart = 14;
      bandEnd = 18;
    } else {
      bandStart = 15;
      bandEnd = 17;
    }
    for (int seg = 0; seg < 32; seg++) {
      int color;
      if ((this.state == 6) || (this.state == 7)) { color = Util3D.sin(this.frame << 6);
        int shade = color * color >> 17; color = shade << 16 | shade << 8 | shade;
      } else if (seg >= level) {
        // Weight is |seg-16|/16 in 16.16, so segment 16 is 0x0077FF and the arc fades toward
        // 0x000077 at both ends.
        int weight = (seg - 16);
        if (weight < 0) weight = -weight;
        weight = (weight << 16) / 16;
        int inverse = 65536 - weight;
        color = redOf(119) * weight + redOf(30719) * inverse >> 16 << 16 | greenOf(119) * weight + greenOf(30719) * inverse >> 16 << 8 | blueOf(119) * weight + blueOf(30719) * inverse >> 16;
      }
      else {
        color = 0;
      }

      // Highlight the target band; its edges are blended halfway to white
      if ((seg >= bandStart) && (seg <= bandEnd))
      {
        if ((seg >= bandStart + 1) && (seg <= bandEnd - 1)) {
          color = 16777215;
        } else {
          // Masking with 0xFEFEFE before the shift halves each channel without bits spilling into
          // the next; adding 0x7F7F7F then adds half of white.
          color = ((color & 0xFEFEFE) >> 1) + 8355711;
        }
      }
      this.innerColors[seg] = color;
    }
  }

  public final void updateMarker()
  {
    int angle;
    int innerRadius;
    int outerRadius;
    // Before locking, the pointer follows fill just outside the ring's radius of 120, at 30 units
    // per segment. Afterwards it follows the slider just beyond the arc's radius of 150, at 600 +
    // 24 units per segment.
    if (this.state < 4) {
      angle = (this.fill >> 16) * 30;
      innerRadius = 122;
      outerRadius = 134;
    } else {
      angle = 600 + (this.slider >> 16) * 24;
      innerRadius = 152;
      outerRadius = 164;
    }
    // The tip sits at the inner radius, and two base corners sit 24 angle units to each side at
    // the outer radius.
    int x = innerRadius * Util3D.sin(angle) >> 12;
    int y = innerRadius * Util3D.cos(angle) >> 12;
    int z = 0;
    this.markerCoords[0] = x;
    this.markerCoords[1] = y;
    this.markerCoords[2] = z;
    x = outerRadius * Util3D.sin(angle + 24) >> 12;
    y = outerRadius * Util3D.cos(angle + 24) >> 12;
    this.markerCoords[3] = x;
    this.markerCoords[4] = y;
    this.markerCoords[5] = z;
    x = outerRadius * Util3D.sin(angle - 24) >> 12;
    y = outerRadius * Util3D.cos(angle - 24) >> 12;
    this.markerCoords[6] = x;
    this.markerCoords[7] = y;
    this.markerCoords[8] = z;
  }

  public final void render(AffineTrans view)
  {
    // Drawn only while hud flag 0x100 is set; paintHud checks the same flag.
    if ((this.parent.hud.flags & 0x100) == 0) {
      return;
    }
    // Rebuilt on every call from the view and the active golfer's transform, so the gauge moves
    // with the golfer.
    this.worldTransform.setIdentity();
    this.worldTransform.mul(view);
    this.worldTransform.mul(this.parent.activeGolfer.transform);
    // The base placement is applied only when the golfer's ball is not on the green.
    if (!this.parent.activeGolfer.isOnGreen()) this.worldTransform.mul(this.baseTransform);
    layout.setAffineTrans(this.worldTransform);
    // Ring and arc use different command values by phase. In state 4 the arc's value alternates
    // with the low bit of frame.
    if (this.state < 4) {
      graphics3D.renderPrimitives(null, 0, 0, layout, effect, 67110944, 80, this.ringCoords, offsets, auxOffsets, this.ringColors);

      graphics3D.renderPrimitives(null, 0, 0, layout, effect, 67110912, 32, this.innerCoords, offsets, auxOffsets, this.innerColors);
    }
    else
    {
      graphics3D.renderPrimitives(null, 0, 0, layout, effect, 67110912, 80, this.ringCoords, offsets, auxOffsets, this.ringColors);

      if ((this.state == 4) && ((this.frame & 0x1) != 0))
        graphics3D.renderPrimitives(null, 0, 0, layout, effect, 67110944, 32, this.innerCoords, offsets, auxOffsets, this.innerColors);
      else {
        graphics3D.renderPrimitives(null, 0, 0, layout, effect, 67110912, 32, this.innerCoords, offsets, auxOffsets, this.innerColors);
      }

    }

    // Pending primitives are flushed before the pointer is issued, so the triangle follows the
    // ring and arc.
    graphics3D.flush();
    graphics3D.renderPrimitives(null, 0, 0, layout, effect, 50333696, 1, this.markerCoords, offsets, auxOffsets, this.markerColor);
  }

  public final void paintHud(Graphics graphics, boolean landscape)
  {
    if ((this.parent.hud.flags & 0x100) == 0) {
      return;
    }
    graphics.setFont(GolfCanvas.fontBoldSmall);
    // States 0 to 2 show text 222, states 4 and 5 text 223, the hit flash 225 and the stopped
    // flash 226. Only the first two change position with landscape.
    if (this.state <= 2) {
      GolfCanvas.drawOutlinedText(graphics, 16711680, 0, 
        GolfCanvas.getText(222), landscape ? 68 : 40, landscape ? 205 : 84, 20);
    }

    if ((this.state == 4) || (this.state == 5)) {
      if (landscape) GolfCanvas.drawOutlinedText(graphics, 52479, 0, 
          GolfCanvas.getText(223), 174, 192, 24);
      else
        GolfCanvas.drawOutlinedText(graphics, 52479, 0, 
          GolfCanvas.getText(223), 4, 108, 20);
    }

    if (this.state == 3) {
      GolfCanvas.drawOutlinedText(graphics, 16777215, 0, 
        GolfCanvas.getText(225), 88, 84, 17);
    }

    if (this.state == 6)
      GolfCanvas.drawOutlinedText(graphics, 16777215, 0, 
        GolfCanvas.getText(226), 88, 108, 17);
  }
}
