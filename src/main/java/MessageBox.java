/*
 * Draws the game's overlay panels and a text box on the 176 by 220 screen, each sliding between a
 * rest position and a shown position. Twenty-three PanelState records hold those positions, and
 * bit i of flags selects panel i; setFlags turns a changed bit into a reversed and dirty pair that
 * starts a slide. Each frame paintPanels draws every panel that is shown or still moving, using
 * values read from the RaceScene, and calls step so the panel moves one speed increment. paintText
 * is called last and draws panel 22, the text box that setText lays out. paintRing eases the
 * Interpolator scroller toward the active golfer's slot for panel 0, and resetSpin and advanceSpin
 * feed the direction arrows on panel 21.
 */
import com.mascotcapsule.micro3d.v3.Util3D;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageBox {
    /**
     * Slot neighbours recorded by initState: index 0 is the active slot, 1 and 2 the next two, and
     * 14 and 13 the two before it, so indices wrap like the 15 ring positions.
     */
    public int[] chain = new int[15];
    /**
     * Slot the scroller's target was last computed for; paintRing compares it with the golfer's
     * current slot to detect a change.
     */
    public int baseIndex;
    /**
     * Slot shown at scroller value 0; paintRing walks from it by whole 273-unit steps to find the
     * slot under the current offset.
     */
    public int cursor;
    private RaceScene game;
    /**
     * Text box size in pixels, set by setText and read by paintText.
     */
    private int textHeight;
    private int textWidth;
    private PanelState[] panels;
    /**
     * Bit i mirrors panels[i].reversed after setFlags; bits 0 to 22 are used.
     */
    public int flags;
    /**
     * Gates panels 5, 6 and 7; while false they are neither drawn nor stepped, so their slides
     * pause.
     */
    public boolean active;
    /**
     * Ring rotation in the same 4096-per-turn units that paintRing passes to Util3D.sin and cos.
     */
    public Interpolator scroller = new Interpolator();
    /**
     * Shared by every instance and used without a null check, so it must be assigned before any
     * paint call.
     */
    public static SpriteSheet sprites;
    public int lastId;
    private String[] lines;
    private Font font;
    /**
     * Frames left in the current blink; 0 means no blink is running.
     */
    private int blinkTimer;
    /**
     * 4 slides the text box in from the left edge and 8 from the right; other values leave its
     * horizontal positions as they were.
     */
    private int align;
    /**
     * Direction index from advanceSpin, or negative when no direction is held; getAngle scales it
     * by 512, an eighth of a 4096-unit turn.
     */
    private int angle;
    /**
     * Frames the same angle has been held, capped at 6 by advanceSpin; it sets how fast the
     * highlighted arrows on panel 21 wobble.
     */
    private int tick;
    /**
     * Per-direction pixel wobble of the highlighted arrows, kept within -3 to 3.
     */
    private int[] spinX = new int[4];
    private int[] spinY = new int[4];
    /**
     * Unit steps for directions 0 to 3: right, up, left and down, since screen y grows downward.
     */
    private static int[] stepX = new int[]{1, 0, -1, 0};
    private static int[] stepY = new int[]{0, -1, 0, 1};

    /**
     * Creates the 23 panels and gives each its rest and shown positions; every preset ends in
     * settle, so all panels start hidden at rest. Panel 22 only settles here because setText sets
     * its positions.
     */
    public MessageBox(RaceScene raceScene) {
        int i;
        this.game = raceScene;
        this.panels = new PanelState[23];
        for (i = 0; i < 23; i++) {
            this.panels[i] = new PanelState();
        }
        this.panels[0].presetSlideDown();
        this.panels[1].presetLiePanel();
        this.panels[2].presetWindPanel();
        this.panels[3].presetDrop();
        this.panels[4].presetDistancePanel();
        // Panels 5, 6 and 7 share one preset that jumps from (-100, -100) to (88, 88) in a single
        // 188-pixel step; setPosition later replaces their shown position.
        this.panels[6].presetOffscreenLeft();
        this.panels[5].presetOffscreenRight();
        this.panels[7].presetOffscreenBottom();
        this.panels[8].presetGaugePanel();
        this.panels[9].presetStatusLine();
        this.panels[10].presetStatusLine();
        this.panels[11].presetSideways();
        this.panels[12].presetSideways();
        this.panels[13].presetSideways();
        this.panels[14].presetSideways();
        this.panels[15].presetSideways();
        this.panels[16].presetSideways();
        this.panels[17].presetSideways();
        this.panels[18].presetSideways();
        this.panels[19].presetSideways();
        this.panels[20].presetSideways();
        this.panels[21].presetFinal();
        this.panels[22].settle();
    }


    /**
     * True when any bit of mask is set, so a mask with several bits tests for one or more of them.
     */
    public final boolean hasFlag(int mask) {
        return (this.flags & mask) != 0;
    }

    // mode 0 replaces the flags, 1 sets the given bits, 2 clears them; each bit drives one panel.
    public final void setFlags(int bits, int mode) {
        int masked;
        // Any other mode leaves flags unchanged but still resyncs the panels below.
        switch (mode) {
            case 0:
                this.flags = bits;
                break;
            case 1:
                this.flags |= bits;
                break;
            case 2:
                this.flags &= ~bits;
                break;
        }
        int bit = 1;
        // Panel i follows bit 1 << i; only a panel whose bit disagrees with reversed is flipped
        // and marked dirty, so repeating a call leaves resting or moving panels alone. For example
        // 4194304 is 1 << 22, the text box.
        for (int index = 0; index < 23; index++, bit <<= 1) {
            if (this.panels[index].reversed ^ ((masked = (this.flags & bit)) != 0)) {
                this.panels[index].reversed = masked != 0;
                this.panels[index].dirty = true;
            }
        }
    }

    // Draws every panel that is shown or still moving, then the text box.
    public final void paintPanels(Graphics graphics) {
        Fighter fighter = this.game.activeGolfer;
        PhysicsBody ball = RaceScene.activeBall;
        // The terrain type of the ball's last hit is used directly as a sprite group index for
        // panel 1.
        int terrain = this.game.getTerrainType(ball.lastHit);
        // Resets the clip to the full screen so an earlier clip cannot cut the panels.
        graphics.setClip(0, 0, 176, 220);
        graphics.setFont(GolfCanvas.fontBoldSmall);
        // Hidden each frame and shown again only by panels 5 and 7, or panel 6 outside the text
        // states, so the strip vanishes once none of them is shown or moving.
        this.game.aimStrip.visible = false;
        PanelState panel;

        // Panel 8 draws nothing here; it is only stepped, and only while its y is above 10.
        if (((panel = this.panels[8]).reversed || panel.dirty) && panel.curY > 10) {
            panel.step();
        }

        // Panel 5 draws nothing itself; while it is shown or moving it makes the aim strip
        // visible.
        if (((panel = this.panels[5]).reversed || panel.dirty) && this.active) {
            this.game.aimStrip.visible = true;
            panel.step();
        }

        if (((panel = this.panels[6]).reversed || panel.dirty) && this.active) {
            switch (this.game.state) {
                case 1:
                case 9:
                case 17:
                case 18:
                case 23: {
                    // The aim strip values are shown as text only in these game states. In any
                    // other state the aim strip is made visible instead.
                    int amount = this.game.aimLength / 100;
                    int percent = this.game.aimLength / this.game.activeGolfer.getDistance();
                    // Both lines sit 66 and 51 pixels above the panel's y, centred on its x
                    // (anchor 17 is HCENTER | TOP).
                    GolfCanvas.drawOutlinedText(graphics, 16777215, 2694300,
                            new StringBuffer().append(amount).append(" ").append(GolfCanvas.getText(95)).toString(),
                            panel.curX, panel.curY - 66, 17);
                    GolfCanvas.drawOutlinedText(graphics, 16777215, 2694300,
                            new StringBuffer().append(fighter.getSlotName()).append(" (").append(percent).append("%")
                                    .append(")").toString(),
                            panel.curX, panel.curY - 51, 17);
                    break;
                }
                default:
                    this.game.aimStrip.visible = true;
                    break;
            }
            panel.step();
        }

        if ((panel = this.panels[1]).reversed || panel.dirty) {
            // Group 22 is drawn first; resetting the clip after it means the terrain group is
            // drawn against the full screen whatever clip the first call leaves.
            sprites.drawGroup(graphics, 22, panel.curX, panel.curY, 0, 0, 0);
            graphics.setClip(0, 0, 176, 220);
            sprites.drawGroup(graphics, terrain, panel.curX, panel.curY, 0, 0, 0);
            // The lie percentage is centred 133 pixels right of and 204 below the panel origin.
            GolfCanvas.drawOutlinedText(graphics, 16777215, 2694300,
                    new StringBuffer().append(this.game.getLiePercent()).append("%").toString(),
                    panel.curX + 133, panel.curY + 204, 17);
            panel.step();
        }

        // Shown only for a human golfer; for a computer golfer this panel is neither drawn nor
        // stepped, so it holds its position until a human's turn.
        if (((panel = this.panels[0]).reversed || panel.dirty) && this.game.activeGolfer.human) {
            sprites.drawGroup(graphics, 21, panel.curX, panel.curY, 0, 0, 0);
            // paintRing draws at fixed screen coordinates, not at the panel's position, so the
            // ring does not slide with the panel.
            this.paintRing(graphics);
            GolfCanvas.drawOutlinedText(graphics, 16777215, 2694300, GolfCanvas.getText(110 + fighter.slot),
                    panel.curX + 88, panel.curY + 188, 17);
            // Distance is right-aligned (anchor 24, RIGHT | TOP) to end at x + 74, and the stance
            // name is centred at x + 94.
            GolfCanvas.drawOutlinedText(graphics, 16777215, 2694300,
                    new StringBuffer().append(fighter.getDistance()).append(" ").append(GolfCanvas.getText(95))
                            .toString(),
                    panel.curX + 74, panel.curY + 204, 24);
            GolfCanvas.drawOutlinedText(graphics, 16777215, 2694300, fighter.getStanceName(),
                    panel.curX + 94, panel.curY + 204, 17);
            panel.step();
        }

        if ((panel = this.panels[3]).reversed || panel.dirty) {
            // Game mode 5 shows a lesson heading with the lesson number and that lesson's text
            // line instead of the stroke count.
            if (GolfCanvas.gameMode == 5) {
                GolfCanvas.drawOutlinedText(graphics, 16777215, 2694300,
                        new StringBuffer().append(GolfCanvas.getText(289)).append(GolfCanvas.lesson + 1)
                                .toString(),
                        panel.curX + 3, panel.curY + 3, 20);
                GolfCanvas.drawOutlinedText(graphics, 16777215, 2694300,
                        GolfCanvas.getText(290 + GolfCanvas.lesson), panel.curX + 3, panel.curY + 16, 20);
            } else {
                // While a computer golfer is thinking, groups 46 to 53 play in turn at a fixed
                // spot; frameTicks counts 0 to 7 and wraps to 0 after 7.
                if (!fighter.human && this.game.computerThinking) {
                    sprites.drawGroup(graphics, 46 + RaceScene.frameTicks, 11, 209, 0, 0, 0);
                    RaceScene.frameTicks++;
                    if (RaceScene.frameTicks > 7) {
                        RaceScene.frameTicks = 0;
                    }
                }
                // hitCount + 1 is the stroke being played, followed by the trimmed par label and
                // the hole's par.
                GolfCanvas.drawOutlinedText(graphics, 16777215, 2694300,
                        new StringBuffer().append(GolfCanvas.getText(342)).append(fighter.hitCount + 1).append(" ")
                                .append(GolfCanvas.getText(150).trim()).append(" ").append(this.game.par)
                                .toString(),
                        panel.curX + 3, panel.curY + 3, 20);
            }
            panel.step();
        }

        if ((panel = this.panels[2]).reversed || panel.dirty) {
            // The wind indicator's centre follows the panel's x position, so it slides in with the
            // panel.
            this.game.windIndicator.centerX = panel.curX + 157;
            // The speed text is right-aligned 3 pixels in from the panel's right edge, at x + 173.
            GolfCanvas.drawOutlinedText(graphics, 16777215, 2694300,
                    new StringBuffer().append(this.game.windSpeed).append(" ").append(GolfCanvas.getText(94))
                            .toString(),
                    panel.curX + 176 - 3, panel.curY + 3, 24);
            panel.step();
        }

        if ((panel = this.panels[4]).reversed || panel.dirty) {
            // Distance from the ball to the golfer's position, right-aligned at the same edge as
            // the wind text.
            GolfCanvas.drawOutlinedText(graphics, 16777215, 2694300,
                    new StringBuffer().append(GolfCanvas.getText(338))
                            .append(ball.distanceTo(fighter.getX(), fighter.getY())).append(" ")
                            .append(GolfCanvas.getText(95)).toString(),
                    panel.curX + 176 - 3, panel.curY + 3, 24);
            panel.step();
        }

        // Panels 9 and 10 both anchor at RIGHT | BOTTOM (40) at (x + 171, y + 203), so showing
        // both at once overlaps the status text and the golfer name.
        if ((panel = this.panels[9]).reversed || panel.dirty) {
            GolfCanvas.drawOutlinedText(graphics, 16777215, 2694300, this.game.statusText,
                    panel.curX + 171, panel.curY + 203, 40);
            panel.step();
        }

        if ((panel = this.panels[10]).reversed || panel.dirty) {
            GolfCanvas.drawOutlinedText(graphics, 16777215, 2694300, this.game.activeGolfer.name,
                    panel.curX + 171, panel.curY + 203, 40);
            panel.step();
        }

        // Panels 11 to 20 slide from x 90 to -10, so text right-aligned at x + 176 ends 10 pixels
        // from the screen edge, in rows 15 pixels apart.
        if ((panel = this.panels[11]).reversed || panel.dirty) {
            GolfCanvas.drawOutlinedText(graphics, 16777215, 2694300, GolfCanvas.getText(90),
                    panel.curX + 176, panel.curY + 50, 40);
            panel.step();
        }

        if ((panel = this.panels[12]).reversed || panel.dirty) {
            GolfCanvas.drawOutlinedText(graphics, 16777215, 2694300,
                    new StringBuffer().append(GolfCanvas.getText(45)).append(" ").append(GolfCanvas.holeIndex + 1)
                            .toString(),
                    panel.curX + 176, panel.curY + 65, 40);
            panel.step();
        }

        if ((panel = this.panels[13]).reversed || panel.dirty) {
            // Game modes outside 0 to 4 leave the text empty; modes 1 and 2 pick one of two labels
            // by scoringMode.
            String modeText = "";
            switch (GolfCanvas.gameMode) {
                case 0:
                case 3:
                    modeText = GolfCanvas.getText(30);
                    break;
                case 1:
                case 2:
                    if (GolfCanvas.scoringMode == 0) {
                        modeText = GolfCanvas.getText(257);
                        break;
                    }
                    modeText = GolfCanvas.getText(256);
                    break;
                case 4:
                    modeText = GolfCanvas.getText(31);
                    break;
                default:
                    break;
            }
            GolfCanvas.drawOutlinedText(graphics, 16777215, 2694300, modeText, panel.curX + 176, panel.curY + 80, 40);
            panel.step();
        }

        if ((panel = this.panels[14]).reversed || panel.dirty) {
            GolfCanvas.drawOutlinedText(graphics, 16777215, 2694300, this.game.golfers[0].name,
                    panel.curX + 176, panel.curY + 95, 40);
            panel.step();
        }

        // playerCount is tested first, so in a one-player game panel 15 is neither drawn nor
        // stepped.
        if (this.game.playerCount > 1 && ((panel = this.panels[15]).reversed || panel.dirty)) {
            GolfCanvas.drawOutlinedText(graphics, 16777215, 2694300, this.game.golfers[1].name,
                    panel.curX + 176, panel.curY + 110, 40);
            panel.step();
        }

        if ((panel = this.panels[16]).reversed || panel.dirty) {
            // Each message row still steps when its message is missing; only the text is skipped.
            if (this.game.messageCount > 0) {
                GolfCanvas.drawOutlinedText(graphics, 16777215, 2694300, this.game.queuedMessages[0],
                        panel.curX + 176, panel.curY + 60, 40);
            }
            panel.step();
        }

        if ((panel = this.panels[17]).reversed || panel.dirty) {
            if (this.game.messageCount > 1) {
                GolfCanvas.drawOutlinedText(graphics, 16777215, 2694300, this.game.queuedMessages[1],
                        panel.curX + 176, panel.curY + 75, 40);
            }
            panel.step();
        }

        if ((panel = this.panels[18]).reversed || panel.dirty) {
            if (this.game.messageCount > 2) {
                GolfCanvas.drawOutlinedText(graphics, 16777215, 2694300, this.game.queuedMessages[2],
                        panel.curX + 176, panel.curY + 90, 40);
            }
            panel.step();
        }

        if ((panel = this.panels[19]).reversed || panel.dirty) {
            if (this.game.messageCount > 3) {
                GolfCanvas.drawOutlinedText(graphics, 16777215, 2694300, this.game.queuedMessages[3],
                        panel.curX + 176, panel.curY + 105, 40);
            }
            panel.step();
        }

        if ((panel = this.panels[20]).reversed || panel.dirty) {
            if (this.game.messageCount > 4) {
                GolfCanvas.drawOutlinedText(graphics, 16777215, 2694300, this.game.queuedMessages[4],
                        panel.curX + 176, panel.curY + 120, 40);
            }
            panel.step();
        }

        if ((panel = this.panels[21]).reversed || panel.dirty) {
            sprites.drawGroup(graphics, 24, panel.curX, panel.curY, 0, 0, 0);
            // The two highlighted directions follow the current angle.
            int first = this.angle >> 1;
            int second = first < 0 ? first : (first + (this.angle & 1)) & 3;
            for (int dir = 0; dir < 4; dir++) {
                if (dir != first && dir != second) {
                    // Plain directions use groups 25 to 28 and 33 to 36; highlighted ones use 29
                    // to 32 and 37 to 40, the latter offset by the wobble.
                    sprites.drawGroup(graphics, dir + 25, panel.curX, panel.curY, 0, 0, 0);
                    sprites.drawGroup(graphics, dir + 33, panel.curX, panel.curY, 0, 0, 0);
                } else {
                    // speed is 1 for tick 0 to 2 and 2 for tick 3 to 6.
                    int speed = (this.tick + 1 >> 2) + 1;
                    this.spinX[dir] += speed * stepX[dir];
                    // Keeps the sign and takes the magnitude modulo 4, so the wobble cycles within
                    // -3 to 3; for direction 0 at speed 1 spinX goes 1, 2, 3, 0.
                    this.spinX[dir] = (this.spinX[dir] < 0 ? -1 : 1) * (Math.abs(this.spinX[dir]) & 3);
                    this.spinY[dir] += speed * stepY[dir];
                    this.spinY[dir] = (this.spinY[dir] < 0 ? -1 : 1) * (Math.abs(this.spinY[dir]) & 3);
                    sprites.drawGroup(graphics, dir + 29, panel.curX, panel.curY, 0, 0, 0);
                    sprites.drawGroup(graphics, dir + 37, panel.curX + this.spinX[dir], panel.curY + this.spinY[dir],
                            0, 0, 0);
                }
            }
            // Text 224 is centred at x + 157 unless half its width would reach past x 175; then it
            // is right-aligned one pixel inside the panel's right edge.
            if (GolfCanvas.fontBoldSmall.stringWidth(GolfCanvas.getText(224)) / 2 + 157 > 175) {
                GolfCanvas.drawOutlinedText(graphics, 16777215, 0, GolfCanvas.getText(224),
                        panel.curX + 176 - 1, panel.curY + 167, 24);
            } else {
                GolfCanvas.drawOutlinedText(graphics, 16777215, 0, GolfCanvas.getText(224),
                        panel.curX + 157, panel.curY + 167, 17);
            }
            panel.step();
        }

        // Panel 7, like panel 5, only shows the aim strip.
        if (((panel = this.panels[7]).reversed || panel.dirty) && this.active) {
            this.game.aimStrip.visible = true;
            panel.step();
        }
        // Drawn last so the text box lies over every panel.
        this.paintText(graphics);
    }

    public final void paintText(Graphics graphics) {
        final PanelState panel;
        // Uses lines, font and the box size, which setText fills in before it sets bit 22 itself.
        if ((panel = this.panels[22]).reversed || panel.dirty) {
            GolfCanvas.fillRectRGB(graphics, panel.curX, panel.curY, this.textWidth, this.textHeight, 2030043136);
            switch (this.align) {
                // A left-sliding box (align 4) gets group 42 at its bottom-right corner and a
                // right-sliding box (align 8) at its bottom-left, with drawGroup's fourth argument
                // 3 and 2.
                case 4:
                    sprites.drawGroup(graphics, 42, panel.curX + this.textWidth, panel.curY + this.textHeight, 3, 0, 0);
                    break;
                case 8:
                    sprites.drawGroup(graphics, 42, panel.curX, panel.curY + this.textHeight, 2, 0, 0);
                    break;
                default:
                    break;
            }
            // This colour draws the bottom edge and stays as the text colour on blink frames where
            // bit 1 of blinkTimer is set.
            graphics.setColor(-10404);
            graphics.drawLine(panel.curX, panel.curY + this.textHeight,
                    panel.curX + this.textWidth - 1,
                    panel.curY + this.textHeight);
            graphics.setFont(this.font);
            // The timer counts down once per paint. From 12 it runs 11 and 10 in the line colour,
            // 9 and 8 in white, 7 and 6 in the line colour, and so on, ending white at 0.
            if (this.blinkTimer > 0) {
                --this.blinkTimer;
            }

            if ((this.blinkTimer & 2) < 2) {
                graphics.setColor(16777215);
            }

            // Each line is centred on the box's middle, starting 2 pixels below its top and moving
            // down one font height per line; textHeight's extra 4 pixels leave 2 below the last
            // line.
            for (int line = 0, lineY = 2 + panel.curY; line < this.lines.length; ++line) {
                graphics.drawString(this.lines[line], panel.curX + (this.textWidth >> 1), lineY, 17);
                lineY += this.font.getHeight();
            }

            panel.step();
        }
    }

    /**
     * Makes (x, y) the shown position of panels 5, 6 and 7 and places them there at once; speed
     * becomes the distance from rest, so one step reaches either end. With the preset rest of -100
     * and x 88, speed is 188. Clearing dirty stops any slide in progress.
     */
    public final void setPosition(int x, int y) {
        PanelState panel;
        (panel = this.panels[5]).endX = x;
        panel.endY = y;
        panel.curX = x;
        panel.curY = y;
        panel.speedX = x - panel.targetX;
        panel.speedY = y - panel.targetY;
        panel.dirty = false;
        (panel = this.panels[6]).endX = x;
        panel.endY = y;
        panel.curX = x;
        panel.curY = y;
        panel.speedX = x - panel.targetX;
        panel.speedY = y - panel.targetY;
        panel.dirty = false;
        (panel = this.panels[7]).endX = x;
        panel.endY = y;
        panel.curX = x;
        panel.curY = y;
        panel.speedX = x - panel.targetX;
        panel.speedY = y - panel.targetY;
        panel.dirty = false;
    }

    /**
     * This centres the ring on the active golfer's club with the scroller at 0. It records two
     * neighbours on each side of the slot in chain, with 13 and 14 standing before index 0.
     */
    public final void initState() {
        Fighter fighter = this.game.activeGolfer;
        this.baseIndex = fighter.slot;
        this.cursor = this.baseIndex;
        // At scroller value 0 paintRing shows the slot stored in cursor.
        this.scroller.start(0, 4, 0);
        this.chain[0] = this.baseIndex;
        this.chain[1] = fighter.findNextSlot(this.chain[0]);
        this.chain[2] = fighter.findNextSlot(this.chain[1]);
        this.chain[14] = fighter.findPrevSlot(this.chain[0]);
        this.chain[13] = fighter.findPrevSlot(this.chain[14]);
    }

    // Draws the rotating ring of slot sprites, scrolling towards the current slot.
    public final void paintRing(Graphics graphics) {
        // When the golfer's slot has changed, the scroller is aimed round by 273 units per slot of
        // gap, taking the copy of the target nearest the current value so the ring turns the short
        // way. The slot at the current offset is then found, ring positions near angle 0
        // collected, and those slots drawn on an ellipse.
        Fighter fighter = this.game.activeGolfer;
        if (this.baseIndex != fighter.slot) {
            // 15 slots of 273 units take 4095 of the 4096-unit turn. signedGap is read before
            // baseIndex is updated, so it measures from the old slot.
            int target = this.scroller.getTarget() - fighter.signedGap(this.baseIndex) * 273;
            this.baseIndex = fighter.slot;
            int value = this.scroller.getValue();
            int above = target;
            int below = target;
            // above ends as the smallest copy of target (modulo 4096) at or above value, and below
            // as the largest at or below it.
            while (above > value) {
                above -= 4096;
            }
            while (above < value) {
                above += 4096;
            }
            while (below < value) {
                below += 4096;
            }
            while (below > value) {
                below -= 4096;
            }
            // Example: value 100 and target 4000 give above 4000 and below -96; -96 is 196 away
            // against 3900, so the ring turns back. A tie picks above.
            int nearest = (above - value) > (value - below) ? below : above;
            this.scroller.start(nearest, 1, 128);
        }
        this.scroller.advance();
        int offset = this.scroller.getValue();
        int index = this.cursor;
        // Division truncates toward zero, so offset -300 gives one step back and offset 500 one
        // step forward.
        int steps = offset / 273;
        boolean reverseDirection = offset < 0;
        if (reverseDirection) {
            steps = -steps;
            int loop = 0;
            while (loop < steps) {
                index = fighter.findPrevSlot(index);
                loop++;
            }
        } else {
            int loop = 0;
            while (loop < steps) {
                index = fighter.findNextSlot(index);
                loop++;
            }
        }
        int count = 15;
        int current = offset;
        int[] list = new int[3];
        int listCount = 0;
        if (reverseDirection) {
            // Brings the offset within half a turn of 0, then visits the 15 ring positions 273
            // apart, wrapping each into the same range and keeping those strictly within 268 of
            // angle 0. Neighbours are at least 273 apart (the closing gap is 4096 - 14 × 273 =
            // 274), so at most two fit and the three-entry list suffices.
            int wrapped = current;
            while (wrapped < -2048) {
                wrapped += 4096;
            }
            int remaining = count;
            current = wrapped;
            // remaining starts at 15 and count trails it by one, so the loop body runs 15 times,
            // once per ring position.
            count = remaining - 1;
            while (remaining != 0) {
                if (current > -268 && current < 268) {
                    list[listCount] = current;
                    listCount++;
                }
                current += 273;
                if (current > 2048) {
                    current -= 4096;
                }
                remaining = count;
                count--;
            }
        } else {
            int wrapped = current;
            while (wrapped > 2048) {
                wrapped -= 4096;
            }
            int remaining = count;
            current = wrapped;
            count = remaining - 1;
            while (remaining != 0) {
                if (current > -268 && current < 268) {
                    list[listCount] = current;
                    listCount++;
                }
                current -= 273;
                if (current < -2048) {
                    current += 4096;
                }
                remaining = count;
                count--;
            }
        }
        boolean swapped;
        // Sorts ascending when scrolling backward and descending when forward; the draw loop hands
        // slots out in list order, so this order decides which angle each slot gets.
        do {
            swapped = false;
            for (int i = 0; i < listCount - 1; i++) {
                if ((reverseDirection && list[i] > list[i + 1]) || (!reverseDirection && list[i] < list[i + 1])) {
                    int swap = list[i];
                    list[i] = list[i + 1];
                    list[i + 1] = swap;
                    swapped = true;
                }
            }
        } while (swapped);
        int slot = index;
        int i = 0;
        // Ellipse radii are 500 across and 80 down, centred 500 pixels left of the screen so angle
        // 0 lands at (0, 0); Util3D.sin and cos return values scaled by 4096, removed by the shift
        // of 12.
        int radiusX = 500;
        int radiusY = 80;
        int centerX = -radiusX;
        int centerY = 0;
        while (i < listCount) {
            int cur = list[i];
            int offsetX = (radiusX * Util3D.cos(cur)) >> 12;
            int offsetY = (radiusY * Util3D.sin(cur)) >> 12;
            // Each slot's sprite is group slot + 6; the first entry gets index and each later one
            // the next slot, or the previous when scrolling backward.
            sprites.drawGroup(graphics, slot + 6, centerX + offsetX, centerY + offsetY, 0, 0, 0);
            slot = reverseDirection ? fighter.findPrevSlot(slot) : fighter.findNextSlot(slot);
            i++;
        }
    }

    public final void resetSpin() {
        this.tick = 0;
        // -100 marks no direction held: getAngle returns 0 and panel 21 highlights none.
        this.angle = -100;
        for (int i = 0; i < 4; i++) {
            this.spinY[i] = 0;
            this.spinX[i] = 0;
        }
    }

    public final void advanceSpin(int newAngle) {
        // A first angle is taken with tick raised to 1; a different angle resets everything, so it
        // is only taken on the following call; holding the same angle raises tick up to 6.
        if (this.angle < 0) {
            this.angle = newAngle;
            ++this.tick;
        } else if (newAngle != this.angle) {
            this.resetSpin();
        } else if (this.tick < 6) {
            ++this.tick;
        }

    }

    public final int getAngle() {
        // For example angle 3 gives 1536.
        return this.angle < 0 ? 0 : this.angle * 512;
    }

    public final int getTick() {
        return this.tick < 0 ? 0 : this.tick;
    }

    public final void setTextById(int textId, int y, Font textFont, int textAlign) {
        // Records the id in lastId before the looked-up text is laid out by setText.
        this.lastId = textId;
        this.setText(GolfCanvas.getText(textId), y, textFont, textAlign);
    }

    public final void setText(String text, int y, Font textFont, int textAlign) {
        PanelState panel = this.panels[22];
        char[] chars = text.toCharArray();
        // Splits the text on newline characters into lines and sizes the box to the widest line
        // plus 8 by the line count times the font height plus 4.
        int lineCount = 1;

        // An empty string counts as one empty line, and text ending in a newline gets an empty
        // last line.
        for (int i = 0; i < text.length(); ++i) {
            if (chars[i] == '\n') {
                ++lineCount;
            }
        }

        this.font = textFont;
        this.textWidth = 0;
        this.textHeight = 4 + lineCount * this.font.getHeight();
        this.blinkTimer = 0;
        this.align = textAlign;
        this.lines = new String[lineCount];
        int start = 0;

        for (int line = 0; line < lineCount; ++line) {
            int end;
            if ((end = text.indexOf(10, start)) < 0) {
                end = text.length();
            }

            this.lines[line] = new String(chars, start, end - start);
            start = end + 1;
            int lineWidth;
            if ((lineWidth = this.font.stringWidth(this.lines[line])) > this.textWidth) {
                this.textWidth = lineWidth;
            }
        }

        // Adds 8 pixels of padding, 4 each side, since lines are centred.
        this.textWidth += 8;
        switch (textAlign) {
            // Example with width 100: speedX is 21, rest x -105 and shown x 0, reached in five
            // steps.
            case 4:
                panel.speedX = this.textWidth / 5 + 1;
                panel.targetX = -panel.speedX * 5;
                panel.endX = 0;
                break;
            case 8:
                // Example with width 100: speedX is -21, shown x 76 and rest x 181, so the box
                // enters from the right in five steps.
                panel.speedX = -(this.textWidth / 5) - 1;
                panel.targetX = 176 - this.textWidth - panel.speedX * 5;
                panel.endX = 176 - this.textWidth;
                break;
            default:
                break;
        }

        // The box starts at its rest position and has no vertical motion, so rest and shown y are
        // both y.
        panel.curX = panel.targetX;
        panel.speedY = 0;
        panel.targetY = y;
        panel.endY = y;
        panel.curY = panel.targetY;
        // Sets bit 22, which starts the slide when the box was hidden.
        this.setFlags(4194304, 1);
    }

    public final void restartBlink() {
        // Starts a 12-frame blink only when none is running, so repeated calls do not extend it.
        if (this.blinkTimer == 0) {
            this.blinkTimer = 12;
        }

    }

    public final boolean isVisible() {
        // True while the box is shown or still sliding out.
        PanelState panel = this.panels[22];
        return panel.reversed || panel.dirty;
    }

    /**
     * Slide state for one panel: target is the rest position, end the shown position, and speed
     * the per-frame step from rest toward shown.
     */
    private final class PanelState {
        /**
         * True when the panel should move to or stay at its shown position.
         */
        public boolean reversed;
        /**
         * True while the panel is still moving; step clears it once both axes have arrived.
         */
        public boolean dirty;
        public int curX;
        public int curY;
        public int targetX;
        public int targetY;
        public int endX;
        public int endY;
        public int speedX;
        public int speedY;

        /**
         * Snaps the panel to rest and stops it, hidden.
         */
        public final void settle() {
            this.reversed = false;
            this.dirty = false;
            this.curX = this.targetX;
            this.curY = this.targetY;
        }

        public final void presetSlideDown() {
            this.targetX = 0;
            this.targetY = 28;
            this.endX = 0;
            this.endY = 0;
            this.speedX = 0;
            this.speedY = -7;
            this.settle();
        }

        public final void presetLiePanel() {
            this.targetX = 0;
            this.targetY = 16;
            this.endX = 0;
            this.endY = 0;
            this.speedX = 0;
            this.speedY = -4;
            this.settle();
        }

        public final void presetWindPanel() {
            this.targetX = 60;
            this.targetY = 0;
            this.endX = 0;
            this.endY = 0;
            this.speedX = -6;
            this.speedY = 0;
            this.settle();
        }

        /**
         * y goes from -15 to 0 in five steps of 3.
         */
        public final void presetDrop() {
            this.targetX = 0;
            this.targetY = -15;
            this.endX = 0;
            this.endY = 0;
            this.speedX = 0;
            this.speedY = 3;
            this.settle();
        }

        public final void presetDistancePanel() {
            this.targetX = 50;
            this.targetY = 0;
            this.endX = 0;
            this.endY = 0;
            this.speedX = -10;
            this.speedY = 0;
            this.settle();
        }

        public final void presetOffscreenRight() {
            this.targetX = -100;
            this.targetY = -100;
            this.endX = 88;
            this.endY = 88;
            this.speedX = 188;
            this.speedY = 188;
            this.settle();
        }

        public final void presetOffscreenLeft() {
            this.targetX = -100;
            this.targetY = -100;
            this.endX = 88;
            this.endY = 88;
            this.speedX = 188;
            this.speedY = 188;
            this.settle();
        }

        public final void presetOffscreenBottom() {
            this.targetX = -100;
            this.targetY = -100;
            this.endX = 88;
            this.endY = 88;
            this.speedX = 188;
            this.speedY = 188;
            this.settle();
        }

        public final void presetGaugePanel() {
            this.targetX = 0;
            this.targetY = 27;
            this.endX = 0;
            this.endY = 0;
            this.speedX = 0;
            this.speedY = -9;
            this.settle();
        }

        public final void presetStatusLine() {
            this.targetX = 50;
            this.targetY = 0;
            this.endX = 0;
            this.endY = 0;
            this.speedX = -10;
            this.speedY = 0;
            this.settle();
        }

        /**
         * x goes from 90 to -10 in ten steps of -10.
         */
        public final void presetSideways() {
            this.targetX = 90;
            this.targetY = 0;
            this.endX = -10;
            this.endY = 0;
            this.speedX = -10;
            this.speedY = 0;
            this.settle();
        }

        public final void presetFinal() {
            this.targetX = 36;
            this.targetY = 0;
            this.endX = 0;
            this.endY = 0;
            this.speedX = -9;
            this.speedY = 0;
            this.settle();
        }

        /**
         * Moves each axis one speed step toward end when shown or back toward target when hidden.
         * It stops only on exact equality, so each distance must be a whole multiple of its speed;
         * the presets keep this, as in panel 0 going 28, 21, 14, 7, 0 with speed -7. dirty stays
         * set on the frame the last step lands, so one more call clears it.
         */
        public final void step() {
            if (this.dirty) {
                this.dirty = false;
                if (this.reversed) {
                    if (this.curX != this.endX) {
                        this.curX += this.speedX;
                        this.dirty = true;
                    }

                    if (this.curY != this.endY) {
                        this.curY += this.speedY;
                        this.dirty = true;
                    }
                } else {
                    if (this.curX != this.targetX) {
                        this.curX -= this.speedX;
                        this.dirty = true;
                    }

                    if (this.curY != this.targetY) {
                        this.curY -= this.speedY;
                        this.dirty = true;
                    }
                }

            }
        }
    }
}
