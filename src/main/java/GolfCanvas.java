import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Implements Runnable so the constructor can start its own game thread. The key callbacks and that
 * thread both write the static key masks, and run reads them once per frame.
 */
public final class GolfCanvas extends GameCanvas implements Runnable {
  // --- Static game state ---
  public static final Font fontPlainSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static final Font fontBoldSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
  public static final Font fontBoldMedium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  public static final Font fontBoldLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
  /**
   * Par for holes 0 to 17. Player scores elsewhere are kept relative to par, so strokes are
   * scores[hole] + parTable[hole]: a score of -1 on hole 0 (par 4) is 3 strokes.
   */
  public static final int[] parTable = {
    4, 5, 4, 3, 5, 4, 3, 4, 4,
    4, 4, 4, 4, 3, 5, 4, 3, 4
  };

  /**
   * Indexed by opponent 0..4, it gives the tee used for a career match in paintLevelSelect.
   * Opponent 3, for example, plays from tee 1.
   */
  public static final int[] cpuSkillLevels = {
    0, 0, 1, 1, 2
  };

  /**
   * One row per golfer 0..4, passed to setLevels for that golfer. Row 0 also serves the default
   * golfer of a quick match from the main menu.
   */
  public static final int[][] clubTable = {
    {0, 2, 1, 1}, {1, 2, 3, 3}, {2, 4, 4, 2}, {3, 3, 3, 5}, {4, 5, 5, 5}
  };

  /**
   * Indexed [group][skillLevel], each pair is the inclusive min and max of a CPU golfer's total
   * over par in simulateDistribution. Group 0 at skill level 2 aims for a total between -11 and
   * -9. Only groups 0 to 4 are read there.
   */
  public static final int[][][] windTable = {
    {{1, 3}, {-5, -2}, {-11, -9}},
    {{2, 4}, {-4, -1}, {-10, -7}},
    {{3, 5}, {-2, 0}, {-8, -5}},
    {{4, 6}, {-1, 1}, {-6, -4}},
    {{5, 7}, {0, 2}, {-5, -3}},
    {{6, 8}, {1, 3}, {-6, -2}},
    {{9, 11}, {4, 7}, {-1, 3}},
    {{9, 11}, {4, 7}, {-1, 3}}
  };

  /**
   * Cumulative percent cut-offs per skill level for one hole's roll of 0..99. At level 0, rolls
   * below 3 score -2, below 20 score -1, below 60 score 0, below 90 score +1 and the rest score
   * +2.
   */
  public static final int[][] skillThresholds = {
    {3, 20, 60, 90}, {10, 40, 80, 95}, {15, 50, 80, 97}
  };

  /**
   * Price of the next shop level, indexed by the current level 0..3. Level 4 is the cap, so no
   * price past index 3 is ever read.
   */
  public static final int[] prizeTable = {
    25000, 100000, 250000, 1000000
  };

  // prize money for beating each computer golfer in a career match, and for winning each tour
  // (a tour's place n pays a share of 1 / n)
  private static final int[] matchPrize = {25000, 50000, 75000, 100000, 150000};
  /**
   * Skill level 1 with third place pays 250000 / 3, which integer division makes 83333.
   */
  private static final int[] tourPrize = {100000, 250000, 500000};

  /**
   * Yardage per [tee][hole], shown on the hole preview with a "y" suffix. Tee 0 on hole 0 reads
   * 275y.
   */
  private static final int[][] holeValues = {
    {275, 389, 279, 103, 385, 290, 102, 311, 242, 293, 301, 275, 286, 97, 378, 258, 121, 313},
    {303, 430, 324, 142, 438, 325, 136, 367, 273, 318, 359, 341, 298, 120, 458, 284, 142, 384},
    {362, 467, 401, 181, 484, 385, 157, 426, 309, 401, 404, 405, 348, 177, 511, 316, 174, 423}
  };

  // --- Scene and state ---
  public static SpriteSheet spriteSheet;
  public static SpriteSheet spriteSheetAlt;
  /**
   * The screen that a back press returns to. -1 means none, and paintMenu then hides the back soft
   * key.
   */
  public int returnState = -1;
  /**
   * The screen id that updateGameScene dispatches on every frame. Setting it to 1 ends the loop in
   * run, which then saves and destroys the application.
   */
  public int nextState;
  public boolean paused;
  /**
   * Current hole, 0 to 17.
   */
  public static int holeIndex = 0;
  /**
   * Frame-by-frame step counter for loadHoleFrame. Callers reset it to 0 before each hole load.
   */
  public int loadStep;
  /**
   * Step counter for paintLoadingBar. It starts at 0 and is never reset, so the startup sequence
   * runs once.
   */
  public int loadPhase;
  public static int playerCount;
  /**
   * Two golfer slots. players[1] is created once at startup and reconfigured for each opponent.
   * players[0] points at basePlayer, savedPlayer or tempPlayer, depending on how the round was
   * started.
   */
  public static Fighter[] players;
  /**
   * The career golfer. It stays null until it is created on the name confirm screen or read back
   * from the save record.
   */
  public static Fighter savedPlayer;
  /**
   * Golfer object reused for any non-career golfer picked in a quick match or on the settings
   * screen.
   */
  public static Fighter basePlayer;
  public static Fighter playerModel;
  /**
   * Golfer object used by the single-player round that openShop sets up. It starts with all levels
   * at 0.
   */
  public static Fighter tempPlayer;
  /**
   * Hole scene for the round in play. It is null between holes and after a round, and
   * loadHoleFrame releases any old one before creating the next.
   */
  private static RaceScene scene;
  public long pauseStartTime;
  public long resumeTime;
  /**
   * Sum of the time from pauseStartTime to each resume, added in releaseGameSession.
   */
  public long totalPausedTime;

  // --- Rendering state ---
  public static Graphics3D graphics3d = new Graphics3D();
  public static Effect3D effect3d = new Effect3D();
  public static FigureLayout figureLayout = new FigureLayout();
  /**
   * Two action tables loaded at startup. Index 0 is attached to every golfer model that this class
   * sets up.
   */
  public static ActionTable[] actionTables = new ActionTable[2];
  /**
   * Golfer figure shared by the menu preview model and the scene golfers. hideNotify drops it and
   * showNotify reloads it and reattaches it.
   */
  public static Figure figure;

  // --- Menu state ---
  public static boolean musicOn;
  public static boolean sfxOn;
  public static boolean vibrateOn = true;

  // --- Config ---
  public static boolean quickStart = false;
  public static int language = 0;
  /**
   * Round type. Mode 0 is one golfer, 1 is against a CPU golfer, 2 is two human golfers, 3 is a
   * single chosen hole for the career golfer, 4 is 18 holes against a simulated field, and 5 is
   * the single-player round set up by openShop.
   */
  public static int gameMode;
  /**
   * 1 shows stroke totals on the card. 0 compares holes between two golfers and shows the match
   * status.
   */
  public static int scoringMode;
  /**
   * Holes played: 0 is holes 0 to 8, 1 is 9 to 17, 2 is all 18, and 3 is one hole chosen on the
   * preview screen.
   */
  public static int holeSet = 2;
  /**
   * Tee 0..2. It indexes holeValues and text 267 + tee.
   */
  public static int tee;
  public static int lesson;
  /**
   * True means that golfer is locked. Slot 0 is unlocked on a fresh start and by a reset, and
   * endRound unlocks opponent + 1 after a career match win.
   */
  public static boolean[] golferLocked = new boolean[5];
  /**
   * True means that tour level is locked. Winning a tour unlocks the next level in endRound.
   */
  public static boolean[] tourLocked = new boolean[3];
  /**
   * Value 10 stops paintMenuFrame from moving the cursor.
   */
  public byte subMenu;
  public int menuCursor;
  /**
   * Cursor position restored on the main menu when a back press leaves a menu.
   */
  public byte menuReturn = 1;
  /**
   * Opponent golfer 0..4, used to name and configure players[1] through text 238 + opponent and
   * clubTable.
   */
  public static int opponent = 0;
  public String titleText;
  public String[] menuItems;
  public boolean[] menuEnabled;
  /**
   * Items flagged here are drawn grey and blink when an accept is refused. The screens that use it
   * fill it from lock or award flags.
   */
  public boolean[] menuSelectable;
  /**
   * Top y of the first menu item. Each following item is 16 pixels lower.
   */
  public int menuY;
  public Image backgroundImage;
  /**
   * Alpha-only ramps built once in paintMenu. Drawn with drawRGB alpha processing, they darken the
   * background behind text and fade out to the right.
   */
  public int[] fadeBuffer;
  public int[] shadeBuffer;
  public int[] shadeBufferAlt;

  // --- Save state ---
  public static boolean hasSavedGame = false;
  /**
   * 0 resumes by reloading the saved hole, 1 resumes by advancing past it through finishRound.
   */
  public static int restoreMode;
  public static int savedGameMode;
  public static int savedScoringMode;
  public static int savedHoleSet;
  public static int savedPlayerCount;
  public static int savedHole;
  public static boolean savedSecondHuman;
  public static int savedTee;
  public static int savedSceneOpponent;
  /**
   * Golfer index of the saved round. 5 means the career golfer.
   */
  public static int savedGolfer;
  public static boolean savedHoledOutA;
  public static boolean savedHoledOutB;
  public static int savedOpponent;
  public static Vector3D[] savedBallPositions = new Vector3D[2];
  /**
   * rememberState assigns the players' score arrays here by reference, so these entries then share
   * storage with the golfers' scores.
   */
  public static int[][] savedRecords = new int[2][18];
  public static int[] savedStrokes = new int[2];
  private boolean showModel;
  private int animTick;

  private static AffineTrans worldRotation = new AffineTrans();
  private static AffineTrans rollRotation = new AffineTrans();
  private static AffineTrans viewTransform = new AffineTrans();
  public MessageBox transition = new MessageBox(null);

  // --- Saved before a practice round ---
  private static int prevGameMode;
  private static int prevScoringMode;
  private static int prevHoleSet;
  private static Fighter[] prevPlayers = new Fighter[2];
  private static int prevPlayerCount;
  private static int prevTee;
  private static int prevHole;
  /**
   * Levels bought per row on the shop page. They are not yet applied, and they are cleared when
   * the shop is entered from the career menu.
   */
  private int[] purchaseCounts = new int[4];
  /**
   * Total price of purchaseCounts. It is subtracted from money only when the purchase is
   * confirmed.
   */
  private int pendingCost;
  /**
   * X of the scrolling ticker text. Screens set it to 118 so a new message starts near the right
   * edge.
   */
  private int scrollX;

  // --- Shop pages ---
  private int pageIndex;
  /**
   * Per item, true to draw the label at a language-dependent x instead of 15.
   */
  private boolean[] menuHighlight;
  private boolean highlightActive;
  private int lastCursor;
  private byte page = 0;

  // --- Match score text ---
  private int cardHoles = 0;
  private String lineOne;
  private String lineTwo;
  /**
   * Which nine the card shows, 0 for holes 0 to 8 and 1 for holes 9 to 17.
   */
  private int scoreSide;

  // --- Fill buffer and hole text ---
  public static int[] lineBuffer = new int[19360];
  /**
   * Largest area that fillRectRGB has been asked to fill, recorded even when the fill is skipped.
   */
  public static int maxBufferUsed = 0;
  /**
   * Character offset in the hole text where each scroll position starts. Index lineIndex is the
   * top line now shown.
   */
  private int[] lineOffsets;
  private int lineIndex;
  private boolean canScrollUp;
  private boolean canScrollDown;

  // --- Hole preview ---
  private static int[] previewShade;

  // --- Menu selection ---
  private static int matchType;
  /**
   * Golfer 0..4 picked on the settings screen, or 5 for the career golfer.
   */
  private static int golferIndex;

  // --- Messages ---
  public String infoLine1;
  public String infoLine2;
  public String infoLine3;
  /**
   * Screen that paintInfo goes to on back. restoreState is the screen it goes to on accept.
   */
  public int infoNextState;
  public int restoreState;

  // --- CPU scores ---
  public static int[][] handicapTable = new int[5][18];
  public static int[] handicapExtra = new int[5];
  /**
   * Tour level 0..2. It indexes skillThresholds, windTable and tourPrize.
   */
  public static int skillLevel = 2;

  /**
   * rng drives simulateDistribution, while the static sharedRng drives randomRange.
   */
  public Random rng = new Random();

  // --- Vibration pulses ---
  private static byte shakeAmount;
  private static boolean shakeToggle;
  private static int shakeStart;
  private static boolean shakeActive = false;

  // --- Core ---
  public static int state = 0;
  public boolean textureLost = false;
  /**
   * Ten times frames per second: a 66 ms frame gives 10000 / 66 = 151.
   */
  public static long frameRate = 0;
  public static long lastFrameTime;
  /**
   * While above 0, keyPressed and keyRepeated ignore keys. run lowers it by one each frame.
   */
  public static int inputLockTicks;
  /**
   * Keys that went down this frame, computed in run as keyCurrentMask without the bits of
   * keyPrevMask.
   */
  public static int keyPressedMask;
  public static int keyPrevMask;
  public static int keyCurrentMask;
  /**
   * Keys released before run saw their press. They keep the press alive for one frame, and then
   * keyCurrentMask is cleared.
   */
  public static int keyReleasedMask;
  public static Random sharedRng = new Random();
  /**
   * The whole record is always written from this buffer at its full length, including any bytes
   * past the last field written.
   */
  public static byte[] saveBuffer = new byte[264];

  // --- Name entry ---
  private int titleCursor = 0;
  /**
   * Widths of the three bars on the name entry screen. Each moves 7 pixels per frame between 41
   * and 62, so 41, 48, 55, 62 is three frames.
   */
  private int[] titleBarWidths = {41, 41, 41};
  /**
   * Rotation of the name entry model in 4096-per-turn units, masked to 0..4095.
   */
  private int modelAngle = 0;
  private int titleFrame;
  /**
   * 0 while choosing a look on the name entry screen, 1 while editing the name.
   */
  private int editStage;

  /**
   * Other classes read the scene and the players through these two getters.
   */
  public static final RaceScene getScene() {
    return scene;
  }

  public static final Fighter[] getPlayers() {
    return players;
  }

  // --- Player name ---
  public static char[] nameChars = new char[8];
  public static String nameString;
  public static int nameLength;
  /**
   * True once a key has changed the name, so the name is shown even outside edit mode.
   */
  public static boolean nameEdited;

  // --- Audio ---
  public static Player[] musicPlayers;
  public static Player[] soundPlayers;
  /**
   * Priority of the sound last started. A running sound blocks new ones of equal or lower
   * priority.
   */
  public static int currentSoundPriority;

  /**
   * Format per sound 0..14: 1 is WAV, 2 is AMR and anything else is MIDI.
   */
  public static final int[] soundTypes = {
    1, 1, 1, 0, 0, 0, 0, 1, 0, 0, 0, 2, 2, 2, 2
  };
  /**
   * Turns on the grey and blinking style for menuSelectable items in paintMenu.
   */
  private boolean menuAnimating;

  // --- Resource ---
  public static String resourceName;
  /**
   * Header of the resource pack opened last: its name, entry count and the start offsets of the
   * entries.
   */
  public static int resourceCount;
  public static int[] resourceOffsets;
  public static byte[][] resourceData;
  /**
   * Slot 0 holds the text table that getText reads. spriteIndex holds the matching end offsets.
   */
  public static byte[][] spriteData = new byte[2][];
  public static short[][] spriteIndex = new short[2][];
  private static String recordStoreName = "VJGolf3D";

  // --- Projection ---
  public static long tiltCosA;
  public static long tiltSinA;
  public static long tiltCosB;
  public static long tiltSinB;
  /**
   * Distance last passed to setPerspectiveDistance, so repeated calls with the same value do no
   * work.
   */
  public static int lastPerspective = 0;
  private static long scaleX;
  private static long scaleY;
  /**
   * Screen point written by projectPoint. -100, -100 means the point was outside the depth range.
   */
  public static int screenX = -100;
  public static int screenY = -100;

  // --- Cheat codes ---
  public static boolean cheatsEnabled = false;
  /**
   * The last four key masks pressed on the main or pause menu, oldest first. There is one window
   * per code.
   */
  public static int[] recentKeysA = {0, 0, 0, 0};
  public static int[] recentKeysB = {0, 0, 0, 0};
  public static int[] tempKeysA = {0, 0, 0, 0};
  public static int[] tempKeysB = {0, 0, 0, 0};
  /**
   * Compared in order with the recent keys. The values are keyToMask outputs, so only keys that
   * keyToMask maps can match.
   */
  public static final int[] cheatCodeA = {0x40000, 0x80000, 0x200, 0x800};
  public static final int[] cheatCodeB = {0x40000, 0x80000, 0x8000, 0x20000};

  public GolfCanvas() {
    // Key events stay on: keyToMask reads keys 1 and 3, which many phones and the emulator also
    // report as the game keys A and B, whose events a suppressing canvas never gets.
    super(false);
    // The fields below are set before the thread starts, because run reads nextState and the key
    // masks at once.
    setFullScreenMode(true);
    savedBallPositions[0] = new Vector3D();
    savedBallPositions[1] = new Vector3D();
    paused = false;
    // state 0 with nextState 2 starts on the loader. Its first frame runs with state 1, which
    // draws the logo.
    state = 0;
    nextState = 2;
    playerCount = 1;
    scene = null;
    // The game loop runs on this thread until nextState becomes 1.
    new Thread(this).start();
  }

  /**
   * Runs one startup step per frame, keyed on state: 1 draws the logo, 2 loads the sounds and
   * tables, 3 the sprite sheets, 4 the menu background, and 5 creates the golfer objects and reads
   * or creates the save record. Spreading the steps over frames lets each one be shown before the
   * next load starts.
   */
  public final void paintLoader(Graphics graphics) {
    switch (state) {
      case 1:
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        try {
          Image image = Image.createImage("/logo.png");
          graphics.drawImage(image, 88, 110, 3);
          System.gc();
        } catch (Exception ex) {
        }
        break;
      case 2:
        loadSounds();
        break;
      case 3:
        // Both sheets come from the same pack. Their images are built after releaseResource and
        // then their pixel data is dropped, so the raw data and the images are never all held at
        // once.
        loadResource("/sprites", true);
        spriteSheet = new SpriteSheet();
        MessageBox.sprites = spriteSheet;
        spriteSheet.loadData(getResource(0, false), 0);
        spriteSheetAlt = new SpriteSheet();
        spriteSheetAlt.loadData(getResource(1, false), 0);
        releaseResource();
        spriteSheet.createImages(0, 0, -1, -1);
        spriteSheet.pixelData = null;
        spriteSheet.rowOffsets = null;
        spriteSheetAlt.createImages(0, 0, -1, -1);
        spriteSheetAlt.pixelData = null;
        spriteSheetAlt.rowOffsets = null;
        break;
      case 4:
        try {
          backgroundImage = Image.createImage("/splash_menu.png");
        } catch (Exception ex) {
        }
        break;
      case 5:
        try {
          players = new Fighter[2];
          basePlayer = new Fighter(false, "");
          tempPlayer = new Fighter(false, "");
          players[1] = new Fighter(true, "");
          // Opening with createIfNecessary false throws RecordStoreNotFoundException on the first
          // run. That routes to the first-run branch, and an existing store only needs closing
          // here.
          RecordStore store = RecordStore.openRecordStore(recordStoreName, false);
          try {
            if (store != null) {
              store.closeRecordStore();
            }
          } catch (Exception ex) {
          }
          // An existing store is read back and startup goes to the loading bar. golferIndex 5
          // selects the career golfer when one was saved.
          loadSaveRecord(false);
          state = 0;
          nextState = 9;
          if (savedPlayer != null) {
            golferIndex = 5;
          }
        } catch (RecordStoreNotFoundException ex) {
          // First run: a record is written, the first golfer and tour are unlocked and the rest
          // locked, and the language select screen (31) comes next.
          loadSaveRecord(true);
          golferLocked[0] = false;
          for (int index = 1; index < 5; index++) {
            golferLocked[index] = true;
          }
          tourLocked[0] = false;
          tourLocked[1] = true;
          tourLocked[2] = true;
          highlightActive = false;
          state = 0;
          nextState = 31;
          language = 0;
        } catch (RecordStoreException ex) {
        }
        // Runs after both branches, so the text table matches the language that was just read or
        // the default 0.
        loadSprites();
        break;
    }
  }

  /**
   * Reloads the text tables for the chosen language. Each language has two entries, text then
   * index, at language * 2.
   */
  public final void loadSprites() {
    clearSpriteData(0);
    loadResource("/sp", true);
    // Language 2, for example, reads entries 4 and 5.
    byte[] textData = getResource(language * 2, false);
    byte[] indexData = getResource(language * 2 + 1, false);
    releaseResource();
    setSpriteData(0, textData, indexData);
    System.gc();
  }

  /**
   * Asks whether to play with sound. Accept with the cursor on item 0 turns musicOn and sfxOn on,
   * any other item turns them off, and both paths go on to the loading bar.
   */
  public final void paintIntroMenu(Graphics graphics) {
    if (state == 1) {
      showModel = false;
      menuAnimating = false;
      subMenu = 0;
      // The cursor starts on item 1.
      menuCursor = 1;
      titleText = getText(2);
      menuItems = new String[2];
      menuEnabled = new boolean[2];
      menuItems[0] = getText(83);
      menuEnabled[0] = true;
      menuItems[1] = getText(84);
      menuEnabled[1] = true;
      menuY = 50;
    }
    paintMenuFrame(graphics);
    drawSoftKeys(graphics, getText(88), null);
    if ((keyPressedMask & 0x202000) != 0) {
      if (menuCursor == 0) {
        musicOn = true;
        sfxOn = true;
      } else {
        musicOn = false;
        sfxOn = false;
      }
      state = 0;
      nextState = 9;
    }
  }

  /**
   * Draws the splash once and then advances one loading phase per frame, with the bar's inner
   * width loadPhase * 20 - 2, so phase 5 fills 98 of its 100 pixels.
   */
  public final void paintLoadingBar(Graphics graphics) {
    if (state == 1) {
      // The extra increment moves state past 1, so the splash is drawn only on this frame and
      // later frames only update the bar.
      state++;
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 220);
      try {
        Image image = Image.createImage("/splash.png");
        graphics.drawImage(image, 0, 6, 20);
        System.gc();
        playMusic(2, 1, 100);
      } catch (Exception ex) {
      }
    }
    graphics.setColor(0xFFFFFFFF);
    graphics.fillRect(38, 209, 100, 4);
    graphics.setColor(0xFF000000);
    graphics.fillRect(39, 210, loadPhase * 20 - 2, 2);
    switch (loadPhase++) {
      case 1:
        menuAnimating = false;
        showModel = true;
        break;
      case 2:
        // Textures and the preview model are made in phase 2 and the action tables in phase 3, so
        // both exist when phase 4 attaches them to the figure.
        TextureLoader.loadTextures();
        RaceScene.initResources();
        System.gc();
        playerModel = new Fighter(true, "");
        playerModel.textureId = 8;
        break;
      case 3:
        loadResource("/actions", true);
        actionTables[0] = new ActionTable(getResource(0, false));
        actionTables[1] = new ActionTable(getResource(1, false));
        releaseResource();
        break;
      case 4:
        figure = RaceScene.loadGolferFigure();
        playerModel.applyTexture();
        playerModel.figure = figure;
        playerModel.actionTable = actionTables[0];
        break;
      case 5:
        // Phase 5 ends on the main menu (6) with match type 0 preselected for the settings screen.
        matchType = 0;
        state = 0;
        nextState = 6;
        break;
    }
  }

  /**
   * Draws a whole menu frame: background, title, the optional 3D model, one shaded row per item
   * with colour by state, and a ticker naming the golfer to beat when a locked item is shown. It
   * reads menuItems, menuEnabled, menuSelectable, menuHighlight and menuCursor, which each screen
   * fills on its first frame.
   */
  public final void paintMenu(Graphics graphics) {
    Font font = fontBoldSmall;
    int menuY = this.menuY;
    // The ramps are built on first use. Alpha in shadeBuffer is min(136, (176 - i) * 3), so column
    // 175 has alpha 3 and every column from 130 down has 136, while column 0, which the loop
    // skips, stays transparent. Rows 0 to 12 of fadeBuffer copy it, and row 13 uses the stronger
    // ramp that reaches 255.
    if (shadeBuffer == null) {
      try {
        int index;
        shadeBuffer = new int[176];
        shadeBufferAlt = new int[176];
        fadeBuffer = new int[176 * 14];
        for (index = 175; index > 0; index--) {
          shadeBuffer[index] = Math.min(136, (176 - index) * 3) << 24;
          for (int offset = 0; offset < 13; offset++) {
            fadeBuffer[offset * 176 + index] = shadeBuffer[index];
          }
        }
        for (index = 175; index > 0; index--) {
          shadeBufferAlt[index] = Math.min(255, (176 - index) * 4) << 24;
          fadeBuffer[176 * 13 + index] = shadeBufferAlt[index];
        }
      } catch (Exception ex) {
      }
    }
    graphics.setClip(0, 0, 176, 220);
    graphics.drawImage(backgroundImage, 0, 0, 20);
    graphics.setFont(fontBoldMedium);
    drawOutlinedText(graphics, 0xFFFFFF, 0, titleText.toUpperCase(), 10, 5, 20);
    if (showModel) {
      drawModel(graphics);
    }
    graphics.setFont(fontBoldSmall);
    int labelX = 15;
    for (int index = 0; index < menuItems.length; index++) {
      if (highlightActive) {
        if (menuHighlight[index]) {
          switch (language) {
            case 0:
              labelX = 35;
              break;
            case 1:
              labelX = 37;
              break;
            case 2:
              labelX = 15;
              break;
            case 3:
              labelX = 25;
              break;
            case 4:
              labelX = 15;
              break;
          }
        } else {
          labelX = 15;
        }
      } else {
        labelX = 15;
      }
      // Shifts the ramp left so its transparent end lands just past the label. A 60 pixel label
      // gives -1 - 96 = -97, which puts ramp column 175 at x 78, a little right of the text ending
      // at 75.
      int shadeX = -1 - Math.max(0, 176 - font.stringWidth(menuItems[index].toUpperCase()) - 20);
      if (!highlightActive || !menuHighlight[index]) {
        drawClippedRGB(graphics, fadeBuffer, 0, 176, shadeX, menuY + 1, 176, 14);
      } else if (language != 4 && language != 2) {
        graphics.setClip(labelX - 2, 0, 176, 220);
        drawClippedRGB(graphics, fadeBuffer, 0, 176, -10, menuY + 1, 176, 14);
        graphics.setClip(0, 0, 176, 220);
      } else {
        drawClippedRGB(graphics, fadeBuffer, 0, 176, shadeX, menuY + 1, 176, 14);
      }
      // Labels are upper-cased except on screens 21, 30 and 34.
      String label = (21 != nextState && 30 != nextState && 34 != nextState)
        ? menuItems[index].toUpperCase()
        : menuItems[index];
      boolean blink = false;
      // A flagged, enabled item blinks for 12 frames after animTick is reset. It is hidden when
      // animTick % 4 is 0 or 1, that is at ticks 0, 1, 4, 5, 8 and 9.
      if (menuAnimating && 30 != nextState && 21 != nextState && menuEnabled[index] && menuSelectable[index]
        && animTick < 12 && animTick % 4 < 2) {
        blink = true;
      }
      if (!blink) {
        int color;
        // The cursor item is orange with the pointer sprite, enabled items are white, disabled
        // ones pale yellow, and flagged items grey. Item 8 of the settings screen is always drawn
        // pale yellow.
        if (index == menuCursor) {
          color = 0xE78613;
          spriteSheet.drawGroup(graphics, 41, 3, menuY + 3, 0, 0, 0);
        } else if (menuEnabled[index]) {
          color = 0xFFFFFF;
        } else {
          color = 0xFAD474;
        }
        if (menuAnimating && menuSelectable[index] && menuEnabled[index]) {
          color = 0xB9B9B9;
        }
        if (29 == nextState && 8 == index) {
          color = 0xFAD474;
        }
        drawOutlinedText(graphics, color, 0, label, labelX, menuY + 1, 20);
      }
      menuY += 16;
    }
    animTick++;
    if (nextState != 30 && nextState != 21) {
      boolean anyEnabled = false;
      if (menuAnimating) {
        for (int index = 0; index < menuItems.length; index++) {
          if (menuSelectable[index] && menuEnabled[index]) {
            anyEnabled = true;
            break;
          }
        }
      }
      if (anyEnabled) {
        // Text 238 + i names golfer i, and endRound unlocks opponent + 1 after a win. So index
        // courseIndex - 1 names the golfer whose defeat unlocks the flagged one.
        int courseIndex = nextState == 29 && (!menuSelectable[9] || !menuEnabled[9])
          ? golferIndex : opponent;
        drawScrollText(graphics, getText(77) + " " + getText(238 + courseIndex - 1) + " " + getText(78), 4);
      } else {
        // With nothing flagged the ticker stays parked at 118, ready to start when one appears.
        scrollX = 118;
      }
    }
    if (returnState != -1) {
      drawSoftKeys(graphics, null, getText(86));
    }
  }

  /**
   * Renders the preview golfer from a fixed camera. Util3D trig is fixed point with 4096 as 1.0,
   * so each product is shifted right by 12, and the view matrix is the inverse of the camera
   * placement: the rotation rows, with the translation -(R * position).
   */
  public final void drawModel(Graphics graphics) {
    int cos = Util3D.cos(900);
    int sin = Util3D.sin(900);
    // Camera position on a circle of radius about 500 around the model at angle 900, with height
    // 170 added below.
    int cx = (-50 * cos + 500 * sin) >> 12;
    int cy = (-50 * sin - 500 * cos) >> 12;
    worldRotation.m03 = 0;
    worldRotation.m13 = 0;
    worldRotation.m23 = 0;
    rollRotation.m03 = 0;
    rollRotation.m13 = 0;
    rollRotation.m23 = 0;
    worldRotation.rotationX(1048);
    rollRotation.rotationZ(-900);
    worldRotation.mul(rollRotation);
    viewTransform.m00 = worldRotation.m00;
    viewTransform.m01 = worldRotation.m01;
    viewTransform.m02 = worldRotation.m02;
    viewTransform.m03 = -(worldRotation.m00 * cx + worldRotation.m01 * cy + worldRotation.m02 * 170 >> 12);
    viewTransform.m10 = worldRotation.m10;
    viewTransform.m11 = worldRotation.m11;
    viewTransform.m12 = worldRotation.m12;
    viewTransform.m13 = -(worldRotation.m10 * cx + worldRotation.m11 * cy + worldRotation.m12 * 170 >> 12);
    viewTransform.m20 = worldRotation.m20;
    viewTransform.m21 = worldRotation.m21;
    viewTransform.m22 = worldRotation.m22;
    viewTransform.m23 = -(worldRotation.m20 * cx + worldRotation.m21 * cy + worldRotation.m22 * 170 >> 12);
    graphics.setClip(0, 0, 176, 220);
    // bind must come before draw and flush, and release must come after them, or the 3D output
    // never reaches this Graphics.
    graphics3d.bind(graphics);
    figureLayout.setCenter(88, 110);
    setPerspectiveDistance(300);
    effect3d.setLight(RaceScene.sideLight);
    effect3d.setTransparency(false);
    playerModel.draw(viewTransform);
    graphics3d.flush();
    graphics3d.release(graphics);
    playerModel.release();
  }

  /**
   * Moves the cursor on up and down, skipping disabled items and wrapping at both ends, then draws
   * the menu and handles back. Back uses menuReturn as the cursor to restore on the target screen.
   */
  public final void paintMenuFrame(Graphics graphics) {
    if (subMenu != 10) {
      if ((keyPressedMask & 0x10000) != 0) {
        // The loop below only ends on an enabled item, so it runs only when at least one item is
        // enabled.
        boolean anyEnabled = false;
        for (int i = 0; i < menuItems.length; i++) {
          if (menuEnabled[i]) {
            anyEnabled = true;
          }
        }
        if (anyEnabled) {
          do {
            menuCursor++;
            if (menuCursor >= menuItems.length) {
              menuCursor = 0;
            }
          } while (!menuEnabled[menuCursor]);
        }
      } else if ((keyPressedMask & 0x400) != 0) {
        boolean anyEnabled = false;
        for (int i = 0; i < menuItems.length; i++) {
          if (menuEnabled[i]) {
            anyEnabled = true;
          }
        }
        if (anyEnabled) {
          do {
            menuCursor--;
            if (menuCursor < 0) {
              menuCursor = menuItems.length - 1;
            }
          } while (!menuEnabled[menuCursor]);
        }
      }
    }
    // Drawn after the cursor moves, so the frame already shows the new selection.
    paintMenu(graphics);
    // Back needs a return screen. Screens 12 and 21 handle back themselves.
    if ((keyPressedMask & 0x1400000) != 0
      && returnState != -1
      && nextState != 12
      && nextState != 21) {
      menuCursor = menuReturn;
      state = 0;
      nextState = returnState;
    }
  }

  /**
   * Puts the transition screen (35) in front of the screen that was about to start. That screen is
   * remembered in returnState and entered when the transition ends.
   */
  public final void enterTransition() {
    returnState = nextState;
    state = 0;
    nextState = 35;
    transition.setTextById(288, 0, fontBoldSmall, 4);
  }

  /**
   * Shows the transition message with the preview model. A key press records the choice in state,
   * and when the message is no longer visible either openShop runs or the remembered screen
   * starts.
   */
  public final void drawTitle(Graphics graphics) {
    graphics.setClip(0, 0, 176, 220);
    graphics.drawImage(backgroundImage, 0, 0, 20);
    drawModel(graphics);
    transition.paintText(graphics);
    drawSoftKeys(graphics, getText(83), getText(84));
    if ((keyPressedMask & 0x1600000) != 0) {
      // state keeps counting frames, so 2000 becomes 2001 and more on later frames and only the
      // 0x200000 press reaches above 2000. 1000 stays below 2000 for about 1000 frames, some 66
      // seconds at 66 ms a frame.
      state = (keyPressedMask & 0x200000) != 0 ? 2000 : 1000;
      transition.setFlags(0, 0);
    }
    if (!transition.isVisible()) {
      if (state > 2000) {
        openShop();
      } else {
        state = 0;
        nextState = returnState;
      }
    }
  }

  /**
   * Stores the current modes, golfers, tee and hole in the prev fields, then sets up a one-golfer
   * round with tempPlayer at level 0 from tee 0. When that round ends, updateGameScene puts the
   * stored values back and starts the remembered round, unless the stored mode was 5 too.
   */
  public final void openShop() {
    prevGameMode = gameMode;
    prevScoringMode = scoringMode;
    prevHoleSet = holeSet;
    prevPlayers[0] = players[0];
    prevPlayers[1] = players[1];
    prevPlayerCount = playerCount;
    prevTee = tee;
    prevHole = holeIndex;
    state = 0;
    returnState = 6;
    gameMode = 5;
    scoringMode = 1;
    holeSet = 3;
    nextState = 23;
    int[] levels = {0, 0, 0, 0};
    players[0] = tempPlayer;
    playerCount = 1;
    tee = 0;
    if (savedPlayer == null) {
      tempPlayer.name = getText(238);
      tempPlayer.textureId = 4;
    } else {
      tempPlayer.name = savedPlayer.name;
      tempPlayer.textureId = savedPlayer.textureId;
    }
    tempPlayer.setLevels(levels);
    tempPlayer.human = true;
    tempPlayer.initDistances();
  }

  /**
   * Builds the seven main menu items from texts 4 to 10 and acts on accept. Item 0 resumes the
   * saved round, 1 starts a quick match, 2 opens the settings, 3 enters the career, 4 runs the
   * openShop round, 5 opens the options and 6 quits.
   */
  public final void paintMainMenu(Graphics graphics) {
    if (state == 1) {
      menuAnimating = false;
      showModel = true;
      highlightActive = false;
      returnState = -1;
      subMenu = 0;
      titleText = getText(3);
      menuItems = new String[7];
      menuEnabled = new boolean[7];
      for (int index = 0; index < 7; index++) {
        menuItems[index] = getText(4 + index);
        menuEnabled[index] = true;
      }
      // Item 0 is disabled and blanked when there is no saved round, and the cursor moves off it.
      menuEnabled[0] = hasSavedGame;
      if (!hasSavedGame) {
        menuItems[0] = "";
        if (menuCursor == 0) {
          menuCursor = 1;
        }
      }
      menuY = 30;
    }
    paintMenuFrame(graphics);
    drawSoftKeys(graphics, getText(88), null);
    // Back on the main menu quits: nextState 1 ends the loop in run.
    if ((keyPressedMask & 0x1000000) != 0) {
      state = 0;
      nextState = 1;
    } else if ((keyPressedMask & 0x202000) != 0) {
      stopAllMusic();
      playSoundEffect(8, 1, 100, 1);
      // Remembered so that backing out of the chosen screen restores this cursor.
      menuReturn = (byte) menuCursor;
      switch (menuCursor) {
        case 0:
          restoreRound(graphics);
          break;
        case 1:
          state = 0;
          returnState = 6;
          gameMode = 1;
          scoringMode = 1;
          holeSet = 2;
          nextState = 23;
          // Without a career golfer, the quick match uses golfer 0's name, look and levels.
          if (savedPlayer == null) {
            players[0] = basePlayer;
            basePlayer.name = getText(238);
            basePlayer.textureId = 4;
            basePlayer.setLevels(clubTable[0]);
            basePlayer.human = true;
            basePlayer.initDistances();
          } else {
            players[0] = savedPlayer;
            savedPlayer.careerStarted = false;
            golferIndex = 5;
          }
          opponent = 0;
          // Picks a random opponent among those below the first locked golfer. With locks [false,
          // false, false, true, true] the first locked index is 3, so the pick is 0 to 2. With no
          // locks at all it stays 0.
          for (int index = 1; index < 5; index++) {
            if (golferLocked[index]) {
              opponent = randomRange(0, index - 1);
              break;
            }
          }
          if (savedPlayer == null && opponent == 0) {
            opponent = 1;
          }
          if (!quickStart) {
            enterTransition();
          }
          break;
        case 2:
          state = 0;
          returnState = 6;
          nextState = 29;
          if (golferLocked[opponent]) {
            opponent = 0;
          }
          menuCursor = 1;
          break;
        case 3:
          state = 0;
          // With no career golfer, name entry (26) starts with the name "A" and the first look.
          // Textures are released before the new one is set so that only one is held.
          if (savedPlayer == null) {
            nameLength = 1;
            nameEdited = false;
            nameString = "A";
            nameChars[0] = 'A';
            titleFrame = 0;
            titleCursor = 0;
            playerModel.setAction(25);
            releaseTextures();
            figure.setTexture(TextureLoader.getTexture(1, titleCursor + 1, true));
            System.gc();
            nextState = 26;
            editStage = 0;
            restoreState = 18;
            menuCursor = 0;
          } else {
            releaseTextures();
            savedPlayer.applyTexture();
            System.gc();
            nextState = 18;
            menuCursor = 0;
          }
          break;
        case 4:
          gameMode = 5;
          openShop();
          break;
        case 5:
          state = 0;
          returnState = 6;
          nextState = 10;
          menuCursor = 1;
          break;
        case 6:
          state = 0;
          nextState = 1;
          break;
      }
    }
  }

  public final void releaseTextures() {
    for (int index = 1; index <= 8; index++) {
      TextureLoader.releaseTexture(1, index);
    }
    System.gc();
  }

  /**
   * Pause menu during a round: resume, main menu, options, scores and quit from texts 47 to 51.
   * With cheats enabled it also reads the extra keys and draws the cheat status lines.
   */
  public final void paintPauseMenu(Graphics graphics) {
    if (state == 1) {
      showModel = true;
      menuAnimating = false;
      returnState = -1;
      subMenu = 0;
      menuCursor = 0;
      titleText = getText(46);
      menuItems = new String[5];
      menuEnabled = new boolean[5];
      int index = 0;
      for (int i = 47; i <= 51; i++) {
        menuItems[index] = getText(i);
        menuEnabled[index] = true;
        index++;
      }
      // Single-hole rounds have no score card, so item 3 is disabled.
      if (gameMode == 0 && holeSet == 3 || gameMode == 3) {
        menuEnabled[3] = false;
      }
      menuY = 30;
    }
    if (cheatsEnabled) {
      // After the challenge key, the next press picks which forced award to set: num 1, up, num 3,
      // left or fire give awards 0 to 4. Any other press keeps waiting.
      if (scene.challengeEntry) {
        scene.challengeEntry = false;
        if ((keyPressedMask & 0x200) != 0) {
          scene.forcedAwards[0] = true;
        } else if ((keyPressedMask & 0x400) != 0) {
          scene.forcedAwards[1] = true;
        } else if ((keyPressedMask & 0x800) != 0) {
          scene.forcedAwards[2] = true;
        } else if ((keyPressedMask & 0x1000) != 0) {
          scene.forcedAwards[3] = true;
        } else if ((keyPressedMask & 0x2000) != 0) {
          scene.forcedAwards[4] = true;
        } else {
          scene.challengeEntry = true;
        }
        keyPressedMask = 0;
      }
      // While either hole score is still 0, a key enters a digit: num 1 is 1, up 2, num 3 3, left
      // 4, fire 5, right 6, game A 7, down 8, game B 9 and num 0 10. The first digit goes to
      // player 1 and the next to player 2.
      if (scene.completeHoleCheat && (scene.cheatScoreA == 0 || scene.playerCount == 2 && scene.cheatScoreB == 0)) {
        int digit = 0;
        if ((keyPressedMask & 0x100) != 0) {
          digit = 10;
        } else if ((keyPressedMask & 0x20000) != 0) {
          digit = 9;
        } else if ((keyPressedMask & 0x10000) != 0) {
          digit = 8;
        } else if ((keyPressedMask & 0x8000) != 0) {
          digit = 7;
        } else if ((keyPressedMask & 0x4000) != 0) {
          digit = 6;
        } else if ((keyPressedMask & 0x2000) != 0) {
          digit = 5;
        } else if ((keyPressedMask & 0x1000) != 0) {
          digit = 4;
        } else if ((keyPressedMask & 0x800) != 0) {
          digit = 3;
        } else if ((keyPressedMask & 0x400) != 0) {
          digit = 2;
        } else if ((keyPressedMask & 0x200) != 0) {
          digit = 1;
        }
        if (digit != 0) {
          if (scene.cheatScoreA == 0) {
            scene.cheatScoreA = digit;
          } else {
            scene.cheatScoreB = digit;
          }
          keyPressedMask = 0;
        }
      } else if ((keyPressedMask & 0x800) != 0) {
        if (savedPlayer != null) {
          savedPlayer.money += 1000000;
        }
      } else if ((keyPressedMask & 0x20000) != 0) {
        if (savedPlayer != null) {
          savedPlayer.money = 0;
        }
      } else if ((keyPressedMask & 0x8000) != 0) {
        // The two teleport toggles exclude each other and the complete-hole cheat.
        if (!scene.teleportCurrent) {
          scene.teleportCurrent = true;
          scene.teleportOther = false;
          scene.completeHoleCheat = false;
        } else {
          scene.teleportCurrent = false;
        }
        keyPressedMask = 0;
      } else if ((keyPressedMask & 0x200) != 0) {
        if (!scene.teleportOther) {
          scene.teleportCurrent = false;
          scene.teleportOther = true;
          scene.completeHoleCheat = false;
        } else {
          scene.teleportOther = false;
        }
        keyPressedMask = 0;
      }
      if ((keyPressedMask & 0x80000) != 0) {
        if (!scene.completeHoleCheat) {
          scene.teleportCurrent = false;
          scene.teleportOther = false;
          scene.completeHoleCheat = true;
          scene.cheatScoreA = 0;
          scene.cheatScoreB = 0;
        } else {
          scene.completeHoleCheat = false;
        }
        keyPressedMask = 0;
      }
      // With no forced award set, the challenge key starts the award entry above. Either way, all
      // forced awards are then cleared.
      if ((keyPressedMask & 0x40000) != 0) {
        int index;
        for (index = 0; index < 5 && !scene.forcedAwards[index]; index++) {
        }
        if (index == 5) {
          scene.challengeEntry = true;
          keyPressedMask = 0;
        }
        for (int i = 0; i < 5; i++) {
          scene.forcedAwards[i] = false;
        }
      }
    }
    paintMenuFrame(graphics);
    drawSoftKeys(graphics, getText(88), null);
    if (cheatsEnabled) {
      drawOutlinedText(graphics, 0xFFFFFF, 0, "Cheats enabled", 5, 145, 36);
      if (scene.completeHoleCheat) {
        drawOutlinedText(graphics, 0xFFFFFF, 0, "Complete hole cheat", 5, 160, 36);
        if (scene.cheatScoreA == 0) {
          if (state % 3 == 0) {
            drawOutlinedText(graphics, 0xFFFFFF, 0, "Player 1 score: ", 5, 175, 36);
          }
        } else {
          drawOutlinedText(graphics, 0xFFFFFF, 0, "Player 1 score: " + scene.cheatScoreA, 5, 175, 36);
          if (playerCount == 2) {
            if (scene.cheatScoreB == 0) {
              if (state % 3 != 0) {
                drawOutlinedText(graphics, 0xFFFFFF, 0, "Player 2 score: ", 5, 190, 36);
              }
            } else {
              drawOutlinedText(graphics, 0xFFFFFF, 0, "Player 2 score: " + scene.cheatScoreB, 5, 190, 36);
            }
          }
        }
      }
      if (scene.teleportCurrent) {
        drawOutlinedText(graphics, 0xFFFFFF, 0, "Teleport current", 5, 160, 36);
      }
      if (scene.teleportOther) {
        drawOutlinedText(graphics, 0xFFFFFF, 0, "Teleport other", 5, 160, 36);
      }
      if (scene.challengeEntry && state % 3 != 0) {
        drawOutlinedText(graphics, 0xFFFFFF, 0, "Enter challenge: ", 5, 130, 36);
      }
      int index;
      // Index of the first forced award, or 5 for none, which draws nothing.
      for (index = 0; index < 5 && !scene.forcedAwards[index]; index++) {
      }
      switch (index) {
        case 0:
          drawOutlinedText(graphics, 0xFFFFFF, 0, "POWER HITTER Forced", 5, 130, 36);
          break;
        case 1:
          drawOutlinedText(graphics, 0xFFFFFF, 0, "LONG PUTT Forced", 5, 130, 36);
          break;
        case 2:
          drawOutlinedText(graphics, 0xFFFFFF, 0, "CHIP IN Forced", 5, 130, 36);
          break;
        case 3:
          drawOutlinedText(graphics, 0xFFFFFF, 0, "HAZARD SAVE Forced", 5, 130, 36);
          break;
        case 4:
          drawOutlinedText(graphics, 0xFFFFFF, 0, "EAGLE CHASER Forced", 5, 130, 36);
          break;
      }
    }
    // Back leaves the round for the main menu, with the preview model's texture put back first.
    if ((keyPressedMask & 0x1000000) != 0) {
      state = 0;
      releaseTextures();
      System.gc();
      playerModel.applyTexture();
      nextState = 6;
      menuCursor = menuReturn;
    } else if ((keyPressedMask & 0x202000) != 0) {
      playSoundEffect(8, 1, 100, 1);
      switch (menuCursor) {
        case 0:
          // Resume returns to play (3) without resetting state.
          nextState = 3;
          break;
        case 1:
          state = 0;
          releaseTextures();
          System.gc();
          playerModel.applyTexture();
          nextState = 6;
          break;
        case 2:
          state = 0;
          returnState = 14;
          nextState = 10;
          menuCursor = 1;
          break;
        case 3:
          state = 0;
          returnState = 14;
          nextState = 15;
          break;
        case 4:
          state = 0;
          nextState = 1;
          break;
      }
    }
  }

  /**
   * Options screen. From the pause menu (returnState 14) lastIndex is 6, so the help and reset
   * items overwrite rows 6 and 7 and there is no language row. From the main menu they are rows 8
   * and 9 after the language row.
   */
  public final void paintOptions(Graphics graphics) {
    int lastIndex = returnState == 14 ? 6 : 8;
    if (state == 1) {
      showModel = false;
      subMenu = 0;
      titleText = getText(9);
      menuItems = new String[lastIndex + 2];
      menuEnabled = new boolean[lastIndex + 2];
      menuItems[0] = getText(52);
      menuEnabled[0] = false;
      menuItems[1] = "< " + (musicOn ? getText(57) : getText(58)) + " >";
      menuEnabled[1] = true;
      menuItems[2] = getText(53);
      menuEnabled[2] = false;
      menuItems[3] = "< " + (sfxOn ? getText(57) : getText(58)) + " >";
      menuEnabled[3] = true;
      menuItems[4] = getText(54);
      menuEnabled[4] = false;
      menuItems[5] = "< " + (vibrateOn ? getText(57) : getText(58)) + " >";
      menuEnabled[5] = true;
      menuItems[6] = getText(56);
      menuEnabled[6] = false;
      menuItems[7] = "< " + getText(60 + language) + " >";
      menuEnabled[7] = returnState != 14;
      menuItems[lastIndex] = getText(55);
      menuEnabled[lastIndex] = true;
      menuItems[lastIndex + 1] = getText(261);
      menuEnabled[lastIndex + 1] = true;
      menuY = 30;
    }
    paintMenuFrame(graphics);
    drawSoftKeys(graphics, getText(88), getText(86));
    // Any accept or right press on item 7 moves language forward through 0..4 and reloads the
    // text. Left moves back, wrapping with + 5 so it stays at 0 or above.
    if ((keyPressedMask & 0x206000) != 0 && menuCursor == 7 && lastIndex == 8) {
      language++;
      language = language % 5;
      state = 0;
      loadSprites();
      return;
    }
    if ((keyPressedMask & 0x1000) != 0 && menuCursor == 7 && lastIndex == 8 && returnState != 14) {
      language--;
      language = (language + 5) % 5;
      state = 0;
      loadSprites();
      return;
    }
    // Left, fire, right or the 0x200000 key toggles music, sounds or vibration. On the help and
    // reset rows only fire or 0x200000 acts, and the cases check lastIndex so the same row numbers
    // fit both layouts.
    if ((keyPressedMask & 0x207000) != 0) {
      switch (menuCursor) {
        case 1:
          musicOn = !musicOn;
          break;
        case 3:
          sfxOn = !sfxOn;
          break;
        case 5:
          vibrateOn = !vibrateOn;
          if (vibrateOn) {
            vibrate(200);
          }
          break;
        case 6:
          if (menuCursor == lastIndex && (keyPressedMask & 0x202000) != 0) {
            state = 0;
            nextState = 12;
          }
          break;
        case 7:
          if (menuCursor == lastIndex + 1 && (keyPressedMask & 0x202000) != 0) {
            state = 0;
            nextState = 32;
          }
          break;
        case 8:
          if ((keyPressedMask & 0x202000) != 0) {
            state = 0;
            nextState = 12;
          }
          break;
        case 9:
          if ((keyPressedMask & 0x202000) != 0) {
            state = 0;
            nextState = 32;
          }
          break;
      }
      playSoundEffect(8, 1, 100, 1);
      // Setting state to 0 rebuilds the items, so the toggled value shows its new label on the
      // next frame.
      state = 0;
    }
  }

  /**
   * Upgrade shop page. Each row shows a level 0..4 and the price of the next level from
   * prizeTable. Buys are held in purchaseCounts and pendingCost, and only take effect when
   * confirmed with the soft key.
   */
  public final void paintShop(Graphics graphics) {
    try {
      // The whole page is built on the state 1 frame, and state is set back to 0 at the end of the
      // block, so it is rebuilt on every frame. That keeps the refused-purchase message and the
      // money up to date.
      if (state == 1) {
        graphics.setFont(fontBoldSmall);
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(backgroundImage, 0, 0, 20);
        String title = "< " + getText(33).toUpperCase() + " >";
        int color;
        if (menuCursor == 0) {
          color = 0xE78613;
        } else {
          color = 0xFFFFFF;
        }
        graphics.setFont(fontBoldMedium);
        drawOutlinedText(graphics, color, 0, title, 10, 5, 20);
        graphics.setFont(fontBoldLarge);
        drawOutlinedText(graphics, 0xFFD477, 0, savedPlayer.name, 30, 25, 20);
        graphics.setFont(fontBoldSmall);
        int row = 0;
        int rowY = 60;
        while (row < 4) {
          for (int k = 0; k < 14; k++) {
            drawClippedRGB(graphics, shadeBuffer, 0, 0, -30, rowY + k, 176, 1);
          }
          drawOutlinedText(graphics, 0xFF0000, 0, getText(35 + row), 5, rowY, 20);
          // Buying from level 1 with 300000 money: the first press adds prizeTable[1] = 100000 to
          // the pending cost. The next price, prizeTable[2] = 250000, is more than the 200000
          // left, so the '+' disappears.
          if (savedPlayer.levels[row] + purchaseCounts[row] < 4) {
            drawOutlinedText(graphics, 0xFFD477, 0,
              prizeTable[savedPlayer.levels[row] + purchaseCounts[row]] + "$", 100, rowY, 20);
          }
          rowY += 17;
          for (int k = 0; k < 14; k++) {
            drawClippedRGB(graphics, shadeBuffer, 0, 0, -30, rowY + k, 176, 1);
          }
          if (menuCursor == row + 1) {
            spriteSheet.drawGroup(graphics, 41, 3, rowY + 3, 0, 0, 0);
          }
          if (purchaseCounts[row] != 0) {
            drawOutlinedText(graphics, 0xFFD477, 0, "-", 40, rowY, 20);
          }
          // The '+' shows only below level 4 when the next price fits the money left. The
          // remaining money is what the golfer has minus the pending cost.
          if (savedPlayer.levels[row] + purchaseCounts[row] < 4
            && prizeTable[savedPlayer.levels[row] + purchaseCounts[row]] <= savedPlayer.money - pendingCost) {
            drawOutlinedText(graphics, 0xFFD477, 0, "+", 60, rowY, 20);
          }
          drawOutlinedText(graphics, 0xFFFFFF, 0,
            String.valueOf(savedPlayer.levels[row] + purchaseCounts[row]), 50, rowY, 20);
          row++;
          rowY += 20;
        }
        drawSoftKeys(graphics, null, getText(86));
        graphics.setFont(fontPlainSmall);
        graphics.setColor(0xFFFFFF);
        // For 10 frames after a refused purchase, the money line is replaced by text 339.
        if (menuCursor == 0 || animTick >= 10 || savedPlayer.levels[menuCursor - 1] + purchaseCounts[menuCursor - 1] >= 4
          || prizeTable[savedPlayer.levels[menuCursor - 1] + purchaseCounts[menuCursor - 1]] <= savedPlayer.money - pendingCost) {
          drawOutlinedText(graphics, 0xFFFFFF, 0, (savedPlayer.money - pendingCost) + "$", 30, 45, 20);
        } else {
          drawOutlinedText(graphics, 0xFFD477, 0, getText(339), 30, 45, 20);
        }
        animTick++;
        drawOutlinedText(graphics, 0xFFFFFF, 0, "1/4", 88, 205, 17);
        // Back discards the pending purchases and returns to the career menu.
        if ((keyPressedMask & 0x1000000) != 0) {
          state = 0;
          nextState = 18;
          menuCursor = 3;
        } else if ((keyPressedMask & 0x402000) != 0) {
          state = 0;
          nextState = 18;
          for (int k = 0; k < 4; k++) {
            savedPlayer.levels[k] += purchaseCounts[k];
          }
          savedPlayer.computeDistances();
          savedPlayer.money -= pendingCost;
          menuCursor = 3;
        } else if ((keyPressedMask & 0x400) != 0) {
          if (menuCursor == 0) {
            menuCursor = 4;
          } else {
            menuCursor--;
          }
          state = 0;
        } else if ((keyPressedMask & 0x10000) != 0) {
          if (menuCursor == 4) {
            menuCursor = 0;
          } else {
            menuCursor++;
          }
          state = 0;
        } else if ((keyPressedMask & 0x4000) != 0) {
          // Right on the title row moves to the award pages, and left moves to the statistics
          // page. The pending purchases stay in place across pages, so any page can confirm them.
          if (menuCursor == 0) {
            nextState = 30;
            pageIndex = 0;
            menuCursor = 0;
          } else if (savedPlayer.levels[menuCursor - 1] + purchaseCounts[menuCursor - 1] < 4
            && prizeTable[savedPlayer.levels[menuCursor - 1] + purchaseCounts[menuCursor - 1]] <= savedPlayer.money - pendingCost) {
            pendingCost += prizeTable[savedPlayer.levels[menuCursor - 1] + purchaseCounts[menuCursor - 1]];
            purchaseCounts[menuCursor - 1]++;
          } else {
            animTick = 0;
          }
          state = 0;
        } else if ((keyPressedMask & 0x1000) != 0) {
          if (menuCursor == 0) {
            nextState = 34;
            state = 0;
          } else if (purchaseCounts[menuCursor - 1] > 0) {
            purchaseCounts[menuCursor - 1]--;
            pendingCost -= prizeTable[savedPlayer.levels[menuCursor - 1] + purchaseCounts[menuCursor - 1]];
          }
        }
        state = 0;
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Draws the ticker on a translucent strip at y 190 and moves it left by speed pixels per frame.
   * Once the whole text is off the left edge it restarts at x 176. Because the strip is
   * translucent, callers redraw the background beneath it every frame.
   */
  public final void drawScrollText(Graphics graphics, String text, int speed) {
    for (int index = 0; index < 14; index++) {
      drawClippedRGB(graphics, shadeBuffer, 0, 0, -1, 190 + index, 176, 1);
    }
    Font font = fontBoldSmall;
    graphics.setFont(font);
    drawOutlinedText(graphics, 0xFFFFFF, 0, text, scrollX, 190, 20);
    if (scrollX < -font.stringWidth(text)) {
      scrollX = 176;
    } else {
      scrollX -= speed;
    }
  }

  /**
   * The two award-list pages show eight items, the page start being pageIndex * 8. Awards already
   * won are drawn as locked.
   */
  public final void paintAwards(Graphics graphics) {
    // The first frame builds the eight rows for this page: names come from text 156 + slot and
    // descriptions from 172 + slot. The cursor starts at -1, so no description scrolls until a row
    // is selected.
    if (state == 1) {
      menuAnimating = true;
      showModel = false;
      highlightActive = true;
      lastCursor = -1;
      returnState = 18;
      subMenu = 0;
      menuCursor = -1;
      titleText = "< " + getText(34) + " " + (pageIndex + 1) + " >";
      menuItems = new String[8];
      menuEnabled = new boolean[8];
      menuHighlight = new boolean[8];
      menuSelectable = new boolean[16];
      for (int index = 0; index < 8; index++) {
        int slot = index + pageIndex * 8;
        menuItems[index] = getText(156 + slot);
        menuEnabled[index] = true;
        menuSelectable[index] = !savedPlayer.awards[slot];
        if (index > 3) {
          menuHighlight[index] = true;
        } else {
          menuHighlight[index] = false;
        }
      }
      menuY = 30;
    }
    paintMenuFrame(graphics);
    graphics.setFont(fontPlainSmall);
    graphics.setColor(0xFFFFFF);
    drawOutlinedText(graphics, 0xFFFFFF, 0, pageIndex == 0 ? "2/4" : "3/4", 88, 205, 17);
    if (menuCursor >= 0) {
      // A new selection restarts the ticker at 118.
      if (lastCursor != menuCursor) {
        scrollX = 118;
        lastCursor = menuCursor;
      }
      drawScrollText(graphics, getText(172 + menuCursor + pageIndex * 8), 5);
    }
    // Left from page 0 goes to the shop and right from page 1 to the statistics. Otherwise the
    // page changes and the items are rebuilt.
    if ((keyPressedMask & 0x1000) != 0) {
      if (pageIndex == 0) {
        nextState = 11;
        returnState = 18;
        menuCursor = 0;
      } else {
        pageIndex--;
      }
      state = 0;
      highlightActive = false;
    } else if ((keyPressedMask & 0x4000) != 0) {
      if (pageIndex == 1) {
        nextState = 34;
        returnState = 18;
        highlightActive = false;
      } else {
        pageIndex++;
      }
      state = 0;
    } else if ((keyPressedMask & 0x1000000) != 0) {
      state = 0;
      nextState = 18;
      menuCursor = 3;
    } else if ((keyPressedMask & 0x402000) != 0) {
      state = 0;
      nextState = 18;
      for (int i = 0; i < 4; i++) {
        savedPlayer.levels[i] += purchaseCounts[i];
      }
      savedPlayer.computeDistances();
      savedPlayer.money -= pendingCost;
      menuCursor = 3;
    }
  }

  /**
   * Statistics page, drawn once per entry: nine values of the career golfer, each after its label.
   * Labels 0 to 3 come from text 218 on and labels 4 to 8 from text 332 on, because labelRow jumps
   * to 328 at item 4.
   */
  public final void paintHoleStats(Graphics graphics) {
    if (state == 1) {
      graphics.setFont(fontBoldSmall);
      graphics.setClip(0, 0, 176, 220);
      graphics.drawImage(backgroundImage, 0, 0, 20);
      graphics.setFont(fontBoldMedium);
      drawOutlinedText(graphics, 0xFFFFFF, 0, "< " + getText(340).toUpperCase() + ">", 10, 5, 20);
      int y = 27;
      int labelRow = 218;
      graphics.setFont(fontBoldSmall);
      for (int i2 = 0; i2 < 9; i2++) {
        if (i2 == 4) {
          labelRow = 328;
        }
        String text = getText(labelRow + i2) + String.valueOf(savedPlayer.statistics[i2]);
        int x;
        // Items 4 to 7 are indented to x 60, with the clip starting at 50 so their shading starts
        // there too.
        if (i2 > 3 && i2 < 8) {
          x = 60;
          graphics.setClip(50, 0, 176, 220);
        } else {
          x = 10;
        }
        boolean multiLine = false;
        // When text 349 is not empty, item 3 takes two lines: its label alone, then text 349 with
        // the value, indented.
        if (i2 == 3 && getText(349).length() > 0) {
          String label = getText(labelRow + i2);
          multiLine = true;
          for (int k = 0; k < 14; k++) {
            drawClippedRGB(graphics, shadeBuffer, 0, 0, fontBoldSmall.stringWidth(label) - 176 + x + 5, y + k, 176, 1);
          }
          drawOutlinedText(graphics, 0xFFD477, 0, label, x, y + 1, 20);
          text = getText(349) + String.valueOf(savedPlayer.statistics[i2]);
          y += 16;
        }
        for (int k = 0; k < 14; k++) {
          // The ramp offset puts its transparent end 5 pixels past the text, for a text of any
          // width.
          drawClippedRGB(graphics, shadeBuffer, 0, 0, fontBoldSmall.stringWidth(text) - 176 + x + 5, y + k, 176, 1);
        }
        graphics.setClip(0, 0, 176, 220);
        drawOutlinedText(graphics, 0xFFD477, 0, multiLine ? "   " + text : text, x, y, 20);
        y += 16;
        if (i2 == 3 || i2 == 7) {
          y += 8;
        }
      }
      graphics.setFont(fontPlainSmall);
      drawOutlinedText(graphics, 0xFFFFFF, 0, "4/4", 88, 205, 17);
      drawSoftKeys(graphics, null, getText(86));
    }
    if ((keyPressedMask & 0x5000) != 0) {
      // Right goes to the shop. Left goes to the awards, opening on their second page through
      // pageIndex 1.
      nextState = (keyPressedMask & 0x4000) != 0 ? 11 : 30;
      returnState = 18;
      menuCursor = 0;
      highlightActive = false;
      pageIndex = 1;
      state = 0;
    } else if ((keyPressedMask & 0x1000000) != 0) {
      state = 0;
      nextState = 18;
      menuCursor = 3;
    } else if ((keyPressedMask & 0x402000) != 0) {
      state = 0;
      nextState = 18;
      for (int i = 0; i < 4; i++) {
        savedPlayer.levels[i] += purchaseCounts[i];
      }
      savedPlayer.computeDistances();
      savedPlayer.money -= pendingCost;
      menuCursor = 3;
    }
  }

  /**
   * Two help pages of four headings with their body texts. The headings come from 315 + page * 4,
   * the bodies from 324 + page * 4, and page 0 adds text 323 under its third heading.
   */
  public final void paintHelp(Graphics graphics) {
    if (state == 1) {
      graphics.setFont(fontBoldLarge);
      graphics.setClip(0, 0, 176, 220);
      graphics.drawImage(backgroundImage, 0, 0, 20);
      drawOutlinedText(graphics, 0xFFD477, 0, getText(55), 88, 10, 17);
      int y = 30;
      for (int i1 = 0; i1 < 4; i1++) {
        graphics.setFont(fontBoldSmall);
        drawOutlinedText(graphics, 0xFAD474, 0, getText(315 + page * 4 + i1), 88, y, 17);
        if (page == 0 && i1 == 2) {
          y += 18;
          drawOutlinedText(graphics, 0xFAD474, 0, getText(323), 88, y, 17);
        }
        y += 18;
        graphics.setFont(fontPlainSmall);
        drawOutlinedText(graphics, 0xFFFFFF, 0, getText(324 + page * 4 + i1), 88, y, 17);
        // Page 0's bodies are spaced 20 pixels apart and page 1's 25.
        y += page == 0 ? 20 : 25;
      }
      drawOutlinedText(graphics, 0xFFFFFF, 0, "<" + String.valueOf(page + 1) + "/2>", 88, 205, 17);
      drawSoftKeys(graphics, null, getText(86));
    }
    // Left or right flips between pages 0 and 1.
    if ((keyPressedMask & 0x5000) != 0) {
      page = (byte) (1 - page);
      state = 0;
    } else if ((keyPressedMask & 0x1400000) != 0) {
      state = 0;
      nextState = 10;
      // Back returns to the options with the cursor on the help row, which is row 6 or 8 depending
      // on the options layout.
      menuCursor = returnState == 14 ? 6 : 8;
    }
  }

  /**
   * Draws a sample line in each system font style and size on its first frame. subMenu 10 keeps
   * paintMenuFrame from moving the cursor.
   */
  public final void paintFontTest(Graphics graphics) {
    if (state == 1) {
      returnState = 6;
      subMenu = 10;
      menuCursor = -1;
      titleText = "";
      menuItems = new String[12];
      menuEnabled = new boolean[12];

      menuItems[0] = "system_plain_small_12345";
      menuEnabled[0] = true;

      menuItems[1] = "system_plain_medium_12345";
      menuEnabled[1] = true;

      menuItems[2] = "system_plain_large_12345";
      menuEnabled[2] = true;

      menuItems[3] = "system_bold_small_12345";
      menuEnabled[3] = true;

      menuItems[4] = "system_bold_medium_12345";
      menuEnabled[4] = true;

      menuItems[5] = "system_bold_large_12345";
      menuEnabled[5] = true;

      menuItems[6] = "system_italic_small_12345";
      menuEnabled[6] = true;

      menuItems[7] = "system_italic_medium_12345";
      menuEnabled[7] = true;

      menuItems[8] = "system_italic_large_12345";
      menuEnabled[8] = true;

      menuItems[9] = "system_italic_bold_small_12345";
      menuEnabled[9] = true;

      menuItems[10] = "system_italic_bold_medium_12345";
      menuEnabled[10] = true;

      menuItems[11] = "system_italic_bold_large_12345";
      menuEnabled[11] = true;

      menuY = 20;
      graphics.setClip(0, 0, 176, 220);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 220);
      int y = menuY;
      graphics.setColor(0xFFFFFF);
      graphics.drawString(titleText, 88, 5, 17);
      graphics.setColor(0xFFFFFF);
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      graphics.drawString(menuItems[0], 88, y, 17);
      y += 15;

      graphics.setColor(0xFFFFFF);
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
      graphics.drawString(menuItems[1], 88, y, 17);
      y += 15;

      graphics.setColor(0xFFFFFF);
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
      graphics.drawString(menuItems[2], 88, y, 17);
      y += 20;

      graphics.setColor(0xFFFFFF);
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
      graphics.drawString(menuItems[3], 88, y, 17);
      y += 15;

      graphics.setColor(0xFFFFFF);
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      graphics.drawString(menuItems[4], 88, y, 17);
      y += 15;

      graphics.setColor(0xFFFFFF);
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
      graphics.drawString(menuItems[5], 88, y, 17);
      y += 20;

      graphics.setColor(0xFFFFFF);
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL));
      graphics.drawString(menuItems[6], 88, y, 17);
      y += 15;

      graphics.setColor(0xFFFFFF);
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_MEDIUM));
      graphics.drawString(menuItems[7], 88, y, 17);
      y += 15;

      graphics.setColor(0xFFFFFF);
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_LARGE));
      graphics.drawString(menuItems[8], 88, y, 17);
      y += 20;

      graphics.setColor(0xFFFFFF);
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC | Font.STYLE_BOLD, Font.SIZE_SMALL));
      graphics.drawString(menuItems[9], 88, y, 17);
      y += 15;

      graphics.setColor(0xFFFFFF);
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC | Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      graphics.drawString(menuItems[10], 88, y, 17);
      y += 15;

      graphics.setColor(0xFFFFFF);
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC | Font.STYLE_BOLD, Font.SIZE_LARGE));
      graphics.drawString(menuItems[11], 88, y, 17);

      if (returnState != -1) {
        drawSoftKeys(graphics, null, getText(86));
      }
    }

    paintMenuFrame(graphics);
  }

  /**
   * Tour leaderboard: the career golfer and five CPU golfers, sorted by score against par, each
   * with holes played and strokes. The rows are drawn on the first frame only.
   */
  public final void paintLeaderboard(Graphics graphics) {
    if (state == 1) {
      graphics.setFont(fontBoldSmall);
      graphics.setClip(0, 0, 176, 220);
      graphics.drawImage(backgroundImage, 0, 0, 20);
      drawOutlinedText(graphics, 0xFFD477, 0, getText(41 + skillLevel), 5, 5, 20);
      drawCell(graphics, "", 14, 50, 60, 14, -821686016, 17);
      drawCell(graphics, getText(150), 75, 50, 28, 14, -821686016, 17);
      drawCell(graphics, getText(65), 104, 50, 28, 14, -821686016, 17);
      drawCell(graphics, getText(75), 133, 50, 28, 14, -821686016, 17);
      String[] names = new String[6];
      // Per row: score against par, holes played and total strokes.
      int[][] scores = new int[6][3];
      for (int row = 0; row <= 5; row++) {
        names[row] = "";
        int total = 0;
        scores[row][0] = 0;
        scores[row][1] = 1;
        scores[row][2] = 0;
        if (row == 0) {
          names[row] = players[0].name;
          for (int hole = 0; hole < holeIndex; hole++) {
            total += parTable[hole] + players[0].scores[hole];
            scores[row][0] += players[0].scores[hole];
          }
          if (players[0].holedOut) {
            total += parTable[holeIndex] + players[0].scores[holeIndex];
            scores[row][0] += players[0].scores[holeIndex];
          }
          // Holes played counts the current hole only once holed out. At holeIndex 4 not yet holed
          // out it is 4 - 1 + 1 = 4.
          scores[row][1] = holeIndex - (players[0].holedOut ? 0 : 1) + 1;
        } else {
          names[row] = getText(230 + row - 1);
          // A CPU golfer's holes run 0 to handicapExtra inclusive, so -1 gives no holes, a count
          // of 0 and a total of 0.
          for (int hole = 0; hole <= handicapExtra[row - 1]; hole++) {
            total += handicapTable[row - 1][hole] + parTable[hole];
            scores[row][0] += handicapTable[row - 1][hole];
          }
          scores[row][1] = handicapExtra[row - 1] + 1;
        }
        scores[row][2] += total;
      }
      // Each pass draws the lowest remaining score and then marks that row 10000 so it is not
      // picked again. Ties keep the lower row, so the career golfer comes first. The first row is
      // drawn at y 65, just below the header at 50.
      for (int row = 0; row <= 5; row++) {
        int best = 0;
        for (int other = 1; other <= 5; other++) {
          if (scores[other][0] < scores[best][0]) {
            best = other;
          }
        }
        drawCell(graphics, names[best], 14, 80 + (row - 1) * 15, 60, 14, -821686016, 17);
        drawCell(graphics, String.valueOf(scores[best][0]), 75, 80 + (row - 1) * 15, 28, 14, -1890689011, 24);
        drawCell(graphics, String.valueOf(scores[best][1]), 104, 80 + (row - 1) * 15, 28, 14, -1890689011, 24);
        drawCell(graphics, String.valueOf(scores[best][2]), 133, 80 + (row - 1) * 15, 28, 14, -1890689011, 24);
        scores[best][0] = 10000;
      }
      if (returnState != -1) {
        drawSoftKeys(graphics, null, getText(86));
      } else {
        drawSoftKeys(graphics, getText(87), getText(3).toLowerCase());
      }
    }
    // Reached from a round (returnState -1), accept goes on to finishRound. Back ends up on the
    // return screen or the main menu.
    if (returnState == -1 && (keyPressedMask & 0x202000) != 0) {
      playSoundEffect(8, 1, 100, 1);
      state = 0;
      nextState = 25;
    } else if ((keyPressedMask & 0x1400000) != 0) {
      stopAllMusic();
      state = 0;
      if (returnState != -1) {
        nextState = returnState;
      } else {
        nextState = 6;
      }
    }
  }

  /**
   * Score card with a match status box. Frame 1 only picks which nine to show, and frame 2 draws
   * the card. animTick then drives the status box: -1 draws it once, 1 keeps it blinking.
   */
  public final void paintScores(Graphics graphics) {
    String line1 = null;
    String line2 = null;
    if (state == 1) {
      scoreSide = holeIndex < 9 ? 0 : 1;
    } else if (state == 2) {
      graphics.setFont(fontBoldSmall);
      graphics.setClip(0, 0, 176, 220);
      graphics.setColor(0xFFD477);
      graphics.drawImage(backgroundImage, 0, 0, 20);
      drawOutlinedText(graphics, 0xFFD477, 0, getText(50), 10, 5, 20);
      drawCell(graphics, "", 1, 25, 20, 12, -821686016, 17);
      drawCell(graphics, "", 22, 25, 66, 12, -821686016, 17);
      drawCell(graphics, "", 89, 25, 53, 12, -821686016, 17);
      drawCell(graphics, getText(76), 143, 25, 32, 12, -821686016, 17);
      int firstHole;
      int lastHole;
      if (holeSet == 0) {
        scoreSide = 0;
      } else if (holeSet == 1) {
        scoreSide = 1;
      }
      firstHole = holeSet == 1 ? 9 : 0;
      lastHole = holeSet == 0 ? 8 : 17;
      // For holeSet 3 this is 9.
      cardHoles = holeSet == 2 ? 18 : 9;
      line1 = "";
      line2 = "";
      animTick = -1;
      // Match play: diff is holes won by player 1 minus holes won by player 2. The current hole
      // counts only once both golfers have holed out.
      if (scoringMode != 1) {
        int diff = 0;
        int holesLeft = lastHole - firstHole + 1;
        int counted = 0;
        for (int hole = firstHole; hole <= holeIndex; hole++) {
          if (hole != holeIndex || players[0].holedOut && players[1].holedOut) {
            if (players[0].scores[hole] < players[1].scores[hole]) {
              diff++;
            }
            if (players[0].scores[hole] > players[1].scores[hole]) {
              diff--;
            }
            counted++;
          }
        }
        // Decided when the lead is more than the holes left. Three up with two to play shows
        // "3&2".
        if (Math.abs(diff) > holesLeft - counted) {
          if (diff < 0) {
            line1 = getText(67) + getText(344);
          } else if (diff > 0) {
            line1 = getText(66) + getText(344);
          }
          line2 = "" + Math.abs(diff) + "&" + (holesLeft - counted);
        } else if (diff != 0 && Math.abs(diff) == holesLeft - counted) {
          if (diff < 0) {
            line1 = getText(67) + " " + getText(69);
          } else if (diff > 0) {
            line1 = getText(66) + " " + getText(69);
          }
          line2 = "" + (holesLeft - counted);
          animTick = 1;
        } else if (gameMode == 2) {
          if (diff < 0) {
            line1 = getText(67);
            line2 = "" + (-diff) + " " + getText(71);
          } else if (diff > 0) {
            line1 = getText(66);
            line2 = "" + diff + " " + getText(71);
          } else {
            line1 = getText(70);
          }
        } else if (diff < 0) {
          line1 = "" + (-diff) + " " + getText(72);
        } else if (diff > 0) {
          line1 = "" + diff + " " + getText(71);
        } else {
          line1 = getText(70);
        }
      }
      lineOne = line1;
      lineTwo = line2;
      for (int i3 = 0; i3 < playerCount; i3++) {
        drawCell(graphics, getText(66 + i3), 1, 38 + i3 * 13, 20, 12, -821686016, 17);
        drawCell(graphics, shortenName(players[i3].name, 44), 22, 38 + i3 * 13, 66, 12, -1890689011, 17);
      }
      drawOutlinedText(graphics, 0xFFD477, 0, cardHoles == 18
          ? "< " + getText(73 + scoreSide) + " >"
          : getText(73 + scoreSide), 2, 69, 20);
      int total = 0;
      // Each nine is two rows of cells, holes 1 to 5 and then 6 to 9. The last cell of the second
      // row shows that nine's par, summed from the nine par cells in total.
      for (int half = 0; half < 2; half++) {
        int rowY = half == 0 ? 70 : 133;
        drawCell(graphics, getText(45), 1, rowY + 14, 30, 12, -821686016, 17);
        for (int col = 0; col < 5; col++) {
          if (col == 4 && half == 1) {
            drawCell(graphics, getText(75), 148, rowY + 14, 27, 12, -821686016, 17);
            drawCell(graphics, String.valueOf(total), 148, rowY + 14 + 12 + 1, 27, 12, -821686016, 24);
          } else {
            drawCell(graphics, String.valueOf(scoreSide * 9 + col + 1 + half * 5), 32 + col * 29, rowY + 14, col == 4 ? 27 : 28, 12, -821686016, 24);
            drawCell(graphics, String.valueOf(parTable[scoreSide * 9 + col + half * 5]), 32 + col * 29, rowY + 14 + 12 + 1, col == 4 ? 27 : 28, 12, -821686016, 24);
            total += parTable[scoreSide * 9 + col + half * 5];
          }
        }
        drawCell(graphics, getText(150).trim(), 1, rowY + 14 + 12 + 1, 30, 12, -821686016, 17);
        drawCell(graphics, getText(66), 1, rowY + 14 + 24 + 2, 30, 12, -821686016, 17);
        if (playerCount == 2) {
          drawCell(graphics, getText(67), 1, rowY + 14 + 36 + 3, 30, 12, -821686016, 17);
        }
      }
      for (int p = 0; p < playerCount; p++) {
        int sumA = 0;
        int sumB = 0;
        for (int hole = 0; hole <= 17; hole++) {
          String cell = "";
          // A cell is filled for holes in the chosen set already played, counting the current hole
          // only once this golfer has holed out.
          if (hole >= firstHole && hole <= lastHole && p < playerCount && (hole < holeIndex || hole == holeIndex && players[p].holedOut)) {
            if (scoringMode == 1) {
              cell = "" + (players[p].scores[hole] + parTable[hole]);
            } else if (hole != holeIndex || players[(p + 1) % 2].holedOut) {
              if (players[p].scores[hole] >= players[(p + 1) % 2].scores[hole]) {
                cell = "-";
              } else {
                cell = "X";
              }
            }
            if (scoringMode == 1) {
              // sumA adds strokes for holes 0 to 8 and sumB for holes 9 to 17. The round total
              // shows both, the nine total only the nine on show.
              if (hole < 9) {
                sumA += players[p].scores[hole] + parTable[hole];
              } else {
                sumB += players[p].scores[hole] + parTable[hole];
              }
            }
          }
          if (hole / 9 == scoreSide) {
            if (hole % 9 < 5) {
              // Holes 0 to 4 of a nine go in the upper row, and holes 5 to 8 in the lower row from
              // x 32: for hole 14, (14 - 5) % 9 is 0.
              drawCell(graphics, cell, 32 + hole % 9 * 29, 110 + p * 13, hole % 9 == 4 ? 27 : 28, 12, -1890689011, 24);
            } else {
              drawCell(graphics, cell, 32 + (hole - 5) % 9 * 29, 173 + p * 13, 28, 12, -1890689011, 24);
            }
          }
        }
        if (scoringMode == 1) {
          drawCell(graphics, String.valueOf(sumA + sumB), 143, 38 + p * 13, 32, 12, -1890689011, 24);
          drawCell(graphics, String.valueOf(scoreSide == 0 ? sumA : sumB), 148, 173 + p * 13, 27, 12, -1890689011, 24);
        } else {
          drawCell(graphics, "", 143, 38 + p * 13, 32, 12, -1890689011, 17);
          drawCell(graphics, "", 148, 173 + p * 13, 27, 12, -1890689011, 17);
        }
      }
      if (returnState == -1 || returnState == 6) {
        drawSoftKeys(graphics, getText(87), getText(3).toLowerCase());
      } else {
        drawSoftKeys(graphics, null, getText(86));
      }
    }
    // Blink period is 10 frames, 5 hidden then 5 shown. In stroke play the box is drawn blank. The
    // -1 start means one draw, after which animTick reaches 0 and the box stops updating.
    if (state > 1 && animTick != 0) {
      if (scoringMode == 0) {
        if (animTick > 0) {
          if (animTick % 10 < 5) {
            line1 = "";
            line2 = "";
          } else {
            line1 = lineOne;
            line2 = lineTwo;
          }
        }
      } else {
        line1 = "";
        line2 = "";
      }
      graphics.setClip(89, 38, 53, 25);
      graphics.drawImage(backgroundImage, 0, 0, 20);
      drawCell(graphics, line1, 89, 38, 53, 12, -1890689011, 17);
      if (playerCount == 2) {
        drawCell(graphics, line2, 89, 50, 53, 13, -1890689011, 17);
      }
      animTick++;
    }
    // The continue key moves on only when the card was reached from a round or the main menu.
    if ((keyPressedMask & 0x200000) != 0) {
      if (returnState == -1 || returnState == 6) {
        stopAllMusic();
        nextState = 25;
        state = 0;
      }
    } else if ((keyPressedMask & 0x1400000) != 0) {
      stopAllMusic();
      state = 0;
      if (returnState == -1 || returnState == 6) {
        nextState = 6;
        return;
      }
      nextState = returnState;
      return;
    } else if ((keyPressedMask & 0x7000) != 0) {
      scoreSide = 1 - scoreSide;
      state = 1;
    }
  }

  /**
   * Fills width * height pixels of lineBuffer with one ARGB colour and draws them with alpha. A
   * rectangle of 176 by 220 (38720 pixels) is more than the buffer holds and is skipped.
   */
  public static final void fillRectRGB(Graphics graphics, int x, int y, int width, int height, int color) {
    int size;
    if ((size = width * height) > maxBufferUsed) {
      maxBufferUsed = size;
    }
    if (size > lineBuffer.length) {
      return;
    }
    for (int index = 0; index < size; index++) {
      lineBuffer[index] = color;
    }
    drawClippedRGB(graphics, lineBuffer, 0, width, x, y, width, height);
  }

  /**
   * drawRGB with processAlpha, clipped to the clip rectangle and the screen as MIDP clips it; the
   * emulator's own drawRGB throws on pixels outside its screen.
   */
  public static final void drawClippedRGB(Graphics graphics, int[] rgb, int offset, int scan, int x, int y, int width, int height) {
    // Intersects the target with the clip and the screen, then moves the source offset to match.
    // At x -30 with width 176, left becomes 0 and the offset moves by 30, so buffer column 30
    // lands on screen x 0. With scan 0, every row reads the same source row.
    int left = Math.max(Math.max(x, graphics.getClipX()), 0);
    int top = Math.max(Math.max(y, graphics.getClipY()), 0);
    int right = Math.min(Math.min(x + width, graphics.getClipX() + graphics.getClipWidth()), 176);
    int bottom = Math.min(Math.min(y + height, graphics.getClipY() + graphics.getClipHeight()), 220);
    if (left < right && top < bottom) {
      graphics.drawRGB(rgb, offset + (top - y) * scan + left - x, scan, left, top, right - left, bottom - top, true);
    }
  }

  /**
   * Fills a translucent cell and draws its text in the small plain font. The anchor bit 8 is
   * Graphics.RIGHT: with it the text ends one pixel inside the right edge, otherwise it is centred
   * (callers pass 17, HCENTER | TOP).
   */
  public static final void drawCell(Graphics graphics, String text, int x, int y, int width, int height, int color, int anchor) {
    fillRectRGB(graphics, x, y, width, height, color);
    if (text.length() > 0) {
      graphics.setFont(fontPlainSmall);
      graphics.setColor(0xFFD477);
      if ((anchor & 8) != 0) {
        graphics.drawString(text, x + width - 1, y - 1, anchor);
      } else {
        graphics.drawString(text, x + width / 2, y - 1, anchor);
      }
    }
  }

  /**
   * Hole preview: hole number, tee yardage, best result and the hole's description in a box of
   * seven 13-pixel lines that scrolls one line at a time. Left and right change hole, game C
   * changes tee, and accept starts the round.
   */
  public final void paintHolePreview(Graphics graphics) {
    int wordEnd = 0;
    if (state == 1) {
      lineOffsets = new int[30];
      lineOffsets[0] = 0;
      lineIndex = 0;
      previewShade = new int[166];
      for (int index = 0; index < 166; index++) {
        previewShade[index] = -1895825408;
      }
    } else if (state == 2) {
      graphics.setFont(fontBoldLarge);
      graphics.setClip(0, 0, 176, 220);
      graphics.drawImage(backgroundImage, 0, 0, 20);
      drawOutlinedText(graphics, 0xFFD477, 0, getText(90), 88, 10, 17);
      graphics.setFont(fontBoldSmall);
      drawOutlinedText(graphics, 0xFFFFFF, 0,
        "< " + getText(45).toLowerCase() + " " + (holeIndex + 1) + " >", 88, 30, 17);
      drawOutlinedText(graphics, 0xFFFFFF, 0,
        getText(267 + tee) + " " + String.valueOf(holeValues[tee][holeIndex]) + "y", 88, 175, 17);
      if (savedPlayer != null && savedPlayer.bestResults[holeIndex] < 8) {
        int delta;
        if (savedPlayer.bestResults[holeIndex] == 0) {
          delta = 1 - parTable[holeIndex];
        } else {
          // Best results from 1 to 7 are shown as a best score against par, the result minus 4. Zero
          // means no best yet, and the value shown is 1 - par, a hole in one. Values of 8 and up
          // show nothing.
          delta = savedPlayer.bestResults[holeIndex] - 4;
        }
        drawOutlinedText(graphics, 0xFFFFFF, 0, getText(337) + delta, 88, 160, 17);
      }
      drawSoftKeys(graphics, getText(88), getText(86));
      scrollX = 118;
      int row = 0;
      try {
        for (; row < 94; row++) {
          drawClippedRGB(graphics, previewShade, 0, 0, 5, 55 + row, 166, 1);
        }
        graphics.setFont(fontBoldSmall);
        // Drawing starts at the saved offset of the top line. The start of the second line is
        // recorded as the next scroll position, so scrolling down moves by exactly one line.
        int offset = lineOffsets[lineIndex];
        int lineNo = 0;
        canScrollUp = false;
        canScrollDown = false;
        String body = getText(270 + holeIndex);
        int pos = 0;
        int done;
        do {
          Font font = fontPlainSmall;
          graphics.setFont(font);
          done = 0;
          pos += offset;
          if (lineNo == 1) {
            lineOffsets[lineIndex + 1] = pos;
          }
          String rest = body.substring(pos);
          boolean stop = false;
          offset = 0;
          int wordX = 10;
          do {
            int space;
            // Finds the end of the next word. A line keeps taking words while the text before the
            // next space fits in 156 pixels. If the rest of the text has no space and fits, it is
            // the last line and done ends the outer loop.
            if ((space = rest.charAt(offset) == ' ' ? rest.indexOf(32, offset + 1) : rest.indexOf(32, offset)) == -1) {
              if (font.stringWidth(rest) <= 156) {
                wordEnd = rest.length();
                stop = true;
                done = 1;
              } else {
                stop = true;
              }
            } else if (10 + font.stringWidth(rest.substring(0, space - 1)) <= 156) {
              wordEnd = space;
            } else {
              stop = true;
            }
            if (!stop || font.stringWidth(rest) <= 156) {
              String word = rest.substring(offset, wordEnd);
              drawOutlinedText(graphics, 0xFFFFFF, 0, word, wordX, 55 + lineNo * 13, 20);
              wordX += font.stringWidth(word) + font.stringWidth(" ");
            }
            if (done == 0) {
              offset = rest.charAt(wordEnd) == ' ' ? wordEnd + 1 : wordEnd;
            }
          } while (!stop);
          if (done == 0) {
            lineNo++;
          }
        } while (lineNo < 7 && done == 0);
        // Shows the up arrow when the top line is not the start of the text.
        if (lineOffsets[lineIndex] > 0) {
          graphics.setColor(0xFF0000);
          canScrollUp = true;
          graphics.drawLine(87, 50, 89, 50);
          graphics.drawLine(86, 51, 90, 51);
          graphics.drawLine(85, 52, 91, 52);
          graphics.setColor(0);
          graphics.drawLine(84, 53, 92, 53);
          graphics.drawLine(84, 52, 88, 49);
          graphics.drawLine(92, 52, 88, 49);
        }
        // Seven full lines without reaching the end mean more text below, so the down arrow is
        // shown.
        if (lineNo >= 7) {
          graphics.setColor(0xFF0000);
          canScrollDown = true;
          graphics.drawLine(87, 154, 89, 154);
          graphics.drawLine(86, 153, 90, 153);
          graphics.drawLine(85, 152, 91, 152);
          graphics.setColor(0);
          graphics.drawLine(84, 151, 92, 151);
          graphics.drawLine(84, 152, 88, 155);
          graphics.drawLine(92, 152, 88, 155);
        }
      } catch (Exception ex) {
      }
    }
    // The ticker is redrawn every frame after frame 1, over a freshly drawn background strip.
    if (state >= 2) {
      graphics.setClip(0, 190, 176, 16);
      graphics.drawImage(backgroundImage, 0, 0, 20);
      drawScrollText(graphics, getText(93), 4);
    }
    // Scrolling sets state to 1 so the next frame is 2. That redraws the text without the frame 1
    // step, which would reset lineOffsets and lineIndex.
    if ((keyPressedMask & 0x400) != 0 && canScrollUp) {
      state = 1;
      lineIndex--;
    } else if ((keyPressedMask & 0x10000) != 0 && canScrollDown) {
      lineIndex++;
      state = 1;
    } else if ((keyPressedMask & 0x1000) != 0) {
      // Wraps in both directions: from hole 0, (18 + (0 - 1)) % 18 is 17. state 0 resets the
      // scroll for the new hole.
      holeIndex = (18 + (holeIndex - 1)) % 18;
      state = 0;
    } else if ((keyPressedMask & 0x4000) != 0) {
      holeIndex = (holeIndex + 1) % 18;
      state = 0;
    } else if ((keyPressedMask & 0x202000) != 0) {
      playSoundEffect(8, 1, 100, 1);
      nextState = 23;
      state = 0;
      if (!quickStart) {
        enterTransition();
      }
    } else if ((keyPressedMask & 0x1400000) != 0) {
      state = 0;
      if (gameMode == 3) {
        nextState = 18;
        menuCursor = 0;
      } else {
        nextState = 29;
      }
    } else if ((keyPressedMask & 0x40000) != 0) {
      tee = (tee + 1) % 3;
      state = 1;
    }
  }

  /**
   * Career menu: item 0 plays a chosen single hole (mode 3), item 1 a match against a CPU golfer
   * (mode 1), item 2 a tour (mode 4), and item 3 opens the shop with its pending purchases
   * cleared.
   */
  public final void paintCareerMenu(Graphics graphics) {
    if (state == 1) {
      menuAnimating = false;
      highlightActive = false;
      showModel = true;
      returnState = 6;
      subMenu = 0;
      titleText = getText(28);
      menuItems = new String[4];
      menuEnabled = new boolean[4];
      menuItems[1] = getText(29);
      menuEnabled[1] = true;
      menuItems[0] = getText(30);
      menuEnabled[0] = true;
      menuItems[2] = getText(31);
      menuEnabled[2] = true;
      menuItems[3] = getText(32);
      menuEnabled[3] = true;
      menuY = 30;
    }
    paintMenuFrame(graphics);
    // Leaving for the main menu puts the preview model's texture back.
    if (nextState == 6) {
      releaseTextures();
      playerModel.applyTexture();
      System.gc();
    }
    drawSoftKeys(graphics, getText(88), null);
    if ((keyPressedMask & 0x202000) != 0) {
      playSoundEffect(8, 1, 100, 1);
      players[0] = savedPlayer;
      switch (menuCursor) {
        case 0:
          gameMode = 3;
          // Single-hole play goes through the preview screen (16) so the hole can be picked.
          holeSet = 3;
          state = 0;
          nextState = 16;
          return;
        case 1:
          gameMode = 1;
          state = 0;
          menuCursor = 1;
          nextState = 28;
          holeSet = 0;
          // A locked opponent choice falls back to golfer 0.
          if (golferLocked[opponent]) {
            opponent = 0;
          }
          return;
        case 2:
          gameMode = 4;
          state = 0;
          nextState = 21;
          menuCursor = 0;
          return;
        case 3:
          state = 0;
          returnState = 18;
          menuCursor = 0;
          purchaseCounts[0] = 0;
          purchaseCounts[1] = 0;
          purchaseCounts[2] = 0;
          purchaseCounts[3] = 0;
          pendingCost = 0;
          nextState = 11;
          break;
      }
    }
  }

  /**
   * Difficulty choice. A set tourLocked flag means that level is locked, shown grey, and cannot
   * be chosen.
   */
  public final void paintDifficulty(Graphics graphics) {
    if (state == 1) {
      menuSelectable = new boolean[3];
      graphics.setFont(fontBoldSmall);
      graphics.setClip(0, 0, 176, 220);
      graphics.drawImage(backgroundImage, 0, 0, 20);
      drawOutlinedText(graphics, 0xFFFFFF, 0, getText(40), 10, 5, 20);
      int y = 30;
      for (int i1 = 0; i1 < 3; i1++) {
        menuSelectable[i1] = tourLocked[i1];
        int color;
        if (i1 == menuCursor) {
          color = 0xE78613;
        } else {
          color = 0xFFFFFF;
        }
        if (menuSelectable[i1]) {
          color = 0xB9B9B9;
        }
        for (int k = 0; k < 32; k++) {
          drawClippedRGB(graphics, shadeBuffer, 0, 0, -60, y + k, 176, 1);
        }
        String item = getText(41 + i1);
        // Each label is split at its second space: the part before it on the first line, the rest
        // on the second.
        int space = item.indexOf(' ', item.indexOf(' ') + 1);
        drawOutlinedText(graphics, color, 0, item.substring(0, space), 15, y + 2, 20);
        y += 16;
        if (menuCursor == i1) {
          spriteSheet.drawGroup(graphics, 41, 3, y - 3, 0, 0, 0);
        }
        drawOutlinedText(graphics, color, 0, item.substring(space + 1), 15, y + 2, 20);
        y += 18;
      }
      scrollX = 118;
    }
    if ((keyPressedMask & 0x400) != 0) {
      // Adding 2 modulo 3 moves up with a wrap: 0 becomes 2.
      menuCursor = (menuCursor + 2) % 3;
      state = 0;
    } else if ((keyPressedMask & 0x10000) != 0) {
      menuCursor = (menuCursor + 1) % 3;
      state = 0;
    }
    if (menuSelectable[menuCursor]) {
      drawSoftKeys(graphics, null, getText(86));
    } else {
      drawSoftKeys(graphics, getText(88), getText(86));
    }
    if (tourLocked[menuCursor]) {
      graphics.setFont(fontBoldSmall);
      // endRound unlocks level skillLevel + 1 after a tour win, so the message names the level
      // before the locked one, the one to win.
      String text = getText(79) + getText(41 + menuCursor - 1) + getText(80);
      graphics.setClip(0, 190, 176, 16);
      graphics.drawImage(backgroundImage, 0, 0, 20);
      drawScrollText(graphics, text, 4);
    }
    if ((keyPressedMask & 0x1400000) != 0) {
      state = 0;
      nextState = returnState;
      menuAnimating = false;
      menuCursor = 2;
    } else if ((keyPressedMask & 0x202000) != 0) {
      if (!menuSelectable[menuCursor]) {
        playSoundEffect(8, 1, 100, 1);
        // The tour's tee is the chosen level as well.
        tee = skillLevel = menuCursor;
        nextState = 23;
        state = 0;
        menuAnimating = false;
        if (!quickStart) {
          enterTransition();
        }
      }
    }
  }

  /**
   * Career match settings: holes 0..2, scoring and opponent, each cycled with left and right.
   * Accept is refused while the opponent is locked, which makes the locked item blink.
   */
  public final void paintLevelSelect(Graphics graphics) {
    if (state == 1) {
      showModel = true;
      menuAnimating = true;
      subMenu = 0;
      titleText = getText(11);
      menuItems = new String[6];
      menuEnabled = new boolean[6];
      menuSelectable = new boolean[6];
      menuItems[0] = getText(12);
      menuEnabled[0] = false;
      menuSelectable[0] = false;
      menuItems[1] = "< " + getText(98 + holeSet) + " >";
      menuEnabled[1] = true;
      menuSelectable[1] = false;
      menuItems[2] = getText(13);
      menuEnabled[2] = false;
      menuSelectable[2] = false;
      menuItems[3] = "< " + getText(96 + scoringMode) + " >";
      if (holeSet == 3) {
        menuEnabled[3] = false;
      } else {
        menuEnabled[3] = true;
      }
      menuSelectable[3] = false;
      menuItems[4] = getText(19);
      menuEnabled[4] = false;
      menuSelectable[4] = false;
      menuItems[5] = "< " + getText(238 + opponent) + " >";
      menuEnabled[5] = true;
      menuSelectable[5] = golferLocked[opponent];
      menuY = 30;
    }
    paintMenuFrame(graphics);
    drawSoftKeys(graphics, getText(88), getText(86));
    if ((keyPressedMask & 0x4000) != 0) {
      switch (menuCursor) {
        case 1:
          if (holeSet < 2) {
            holeSet++;
          } else {
            holeSet = 0;
          }
          break;
        case 3:
          if (scoringMode < 1) {
            scoringMode++;
          } else {
            scoringMode = 0;
          }
          break;
        case 5:
          if (opponent < 4) {
            opponent++;
          } else {
            opponent = 0;
          }
          break;
      }
      state = 0;
    } else if ((keyPressedMask & 0x1000) != 0) {
      switch (menuCursor) {
        case 1:
          if (holeSet > 0) {
            holeSet--;
          } else {
            holeSet = 2;
          }
          break;
        case 3:
          if (scoringMode > 0) {
            scoringMode--;
          } else {
            scoringMode = 1;
          }
          break;
        case 5:
          if (opponent > 0) {
            opponent--;
          } else {
            opponent = 4;
          }
          break;
      }
      state = 0;
    } else if ((keyPressedMask & 0x202000) != 0) {
      if (menuSelectable[5]) {
        animTick = 0;
      } else {
        nextState = 23;
        state = 0;
        // careerStarted marks this as a career match, which endRound needs before it pays the
        // prize and unlocks the next opponent.
        savedPlayer.careerStarted = true;
        golferIndex = 5;
        // The tee follows the opponent through cpuSkillLevels.
        tee = cpuSkillLevels[opponent];
        if (!quickStart) {
          enterTransition();
        }
      }
    } else if ((keyPressedMask & 0x1400000) != 0) {
      state = 0;
      nextState = 18;
      menuAnimating = false;
      menuCursor = 1;
    }
  }

  /**
   * Match settings. With matchType 2, holeSet is set to 3 and scoringMode to 1 and their items are
   * disabled. Leaving matchType 2 puts holeSet back to 2.
   */
  public final void paintSettings(Graphics graphics) {
    if (state == 1) {
      showModel = false;
      menuAnimating = true;
      subMenu = 0;
      titleText = getText(11);
      menuItems = new String[10];
      menuEnabled = new boolean[10];
      menuSelectable = new boolean[10];
      menuItems[0] = getText(12);
      menuEnabled[0] = false;
      menuSelectable[0] = false;
      menuItems[1] = "< " + getText(98 + holeSet) + " >";
      menuEnabled[1] = true;
      menuSelectable[1] = false;
      menuItems[2] = getText(13);
      menuEnabled[2] = false;
      menuSelectable[2] = false;

      if (2 == matchType) {
        // Match type 2 always uses stroke scoring.
        scoringMode = 1;
      }
      menuItems[3] = "< " + getText(96 + scoringMode) + " >";
      if (holeSet != 3 && matchType != 2) {
        menuEnabled[3] = true;
      } else {
        menuEnabled[3] = false;
      }
      menuSelectable[3] = false;
      menuItems[4] = getText(341);
      menuEnabled[4] = false;
      menuSelectable[4] = false;
      menuItems[5] = "< " + getText(267 + tee) + " >";
      menuEnabled[5] = true;
      menuSelectable[5] = false;
      menuItems[6] = getText(14) + " 1";
      menuEnabled[6] = false;
      menuSelectable[6] = false;
      menuItems[7] = "< ";
      // Index 5 is the career golfer and is offered only when one exists.
      if (savedPlayer == null && 5 == golferIndex) {
        golferIndex = 0;
      }
      if (5 == golferIndex) {
        menuItems[7] = menuItems[7] + savedPlayer.name;
        menuSelectable[7] = false;
      } else {
        menuSelectable[7] = golferLocked[golferIndex];
        menuItems[7] = menuItems[7] + getText(238 + golferIndex);
      }
      menuItems[7] = menuItems[7] + " >";
      menuEnabled[7] = true;
      // A single-hole set is only possible for match type 2.
      if (holeSet == 3) {
        matchType = 2;
      }
      menuItems[8] = "< " + getText(16 + matchType) + " >";
      menuEnabled[8] = true;
      if (2 == matchType) {
        menuEnabled[3] = false;
      }
      menuSelectable[8] = false;
      menuSelectable[9] = golferLocked[opponent];
      menuItems[9] = "< " + getText(238 + opponent) + " >";
      if (2 == matchType) {
        menuEnabled[9] = false;
      } else {
        menuEnabled[9] = true;
      }
      menuY = 30;
    }
    paintMenuFrame(graphics);
    drawSoftKeys(graphics, getText(88), getText(86));
    if ((keyPressedMask & 0x4000) != 0) {
      switch (menuCursor) {
        case 1: {
          int limit;
          if (matchType == 2) {
            limit = 0;
          } else {
            limit = 1;
          }
          // holeSet cycles 0..3 with match type 2 and 0..2 otherwise.
          if (holeSet < 3 - limit) {
            holeSet++;
          } else {
            holeSet = 0;
          }
          break;
        }
        case 3:
          if (scoringMode < 1) {
            scoringMode++;
          } else {
            scoringMode = 0;
          }
          break;
        case 5:
          tee = (tee + 1) % 3;
          break;
        case 7: {
          int limit;
          if (savedPlayer == null) {
            limit = 0;
          } else {
            limit = 1;
          }
          // golferIndex cycles 0..4, or 0..5 when a career golfer exists.
          if (golferIndex < 4 + limit) {
            golferIndex++;
          } else {
            golferIndex = 0;
          }
          break;
        }
        case 8:
          if (matchType < 2) {
            matchType++;
          } else {
            matchType = 0;
          }
          // Entering match type 2 switches to the single-hole set, and leaving it puts holeSet
          // back to a full round.
          if (matchType == 2) {
            holeSet = 3;
          } else if (holeSet == 3) {
            holeSet = 2;
          }
          break;
        case 9:
          if (opponent < 4) {
            opponent++;
          } else {
            opponent = 0;
          }
          break;
      }
      state = 0;
    } else if ((keyPressedMask & 0x1000) != 0) {
      switch (menuCursor) {
        case 1: {
          int limit;
          if (matchType == 2) {
            limit = 0;
          } else {
            limit = 1;
          }
          if (holeSet > 0) {
            holeSet--;
          } else {
            holeSet = 3 - limit;
          }
          break;
        }
        case 3:
          if (scoringMode > 0) {
            scoringMode--;
          } else {
            scoringMode = 1;
          }
          break;
        case 5:
          tee = (tee + 2) % 3;
          break;
        case 7: {
          int limit;
          if (savedPlayer == null) {
            limit = 0;
          } else {
            limit = 1;
          }
          if (golferIndex > 0) {
            golferIndex--;
          } else {
            golferIndex = 4 + limit;
          }
          break;
        }
        case 8:
          if (matchType > 0) {
            matchType--;
          } else {
            matchType = 2;
          }
          if (matchType == 2) {
            holeSet = 3;
          } else if (holeSet == 3) {
            holeSet = 2;
          }
          break;
        case 9:
          if (opponent > 0) {
            opponent--;
          } else {
            opponent = 4;
          }
          break;
      }
      state = 0;
    } else if ((keyPressedMask & 0x202000) != 0) {
      animTick = 0;
      // Match types 0 and 1 are two-golfer modes 2 and 1. Type 2 becomes mode 0, whose golfer
      // count startGame sets to 1.
      switch (matchType) {
        case 0:
          playerCount = 2;
          gameMode = 2;
          break;
        case 1:
          playerCount = 2;
          gameMode = 1;
          break;
        case 2:
          scoringMode = 1;
          gameMode = 0;
          break;
      }
      // A set golferLocked flag means locked. The match starts only when the golfer and,
      // unless matchType is 2, the opponent are both free.
      if (!golferLocked[5 != golferIndex ? golferIndex : 0] && (!golferLocked[opponent] || 2 == matchType)) {
        // A single-hole set goes to the preview first to pick the hole.
        if (holeSet == 3) {
          nextState = 16;
        } else {
          nextState = 23;
        }
        state = 0;
        menuAnimating = true;
        if (golferIndex != 5) {
          basePlayer.name = getText(238 + golferIndex);
          basePlayer.textureId = 4 + golferIndex;
          basePlayer.setLevels(clubTable[golferIndex]);
          basePlayer.human = true;
          basePlayer.initDistances();
          players[0] = basePlayer;
        } else {
          players[0] = savedPlayer;
          savedPlayer.careerStarted = false;
        }
      }
      // When the start was refused, nextState stays 29 and no transition is added.
      if (nextState == 23 && !quickStart) {
        enterTransition();
      }
    } else if ((keyPressedMask & 0x1400000) != 0) {
      state = 0;
      nextState = 6;
      menuAnimating = true;
    }
  }

  /**
   * Shows three text lines set by the caller. Back goes to infoNextState and accept to
   * restoreState.
   */
  public final void paintInfo(Graphics graphics) {
    if (state == 1) {
      graphics.setClip(0, 0, 176, 220);
      graphics.drawImage(backgroundImage, 0, 0, 20);
      graphics.setColor(0xFFFFFF);
      graphics.drawString(infoLine1, 88, 35, 17);
      graphics.drawString(infoLine2, 88, 50, 17);
      graphics.drawString(infoLine3, 88, 75, 17);
      drawSoftKeys(graphics, getText(83), getText(84));
    }
    if ((keyPressedMask & 0x1400000) != 0) {
      state = 0;
      nextState = infoNextState;
    } else if ((keyPressedMask & 0x202000) != 0) {
      state = 0;
      System.gc();
      nextState = restoreState;
    }
  }

  /**
   * Makes the tour field: for each of five CPU golfers it rolls an 18-hole score against par per
   * hole, then nudges random holes by one within -2..2 until the total hits a target drawn from
   * windTable. Every target lies within -36..36, the reachable range, so the nudging loops end.
   */
  public final void simulateDistribution() {
    for (int group = 0; group < 5; group++) {
      int total = 0;
      for (int hole = 0; hole < 18; hole++) {
        // The absolute remainder gives 0..99.
        int roll = Math.abs(rng.nextInt() % 100);
        int value;
        if (roll < skillThresholds[skillLevel][0]) {
          value = -2;
        } else if (roll < skillThresholds[skillLevel][1]) {
          value = -1;
        } else if (roll < skillThresholds[skillLevel][2]) {
          value = 0;
        } else if (roll < skillThresholds[skillLevel][3]) {
          value = 1;
        } else {
          value = 2;
        }
        handicapTable[group][hole] = value;
        total += value;
      }
      // No holes finished yet; updateHoleScores advances this as the career golfer plays.
      handicapExtra[group] = -1;
      int target = randomRange(windTable[group][skillLevel][0], windTable[group][skillLevel][1]);
      if (total < target) {
        int need = target - total;
        while (need > 0) {
          int pick = Math.abs(rng.nextInt() % 18);
          if (handicapTable[group][pick] < 2) {
            handicapTable[group][pick]++;
            need--;
            total++;
          }
        }
      }
      if (total > target) {
        int need = total - target;
        while (need > 0) {
          int pick = Math.abs(rng.nextInt() % 18);
          if (handicapTable[group][pick] > -2) {
            handicapTable[group][pick]--;
            need--;
            total--;
          }
        }
      }
      // The finished tables are printed to standard output.
      for (int hole = 0; hole < 18; hole++) {
        System.out.print(handicapTable[group][hole] + ", ");
      }
      System.out.print(" total = " + total);
      System.out.println();
    }
  }

  /**
   * Records the round state and saves the record. fresh gives restoreMode 0, which on resume
   * reloads the current hole. Otherwise restoreMode 1 resumes by moving on from the current hole.
   */
  public static final void rememberState(boolean fresh) {
    hasSavedGame = true;
    if (fresh) {
      restoreMode = 0;
    } else {
      // Rounds with no resume point clear the saved game instead of saving it: holeSet 3 in
      // mode 0, mode 3, and the last hole of mode 4.
      if (gameMode == 0 && holeSet == 3 || gameMode == 3
        || gameMode == 4 && holeIndex == 17) {
        hasSavedGame = false;
        loadSaveRecord(true);
        return;
      }
      restoreMode = 1;
    }
    savedGameMode = gameMode;
    savedScoringMode = scoringMode;
    savedHoleSet = holeSet;
    savedPlayerCount = playerCount;
    savedHole = holeIndex;
    savedTee = tee;
    savedSceneOpponent = scene.opponentId;
    savedGolfer = golferIndex;
    savedSecondHuman = players[1].human;
    savedOpponent = opponent;
    savedHoledOutA = players[0].holedOut;
    savedHoledOutB = players[1].holedOut;
    // Only the first ball is read unless there are two golfers, so balls[1] is touched only when
    // it is in use.
    savedBallPositions[0].x = RaceScene.balls[0].getPosition().x;
    savedBallPositions[0].y = RaceScene.balls[0].getPosition().y;
    savedBallPositions[0].z = RaceScene.balls[0].getPosition().z;
    savedStrokes[0] = players[0].hitCount;
    savedRecords[0] = players[0].scores;
    if (playerCount > 1) {
      savedBallPositions[1].x = RaceScene.balls[1].getPosition().x;
      savedBallPositions[1].y = RaceScene.balls[1].getPosition().y;
      savedBallPositions[1].z = RaceScene.balls[1].getPosition().z;
      savedStrokes[1] = players[1].hitCount;
      savedRecords[1] = players[1].scores;
    }
    loadSaveRecord(true);
  }

  /**
   * Rebuilds players and modes from the saved fields. It needs basePlayer, savedPlayer and
   * players[1] to exist, and savedPlayer to be non-null when savedGolfer is 5.
   */
  public final void restoreRound(Graphics graphics) {
    // restoreMode 0 reloads the saved hole through screen 33, which calls initHole with firstRun
    // true. restoreMode 1 goes to finishRound, which moves on past the saved hole.
    gameMode = savedGameMode;
    scoringMode = savedScoringMode;
    holeSet = savedHoleSet;
    playerCount = savedPlayerCount;
    holeIndex = savedHole;
    tee = savedTee;
    if (savedGolfer != 5) {
      basePlayer.name = getText(238 + savedGolfer);
      basePlayer.textureId = 4 + savedGolfer;
      basePlayer.setLevels(clubTable[savedGolfer]);
      basePlayer.human = true;
      basePlayer.initDistances();
      players[0] = basePlayer;
    } else {
      players[0] = savedPlayer;
    }
    players[1].human = savedSecondHuman;
    // The opponent's name, look and levels are rebuilt from savedOpponent, and only its human flag
    // comes from the save.
    players[1].name = getText(238 + savedOpponent);
    players[1].textureId = 4 + savedOpponent;
    players[1].setLevels(clubTable[savedOpponent]);
    players[1].initDistances();
    players[0].hitCount = savedStrokes[0];
    players[1].hitCount = savedStrokes[1];
    players[0].holedOut = savedHoledOutA;
    players[1].holedOut = savedHoledOutB;
    players[0].scores = savedRecords[0];
    players[1].scores = savedRecords[1];
    state = 0;
    loadStep = 0;
    if (restoreMode == 0) {
      nextState = 33;
    } else {
      state = 0;
      nextState = 25;
    }
  }

  /**
   * Sets golfer count, opponent and starting hole for gameMode, then starts the hole load (screen
   * 5). quickStart is set so later starts skip the transition screen.
   */
  public final void startGame(Graphics graphics) {
    quickStart = true;
    switch (gameMode) {
      case 0:
        playerCount = 1;
        if (holeSet != 3) {
          // Holes 9 to 17 start at hole 9. A single-hole set keeps the hole picked on the preview.
          holeIndex = holeSet == 1 ? 9 : 0;
        }
        players[0].canMove = true;
        break;
      case 1:
        playerCount = 2;
        players[1].human = false;
        players[1].name = getText(238 + opponent);
        players[1].textureId = 4 + opponent;
        players[1].setLevels(clubTable[opponent]);
        players[1].initDistances();
        // holeIndex is reset even when holeSet is 3, unlike mode 0, which keeps the chosen
        // hole.
        holeIndex = holeSet == 1 ? 9 : 0;
        players[0].canMove = true;
        break;

      case 2:
        playerCount = 2;
        players[1].human = true;
        players[1].name = getText(238 + opponent);
        players[1].textureId = 4 + opponent;
        players[1].setLevels(clubTable[opponent]);
        players[1].initDistances();
        holeIndex = holeSet == 1 ? 9 : 0;
        break;
      case 3:
        playerCount = 1;
        golferIndex = 5;
        break;
      case 4:
        playerCount = 1;
        holeSet = 2;
        players[0].canMove = true;
        golferIndex = 5;
        // The tour's field is rolled anew each time a tour starts.
        simulateDistribution();
        holeIndex = 0;
        break;
      case 5:
        tee = 0;
        holeIndex = 0;
        lesson = 0;
        playerCount = 1;
        break;
    }
    state = 0;
    loadStep = 0;
    nextState = 5;
  }

  /**
   * Runs after each hole: it ends the round after the set's last hole, or when a scene's
   * resultType is not 0, and otherwise moves to the next hole and loads it. Ending clears the
   * saved round and releases the scene.
   */
  public final void finishRound(Graphics graphics) {
    switch (gameMode) {
      case 0:
      case 1:
      case 2:
        // A round resumed from the main menu may have no scene (another game released it), so
        // the end of a round saved at its last hole releases it only if it is there.
        if (scene == null || scene.resultType == 0) {
          switch (holeSet) {
            case 0:
              // The front nine ends after hole 8, while the back nine and the full round end after
              // hole 17.
              if (holeIndex == 8) {
                state = 0;
                if (scene != null) {
                  scene.release();
                }
                scene = null;
                System.gc();
                nextState = 6;
                hasSavedGame = false;
                return;
              }
              break;
            case 1:
            case 2:
              if (holeIndex == 17) {
                state = 0;
                if (scene != null) {
                  scene.release();
                }
                scene = null;
                System.gc();
                nextState = 6;
                hasSavedGame = false;
                return;
              }
              break;
            case 3:
              // A single hole always goes back to the preview to pick another.
              scene.release();
              scene = null;
              System.gc();
              nextState = 16;
              hasSavedGame = false;
              return;
          }
          holeIndex++;
        } else {
          state = 0;
          scene.release();
          scene = null;
          System.gc();
          nextState = 6;
          hasSavedGame = false;
          return;
        }
        break;
      case 3:
        nextState = 16;
        return;
      case 4:
        if (holeIndex == 17) {
          state = 0;
          scene.release();
          scene = null;
          System.gc();
          nextState = 6;
          return;
        }
        holeIndex++;
        break;
    }
    state = 0;
    loadStep = 0;
    nextState = 5;
  }

  /**
   * Loads a hole one step per frame behind a bar that grows 10 pixels per step. Steps 2, 3, 5, 8
   * and 9 only advance the bar. The old scene is released before the new one is built, the hole
   * data comes before the meshes, and the meshes before initHole. Step 10 starts play on screen 3.
   */
  public final int loadHoleFrame(Graphics graphics, boolean firstRun) {
    graphics.setClip(0, 0, 176, 220);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 176, 220);
    graphics.setFont(fontBoldSmall);
    graphics.setColor(0xFFFFFF);
    graphics.drawString(getText(348), 88, 110, 33);
    graphics.setColor(0);
    graphics.setColor(0xFFFFFF);
    graphics.fillRect(37, 200, 102, 4);
    graphics.setColor(0);
    graphics.fillRect(38, 201, loadStep * 10, 2);
    switch (loadStep++) {
      case 0:
        stopAllMusic();
        releaseTextures();
        if (scene != null) {
          scene.release();
        }
        scene = null;
        System.gc();
        break;
      case 1:
        scene = new RaceScene(playerCount);
        break;
      case 4:
        loadResource("/levels", true);
        byte[] data = getResource(holeIndex, false);
        releaseResource();
        scene.loadHoleData(data);
        System.gc();
        break;
      case 6:
        scene.loadMeshes();
        break;
      case 7:
        scene.initHole(graphics, firstRun);
        break;
      case 10:
        nextState = 3;
        break;
    }
    return 0;
  }

  /**
   * One frame of play: input, then update, then drawing, returning the scene's update result to
   * updateGameScene.
   */
  public final int stepHole(Graphics graphics) {
    scene.handleInput();
    int result = scene.updateFrame();
    scene.render(graphics);
    return result;
  }

  /**
   * Starts vibration pulses: a 5-frame wait, a pulse, a wait of amount frames, a pulse and so on,
   * with amount falling by 5 after each short wait while it is above 5. With 20 the waits run 5,
   * 15, 5, 10, 5, 5.
   */
  public static final void startShake(byte amount) {
    shakeActive = true;
    shakeAmount = amount;
    shakeToggle = true;
    shakeStart = state;
    updateAutoRepeat();
  }

  /**
   * Timing uses state, which counts frames on the current screen.
   */
  public static final void updateAutoRepeat() {
    if (shakeActive && state >= shakeStart + (shakeToggle ? 5 : shakeAmount)) {
      vibrate(100);
      shakeToggle = !shakeToggle;
      if (!shakeToggle && shakeAmount > 5) {
        shakeAmount -= 5;
      }
      shakeStart = state;
    }
  }

  public static final void stopAutoRepeat() {
    shakeActive = false;
  }

  /**
   * Increments the frame counter and hands the frame to the screen chosen by nextState. Play, its
   * results and the end-of-hole wait are handled here directly.
   */
  public final void updateGameScene(Graphics graphics) {
    state++;
    graphics.setColor(0xFFFFFF);
    switch (nextState) {
      case 2:
        paintLoader(graphics);
        break;
      case 3:
        // Back during play opens the pause menu.
        if ((keyPressedMask & 0x1400000) != 0) {
          state = 0;
          nextState = 14;
        } else {
          // stepHole result 10 leaves to the main menu and 11 ends the hole. Any other value keeps
          // the race running.
          switch (stepHole(graphics)) {
            case 10:
              scene.release();
              scene = null;
              System.gc();
              state = 0;
              nextState = 6;
              // Keys are ignored for 5 frames, so the press that ended the hole does not act on
              // the next screen.
              resetInput(5);
              break;
            case 11:
              if (gameMode == 5) {
                scene.release();
                scene = null;
                System.gc();
                // Mode 5 entered from the main menu returns there. Entered through drawTitle, it
                // puts back the round stored by openShop and starts it.
                if (prevGameMode == 5) {
                  nextState = 6;
                } else {
                  returnState = 6;
                  gameMode = prevGameMode;
                  scoringMode = prevScoringMode;
                  holeSet = prevHoleSet;
                  players[0] = prevPlayers[0];
                  players[1] = prevPlayers[1];
                  tee = prevTee;
                  playerCount = prevPlayerCount;
                  holeIndex = prevHole;
                  nextState = 23;
                }
                state = 0;
                resetInput(5);
              } else {
                state = 0;
                nextState = 4;
              }
              break;
          }
        }
        break;
      case 4:
        scene.render(graphics);
        scene.tickAnimators();
        scene.updateDriveState();
        // The end-of-hole view lasts until any key or until the scene's animTick reaches 0.
        if (keyPressedMask != 0 || scene.animTick == 0) {
          keyPressedMask = 0;
          state = 0;
          if (gameMode == 0 && holeSet == 3 || gameMode == 3) {
            nextState = 16;
            menuCursor = 1;
          } else {
            // returnState -1 lets the score card's continue key go on to finishRound.
            returnState = -1;
            nextState = 15;
            stopAllSounds();
            playMusic(0, 1, 100);
          }
        }
        break;
      case 5:
        loadHoleFrame(graphics, false);
        break;
      case 6:
        paintMainMenu(graphics);
        break;
      case 8:
        paintIntroMenu(graphics);
        break;
      case 9:
        paintLoadingBar(graphics);
        break;
      case 10:
        paintOptions(graphics);
        break;
      case 11:
        paintShop(graphics);
        break;
      case 12:
        paintHelp(graphics);
        break;
      case 13:
        paintFontTest(graphics);
        break;
      case 14:
        paintPauseMenu(graphics);
        break;
      case 15:
        // A tour shows the leaderboard instead of the card.
        if (gameMode == 4) {
          paintLeaderboard(graphics);
        } else {
          paintScores(graphics);
        }
        break;
      case 16:
        paintHolePreview(graphics);
        break;
      case 17:
        paintInfo(graphics);
        break;
      case 18:
        paintCareerMenu(graphics);
        break;
      case 21:
        paintDifficulty(graphics);
        break;
      case 23:
        startGame(graphics);
        break;
      case 25:
        finishRound(graphics);
        break;
      case 26:
        paintNameEntry(graphics);
        break;
      case 27:
        paintNameConfirm(graphics);
        break;
      case 28:
        paintLevelSelect(graphics);
        break;
      case 29:
        paintSettings(graphics);
        break;
      case 30:
        paintAwards(graphics);
        break;
      case 31:
        paintLanguageSelect(graphics);
        break;
      case 32:
        paintResetConfirm(graphics);
        break;
      case 33:
        loadHoleFrame(graphics, true);
        break;
      case 34:
        paintHoleStats(graphics);
        break;
      case 35:
        drawTitle(graphics);
        break;
    }
  }

  /**
   * Shows this canvas again and adds the time since pauseStartTime to totalPausedTime when it was
   * paused.
   */
  public final void releaseGameSession() {
    Display.getDisplay(cMIDlet.instance).setCurrent(this);
    if (paused) {
      resumeTime = System.currentTimeMillis();
      totalPausedTime += resumeTime - pauseStartTime;
    }
    paused = false;
  }

  public final void pauseGame() {
    Display.getDisplay(cMIDlet.instance).setCurrent(null);
    hideNotify();
  }

  /**
   * Called when the canvas is hidden. Play switches to the pause menu so that it is shown on
   * return, and the figure and textures are dropped and flagged for showNotify to reload.
   */
  public final void hideNotify() {
    try {
      paused = true;
      if (nextState == 3) {
        state = 0;
        nextState = 14;
      }
      if (figure != null) {
        textureLost = true;
        figure = null;
        releaseTextures();
        System.gc();
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Reloads the figure when it was dropped and reattaches it to the preview model and to both
   * golfers, since they hold the old figure. It then repaints at once if the cheats screen is
   * showing.
   */
  public final void showNotify() {
    try {
      paused = false;
      if (textureLost && figure == null) {
        textureLost = false;
        figure = RaceScene.loadGolferFigure();
        if (playerModel != null) {
          playerModel.applyTexture();
          playerModel.figure = figure;
          playerModel.actionTable = actionTables[0];
        }
        if (scene != null && scene.golfers[0] != null) {
          scene.golfers[0].figure = figure;
          scene.golfers[0].actionTable = actionTables[0];
        }
        if (scene != null && scene.golfers[1] != null) {
          scene.golfers[1].figure = figure;
          scene.golfers[1].actionTable = actionTables[0];
        }
      }
      // Keys held while hidden are cleared, and the pause menu is drawn at once instead of waiting
      // for the next frame.
      resetInput(0);
      if (nextState == 14) {
        updateGameScene(getGraphics());
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Mirrors the GameCanvas key states into keyCurrentMask, setting or clearing one bit per game
   * key. Up is 0x400, down 0x10000, left 0x1000, right 0x4000, fire 0x2000, and game A to D are
   * 0x8000, 0x20000, 0x40000 and 0x80000. Other keys come from the key event callbacks.
   */
  private final void pollKeys() {
    int keys;
    if (((keys = getKeyStates()) & UP_PRESSED) != 0) {
      keyCurrentMask |= 0x400;
    } else {
      keyCurrentMask &= ~0x400;
    }
    if ((keys & DOWN_PRESSED) != 0) {
      keyCurrentMask |= 0x10000;
    } else {
      keyCurrentMask &= ~0x10000;
    }
    if ((keys & LEFT_PRESSED) != 0) {
      keyCurrentMask |= 0x1000;
    } else {
      keyCurrentMask &= ~0x1000;
    }
    if ((keys & RIGHT_PRESSED) != 0) {
      keyCurrentMask |= 0x4000;
    } else {
      keyCurrentMask &= ~0x4000;
    }
    if ((keys & FIRE_PRESSED) != 0) {
      keyCurrentMask |= 0x2000;
    } else {
      keyCurrentMask &= ~0x2000;
    }
    if ((keys & GAME_A_PRESSED) != 0) {
      keyCurrentMask |= 0x8000;
    } else {
      keyCurrentMask &= ~0x8000;
    }
    if ((keys & GAME_B_PRESSED) != 0) {
      keyCurrentMask |= 0x20000;
    } else {
      keyCurrentMask &= ~0x20000;
    }
    if ((keys & GAME_C_PRESSED) != 0) {
      keyCurrentMask |= 0x40000;
    } else {
      keyCurrentMask &= ~0x40000;
    }
    if ((keys & GAME_D_PRESSED) != 0) {
      keyCurrentMask |= 0x80000;
    } else {
      keyCurrentMask &= ~0x80000;
    }
  }

  /**
   * Game loop: measures the frame, polls keys, derives the keys newly pressed, runs one screen
   * frame, flushes it and then waits until 66 ms have passed since the frame began. While paused
   * it only waits.
   */
  public final void run() {
    while (nextState != 1) {
      frameRate = System.currentTimeMillis() - lastFrameTime;
      lastFrameTime = System.currentTimeMillis();
      if (frameRate > 0L) {
        frameRate = 10000L / frameRate;
      }
      if (!paused) {
        resumeTime = System.currentTimeMillis();
        if (inputLockTicks > 0) {
          inputLockTicks--;
        }
        pollKeys();
        int current = keyCurrentMask;
        // A key held over several frames reports pressed only on its first frame.
        keyPressedMask = current & ~keyPrevMask;
        keyPrevMask = current;
        // An exception thrown by a screen is dropped, so the loop goes on with the next frame.
        try {
          updateGameScene(getGraphics());
        } catch (Exception ex) {
        }
        flushGraphics();
        // A release that came before its press was seen kept the press for this frame. Now that
        // the frame has used it, all held bits are cleared.
        if (keyReleasedMask != 0) {
          keyCurrentMask = 0;
        }
        keyReleasedMask = 0;
      }
      try {
        // Busy-waits with sleep(0) to hold about 15 frames per second.
        while (System.currentTimeMillis() - lastFrameTime < 66L) {
          Thread.sleep(0L);
        }
      } catch (Exception ex) {
      }
    }
    // Saves the record before the application is destroyed.
    if (nextState == 1) {
      loadSaveRecord(true);
      cMIDlet.instance.destroyApp(true);
    }
  }

  /**
   * Clears every key mask and ignores key events for lockTicks frames.
   */
  public static final void resetInput(int lockTicks) {
    inputLockTicks = lockTicks;
    keyPrevMask = 0;
    keyPressedMask = 0;
    keyCurrentMask = 0;
    keyReleasedMask = 0;
  }

  public final void keyPressed(int keyCode) {
    if (inputLockTicks > 0) {
      return;
    }
    keyCurrentMask |= keyToMask(keyCode);
    // Only the main menu and pause menu feed the cheat code windows.
    if (nextState == 6 || nextState == 14) {
      pushRecentKey(keyToMask(keyCode));
      checkCheatCode();
      checkCheatReset();
    }
  }

  public final void keyRepeated(int keyCode) {
    if (inputLockTicks > 0) {
      return;
    }
    keyCurrentMask |= keyToMask(keyCode);
  }

  /**
   * A release clears the bit at once only if a frame has already seen the key. Otherwise it is
   * stored, so a quick tap between two frames still counts as a press.
   */
  public final void keyReleased(int keyCode) {
    int mask = keyToMask(keyCode);
    if ((keyPrevMask & mask) != 0) {
      keyCurrentMask &= ~mask;
    } else {
      keyReleasedMask |= mask;
    }
  }

  /**
   * Maps key codes to mask bits. -6 gives 0x200000, which screens accept together with fire
   * (0x202000). -7 gives 0x400000, which screens treat as back together with 0x1000000 from -11
   * (0x1400000). -8 gives 0x800000. Star and pound give the game C and D bits, and num 1, num 3
   * and num 0 give 0x200, 0x800 and 0x100.
   */
  private final int keyToMask(int keyCode) {
    switch (keyCode) {
      case -7:
        return 4194304;
      case -6:
        return 2097152;
      case -11:
        return 16777216;
      case -8:
        return 8388608;
      case KEY_STAR:
        return 262144;
      case KEY_POUND:
        return 524288;
      case KEY_NUM1:
        return 512;
      case KEY_NUM3:
        return 2048;
      case KEY_NUM0:
        return 256;
      default:
        return 0;
    }
  }

  /**
   * Inclusive range: randomRange(0, 3) returns 0, 1, 2 or 3.
   */
  public static final int randomRange(int low, int high) {
    return low + Math.abs(sharedRng.nextInt()) % (high - low + 1);
  }

  /**
   * Soft key labels sit on the bottom line, left-aligned at x 2 (anchor 36, LEFT | BOTTOM) and
   * right-aligned at x 176 (anchor 40, RIGHT | BOTTOM). A null label is not drawn.
   */
  public static final void drawSoftKeys(Graphics graphics, String left, String right) {
    graphics.setFont(fontBoldSmall);
    if (left != null) {
      drawOutlinedText(graphics, 0xFFD477, 0, left, 2, 219, 36);
    }
    if (right != null) {
      drawOutlinedText(graphics, 0xFFD477, 0, right, 176, 219, 40);
    }
  }

  /**
   * Splits text into lines no wider than width in the small bold font and stores them in lines,
   * which the caller sizes, returning the count. The line grows one character at a time and breaks
   * at a newline or when it gets too wide, going back to the last space in the line if there is
   * one.
   */
  public static final int wrapText(String text, int width, String[] lines) {
    int length = text.length();
    int start = 0;
    int offset = 0;
    int lineCount = 0;
    int lastSpace = 0;
    while (start < length) {
      boolean atEnd = false;
      char ch = 0;
      if (start + offset >= length) {
        atEnd = true;
      } else {
        ch = text.charAt(start + offset);
      }
      int pos = start + offset;
      if (!atEnd && fontBoldSmall.stringWidth(text.substring(start, start + offset)) < width && ch != '\n') {
        offset++;
      } else {
        int end = start + offset;
        if (lastSpace > start && !atEnd && ch != '\n') {
          end = lastSpace;
        }
        lines[lineCount++] = text.substring(start, end);
        // This skips the break character when it is a space or '\n'. A word longer than a whole
        // line goes on with the character at the break.
        start = end < length && text.charAt(end) != ' ' && text.charAt(end) != '\n' ? end : end + 1;
        offset = 0;
      }
      if (ch == ' ') {
        lastSpace = pos;
      }
    }
    return lineCount;
  }

  // Writes the save record when save is true, otherwise reads it back.
  public static final void loadSaveRecord(boolean save) {
    RecordStore store = null;
    try {
      // The first record in the store is the one used. It is overwritten if present and added
      // otherwise.
      RecordEnumeration enumeration = (store = RecordStore.openRecordStore(recordStoreName, true))
        .enumerateRecords(null, null, false);
      if (save) {
        int offset = 0;
        // The field order here must match the read branch below byte for byte.
        saveBuffer[offset++] = (byte) (musicOn ? 1 : 0);
        saveBuffer[offset++] = (byte) (sfxOn ? 1 : 0);
        saveBuffer[offset++] = (byte) (vibrateOn ? 1 : 0);
        saveBuffer[offset++] = (byte) (quickStart ? 1 : 0);
        saveBuffer[offset++] = (byte) language;
        for (int index = 0; index < 5; index++) {
          saveBuffer[offset++] = (byte) (golferLocked[index] ? 1 : 0);
        }
        for (int index = 0; index < 3; index++) {
          saveBuffer[offset++] = (byte) (tourLocked[index] ? 1 : 0);
        }
        if (savedPlayer != null) {
          saveBuffer[offset++] = 1;
          char[] chars = savedPlayer.name.toCharArray();
          for (int index = 0; index < 8; index++) {
            if (index < chars.length) {
              saveBuffer[offset++] = (byte) chars[index];
            } else {
              saveBuffer[offset++] = 0;
            }
          }
          for (int index = 0; index < 4; index++) {
            saveBuffer[offset++] = (byte) savedPlayer.levels[index];
          }
          for (int index = 0; index < 16; index++) {
            saveBuffer[offset++] = (byte) (savedPlayer.awards[index] ? 1 : 0);
          }
          // The money is stored in three bytes, so only its low 24 bits survive a save. Any value
          // of 16777216 or more comes back wrapped.
          saveBuffer[offset++] = (byte) savedPlayer.money;
          saveBuffer[offset++] = (byte) (savedPlayer.money >> 8);
          saveBuffer[offset++] = (byte) (savedPlayer.money >> 16);
          saveBuffer[offset++] = (byte) savedPlayer.textureId;
          // Statistics 0 to 7 take two bytes each, little-endian, and statistic 8, the prize
          // total, takes four.
          for (int index = 0; index < 9; index++) {
            saveBuffer[offset++] = (byte) savedPlayer.statistics[index];
            saveBuffer[offset++] = (byte) (savedPlayer.statistics[index] >> 8);
            if (index == 8) {
              saveBuffer[offset++] = (byte) (savedPlayer.statistics[index] >> 16);
              saveBuffer[offset++] = (byte) (savedPlayer.statistics[index] >> 24);
            }
          }
          for (int index = 0; index < 18; index++) {
            saveBuffer[offset++] = (byte) savedPlayer.bestResults[index];
          }
          saveBuffer[offset++] = (byte) savedPlayer.careerRank;
          saveBuffer[offset++] = (byte) savedPlayer.careerRound;
          saveBuffer[offset++] = (byte) (savedPlayer.careerStarted ? 1 : 0);
          saveBuffer[offset++] = (byte) (savedPlayer.canMove ? 1 : 0);
          saveBuffer[offset++] = (byte) (savedPlayer.careerFinished ? 1 : 0);
          saveBuffer[offset++] = (byte) (savedPlayer.bonusTaken ? 1 : 0);
          saveBuffer[offset++] = (byte) (savedPlayer.bonusReady ? 1 : 0);
          saveBuffer[offset++] = (byte) savedPlayer.streak;
          saveBuffer[offset++] = (byte) savedPlayer.bestStreak;
          saveBuffer[offset++] = (byte) savedPlayer.wins;
          saveBuffer[offset++] = (byte) savedPlayer.losses;
          saveBuffer[offset++] = (byte) (savedPlayer.champion ? 1 : 0);
          saveBuffer[offset++] = (byte) savedPlayer.titles;
          saveBuffer[offset++] = (byte) (savedPlayer.retired ? 1 : 0);
        } else {
          saveBuffer[offset++] = 0;
          // Without a saved player the 86 player bytes are skipped, not written: 8 name, 4 levels,
          // 16 awards, 3 money, 1 texture, 20 statistics, 18 best results and 16 career bytes. Any
          // field added to the player block must change this count and the matching skip on read.
          offset += 86;
        }
        saveBuffer[offset++] = (byte) (hasSavedGame ? 1 : 0);
        if (hasSavedGame) {
          saveBuffer[offset++] = (byte) restoreMode;
          saveBuffer[offset++] = (byte) savedGameMode;
          saveBuffer[offset++] = (byte) savedScoringMode;
          saveBuffer[offset++] = (byte) savedHoleSet;
          saveBuffer[offset++] = (byte) savedPlayerCount;
          saveBuffer[offset++] = (byte) savedHole;
          saveBuffer[offset++] = (byte) savedTee;
          saveBuffer[offset++] = (byte) savedSceneOpponent;
          saveBuffer[offset++] = (byte) savedGolfer;
          saveBuffer[offset++] = (byte) (savedSecondHuman ? 1 : 0);
          saveBuffer[offset++] = (byte) savedOpponent;
          // Ball coordinates are stored as 16-bit little-endian values. The read casts them back
          // to short, so -5 written as bytes FB and FF reads back as -5.
          for (int index = 0; index < 2; index++) {
            saveBuffer[offset++] = (byte) (savedBallPositions[index].x & 0xFF);
            saveBuffer[offset++] = (byte) ((short) savedBallPositions[index].x >> 8);
            saveBuffer[offset++] = (byte) (savedBallPositions[index].y & 0xFF);
            saveBuffer[offset++] = (byte) ((short) savedBallPositions[index].y >> 8);
            saveBuffer[offset++] = (byte) (savedBallPositions[index].z & 0xFF);
            saveBuffer[offset++] = (byte) ((short) savedBallPositions[index].z >> 8);
            saveBuffer[offset++] = (byte) savedStrokes[index];
            for (int hole = 0; hole < 18; hole++) {
              saveBuffer[offset++] = (byte) savedRecords[index][hole];
            }
          }
          // Tour rounds also store the level and the whole simulated field, so a resumed tour
          // keeps the same rivals.
          if (savedGameMode == 4) {
            saveBuffer[offset++] = (byte) skillLevel;
            for (int group = 0; group < 5; group++) {
              for (int hole = 0; hole < 18; hole++) {
                saveBuffer[offset++] = (byte) handicapTable[group][hole];
              }
            }
            for (int group = 0; group < 5; group++) {
              saveBuffer[offset++] = (byte) handicapExtra[group];
            }
          }
        }
        if (enumeration.hasNextElement()) {
          store.setRecord(enumeration.nextRecordId(), saveBuffer, 0, saveBuffer.length);
        } else {
          store.addRecord(saveBuffer, 0, saveBuffer.length);
        }
      } else {
        try {
          // A store with no record throws InvalidRecordIDException here, and every value keeps its
          // current setting.
          byte[] record = store.getRecord(enumeration.nextRecordId());
          int offset = 0;
          musicOn = record[offset++] != 0;
          sfxOn = record[offset++] != 0;
          vibrateOn = record[offset++] != 0;
          quickStart = record[offset++] != 0;
          // This is read as a signed byte with no range check. It later indexes resources through
          // loadSprites (language * 2).
          language = record[offset++];
          for (int index = 0; index < 5; index++) {
            golferLocked[index] = record[offset++] != 0;
          }
          for (int index = 0; index < 3; index++) {
            tourLocked[index] = record[offset++] != 0;
          }
          if (record[offset++] == 1) {
            String name = "";
            for (int index = 0; index < 8; index++) {
              char ch;
              // Zero bytes pad the name to 8 and are skipped.
              if ((ch = (char) record[offset++]) != '\0') {
                name = name + ch;
              }
            }
            savedPlayer = new Fighter(true, name);
            for (int index = 0; index < 4; index++) {
              savedPlayer.levels[index] = record[offset++];
            }
            savedPlayer.initDistances();
            for (int index = 0; index < 16; index++) {
              savedPlayer.awards[index] = record[offset++] != 0;
            }
            // Bytes are masked with 0xFF where the value is unsigned. Levels, best results and the
            // career counts are read as signed bytes.
            savedPlayer.money = record[offset++] & 0xFF;
            savedPlayer.money = savedPlayer.money | (record[offset++] & 0xFF) << 8;
            savedPlayer.money = savedPlayer.money | (record[offset++] & 0xFF) << 16;
            savedPlayer.textureId = record[offset++] & 0xFF;
            for (int index = 0; index < 9; index++) {
              savedPlayer.statistics[index] = record[offset++] & 0xFF;
              savedPlayer.statistics[index] = savedPlayer.statistics[index] | (record[offset++] & 0xFF) << 8;
              if (index == 8) {
                savedPlayer.statistics[index] = savedPlayer.statistics[index] | (record[offset++] & 0xFF) << 16;
                savedPlayer.statistics[index] = savedPlayer.statistics[index] | (record[offset++] & 0xFF) << 24;
              }
            }
            for (int index = 0; index < 18; index++) {
              savedPlayer.bestResults[index] = record[offset++];
            }
            savedPlayer.careerRank = record[offset++];
            savedPlayer.careerRound = record[offset++];
            savedPlayer.careerStarted = record[offset++] == 1;
            savedPlayer.canMove = record[offset++] == 1;
            savedPlayer.careerFinished = record[offset++] == 1;
            savedPlayer.bonusTaken = record[offset++] == 1;
            savedPlayer.bonusReady = record[offset++] == 1;
            savedPlayer.streak = record[offset++];
            savedPlayer.bestStreak = record[offset++];
            savedPlayer.wins = record[offset++];
            savedPlayer.losses = record[offset++];
            savedPlayer.champion = record[offset++] == 1;
            savedPlayer.titles = record[offset++];
            savedPlayer.retired = record[offset++] == 1;
          } else {
            offset += 86;
          }
          hasSavedGame = record[offset++] == 1;
          if (hasSavedGame) {
            restoreMode = record[offset++];
            savedGameMode = record[offset++];
            savedScoringMode = record[offset++];
            savedHoleSet = record[offset++];
            savedPlayerCount = record[offset++];
            savedHole = record[offset++];
            savedTee = record[offset++];
            savedSceneOpponent = record[offset++];
            savedGolfer = record[offset++];
            savedSecondHuman = record[offset++] == 1;
            savedOpponent = record[offset++];
            for (int index = 0; index < 2; index++) {
              savedBallPositions[index].x = record[offset++] & 0xFF;
              savedBallPositions[index].x = (short) (savedBallPositions[index].x | (record[offset++] & 0xFF) << 8);
              savedBallPositions[index].y = record[offset++] & 0xFF;
              savedBallPositions[index].y = (short) (savedBallPositions[index].y | (record[offset++] & 0xFF) << 8);
              savedBallPositions[index].z = record[offset++] & 0xFF;
              savedBallPositions[index].z = (short) (savedBallPositions[index].z | (record[offset++] & 0xFF) << 8);
              savedStrokes[index] = record[offset++];
              for (int hole = 0; hole < 18; hole++) {
                savedRecords[index][hole] = record[offset++];
              }
            }
            if (savedGameMode == 4) {
              skillLevel = record[offset++];
              for (int group = 0; group < 5; group++) {
                for (int hole = 0; hole < 18; hole++) {
                  handicapTable[group][hole] = record[offset++];
                }
              }
              for (int group = 0; group < 5; group++) {
                handicapExtra[group] = record[offset++];
              }
            }
          }
        } catch (InvalidRecordIDException ex) {
          enumeration.reset();
        }
      }
    } catch (Exception ex) {
    }
    // Closing is in its own try, so it happens even after a failure while reading or writing.
    try {
      if (store != null) {
        store.closeRecordStore();
      }
    } catch (Exception ex) {
    }
    System.gc();
  }

  /**
   * Name entry in two stages. Stage 0 picks one of three looks with up and down, swapping the
   * preview texture. Stage 1 edits the name through updateNameInput, and accept with at least 3
   * letters goes to the confirm screen.
   */
  public final void paintNameEntry(Graphics graphics) {
    // titleFrame cycles 0..3 and makes the cursor arrows bob every two frames.
    titleFrame++;
    titleFrame &= 3;
    graphics.setClip(0, 0, 176, 220);
    graphics.drawImage(backgroundImage, 0, 0, 20);
    fillRectRGB(graphics, 0, 0, 176, 19, 2030043136);
    graphics.setFont(fontBoldSmall);
    drawOutlinedText(graphics, -10404, 0, getText(20), 88, 1, 17);
    int row = 0;
    int rowY = 31;
    while (row < 3) {
      int lineY = rowY + 32;
      // The selected row's bar grows toward 62 and the others shrink back toward 41, 7 pixels per
      // frame.
      if (row == titleCursor && editStage == 0) {
        if (titleBarWidths[row] < 62) {
          titleBarWidths[row] += 7;
        }
        fillRectRGB(graphics, 0, rowY + 1, titleBarWidths[row], 32, 2030043136);
        spriteSheet.drawGroup(graphics, 43 + row, titleBarWidths[row] - 32, rowY + 1, 0, 0, 0);
        graphics.setColor(-10404);
        graphics.drawLine(0, lineY, titleBarWidths[row] - 1, lineY);
        spriteSheet.drawGroup(graphics, 42, titleBarWidths[row], lineY, 3, 0, 0);
      } else {
        if (titleBarWidths[row] > 41) {
          titleBarWidths[row] -= 7;
        }
        spriteSheet.drawGroup(graphics, 43 + row, titleBarWidths[row] - 32, rowY + 1, 0, 0, 0);
        spriteSheet.drawGroup(graphics, 42, titleBarWidths[row], lineY, 3, 0, 0);
        graphics.setColor(-10404);
        graphics.drawLine(0, lineY, titleBarWidths[row] - 1, lineY);
        fillRectRGB(graphics, 0, rowY + 1, titleBarWidths[row], 32, 2030043136);
      }
      row++;
      rowY += 45;
    }
    if (editStage == 0) {
      if ((keyPressedMask & 0x400) != 0) {
        // The old texture is released before the new one is set, so only one is held.
        releaseTextures();
        titleCursor--;
        if (titleCursor < 0) {
          titleCursor = 2;
        }
        figure.setTexture(TextureLoader.getTexture(1, titleCursor + 1, true));
        System.gc();
      } else if ((keyPressedMask & 0x10000) != 0) {
        releaseTextures();
        titleCursor++;
        if (titleCursor >= 3) {
          titleCursor = 0;
        }
        figure.setTexture(TextureLoader.getTexture(1, titleCursor + 1, true));
        System.gc();
      }
    } else if (keyPressedMask != 0) {
      updateNameInput();
    }
    if (editStage > 0) {
      fillRectRGB(graphics, 0, 167, 176, 34, 1342177280);
    }
    graphics.setColor(-10404);
    graphics.drawLine(1, 168, 176, 168);
    spriteSheet.drawGroup(graphics, 42, 1, 168, 0, 0, 0);
    drawOutlinedText(graphics, -10404, 0, getText(14) + ":", 12, 177, 20);
    int nameX = 12 + fontBoldSmall.stringWidth(getText(14) + ":") + 1 + 2;
    if (nameEdited || editStage > 0) {
      drawOutlinedText(graphics, 0xFFFFFF, 0, nameString, nameX, 177, 20);
    }
    if (editStage > 0) {
      int cursorX = nameX - 154;
      if (nameString.length() > 1) {
        cursorX += fontBoldSmall.stringWidth(nameString.substring(0, nameString.length() - 1));
      }
      int arrowX = cursorX + (fontBoldSmall.stringWidth("" + nameChars[nameLength - 1]) - 7 >> 1);
      spriteSheet.drawGroup(graphics, 38, arrowX, -13 - (titleFrame < 2 ? 1 : 0), 0, 0, 0);
      spriteSheet.drawGroup(graphics, 40, arrowX, -21 + (titleFrame < 2 ? 1 : 0), 0, 0, 0);
    }
    if (editStage == 0) {
      fillRectRGB(graphics, 0, 167, 176, 34, 1342177280);
    }
    // Same camera as drawModel but orbiting: modelAngle grows by 64 each frame, so one turn of
    // 4096 units takes 64 frames, about 4.2 seconds.
    int cos = Util3D.cos(modelAngle);
    int sin = Util3D.sin(modelAngle);
    int cx = (-50 * cos + 520 * sin) >> 12;
    int cy = (-50 * sin - 520 * cos) >> 12;
    worldRotation.m03 = 0;
    worldRotation.m13 = 0;
    worldRotation.m23 = 0;
    rollRotation.m03 = 0;
    rollRotation.m13 = 0;
    rollRotation.m23 = 0;
    worldRotation.rotationX(1024);
    rollRotation.rotationZ(-modelAngle);
    worldRotation.mul(rollRotation);
    viewTransform.m00 = worldRotation.m00;
    viewTransform.m01 = worldRotation.m01;
    viewTransform.m02 = worldRotation.m02;
    viewTransform.m03 = -(worldRotation.m00 * cx + worldRotation.m01 * cy + worldRotation.m02 * 68 >> 12);
    viewTransform.m10 = worldRotation.m10;
    viewTransform.m11 = worldRotation.m11;
    viewTransform.m12 = worldRotation.m12;
    viewTransform.m13 = -(worldRotation.m10 * cx + worldRotation.m11 * cy + worldRotation.m12 * 68 >> 12);
    viewTransform.m20 = worldRotation.m20;
    viewTransform.m21 = worldRotation.m21;
    viewTransform.m22 = worldRotation.m22;
    viewTransform.m23 = -(worldRotation.m20 * cx + worldRotation.m21 * cy + worldRotation.m22 * 68 >> 12);
    graphics3d.bind(graphics);
    figureLayout.setCenter(88, 110);
    setPerspectiveDistance(300);
    effect3d.setLight(RaceScene.sideLight);
    effect3d.setTransparency(false);
    playerModel.draw(viewTransform);
    graphics3d.flush();
    graphics3d.release(graphics);
    // Steps the model's animation one frame.
    playerModel.advance(true);
    modelAngle += 64;
    modelAngle &= 0xFFF;
    if (editStage == 0) {
      drawSoftKeys(graphics, getText(88), getText(86));
    } else {
      drawSoftKeys(graphics, nameLength < 3 ? null : getText(88), getText(86));
    }
    // Back leaves edit mode first, and from stage 0 returns to the main menu with the preview
    // texture put back.
    if ((keyPressedMask & 0x1400000) != 0) {
      if (editStage > 0) {
        editStage = 0;
      } else {
        releaseTextures();
        playerModel.applyTexture();
        state = 0;
        nextState = 6;
      }
    }
    if (editStage == 0) {
      if ((keyPressedMask & 0x202000) != 0) {
        editStage = 1;
      }
    } else if ((keyPressedMask & 0x200000) != 0 && nameLength >= 3) {
      state = 0;
      nextState = 27;
    }
  }

  /**
   * Edits the last letter. Left or 0x800000 removes a letter but keeps at least one, right appends
   * an 'A' up to 8 letters, and up and down step the letter through ' ' to '`', wrapping at both
   * ends. The name is rebuilt each time with its first letter upper case and the rest lower case,
   * so J, O, E gives "Joe".
   */
  private final void updateNameInput() {
    if ((keyPressedMask & 0x801000) != 0) {
      if (nameLength > 1) {
        nameLength--;
      }
    } else if ((keyPressedMask & 0x4000) != 0) {
      nameEdited = true;
      if (nameLength < 8) {
        nameChars[nameLength++] = 'A';
      }
    } else if ((keyPressedMask & 0x400) != 0) {
      nameEdited = true;
      char ch;
      if ((ch = (char) (nameChars[nameLength - 1] - 1)) < ' ') {
        ch = '`';
      }
      nameChars[nameLength - 1] = ch;
    } else if ((keyPressedMask & 0x10000) != 0) {
      nameEdited = true;
      char ch;
      if ((ch = (char) (nameChars[nameLength - 1] + 1)) > '`') {
        ch = ' ';
      }
      nameChars[nameLength - 1] = ch;
    }
    nameString = "";
    for (int index = 0; index < nameLength; index++) {
      nameString = nameString
        + (index > 0 ? Character.toLowerCase(nameChars[index]) : Character.toUpperCase(nameChars[index]));
    }
  }

  /**
   * Accept creates the career golfer from the name, with look titleCursor + 1, and opens the
   * career menu. Back returns to name editing.
   */
  public final void paintNameConfirm(Graphics graphics) {
    if (state == 1) {
      graphics.setClip(0, 0, 176, 220);
      graphics.drawImage(backgroundImage, 0, 0, 20);
      graphics.setFont(fontBoldSmall);
      for (int index = 0; index < 5; index++) {
        drawOutlinedText(graphics, 0xFFFFFF, 0, getText(23 + index), 88, 35 + index * 15, 17);
      }
      drawSoftKeys(graphics, getText(83), getText(84));
    }
    if ((keyPressedMask & 0x1400000) != 0) {
      state = 0;
      editStage = 1;
      nextState = 26;
      return;
    }
    if ((keyPressedMask & 0x200000) != 0) {
      savedPlayer = new Fighter(true, nameString);
      savedPlayer.textureId = titleCursor + 1;
      savedPlayer.initDistances();
      state = 0;
      nextState = 18;
    }
  }

  /**
   * Two particular long names are replaced by shorter forms when they are wider than limit pixels.
   * Any other name comes back unchanged.
   */
  public final String shortenName(String text, int limit) {
    if (text.compareTo("Montgomery") == 0) {
      if (fontPlainSmall.stringWidth(text) > limit) {
        return "Mont.";
      }
      return text;
    }
    if (text.compareTo("Vijay Singh") == 0) {
      if (fontPlainSmall.stringWidth(text) > limit) {
        return "Singh";
      }
      return text;
    }
    return text;
  }

  /**
   * Creates and realizes a MIDI player for one entry of the music pack. The load replaces any open
   * resource pack, so it must not come between another loadResource and that pack's getResource
   * calls.
   */
  public static final void playMusicTrack(int track) {
    if (track < 0 || track > 4) {
      return;
    }
    if (musicPlayers == null) {
      musicPlayers = new Player[4];
    }
    loadResource("/musics", true);
    byte[] data = getResource(track, false);
    releaseResource();
    try {
      musicPlayers[track] = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
      musicPlayers[track].realize();
    } catch (Exception ex) {
    }
    System.gc();
  }

  /**
   * Sounds 1, 5, 7, 11 and 14 stay prefetched when other sounds are stopped.
   */
  private static final boolean staysPrefetched(int sound) {
    if (sound == 1 || sound == 7 || sound == 5 || sound == 11 || sound == 14) {
      return true;
    }
    return false;
  }

  /**
   * Loads the sound pack: entries 0 to 14 become players in the format soundTypes gives, and
   * entries 15 to 22 fill the physics, spin and shot tables of other classes. A failure while
   * creating players stops the remaining players, but the tables still load.
   */
  public final void loadSounds() {
    byte[] data;
    loadResource("/sounds", true);
    try {
      if (soundPlayers == null) {
        soundPlayers = new Player[15];
      }
      for (int index = 0; index < 15; index++) {
        ByteArrayInputStream stream = new ByteArrayInputStream(getResource(index, false));
        switch (soundTypes[index]) {
          case 1:
            soundPlayers[index] = Manager.createPlayer(stream, "audio/x-wav");
            break;
          case 2:
            soundPlayers[index] = Manager.createPlayer(stream, "audio/amr");
            break;
          default:
            soundPlayers[index] = Manager.createPlayer(stream, "audio/midi");
            break;
        }
        soundPlayers[index].realize();
        if (staysPrefetched(index)) {
          soundPlayers[index].prefetch();
        }
      }
    } catch (Exception ex) {
    }
    RaceScene.sinTable = getResource(15, false);
    PhysicsBody.surfaceBounce = getResource(16, false);
    PhysicsBody.surfaceFriction = getResource(17, false);
    PhysicsBody.surfaceDamping = getResource(18, false);
    PhysicsBody.surfaceStrength = getResource(19, false);
    Fighter.spinTable = getResource(20, false);
    Fighter.enabledFlags = getResource(21, false);
    // Entry 22 holds 90 little-endian shorts of power values followed by 90 of range values, 360
    // bytes in all.
    data = getResource(22, false);
    int offset = 0;
    Fighter.powerTable = new short[90];
    for (int index = 0; index < 90; index++) {
      Fighter.powerTable[index] = (short) ((data[offset] & 0xFF) + ((data[offset + 1] & 0xFF) << 8));
      offset += 2;
    }
    Fighter.rangeTable = new short[90];
    for (int index = 0; index < 90; index++) {
      Fighter.rangeTable[index] = (short) ((data[offset] & 0xFF) + ((data[offset + 1] & 0xFF) << 8));
      offset += 2;
    }
    System.gc();
    releaseResource();
  }

  /**
   * Starts music track 0..3, creating its player on first use, once every other track and all
   * sounds are stopped. Nothing plays unless sfxOn is set.
   */
  public static final void playMusic(int track, int loops, int priority) {
    if (sfxOn && track >= 0 && track < 4) {
      if (musicPlayers == null || musicPlayers[track] == null) {
        playMusicTrack(track);
      }
      try {
        for (int index = 0; index < 4; index++) {
          if (musicPlayers[index] != null && index != track) {
            // The sounds that staysPrefetched names stay
            // prefetched so they start without delay.
            if (musicPlayers[index].getState() == Player.STARTED) {
              musicPlayers[index].stop();
            }
            if (musicPlayers[index].getState() == Player.PREFETCHED) {
              musicPlayers[index].deallocate();
            }
          }
        }
        for (int index = 0; index < 15; index++) {
          if (soundPlayers[index] != null) {
            if (soundPlayers[index].getState() == Player.STARTED) {
              soundPlayers[index].stop();
            }
            if (soundPlayers[index].getState() == Player.PREFETCHED && !staysPrefetched(index)) {
              soundPlayers[index].deallocate();
            }
          }
        }
        musicPlayers[track].setLoopCount(loops);
        musicPlayers[track].start();
      } catch (Exception ex) {
      }
    }
  }

  /**
   * Starts a sound unless another sound is running at a priority at least as high. Starting it
   * stops the running one and frees prefetched players outside the staysPrefetched set. Nothing
   * plays unless musicOn is set.
   */
  public static final void playSoundEffect(int sound, int loops, int volume, int newPriority) {
    if (!musicOn || sound < 0 || sound >= 15 || soundPlayers[sound] == null) {
      return;
    }
    try {
      for (int index = 0; index < 15; index++) {
        if (soundPlayers[index] != null) {
          if (soundPlayers[index].getState() == Player.STARTED) {
            // currentSoundPriority stays set after a sound ends, but it is only checked while some
            // player is still running.
            if (currentSoundPriority >= newPriority) {
              return;
            }
            soundPlayers[index].stop();
          }
          if (soundPlayers[index].getState() == Player.PREFETCHED && !staysPrefetched(index)) {
            soundPlayers[index].deallocate();
          }
        }
      }
      currentSoundPriority = newPriority;
      soundPlayers[sound].start();
    } catch (Exception ex) {
    }
  }

  public static final void stopAllMusic() {
    try {
      if (musicPlayers != null) {
        for (int index = 0; index < 4; index++) {
          if (musicPlayers[index] != null) {
            if (musicPlayers[index].getState() == Player.STARTED) {
              musicPlayers[index].stop();
            }
            if (musicPlayers[index].getState() == Player.PREFETCHED) {
              musicPlayers[index].deallocate();
            }
          }
        }
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Stops music and sounds and frees prefetched sound players, keeping the staysPrefetched ones
   * ready.
   */
  public static final void stopAllSounds() {
    try {
      stopAllMusic();
      if (soundPlayers != null) {
        for (int index = 0; index < 15; index++) {
          if (soundPlayers[index] != null) {
            if (soundPlayers[index].getState() == Player.STARTED) {
              soundPlayers[index].stop();
            }
            if (soundPlayers[index].getState() == Player.PREFETCHED && !staysPrefetched(index)) {
              soundPlayers[index].deallocate();
            }
          }
        }
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Vibrates only when vibration is turned on in the options.
   */
  public static final void vibrate(int duration) {
    if (vibrateOn) {
      Display.getDisplay(cMIDlet.instance).vibrate(duration);
    }
  }

  /**
   * First-run language choice from texts 60 to 64. Accept reloads the text in that language and
   * goes to the intro menu.
   */
  public final void paintLanguageSelect(Graphics graphics) {
    try {
      if (state == 1) {
        showModel = false;
        menuAnimating = false;
        subMenu = 0;
        menuCursor = 0;
        titleText = getText(59);
        menuItems = new String[5];
        menuEnabled = new boolean[5];
        for (int index = 0; index < 5; index++) {
          menuItems[index] = getText(60 + index);
          menuEnabled[index] = true;
        }
        menuY = 55;
        paintMenu(graphics);
      }
    } catch (Exception ex) {
    }
    try {
      if ((keyPressedMask & 0x202000) != 0) {
        playSoundEffect(8, 1, 100, 1);
        language = menuCursor;
        loadSprites();
        state = 0;
        nextState = 8;
      } else {
        paintMenuFrame(graphics);
        drawSoftKeys(graphics, getText(88), null);
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Reset confirmation. Accept deletes the career golfer and the saved round, restores the
   * first-run locks, saves, and returns to the main menu.
   */
  public final void paintResetConfirm(Graphics graphics) {
    if (state == 1) {
      graphics.setClip(0, 0, 176, 220);
      graphics.drawImage(backgroundImage, 0, 0, 20);
      graphics.setFont(fontBoldSmall);
      for (int index = 0; index < 5; index++) {
        drawOutlinedText(graphics, 0xFFFFFF, 0, getText(262 + index), 88, 25 + index * 15, 17);
      }
      drawSoftKeys(graphics, getText(83), getText(84));
    }
    if ((keyPressedMask & 0x1400000) != 0) {
      state = 0;
      nextState = 10;
      return;
    }
    if ((keyPressedMask & 0x202000) != 0) {
      savedPlayer = null;
      golferLocked[0] = false;
      for (int index = 1; index < 5; index++) {
        golferLocked[index] = true;
      }
      tourLocked[0] = false;
      tourLocked[1] = true;
      tourLocked[2] = true;
      state = 0;
      hasSavedGame = false;
      loadSaveRecord(true);
      menuCursor = 1;
      nextState = 6;
    }
  }

  /**
   * Opens a resource pack: a 2-byte little-endian count, count 4-byte little-endian offsets, then
   * the data. Entry i spans offsets i to i + 1, so count - 1 entries can be read. keep loads them
   * all now, and otherwise getResource reads each one from the stream when asked.
   */
  public static final boolean loadResource(String name, boolean keep) {
    releaseResource();
    resourceName = name;
    try {
      System.gc();
      // "a".getClass() is String's class, used only to look up the absolute resource path in the
      // jar.
      InputStream input = "a".getClass().getResourceAsStream(name);
      System.gc();
      resourceCount = input.read() & 0xFF;
      resourceCount += (input.read() & 0xFF) << 8;
      resourceOffsets = new int[resourceCount];
      for (int index = 0; index < resourceCount; index++) {
        resourceOffsets[index] = input.read() & 0xFF;
        resourceOffsets[index] += (input.read() & 0xFF) << 8;
        resourceOffsets[index] += (input.read() & 0xFF) << 16;
        resourceOffsets[index] += (input.read() & 0xFF) << 24;
      }
      if (keep) {
        resourceData = new byte[resourceCount][];
        // Entries are read in order because they sit back to back after the header. Empty entries
        // stay null.
        for (int index = 0; index < resourceCount - 1; index++) {
          int size;
          if ((size = resourceOffsets[index + 1] - resourceOffsets[index]) > 0) {
            resourceData[index] = new byte[size];
            new DataInputStream(input).readFully(resourceData[index]);
          }
        }
      }
      input.close();
      System.gc();
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  public static final void releaseResource() {
    resourceName = null;
    resourceOffsets = null;
    resourceData = null;
    resourceCount = 0;
    System.gc();
  }

  /**
   * Frees one cached entry. Out-of-range indexes are ignored.
   */
  public static final void discardResource(int index) {
    if (index < 0 || index >= resourceCount - 1 || resourceData == null) {
      return;
    }
    resourceData[index] = null;
  }

  /**
   * Returns entry index from the cache, copied when copy is set, or read from the pack when
   * nothing was cached. An empty or out-of-range entry returns null.
   */
  public static final byte[] getResource(int index, boolean copy) {
    if (index < 0 || index >= resourceCount - 1) {
      return null;
    }
    int size;
    if ((size = resourceOffsets[index + 1] - resourceOffsets[index]) == 0) {
      return null;
    }
    if (resourceData != null) {
      if (copy) {
        byte[] copied = new byte[size];
        System.arraycopy(resourceData[index], 0, copied, 0, size);
        return copied;
      }
      return resourceData[index];
    }
    byte[] data = null;
    try {
      InputStream input;
      (input = "a".getClass().getResourceAsStream(resourceName)).skip(2 + 4 * resourceCount + resourceOffsets[index]);
      data = new byte[size];
      new DataInputStream(input).readFully(data);
      input.close();
    } catch (Exception ex) {
    }
    System.gc();
    return data;
  }

  /**
   * With index data, the table is a 2-byte count followed by that many little-endian shorts.
   * Without it, the index is built by scanning the data for zero terminators.
   */
  public static final void setSpriteData(int index, byte[] data, byte[] indexData) {
    spriteData[index] = data;
    if (indexData != null) {
      int count = (indexData[0] & 0xFF) | ((indexData[1] & 0xFF) << 8);
      spriteIndex[index] = new short[count];
      for (int entry = 0; entry < count; entry++) {
        spriteIndex[index][entry] = (short) ((indexData[entry * 2 + 2] & 0xFF) + ((indexData[entry * 2 + 3] & 0xFF) << 8));
      }
    } else {
      buildSpriteIndex(index);
    }
  }

  public static final void clearSpriteData(int index) {
    spriteIndex[index] = null;
    spriteData[index] = null;
    System.gc();
  }

  /**
   * Each index entry is the position just past a zero byte. For "Hi\0Yes\0" the zeros sit at 2 and
   * 6, so the entries are 3 and 7.
   */
  public static final void buildSpriteIndex(int index) {
    int count = 0;
    for (int i2 = 0; i2 < spriteData[index].length; i2++) {
      if (spriteData[index][i2] == 0) {
        count++;
      }
    }
    spriteIndex[index] = new short[count];
    int entry = 0;
    for (int i3 = 0; i3 < spriteData[index].length; i3++) {
      if (spriteData[index][i3] == 0) {
        spriteIndex[index][entry++] = (short) (i3 + 1);
      }
    }
  }

  /**
   * String index runs from the previous entry, or 0 for the first, up to just before the
   * terminator. With entries 3 and 7, getText(0) is 2 bytes at 0 ("Hi") and getText(1) is 3 bytes
   * at 3 ("Yes").
   */
  public static final String getText(int index) {
    int start = index == 0 ? 0 : (spriteIndex[0][index - 1] & 0xFFFF);
    int length;
    if ((length = (spriteIndex[0][index] & 0xFFFF) - start - 1) == 0) {
      return "";
    }
    return new String(spriteData[0], start, length);
  }

  /**
   * Draws the text four times, shifted one pixel in each direction in the outline colour, and then
   * once in the main colour on top.
   */
  public static final void drawOutlinedText(Graphics graphics, int color, int outlineColor, String text, int x, int y, int anchor) {
    graphics.setColor(outlineColor);
    graphics.drawString(text, x - 1, y, anchor);
    graphics.drawString(text, x + 1, y, anchor);
    graphics.drawString(text, x, y - 1, anchor);
    graphics.drawString(text, x, y + 1, anchor);
    graphics.setColor(color);
    graphics.drawString(text, x, y, anchor);
  }

  public static final void setPerspectiveDistance(int distance) {
    if (lastPerspective == distance) {
      return;
    }
    lastPerspective = distance;
    // Near and far planes 50 and 32767 are the same bounds that projectPoint uses to reject
    // points.
    figureLayout.setPerspective(50, 32767, lastPerspective);
    double angle;
    // The angle is in 4096-per-full-turn units, matching Util3D. So 300 is about 13.2 degrees, and
    // cos/sin of it is about 4.27.
    double sin = Math.sin(angle = lastPerspective * Math.PI / 4096.0);
    double cos = Math.cos(angle);
    double ratioA = cos / sin;
    // 0.8 equals 176 / 220, the screen width over its height. At distance 300, ratioA is about
    // 4.27 and ratioB about 5.34, giving scaleY near 139850 and scaleX near 174810 in 1/32768
    // units.
    double ratioB = ratioA / 0.8;
    double normA = Math.sqrt(1.0 + ratioB * ratioB);
    double normB = Math.sqrt(1.0 + ratioA * ratioA);
    scaleX = (int) (ratioB * 32768.0);
    scaleY = (int) (ratioA * 32768.0);
    double tiltA = ratioB * 16384.0 / normA;
    double tiltB = -16384.0 / normA;
    tiltCosA = -(long) tiltA;
    tiltSinA = (long) tiltB;
    double tiltC = ratioA * 16384.0 / normB;
    double tiltD = -16384.0 / normB;
    tiltCosB = -(long) tiltC;
    tiltSinB = (long) tiltD;
  }

  /**
   * Projects a model point the way the figure layout does and stores the screen point in screenX
   * and screenY. The affine matrix is fixed point with 4096 as 1.0, so each product is shifted
   * right by 12.
   */
  public static final void projectPoint(int x, int y, int z) {
    AffineTrans affineTrans;
    int depth;
    if ((depth = ((affineTrans = figureLayout.getAffineTrans()).m20 * x + affineTrans.m21 * y + affineTrans.m22 * z >> 12)
      + affineTrans.m23) > 32767 || depth < 50) {
      screenX = -100;
      screenY = -100;
      return;
    }
    int px = (affineTrans.m00 * x + affineTrans.m01 * y + affineTrans.m02 * z >> 12) + affineTrans.m03;
    int py = (affineTrans.m10 * x + affineTrans.m11 * y + affineTrans.m12 * z >> 12) + affineTrans.m13;
    // Worked through for distance 300: px 100 at depth 1000 gives inv 65, sx = 174810 * 100 * 65
    // >> 15 = 34676, and 176 * 34676 >> 17 = 46, so the point lands 46 pixels right of the centre.
    int inv = 65536 / depth;
    int sx = (int) (scaleX * px * inv >> 15);
    int sy = (int) (scaleY * py * inv >> 15);

    screenX = figureLayout.getCenterX() + (176 * sx >> 17);
    screenY = figureLayout.getCenterY() + (220 * sy >> 17);
  }

  /**
   * Drops the oldest key by shifting through the temp array, then appends the new one. Both
   * windows always hold the same keys.
   */
  public static final void pushRecentKey(int key) {
    System.arraycopy(recentKeysA, 1, tempKeysA, 0, 3);
    System.arraycopy(tempKeysA, 0, recentKeysA, 0, 3);
    recentKeysA[3] = key;
    System.arraycopy(recentKeysB, 1, tempKeysB, 0, 3);
    System.arraycopy(tempKeysB, 0, recentKeysB, 0, 3);
    recentKeysB[3] = key;
  }

  /**
   * On a full match, cheats turn on and this frame's pressed keys are cleared.
   */
  public static final boolean checkCheatCode() {
    for (int index = 0; index < 4; index++) {
      if (recentKeysA[index] != cheatCodeA[index]) {
        return false;
      }
    }
    cheatsEnabled = true;
    keyPressedMask = 0;
    return true;
  }

  /**
   * On a full match every golfer and tour is unlocked. The change reaches the store with the next
   * loadSaveRecord(true).
   */
  public static final boolean checkCheatReset() {
    for (int index = 0; index < 4; index++) {
      if (recentKeysB[index] != cheatCodeB[index]) {
        return false;
      }
    }
    for (int index = 0; index < 5; index++) {
      golferLocked[index] = false;
    }
    for (int index = 0; index < 3; index++) {
      tourLocked[index] = false;
    }
    return true;
  }

  /**
   * In a tour, each CPU golfer moves on 0 to 3 holes, capped at hole 17. After the last hole all
   * of them are set to 17, so the board shows full rounds.
   */
  public static final void updateHoleScores() {
    if (gameMode == 4) {
      for (int group = 0; group < 5; group++) {
        handicapExtra[group] += randomRange(0, 3);
        if (handicapExtra[group] > 17) {
          handicapExtra[group] = 17;
        }
      }
      if (holeIndex == 17) {
        for (int group = 0; group < 5; group++) {
          handicapExtra[group] = 17;
        }
      }
    }
  }

  /**
   * The round is over. For the career golfer: the round's statistics and awards, a career match's
   * prize and the next golfer, a tour's payout by final place and the next tour. Returns the prize
   * money; the caller saves the record. lead is the holes won over the holes lost in match play.
   */
  public static final int endRound(int lead) {
    Fighter golfer = players[0];
    if (golfer != savedPlayer) {
      return 0;
    }
    int total = 0;
    int worst = 0;
    int strokes = 0;
    int other = 0;
    // Sums from the first hole of the set through the current one. total and other are against
    // par, worst is the highest hole score and strokes is the real count.
    for (int hole = holeSet == 1 ? 9 : 0; hole <= holeIndex; hole++) {
      total += golfer.scores[hole];
      worst = Math.max(worst, golfer.scores[hole]);
      strokes += golfer.scores[hole] + parTable[hole];
      if (playerCount > 1) {
        other += players[1].scores[hole];
      }
    }
    if (holeSet == 2 && holeIndex == 17) {
      // Only a full 18-hole round updates the best-round statistic. It also sets award 8 for no
      // hole over par and award 9 for a round under par.
      golfer.statistics[0] = Math.min(golfer.statistics[0], strokes);
      golfer.awards[8] |= worst <= 0;
      golfer.awards[9] |= total < 0;
    }
    int prize = 0;
    if (gameMode == 1 && golfer.careerStarted) {
      golfer.careerStarted = false;
      // Stroke play needs fewer strokes than the opponent, and match play a positive lead.
      if (scoringMode == 1 ? total < other : lead > 0) {
        prize = matchPrize[opponent];
        if (opponent < 4) {
          golferLocked[opponent + 1] = false;
        }
        golfer.awards[12] = true;
        golfer.awards[13] |= opponent == 4;
      }
    } else if (gameMode == 4) {
      // Place is 1 plus the CPU golfers with a strictly lower total, so a tie does not lower it.
      // With rivals at -3, 0, 2, 5 and -1 and a total of -1, only -3 beats it and the place is 2.
      int place = 1;
      for (int group = 0; group < 5; group++) {
        int cpu = 0;
        for (int hole = 0; hole < 18; hole++) {
          cpu += handicapTable[group][hole];
        }
        if (cpu < total) {
          place++;
        }
      }
      // The full 18-hole CPU totals are compared, which is why finishing a tour first sets every
      // CPU golfer to hole 17.
      prize = tourPrize[skillLevel] / place;
      if (place == 1) {
        golfer.statistics[7]++;
        golfer.awards[14] = true;
        golfer.awards[15] |= skillLevel == 2;
        if (skillLevel < 2) {
          tourLocked[skillLevel + 1] = false;
        }
      }
    }
    golfer.money += prize;
    // Statistic 8 keeps the prize money won over the career, and the save stores it in four bytes.
    golfer.statistics[8] += prize;
    return prize;
  }
}
