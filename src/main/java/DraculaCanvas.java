/*
 * Runs a tile-based side-scrolling game on a Nokia full-screen canvas: splash and title screens,
 * menus, help and dialogue text, level loading, game ticks and drawing. The int gameState picks
 * what paint() draws and how keyPressed() reacts. Many states do one-time setup and then fall
 * through to the next, and each change goes with writes to the phase and counter of a
 * PhaseTimerTask that a Timer runs every 100 ms. A level streams from resource "m"+world+stage
 * into a 12-column, 16-row tileMap, which loadNextColumn() shifts as the view scrolls.
 * updateGame() moves the player and the SpriteRenderer's sprites and records per-tick scroll
 * deltas.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

class DraculaCanvas
  extends FullCanvas
{
  /**
   * The owning MIDlet. It is used to pause, exit and destroy the application, and to read the
   * cheat property from the application descriptor.
   */
  private Vampire midlet;
  static final int kindNormal = 0;
  static final int kind1 = 1;
  static final int kind2 = 2;
  static final int kind3 = 3;
  static final int kind4 = 4;
  static final int kind5 = 5;
  static final int kind6 = 6;
  static final int kind7 = 7;
  static final int kind8 = 8;
  static final int kind9 = 9;
  static final int kind10 = 10;
  static final int kind11 = 11;
  static final int kind12 = 12;
  static final int kind13 = 13;
  static final int kind14 = 14;
  static final int kind15 = 15;
  static final int kind16 = 16;
  static final int kind17 = 17;
  static final int kind18 = 18;
  static final int kind19 = 19;
  static final int kind20 = 20;
  static final int kind16Alt = 16;
  /**
   * Lives left, shown in the HUD. It is static, so the value outlives the canvas. updateGame()
   * takes one each time the player drops below the playfield and refills it from startLives when
   * it reaches 0.
   */
  static int lives = 0;
  /**
   * Lives for a fresh game. It starts at 5 and is replaced by byte 4 of the saved record, which
   * saveSettings() fills from the current lives, so the count at the last save becomes the next
   * start.
   */
  private int startLives;
  /**
   * Raw key codes for the left and right soft keys. They are compared with the key value directly,
   * not through getGameAction().
   */
  private static final int keySoftLeft = -6;
  private static final int keySoftRight = -7;
  private static final int unusedTwenty = 20;
  /**
   * Packed RGB values that are both the drawing colour of a particle and its kind. Red and orange
   * are sparks that fly sideways, gray is a rising dot, and cyan is a falling drop that stops on
   * solid tiles.
   */
  private static final int particleRed = 14688288;
  private static final int particleOrange = 16308848;
  private static final int particleGray = 11184810;
  private static final int particleCyan = 28893;
  private static final int unusedNine = 9;
  private static final int unusedFourteen = 14;
  private static final int unusedSeven = 7;
  private static final int unusedFour = 4;
  private static final int unusedTwo = 2;
  private static final int unusedTwenty2 = 20;
  private static final int unusedFour2 = 4;
  private static final int optionIndex0 = 0;
  private static final int optionIndex1 = 1;
  private static final int optionIndex2 = 2;
  private static final int optionIndex3 = 3;
  private static final int optionIndex4 = 4;
  private static final int optionIndex5 = 5;
  private static final int optionIndex6 = 6;
  private static final int optionIndex7 = 7;
  private static final int optionIndex8 = 8;
  private static final int menuItem0 = 0;
  private static final int menuItem1 = 1;
  private static final int menuItem2 = 2;
  private static final int menuItem3 = 3;
  private static final int menuItem4 = 4;
  private static final int menuItem5 = 5;
  private static final int menuItem6 = 6;
  private static final int menuItem7 = 7;
  private static final int menuItem8 = 8;
  protected static final int gameState1 = 1;
  private static final int unusedFour3 = 4;
  protected static final int gameState5 = 5;
  protected static final int gameState6 = 6;
  protected static final int gameState8 = 8;
  protected static final int gameState9 = 9;
  protected static final int gameState10 = 10;
  protected static final int gameState11 = 11;
  private static final int gameState21 = 21;
  protected static final int gameState25 = 25;
  protected static final int gameState29 = 29;
  private static final int gameState30 = 30;
  private static final int gameState31 = 31;
  private static final int gameState32 = 32;
  private static final int gameState36 = 36;
  private static final int gameState39 = 39;
  private static final int gameState40 = 40;
  private static final int gameState41 = 41;
  protected static final int gameState3 = 3;
  protected static final int gameState42 = 42;
  private static final int gameState43 = 43;
  private static final int gameState44 = 44;
  private static final int gameState45 = 45;
  private static final int gameState46 = 46;
  protected static final int gameState48 = 48;
  /**
   * Pixel widths of the letters a to z, indexed by letter minus 'a'. glyphWidth() reuses them for
   * upper case and for accented forms.
   */
  private static final int[] glyphWidths = { 5, 5, 5, 5, 4, 3, 5, 5, 2, 3, 5, 3, 7, 5, 5, 5, 5, 5, 5, 4, 5, 5, 7, 5, 4, 3 };
  /**
   * Widths for the 32 characters '!' to '@' at indices 0 to 31, then four extra glyphs at 32 to 35
   * that glyphWidth() maps to 'ß', 'ç', '¡' and '¿'.
   */
  private static final int[] glyphSymbolWidths = { 2, 5, 6, 4, 7, 6, 2, 3, 3, 5, 5, 2, 3, 2, 3, 5, 3, 5, 5, 5, 5, 5, 3, 5, 5, 2, 2, 6, 6, 6, 6, 6, 4, 4, 2, 6 };
  private static final int unusedTwo2 = 2;
  private static final int unusedFour4 = 4;
  private static final int unusedEight = 8;
  /**
   * Sizes in pixels of the framed panels drawn by drawFrame(), which centres them on centerX and
   * halfMapHeight.
   */
  private static final int panelWidth = 147;
  private static final int panelWidthAlt = 147;
  private static final int panelHeightTall = 115;
  private static final int panelHeight = 147;
  /**
   * Screen y where the player is held while the map scrolls vertically; the constructor sets it to
   * a multiple of 16. Jumps, climbs and falls move the player up to this line and scroll the map
   * beyond it, as long as the scroll has room.
   */
  private int playerRestY;
  /**
   * Off-screen image that holds the tile layer. It is one tile wider and two tiles taller than the
   * playfield, so paint() can draw it shifted and still show partly scrolled tiles at the edges.
   */
  private Image backBuffer;
  /**
   * Owns the sprite list, the tileset, tile-layer drawing and random numbers. Every enemy, pickup
   * and projectile lives in its sprites vector.
   */
  private SpriteRenderer imageLoader;
  private int screenWidth;
  private int screenHeight;
  private int centerX;
  private int centerY;
  /**
   * Playfield size: the full width, and the height rounded down to a multiple of 16 so a whole
   * number of tile rows fit. The half values place panels and split the boss's movement choices.
   */
  protected final int canvasWidth;
  protected final int mapHeight;
  protected final int halfCanvasWidth;
  protected final int halfMapHeight;
  /**
   * Current screen; paint() and keyPressed() switch on it. States that do setup work (9, 11, 40,
   * 41, 42) change themselves to the state they fall through to.
   */
  protected int gameState;
  private Timer gameTimer;
  /**
   * Timer task whose phase and counter fields are reset together with gameState at each screen
   * change.
   */
  private PhaseTimerTask gameTask;
  /**
   * Scanning state of drawTypewriterLine(), kept across paints so each call continues from
   * textPos. lastSpace is the index just after the most recent space, lineWidth is the width so
   * far, and lineStart is where the current chunk began.
   */
  private int lastSpace = 0;
  private int lineWidth;
  private int lineStart;
  private int spareCount1 = 0;
  private int textPos = 0;
  private String spareText;
  private int spareY = 0;
  private int spareI = 0;
  private int spareAy = 0;
  private int spareAw = 0;
  private char currentChar;
  private int spareA2 = 0;
  private Image letterImage;
  private Image menuTileImage;
  private Image specialImage;
  private Image titleImage;
  private Image titleImage1;
  private Image guiImage;
  private Image jvhImage;
  private Image eveImage;
  private Image newGameImage;
  /**
   * Loaded on the first in-game paint and kept afterwards.
   */
  private Image bonusHeartImage = null;
  private Image backgroundImage;
  /**
   * Horizontal scroll within the leftmost tile column, 0 to 15 between ticks. When it reaches 16,
   * updateGame() subtracts 16 and loads a new column. Nothing scrolls the map back to the left.
   */
  private int scrollOffsetX = 0;
  /**
   * Vertical scroll in pixels over the 256-pixel-tall map (16 rows of 16 px), kept between 0 and
   * 256 - mapHeight.
   */
  private int scrollOffsetY = 0;
  /**
   * Counts paints of the continue screen. It is cleared when a level loads and on each in-game key
   * press.
   */
  private int continueTicks = 0;
  private Sprite player;
  /**
   * Progress-bar values for state 36. loadLevel() raises loadProgress towards loadTotal.
   */
  public int loadProgress = 0;
  public int loadTotal = 1;
  /**
   * Set when a climb starts, so that the first climbing tick nudges x onto a tile boundary.
   */
  private boolean alignPending = false;
  /**
   * Cycles through 0, 1 and 2 on each paint of a frame that has a cursor.
   */
  private int arrowFrame = 0;
  /**
   * Highlighted item of whichever menu is showing. menuSize is that menu's item count and the
   * point where up and down wrap.
   */
  protected int menuIndex = 0;
  private int spareAt;
  /**
   * How many menuFont lines fit in the screen height. The help view shows at most this many.
   */
  private int visibleLines;
  private int spareE = 0;
  /**
   * Scroll position of the help view. Lines topLine to topLine + visibleLines - 1 are drawn, with
   * topLine kept between 1 and maxTopLine.
   */
  private int topLine;
  private int maxTopLine;
  private static final short maxBreaks = 12;
  /**
   * End offsets of the wrapped lines of the last text given to wrapText(). Line i runs from
   * lineBreaks[i - 1] (or 0) to lineBreaks[i].
   */
  private short[] lineBreaks;
  /**
   * True while a level is in progress, so the help menu's back key returns to the pause screen
   * instead of the main menu.
   */
  protected boolean resumeLevel = false;
  public boolean menuOpen = false;
  public boolean showingHelp = false;
  private int spareAA = 0;
  protected int menuSize = 0;
  private boolean soundOn = true;
  /**
   * Three attributes per tile id, read from the level. [0] is a sprite type, and 10 to 36 spawns
   * that sprite. [1] is the collision kind: 0 empty, 1 solid, 2 to 5 handled by followSlope(), 6
   * ladder, 7 start row, 8 level exit. [2] is a floor effect: 2 drains health and 3 kills.
   */
  protected int[][] tileTypes;
  protected static final int unusedTwelve = 12;
  /**
   * Playfield rows plus two. The type-700 sprite resets its count once its probed row reaches
   * this.
   */
  protected int visibleRows;
  /**
   * Loaded part of the level, indexed [column][row]: 12 columns of 16 tile ids. Column 0 is the
   * leftmost one on screen.
   */
  protected int[][] tileMap = new int[12][16];
  /**
   * World runs 1 to 6 and stage 1 to 3. Together they pick the level resource and the dialogue
   * entry (world - 1) * 3 + stage - 1.
   */
  private int world = 1;
  private int stage = 1;
  public boolean levelLoaded;
  /**
   * Left open after loadLevel() so loadNextColumn() can keep reading columns. It is closed when a
   * level ends.
   */
  private DataInputStream levelStream;
  /**
   * Scroll change during the current tick, cleared at the start of updateGame(). X is positive
   * when the view moved right, and Y is positive when scrollOffsetY dropped. At the end of the
   * tick every sprite moves by -X and +Y, and paint() moves particles the same way.
   */
  protected int scrollDeltaX;
  protected int scrollDeltaY;
  /**
   * paused draws a caption over the playfield and makes the up and down keys do nothing.
   * showingMenuOptions draws the pause menu at the bottom of the screen and makes up and down move
   * its cursor.
   */
  public boolean paused = false;
  public boolean showingMenuOptions = false;
  /**
   * Upward step per tick of a jump: 92 px in total over 11 steps. The final 0 ends the jump.
   */
  private static final int[] jumpOffsets = { 16, 16, 12, 12, 8, 8, 8, 4, 4, 4, 0 };
  private static final int[] dashOffsets = { 16, 12, 8, 8, 4, 4, 0 };
  /**
   * Vertical steps for a dying fall: indices 1 onward, then 16 px per tick from there on. Used
   * cyclically, they also give the bob of type-13 sprites, where one full cycle adds up to 24 px
   * down.
   */
  private static final int[] bobOffsets = { -8, -4, 0, 4, 8, 8, 16 };
  /**
   * Step index shared by the jump, the dash and the death fall. Each of them resets it to 0 when
   * it starts.
   */
  private int jumpStep;
  /**
   * jumping runs the jump steps in updateGame(). falling is set while nothing solid or climbable
   * is under the feet, and it blocks starting a jump and biting.
   */
  private boolean jumping;
  public boolean falling;
  public boolean flying;
  public boolean shielded;
  public boolean powered;
  /**
   * Pixels still to scroll after biting an enemy that stood to the right of the player.
   */
  private int slideDistance;
  /**
   * Shots left, 0 to 5. A type-25 pickup sets it to 5, and the HUD shows it as pips in the lower
   * right.
   */
  private int shotCharges;
  public int spareBA = 0;
  /**
   * Per-step movement of spark particles, indexed by the size of the remaining timer.
   */
  private int[] sparkSteps = { 9, 7, 5, 3, 1, 0, 1, 4, 5, 7 };
  /**
   * Twenty particle slots. A slot whose timer is 0 is not drawn, and spawnParticles() reuses slots
   * whose timer is 0 or less.
   */
  private int[] particleX = new int[20];
  private int[] particleY = new int[20];
  private int[] particleTimers = new int[20];
  private int[] particleColors = new int[20];
  private static final String settingsFile = "dracula.lmp";
  /**
   * Size of the cursor box in drawFrame(). Keys reset the height to 18, and each paint shrinks it
   * by 4 down to 0.
   */
  private int cursorHeight = 18;
  private int cursorWidth;
  /**
   * Set once a boss (types 14 to 18) is on screen. From then on, walking moves the player instead
   * of scrolling the map.
   */
  private boolean rightEdgeReached;
  /**
   * Index of the dialogue page shown in state 43. It also chooses the portraits and where the text
   * is placed.
   */
  private int dialoguePage;
  /**
   * Set when a defeated boss has left the screen; the next updateGame() then ends the level.
   */
  boolean bossDefeated;
  /**
   * cheatEnabled comes from the MIDlet-CHEAT application property. cheatUnlocked is saved in the
   * record and is set when the final dialogue is shown. Either one enables the level-skip key.
   */
  private boolean cheatEnabled;
  private int spareBn;
  /**
   * Ticks since a flying, shield or power pickup. Each effect ends at its own limit.
   */
  private int effectTimer;
  private boolean spareM;
  /**
   * Set when a jump or dash has pushed the vertical scroll to 0, so later steps move only the
   * player. It is cleared when a new jump or dash begins.
   */
  private boolean scrolledToEnd;
  /**
   * Set when reading a new column fails, which happens at the end of the level stream. It stops
   * horizontal scrolling.
   */
  private boolean tilesExhausted;
  private boolean cheatUnlocked;
  public boolean spareAD;
  /**
   * Makes one falling tick skip its scroll step.
   */
  private boolean ignoreStep = false;
  /**
   * True when the device reports the pound key as FIRE. The code then drops the digit bindings 2,
   * 4, 5, 6 and 8 and moves the dash, skip and cheat keys to other digits.
   */
  private boolean poundIsFire;
  private int scrollThreshold;
  /**
   * Free heap at the start of the last in-game paint.
   */
  private long freeMemoryStart;
  /**
   * Font for menus, help and dialogue text. It is static so the static width helpers can measure
   * with it.
   */
  static Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  
  /**
   * Measures the screen, builds the back buffer and renderer, loads the shared images, reads saved
   * settings and starts the 100 ms timer on the splash screen (state 6).
   */
  public DraculaCanvas(Vampire midlet)
  {
    startLives = 5;
    // Example: a 208-pixel screen with a 15-pixel font gives 208 / 16 = 13 lines.
    this.visibleLines = (getHeight() / (menuFont.getHeight() + 1));
    // The key layout is decided once, here.
    this.poundIsFire = (getGameAction(KEY_POUND) == FIRE);
   
     this.midlet = midlet;
     
    screenWidth = getWidth();
    screenHeight = getHeight();
    this.centerX = (screenWidth / 2);
    this.centerY = (screenHeight / 2);
    this.canvasWidth = getWidth();
    // Drops the part of the screen below the last whole tile row. Example: a height of 200 gives
    // 200 - 8 = 192.
    this.mapHeight = ((screenHeight - (screenHeight & 0xF)));
    // Example: mapHeight 192 gives 12 + 2 = 14.
    visibleRows = ((this.mapHeight >> 4) + 2);
    this.halfCanvasWidth = (this.canvasWidth >> 1);
    this.halfMapHeight = (this.mapHeight >> 1);
    // The extra 16 px of width and 32 px of height hold the partly visible tile column and rows.
    // paint() draws this image at -scrollOffsetX and -(scrollOffsetY & 15) - 16.
    backBuffer = Image.createImage(this.canvasWidth + 16, this.mapHeight + 32);
    imageLoader = new SpriteRenderer(this, backBuffer);
    playerRestY = (this.mapHeight - (this.halfMapHeight + 16) - (this.mapHeight - (this.halfMapHeight + 16) & 0xF));
    // Half the playfield, rounded down to a tile boundary, used by followSlope(). Example:
    // 208 gives 104, which becomes 96.
    this.scrollThreshold = (this.mapHeight >> 1);
    this.scrollThreshold -= (this.scrollThreshold & 0xF);
    specialImage = imageLoader.loadImage("special.png");
    letterImage = imageLoader.loadImage("letter.png");
    backgroundImage = imageLoader.loadImage("background.png");
    // Loaded directly rather than through the renderer, and a failure leaves it null. Every frame
    // edge, arrow and progress bar is cut from this image.
    try
    {
      menuTileImage = Image.createImage("/menu.png");
    }
    catch (Exception e) {}
    titleImage = imageLoader.loadImage("eve_title.png");
    titleImage1 = imageLoader.loadImage("eve_title1.png");
    backgroundImage = imageLoader.loadImage("background.png");
    guiImage = imageLoader.loadImage("gui.png");
    eveImage = imageLoader.loadImage("eve.png");
    jvhImage = imageLoader.loadImage("jvh.png");
    newGameImage = imageLoader.loadImage("ngame.png");
    // Runs after all the loadImage() calls above.
    imageLoader.loadImages();
    this.gameState = 6;
    this.resumeLevel = false;
    loadSettings();
    // Compares the descriptor property with a fixed string. A missing property leaves the cheat
    // off.
    this.cheatEnabled = (midlet.getAppProperty("MIDlet-CHEAT") != null) && (midlet.getAppProperty("MIDlet-CHEAT").compareTo("THINGSTHATDONTEXIST") == 0);
    this.gameTimer = new Timer();
    this.gameTask = new PhaseTimerTask(this);
    // First run after 100 ms, then every 100 ms.
    this.gameTimer.schedule(this.gameTask, 100L, 100L);
    this.gameTask.phase = 1;
    this.paused = false;
    this.showingMenuOptions = false;
  }
  
  /**
   * Reads record 1 of store "r": byte 0 is sound, 1 world, 2 stage, 3 cheat unlocked, 4 start
   * lives. A world outside 1 to 5 or a stage outside 1 to 3 falls back to 1. A missing store is
   * created by saving the defaults; any other failure keeps the current values.
   */
  private final void loadSettings()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore("r", false);
      byte[] data = store.getRecord(1);
      store.closeRecordStore();
      this.soundOn = (data[0] == 1);
      this.world = data[1];
      if ((this.world < 1) || (this.world > 5)) {
        this.world = 1;
      }
      this.stage = data[2];
      if ((this.stage < 1) || (this.stage > 3)) {
        this.stage = 1;
      }
      this.cheatUnlocked = (data[3] == 1);
      this.startLives = data[4];
      // A stored 0 gives 5 lives.
      lives = this.startLives;
      if (lives == 0) {
        lives = 5;
      }
    }
    catch (RecordStoreNotFoundException e)
    {
      lives = this.startLives;
      // Writes the defaults so the next start finds the record.
      saveSettings();
    }
    catch (Exception e) {}
  }
  
  /**
   * Writes the five-byte layout that loadSettings() reads, creating the store and its first record
   * if needed. Lives is cast to a byte, so values above 127 wrap. Failures are ignored.
   */
  private final void saveSettings()
  {
    try
    {
      byte[] data = new byte[5];
      data[0] = (this.soundOn ? (byte)1 : (byte)0);
      data[1] = ((byte)this.world);
      data[2] = ((byte)this.stage);
      data[3] = (this.cheatUnlocked ? (byte)1 : (byte)0);
      data[4] = ((byte)lives);
      RecordStore store = RecordStore.openRecordStore("r", true);
      // The first addRecord() gets id 1, which setRecord() and loadSettings() then use.
      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(1, data, 0, data.length);
      }
      store.closeRecordStore();
    }
    catch (Exception e) {}
  }
  
  /**
   * Resets the menu cursor, switches to the paused screen (state 21) with task phase 3, and tells
   * the MIDlet it is paused.
   */
  public final void pauseGame()
  {
    this.menuIndex = 0;
    this.gameTask.phase = 3;
    this.gameTask.counter = 0;
    this.gameState = 21;
    this.midlet.notifyPaused();
  }
  
  /**
   * Wraps charsFitting() for a String.
   */
  public static int measureCharsFitting(String text, int maxWidth, int start)
  {
    return charsFitting(text.toCharArray(), maxWidth, start);
  }
  
  /**
   * Counts the characters from start that fit in maxWidth, using menuFont widths. '\r' takes no
   * width but still counts. '\n' is counted and ends the line. The character that pushes the width
   * over is not counted. Example: widths of 6 and maxWidth 20 give 6, 12, 18, then 24 breaks, so
   * the result is 3. Returns 0 for null or empty input, when start is at the end, or when the
   * first character alone is too wide.
   */
  public static int charsFitting(char[] chars, int maxWidth, int start)
  {
    if ((chars == null) || (chars.length == 0)) {
      return 0;
    }
    int i = 0;
    int j;
    for (j = start; j < chars.length; j++)
    {
      if (chars[j] == '\r') {
        continue;
      }
      if (chars[j] == '\n')
      {
        // Counting the newline makes the next line start after it.
        j++;
        break;
      }
      int k = menuFont.charWidth(chars[j]);
      i += k;
      if (i > maxWidth) {
        break;
      }
    }
    return j - start;
  }
  
  /**
   * Splits text into lines no wider than maxWidth and stores their end offsets in lineBreaks.
   * Example: "ab\ncd" with room to spare gives breaks 3 and 5.
   */
  private final void wrapText(String text, int maxWidth)
  {
    Vector breaks = new Vector();
    int i = 0;
    while (i < text.length())
    {
      int j = charsFitting(text.toCharArray(), maxWidth, i);
      // A 0 means no progress is possible, so the loop stops instead of spinning.
      if (j > 0) {
        breaks.addElement(new Integer(i + j));
      } else {
        break;
      }
      i += j;
    }
    this.lineBreaks = new short[breaks.size()];
    for (int k = this.lineBreaks.length - 1; k >= 0; k--) {
      this.lineBreaks[k] = ((short)((Integer)breaks.elementAt(k)).intValue());
    }
    // Cleared after every wrap, including the many wraps made by drawWrappedText().
    this.showingHelp = false;
  }
  
  /**
   * Starts the level for world and stage. It clears the renderer buffers and particles, opens
   * "m"+world+stage (for example "m23"), reads the tileset number, the tile-type table and the
   * first 12 columns, and creates a sprite for each tile whose type is 10 to 36. Read and lookup
   * failures are swallowed per tile, so even a short or missing stream ends with levelLoaded set.
   */
  private final void loadLevel()
  {
    this.loadProgress = 0;
    // loadProgress rises as the steps complete, and state 36 draws it as a bar against this total.
    this.loadTotal = 182;
    this.showingHelp = true;
    this.imageLoader.resetBuffers(this.backBuffer);
    this.loadProgress += 1;
    for (int i = 0; i < 20; i++) {
      this.particleTimers[i] = 0;
    }
    this.continueTicks = 0;
    this.loadProgress += 1;
    try
    {
      InputStream in = getClass().getResourceAsStream("m" + this.world + "" + this.stage);
      this.levelStream = new DataInputStream(in);
    }
    catch (Exception e) {}
    this.loadProgress += 1;
    try
    {
      // Tileset byte j selects "tiles" + (j + 1) + ".png", so 0 gives tiles1.png.
      int j = this.levelStream.readByte();
      this.imageLoader.loadTileset("tiles" + (j + 1) + ".png");
      this.loadProgress += 50;
      // A count of tile types, then three signed bytes for each, laid out as described for
      // tileTypes.
      int k = this.levelStream.readByte();
      this.tileTypes = new int[k][3];
      for (int m = 0; m < k; m++)
      {
        this.tileTypes[m][0] = this.levelStream.readByte();
        this.tileTypes[m][1] = this.levelStream.readByte();
        this.tileTypes[m][2] = this.levelStream.readByte();
      }
      // The stream holds the map column by column: 16 rows for column 0, then column 1, up to
      // column 11.
      for (int m = 0; m < 12; m++) {
        for (int n = 0; n < 16; n++)
        {
          try
          {
            // read() gives an unsigned id from 0 to 255, or -1 at the end of the stream. A -1 then
            // fails the lookup below and the tile is skipped.
            this.tileMap[m][n] = this.levelStream.read();
          }
          catch (Exception e) {}
          try
          {
            // Attribute 7 marks the start row. Scrolls so that row sits at playerRestY, keeping
            // scrollOffsetY within 0..256-mapHeight. Whatever is left over moves the player
            // instead. Example: mapHeight 192, playerRestY 80, row 14 gives 224 - 80 = 144, which is
            // over 64, so scroll is 64 and the player is at y 160. A later marker overrides an
            // earlier one.
            if (this.tileTypes[this.tileMap[m][n]][1] == 7)
            {
              this.scrollOffsetY = (n * 16 - this.playerRestY);
              if (this.scrollOffsetY > 256 - this.mapHeight)
              {
                this.player.setPosition(16, this.playerRestY + (this.scrollOffsetY - (256 - this.mapHeight)));
                this.scrollOffsetY = (256 - this.mapHeight);
              }
              else if (this.scrollOffsetY <= 0)
              {
                this.scrollOffsetY = 0;
                this.player.setPosition(16, n << 4);
              }
            }
            else if ((this.tileTypes[this.tileMap[m][n]][0] >= 10) && (this.tileTypes[this.tileMap[m][n]][0] < 37))
            {
              Sprite sprite = null;
              // Type 12 and types 19 to 36 get a 16 by 16 sprite; types 10, 11 and 13 to 18 get 16
              // by 32.
              if (this.tileTypes[this.tileMap[m][n]][0] == 12) {
                sprite = new Sprite(this.tileTypes[this.tileMap[m][n]][0], 16, 16);
              } else if (this.tileTypes[this.tileMap[m][n]][0] <= 18) {
                sprite = new Sprite(this.tileTypes[this.tileMap[m][n]][0], 16, 32);
              } else {
                sprite = new Sprite(this.tileTypes[this.tileMap[m][n]][0], 16, 16);
              }
              if (this.tileTypes[this.tileMap[m][n]][0] == 12) {
                sprite.setBounds(0, 0, 16, 16);
              } else if (this.tileTypes[this.tileMap[m][n]][0] <= 18) {
                sprite.setBounds(0, 0, 16, 32);
              } else {
                sprite.setBounds(0, 0, 16, 16);
              }
              // Screen position: the column times 16, and the row times 16 less the vertical
              // scroll as it stands when this tile is read.
              sprite.setPosition(m << 4, (n << 4) - this.scrollOffsetY);
              sprite.state = 0;
              this.imageLoader.sprites.addElement(sprite);
            }
          }
          catch (Exception e) {}
          this.loadProgress += 1;
        }
      }
    }
    catch (Exception e) {}
    // Frees what the load left behind before play starts.
    System.gc();
    this.levelLoaded = true;
  }
  
  /**
   * Shifts tileMap one column left, reads 16 new tile ids into column 11 and creates sprites for
   * them. When the read or a lookup throws, normally at the end of the stream, tilesExhausted is
   * set and scrolling to the right stops.
   */
  private final void loadNextColumn()
  {
    try
    {
      for (int i = 0; i < 11; i++) {
        // Copies into the existing row arrays, so tileMap keeps the same 12 arrays.
        System.arraycopy(this.tileMap[(i + 1)], 0, this.tileMap[i], 0, 16);
      }
      for (int i = 0; i < 16; i++)
      {
        this.tileMap[11][i] = this.levelStream.read();
        if ((this.tileTypes[this.tileMap[11][i]][0] >= 10) && (this.tileTypes[this.tileMap[11][i]][0] < 37))
        {
          Sprite sprite = null;
          if (this.tileTypes[this.tileMap[11][i]][0] == 12) {
            sprite = new Sprite(this.tileTypes[this.tileMap[11][i]][0], 16, 16);
          } else if (this.tileTypes[this.tileMap[11][i]][0] <= 18) {
            sprite = new Sprite(this.tileTypes[this.tileMap[11][i]][0], 16, 32);
          } else {
            sprite = new Sprite(this.tileTypes[this.tileMap[11][i]][0], 16, 16);
          }
          if (this.tileTypes[this.tileMap[11][i]][0] == 12) {
            sprite.setBounds(0, 0, 16, 16);
          } else if (this.tileTypes[this.tileMap[11][i]][0] <= 18) {
            sprite.setBounds(0, 0, 16, 32);
          } else {
            sprite.setBounds(0, 0, 16, 16);
          }
          // 176 is the x of column 11. Adding scrollDeltaX and subtracting scrollDeltaY cancels
          // the shift every sprite gets at the end of updateGame(). Example: scrollOffsetX has
          // just dropped from 16 to 0 with scrollDeltaX 4, so the sprite is placed at x 180 and
          // shifted to 176.
          sprite.setPosition(176 + this.scrollDeltaX - this.scrollOffsetX, (i << 4) - this.scrollOffsetY - this.scrollDeltaY);
          sprite.state = 0;
          this.imageLoader.sprites.addElement(sprite);
        }
      }
    }
    catch (Exception e)
    {
      this.tilesExhausted = true;
    }
  }
  
  /**
   * Destroys the MIDlet, then tells the platform it has finished.
   */
  public final void exitGame()
  {
    this.midlet.destroyApp(true);
    this.midlet.notifyDestroyed();
  }
  
  /**
   * Leaves the colour white and the clip covering the full screen.
   */
  private final void fillScreen(Graphics g, int red, int green, int blue)
  {
    g.setColor(red, green, blue);
    g.setClip(0, 0, this.screenWidth, this.screenHeight);
    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
    g.setColor(255, 255, 255);
  }
  
  /**
   * Draws a border by clipping slices out of menuTileImage. With withCursor it also draws the
   * highlight box around item menuIndex.
   */
  private final void drawFrame(Graphics g, int width, int height, int style, boolean withCursor)
  {
    // Top-left corner of the frame, centred on centerX and on halfMapHeight. Example: width 147
    // and centerX 88 give x 15.
    int i = this.centerX - (width >> 1);
    int j = this.halfMapHeight - (height >> 1);
    // The top and bottom edges are cut in 16-px strips from menuTileImage, offset so its border
    // rows land on the frame line. The sides follow in 16-px strips.
    for (int k = 2; k < width - 16; k += 16)
    {
      g.setClip(i + k, j, 16, 1);
      g.drawImage(this.menuTileImage, i + k - 2, j - 1, Graphics.TOP | Graphics.LEFT);
      g.setClip(i + k, j + height - 2, 16, 2);
      g.drawImage(this.menuTileImage, i + k - 2, j + height - 2, Graphics.TOP | Graphics.LEFT);
    }
    for (int k = 1; k < height - 16; k += 16)
    {
      g.setClip(i, j + k, 2, 16);
      g.drawImage(this.menuTileImage, i, j + k, Graphics.TOP | Graphics.LEFT);
      g.setClip(i + width - 1, j + k, 1, 16);
      g.drawImage(this.menuTileImage, i + width - 1, j + k, Graphics.TOP | Graphics.LEFT);
    }
    if (withCursor)
    {
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(200, 50, 50);
      // Top of the highlighted item. Items sit 18 px apart, with the last one at halfMapHeight +
      // 57 - 18. Example: menuSize 3 and menuIndex 0 give halfMapHeight + 57 - 54 - 2, which is
      // the first item's y less 2.
      int k = this.halfMapHeight + 57 - (14 * (this.menuSize - this.menuIndex) + 4 * (this.menuSize - this.menuIndex)) - 2;
      g.drawLine(this.centerX - (this.cursorWidth >> 1) - 6, k + (this.cursorHeight >> 1), this.centerX + (this.cursorWidth >> 1) + 4, k + (this.cursorHeight >> 1));
      g.drawLine(this.centerX - (this.cursorWidth >> 1) - 6, k - (this.cursorHeight >> 1) + 14 + 1, this.centerX + (this.cursorWidth >> 1) + 4, k - (this.cursorHeight >> 1) + 14 + 1);
      g.drawLine(this.centerX - (this.cursorWidth >> 1) - 3, k + (this.cursorHeight >> 1) - 2, this.centerX - (this.cursorWidth >> 1) - 3, k - (this.cursorHeight >> 1) + 14 + 3);
      g.drawLine(this.centerX + (this.cursorWidth >> 1) + 1, k + (this.cursorHeight >> 1) - 2, this.centerX + (this.cursorWidth >> 1) + 1, k - (this.cursorHeight >> 1) + 14 + 3);
      // The box closes over successive paints: 18, 14, 10, 6, 2, -2, then 0.
      if (this.cursorHeight > 0) {
        this.cursorHeight -= 4;
      } else {
        this.cursorHeight = 0;
      }
      if (this.arrowFrame >= 2) {
        this.arrowFrame = 0;
      } else {
        this.arrowFrame += 1;
      }
    }
  }
  
  /**
   * Searches the "/dracula.lmp" resource for the entry called name. A name ends with a '-' byte
   * (45). A matching name is followed by a 4-byte big-endian offset and a 2-byte value one less
   * than the data length. The method skips to that offset, counting consumed bytes in j, and reads
   * the data. Any exception returns a one-byte array.
   */
  public final byte[] readResource(String name)
  {
    int i = -1;
    int offset = -1;
    int j = 0;
    byte[] data = new byte[1];
    try
    {
      InputStream in = getClass().getResourceAsStream("/dracula.lmp");
      while (i == -1)
      {
        String str = "";
        int k = in.read();
        j++;
        while (k != 45)
        {
          str = str + (char)k;
          k = in.read();
          j++;
        }
        if (str.compareTo(name) == 0)
        {
          // Example: the bytes 0, 0, 1, 0 give offset 256.
          offset = ((in.read() & 0xFF) << 24) + ((in.read() & 0xFF) << 16) + ((in.read() & 0xFF) << 8) + (in.read() & 0xFF);
          i = ((in.read() & 0xFF) << 8) + (in.read() & 0xFF) + 1;
          // The six bytes just read count towards the stream position.
          j += 6;
        }
      }
      for (; j != offset; j++) {
        in.read();
      }
      data = new byte[i];
      in.read(data);
      in.close();
    }
    catch (Exception e) {}
    System.gc();
    return data;
  }
  
  /**
   * Width of one glyph of the letter image. Space is 2 here, although drawTypewriterLine() counts
   * spaces as 4 itself. Accented letters take their base letter's width; for example 'é' uses
   * glyphWidths[4], which is 4. Any other character is 2.
   */
  private final int glyphWidth(char c)
  {
    if (c == ' ') {
      return 2;
    }
    if ((c >= '!') && (c <= '@')) {
      return glyphSymbolWidths[(c - '!')];
    }
    if ((c >= 'a') && (c <= 'z')) {
      return glyphWidths[(c - 'a')];
    }
    if ((c >= 'A') && (c <= 'Z')) {
      return glyphWidths[(c - 'A')];
    }
    switch (c)
    {
    case '¡': 
      return glyphSymbolWidths[34];
    case '¿': 
      return glyphSymbolWidths[35];
    case 'É': 
    case 'è': 
    case 'é': 
    case 'ê': 
      return glyphWidths[4];
    case 'ß': 
      return glyphSymbolWidths[32];
    case 'à': 
    case 'á': 
    case 'â': 
    case 'ã': 
    case 'ä': 
      return glyphWidths[0];
    case 'ç': 
      return glyphSymbolWidths[33];
    case 'í': 
    case 'î': 
      return glyphWidths[8];
    case 'ñ': 
      return glyphWidths[13];
    case 'ó': 
    case 'ô': 
    case 'õ': 
    case 'ö': 
      return glyphWidths[14];
    case 'ù': 
    case 'ú': 
    case 'û': 
    case 'ü': 
      return glyphWidths[20];
    }
    return 2;
  }
  
  /**
   * Draws items in menuFont, one every font height + 2 px from y, with the highlight colour on the
   * item at menuIndex. Layout 1 starts at x 0; any other layout starts at x 30.
   */
  private void drawMenuItems(Graphics g, String[] items, int y, int layout)
  {
    g.setColor(65280);
    g.setFont(menuFont);
    for (int i = 0; i < items.length; i++)
    {
      if (this.menuIndex == i) {
        g.setColor(16776960);
      } else {
        g.setColor(16777215);
      }
      if (layout == 1) {
        g.drawString(items[i], 0, y + (menuFont.getHeight() + 2) * i, Graphics.TOP | Graphics.LEFT);
      } else {
        g.drawString(items[i], 30, y + (menuFont.getHeight() + 2) * i, Graphics.TOP | Graphics.LEFT);
      }
    }
  }
  
  /**
   * Wraps text to the screen width minus 62 and draws each line centred on the screen. The first
   * line's top is at y minus font height, and lines are font height + 1 apart. This keeps the
   * caller's lineBreaks and clears showingHelp.
   */
  private final void drawWrappedText(Graphics g, String text, int x, int y, char align, int index)
  {
    // wrapText() overwrites the shared lineBreaks, and the help screen is iterating over that
    // array while it calls this method, so the array is saved here and put back afterwards.
    short[] breaks = this.lineBreaks;
    wrapText(text, getWidth() - 62);
    short s1 = 0;
    for (int i = 0; i < this.lineBreaks.length; i++)
    {
      // Limits drawing to the band of line i.
      g.setClip(0, y - menuFont.getHeight() - 1 + i * (menuFont.getHeight() + 1), getWidth(), menuFont.getHeight() + i);
      String str = text.substring(s1, this.lineBreaks[i]);
      s1 = this.lineBreaks[i];
      g.setColor(16777215);
      // Each line is centred horizontally on the screen.
      g.drawString(str, (getWidth() - menuFont.stringWidth(str)) / 2, y - menuFont.getHeight() + i * (menuFont.getHeight() + 1), Graphics.TOP | Graphics.LEFT);
      g.setColor(0);
    }
    this.lineBreaks = breaks;
    g.setClip(0, 0, getWidth(), getHeight());
  }
  
  /**
   * Takes the next chunk of text from textPos that fits maxWidth, counting 4 px per space and
   * glyph width + 2 for any other character, draws it, and leaves textPos after it. Returns true
   * and moves to the next dialogue page once the text is used up; otherwise returns false.
   */
  private boolean drawTypewriterLine(Graphics g, int y, String text, int maxWidth, boolean animate)
  {
    this.lastSpace = 0;
    this.lineWidth = 0;
    this.lineStart = this.textPos;
    while ((this.lineWidth < maxWidth) && (this.textPos < text.length()))
    {
      this.currentChar = text.charAt(this.textPos);
      if (this.currentChar == ' ')
      {
        this.lastSpace = (this.textPos + 1);
        this.lineWidth += 4;
      }
      else
      {
        this.lineWidth += glyphWidth(this.currentChar) + 2;
      }
      this.textPos += 1;
    }
    // Breaks at a word. When the width ran out and a space was seen, the chunk ends just after the
    // last space; with no space, the chunk is cut mid-word.
    if ((this.lineWidth >= maxWidth) && (this.lastSpace > 0)) {
      this.textPos = this.lastSpace;
    }
    // These pages are drawn at centerY, the rest at y: page 0 of world 1, page 0 of stage 2 or 3
    // in later worlds, and page 1 of stage 1 in worlds 2 to 5.
    if (((this.dialoguePage == 0) && (this.world == 1)) || ((this.dialoguePage == 0) && (this.world > 1) && (this.stage != 1)) || ((this.dialoguePage == 1) && (this.world > 1) && (this.stage == 1) && (this.world < 6))) {
      drawWrappedText(g, text.substring(this.lineStart, this.textPos), this.centerX, this.centerY, 'c', 0);
    } else {
      drawWrappedText(g, text.substring(this.lineStart, this.textPos), 20, y, 'l', 0);
    }
    if (this.textPos >= text.length())
    {
      this.dialoguePage += 1;
      this.lineStart = (this.textPos = 0);
    }
    else
    {
      return false;
    }
    return true;
  }
  
  /**
   * Builds a fresh player at the left of the rest line with full health and clears effects and
   * scroll. It then loads the level for world and stage, aligns the vertical scroll to a tile and
   * enters play through state 11.
   */
  public void startNewGame()
  {
    this.flying = false;
    this.shielded = false;
    this.powered = false;
    this.rightEdgeReached = false;
    this.bossDefeated = false;
    this.tilesExhausted = false;
    // health: 100 is full, and 0 or less makes updateGame() start the death fall.
    this.player = new Sprite(0, 16, 32);
    this.player.setPosition(16, this.playerRestY);
    this.player.setBounds(0, 0, 16, 32);
    this.player.state = 0;
    this.player.flipped = true;
    // Starts at the bottom of the map. loadLevel() moves the scroll when the level has a start
    // marker.
    this.scrollOffsetY = (256 - this.mapHeight);
    this.scrollOffsetX = 0;
    this.scrollDeltaX = 0;
    this.scrollDeltaY = 0;
    this.shotCharges = 0;
    this.player.health = 100;
    loadLevel();
    // Moves the player and every sprite down by the part of the scroll below a tile, then removes
    // that part from the scroll. scrollOffsetY becomes a multiple of 16 and nothing moves relative
    // to the map.
    this.player.y += (this.scrollOffsetY & 0xF);
    Enumeration enumeration = this.imageLoader.sprites.elements();
    while (enumeration.hasMoreElements())
    {
      Sprite sprite = (Sprite)enumeration.nextElement();
      sprite.y += (this.scrollOffsetY & 0xF);
    }
    this.scrollOffsetY -= (this.scrollOffsetY & 0xF);
    // State 11 clears the screen once and then falls through to play (state 5).
    this.gameTask.counter = 0;
    this.gameTask.phase = 5;
    this.gameState = 11;
    repaint();
  }
  
  /**
   * Draws the screen for gameState. Cases 9, 40, 41, 11 and 42 do setup and fall through into 1,
   * 3, 4, 5 and 31. Cases 25 and 46 draw once and switch to 36, which redraws only the progress
   * bar.
   */
  public final void paint(Graphics g)
  {
    switch (this.gameState)
    {
    case 9: 
      // Returning to the main menu saves the settings and drops the player so it can be collected.
      saveSettings();
      this.menuSize = GameText.mainMenuItems.length;
      this.resumeLevel = false;
      this.player = null;
      System.gc();
      this.gameState = 1;
    case 1: 
    {
      // Main menu: the title image with the main menu items over it.
      g.setClip(0, 0, getWidth(), getHeight());
      g.fillRect(0, 0, getWidth(), getHeight());
      g.drawImage(this.titleImage1, 0, 0, Graphics.TOP | Graphics.LEFT);
      drawMenuItems(g, GameText.mainMenuItems, 30, 0);
      break;
    }
    // Wraps the chosen help text and falls into state 3. With poundIsFire, help item 2 shows the
    // next story entry instead.
    case 40: 
      if ((this.menuIndex == 2) && (this.poundIsFire)) {
        wrapText(GameText.storyLines[(this.menuIndex + 1)], getWidth());
      } else {
        wrapText(GameText.storyLines[this.menuIndex], getWidth());
      }
      // A line is drawn from lineBreaks[topLine + i - 1] to lineBreaks[topLine + i], trimmed of its
      // newline. Drawing stops at the last break when the text has fewer lines than the screen.
      this.topLine = 1;
      this.maxTopLine = (this.lineBreaks.length - 1);
      // Later paints skip the wrap and go straight to drawing.
      this.gameState = 3;
    case 3: 
      g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      drawFrame(g, panelWidth, panelHeight, 8, false);
      drawWrappedText(g, "ayuda", this.centerX, this.halfMapHeight - 73 + 3, 'c', 0);
      // Stops after visibleLines lines or at the last break, whichever comes first.
      for (int i = 0; (i < this.visibleLines) && (this.topLine + i <= this.maxTopLine); i++) {
        if ((this.menuIndex == 2) && (this.poundIsFire)) {
          drawWrappedText(g, GameText.storyLines[(this.menuIndex + 1)].substring(this.lineBreaks[(this.topLine + i - 1)], this.lineBreaks[(this.topLine + i)]).trim(), this.centerX - 73 + 12, this.halfMapHeight - 73 + 31 + 14 * i, 'l', 0);
        } else {
          drawWrappedText(g, GameText.storyLines[this.menuIndex].substring(this.lineBreaks[(this.topLine + i - 1)], this.lineBreaks[(this.topLine + i)]).trim(), this.centerX - 73 + 12, this.halfMapHeight - 73 + 31 + 14 * i, 'l', 0);
        }
      }
      // An up arrow shows when lines are hidden above, and a down arrow when lines remain past the
      // last visible one. Both are clipped from menuTileImage.
      if (this.topLine > 1)
      {
        g.setClip(this.centerX + 73 - 8, this.centerY - 57 + 8, 5, 3);
        g.drawImage(this.menuTileImage, this.centerX + 73 - 8, -22 + this.centerY - 57 + 8, Graphics.TOP | Graphics.LEFT);
      }
      if (this.topLine + this.visibleLines <= this.maxTopLine)
      {
        g.setClip(this.centerX + 73 - 8, this.centerY + 57 - 8, 5, 3);
        g.drawImage(this.menuTileImage, this.centerX + 73 - 8, -24 + this.centerY + 57 - 8, Graphics.TOP | Graphics.LEFT);
      }
      break;
    case 41: 
      // Wraps the about text to the screen width and resets the scroll, then falls into state 4.
      wrapText("示例传媒集团\n明日在线 今日再现\nwww.publisher.example\n客服电话：010-55501234\nservice@publisher.example\n内容提供：\n示例工作室 inc.", getWidth());
      this.menuIndex = 0;
      this.topLine = 1;
      this.maxTopLine = (this.lineBreaks.length - 1);
      this.gameState = 4;
    case 4: 
    {
      g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      short s1 = 0;
      // Draws every wrapped line from the left edge, one every font height + 1 px, with
      // surrounding whitespace trimmed.
      for (int i = 0; i < this.lineBreaks.length; i++)
      {
        String str = "示例传媒集团\n明日在线 今日再现\nwww.publisher.example\n客服电话：010-55501234\nservice@publisher.example\n内容提供：\n示例工作室 inc.".substring(s1, this.lineBreaks[i]).trim();
        s1 = this.lineBreaks[i];
        g.setColor(16777215);
        g.drawString(str, 0, i * (menuFont.getHeight() + 1), Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
      }
      break;
    }
    case 11: 
      // A black screen once before the first play frame.
      fillScreen(g, 0, 0, 0);
      this.gameState = 5;
    case 5: 
    {
      this.freeMemoryStart = Runtime.getRuntime().freeMemory();
      // Renders the tiles for the current scroll into backBuffer, then copies it shifted so the
      // sub-tile scroll shows. Example: scrollOffsetX 4 and scrollOffsetY 100 draw it at x -4, y
      // -4 - 16 = -20.
      this.imageLoader.drawTileLayer(16, this.scrollOffsetX, this.scrollOffsetY, this.backBuffer);
      g.setClip(0, 0, this.canvasWidth, this.mapHeight);
      g.drawImage(this.backBuffer, 0 - this.scrollOffsetX, 0 - (this.scrollOffsetY & 0xF) - 16, Graphics.TOP | Graphics.LEFT);
      // Sprites first, then the player over them.
      this.imageLoader.drawSprites(g);
      this.imageLoader.drawSprite(this.player, g);
      g.setClip(0, 0, this.canvasWidth, this.mapHeight);
      // Particles are advanced here in paint rather than in updateGame(), so they move once per
      // paint.
      for (int j = 0; j < 20; j++) {
        if (this.particleTimers[j] != 0)
        {
          g.setColor(this.particleColors[j]);
          // Red and orange sparks use signed timers: negative ones move left, positive ones right.
          // Each step moves toward 0, and sparkSteps by magnitude gives the step. Example: timer -3
          // becomes -2, x drops by 5 and y by 3.
          if ((this.particleColors[j] == particleRed) || (this.particleColors[j] == particleOrange))
          {
            // A spark is a short line as long as its timer, pointing the way it travels.
            g.drawLine(this.particleX[j], this.particleY[j], this.particleX[j] + this.particleTimers[j], this.particleY[j] + 1);
            if (this.particleTimers[j] < 0)
            {
              this.particleTimers[j] += 1;
              this.particleX[j] -= this.sparkSteps[(0 - this.particleTimers[j])] + this.scrollDeltaX;
              this.particleY[j] -= this.sparkSteps[(0 - this.particleTimers[j] + 1)] - this.scrollDeltaY;
            }
            else if (this.particleTimers[j] > 0)
            {
              this.particleTimers[j] -= 1;
              this.particleX[j] += this.sparkSteps[this.particleTimers[j]] - this.scrollDeltaX;
              this.particleY[j] -= this.sparkSteps[(this.particleTimers[j] + 1)] - this.scrollDeltaY;
            }
          }
          else if (this.particleColors[j] == particleGray)
          {
            // Gray: a single dot that rises 1 px per paint and lives for as many paints as its
            // timer.
            g.drawLine(this.particleX[j], this.particleY[j], this.particleX[j], this.particleY[j]);
            this.particleTimers[j] -= 1;
            this.particleY[j] -= (1 - this.scrollDeltaY);
            this.particleX[j] -= this.scrollDeltaX;
          }
          else if (this.particleColors[j] == particleCyan)
          {
            // Cyan drops are cleared outside the 12 by 16 map or on a solid tile (attribute 1);
            // otherwise they fall 8 px per paint. Their timer is not counted down, so only these
            // checks end them. Example: x 40 and y + scroll 150 probe tile [2][9].
            if ((this.particleX[j] >> 4 >= 12) || (this.particleX[j] >> 4 < 0) || (this.particleY[j] + this.scrollOffsetY >> 4 >= 16) || (this.particleY[j] + this.scrollOffsetY >> 4 < 0)) {
              this.particleTimers[j] = 0;
            } else if (this.tileTypes[this.tileMap[(this.particleX[j] >> 4)][(this.particleY[j] + this.scrollOffsetY >> 4)]][1] == 1) {
              this.particleTimers[j] = 0;
            } else {
              g.drawLine(this.particleX[j], this.particleY[j], this.particleX[j], this.particleY[j] - 1);
              this.particleY[j] += (8 - this.scrollDeltaY);
              this.particleX[j] -= this.scrollDeltaX;
            }
          }
        }
      }
      // Health bar clip: health 60 gives k = 10, showing the lower 20 px. At 100 the full bar
      // shows.
      int k = 30 - this.player.health / 3;
      // The bar fill is taken from guiImage at an x offset of -31, then the 36 by 36 frame is
      // drawn over it.
      g.setClip(5, 5 + k, 30, 30 - k);
      g.drawImage(this.guiImage, -31, 5, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, 36, 36);
      g.drawImage(this.guiImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      // true when an enemy is close enough on the player's row to be bitten
      boolean biteTarget = false;
      if ((this.player.phase == 0) && (!this.flying) && (!this.shielded))
      {
        Enumeration enumeration = this.imageLoader.sprites.elements();
        while (enumeration.hasMoreElements())
        {
          Sprite sprite = (Sprite)enumeration.nextElement();
          // Biteable sprites: types 10 and 11 at any time, and bosses 14 to 18 only when idle
          // (state 0) or in a special attack (19 or 20) with phase above 16. The sprite must be at
          // exactly the player's y, less than 32 px away sideways, and not left of the screen.
          if (((sprite.type == 10) || (sprite.type == 11) || ((sprite.type > 13) && (sprite.type < 19) && ((sprite.state == 0) || ((sprite.phase > 16) && ((sprite.state == 20) || (sprite.state == 19)))))) && (sprite.y == this.player.y) && ((sprite.x - this.player.x < 0 ? 0 - (sprite.x - this.player.x) : sprite.x - this.player.x) < 32) && (sprite.x >= 0))
          {
            biteTarget = true;
            break;
          }
        }
      }
      // Without a bite target, one 3 by 11 pip is drawn per shot charge, stepping 4 px left from
      // the right edge, so pip 1 is at canvasWidth - 8. With a target, a 16 by 16 bite icon
      // replaces the pips.
      if (!biteTarget)
      {
        for (int m = 1; m <= this.shotCharges; m++)
        {
          g.setClip(this.canvasWidth - 4 - (m << 2), getHeight() - 15, 3, 11);
          g.drawImage(this.guiImage, -67 + (this.canvasWidth - 4 - (m << 2)), getHeight() - 15, Graphics.TOP | Graphics.LEFT);
        }
      }
      else
      {
        g.setClip(this.canvasWidth - 20, getHeight() - 20, 16, 16);
        g.drawImage(this.guiImage, -67 + (this.canvasWidth - 20), -11 + (getHeight() - 20), Graphics.TOP | Graphics.LEFT);
      }
      g.setClip(0, 0, getWidth(), 50);
      if (this.bonusHeartImage == null) {
        try
        {
          this.bonusHeartImage = Image.createImage("/bonus_coeur.png");
        }
        catch (Exception e) {}
      }
      // Heart icon at the top right, with the lives count to its right.
      g.drawImage(this.bonusHeartImage, getWidth() - this.bonusHeartImage.getWidth() - 11, 0, Graphics.TOP | Graphics.LEFT);
      g.setColor(16777215);
      g.drawString(Integer.toString(lives), getWidth() - 10, 0, Graphics.TOP | Graphics.LEFT);
      g.setColor(0, 0, 0);
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      // The pause caption and the pause menu are drawn over the playfield, with the menu at the
      // bottom of the screen.
      if (this.paused) {
        drawWrappedText(g, "暂停", this.centerX, this.halfMapHeight + 57 - 36, 'c', 2);
      }
      if (this.showingMenuOptions) {
        drawMenuItems(g, GameText.pauseMenuItems, getHeight() - (menuFont.getHeight() + 2) * GameText.pauseMenuItems.length, 1);
      }
      break;
    }
    case 6: 
      fillScreen(g, 255, 255, 255);
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      // The splash is shown once; the image is released after drawing to free memory.
      g.drawImage(this.newGameImage, this.centerX, this.centerY, Graphics.HCENTER | Graphics.VCENTER);
      this.newGameImage = null;
      System.gc();
      break;
    case 8: 
      fillScreen(g, 255, 255, 255);
      // The title's right edge sits at the screen's right side.
      g.drawImage(this.titleImage, this.screenWidth, this.centerY, Graphics.VCENTER | Graphics.RIGHT);
      // Released after the first draw, as on the splash screen.
      this.titleImage = null;
      System.gc();
      break;
    case 25: 
      fillScreen(g, 0, 0, 0);
      // Loading panel with an empty black bar. The switch to state 36 means later paints redraw
      // only the bar.
      drawFrame(g, panelWidth, 51, 0, false);
      drawWrappedText(g, "cargando", this.centerX, this.halfMapHeight - 16, 'c', 0);
      g.setColor(0, 0, 0);
      g.setClip(this.centerX - 21, this.halfMapHeight + 14 - 1, 62, 8);
      g.fillRect(this.centerX - 21, this.halfMapHeight + 14 - 1, 42, 8);
      this.gameState = 36;
      break;
    case 30: 
      System.gc();
      // Jumps to the paused screen.
      this.paused = true;
      this.gameState = 21;
      break;
    case 42: 
      // Clears the renderer's buffers once, then shows the continue countdown.
      this.imageLoader.resetBuffers(this.backBuffer);
      this.gameState = 31;
    case 31: 
      this.continueTicks += 1;
      fillScreen(g, 0, 0, 0);
      drawFrame(g, panelWidth, 35, 12, false);
      drawWrappedText(g, "¿Continuar?", this.centerX, this.halfMapHeight - 16, 'c', 0);
      // Counts down by one every 10 paints: ticks 1 to 9 show 10, ticks 10 to 19 show 9.
      drawWrappedText(g, "" + (10 - this.continueTicks / 10), this.centerX, this.halfMapHeight + 7, 'c', 0);
      break;
    case 36: 
      g.setColor(0, 0, 0);
      g.setClip(this.centerX - 21, this.halfMapHeight + 14 - 1, 62, 8);
      g.fillRect(this.centerX - 21, this.halfMapHeight + 14 - 1, 42, 8);
      // Fills the bar as a share of loadTotal, clipped to 40 * percent / 100 + 1 px, with the
      // percent capped at 100 once it reaches 99. Example: loadTotal 182 gives 182 / 100 = 1, so
      // progress 91 is 91 percent and a 37-px fill. Totals of 100 or less keep the 62 by 8 clip
      // set above.
      if (this.loadTotal > 100) {
        g.setClip(this.centerX - 20, this.halfMapHeight + 14, 40 * (this.loadProgress / (this.loadTotal / 100) + 1 < 100 ? this.loadProgress / (this.loadTotal / 100) : 100) / 100 + 1, 6);
      }
      g.drawImage(this.menuTileImage, this.centerX - 20, -16 + (this.halfMapHeight + 14), Graphics.TOP | Graphics.LEFT);
      break;
    case 39: 
      // Help menu: a framed list of three topics, with the cursor box around menuIndex.
      this.showingHelp = true;
      g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      drawFrame(g, panelWidth, panelHeightTall, 12, true);
      drawWrappedText(g, "ayuda", this.centerX, this.halfMapHeight - 57 + 14, 'c', 0);
      drawWrappedText(g, "historia", this.centerX, this.halfMapHeight + 57 - 54, 'c', 1);
      drawWrappedText(g, "ayuda general", this.centerX, this.halfMapHeight + 57 - 36, 'c', 2);
      drawWrappedText(g, "controles del jugador", this.centerX, this.halfMapHeight + 57 - 18, 'c', 3);
      break;
    case 43: 
      fillScreen(g, 0, 0, 0);
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      // Page 0 of stage 1 shows no portrait. In world 6, pages after 1 set cheatUnlocked instead.
      // Pages that pass the third test show eveImage, except in stage 3, where odd pages show
      // jvhImage.
      if ((this.dialoguePage == 0) && (this.stage == 1))
      {
        if (this.world > 1) {}
      }
      else if ((this.world > 5) && (this.dialoguePage > 1))
      {
        this.cheatUnlocked = true;
      }
      else if (((this.world == 1) && (this.stage == 1) && (this.dialoguePage == 1)) || ((this.world > 1) && (this.stage == 1) && (this.dialoguePage != 1)) || ((this.stage != 1) && (this.dialoguePage != 0)) || (this.world > 5))
      {
        if (this.stage == 3)
        {
          if ((this.dialoguePage & 0x1) == 1) {
            g.drawImage(this.jvhImage, 0, 0, Graphics.TOP | Graphics.LEFT);
          } else {
            g.drawImage(this.eveImage, 0, 0, Graphics.TOP | Graphics.LEFT);
          }
        }
        else {
          g.drawImage(this.eveImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
      }
      g.setClip(0, 0, getWidth(), getHeight());
      g.setColor(16777215);
      // Soft-key labels in the two lower corners.
      g.drawString("继续", 0, getHeight() - menuFont.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
      g.drawString("返回", getWidth() - menuFont.stringWidth("返回") - 2, getHeight() - menuFont.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
      // The loop body runs at most once, so each paint shows one run of the dialogue. The index
      // (world - 1) × 3 + stage - 1 picks the dialogue, e.g. world 2 stage 3 gives 5. Once every
      // page is shown, a repaint draws none.
      for (int j = 4; (j > 3) && (this.dialoguePage < GameText.levelDialogues[((this.world - 1) * 3 + this.stage - 1)].length) && (!drawTypewriterLine(g, 55, GameText.levelDialogues[((this.world - 1) * 3 + this.stage - 1)][this.dialoguePage], 136, true)); j--) {}
      // The frame is drawn last, over the text.
      if (this.world > 5)
      {
        drawFrame(g, panelWidth, panelHeight, 2, false);
        break;
      }
      drawFrame(g, panelWidth, panelHeight, 10, false);
      break;
    case 45: 
      g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      drawFrame(g, panelWidth, panelHeightTall, 12, false);
      // Confirmation screen for resetting progress.
      drawWrappedText(g, "reiniciar el juego?", this.centerX, this.halfMapHeight - 7, 'c', 0);
      break;
    case 46: 
      fillScreen(g, 0, 0, 0);
      drawFrame(g, panelWidth, 51, 0, false);
      drawWrappedText(g, "cargando gráficos", this.centerX, this.halfMapHeight - 16, 'c', 0);
      g.setColor(0, 0, 0);
      g.setClip(this.centerX - 21, this.halfMapHeight + 14 - 1, 62, 8);
      g.fillRect(this.centerX - 21, this.halfMapHeight + 14 - 1, 42, 8);
      this.gameState = 36;
      break;
    case 48: 
      fillScreen(g, 0, 0, 0);
      drawFrame(g, panelWidth, panelHeightTall, 12, true);
      drawWrappedText(g, "opciones", this.centerX, this.halfMapHeight - 57 + 14, 'c', 0);
      // The option text follows the current soundOn value.
      if (this.soundOn) {
        drawWrappedText(g, "sonido : on", this.centerX, this.halfMapHeight + 57 - 36, 'c', 1);
      } else {
        drawWrappedText(g, "sonido : off", this.centerX, this.halfMapHeight + 57 - 36, 'c', 1);
      }
      drawWrappedText(g, "reiniciar el juego", this.centerX, this.halfMapHeight + 57 - 18, 'c', 2);
      break;
    default: 
      break;
    }
  }
  
  /**
   * Handles a key for the current gameState. In menus, keys move menuIndex with wrap-around and
   * reset the cursor box. In play, keys set the player's state, which updateGame() then acts on.
   * When poundIsFire is set, the digit bindings are dropped or moved.
   */
  protected void keyPressed(int key)
  {
    TextForm form;
    switch (this.gameState)
    {
    case 1: 
      // Soft keys skip navigation and select the current item directly. Other keys select only on
      // FIRE, or on '5' when poundIsFire is false.
      if ((key != keySoftLeft) && (key != keySoftRight))
      {
        // Up from item 0 wraps to the last item.
        if ((getGameAction(key) == UP) || ((!this.poundIsFire) && (key == KEY_NUM2)))
        {
          if (this.menuIndex == 0) {
            this.menuIndex = (this.menuSize - 1);
          } else {
            this.menuIndex -= 1;
          }
          this.cursorWidth = 20;
          this.cursorHeight = 18;
          break;
        }
        if ((getGameAction(key) == DOWN) || ((!this.poundIsFire) && (key == KEY_NUM8)))
        {
          if (this.menuIndex == this.menuSize - 1) {
            this.menuIndex = 0;
          } else {
            this.menuIndex += 1;
          }
          this.cursorWidth = 20;
          this.cursorHeight = 18;
          repaint();
          break;
        }
        // Also selects on FIRE, or on '5' unless poundIsFire.
        if ((getGameAction(key) != FIRE) && ((this.poundIsFire) || (key != KEY_NUM5)) && (key != keySoftLeft)) {
          break;
        }
      }
      switch (this.menuIndex)
      {
      // New game: the dialogue for the saved world and stage is shown first (state 43, task phase
      // 7).
      case 0: 
        this.dialoguePage = 0;
        this.lineStart = 0;
        this.textPos = 0;
        this.gameTask.counter = 0;
        this.gameTask.phase = 7;
        this.gameState = 43;
        repaint();
        break;
      case 1: 
        // Help and about open in a separate TextForm screen that is given this canvas.
        form = new TextForm("帮助", GameText.storyLines[0], this);
        Display.getDisplay(Vampire.getInstance()).setCurrent(form);
        break;
      case 2: 
        form = new TextForm("关于", "示例传媒集团\n明日在线 今日再现\nwww.publisher.example\n客服电话：010-55501234\nservice@publisher.example\n内容提供：\n示例工作室 inc.", this);
        Display.getDisplay(Vampire.getInstance()).setCurrent(form);
        break;
      case 3: 
        this.midlet.exit();
        break;
      default: 
        break;
      }
      break;
    case 3: 
      // Soft right leaves the help text for the help menu (state 39, three items).
      if (key == keySoftRight)
      {
        this.gameTask.phase = 3;
        this.gameTask.counter = 0;
        this.menuIndex = 0;
        this.menuSize = 3;
        this.gameState = 39;
      }
      else if (this.textPos >= GameText.storyLines[this.menuIndex].length())
      {
        this.textPos = 0;
        break;
      }
      // Scrolling stops at the first line, and also once the last line is visible.
      if (((getGameAction(key) == UP) || ((!this.poundIsFire) && (key == KEY_NUM2))) && 
        (this.topLine > 1)) {
        this.topLine -= 1;
      } else if (((getGameAction(key) == DOWN) || ((!this.poundIsFire) && (key == KEY_NUM8))) && 
        (this.topLine + this.visibleLines <= this.maxTopLine)) {
        this.topLine += 1;
      }
      repaint();
      break;
    case 4: 
      // Soft left returns to the main menu through state 9.
      if (key == keySoftLeft)
      {
        this.menuIndex = 0;
        this.menuSize = GameText.mainMenuItems.length;
        this.gameTask.phase = 3;
        this.gameTask.counter = 0;
        this.gameState = 9;
      }
      repaint();
      break;
    case 5: 
    case 11: 
      // Keys are ignored while dying (9), biting (16) or dashing (18).
      if ((this.player.state != 9) && (this.player.state != 16) && (this.player.state != 18))
      {
        this.continueTicks = 0;
        // Soft right toggles pause; with the pause menu open, it only clears the pause.
        if (key == keySoftRight)
        {
          if (!this.showingMenuOptions) {
            this.paused = (!this.paused);
          } else {
            this.paused = false;
          }
          repaint();
          break;
        }
        if (key == keySoftLeft)
        {
          // The first soft left opens the pause menu, and the next one runs its item: 0 closes the
          // menu, 1 and 2 open help and about, 3 exits.
          if (!this.showingMenuOptions)
          {
            this.showingMenuOptions = true;
          }
          else
          {
            switch (this.menuIndex)
            {
            case 0: 
              this.showingMenuOptions = false;
              repaint();
              break;
            case 1: 
              form = new TextForm("帮助", GameText.storyLines[0], this);
              Display.getDisplay(Vampire.getInstance()).setCurrent(form);
              break;
            case 2: 
              form = new TextForm("关于", "示例传媒集团\n明日在线 今日再现\nwww.publisher.example\n客服电话：010-55501234\nservice@publisher.example\n内容提供：\n示例工作室 inc.", this);
              Display.getDisplay(Vampire.getInstance()).setCurrent(form);
              break;
            case 3: 
              this.midlet.exit();
              break;
            default: 
              break;
            }
          }
          if (this.showingMenuOptions) {
            this.paused = false;
          }
          repaint();
          break;
        }
        // Each nested test below rejects one key: UP, then DOWN, then LEFT, RIGHT and FIRE. DOWN
        // passes inward when the player is already climbing down. The innermost block handles the
        // remaining keys, and the code after each closing brace handles the key just rejected.
        if ((getGameAction(key) != UP) && ((this.poundIsFire) || (key != KEY_NUM2)))
        {
          if (((getGameAction(key) != DOWN) && ((this.poundIsFire) || (key != KEY_NUM8))) || (this.player.state == 7))
          {
            if ((getGameAction(key) != LEFT) && ((this.poundIsFire) || (key != KEY_NUM4)))
            {
              if ((getGameAction(key) != RIGHT) && ((this.poundIsFire) || (key != KEY_NUM6)))
              {
                if (((getGameAction(key) != FIRE) && ((this.poundIsFire) || (key != KEY_NUM5))) || (this.player.phase != 0) || (this.shielded))
                {
                  // Dash key ('3', or '0' when poundIsFire): a dash starts only when the player is
                  // not flying and the tile under the feet in the player's column is not empty.
                  if (((!this.poundIsFire) && (key == KEY_NUM3)) || ((this.poundIsFire) && (key == KEY_NUM0)))
                  {
                    if ((!this.flying) && (this.tileTypes[this.tileMap[(this.player.x >> 4)][((this.player.y + this.scrollOffsetY >> 4) + 2)]][1] != 0))
                    {
                      this.scrolledToEnd = false;
                      this.player.state = 18;
                      this.player.frame = 0;
                      this.jumpStep = 0;
                    }
                    break;
                  }
                  // Level skip ('0', or '5' when poundIsFire) with either cheat flag set: goes to
                  // the next stage or world in the same way as reaching an exit.
                  if ((((!this.poundIsFire) && (key == KEY_NUM0)) || ((this.poundIsFire) && (key == KEY_NUM5)) || (key == keySoftLeft)) && ((this.cheatEnabled) || (this.cheatUnlocked)))
                  {
                    this.imageLoader.resetBuffers(this.backBuffer);
                    if (this.stage < 3) {
                      this.stage += 1;
                    } else {
                      this.stage = 1;
                      if (this.world < 6) {
                        this.world += 1;
                      }
                    }
                    try
                    {
                      this.levelStream.close();
                    }
                    catch (Exception e) {}
                    this.dialoguePage = 0;
                    this.lineStart = 0;
                    this.textPos = 0;
                    this.gameTask.counter = 0;
                    this.gameTask.phase = 7;
                    this.gameState = 43;
                    repaint();
                    return;
                  }
                  try
                  {
                    // With cheatEnabled, '*' (or '6') pulls in 16 columns at once and sets every
                    // sprite dying, and '#' (or '7') turns on flying. An exception from the column
                    // loads just ends the key handling.
                    if ((((!this.poundIsFire) && (key == KEY_STAR)) || ((this.poundIsFire) && (key == KEY_NUM6))) && (this.cheatEnabled))
                    {
                      for (int i = 0; i < 16; i++) {
                        loadNextColumn();
                      }
                      this.scrollOffsetY = 16;
                      Enumeration enumeration = this.imageLoader.sprites.elements();
                      while (enumeration.hasMoreElements())
                      {
                        Sprite sprite = (Sprite)enumeration.nextElement();
                        sprite.count = 0;
                        sprite.state = 9;
                      }
                      break;
                    }
                    if ((((!this.poundIsFire) && (key == KEY_POUND)) || ((this.poundIsFire) && (key == KEY_NUM7))) && (this.cheatEnabled)) {
                      this.flying = true;
                    }
                    break;
                  }
                  catch (Exception e)
                  {
                    break;
                  }
                }
                // FIRE with no attack cooldown and no shield starts an attack (state 3).
                // updateGame() then bites or shoots.
                this.player.frame = 0;
                this.player.state = 3;
                break;
              }
              // RIGHT starts walking right (state 1) and LEFT walking left (state 2), both from
              // animation frame 0.
              this.player.frame = 0;
              this.player.state = 1;
              break;
            }
            this.player.frame = 0;
            this.player.state = 2;
            break;
          }
          // DOWN on a ladder (attribute 6) starts climbing down, but only at x offsets 0, 4 or 12
          // within a tile. When flying it works anywhere. alignPending makes the first climb step
          // align x to the tile.
          if ((!this.showingMenuOptions) && (!this.paused))
          {
            if (((tileAt(1, -8, 0, 0, 2) == 6) && (((this.player.x + this.scrollOffsetX & 0xF) == 12) || ((this.player.x + this.scrollOffsetX & 0xF) == 4) || ((this.player.x + this.scrollOffsetX & 0xF) == 0))) || (this.flying))
            {
              this.player.state = 7;
              this.alignPending = true;
            }
            break;
          }
          // In the pause menu, DOWN moves the cursor down and stops at item 3.
          if (this.showingMenuOptions)
          {
            if (this.menuIndex < 3) {
              this.menuIndex += 1;
            }
            repaint();
          }
          break;
        }
        // UP: a jump starts only while falling is false and one of the two tiles under the feet
        // is not empty. A ladder tile above starts climbing up.
        if ((!this.showingMenuOptions) && (!this.paused))
        {
          if ((!this.falling) && (!this.flying) && ((this.tileTypes[this.tileMap[(this.player.x >> 4)][((this.player.y + this.scrollOffsetY >> 4) + 2)]][1] != 0) || (this.tileTypes[this.tileMap[((this.player.x >> 4) + 1)][((this.player.y + this.scrollOffsetY >> 4) + 2)]][1] != 0)))
          {
            this.jumpStep = 0;
            this.player.frame = 0;
            this.jumping = true;
            this.scrolledToEnd = false;
          }
          if (((tileAt(1, -8, 0, 0, 1) == 6) && (((this.player.x + this.scrollOffsetX & 0xF) == 12) || ((this.player.x + this.scrollOffsetX & 0xF) == 4) || ((this.player.x + this.scrollOffsetX & 0xF) == 0))) || (this.flying))
          {
            this.player.state = 6;
            this.alignPending = true;
          }
          break;
        }
        // In the pause menu, UP moves the cursor up and stops at item 0.
        if (this.showingMenuOptions)
        {
          if (this.menuIndex > 0) {
            this.menuIndex -= 1;
          }
          repaint();
        }
      }
      break;
    case 6: 
      // Any key moves from the splash to the title (state 8), and from the title to the main menu
      // (state 9).
      this.gameTask.counter = 0;
      this.gameTask.phase = 2;
      this.gameState = 8;
      repaint();
      break;
    case 8: 
      this.gameTask.counter = 0;
      this.gameTask.phase = 3;
      this.gameState = 9;
      repaint();
      break;
    case 21: 
      // Paused screen: soft left resumes play directly, while soft right goes through state 11,
      // which clears the screen first.
      if (key == keySoftLeft)
      {
        this.gameTask.phase = 5;
        this.gameState = 5;
        repaint();
      }
      if (key == keySoftRight)
      {
        this.gameTask.counter = 0;
        this.gameTask.phase = 5;
        this.gameState = 11;
        repaint();
      }
      break;
    case 31: 
      // Continue screen: soft left restarts the current level with the same world and stage; soft
      // right gives up and returns to the main menu.
      if (key == keySoftLeft)
      {
        this.resumeLevel = true;
        startNewGame();
        break;
      }
      if (key == keySoftRight)
      {
        this.resumeLevel = false;
        this.menuIndex = 0;
        this.menuSize = GameText.mainMenuItems.length;
        this.gameTask.phase = 3;
        this.gameTask.counter = 0;
        this.gameState = 9;
      }
      break;
    case 39: 
      if ((getGameAction(key) == UP) || ((!this.poundIsFire) && (key == KEY_NUM2)))
      {
        if (this.menuIndex == 0) {
          this.menuIndex = (this.menuSize - 1);
        } else {
          this.menuIndex -= 1;
        }
        this.cursorWidth = 20;
        this.cursorHeight = 18;
        break;
      }
      if ((getGameAction(key) == DOWN) || ((!this.poundIsFire) && (key == KEY_NUM8)))
      {
        if (this.menuIndex == this.menuSize - 1) {
          this.menuIndex = 0;
        } else {
          this.menuIndex += 1;
        }
        this.cursorWidth = 20;
        this.cursorHeight = 18;
        break;
      }
      // Selecting an item opens the chosen help text through state 40, which wraps it.
      if ((getGameAction(key) == FIRE) || ((!this.poundIsFire) && (key == KEY_NUM5)) || (key == keySoftLeft))
      {
        this.gameState = 40;
        break;
      }
      // Back returns to the pause screen when a level is running, and to the main menu otherwise.
      if (key == keySoftRight)
      {
        this.menuIndex = 0;
        if (this.resumeLevel)
        {
          this.menuSize = 3;
          this.gameState = 21;
          break;
        }
        this.menuSize = GameText.mainMenuItems.length;
        this.gameState = 1;
      }
      break;
    case 43: 
      if (key == keySoftLeft)
      {
        // After the last dialogue page, soft left starts the level. In world 6 the game is over
        // instead, so world and stage restart at 1 and the main menu shows. Before the last page,
        // each soft left repaints to show the next chunk.
        if (this.dialoguePage >= GameText.levelDialogues[((this.world - 1) * 3 + this.stage - 1)].length)
        {
          if (this.world < 6)
          {
            this.resumeLevel = true;
            startNewGame();
          }
          else
          {
            this.world = 1;
            this.stage = 1;
            this.resumeLevel = false;
            this.menuIndex = 0;
            this.menuSize = GameText.mainMenuItems.length;
            this.gameTask.phase = 3;
            this.gameTask.counter = 0;
            this.gameState = 9;
          }
        }
        else {
          repaint();
        }
      }
      else if ((key == keySoftRight) && (this.world < 6))
      {
        // Soft right skips to the main menu, except in world 6.
        this.gameState = 9;
        repaint();
      }
      break;
    case 45: 
      if (key == keySoftLeft)
      {
        this.world = 1;
        this.stage = 1;
        this.menuIndex = 0;
        this.menuSize = 2;
        this.gameState = 48;
      }
      else if (key == keySoftRight)
      {
        this.menuIndex = 0;
        this.menuSize = 2;
        this.gameState = 48;
      }
      break;
    case 48: 
      // The options menu takes the digit keys whatever poundIsFire says.
      if ((getGameAction(key) == UP) || (key == KEY_NUM2) || (key == getKeyCode(UP)))
      {
        if (this.menuIndex == 0) {
          this.menuIndex = (this.menuSize - 1);
        } else {
          this.menuIndex -= 1;
        }
        this.cursorWidth = 20;
        this.cursorHeight = 18;
        break;
      }
      if ((getGameAction(key) == DOWN) || (key == KEY_NUM8) || (key == getKeyCode(DOWN)))
      {
        if (this.menuIndex == this.menuSize - 1) {
          this.menuIndex = 0;
        } else {
          this.menuIndex += 1;
        }
        this.cursorWidth = 20;
        this.cursorHeight = 18;
        break;
      }
      // Selecting item 0 flips sound; item 1 asks to confirm the reset (state 45).
      if ((getGameAction(key) == FIRE) || (key == KEY_NUM5) || (key == keySoftLeft))
      {
        switch (this.menuIndex)
        {
        case 0: 
          this.soundOn = (!this.soundOn);
          break;
        case 1: 
          this.gameState = 45;
          break;
        default: 
          break;
        }
        break;
      }
      // Soft right leaves the options through state 9, which saves the settings.
      if (key == keySoftRight) {
        this.gameState = 9;
      }
      break;
    default: 
      break;
    }
  }
  
  /**
   * Acts during play only. Releasing left, right or '3' while in state 1, 2 or 11 makes the player
   * stand, and any release while flying does the same. Releasing up or down while climbing sets
   * state 8.
   */
  protected void keyReleased(int key)
  {
    if (this.gameState == 5) {
      if ((((getGameAction(key) != LEFT) && (key != KEY_NUM4) && (key != getKeyCode(LEFT)) && (getGameAction(key) != RIGHT) && (key != KEY_NUM6) && (key != getKeyCode(RIGHT)) && (key != KEY_NUM3)) || ((this.player.state != 1) && (this.player.state != 2) && (this.player.state != 11)) || (this.player.state == 16)) && (!this.flying))
      {
        if (((getGameAction(key) == UP) || (key == KEY_NUM2) || (key == getKeyCode(UP)) || (getGameAction(key) == DOWN) || (key == KEY_NUM8) || (key == getKeyCode(DOWN))) && 
          (this.player.state != 16) && 
          ((this.player.state == 6) || (this.player.state == 7))) {
          this.player.state = 8;
        }
      }
      else
      {
        this.player.state = 0;
        this.player.frame = 0;
      }
    }
  }
  
  /**
   * Reads the given attribute of the tile at the player's map position, shifted back by offsetX
   * and offsetY pixels and then by cellX columns and cellY rows. Returns 0 outside the 12 by 16
   * map or on any exception, so off-map probes look empty. Example: x 40, scrollOffsetX 8 and
   * offsetX -8 give column (40 + 8 + 8) >> 4 = 3; y 80, scrollOffsetY 64 and cellY 2 give row 9 +
   * 2 = 11, the tile under a 32-px-tall player.
   */
  private final int tileAt(int attribute, int offsetX, int offsetY, int cellX, int cellY)
  {
    try
    {
      if (((this.player.y + this.scrollOffsetY - offsetY >> 4) + cellY >= 0) && ((this.player.x + this.scrollOffsetX - offsetX >> 4) + cellX >= 0) && ((this.player.y + this.scrollOffsetY - offsetY >> 4) + cellY < 16) && ((this.player.x + this.scrollOffsetX - offsetX >> 4) + cellX < 12))
      {
        return this.tileTypes[this.tileMap[(this.player.x + this.scrollOffsetX - offsetX >> 4) + cellX][(this.player.y + this.scrollOffsetY - offsetY >> 4) + cellY]][attribute];
      }
      return 0;
    }
    catch (Exception e)
    {
      return 0;
    }
  }
  
  /**
   * Starts up to count particles of the given colour at x, y in free slots (timer 0 or less),
   * stopping after slot 19. Sparks are scattered within 4 px: those placed right of x get a
   * negative timer, the rest a positive one. Other kinds start exactly at x, y. A random timer of
   * 0 leaves its slot free.
   */
  private final void spawnParticles(int x, int y, int count, int color)
  {
    int i = 0;
    for (int j = 0; (i < count) && (j < 20); j++) {
      if (this.particleTimers[j] <= 0)
      {
        if ((color == particleRed) || (color == particleOrange))
        {
          this.particleX[j] = (x - 4 + this.imageLoader.randomInt(8));
          this.particleY[j] = (y - 4 + this.imageLoader.randomInt(8));
          if (this.particleX[j] > x) {
            this.particleTimers[j] = (0 - this.imageLoader.randomInt(8));
          } else {
            this.particleTimers[j] = this.imageLoader.randomInt(8);
          }
        }
        else
        {
          this.particleX[j] = x;
          this.particleY[j] = y;
          this.particleTimers[j] = this.imageLoader.randomInt(8);
        }
        this.particleColors[j] = color;
        i++;
      }
    }
  }
  
  /**
   * Adjusts height for a slope tile (kind 2 to 5) found in probe row 1 (side 1) or row 2 (side 2).
   * The offset i depends on the kind and on scrollOffsetX, so the height follows the slope as the
   * view moves 4 px at a time. At the top or bottom scroll limit, with the player past
   * scrollThreshold, it moves the player. Otherwise it aligns scrollOffsetY to a tile, adds i and
   * records the change in scrollDeltaY. It always clears falling.
   */
  private final void followSlope(int side, int slope)
  {
    int i = 0;
    int j = this.scrollOffsetY;
    // Only 0, 4, 8, 12 and 16 have entries; any other scrollOffsetX leaves i at 0.
    switch (this.scrollOffsetX)
    {
    case 0: 
    case 16: 
      if (side == 1)
      {
        if (slope == 2) {
          i = -2;
        } else if (slope == 3) {
          i = -10;
        } else if (slope == 4) {
          i = -14;
        } else if (slope == 5) {
          i = -6;
        }
      }
      else if (side == 2) {
        if (slope == 2) {
          i = 14;
        } else if (slope == 3) {
          i = 6;
        } else if (slope == 4) {
          i = 2;
        } else if (slope == 5) {
          i = 10;
        }
      }
      break;
    case 4: 
      if (side == 1)
      {
        if (slope == 2) {
          i = -4;
        } else if (slope == 3) {
          i = -12;
        } else if (slope == 4) {
          i = -12;
        } else if (slope == 5) {
          i = -4;
        }
      }
      else if (side == 2) {
        if (slope == 2) {
          i = 12;
        } else if (slope == 3) {
          i = 4;
        } else if (slope == 4) {
          i = 4;
        } else if (slope == 5) {
          i = 12;
        }
      }
      break;
    case 8: 
      if (side == 1)
      {
        if (slope == 2) {
          i = -6;
        } else if (slope == 3) {
          i = -14;
        } else if (slope == 4) {
          i = -10;
        } else if (slope == 5) {
          i = -2;
        }
      }
      else if (side == 2) {
        if (slope == 2) {
          i = 10;
        } else if (slope == 3) {
          i = 2;
        } else if (slope == 4) {
          i = 6;
        } else if (slope == 5) {
          i = 14;
        }
      }
      break;
    case 12: 
      if (side == 1)
      {
        if (slope == 2) {
          i = -8;
        } else if (slope == 3) {
          i = -16;
        } else if (slope == 4) {
          i = -8;
        } else if (slope == 5) {
          i = 0;
        }
      }
      else if (side == 2) {
        if (slope == 2) {
          i = 8;
        } else if (slope == 3) {
          i = 0;
        } else if (slope == 4) {
          i = 8;
        } else if (slope == 5) {
          i = 16;
        }
      }
      break;
    }
    // Player branch example: side 2 rounds y down to its tile, so y 90 becomes 80, then i is
    // added. Side 1 adds the remainder instead, so 90 becomes 100.
    if ((this.scrollOffsetY == 0) && (this.player.y > this.scrollThreshold))
    {
      if (side == 2) {
        this.player.y -= (this.player.y & 0xF);
      } else {
        this.player.y += (this.player.y & 0xF);
      }
      this.player.y += i;
    }
    else if ((this.scrollOffsetY == 256 - this.mapHeight) && (this.player.y < this.scrollThreshold))
    {
      if (side == 2) {
        this.player.y -= (this.player.y & 0xF);
      } else {
        this.player.y += (this.player.y & 0xF);
      }
      this.player.y += i;
    }
    else
    {
      // Example: scrollOffsetX 4, side 1 and slope 3 give i = -12. The scroll goes from 70 to 64,
      // then to 52, and scrollDeltaY grows by 70 - 52 = 18.
      this.scrollOffsetY -= (this.scrollOffsetY & 0xF);
      this.scrollOffsetY += i;
      this.scrollDeltaY += j - this.scrollOffsetY;
    }
    this.falling = false;
  }
  
  /**
   * Advances one tick. It checks for the level exit and death, counts down attack and effect
   * timers, and moves the player by its state. It then runs the jump, scrolls in new columns,
   * applies floor effects, and falls or follows slopes. Finally it updates each sprite by its type
   * and shifts all sprites by the tick's scroll. It returns early on level end, on losing a life
   * and while dying.
   */
  protected final void updateGame()
  {
    this.scrollDeltaX = (this.scrollDeltaY = 0);
    // Attribute 8 on any of the three body cells, or bossDefeated after a boss falls, ends the
    // level. Stage 3 moves to the next world, up to world 6.
    if ((tileAt(1, 0, 0, 0, 0) == 8) || (tileAt(1, 0, 0, 0, 1) == 8) || (tileAt(1, 0, 0, 0, 2) == 8) || (this.bossDefeated))
    {
      // Level-end path, shared with the skip cheat. After stage 3 the world advances, up to 6. The
      // stream is closed before the dialogue state (43) reopens a level through startNewGame().
      this.imageLoader.resetBuffers(this.backBuffer);
      if (this.stage < 3) {
        this.stage += 1;
      } else {
        this.stage = 1;
        if (this.world < 6) {
          this.world += 1;
        }
      }
      try
      {
        this.levelStream.close();
      }
      catch (Exception e) {}
      this.dialoguePage = 0;
      this.lineStart = 0;
      this.textPos = 0;
      this.gameTask.counter = 0;
      this.gameTask.phase = 7;
      this.gameState = 43;
      repaint();
      return;
    }
    // Health at 0 or below starts the death fall, once.
    if ((this.player.health <= 0) && (this.player.state != 9))
    {
      this.jumpStep = 0;
      this.player.state = 9;
    }
    int i;
    Enumeration enumeration;
    if (this.shielded) {
      for (i = 0; i < 3; i++) {
        spawnParticles(this.player.x + 4 + this.imageLoader.randomInt(8), this.player.y + 16 - this.imageLoader.randomInt(16), 1, particleGray);
      }
    }
    // phase counts down the player's attack cooldown by 1 per tick. When it reaches 1 during a
    // bite, every bitten sprite (state 15) loses 20 health. Bosses among them turn around and get
    // phase 20, and any sprite at 0 health or below starts dying. The attack or bite then ends,
    // and a bite leaves a 12-tick cooldown.
    if (this.player.phase > 0)
    {
      if (this.player.phase == 1)
      {
        if (this.player.state == 16)
        {
          enumeration = this.imageLoader.sprites.elements();
          while (enumeration.hasMoreElements())
          {
            Sprite sprite = (Sprite)enumeration.nextElement();
            if (sprite.state == 15)
            {
              sprite.health -= 20;
              if ((sprite.type >= 14) && (sprite.type <= 18))
              {
                sprite.flipped = (!sprite.flipped);
                sprite.phase = 20;
              }
              if (sprite.health <= 0)
              {
                sprite.phase = 0;
                sprite.count = 0;
                sprite.state = 9;
              }
              else if ((sprite.type >= 14) && (sprite.type <= 18))
              {
                if (sprite.flipped) {
                  sprite.state = 2;
                } else {
                  sprite.state = 1;
                }
              }
              else {
                sprite.state = 0;
              }
            }
          }
        }
        if ((this.player.state == 3) || (this.player.state == 16))
        {
          if (this.player.state == 16) {
            this.player.phase = 12;
          }
          this.player.state = 0;
        }
      }
      else if (this.player.state == 16)
      {
        // Red drops appear while the bite lasts.
        spawnParticles(this.player.x + 8, this.player.y + 8, 1, particleRed);
      }
      this.player.phase -= 1;
    }
    // The player has dropped below the playfield: the stream is closed and a life is lost. With no
    // lives left, the game returns to the main menu and lives refill from startLives; otherwise
    // the same level restarts.
    if (this.player.y >= this.mapHeight)
    {
      try
      {
        this.levelStream.close();
      }
      catch (Exception e) {}
      this.gameTask.counter = 0;
      this.gameTask.phase = 6;
      lives -= 1;
      if (lives <= 0)
      {
        this.resumeLevel = false;
        this.menuIndex = 0;
        this.menuSize = GameText.mainMenuItems.length;
        this.gameTask.phase = 3;
        this.gameTask.counter = 0;
        this.gameState = 9;
        lives = this.startLives;
      }
      else
      {
        this.resumeLevel = true;
        startNewGame();
      }
      return;
    }
    if (this.player.state == 9)
    {
      // Death fall: jumpStep walks bobOffsets from index 1 and then stays on the last value, 16.
      // The player rises 4 px, stops, then drops faster and faster until it leaves the playfield.
      // Nothing else in the tick moves meanwhile.
      if (this.jumpStep < bobOffsets.length - 1) {
        this.jumpStep += 1;
      }
      this.player.y += bobOffsets[this.jumpStep];
      return;
    }
    // Only the first effect that is set among flying, shield and power runs its timer. Flying
    // lasts 50 ticks; shield and power last 60.
    if (this.flying)
    {
      if (this.player.frame == 2) {
        this.player.frame = 0;
      } else {
        this.player.frame += 1;
      }
      if (this.effectTimer == 50) {
        this.flying = false;
      } else {
        this.effectTimer += 1;
      }
    }
    else if (this.shielded)
    {
      this.player.frame ^= 0x1;
      if (this.effectTimer == 60) {
        this.shielded = false;
      } else {
        this.effectTimer += 1;
      }
    }
    else if (this.powered)
    {
      if (this.effectTimer == 60) {
        this.powered = false;
      } else {
        this.effectTimer += 1;
      }
    }
    if (this.player.state == 6)
    {
      // Climbing up continues while the ladder continues above, or, when flying, while the space
      // above is empty. Otherwise the player stands.
      if (((tileAt(1, -4, 0, 0, 0) == 0) && (this.flying)) || ((tileAt(1, -8, 4, 0, 1) == 6) && (!this.flying)))
      {
        if ((this.alignPending) && (!this.flying))
        {
          // Alignment: an x offset of 12 scrolls the map 4 px, and an offset of 4 moves the player
          // 4 px left, so either way x lands on a tile edge.
          if ((this.player.x + this.scrollOffsetX & 0xF) == 12)
          {
            this.scrollDeltaX = 4;
            this.scrollOffsetX += 4;
          }
          else if ((this.player.x + this.scrollOffsetX & 0xF) == 4)
          {
            this.player.x -= 4;
          }
          this.alignPending = false;
        }
        this.jumping = false;
        // Above playerRestY the map scrolls instead, until scroll reaches 0.
        if (this.player.y > this.playerRestY) {
          this.player.y -= 4;
        } else if (this.scrollOffsetY > 0)
        {
          this.scrollOffsetY -= 4;
          this.scrollDeltaY += 4;
        }
        else
        {
          this.player.y -= 4;
        }
      }
      else
      {
        this.player.state = 0;
      }
      if ((!this.flying) && (!this.shielded)) {
        this.player.frame ^= 0x1;
      }
    }
    else if (this.player.state == 7)
    {
      // Climbing down mirrors climbing up, but it also needs x to be at least 4 unless the map is
      // unscrolled.
      if (((tileAt(1, 4, 0, 0, 2) == 0) && (this.flying)) || ((tileAt(1, -8, 0, 0, 2) == 6) && ((this.player.x >= 4) || (this.scrollOffsetX == 0)) && (!this.flying)))
      {
        if ((this.alignPending) && (!this.flying))
        {
          if ((this.player.x + this.scrollOffsetX & 0xF) == 12)
          {
            this.scrollDeltaX = 4;
            this.scrollOffsetX += 4;
          }
          else if ((this.player.x + this.scrollOffsetX & 0xF) == 4)
          {
            this.player.x -= 4;
          }
          this.alignPending = false;
        }
        this.jumping = false;
        if (this.player.y < this.playerRestY) {
          this.player.y += 4;
        } else if (this.scrollOffsetY < 256 - this.mapHeight)
        {
          this.scrollOffsetY += 4;
          this.scrollDeltaY -= 4;
        }
        else
        {
          this.player.y += 4;
        }
      }
      else
      {
        this.player.state = 0;
      }
      if ((!this.flying) && (!this.shielded)) {
        this.player.frame ^= 0x1;
      }
    }
    else if (this.player.state == 1)
    {
      i = 1;
      // Walking right needs the two body cells ahead to be free of solid tiles; while falling, the
      // cell beside the feet must be free too. The player stays at or below x canvasWidth - 16.
      if ((((tileAt(1, 0, 0, 1, 0) != 1) && (tileAt(1, 0, 0, 1, 1) != 1) && (!this.falling)) || ((tileAt(1, 0, 0, 1, 0) != 1) && (tileAt(1, 0, 0, 1, 1) != 1) && (tileAt(1, 0, 0, 1, 2) != 1) && (this.falling)) || ((tileAt(1, 0, 0, 1, 0) != 1) && (tileAt(1, 0, 0, 1, 1) != 1) && (tileAt(1, 0, 0, 1, 2) != 1) && (tileAt(1, 0, 0, 0, 2) != 0))) && (this.player.x < this.canvasWidth - 16))
      {
        // From x 16 onward, walking scrolls the map instead of moving the player, until a boss
        // appears or the level stream ends.
        if ((this.player.x >= 16) && (!this.rightEdgeReached) && (!this.tilesExhausted))
        {
          this.scrollOffsetX += 4;
          this.scrollDeltaX += 4;
        }
        else
        {
          this.player.x += 4;
        }
      }
      this.player.flipped = true;
      if ((!this.flying) && (!this.shielded)) {
        if (this.player.frame == 2) {
          this.player.frame = 0;
        } else {
          this.player.frame += 1;
        }
      }
    }
    else if (this.player.state == 2)
    {
      // Walking left moves only the player, never the map, and stops at x 0.
      if (((tileAt(1, 0, 0, -1, 0) != 1) && (tileAt(1, 0, 0, -1, 1) != 1)) || ((tileAt(1, 0, 0, -1, 0) != 1) && (tileAt(1, 0, 0, -1, 1) != 1) && (tileAt(1, 0, 0, -1, 2) != 1)))
      {
        if (this.player.x > 0) {
          this.player.x -= 4;
        }
        this.player.flipped = false;
        if ((!this.flying) && (!this.shielded)) {
          if (this.player.frame == 2) {
            this.player.frame = 0;
          } else {
            this.player.frame += 1;
          }
        }
      }
    }
    else if (this.player.state == 18)
    {
      i = 1;
      // Dash follows dashOffsets: up to 7 steps moving right and up together, 52 px in total each
      // way. It ends when blocked.
      if ((this.jumpStep < dashOffsets.length) && (!this.flying))
      {
        if (((tileAt(1, 0, 0, 1, 0) != 1) && (tileAt(1, 0, 0, 1, 1) != 1) && (!this.falling)) || ((tileAt(1, 0, 0, 1, 0) != 1) && (tileAt(1, 0, 0, 1, 1) != 1) && (tileAt(1, 0, 0, 1, 2) != 1) && (this.falling)) || ((tileAt(1, 0, 0, 1, 0) != 1) && (tileAt(1, 0, 0, 1, 1) != 1) && (tileAt(1, 0, 0, 1, 2) != 1) && (tileAt(1, 0, 0, 0, 2) != 0) && (tileAt(1, 0, 4, 0, 0) == 0) && (tileAt(1, 0, 4, this.scrollOffsetX != 0 ? 1 : 0, 0) == 0)))
        {
          // Ends the dash when the next step would pass canvasWidth - 16.
          if (this.player.x + dashOffsets[this.jumpStep] < this.canvasWidth - 16)
          {
            if ((this.player.x >= 16) && (!this.rightEdgeReached) && (!this.tilesExhausted))
            {
              this.scrollOffsetX += dashOffsets[this.jumpStep];
              this.scrollDeltaX += dashOffsets[this.jumpStep];
            }
            else
            {
              this.player.x += dashOffsets[this.jumpStep];
            }
            this.player.flipped = true;
            // Same playerRestY and scroll-limit handling as the jump below.
            if (this.player.y - dashOffsets[this.jumpStep] > this.playerRestY) {
              this.player.y -= dashOffsets[this.jumpStep];
            } else if ((this.scrollOffsetY - dashOffsets[this.jumpStep] > 0) && (!this.scrolledToEnd))
            {
              i = this.player.y - this.playerRestY;
              this.player.y = this.playerRestY;
              this.scrollOffsetY -= (dashOffsets[this.jumpStep] - i);
              this.scrollDeltaY += (dashOffsets[this.jumpStep] - i);
            }
            else if (!this.scrolledToEnd)
            {
              this.scrollDeltaY = this.scrollOffsetY;
              this.player.y -= (dashOffsets[this.jumpStep] - this.scrollOffsetY);
              this.scrollOffsetY = 0;
              this.scrolledToEnd = true;
            }
            else
            {
              this.player.y -= dashOffsets[this.jumpStep];
            }
            this.jumpStep += 1;
            if ((!this.flying) && (!this.shielded)) {
              if (this.player.frame == 2) {
                this.player.frame = 0;
              } else {
                this.player.frame += 1;
              }
            }
          }
          else
          {
            this.jumpStep = 0;
            this.player.state = 0;
          }
        }
        else
        {
          this.jumpStep = 0;
          this.player.state = 0;
        }
      }
      else
      {
        this.jumpStep = 0;
        this.player.state = 0;
      }
    }
    else if ((this.player.state == 3) && (this.player.phase == 0))
    {
      // Attack: phase 15 starts the cooldown. The first enemy within 32 px sideways and 16 px
      // vertically is bitten, only while neither jumping nor falling is set.
      this.player.phase = 15;
      enumeration = this.imageLoader.sprites.elements();
      while (enumeration.hasMoreElements())
      {
        Sprite sprite = (Sprite)enumeration.nextElement();
        // Skips sprites that cannot be bitten (the same types and states as the HUD's bite test),
        // and skips all sprites while jumping or falling. It also skips sprites 32 px or more away
        // sideways or 16 px or more vertically, and those off the top or left of the screen.
        if (((sprite.type != 10) && (sprite.type != 11) && ((sprite.type < 14) || (sprite.type > 18) || ((sprite.state != 0) && ((sprite.phase <= 16) || ((sprite.state != 20) && (sprite.state != 19)))))) || (this.jumping) || (this.falling) || ((sprite.x - this.player.x < 0 ? 0 - (sprite.x - this.player.x) : sprite.x - this.player.x) >= 32) || (sprite.x < 0) || ((sprite.y - this.player.y < 0 ? 0 - (sprite.y - this.player.y) : sprite.y - this.player.y) >= 16) || (sprite.y < 0)) {
          continue;
        }
        sprite.phase = 0;
        sprite.state = 15;
        this.player.state = 16;
        // A bite snaps the player onto the enemy. If the enemy was to the right and no boss is on
        // screen, that distance is kept in slideDistance. The bite state then scrolls it away 4 px
        // per tick while moving the player back, so player and enemy drift back together. Example:
        // 24 px takes 6 ticks.
        if ((sprite.x > this.player.x) && (!this.rightEdgeReached))
        {
          this.slideDistance = (sprite.x - this.player.x);
          this.player.x = sprite.x;
        }
        else
        {
          this.player.x = sprite.x;
        }
        this.player.y = sprite.y;
        this.player.frame = 0;
        spawnParticles(this.player.x, this.player.y + 8, 5, particleRed);
        break;
      }
      // With no bite, a shot uses one of the shotCharges. With no charges the attack is
      // cancelled.
      if ((this.shotCharges > 0) && (this.player.state != 16)) {
        this.shotCharges -= 1;
      } else if ((this.shotCharges == 0) && (this.player.state != 16))
      {
        this.player.phase = 0;
        this.player.state = 0;
      }
    }
    else if ((this.player.state == 3) && (this.player.phase == 13) && (this.player.state != 16))
    {
      // Two ticks after an attack with no bite (phase 15 down to 13), a player bolt (type 101)
      // appears 16 px in front at mid height, facing the player's way.
      Sprite bolt = new Sprite(101, 16, 16);
      bolt.flipped = this.player.flipped;
      bolt.setBounds(2, 2, 12, 12);
      if (this.player.flipped) {
        bolt.setPosition(this.player.x + 16, this.player.y + 8);
      } else {
        bolt.setPosition(this.player.x - 16, this.player.y + 8);
      }
      this.imageLoader.sprites.addElement(bolt);
    }
    else if (this.player.state == 16)
    {
      // Each tick of a bite heals 2 health, capped at 100.
      if (this.player.health + 2 > 100) {
        this.player.health = 100;
      } else {
        this.player.health += 2;
      }
      if (this.slideDistance > 0)
      {
        this.scrollOffsetX += 4;
        this.player.x -= 4;
        this.scrollDeltaX += 4;
        this.slideDistance -= 4;
      }
    }
    else if (this.player.state == 0)
    {
      if ((!this.flying) && (!this.shielded)) {
        if (this.player.frame == 2) {
          this.player.frame = 0;
        } else {
          this.player.frame += 1;
        }
      }
    }
    else if ((this.player.state == 16) && (!this.flying) && (!this.shielded)) {
      this.player.frame ^= 0x1;
    }
    // The jump first aligns the vertical scroll to a multiple of 4. Each step needs empty space
    // above the head (one cell, or two when scrolled sideways); otherwise the jump ends.
    if ((this.jumping) && (!this.flying)) {
      if (this.jumpStep < jumpOffsets.length)
      {
        if ((this.scrollOffsetY & 0x3) != 0)
        {
          this.scrollDeltaY += (this.scrollOffsetY & 0x3);
          this.scrollOffsetY -= (this.scrollOffsetY & 0x3);
        }
        if ((tileAt(1, 0, 4, 0, 0) == 0) && (tileAt(1, 0, 4, this.scrollOffsetX != 0 ? 1 : 0, 0) == 0))
        {
          if (this.player.y - jumpOffsets[this.jumpStep] > this.playerRestY)
          {
            this.player.y -= jumpOffsets[this.jumpStep];
          }
          else if ((this.scrollOffsetY - jumpOffsets[this.jumpStep] >= 0) && (!this.scrolledToEnd))
          {
            // Example: y 88, playerRestY 80 and a 16-px step. The player moves the 8 px down to
            // the rest line and the map scrolls the other 8.
            i = this.player.y - this.playerRestY;
            this.player.y = this.playerRestY;
            this.scrollOffsetY -= (jumpOffsets[this.jumpStep] - i);
            this.scrollDeltaY += (jumpOffsets[this.jumpStep] - i);
          }
          else if (!this.scrolledToEnd)
          {
            // The scroll would pass 0, so it takes the room that is left and the player moves the
            // rest. scrolledToEnd then stops further scrolling for this jump.
            this.scrollDeltaY = this.scrollOffsetY;
            this.player.y -= (jumpOffsets[this.jumpStep] - this.scrollOffsetY);
            this.scrollOffsetY = 0;
            this.scrolledToEnd = true;
          }
          else
          {
            this.player.y -= jumpOffsets[this.jumpStep];
          }
          this.jumpStep += 1;
          if (this.player.frame == 2) {
            this.player.frame = 0;
          } else {
            this.player.frame += 1;
          }
        }
        else
        {
          this.jumping = false;
        }
      }
      else
      {
        this.jumping = false;
      }
    }
    // Ambient drops in world 1: when randomInt(16) returns 1, a cyan drop starts at a column edge
    // near the top.
    if ((this.world == 1) && (this.imageLoader.randomInt(16) == 1)) {
      spawnParticles(this.imageLoader.randomInt(6) + 1 << 4, this.imageLoader.randomInt(2), 1, particleCyan);
    }
    // Keeps scrollOffsetX below 16: crossing a tile edge brings in the next column.
    if (this.scrollOffsetX >= 16)
    {
      this.scrollOffsetX -= 16;
      loadNextColumn();
    }
    // Floor effect (attribute 2) of the tile under the feet. Effect 2 takes 4 health per tick and
    // puffs smoke, and starts the death fall when that would leave 0 or less. Effect 3 starts the
    // death fall at once.
    if ((tileAt(2, 0, 0, 0, 2) == 2) && (this.player.state != 9)) {
      if (this.player.health - 4 <= 0)
      {
        this.jumpStep = 0;
        this.player.state = 9;
      }
      else
      {
        spawnParticles(this.player.x + 4 + this.imageLoader.randomInt(8), this.player.y + 8 - this.imageLoader.randomInt(8), 1, particleGray);
        this.player.health -= 4;
      }
    }
    else if ((tileAt(2, 0, 0, 0, 2) == 3) && (this.player.state != 9))
    {
      this.jumpStep = 0;
      this.player.state = 9;
    }
    // Neither solid (1) nor ladder (6) under the feet, and not flying: the player falls, and
    // falling is set true.
    if ((tileAt(1, 0, 0, 0, 2) != 1) && (tileAt(1, -4, 0, this.scrollOffsetX != 0 ? 1 : (this.player.state == 2) || (tileAt(1, 0, 0, 0, 2) == 3) ? 1 : 0, 2) != 1) && (tileAt(1, 0, 0, 0, 2) != 6) && (tileAt(1, -4, 0, this.scrollOffsetX != 0 ? 1 : this.player.state == 2 ? 1 : 0, 2) != 6) && (!this.flying))
    {
      // Aligns the scroll to a multiple of 4 so that 4-px fall steps keep it aligned. A kind-2
      // tile under the feet also sets ignoreStep.
      if ((this.scrollOffsetY & 0x3) != 0)
      {
        System.out.println(tileAt(1, 0, 0, 0, 2));
        if (tileAt(1, 0, 0, 0, 2) == 2) {
          this.ignoreStep = true;
        }
        this.scrollDeltaY += (this.scrollOffsetY & 0x3);
        this.scrollOffsetY -= (this.scrollOffsetY & 0x3);
      }
      this.falling = true;
      i = this.scrollOffsetY;
      // Slope probes. Kinds 2 and 3 are looked for in column ((x - 8) >> 4) + 1 and kinds 4 and 5
      // in ((x + 8) >> 4) + 1, because adding scrollOffsetX to the offset cancels the scroll. A
      // match in row 1 calls followSlope() with side 1, and one in row 2 with side 2; the first
      // match wins.
      if (tileAt(1, 8 + this.scrollOffsetX, 0, 1, 1) == 2) {
        followSlope(1, 2);
      } else if (tileAt(1, 8 + this.scrollOffsetX, 0, 1, 2) == 2) {
        followSlope(2, 2);
      } else if (tileAt(1, 8 + this.scrollOffsetX, 0, 1, 1) == 3) {
        followSlope(1, 3);
      } else if (tileAt(1, 8 + this.scrollOffsetX, 0, 1, 2) == 3) {
        followSlope(2, 3);
      } else if (tileAt(1, -8 + this.scrollOffsetX, 0, 1, 1) == 4)
      {
        System.out.println("1 - ap: " + this.scrollOffsetY + " - as: " + (this.scrollOffsetY - (this.scrollOffsetY & 0xF)) + ", " + (this.scrollOffsetY & 0xF));
        followSlope(1, 4);
      }
      else if (tileAt(1, -8 + this.scrollOffsetX, 0, 1, 2) == 4)
      {
        System.out.println("2 - ap: " + this.scrollOffsetY + " - as: " + (this.scrollOffsetY - (this.scrollOffsetY & 0xF)) + ", " + (this.scrollOffsetY & 0xF));
        followSlope(2, 4);
      }
      else if (tileAt(1, -8 + this.scrollOffsetX, 0, 1, 1) == 5)
      {
        followSlope(1, 5);
      }
      else if (tileAt(1, -8 + this.scrollOffsetX, 0, 1, 2) == 5)
      {
        followSlope(2, 5);
      }
      else if (this.scrollOffsetY < 256 - this.mapHeight)
      {
        // Falls 4 px per tick. Past playerRestY the map scrolls instead, until it reaches 256 -
        // mapHeight. ignoreStep skips one step after snapping over an effect-2 tile.
        if (this.player.y < this.playerRestY) {
          this.player.y += 4;
        } else if (this.ignoreStep) {
          this.ignoreStep = false;
        } else
        {
          this.scrollOffsetY += 4;
          this.scrollDeltaY -= 4;
        }
      }
      else {
        // At the bottom scroll limit the player falls on screen until it leaves the playfield.
        this.player.y += 4;
      }
    }
    else
    {
      // On solid ground or a ladder, the same slope probes still run.
      this.falling = false;
      i = this.scrollOffsetY;
      if (tileAt(1, 8 + this.scrollOffsetX, 0, 1, 1) == 2) {
        followSlope(1, 2);
      } else if (tileAt(1, 8 + this.scrollOffsetX, 0, 1, 2) == 2) {
        followSlope(2, 2);
      } else if (tileAt(1, 8 + this.scrollOffsetX, 0, 1, 1) == 3) {
        followSlope(1, 3);
      } else if (tileAt(1, 8 + this.scrollOffsetX, 0, 1, 2) == 3) {
        followSlope(2, 3);
      } else if (tileAt(1, -8 + this.scrollOffsetX, 0, 1, 1) == 4) {
        followSlope(1, 4);
      } else if (tileAt(1, -8 + this.scrollOffsetX, 0, 1, 2) == 4) {
        followSlope(2, 4);
      } else if (tileAt(1, -8 + this.scrollOffsetX, 0, 1, 1) == 5) {
        followSlope(1, 5);
      } else if (tileAt(1, -8 + this.scrollOffsetX, 0, 1, 2) == 5) {
        followSlope(2, 5);
      }
    }
    // While powered, sprites update only on even effectTimer ticks, so they move at half speed.
    if ((!this.powered) || ((this.effectTimer & 0x1) == 0))
    {
      enumeration = this.imageLoader.sprites.elements();
      while (enumeration.hasMoreElements())
      {
        Sprite sprite = (Sprite)enumeration.nextElement();
        // Sprites are updated only between x -32 and 192. Outside that range, or below the
        // playfield while dying, they are removed.
        if ((sprite.x > -32) && (sprite.x <= 192) && ((sprite.y <= this.mapHeight) || (sprite.state != 9)))
        {
          Sprite spawned;
          // Type 10, unless the player is shielded or the sprite is bitten. With the player inside
          // a 32-px box, it swings a 64 by 20 hit sprite (500 to the left, 501 to the right) with
          // count 4 and waits 14 ticks. With the player only at its level, it fires a type-100
          // shot to the left and waits 15 ticks.
          if ((sprite.type == 10) && (sprite.state != 15) && (!this.shielded))
          {
            if ((sprite.phase == 0) && (sprite.state != 9))
            {
              if ((this.player.y >= sprite.y - 32) && (this.player.y <= sprite.y + 32) && (this.player.x >= sprite.x - 32) && (this.player.x <= sprite.x + 32))
              {
                if (this.player.x < sprite.x + 8)
                {
                  spawned = new Sprite(500, 64, 20);
                  spawned.setPosition(sprite.x - 32, sprite.y - 8);
                  spawned.setBounds(2, 2, 60, 16);
                  spawned.count = 4;
                  this.imageLoader.sprites.addElement(spawned);
                  sprite.flipped = false;
                }
                else
                {
                  spawned = new Sprite(501, 64, 20);
                  spawned.setPosition(sprite.x - 16, sprite.y - 8);
                  spawned.setBounds(2, 2, 60, 16);
                  spawned.count = 4;
                  this.imageLoader.sprites.addElement(spawned);
                  sprite.flipped = true;
                }
                sprite.phase = 14;
                sprite.state = 17;
              }
              else if ((this.player.y >= sprite.y - 32) && (this.player.y <= sprite.y + 32))
              {
                spawned = new Sprite(100, 16, 16);
                spawned.setBounds(2, 2, 12, 12);
                spawned.setPosition(sprite.x - 16, sprite.y + 8);
                this.imageLoader.sprites.addElement(spawned);
                sprite.phase = 15;
                sprite.state = 3;
              }
              else if (sprite.state == 9)
              {
                if (sprite.count < bobOffsets.length - 1) {
                  sprite.count += 1;
                }
                sprite.y += bobOffsets[sprite.count];
              }
              else if (sprite.phase > 0)
              {
                sprite.phase -= 1;
              }
              else
              {
                sprite.state = 0;
              }
            }
            else if (sprite.state == 9)
            {
              // Dying: the sprite falls along bobOffsets, as in the player's death fall, until it
              // leaves the playfield and is removed.
              if (sprite.count < bobOffsets.length - 1) {
                sprite.count += 1;
              }
              sprite.y += bobOffsets[sprite.count];
            }
            else if (sprite.phase > 0)
            {
              sprite.phase -= 1;
            }
            else
            {
              sprite.frame = 0;
              sprite.phase = 10;
              sprite.state = 0;
            }
          }
          else if ((sprite.type == 11) && (sprite.state != 15))
          {
            // Type 11 waits until the player comes within a 32-px box. Then, in state 2, it moves
            // left 4 px per tick and drops 4 px whenever the tile under it is empty and it is
            // inside the playfield.
            if (sprite.state == 2)
            {
              if ((sprite.y > 0) && (sprite.x > 0) && (sprite.y < this.mapHeight - 32) && (sprite.x < this.canvasWidth - 16) && (this.tileTypes[this.tileMap[(sprite.x >> 4)][((sprite.y + this.scrollOffsetY >> 4) + 2)]][1] == 0)) {
                sprite.y += 4;
              }
              sprite.x -= 4;
            }
            else if (sprite.state == 9)
            {
              if (sprite.count < bobOffsets.length - 1) {
                sprite.count += 1;
              }
              sprite.y += bobOffsets[sprite.count];
            }
            else if ((this.player.y >= sprite.y - 32) && (this.player.y <= sprite.y + 32) && (this.player.x >= sprite.x - 32) && (this.player.x <= sprite.x + 32) && (sprite.state != 9) && (sprite.state != 15) && (!this.shielded))
            {
              sprite.state = 2;
            }
          }
          else if (sprite.type == 12)
          {
            // Type 12 flickers between two frames and costs 10 health for each tick it touches the
            // player. It moves left 8 px per tick and drops where the tile ahead and below is
            // empty.
            sprite.frame ^= 1;
            if (sprite.collidesWith(this.player) && (!this.shielded))
            {
              spawnParticles(this.player.x + 8, this.player.y + 8, 1, particleRed);
              this.player.health -= 10;
            }
            if (sprite.state == 9)
            {
              if (sprite.count < bobOffsets.length - 1) {
                sprite.count += 1;
              }
              sprite.y += bobOffsets[sprite.count];
            }
            else
            {
              if ((sprite.y > 0) && (sprite.x > 16) && (sprite.y < this.mapHeight - 32) && (sprite.x < this.canvasWidth - 16) && (this.tileTypes[this.tileMap[((sprite.x >> 4) - 1)][((sprite.y + this.scrollOffsetY >> 4) + 1)]][1] == 0)) {
                sprite.y += 4;
              }
              sprite.x -= 8;
            }
          }
          else if (sprite.type == 13)
          {
            // Type 13 costs 5 health for each tick it touches the player. It moves left 4 px per
            // tick while bobbing through bobOffsets, ending 24 px lower after each full cycle of
            // seven steps.
            if (sprite.collidesWith(this.player) && (!this.shielded))
            {
              spawnParticles(this.player.x + 8, this.player.y + 8, 1, particleOrange);
              this.player.health -= 5;
            }
            if (sprite.state == 9)
            {
              if (sprite.count < bobOffsets.length - 1) {
                sprite.count += 1;
              }
              sprite.y += bobOffsets[sprite.count];
            }
            else
            {
              sprite.x -= 4;
              if (sprite.phase < bobOffsets.length - 1) {
                sprite.phase += 1;
              } else {
                sprite.phase = 0;
              }
              sprite.y += bobOffsets[sprite.phase];
            }
          }
          else if ((sprite.type >= 14) && (sprite.type <= 18))
          {
            // A boss inside the screen sets rightEdgeReached, which stops scrolling for the rest
            // of the level.
            if ((!this.rightEdgeReached) && (sprite.x <= this.canvasWidth - 16)) {
              this.rightEdgeReached = true;
            }
            if (sprite.state != 15)
            {
              if (sprite.state == 9)
              {
                // Before world 5 a defeated boss walks off the right edge; from world 5 it falls
                // off the bottom. Either way, bossDefeated ends the level on the next tick.
                if (this.world < 5)
                {
                  if (sprite.x < this.canvasWidth + 8) {
                    sprite.x += 4;
                  } else {
                    this.bossDefeated = true;
                  }
                }
                else
                {
                  if (sprite.count < bobOffsets.length - 1) {
                    sprite.count += 1;
                  }
                  sprite.y += bobOffsets[sprite.count];
                  if (sprite.y > this.mapHeight) {
                    this.bossDefeated = true;
                  }
                }
              }
              else
              {
                // A boss that is not walking counts its current action down in phase. When phase
                // is 1 outside idle, the boss goes idle for 10 ticks. At phase 16 of the
                // falling-drop attack (19), a row of type-400 drops spawns across the top; at
                // phase 16 of attack 20, a type-700 sprite spawns above the player.
                if ((sprite.state != 2) && (sprite.state != 1))
                {
                  if ((sprite.phase - 1 == 0) && (sprite.state != 0))
                  {
                    sprite.state = 0;
                    if (sprite.state != 17) {
                      sprite.phase = 10;
                    }
                    sprite.frame = 0;
                  }
                  else if (((sprite.phase != 0) || (sprite.state != 0)) && ((sprite.phase != 0) || (sprite.state != 17)))
                  {
                    sprite.phase -= 1;
                  }
                  if ((sprite.state == 19) && (sprite.phase == 16)) {
                    // Example: canvasWidth 176 gives 9 drops, at x 16, 32, up to 144.
                    for (int j = 0; j < (this.canvasWidth >> 4) - 2; j++)
                    {
                      spawned = new Sprite(400, 16, 16);
                      spawned.setBounds(6, 2, 4, 12);
                      spawned.setPosition((j << 4) + 16, -8);
                      this.imageLoader.sprites.addElement(spawned);
                    }
                  }
                  if ((sprite.state == 20) && (sprite.phase == 16))
                  {
                    spawned = new Sprite(700, 16, 16);
                    spawned.frame = 1;
                    spawned.setBounds(0, 0, 32, 16);
                    spawned.setPosition(this.player.x - 8, 0);
                    this.imageLoader.sprites.addElement(spawned);
                  }
                }
                else if (sprite.state == 2)
                {
                  // A boss walks left 6 px per tick (state 2) until x 6, or right until it is
                  // within 6 px of canvasWidth - 16. At an edge it either idles for 5 ticks or
                  // turns round, depending on its facing.
                  if (sprite.x <= 6)
                  {
                    if (sprite.flipped)
                    {
                      sprite.state = 0;
                      sprite.phase = 5;
                      sprite.frame = 0;
                    }
                    else
                    {
                      sprite.phase = 0;
                      sprite.state = 1;
                      sprite.frame = 0;
                    }
                  }
                  else {
                    sprite.x -= 6;
                  }
                }
                else if (sprite.x + 6 >= this.canvasWidth - 16)
                {
                  if (sprite.flipped)
                  {
                    sprite.phase = 0;
                    sprite.state = 2;
                    sprite.frame = 0;
                  }
                  else
                  {
                    sprite.state = 0;
                    sprite.phase = 5;
                    sprite.frame = 0;
                  }
                }
                else {
                  sprite.x += 6;
                }
                // Melee works as for type 10, but a walking boss throws a moving hit sprite
                // instead (600 to the left, 601 to the right).
                if ((sprite.phase == 0) && (sprite.state != 9))
                {
                  if ((this.player.y >= sprite.y - 32) && (this.player.y <= sprite.y + 32) && (this.player.x >= sprite.x - 32) && (this.player.x <= sprite.x + 32))
                  {
                    if (this.player.x < sprite.x + 8)
                    {
                      if (sprite.state == 2)
                      {
                        spawned = new Sprite(600, 64, 20);
                      }
                      else
                      {
                        spawned = new Sprite(500, 64, 20);
                        sprite.flipped = false;
                      }
                      spawned.setPosition(sprite.x - 32, sprite.y - 8);
                      spawned.setBounds(2, 2, 60, 16);
                      spawned.count = 4;
                      this.imageLoader.sprites.addElement(spawned);
                    }
                    else
                    {
                      if (sprite.state == 1)
                      {
                        spawned = new Sprite(601, 64, 20);
                      }
                      else
                      {
                        spawned = new Sprite(501, 64, 20);
                        sprite.flipped = true;
                      }
                      spawned.setPosition(sprite.x - 16, sprite.y - 8);
                      spawned.setBounds(2, 2, 60, 16);
                      spawned.count = 4;
                      this.imageLoader.sprites.addElement(spawned);
                    }
                    sprite.phase = 14;
                    sprite.frame = 0;
                    if ((sprite.state != 2) && (sprite.state != 1)) {
                      sprite.state = 17;
                    }
                  }
                  if ((sprite.state != 2) && (sprite.state != 1) && (sprite.state != 17))
                  {
                    int j;
                    // Facing right in the right half, or left in the left half, forces a walk.
                    // Otherwise randomInt(3) picks a shot (0), a walk (1) or the special attack
                    // (2). The special is 20 in world 5 and 19 elsewhere, both with phase 25, so
                    // the spawn at phase 16 comes after 9 ticks.
                    if (((sprite.flipped) && (sprite.x >= this.halfCanvasWidth)) || ((!sprite.flipped) && (sprite.x < this.halfCanvasWidth))) {
                      j = 1;
                    } else {
                      j = this.imageLoader.randomInt(3);
                    }
                    if (j == 0)
                    {
                      if (sprite.flipped)
                      {
                        spawned = new Sprite(102, 16, 16);
                        spawned.setPosition(sprite.x + 16, sprite.y + 8);
                      }
                      else
                      {
                        spawned = new Sprite(100, 16, 16);
                        spawned.setPosition(sprite.x - 16, sprite.y + 8);
                      }
                      spawned.setBounds(2, 2, 12, 12);
                      this.imageLoader.sprites.addElement(spawned);
                      sprite.phase = 15;
                      sprite.state = 3;
                      sprite.frame = 0;
                    }
                    else if (j == 1)
                    {
                      if (sprite.flipped) {
                        sprite.state = 1;
                      } else {
                        sprite.state = 2;
                      }
                      sprite.frame = 0;
                    }
                    else if (j == 2)
                    {
                      if (this.world == 5) {
                        sprite.state = 20;
                      } else {
                        sprite.state = 19;
                      }
                      sprite.frame = 0;
                      sprite.phase = 25;
                    }
                  }
                }
              }
            }
          }
          else if (sprite.type == 19)
          {
            // Pickups are removed on touch. Type 19 starts flying, 20 the shield and 21 the power
            // effect, each restarting effectTimer; type 25, below, refills shots to 5.
            if (this.player.collidesWith(sprite))
            {
              this.flying = true;
              this.player.state = 0;
              this.player.frame = 0;
              this.effectTimer = 0;
              this.imageLoader.sprites.removeElement(sprite);
            }
          }
          else if (sprite.type == 20)
          {
            if (this.player.collidesWith(sprite))
            {
              this.shielded = true;
              this.player.frame = 0;
              this.effectTimer = 0;
              this.imageLoader.sprites.removeElement(sprite);
            }
          }
          else if (sprite.type == 21)
          {
            if (this.player.collidesWith(sprite))
            {
              this.powered = true;
              this.player.frame = 0;
              this.effectTimer = 0;
              this.imageLoader.sprites.removeElement(sprite);
            }
          }
          else if ((sprite.type != 22) && (sprite.type != 23))
          {
            if (sprite.type == 24)
            {
              // Type 24 cycles through four frames and puffs a gray particle each time it wraps.
              if (sprite.frame < 3)
              {
                sprite.frame += 1;
              }
              else
              {
                sprite.frame = 0;
                spawnParticles(sprite.x + this.imageLoader.randomInt(5), sprite.y, 1, particleGray);
              }
            }
            else if (sprite.type == 25)
            {
              if (this.player.collidesWith(sprite))
              {
                this.shotCharges = 5;
                this.imageLoader.sprites.removeElement(sprite);
              }
            }
            else if ((sprite.type != 100) && (sprite.type != 102) && (sprite.type != 400))
            {
              if (sprite.type == 101)
              {
                i = 1;
                if (sprite.count == 0)
                {
                  this.imageLoader.sprites.removeElement(sprite);
                }
                else
                {
                  // Player bolt. Hitting a solid tile sets count 0 and makes sparks, so the bolt
                  // is removed next tick. Otherwise it damages the first sprite of type 10 to 13
                  // it touches by 5, starting that sprite's death at 0 health, and disappears. If
                  // it hit nothing, it flies 8 px per tick the way it faces.
                  if ((sprite.x >> 4 >= 0) && ((sprite.x >> 4) + 1 < 12) && (sprite.y + this.scrollOffsetY >> 4 >= 0) && ((sprite.y + this.scrollOffsetY >> 4) + 1 < 16) && ((this.tileTypes[this.tileMap[((sprite.x >> 4) + 1)][(sprite.y + this.scrollOffsetY >> 4)]][1] == 1) || (this.tileTypes[this.tileMap[((sprite.x >> 4) + 1)][((sprite.y + this.scrollOffsetY - 4 >> 4) + 1)]][1] == 1)))
                  {
                    sprite.count = 0;
                    spawnParticles(sprite.x + 8, sprite.y + 8, 5, particleOrange);
                  }
                  if (i != 0)
                  {
                    Enumeration others = this.imageLoader.sprites.elements();
                    while (others.hasMoreElements())
                    {
                      Sprite other = (Sprite)others.nextElement();
                      if ((other.type >= 10) && (other.type <= 13) && (sprite.collidesWith(other)))
                      {
                        other.health -= 5;
                        if (other.health <= 0)
                        {
                          other.count = 0;
                          other.state = 9;
                        }
                        this.imageLoader.sprites.removeElement(sprite);
                        spawnParticles(other.x + 8, other.y + 8, 5, particleRed);
                        i = 0;
                        break;
                      }
                    }
                  }
                  if (i != 0) {
                    if (sprite.flipped) {
                      sprite.x += 8;
                    } else {
                      sprite.x -= 8;
                    }
                  }
                }
              }
              else if ((sprite.type != 500) && (sprite.type != 501) && (sprite.type != 600) && (sprite.type != 601))
              {
                if (sprite.type == 700)
                {
                  // Type 700 counts down and is removed at count 0. While count is below 0, it
                  // probes the tile column beside it: past visibleRows or at a solid tile it sets
                  // count 3; otherwise a touch costs the player 15 health and sets count 2. Its
                  // setPosition undoes the end-of-tick scroll shift, keeping it fixed on screen.
                  i = 1;
                  if (sprite.count == 0) {
                    this.imageLoader.sprites.removeElement(sprite);
                  } else {
                    sprite.count -= 1;
                  }
                  if (sprite.count < 0) {
                    if ((sprite.y + this.scrollOffsetY >> 4) + sprite.frame + 1 >= visibleRows) {
                      sprite.count = 3;
                    } else if ((this.tileTypes[this.tileMap[((sprite.x >> 4) + 1)][((sprite.y + this.scrollOffsetY >> 4) + sprite.frame)]][1] != 1) && (this.tileTypes[this.tileMap[((sprite.x >> 4) + 1)][((sprite.y + this.scrollOffsetY - 4 >> 4) + 1 + sprite.frame)]][1] != 1))
                    {
                      if (sprite.collidesWith(this.player))
                      {
                        this.player.health -= 15;
                        sprite.count = 2;
                        sprite.flipped = true;
                        spawnParticles(this.player.x + 8, this.player.y + 8, 2, particleGray);
                      }
                      sprite.setPosition(sprite.x + this.scrollDeltaX, sprite.y - this.scrollDeltaY);
                    }
                    else
                    {
                      sprite.count = 3;
                    }
                  }
                }
              }
              else
              {
                // Hit sprites 500, 501, 600 and 601 cost 5 health for each tick they touch the
                // player, or 8 for 500 and 501 in stage 3. Types 600 and 601 move 8 px left or
                // right per tick. Each one is removed once its count reaches 0.
                if (sprite.collidesWith(this.player))
                {
                  if (((sprite.type != 500) && (sprite.type != 501)) || (this.stage != 3)) {
                    this.player.health -= 5;
                  } else {
                    this.player.health -= 8;
                  }
                  spawnParticles(this.player.x + 8, this.player.y + 8, 3, particleRed);
                }
                if (sprite.type == 600) {
                  sprite.x -= 8;
                } else if (sprite.type == 601) {
                  sprite.x += 8;
                }
                if (sprite.count == 0) {
                  this.imageLoader.sprites.removeElement(sprite);
                } else {
                  sprite.count -= 1;
                }
              }
            }
            else
            {
              i = 1;
              if (sprite.count == 0)
              {
                this.imageLoader.sprites.removeElement(sprite);
              }
              else
              {
                // Enemy shots 100, 102 and 400. A solid tile stops them with sparks, and touching
                // the player costs 10 health and removes the shot. Otherwise, at 8 px per tick,
                // 100 flies left, 102 flies right (removed past canvasWidth) and 400 falls.
                if ((sprite.x >> 4 >= 0) && ((sprite.x >> 4) + 1 < 12) && (sprite.y + this.scrollOffsetY >> 4 >= 0) && ((sprite.y + this.scrollOffsetY >> 4) + 1 < 16) && ((this.tileTypes[this.tileMap[((sprite.x >> 4) + 1)][(sprite.y + this.scrollOffsetY >> 4)]][1] == 1) || (this.tileTypes[this.tileMap[((sprite.x >> 4) + 1)][((sprite.y + this.scrollOffsetY - 4 >> 4) + 1)]][1] == 1)))
                {
                  sprite.count = 0;
                  spawnParticles(sprite.x + 8, sprite.y + 8, 5, particleOrange);
                  i = 0;
                }
                if (i != 0) {
                  if (sprite.collidesWith(this.player))
                  {
                    this.player.health -= 10;
                    this.imageLoader.sprites.removeElement(sprite);
                    spawnParticles(this.player.x + 8, this.player.y + 8, 5, particleRed);
                  }
                  else if (sprite.type == 100)
                  {
                    sprite.x -= 8;
                  }
                  else if (sprite.type == 102)
                  {
                    sprite.x += 8;
                    if (sprite.x > this.canvasWidth) {
                      this.imageLoader.sprites.removeElement(sprite);
                    }
                  }
                  else
                  {
                    sprite.y += 8;
                  }
                }
              }
            }
          }
        }
        else
        {
          // Outside the update window.
          this.imageLoader.sprites.removeElement(sprite);
        }
      }
    }
    // Moves every sprite by the tick's scroll so it stays fixed to the map: left by scrollDeltaX
    // and down by scrollDeltaY.
    enumeration = this.imageLoader.sprites.elements();
    while (enumeration.hasMoreElements())
    {
      Sprite sprite = (Sprite)enumeration.nextElement();
      sprite.setPosition(sprite.x - this.scrollDeltaX, sprite.y + this.scrollDeltaY);
    }
  }
  
  /**
   * Hiding the canvas during play sets paused.
   */
  protected void hideNotify()
  {
    if (((this.gameState == 5) || (this.gameState == 11)) && (!this.paused) && (!this.showingMenuOptions)) {
      this.paused = true;
    }
  }
}
