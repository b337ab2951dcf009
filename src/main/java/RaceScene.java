import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Graphics;

/**
 * The hole being played: the course, the balls, the golfers, the HUD and the turns. The course is
 * a grid of cells, each split into two triangular faces; face f lies in cell f >> 1.
 */
public final class RaceScene {
  // --- Shared by every hole ---
  public static PhysicsBody activeBall;
  public static PhysicsBody[] balls;
  public static Vector3D upVector;
  public static Light sideLight;
  public static Texture mainTexture;
  public static byte[] sinTable;
  public static int frameTicks;

  // lie in percent for each terrain type
  private static final int[] lieTable = {100, 85, 65, 70, 100, 100};
  private static final int CUP_RADIUS = 12;
  // a ball moving further than this in one step rolls over the cup
  private static final int CUP_SPEED = 60;
  // text of the hole results: hole in one, albatross, eagle, birdie, par, bogey, double and triple
  // bogey, then "+N"
  private static final int RESULT_TEXT = 188;
  private static final int PENALTY_WATER_TEXT = 197;
  private static final int PENALTY_OUT_TEXT = 198;
  private static final int PICKS_UP_TEXT = 199;
  private static final int PRIZE_TEXT = 336;
  // the practice lessons' text boxes: aim, club, shot type, spin, swing, putting
  private static final int LESSON_TEXT = 296;

  // --- States of the hole ---
  private static final int INTRO = 0;
  private static final int AIMING = 1;
  private static final int GAUGE = 2;
  private static final int FLIGHT = 3;
  private static final int AT_REST = 4;
  private static final int HOLE_OVER = 5;
  private static final int THINKING = 9;
  private static final int ADDRESS = 10;
  private static final int SWING = 11;
  private static final int SPIN = 17;

  // --- The hole ---
  public int playerCount;
  public int state;
  public int resultType;
  public int opponentId;
  public int animTick;
  public int par;
  public Vector3D pinPosition = new Vector3D();
  public int[] waypointX = new int[5];
  public int[] waypointY = new int[5];
  public int windSpeed;
  public int windDirection;
  private int cols;
  private int rows;
  private int cellSize;
  private int originX;
  private int originY;
  private int[] heights;
  private byte[] terrain;
  private Vector3D[] normals;
  private int[] teeX = new int[3];
  private int[] teeY = new int[3];
  private CircularWall cup;

  // --- Golfers ---
  public Fighter[] golfers;
  public Fighter activeGolfer;
  private int activeIndex;
  private int frame;
  private int stillCount;
  private int shotPower;
  /**
   * Out parameter of the ball handlers, 0 while the shot goes on.
   */
  private int[] status = new int[1];
  // a golfer's ball went into the water on this hole
  private boolean[] inWater = new boolean[2];

  // --- Drawing ---
  private Figure[] figures;
  private Actor3D course;
  private Actor3D flag;
  private PrimitiveSprite ballSprite;
  private AffineTrans view = new AffineTrans();
  private Interpolator[] camera = {new Interpolator(), new Interpolator(), new Interpolator()};
  private Vector3D eye = new Vector3D();
  private Vector3D look = new Vector3D();
  private Vector3D up = new Vector3D(0, 0, 4096);
  private int orbit;

  // --- HUD ---
  public MessageBox hud;
  public PowerGauge gauge;
  public Fan3D aimStrip;
  public int aimLength;
  public PlayerView windIndicator;
  public Trail trail;
  public String statusText = "";
  public int messageCount;
  public String[] queuedMessages = new String[5];
  public boolean computerThinking;
  public Vector3D scratchVector = new Vector3D();
  public Vector3D lastBallPosition = new Vector3D();

  // --- Pause menu cheats ---
  public boolean challengeEntry;
  public boolean[] forcedAwards = new boolean[5];
  public boolean teleportCurrent;
  public boolean teleportOther;
  public boolean completeHoleCheat;
  public int cheatScoreA;
  public int cheatScoreB;

  /**
   * The light, the up normal and the course texture, shared by every hole.
   */
  public static final void initResources() {
    sideLight = new Light(new Vector3D(-2365, -2365, -2365), 3072, 1024);
    upVector = new Vector3D(0, 0, 128);
    mainTexture = TextureLoader.getTexture(0, 0, true);
  }

  public static final Figure loadGolferFigure() {
    GolfCanvas.loadResource("/figures", true);
    Figure result = new Figure(GolfCanvas.getResource(0, false));
    GolfCanvas.releaseResource();
    return result;
  }

  /**
   * Angle of (dx, dy) from the x axis towards the y axis, 4096 to a turn, in 0..4095.
   */
  public static final int computeAngle(int dx, int dy) {
    // Longs, since an |dx| near 2^31 times a sine of up to 4096 overflows int.
    long ax = Math.abs((long) dx);
    long ay = Math.abs((long) dy);
    int low = 0;
    int high = 1024;
    // Binary search in the first quadrant for the largest angle whose tangent is at most ay/ax.
    // Sine rises and cosine falls there, so the test is monotone. Rounding mid up makes low = mid
    // always shrink the range.
    while (low < high) {
      int mid = (low + high + 1) >> 1;
      if (ax * Util3D.sin(mid) <= ay * Util3D.cos(mid)) {
        low = mid;
      } else {
        high = mid - 1;
      }
    }
    // Mirrors into the other quadrants: (-1, 0) gives 0, turned into 2048, and (0, -5) gives 1024,
    // turned into 3072.
    if (dx < 0) {
      low = 2048 - low;
    }
    if (dy < 0) {
      low = 4096 - low;
    }
    // A direction just below the positive x axis comes out as 4096 and wraps to 0. (0, 0) yields
    // 1024.
    return low & 4095;
  }

  public RaceScene(int players) {
    playerCount = players;
    balls = new PhysicsBody[players];
    for (int i = 0; i < players; i++) {
      balls[i] = new PhysicsBody(0, 0, 0);
    }
    activeBall = balls[0];
    hud = new MessageBox(this);
    gauge = new PowerGauge(this);
    gauge.buildGeometry();
    aimStrip = new Fan3D();
    aimStrip.allocateVertices();
    aimStrip.setEdgeWidths(100, 400);
    windIndicator = new PlayerView();
    trail = new Trail();
    trail.texture = mainTexture;
    trail.setSegmentCount(16);
    ballSprite = new PrimitiveSprite(0, 255, 255, mainTexture, 255, 30, 30, 0xFFFFFF);
    opponentId = GolfCanvas.opponent;
  }

  public final PhysicsBody getActiveBall() {
    return activeBall;
  }

  private static int readShort(byte[] data, int index) {
    // Little-endian signed 16-bit value; index counts shorts. Bytes 0x34, 0x12 give 0x1234, and
    // 0xFF, 0xFF give -1.
    return (short) ((data[index << 1] & 0xFF) | ((data[(index << 1) + 1] & 0xFF) << 8));
  }

  /**
   * Reads a hole: grid size, cell size and origin, the three tees, the pin, five waypoints, the
   * corner heights row by row from the south edge, then a terrain byte per cell.
   */
  public final void loadHoleData(byte[] data) {
    cols = readShort(data, 0);
    rows = readShort(data, 1);
    cellSize = readShort(data, 2);
    originX = readShort(data, 3);
    originY = readShort(data, 4);
    for (int i = 0; i < 3; i++) {
      teeX[i] = readShort(data, 5 + 2 * i);
      teeY[i] = readShort(data, 6 + 2 * i);
    }
    for (int i = 0; i < 5; i++) {
      waypointX[i] = readShort(data, 13 + 2 * i);
      waypointY[i] = readShort(data, 14 + 2 * i);
    }
    int corners = (cols + 1) * (rows + 1);
    heights = new int[corners];
    for (int i = 0; i < corners; i++) {
      heights[i] = readShort(data, 23 + i);
    }
    terrain = new byte[cols * rows];
    // Terrain bytes start after the 23 header shorts and the heights, at byte (23 + corners) * 2.
    System.arraycopy(data, (23 + corners) << 1, terrain, 0, terrain.length);
    normals = new Vector3D[terrain.length << 1];
    for (int face = 0; face < normals.length; face++) {
      int cell = face >> 1;
      // Lower-left corner of the cell, with cols + 1 corners to a row. With cols 4, cell 5 is row
      // 1, column 1, corner 6.
      int a = cell / cols * (cols + 1) + cell % cols;
      int slopeX;
      int slopeY;
      // The even face has corners a, a + 1 and a + cols + 2; the odd face has a, a + cols + 1 and
      // a + cols + 2. The slopes are the height rises across one cell.
      if ((face & 1) == 0) {
        slopeX = heights[a + 1] - heights[a];
        slopeY = heights[a + cols + 2] - heights[a + 1];
      } else {
        slopeX = heights[a + cols + 2] - heights[a + cols + 1];
        slopeY = heights[a + cols + 1] - heights[a];
      }
      int length = Util3D.sqrt(slopeX * slopeX + slopeY * slopeY + cellSize * cellSize);
      // The normal (-slopeX, -slopeY, cellSize) is scaled to length 128, the length of upVector. A
      // flat face gives (0, 0, 128).
      normals[face] = new Vector3D(-slopeX * 128 / length, -slopeY * 128 / length, cellSize * 128 / length);
    }
    // Read after the heights, since getGroundHeight needs them.
    pinPosition.x = readShort(data, 11);
    pinPosition.y = readShort(data, 12);
    pinPosition.z = getGroundHeight(pinPosition.x, pinPosition.y);
    cup = new CircularWall(pinPosition.x, pinPosition.y, pinPosition.z - 100, pinPosition.z + 10, CUP_RADIUS);
    par = GolfCanvas.parTable[GolfCanvas.holeIndex];
  }

  public final void loadMeshes() {
    GolfCanvas.loadResource("/figures", true);
    figures = new Figure[3];
    for (int i = 0; i < 3; i++) {
      figures[i] = new Figure(GolfCanvas.getResource(1 + i, false));
    }
    GolfCanvas.releaseResource();
    course = new Actor3D(11);
    course.figure = figures[0];
    flag = new Actor3D(5);
    flag.figure = figures[1];
    flag.placeAt(pinPosition.x, pinPosition.y, pinPosition.z);
    windIndicator.figure = figures[2];
  }

  /**
   * Puts the golfers and their balls on the hole: on the chosen tee, or where the saved
   * game left them when the hole is resumed.
   */
  public final void initHole(Graphics graphics, boolean firstRun) {
    golfers = GolfCanvas.players;
    for (int i = 0; i < playerCount; i++) {
      Fighter golfer = golfers[i];
      golfer.figure = GolfCanvas.figure;
      golfer.actionTable = GolfCanvas.actionTables[0];
      golfer.forward = true;
      // firstRun is a resumed hole: saved positions and strokes are kept.
      if (firstRun) {
        Vector3D saved = GolfCanvas.savedBallPositions[i];
        balls[i].reset(saved.x, saved.y, saved.z);
      } else {
        int tee = GolfCanvas.tee;
        balls[i].reset(teeX[tee], teeY[tee], getGroundHeight(teeX[tee], teeY[tee]));
        golfer.hitCount = 0;
        golfer.holedOut = false;
      }
      balls[i].stop();
      // So that launch uses the normal of the face under the ball.
      balls[i].lastHit = findFaceAt(balls[i].getPosition().x, balls[i].getPosition().y);
    }
    windSpeed = GolfCanvas.randomRange(0, 12);
    windDirection = GolfCanvas.randomRange(0, 7);
    // Eight directions, 512 apart.
    windIndicator.baseAngle = windDirection << 9;
    activeIndex = 0;
    activeGolfer = golfers[0];
    activeBall = balls[0];
    activeGolfer.reset();
    activeGolfer.faceTarget(pinPosition);
    resultType = 0;
    messageCount = 0;
    state = INTRO;
    frame = 0;
    hud.setFlags(0x1F << 11, 0);
  }

  /**
   * The human golfer's keys while lining up: left and right aim, up and down pick the club, 1 and
   * 3 the shot type off the green, 0 the spin, fire starts the swing.
   */
  public final void handleInput() {
    int pressed = GolfCanvas.keyPressedMask;
    int held = GolfCanvas.keyCurrentMask;
    Fighter golfer = activeGolfer;
    if (state == AIMING) {
      boolean changed = true;
      if ((held & 0x1000) != 0) {
        golfer.setHeading(golfer.heading + 16);
      } else if ((held & 0x4000) != 0) {
        golfer.setHeading(golfer.heading - 16);
      } else if ((pressed & 0x400) != 0) {
        golfer.slot = golfer.prevSlot();
      } else if ((pressed & 0x10000) != 0) {
        golfer.slot = golfer.nextSlot();
      } else if ((pressed & 0x200) != 0 && !golfer.isOnGreen()) {
        golfer.setState(golfer.prevState());
      } else if ((pressed & 0x800) != 0 && !golfer.isOnGreen()) {
        golfer.setState(golfer.nextState());
      } else {
        changed = false;
      }
      if (changed) {
        updateStrip();
        // The lesson just done: 0 when aim keys are held, 1 for club keys, 2 for shot type.
        lessonDone((held & 0x5000) != 0 ? 0 : (pressed & 0x10400) != 0 ? 1 : 2);
      }
      if ((pressed & 0x100) != 0) {
        state = SPIN;
        hud.setFlags(1 << 21, 1);
      } else if ((pressed & 0x2000) != 0) {
        int target = golfer.computeHitRatioAt(aimLength / 100);
        gauge.reset();
        gauge.targetSegment = target < 0 ? 100 : target;
        gauge.difficulty = golfer.levels[2];
        golfer.prepareAction();
        hud.setFlags(0x100, 1);
        state = GAUGE;
      }
    } else if (state == SPIN) {
      int direction = -1;
      // Pairs of keys are tested first, so a diagonal wins over either single direction, giving
      // eight directions 0..7.
      if ((held & 0x4400) == 0x4400) {
        direction = 1;
      } else if ((held & 0x1400) == 0x1400) {
        direction = 3;
      } else if ((held & 0x11000) == 0x11000) {
        direction = 5;
      } else if ((held & 0x14000) == 0x14000) {
        direction = 7;
      } else if ((held & 0x4000) != 0) {
        direction = 0;
      } else if ((held & 0x400) != 0) {
        direction = 2;
      } else if ((held & 0x1000) != 0) {
        direction = 4;
      } else if ((held & 0x10000) != 0) {
        direction = 6;
      }
      if (direction >= 0) {
        hud.advanceSpin(direction);
      }
      if ((pressed & 0x2100) != 0) {
        // Cleared so the press that leaves spin does not act again as an aiming key.
        GolfCanvas.keyPressedMask &= ~0x2100;
        hud.setFlags(1 << 21, 2);
        state = AIMING;
        lessonDone(3);
      }
    }
  }

  /**
   * One frame of the hole. Returns 11 on the frame the hole ends, 0 otherwise.
   */
  public final int updateFrame() {
    frame++;
    if (applyCheats()) {
      return 11;
    }
    Fighter golfer = activeGolfer;
    switch (state) {
      case INTRO:
        // Ends after 45 frames, or on a key pressed after frame 3.
        if (frame > 45 || (frame > 3 && GolfCanvas.keyPressedMask != 0)) {
          GolfCanvas.keyPressedMask = 0;
          hud.setFlags(0, 0);
          if (nextTurn()) {
            return 11;
          }
        }
        break;
      case AIMING:
      case SPIN:
        golfer.advance(true);
        aimStrip.updateUvs();
        break;
      case GAUGE:
        golfer.advance(true);
        gauge.update();
        if (gauge.isFinished()) {
          shotPower = gauge.getScore();
          golfer.setSideError(gauge.getPower());
          golfer.computeAim();
          state = SWING;
        }
        break;
      case THINKING:
        if (golfer.updateAim() == 1) {
          golfer.updateAngle();
          golfer.setSideError(0);
          shotPower = golfer.angle;
          computerThinking = false;
          updateStrip();
          golfer.prepareAction();
          frame = 0;
          state = ADDRESS;
        }
        break;
      case ADDRESS:
        golfer.advance(true);
        if (frame > 12) {
          golfer.computeAim();
          state = SWING;
        }
        break;
      case SWING:
        golfer.advance(false);
        if (golfer.isLoadExact() || golfer.isLoadAboveLow()) {
          launch();
        }
        break;
      case FLIGHT:
        if (!golfer.isLoadAboveLow()) {
          golfer.advance(false);
        }
        stepBall();
        break;
      case AT_REST:
        golfer.advance(false);
        if (frame > 25 && nextTurn()) {
          return 11;
        }
        break;
    }
    return 0;
  }

  /**
   * Picks the golfer still playing whose ball lies farthest from the pin, and lines up the shot.
   * Returns true when every golfer is done and the hole is over.
   */
  private final boolean nextTurn() {
    int next = -1;
    long farthest = -1;
    for (int i = 0; i < playerCount; i++) {
      // The strict > gives ties to the lower index. Farthest starts at -1, so a ball on the pin is
      // still picked.
      if (!golfers[i].holedOut && balls[i].distanceSquaredTo(pinPosition) > farthest) {
        farthest = balls[i].distanceSquaredTo(pinPosition);
        next = i;
      }
    }
    // Nobody is left, so endHole runs and the caller ends the hole.
    if (next < 0) {
      endHole();
      return true;
    }
    activeIndex = next;
    activeGolfer = golfers[next];
    activeBall = balls[next];
    Fighter golfer = activeGolfer;
    golfer.applyTexture();
    golfer.reset();
    golfer.faceTarget(pinPosition);
    golfer.selectTarget(pinPosition);
    lastBallPosition.set(activeBall.getPosition());
    hud.resetSpin();
    hud.initState();
    hud.active = true;
    statusText = "";
    updateStrip();
    if (golfer.human) {
      hud.setFlags(0x4EF, 0);
      state = AIMING;
      if (golfer.isOnGreen()) {
        lessonDone(GolfCanvas.lesson);
      }
      showLesson();
    } else {
      hud.setFlags(0x4EE, 0);
      computerThinking = true;
      golfer.resetSearch();
      state = THINKING;
    }
    frame = 0;
    return false;
  }

  /**
   * Practice: the current lesson ends when the golfer has done what its text box says, and
   * the next one starts; on the green it is the putting lesson.
   */
  private final void lessonDone(int lesson) {
    if (GolfCanvas.gameMode == 5 && GolfCanvas.lesson == lesson && lesson < 5) {
      // Finishing the swing lesson, or being on the green, goes to putting (5). Lesson 5 never
      // advances.
      GolfCanvas.lesson = lesson == 4 || activeGolfer.isOnGreen() ? 5 : lesson + 1;
      showLesson();
    }
  }

  private final void showLesson() {
    if (GolfCanvas.gameMode == 5 && state == AIMING) {
      hud.setFlags(1 << 22, 2);
      hud.setTextById(LESSON_TEXT + GolfCanvas.lesson, 40, GolfCanvas.fontPlainSmall, 4);
    }
  }

  /**
   * Rebuilds the aim strip from the ball along the golfer's heading, for the club's reach over
   * the course.
   */
  private final void updateStrip() {
    Fighter golfer = activeGolfer;
    aimStrip.setOrigin(activeBall.getPosition());
    aimStrip.heading = golfer.heading;
    aimStrip.setLaunchAngle(golfer.getRange());
    aimStrip.updateFromTerrain(golfer.scaledDistance(golfer.stance, golfer.slot) * 100);
    aimLength = aimStrip.length;
  }

  private final void launch() {
    Fighter golfer = activeGolfer;
    PhysicsBody ball = activeBall;
    // Where a ball out or in water is put back, and where recordShot measures from.
    lastBallPosition.set(ball.getPosition());
    // The lie scales power by its square root. 100 percent gives sqrt(10000)/100, full power, and
    // 65 gives 80/100.
    int power = golfer.computeDamage(shotPower * Util3D.sqrt(getLiePercent() * 100) / 100);
    ball.setAcceleration(windSpeed, windDirection);
    // A ball off every face is launched off the flat upVector.
    ball.launch(ball.lastHit < 0 ? upVector : getFaceNormal(ball.lastHit), power, golfer.getRange(), golfer.heading,
        golfer.computeBackspin(power), golfer.getSideError(), golfer.stance);
    if (hud.getTick() > 0) {
      int amount = hud.getTick() * 20;
      // Sine and cosine are in 4096ths, hence the shift by 12.
      ball.driveForward(amount * Util3D.sin(hud.getAngle()) >> 12);
      ball.strafeLeft(-(amount * Util3D.cos(hud.getAngle()) >> 12));
    }
    golfer.incrementHitCount();
    lessonDone(4);
    GolfCanvas.playSoundEffect(3, 1, 100, 1);
    trail.init(ball.getPosition());
    stillCount = 0;
    hud.active = false;
    hud.setFlags(0x41A, 0);
    state = FLIGHT;
  }

  /**
   * One frame of flight, stepped as Fighter.computeShot steps its simulated ball.
   */
  private final void stepBall() {
    PhysicsBody ball = activeBall;
    // A frame is 256 parts. Each pass moves the ball and returns the parts used, at least 1 and at
    // most the rest, so the loop ends at exactly 0.
    int fraction = 256;
    do {
      ball.update(fraction);
      status[0] = 0;
      int used = ball.hasState() ? moveBallOnGround(ball, fraction, status) : moveBallInAir(ball, fraction, status);
      if (status[0] != 0) {
        endShot(status[0]);
        return;
      }
      fraction -= used;
    } while (fraction != 0);
    trail.addSegment(ball.getPosition(), activeGolfer.heading);
    stillCount = ball.isStill() ? stillCount + 1 : 0;
    // Six still frames in a row end the shot.
    if (stillCount > 5) {
      endShot(0);
    }
  }

  /**
   * The ball has stopped, dropped in (-10000) or gone out or into water (-20000).
   */
  private final void endShot(int result) {
    Fighter golfer = activeGolfer;
    PhysicsBody ball = activeBall;
    ball.stop();
    golfer.command = 8;
    if (result == -10000) {
      golfer.holedOut = true;
      golfer.scores[GolfCanvas.holeIndex] = golfer.hitCount - par;
      statusText = resultName(golfer);
      golfer.command = 1;
    } else if (result == -20000) {
      // Only a ball that was on a face counts as water. The OR keeps an earlier water flag through
      // a later shot out.
      inWater[activeIndex] |= ball.lastHit >= 0;
      statusText = GolfCanvas.getText(ball.lastHit < 0 ? PENALTY_OUT_TEXT : PENALTY_WATER_TEXT);
      golfer.incrementHitCount();
      // Penalty: one stroke is added and the ball goes back where the shot was played.
      ball.reset(lastBallPosition.x, lastBallPosition.y, lastBallPosition.z);
      ball.lastHit = findFaceAt(lastBallPosition.x, lastBallPosition.y);
      golfer.command = 4;
    } else {
      statusText = "";
    }
    if (golfer == GolfCanvas.savedPlayer) {
      // The lie is that of the spot the shot was played from, and the distance is in hundreds of
      // units.
      recordShot(golfer, result, getTerrainType(findFaceAt(lastBallPosition.x, lastBallPosition.y)),
          (int) Math.sqrt(ball.distanceSquaredTo(lastBallPosition)) / 100);
    }
    // After ten strokes the golfer picks up and is scored ten minus par.
    if (!golfer.holedOut && golfer.hitCount >= 10) {
      golfer.hitCount = 10;
      golfer.holedOut = true;
      golfer.scores[GolfCanvas.holeIndex] = 10 - par;
      statusText = golfer.name + GolfCanvas.getText(PICKS_UP_TEXT);
    }
    golfer.applyCommand();
    hud.setFlags(statusText.length() > 0 ? 0x61A : 0x41A, 0);
    // single holes (a chosen hole, the challenge, practice) are not resumed
    if (GolfCanvas.holeSet != 3) {
      GolfCanvas.rememberState(true);
    }
    frame = 0;
    state = AT_REST;
  }

  /**
   * The career golfer's statistics and awards that a shot earns, from the lie it was played from
   * and the yards it went. The feats that the pause menu forces are given on the next shot.
   */
  private final void recordShot(Fighter golfer, int result, int lie, int yards) {
    int[] stats = golfer.statistics;
    boolean holed = result == -10000;
    // Only for the first stroke, and not when it went out or into water.
    if (golfer.hitCount == 1 && result != -20000) {
      stats[1] = Math.max(stats[1], yards);
      award(golfer, 0, yards >= 300);
      award(golfer, 11, yards >= 250 && getTerrainType(activeBall.lastHit) == 0);
    }
    if (holed && golfer.stance == 5) {
      stats[2] = Math.max(stats[2], yards);
      award(golfer, 1, yards >= 20);
    }
    if (holed && lie != 4 && golfer.hitCount > 1) {
      stats[3] = Math.max(stats[3], yards);
      award(golfer, 2, true);
    }
    award(golfer, 10, holed && lie == 3);
    // Forced feats are given on every shot while they are set.
    for (int i = 0; i < 5; i++) {
      award(golfer, i, forcedAwards[i]);
    }
  }

  /**
   * Only the saved career golfer earns awards.
   */
  private final void award(Fighter golfer, int index, boolean earned) {
    if (earned && golfer == GolfCanvas.savedPlayer) {
      golfer.awards[index] = true;
    }
  }

  private final String resultName(Fighter golfer) {
    int bucket = golfer.getHitBucket(par);
    // Buckets 0..7 have a text from RESULT_TEXT; anything else is shown as "+N".
    if (bucket >= 8 || bucket < 0) {
      return "+" + golfer.getHitDelta(par);
    }
    return GolfCanvas.getText(RESULT_TEXT + bucket);
  }

  /**
   * Every golfer is done: the results, the scores, and whether a match-play match is decided.
   */
  private final void endHole() {
    messageCount = playerCount;
    for (int i = 0; i < playerCount; i++) {
      queuedMessages[i] = golfers[i].name + " " + resultName(golfers[i]);
    }
    hud.active = false;
    hud.setFlags(playerCount > 1 ? 0x30000 : 0x10000, 0);
    if (GolfCanvas.gameMode == 3) {
      // career challenge: the best result on this hole, as the hole preview reads it
      int[] best = golfers[0].bestResults;
      // Keeps the best bucket, clamped to 0..8.
      best[GolfCanvas.holeIndex] = Math.min(best[GolfCanvas.holeIndex], Math.max(0, Math.min(8, golfers[0].getHitBucket(par))));
    }
    int hole = GolfCanvas.holeIndex;
    // holeSet 1 is holes 9..17 and 0 is holes 0..8. The others start at 0 and end at 17.
    int first = GolfCanvas.holeSet == 1 ? 9 : 0;
    int last = GolfCanvas.holeSet == 0 ? 8 : 17;
    for (int i = 0; i < playerCount; i++) {
      Fighter golfer = golfers[i];
      int bucket = golfer.getHitBucket(par);
      if (golfer == GolfCanvas.savedPlayer && (bucket == 0 || bucket == 2 || bucket == 3)) {
        // Bucket 0 goes to statistic 4, and buckets 2 and 3 to statistics 5 and 6.
        golfer.statistics[bucket == 0 ? 4 : bucket + 3]++;
      }
      award(golfer, 5, bucket == 0);
      award(golfer, 6, bucket == 1);
      award(golfer, 4, bucket == 2);
      award(golfer, 3, inWater[i] && golfer.scores[hole] <= 0);
      // Three under-par holes in a row, all inside this set.
      award(golfer, 7, GolfCanvas.holeSet < 3 && hole - 2 >= first
          && golfer.scores[hole] < 0 && golfer.scores[hole - 1] < 0 && golfer.scores[hole - 2] < 0);
    }
    int lead = 0;
    if (GolfCanvas.scoringMode == 0 && playerCount == 2 && GolfCanvas.holeSet < 3) {
      for (int played = first; played <= hole; played++) {
        lead += sign(golfers[1].scores[played] - golfers[0].scores[played]);
      }
      // lead gains one for each hole golfer 0 scored lower and loses one for each hole golfer 1
      // did. Once it exceeds the holes left, the match is decided. On the front nine after hole
      // index 5, three are left, so a lead of 4 decides it.
      if (Math.abs(lead) > last - hole) {
        resultType = 1;
      }
    }
    GolfCanvas.updateHoleScores();
    if (resultType != 0 || GolfCanvas.holeSet < 3 && hole == last) {
      int prize = GolfCanvas.endRound(lead);
      if (prize > 0) {
        queuedMessages[messageCount] = GolfCanvas.getText(PRIZE_TEXT) + prize;
        // Each queued message has its own flag bit from 0x10000 up, as set above for the golfers'
        // lines.
        hud.setFlags(0x10000 << messageCount++, 1);
      }
    }
    // a practice hole leaves the saved game as it was
    if (GolfCanvas.gameMode != 5) {
      GolfCanvas.rememberState(false);
    }
    animTick = 60;
    state = HOLE_OVER;
  }

  private static int sign(int value) {
    return value > 0 ? 1 : value < 0 ? -1 : 0;
  }

  /**
   * The pause menu's test cheats act here, on the next frame of the hole. Returns true when the
   * hole was completed with the typed strokes.
   */
  private final boolean applyCheats() {
    if (state == HOLE_OVER) {
      return false;
    }
    if (teleportCurrent || teleportOther) {
      // The other golfer is the next index, wrapping round.
      int index = teleportCurrent ? activeIndex : (activeIndex + 1) % playerCount;
      teleportCurrent = false;
      teleportOther = false;
      balls[index].stop();
      // 150 units south of the pin.
      balls[index].reset(pinPosition.x, pinPosition.y - 150, getGroundHeight(pinPosition.x, pinPosition.y - 150));
      balls[index].lastHit = findFaceAt(pinPosition.x, pinPosition.y - 150);
      // Only a golfer lining up restarts the turn; a ball in flight carries on.
      if (state == AIMING || state == SPIN || state == THINKING) {
        hud.setFlags(0, 0);
        return nextTurn();
      }
    }
    // Both stroke counts must be nonzero, the second only when there are two golfers.
    if (completeHoleCheat && cheatScoreA != 0 && (playerCount < 2 || cheatScoreB != 0)) {
      completeHoleCheat = false;
      for (int i = 0; i < playerCount; i++) {
        golfers[i].hitCount = i == 0 ? cheatScoreA : cheatScoreB;
        golfers[i].holedOut = true;
        golfers[i].scores[GolfCanvas.holeIndex] = golfers[i].hitCount - par;
      }
      endHole();
      return true;
    }
    return false;
  }

  /**
   * Draws the hole: the 3D pass through the engine, then the HUD. The engine draws the course, so a
   * plain ground colour is laid first.
   */
  public final void render(Graphics graphics) {
    updateCamera();
    // Fixed 176 by 220 screen; the 3D centre is its middle.
    graphics.setClip(0, 0, 176, 220);
    graphics.setColor(0x3C7A2E);
    graphics.fillRect(0, 0, 176, 220);
    GolfCanvas.graphics3d.bind(graphics);
    GolfCanvas.figureLayout.setCenter(88, 110);
    GolfCanvas.setPerspectiveDistance(300);
    GolfCanvas.effect3d.setLight(sideLight);
    GolfCanvas.effect3d.setTransparency(false);
    course.draw(view);
    flag.draw(view);
    for (int i = 0; i < playerCount; i++) {
      // A holed-out golfer is hidden unless still the active one.
      if (golfers[i] == activeGolfer || !golfers[i].holedOut) {
        golfers[i].draw(view);
      }
    }
    for (int i = 0; i < playerCount; i++) {
      ballSprite.render(view, balls[i].getPosition(), !golfers[i].holedOut);
    }
    trail.draw(view);
    aimStrip.draw(view);
    gauge.render(view);
    windIndicator.draw(view);
    GolfCanvas.graphics3d.flush();
    GolfCanvas.graphics3d.release(graphics);
    // Set after release so projectPoint maps the aim tip with the same view, and the HUD follows
    // it.
    GolfCanvas.figureLayout.setAffineTrans(view);
    GolfCanvas.projectPoint(aimStrip.getTipX(), aimStrip.getTipY(), getGroundHeight(aimStrip.getTipX(), aimStrip.getTipY()));
    hud.setPosition(GolfCanvas.screenX, GolfCanvas.screenY);
    hud.paintPanels(graphics);
    gauge.paintHud(graphics, false);
  }

  /**
   * The camera stands behind the ball along the golfer's heading and follows it; on the
   * end-of-hole screen it circles the pin.
   */
  private final void updateCamera() {
    Vector3D target = state == HOLE_OVER ? pinPosition : activeBall.getPosition();
    int heading = state == HOLE_OVER ? orbit : activeGolfer.heading;
    int tx = target.x;
    int ty = target.y;
    int tz = target.z;
    // Heading 0 faces +y; the direction is (-sin, cos) in 4096ths.
    int dx = -Util3D.sin(heading);
    int dy = Util3D.cos(heading);
    // The eye is 1200 behind the target and 400 above. It looks at a point 6000 ahead, at the
    // target's height.
    camera[0].start(tx - (dx * 1200 >> 12), 1, 256);
    camera[1].start(ty - (dy * 1200 >> 12), 1, 256);
    camera[2].start(tz + 400, 1, 256);
    for (int i = 0; i < 3; i++) {
      camera[i].advance();
    }
    eye.set(camera[0].getValue(), camera[1].getValue(), camera[2].getValue());
    look.set(tx + (dx * 6000 >> 12) - eye.x, ty + (dy * 6000 >> 12) - eye.y, tz - eye.z);
    // A purely vertical look would be parallel to up, which lookAt cannot use.
    if (look.x == 0 && look.y == 0) {
      look.y = 1;
    }
    view.lookAt(eye, look, up);
  }

  public final void tickAnimators() {
    for (int i = 0; i < playerCount; i++) {
      golfers[i].advance(true);
    }
  }

  public final void updateDriveState() {
    // At 4096 to a turn, the orbit goes round once in about 171 frames.
    orbit += 24;
    if (animTick > 0) {
      animTick--;
    }
  }

  /**
   * Sets figures to null, so a second call does nothing.
   */
  public final void release() {
    if (figures != null) {
      for (int i = 0; i < figures.length; i++) {
        figures[i].dispose();
      }
      figures = null;
    }
  }

  public final int findFaceAt(int x, int y) {
    int dx = x - originX;
    int dy = y - originY;
    // There is no face west or south of the grid, or before a hole is loaded.
    if (dx < 0 || dy < 0 || cellSize == 0) {
      return -1;
    }
    int col = dx / cellSize;
    int row = dy / cellSize;
    if (col >= cols || row >= rows) {
      return -1;
    }
    // The cell's diagonal runs from (0, 0) to (cellSize, cellSize). The side with u >= v is the
    // even face, the same split that getGroundHeight and the normals use.
    return ((row * cols + col) << 1) + (dx % cellSize >= dy % cellSize ? 0 : 1);
  }

  public final int getTerrainType(int face) {
    return face < 0 ? 5 : terrain[face >> 1];
  }

  public final Vector3D getFaceNormal(int face) {
    return face < 0 ? upVector : normals[face];
  }

  /**
   * Height of the face's plane at (x, y); off the course, of the nearest edge of the grid.
   */
  public final int getGroundHeight(int x, int y) {
    // Clamped so that col < cols and row < rows. A point off the course takes the height of the
    // nearest edge, and the corner indexes stay in the array.
    int dx = Math.max(0, Math.min(x - originX, cols * cellSize - 1));
    int dy = Math.max(0, Math.min(y - originY, rows * cellSize - 1));
    int col = dx / cellSize;
    int row = dy / cellSize;
    int u = dx - col * cellSize;
    int v = dy - row * cellSize;
    int a = row * (cols + 1) + col;
    // With cellSize 100, height 0 at a, 50 at a + 1 and 80 at a + cols + 2, u 50 and v 20 give
    // (50*50 + 30*20)/100 = 31.
    if (u >= v) {
      return heights[a] + ((heights[a + 1] - heights[a]) * u + (heights[a + cols + 2] - heights[a + 1]) * v) / cellSize;
    }
    return heights[a] + ((heights[a + cols + 2] - heights[a + cols + 1]) * u + (heights[a + cols + 1] - heights[a]) * v) / cellSize;
  }

  /**
   * How far along heading from (x, y) the ground stays on the course, at most distance.
   */
  public final int computeSightDistance(int x, int y, int heading, int distance) {
    int stepX = -Util3D.sin(heading);
    int stepY = Util3D.cos(heading);
    int step = cellSize >> 2;
    // Quarter-cell steps. Returns the last reach still on the course, or 0 when the first step
    // already leaves it.
    for (int reach = step; reach <= distance; reach += step) {
      if (findFaceAt(x + (stepX * reach >> 12), y + (stepY * reach >> 12)) < 0) {
        return reach - step;
      }
    }
    return distance;
  }

  /**
   * A ball in the air: when the step took it below the ground it goes back to the contact point
   * and bounces off the face there. Returns the part of fraction used.
   */
  public final int moveBallInAir(PhysicsBody body, int fraction, int[] status) {
    if (dropsIn(body, status)) {
      return fraction;
    }
    Vector3D position = body.getPosition();
    int depth = getGroundHeight(position.x, position.y) - position.z;
    // A ball still above the ground flies on with the whole fraction.
    if (depth < 0) {
      return fraction;
    }
    Vector3D previous = body.getPrevPosition();
    int above = previous.z - getGroundHeight(previous.x, previous.y);
    // The part of the step taken before reaching the ground, in proportion to the height above and
    // the depth below. Fraction 256 with 30 above and 10 below gives 192. The long keeps fraction
    // times height in range.
    int step = above > 0 ? (int) ((long) fraction * above / (above + depth)) : 0;
    // At least 1, so stepBall's loop always uses up some of the frame and ends.
    if (step < 1) {
      step = 1;
    }
    // Replays only the part up to the contact. The rest goes back to stepBall for the next pass.
    body.rollback();
    body.update(step);
    // stopsOut also sets lastHit. Only when it returns false is lastHit a face, so normals and
    // terrain can be indexed.
    if (!stopsOut(body, body.getPosition(), status)) {
      body.applySurface(normals[body.lastHit], terrain[body.lastHit >> 1]);
    }
    return step;
  }

  /**
   * A ball on the ground: kept on the face under it, with that face's surface, so it rolls with the
   * slope and stops by friction. In water or off the course it stops there.
   */
  public final int moveBallOnGround(PhysicsBody body, int fraction, int[] status) {
    if (dropsIn(body, status)) {
      return fraction;
    }
    Vector3D position = body.getPosition();
    // stopsOut refreshes lastHit first, so past it the face is never -1 for the normals lookup.
    if (stopsOut(body, position, status)) {
      return fraction;
    }
    int face = body.lastHit;
    body.setHeight(getGroundHeight(position.x, position.y));
    body.projectOut(normals[face]);
    body.loadParams(normals[face], terrain[face >> 1]);
    return fraction;
  }

  /**
   * Notes the face under the ball; one in water or off the course stops there: status -20000.
   */
  private final boolean stopsOut(PhysicsBody body, Vector3D position, int[] status) {
    body.lastHit = findFaceAt(position.x, position.y);
    if (getTerrainType(body.lastHit) != 5) {
      return false;
    }
    settle(body, position.x, position.y, position.z);
    status[0] = -20000;
    return true;
  }

  /**
   * A slow ball whose last step crossed the cup drops in: status -10000. Only a ball near the cup
   * is tested, which keeps the cup's circle arithmetic within int.
   */
  private final boolean dropsIn(PhysicsBody body, int[] status) {
    Vector3D position = body.getPosition();
    int x = position.x;
    int y = position.y;
    Vector3D previous = body.getPrevPosition();
    // The cheap box test comes first. After it, only a ball that moved at most CUP_SPEED in its
    // last step, with exactly this result from cup.intersect, drops in.
    if (Math.abs(x - cup.centerX) > 200 || Math.abs(y - cup.centerY) > 200
        || Util3D.sqrt((x - previous.x) * (x - previous.x) + (y - previous.y) * (y - previous.y)) > CUP_SPEED
        || cup.intersect(body) != -2147483645) {
      return false;
    }
    // The ball rests on the cup floor, 100 below the pin's ground height.
    settle(body, cup.centerX, cup.centerY, cup.floorZ);
    body.lastHit = findFaceAt(cup.centerX, cup.centerY);
    status[0] = -10000;
    return true;
  }

  /**
   * Stops a ball at rest at (x, y, z), its last step included, so that it counts as still.
   */
  private static void settle(PhysicsBody body, int x, int y, int z) {
    body.reset(x, y, z);
    body.stop();
  }

  /**
   * The lie of the active ball in percent.
   */
  public final int getLiePercent() {
    Vector3D position = activeBall.getPosition();
    return lieTable[getTerrainType(findFaceAt(position.x, position.y))];
  }
}
