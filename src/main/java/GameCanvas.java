/*
 * Runs a J2ME sniper game on one canvas: a background thread in run calls tick every 50 ms, tick
 * dispatches to the update method of the current screen, and paint dispatches to the matching draw
 * method. Screens change through changeState, which frees the old screen's images, loads the new
 * screen's, and runs a progress-bar thread meanwhile. Inside the game screen, gameState is a
 * second state machine switched by setState. Level files supply images, a tile map, decorations,
 * dialog text and bytecode scripts that spawn entities and set win and loss rules. Entities,
 * effects, decorations, pickups and items are int arrays in Vectors, and each tick applyEffect
 * tests every effect rectangle against every entity to drive entity state changes.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the midlet can start the game loop thread on it. The fields below are
 * shared between that thread, the progress-bar thread started in changeState, and paint callbacks.
 */
public final class GameCanvas extends Canvas implements Runnable {

	// 界面状态
	private static final int SCREEN_INTRO = 2;
	/**
	 * Top-level screen values held in state; SCREEN_INTRO above is 2. A state of 0 means no screen
	 * has been entered yet, and changeState uses that to load the first screen without a progress
	 * bar.
	 */
	private static final int SCREEN_MENU = 3;
	private static final int SCREEN_GAME = 4;
	private static final int SCREEN_OPTIONS = 5;
	private static final int SCREEN_INFO = 6;
	private static final int SCREEN_ABOUT = 7;

	// 游戏内状态
	private static final int GAME_PLAY = 0;
	/**
	 * Sub-states held in gameState, used only while state is SCREEN_GAME; GAME_PLAY above is 0.
	 * setState moves between them and loads or frees the overlay images each one needs.
	 */
	private static final int GAME_PAUSED = 1;
	private static final int GAME_CREDITS = 3;
	private static final int GAME_FAILED = 4;
	private static final int GAME_DIALOG = 6;
	private static final int GAME_TRANSITION = 8;

	/**
	 * The level background colour, read by readMap as unsigned 0..255 components and used to fill
	 * the view before tiles are drawn.
	 */
	private int tintBlue;
	private int tintGreen;
	private int tintRed;
	/**
	 * Holds the key code 0..7 from keyPressed. It is cleared at the end of each tick unless the
	 * key is still held, so a tap acts for one tick only; setState and changeState also clear it
	 * so a held key does not carry into the next screen.
	 */
	private int pendingKey;
	// struct SpriteLayout
	private int[][] spriteLayouts;
	/**
	 * Each row holds source rectangles of four ints (x, y, w, h) inside one image, so frame n is
	 * at indices 4n..4n+3; for example row 5, frame 1 is the rectangle at (0,17) sized 32x32.
	 */
	private int[][] frameRects;
	/**
	 * Static decorations stored as int arrays of layout row, x, y and layer. addLayerItem keeps
	 * them sorted by layer, so layerCounts gives the length of each layer's contiguous block.
	 */
	private Vector layerItems;
	/**
	 * Effects are int[6] of type, flags, state, source id, packed position and packed size, where
	 * the high 16 bits hold x or width and the low 16 bits hold y or height. An effect whose state
	 * is -1 stays across ticks, and any other state is removed after one pass of updateEffects.
	 */
	private Vector effects;
	private String[] credits;
	private int mapRows;
	private int mapCols;
	private int mapHeightPx;
	private int mapWidthPx;
	/**
	 * Per model type there are four tables. [0] is a 5-byte header: image slot, parts per frame,
	 * frame-rect count, animation count and total frame count. [1] holds 4-byte source rectangles,
	 * and [2] holds a frame count and first frame for each animation. [3] holds frame records of 4
	 * + 3 × parts bytes: a bounding-box x and y offset, width and height, then for each part a
	 * frame-rect index and its x and y offsets.
	 */
	private byte[][][] modelData;
	/**
	 * Entities are int[17]. The slots are: 0 type, 1 state (-1 once dead), 2 head marker 0..3, 3
	 * facing (1 left, 2 right), 4 and 5 anchor x and y, 6 and 7 return point (-1 for none), 8
	 * layer, 9 flags (4 enemy, 8 ally, 16 bonus), 10 id, 11 linked source id, 12 and 13 timers or
	 * packed target rectangle, 14 model, 15 animation, 16 frame within the animation. They are
	 * kept sorted by layer using entityCounts.
	 */
	private Vector entities;
	/**
	 * Layer 0 holds the graphic tile index of each map cell and layer 1 holds its attribute, both
	 * indexed by row × mapCols + col. A negative attribute means no tile is drawn, a positive one
	 * is walkable for isWalkable, and 3 is drawn as a black marker when showMarkers is set.
	 */
	private byte[][] tileLayers;
	/**
	 * Pickups are int[9]: type, current frame of model 14, source entity id, current x and y,
	 * start x and y, then the packed target position and size they travel toward.
	 */
	private Vector pickups;
	/**
	 * Items are int[4] of type (0 once removed), tile column, tile row and the index of a linked
	 * item or -1; itemCount counts the ones not yet removed.
	 */
	private Vector items;
	/**
	 * The four pan counters give the camera momentum in each direction. Each tick a direction key
	 * is held, its counter rises, up to 17; releasing decays every counter by 4 per tick; pressing
	 * the opposite key first bleeds the counter by 8 per tick before any movement starts.
	 */
	private int panDownTicks;
	private int panLeftTicks;
	private int panUpTicks;
	private int panRightTicks;
	/**
	 * Sight box of type 0 entities, centred below them; the sideSight pair is the box beside type
	 * 1 entities in the direction they face. Script opcodes 33 and 34 change them, and loadLevel
	 * restores the defaults.
	 */
	private int sightHeight;
	private int sightWidth;
	private boolean loading;
	private boolean showMarkers;
	/**
	 * These three flags pace the dialog. textFull means the whole string is shown, textRevealed
	 * means typing has paused at a 20-character page boundary waiting for a key, and textDone
	 * means the dialog can close.
	 */
	private boolean textDone;
	private boolean textRevealed;
	private boolean textFull;
	/**
	 * Image slot of the tile sheet. topBarImage is a slot tiled across the top of the map, or -1
	 * for none. waypointLayout is a spriteLayouts row drawn at every waypoint, or -1 for none.
	 */
	private int tileImage;
	private int waypointLayout;
	private int topBarImage;
	private boolean skipRequested;
	/**
	 * Camera goal in map pixels, already clamped by setTargetView; scrollTowardTarget moves the
	 * view to it.
	 */
	private int targetX;
	private int targetY;
	private int canvasHeight;
	private int canvasWidth;
	/**
	 * After a menu choice the pointer slides right 30 px per tick, and the choice is acted on once
	 * this offset reaches canvasWidth.
	 */
	private int slideOffset;
	/**
	 * Records which rule fired: 0 none, 1 main, 2 alt, 3 trigger. The rule's action is deferred
	 * until isWaveComplete, so dying animations and escapes finish first.
	 */
	private int pendingRule;
	private int textIndex;
	/**
	 * Name of the .res pack cached in resData, resHeader and resSizes; loadSheetFrame reloads the
	 * pack only when a different name is asked for.
	 */
	private String resourceName;
	private int resourceBytes;
	/**
	 * A third condition, action and script rule, set by opcode 37 and cleared on each level load;
	 * a script index of -1 means none.
	 */
	private int triggerCondition;
	private int triggerAction;
	private int triggerScript;
	private int[] layerCounts;
	private boolean conditionMet;
	private int killCount;
	private int bonusEnemyKills;
	private int bonusEnemiesEscaped;
	private int bonusEnemyTotal;
	private int activeEnemies;
	private int enemyTotal;
	/**
	 * Drives GAME_TRANSITION. Mode 1 grows the arc from 0 to 360 degrees, 30 per tick; mode 2
	 * shrinks it from 360 by 60 per tick. setState resets the mode to 0 when the transition is
	 * left.
	 */
	private int sweepMode;
	private int sweepAngle;
	private int altCondition;
	private int altAction;
	private int altScript;
	/**
	 * Counts down the muzzle-flash frames in paintGame; firing sets it to 3 and another shot is
	 * refused until it is back to 0.
	 */
	private int flashTimer;
	public boolean stopped;
	private int frameCounter;
	private int state;
	private int gameState;
	private int prevState;
	int blinkFrame;
	Graphics graphics;
	private int spawnCounter;
	/**
	 * Image slots. Fixed uses seen here: 33 and 34 intro logos, 35 backdrop, 36–38 menu, 43 and 44
	 * dialog box and portrait, 45 head markers, 47 pause menu, 48 HUD bar, 49 muzzle flash, 50 and
	 * 51 help pages, 52 about. Level data fills other slots through readImages.
	 */
	private Image[] images;
	private byte[] resData;
	private byte[] resHeader;
	private short[] resSizes;
	private int resCount;
	private int infoPage;
	private int menuCursor;
	private boolean selectionMade;
	private int[][] waypoints;
	/**
	 * True from a key press until its release, so updates that check it act every tick while the
	 * key is down.
	 */
	private boolean keyHeld;
	/**
	 * When set by opcode 30, the play state ignores movement, fire and pause keys.
	 */
	private boolean inputLocked;
	private int layerCount;
	private boolean musicOn;
	/**
	 * Zero-based level number; loadLevel reads /level<levelIndex>.dat, and saveSettings stores it
	 * as the continue point.
	 */
	public int levelIndex;
	private int levelCount;
	private Image loadingImage;
	/**
	 * Width in pixels of the loading bar, 0..96.
	 */
	private int loadingProgress;
	private boolean loadDone;
	private int introImage;
	private int introTimer;
	private int menuIndex;
	public Sniper midlet;
	/**
	 * True while the camera is auto-scrolling toward its target, which makes paintGame blink a
	 * status line.
	 */
	private boolean scouting;
	private boolean sfxOn;
	private boolean soundRow;
	private int textPos;
	/**
	 * Set when the pause menu opens options or about, so that releaseGame and then loadGame skip
	 * their work and the level survives the trip.
	 */
	private boolean resumeFlag;
	private boolean moveRequested;
	private boolean repaintNeeded;
	/**
	 * Screen position of the view window's top-left corner. With a 143×143 view on the 176×208
	 * canvas, loadGame sets these to 16 and 32.
	 */
	private int viewOffsetX;
	private int viewOffsetY;
	private int sideSightHeight;
	private int sideSightWidth;
	public boolean paused;
	private boolean hitFlash;
	/**
	 * Player health. It starts at 100 and each completed enemy firing animation removes 20, so
	 * five hits bring it to 0 and satisfy condition 16.
	 */
	private int playerHp;
	/**
	 * Camera rectangle in map pixels; tiles, entities and effects are culled against it through
	 * isVisible.
	 */
	private int viewH;
	private int viewW;
	private int viewX;
	private int viewY;
	/**
	 * Reseeded from accumulated clock time on every randomInt call.
	 */
	Random random = new Random();
	/**
	 * Number of entities in each of the six layers, used to find each layer's block in the
	 * entities Vector.
	 */
	private int[] entityCounts;
	private int gcCounter;
	private long seedTime;
	private boolean creditsDone;
	/**
	 * Used directly as the grey level of the credit text, so fading is done by raising and
	 * lowering it between 0 and 250.
	 */
	private int creditScroll;
	private int creditIndex;
	private boolean creditAdvance;
	private boolean dialogPending;
	private String[] dialogTexts;
	/**
	 * Level bytecode scripts; script 0 runs when a level loads and others run through rule
	 * actions. nextScript holds the script that was current before the last action 2.
	 */
	private byte[][] scripts;
	private int scriptCount;
	private int currentScript;
	private int nextScript;
	/**
	 * Tile sheet grid size; tile index t is drawn from sheet pixel (t % tilesPerRow × 16, t /
	 * tilesPerRow × 16).
	 */
	private int tileSheetRows;
	private int tilesPerRow;
	private int itemCount;
	/**
	 * Ally counters. allyTotal counts spawned allies, activeAllies those not dying or gone, and
	 * allyDeaths those whose death has finished; the bonus variants count only flag-16 allies.
	 * Escapes lower both the active and total counts.
	 */
	private int allyDeaths;
	private int bonusAllyDeaths;
	private int bonusAlliesEscaped;
	private int bonusAllyTotal;
	private int activeAllies;
	private int allyTotal;
	/**
	 * Main rule: when checkCondition(mainCondition) holds, runAction(mainAction, mainScript) runs
	 * once the wave is complete.
	 */
	private int mainCondition;
	private int mainAction;
	private int mainScript;

	/**
	 * Sets every field to its default, many of which loadLevel resets again, then loads the intro
	 * synchronously.
	 */
	public GameCanvas(Sniper midlet) {
		loading = false;
		this.midlet = null;
		loadingImage = null;
		graphics = null;
		images = new Image[53];
		pendingKey = 0;
		keyHeld = false;
		inputLocked = false;
		// Fixed logical size, reported by the getWidth and getHeight overrides whatever the real
		// display is; all layout uses these values.
		canvasWidth = 176;
		canvasHeight = 208;
		menuIndex = 0;
		slideOffset = 0;
		selectionMade = false;
		mapWidthPx = 608;
		mapHeightPx = 320;
		tintRed = 0;
		tintGreen = 0;
		tintBlue = 0;
		// Defaults of 38 × 20 tiles from a 608 × 320 map; readMap replaces them for each level.
		mapCols = mapWidthPx / 16;
		mapRows = mapHeightPx / 16;
		topBarImage = -1;
		waypointLayout = -1;
		waypoints = null;
		tileImage = 0;
		tileLayers = new byte[2][];
		String[] ranks = { "\u83dc\u9e1f", "\u72d9\u51fb\u624b",
				"\u6770\u51fa\u72d9\u51fb\u624b", "\u52c7\u58eb",
				"\u82cf\u8054\u82f1\u96c4" };
		creditIndex = 0;
		creditScroll = 0;
		creditAdvance = false;
		creditsDone = false;
		// Read three strings per page by paintGame, so these 24 entries make 8 pages.
		credits = new String[] { "\u4efb\u52a1\u5168\u90e8\u7ed3\u675f",
				"\u6e38\u620f\u80dc\u5229", "", "\u72d9\u51fb\u624b",
				"-----------------------", "", "\u6e38\u620f\u603b\u76d1",
				"Alex", "", "\u6e38\u620f\u7b56\u5212", "Sam", "",
				"\u6e38\u620f\u7f8e\u5de5", "Robin", "",
				"\u6e38\u620f\u97f3\u6548", "Casey", "",
				"\u6e38\u620f\u7a0b\u5e8f", "Jordan", "",
				"\u51fa\u54c1\u516c\u53f8", "Example Studio",
				"wap.studio.example" };
		dialogTexts = null;
		textIndex = 0;
		dialogPending = false;
		effects = new Vector();
		entities = new Vector();
		// Room for 15 model types with four tables each, filled by loadModels.
		modelData = new byte[15][4][];
		// Six layers; addEntity and drawEntities index this by an entity's layer.
		entityCounts = new int[6];
		sideSightWidth = 80;
		sideSightHeight = 80;
		sightWidth = 128;
		sightHeight = 160;
		// Row 0 has five frames, the first three 16×32 and the last two 16×16 at different sheet
		// positions; most rows hold one frame.
		frameRects = new int[][] {
				{ 0, 0, 16, 32, 16, 0, 16, 32, 32, 0, 16, 32, 48, 0, 16, 16, 48, 16,
						16, 16 },// 0
				{ 0, 0, 31, 20 },// 1
				{ 0, 0, 24, 32 },// 2
				{ 0, 0, 45, 42 },// 3
				{ 0, 0, 23, 13 },// 4
				{ 0, 0, 32, 16, 0, 17, 32, 32 },// 5
				{ 0, 0, 40, 19 },// 6
				{ 0, 0, 32, 28 },// 7
				{ 0, 0, 64, 24 },// 8
				{ 0, 0, 13, 80 },// 9
				{ 0, 0, 24, 40 },// 10
				{ 0, 0, 24, 112 },// 11
				{ 0, 0, 51, 60 },// 12
				{ 0, 0, 74, 54 },// 13
				{ 0, 0, 56, 54, 0, 55, 56, 42, 0, 98, 56, 22 }, // 14
				{ 0, 0, 10, 33 },// 15
				{ 0, 0, 169, 143 },// 16
				{ 0, 0, 16, 16 },// 17
				{ 0, 0, 32, 64 },// 18
		};
		// 图片id, 帧集id, 部件数, (帧编号, x偏移, y偏移)...
		spriteLayouts = new int[][] {
				{ 14, 0, 1, 0, 0, 0 }, // 0
				{ 14, 0, 1, 1, 0, 0 }, // 1
				{ 14, 0, 1, 2, 0, 0 }, // 2
				{ 14, 0, 1, 3, 0, 0 }, // 3
				{ 14, 0, 1, 4, 0, 0 }, // 4
				{ 15, 1, 1, 0, 0, 0 }, // 5
				{ 16, 2, 1, 0, 0, 0 }, // 6
				{ 17, 3, 1, 0, 0, 0 }, // 7
				{ 18, 4, 1, 0, 0, 0 }, // 8
				{ 19, 5, 4, 0, 0, 0, 1, 0, 16, 1, 0, 48, 1, 0, 80 }, // 9
				{ 20, 6, 1, 0, 0, 0 }, // 10
				{ 21, 7, 1, 0, 0, 0 }, // 11
				{ 22, 8, 1, 0, 0, 0 }, // 12
				{ 23, 9, 1, 0, 0, 0 }, // 13
				{ 24, 10, 1, 0, 0, 0 }, // 14
				{ 25, 11, 1, 0, 0, 0 }, // 15
				{ 26, 12, 1, 0, 0, 0 }, // 16
				{ 27, 13, 1, 0, 0, 0 }, // 17
				{ 28, 14, 4, 0, -7, 0, 1, -7, 54, 1, -7, 96, 2, -7, 138 }, // 18
				{ 29, 15, 1, 0, 0, 0 }, // 19
				{ 30, 16, 1, 0, -26, 0 }, // 20
				{ 31, 17, 1, 0, 0, 0 }, // 21
				{ 32, 18, 1, 0, 0, 0 } }; // 22
		// Same six layers for decorations as for entities.
		layerItems = new Vector();
		layerCounts = new int[6];
		items = new Vector();
		itemCount = 0;
		pickups = new Vector();
		menuCursor = 0;
		resumeFlag = false;
		sweepMode = 0;
		sweepAngle = 0;
		levelIndex = 0;
		currentScript = 0;
		scriptCount = 0;
		nextScript = 0;
		scripts = null;
		playerHp = 100;
		hitFlash = false;
		allyDeaths = 0;
		activeAllies = 0;
		allyTotal = 0;
		bonusAllyTotal = 0;
		bonusAllyDeaths = 0;
		bonusAlliesEscaped = 0;
		killCount = 0;
		activeEnemies = 0;
		enemyTotal = 0;
		bonusEnemyTotal = 0;
		bonusEnemyKills = 0;
		bonusEnemiesEscaped = 0;
		spawnCounter = 0;
		textPos = 0;
		textFull = false;
		textDone = false;
		textRevealed = false;
		skipRequested = false;
		flashTimer = 0;
		mainCondition = 0;
		altCondition = 0;
		mainAction = 0;
		altAction = 0;
		// A script index of -1 marks that the rule has no script to run.
		mainScript = -1;
		altScript = -1;
		triggerCondition = 0;
		triggerAction = 0;
		triggerScript = -1;
		pendingRule = 0;
		conditionMet = false;
		// Levels 0..13 exist; finishing level 13 runs the credits instead.
		levelCount = 14;
		moveRequested = false;
		scouting = false;
		targetX = 0;
		targetY = 0;
		repaintNeeded = true;
		blinkFrame = 0;
		layerCount = 3;
		showMarkers = false;
		soundRow = true;
		seedTime = 0L;
		resData = null;
		resHeader = null;
		resSizes = null;
		resCount = -1;
		resourceBytes = -1;
		resourceName = null;
		state = 0;
		prevState = 0;
		frameCounter = 0;
		loadingProgress = 0;
		loadDone = false;
		stopped = false;
		paused = false;
		gcCounter = 0;
		setFullScreenMode(true);
		this.midlet = midlet;
		try {
			// Stays null when the file cannot be read, and drawLoading then draws it.
			loadingImage = Image.createImage("/loading.png");
		} catch (IOException e) {
		}
		// state is still 0 here, so changeState loads the intro without starting the progress
		// thread.
		changeState(SCREEN_INTRO);
	}

	/**
	 * Called by run every 50 ms. It does nothing while loading is true, so no update touches a
	 * screen whose images and data are still being loaded.
	 */
	private void tick() {
		if (loading) {
			return;
		}
		switch (state) {
		case SCREEN_INTRO:
			updateIntro();
			break;
		case SCREEN_MENU:
			updateMenu();
			break;
		case SCREEN_GAME:
			updateGame();
			break;
		case SCREEN_OPTIONS:
			updateOptions();
			break;
		case SCREEN_INFO:
			updateInfo();
			break;
		case SCREEN_ABOUT:
			updateAbout();
			break;
		default:
			break;
		}
		// A key that was tapped and released is cleared after one update, while a held key keeps
		// acting.
		if (!keyHeld) {
			pendingKey = 0;
		}
		frameCounter++;
	}

	// 执行关卡脚本
	private void runScript(int index) {
		// Reads opcodes in sequence, and each case consumes its own operands. An if opcode (-20)
		// is followed by a condition code and the expected result; on a match it sets conditionMet
		// and runs the body, otherwise it skips raw bytes up to the next else (-22) or end-if
		// (-21). Operand bytes inside a skipped block must therefore not equal -21 or -22.
		int pos = 0;
		while (pos < scripts[index].length) {
			switch (scripts[index][pos++]) {
			// Reached at the end of a taken if body; conditionMet is true, so the else body is
			// skipped up to end-if. This case breaks out of the switch, which clears conditionMet
			// below.
			case -22: // else
				if (conditionMet) {
					while (scripts[index][pos++] != -21) {
					}
				}
				break;
			case -21: // end if
				break;
			// Example: {-20, 16, 1, 8, 2, -22, 8, 3, -21}. With playerHp at 0, text 2 is queued
			// and the else part is skipped. With playerHp above 0, the skip stops after -22 and
			// text 3 is queued instead.
			case -20: { // if
				byte condition = scripts[index][pos++];
				if (scripts[index][pos++] == (checkCondition(condition) ? 1 : 0)) {
					conditionMet = true;
					continue;
				}
				byte op;
				while ((op = scripts[index][pos++]) != -22 && op != -21) {
				}
				continue;
			}
			// Six operand bytes set the main and alt rules; a negative condition byte leaves that
			// rule unchanged.
			case 1: {
				byte condition1 = scripts[index][pos++];
				byte action1 = scripts[index][pos++];
				byte script1 = scripts[index][pos++];
				byte condition2 = scripts[index][pos++];
				byte action2 = scripts[index][pos++];
				byte script2 = scripts[index][pos++];
				if (condition1 > -1) {
					mainCondition = condition1;
					mainAction = action1;
					mainScript = script1;
				}
				if (condition2 > -1) {
					altCondition = condition2;
					altAction = action2;
					altScript = script2;
				}
				continue;
			}
			// Map positions are encoded as a tile number times 16 plus a pixel offset, two bytes
			// per axis; bytes 10 and 8 give x = 168.
			case 5:
				centerView(scripts[index][pos] * 16 + scripts[index][pos + 1],
						scripts[index][pos + 2] * 16 + scripts[index][pos + 3]);
				pos += 4;
				continue;
			case 6:
				moveRequested = true;
				setTargetView(scripts[index][pos] * 16 + scripts[index][pos + 1],
						scripts[index][pos + 2] * 16 + scripts[index][pos + 3]);
				pos += 4;
				continue;
			// Only queues the dialog; the play state opens GAME_DIALOG on the next tick.
			case 8:
				textIndex = scripts[index][pos++];
				dialogPending = true;
				continue;
			case 9: {
				byte count = scripts[index][pos++];
				// Each spawn takes 11 bytes: type, state, flags, facing, x tile, x pixel, y tile,
				// y pixel, layer, animation and id. An id of -1 asks addEntity to assign one and
				// count the entity in the totals.
				byte[] data = new byte[11];
				for (int i = 0; i < count; i++) {
					System.arraycopy(scripts[index], pos, data, 0, 11);
					addEntity(data[0], data[1], data[2], data[3], data[4] * 16
							+ data[5], data[6] * 16 + data[7], data[8], data[9],
							data[10]);
					pos += 11;
				}
				continue;
			}
			// The second operand is passed as true when it is 0 or negative.
			case 15:
				midlet.playSound(scripts[index][pos], scripts[index][pos + 1] <= 0);
				pos += 2;
				continue;
			// Each item takes 4 bytes: type, column, row and linked item index.
			case 17: {
				byte count = scripts[index][pos++];
				byte[] data = new byte[4];
				for (int i = 0; i < count; i++) {
					System.arraycopy(scripts[index], pos, data, 0, 4);
					addItem(data[0], data[1], data[2], data[3]);
					pos += 4;
				}
				continue;
			}
			// Each effect takes 8 bytes: type, state, flags, source id, then x, y, width and
			// height in tiles. Tiles 2, 3 with size 1, 1 become position 32 << 16 | 48 and size 16
			// << 16 | 16.
			case 22: {
				byte count = scripts[index][pos++];
				byte[] data = new byte[8];
				for (int i = 0; i < count; i++) {
					System.arraycopy(scripts[index], pos, data, 0, 8);
					int x = data[4] * 16;
					int y = data[5] * 16;
					int w = data[6] * 16;
					int h = data[7] * 16;
					addEffect(data[0], data[1], data[2], data[3], x << 16 | y,
							w << 16 | h);
					pos += 8;
				}
				continue;
			}
			// Resets every counter the rules test, along with camera momentum, so the next phase
			// of a level starts from zero.
			case 29:
				allyDeaths = 0;
				activeAllies = 0;
				allyTotal = 0;
				bonusAllyTotal = 0;
				bonusAllyDeaths = 0;
				bonusAlliesEscaped = 0;
				killCount = 0;
				activeEnemies = 0;
				enemyTotal = 0;
				bonusEnemyTotal = 0;
				bonusEnemyKills = 0;
				bonusEnemiesEscaped = 0;
				pendingRule = 0;
				spawnCounter = 0;
				panLeftTicks = 0;
				panRightTicks = 0;
				panUpTicks = 0;
				panDownTicks = 0;
				continue;
			// An operand of 0 or below locks input and a positive one unlocks it.
			case 30:
				inputLocked = scripts[index][pos++] <= 0;
				continue;
			case 31:
				layerCount = scripts[index][pos++];
				continue;
			case 32:
				showMarkers = scripts[index][pos++] > 0;
				continue;
			case 33:
				sideSightWidth = scripts[index][pos++];
				sideSightHeight = scripts[index][pos++];
				continue;
			case 34:
				sightWidth = scripts[index][pos++];
				sightHeight = scripts[index][pos++];
				continue;
			// A count of 0 keeps the previous waypoints array, which drawTiles reads whenever
			// waypointLayout is not -1.
			case 35: {
				waypointLayout = scripts[index][pos++];
				byte count;
				if ((count = scripts[index][pos++]) > 0) {
					waypoints = new int[count][2];
					for (int i = 0; i < count; i++) {
						waypoints[i][0] = scripts[index][pos] * 16
								+ scripts[index][pos + 1];
						waypoints[i][1] = scripts[index][pos + 2] * 16
								+ scripts[index][pos + 3];
						pos += 4;
					}
				}
				continue;
			}
			case 36:
				sweepMode = scripts[index][pos++];
				continue;
			case 37:
				triggerCondition = scripts[index][pos++];
				triggerAction = scripts[index][pos++];
				triggerScript = scripts[index][pos++];
				continue;
			default:
				continue;
			}
			// Reached only by the else and end-if cases, since every other case continues the
			// loop.
			conditionMet = false;
		}
	}

	/**
	 * Inserts at the end of the given layer's block. With layerCounts {2, 1, ...} and layer 1 the
	 * position is 3, after which layer 1 has two items.
	 */
	private void addLayerItem(int layout, int x, int y, int layer) {
		int layerItem[] = new int[5];
		layerItem[0] = layout;
		layerItem[1] = x;
		layerItem[2] = y;
		layerItem[3] = layer;// layerid
		int pos = 0;
		for (int i = 0; i <= layer; i++) {
			pos += layerCounts[i];
		}
		// layerItem存储顺序
		layerCounts[layer]++;
		layerItems.insertElementAt(layerItem, pos);
	}

	/**
	 * The state argument is stored in slot 2 and flags in slot 1, the reverse of the parameter
	 * order.
	 */
	private void addEffect(int type, int state, int flags, int sourceId,
			int pos, int size) {
		int effect[] = new int[6];
		effect[0] = type;
		effect[1] = flags;
		effect[2] = state;
		effect[3] = sourceId;
		effect[4] = pos;
		effect[5] = size;
		effects.addElement(effect);
	}

	/**
	 * Builds the int[17] record (see the entities field) and inserts it at the end of its layer's
	 * block.
	 */
	private void addEntity(int type, int state, int flags, int direction,
			int x, int y, int layer, int animation, int id) {
		int entity[] = new int[17];
		entity[0] = type;
		entity[1] = state;
		entity[9] = flags;
		entity[3] = direction;
		entity[4] = x;
		entity[5] = y;
		entity[8] = layer;
		entity[15] = animation;
		entity[2] = 0;
		entity[6] = -1;// target_x
		entity[7] = -1;// target_y
		entity[11] = -1;
		entity[12] = 0;
		entity[13] = 0;
		entity[16] = 0;
		int entityId;
		// Only automatically numbered entities are counted toward the ally or enemy totals below;
		// an explicit id, such as the 0 used for explosions, skips the counting.
		if (id < 0) {
			entityId = spawnCounter++;
		} else {
			entityId = id;
		}
		entity[10] = entityId;
		// 动画编号
		if (type == 0 || type == 1) {
			// Types 0 and 1 share model 0 and types 4 and 15 share model 3; other types use model
			// type minus one, so type 6 uses model 5.
			entity[14] = 0;
		} else if (type == 15 || type == 4) {
			entity[14] = 3;
		} else {
			entity[14] = type - 1;
		}
		int pos = 0;
		for (int i = 0; i <= layer; i++) {
			pos += entityCounts[i];
		}
		entityCounts[layer]++;
		entities.insertElementAt(entity, pos);
		// Entities spawned with an explicit id do not change the totals that isWaveComplete and
		// checkCondition read.
		if (id >= 0) {
			return;
		}
		if ((flags & 8) != 0) {
			allyTotal++;
			activeAllies++;
			if ((flags & 16) != 0) {
				bonusAllyTotal++;
			}
		} else if ((flags & 4) != 0) {
			enemyTotal++;
			activeEnemies++;
			if ((flags & 16) != 0) {
				bonusEnemyTotal++;
			}
		}
	}

	/**
	 * Type 5 starts on frame 0 of model 14 for its arcing flight, and other types start on frame
	 * 2.
	 */
	private void addPickup(int type, int sourceId, int x, int y,
			int targetPos, int targetSize) {
		int pickup[] = new int[9];
		pickup[0] = type;
		pickup[2] = sourceId;
		pickup[3] = x;
		pickup[5] = x;
		pickup[4] = y;
		pickup[6] = y;
		pickup[7] = targetPos;
		pickup[8] = targetSize;
		pickup[1] = (type == 5) ? 0 : 2;
		pickups.addElement(pickup);
	}

	/**
	 * The row and column are map tiles, and linked is the index of another item removed together
	 * with this one.
	 */
	private void addItem(int type, int col, int row, int linked) {
		int item[] = new int[4];
		item[0] = type;
		item[1] = col;
		item[2] = row;
		item[3] = linked;
		itemCount++;
		items.addElement(item);
	}

	/**
	 * True once every counted enemy has either finished dying or is still active, and likewise for
	 * allies. While a death animation plays, the active count has already dropped but the death
	 * count has not yet risen, so rule actions wait until it ends.
	 */
	private boolean isWaveComplete() {
		if (killCount + activeEnemies == enemyTotal
				&& allyDeaths + activeAllies == allyTotal) {
			return true;
		}
		return false;
	}

	/**
	 * Already-removed items return at once, which also stops a pair of items that link to each
	 * other from recursing forever.
	 */
	private void removeItem(int index) {
		if (index >= 0 && index < items.size()) {
			int item[] = (int[]) items.elementAt(index);
			if (item[0] == 0) {
				return;
			}
			// identify the item as removed
			item[0] = 0;
			itemCount--;
			// replace the appropriate tile
			int offset;
			int value;
			// Swaps the tile graphic for the tile one sheet row below, if the sheet has that row:
			// with 8 tiles per row, tile 3 becomes 11.
			if ((offset = item[2] * mapCols + item[1]) < tileLayers[0].length
					&& (value = tileLayers[0][offset] + tilesPerRow) < tileSheetRows
							* tilesPerRow) {
				tileLayers[0][offset] = (byte) value;
			}
			// if there is a pair item, hide that one too
			if (item[3] >= 0) {
				// The linked item index is cleared after the recursive call, so a later hit cannot
				// trigger it again.
				removeItem(item[3]);
				item[3] = -1;
			}
		}
	}

	/**
	 * Removes the entity from its old layer's block first so the counts stay right, then appends
	 * it to the end of the target layer's block. This shifts the indices of other entities.
	 */
	private void setEntityLayer(int entityIndex, int toLayerId) {
		int entity[] = (int[]) entities.elementAt(entityIndex);
		if (entity[8] != toLayerId) {
			removeEntity(entityIndex, entity[8]);
			entity[8] = toLayerId;
			int cnt = 0;
			for (int i = 0; i <= toLayerId; i++) {
				cnt += entityCounts[i];
			}
			entityCounts[toLayerId]++;
			entities.insertElementAt(entity, cnt);
		}
	}

	/**
	 * Condition codes: 0 never, 1 always. Enemies: 3 any killed, 5 all killed, 7 none active, 9 a
	 * bonus enemy killed, 11 all bonus enemies killed, 13 a bonus enemy escaped, 15 all escaped.
	 * Allies: 2 any died, 4 all died, 6 none active, 8 bonus ally died, 10 all bonus allies died,
	 * 12 one escaped, 14 all escaped. 16 player dead, 17 camera idle, and 18–22 combine these.
	 * Unknown codes are false.
	 */
	private boolean checkCondition(int condition) {
		if (condition == 0)
			return false;
		if (condition == 1)
			return true;
		// The "all" tests use >=, so they are already true when the matching total is 0.
		if (condition == 3) {
			if (killCount > 0) {
				return true;
			}
			return false;
		}
		if (condition == 5) {
			if (killCount >= enemyTotal) {
				return true;
			}
			return false;
		}
		if (condition == 7) {
			if (activeEnemies <= 0) {
				return true;
			}
			return false;
		}
		if (condition == 9) {
			if (bonusEnemyKills > 0) {
				return true;
			}
			return false;
		}
		if (condition == 11) {
			if (bonusEnemyKills >= bonusEnemyTotal) {
				return true;
			}
			return false;
		}
		if (condition == 12) {
			if (bonusAlliesEscaped > 0) {
				return true;
			}
			return false;
		}
		if (condition == 14) {
			if (bonusAlliesEscaped >= bonusAllyTotal) {
				return true;
			}
			return false;
		}
		if (condition == 2) {
			if (allyDeaths > 0) {
				return true;
			}
			return false;
		}
		if (condition == 4) {
			if (allyDeaths >= allyTotal) {
				return true;
			}
			return false;
		}
		if (condition == 6) {
			if (activeAllies <= 0) {
				return true;
			}
			return false;
		}
		if (condition == 8) {
			if (bonusAllyDeaths > 0) {
				return true;
			}
			return false;
		}
		if (condition == 10) {
			if (bonusAllyDeaths >= bonusAllyTotal) {
				return true;
			}
			return false;
		}
		if (condition == 13) {
			if (bonusEnemiesEscaped > 0) {
				return true;
			}
			return false;
		}
		if (condition == 15) {
			if (bonusEnemiesEscaped >= bonusEnemyTotal) {
				return true;
			}
			return false;
		}
		if (condition == 16) {
			if (playerHp <= 0) {
				return true;
			}
			return false;
		}
		if (condition == 17) {
			if (!moveRequested) {
				return true;
			}
			return false;
		}
		// Combined codes reuse the basic ones: 18 means player dead or a bonus enemy escaped, and
		// 22 means every bonus enemy killed with none escaped.
		if (condition == 18) {
			if (checkCondition(16) || checkCondition(13))
				return true;
			return false;
		}
		if (condition == 19) {
			if (checkCondition(16) || checkCondition(8))
				return true;
			return false;
		}
		if (condition == 20) {
			if (checkCondition(16) || checkCondition(9))
				return true;
			return false;
		}
		if (condition == 21) {
			if (checkCondition(9) || checkCondition(13))
				return true;
			return false;
		}
		if (condition == 22) {
			if (checkCondition(11) && !checkCondition(13))
				return true;
			return false;
		}
		return false;
	}

	private void setClipRect(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}

	/**
	 * Draws one layer's decorations from its block of layerItems, walking backward and skipping
	 * any item whose stored layer differs.
	 */
	private void drawLayer(int layer) {
		int start = 0;
		int end = 0;
		for (int i = 0; i <= layer; i++) {
			start += layerCounts[i];
			if (i - 1 > 0)
				end += layerCounts[i - 1];
		}
		// Each spriteLayouts row holds an image slot, a frameRects row, a part count and then a
		// frame, x offset and y offset for each part. Row 9, for example, draws four parts from
		// image 19 at y offsets 0, 16, 48 and 80.
		for (int i = start - 1; i >= end; i--) {
			int layerItem[];
			if (i >= 0
					&& (layerItem = (int[]) layerItems.elementAt(i))[3] == layer) {
				for (int j = 0; j < spriteLayouts[layerItem[0]][2]; j++) {
					// 图片集id
					int imgIndex = spriteLayouts[layerItem[0]][0];
					// 图集id
					int frameIndex = spriteLayouts[layerItem[0]][1];
					// 帧编号
					int frameId = spriteLayouts[layerItem[0]][3 + j * 3];
					int offsetX = spriteLayouts[layerItem[0]][3 + j * 3 + 1];
					int offsetY = spriteLayouts[layerItem[0]][3 + j * 3 + 2];
					// 帧坐标x
					int x = frameRects[frameIndex][frameId * 4];
					// 帧坐标y
					int y = frameRects[frameIndex][frameId * 4 + 1];
					// 帧宽度
					int width = frameRects[frameIndex][frameId * 4 + 2];
					// 帧高度
					int height = frameRects[frameIndex][frameId * 4 + 3];
					// Each part is clipped to its frame size at its world position, and the whole
					// sheet is drawn shifted by the frame's sheet origin so only that frame shows.
					// A frame at sheet (0,17) for an item at (100,50) is clipped at screen
					// (100,50) with the image drawn at (100,33).
					if (isVisible(layerItem[1] + offsetX, layerItem[2] + offsetY,
							width, height)) {
						setClipRect(toScreenX(layerItem[1] + offsetX),
								toScreenY(layerItem[2] + offsetY), width, height);
						try {
							// Anchor 20 is TOP | LEFT. Any drawing exception, such as one from an
							// empty image slot, is swallowed, so that part is simply missing.
							drawImage(imgIndex, toScreenX(layerItem[1] + offsetX
									- x), toScreenY(layerItem[2] + offsetY - y),
									20);
						} catch (Exception e) {
						}
					}
				}
			}
		}
	}

	/**
	 * Resets the clip first, because the earlier drawing left it on the last sprite.
	 */
	private void drawHud() {
		setClipRect(0, 0, canvasWidth, canvasHeight);
		// a hud bar on the top of the screen
		drawImage(48, 0, 0, 20);
	}

	/**
	 * Every draw call in the game goes through graphics, which paint sets before it draws.
	 */
	private void drawImage(int index, int x, int y, int anchor) {
		graphics.drawImage(images[index], x, y, anchor);
	}

	private final void drawContinuePrompt(Graphics g) {
		g.setColor(0);
		g.fillRect(0, canvasHeight / 2 - 5, canvasWidth, 20);
		g.setColor(16777215);
		// 16777215 is white and anchor 17 is TOP | HCENTER.
		g.drawString("** \u6309\u4efb\u610f\u952e\u7ee7\u7eed **",
				canvasWidth / 2, canvasHeight / 2 - 5, 17);
	}

	/**
	 * Draws entities on the given layer using their model's current animation frame, part by part,
	 * with the same clip and sheet-shift method as drawLayer.
	 */
	private void drawEntities(int layer) {
		if (entities.isEmpty())
			return;
		int start = 0;
		int end = 0;
		for (int i = 0; i <= layer; i++) {
			start += entityCounts[i];
			if (i - 1 > 0)
				end += entityCounts[i - 1];
		}
		for (int i = start - 1; i >= end; i--) {
			int entity[];
			if (i >= 0 && (entity = (int[]) entities.elementAt(i))[8] == layer) {
				// 模型编号
				int type = entity[14];
				// 动作编号
				int mode = entity[15];
				// 动画帧索引
				int animationIndex = entity[16];
				// Skips an entity whose animation or frame number is outside the model's tables
				// instead of reading past them.
				if (mode < modelData[type][0][3]
						&& animationIndex < modelData[type][2][mode * 2]) {
					byte partCount = modelData[type][0][1];
					// Byte offset of the frame record in table [3]; part j's frame-rect index is
					// at +4 + 3j and its x and y offsets follow it.
					int index = (modelData[type][2][mode * 2 + 1] + animationIndex)
							* (partCount * 3 + 4);
					// 图片id
					byte imgIndex = modelData[type][0][0];
					for (int j = 0; j < partCount; j++) {
						byte frameIndex;
						if ((frameIndex = modelData[type][3][index + j * 3 + 4]) >= 0) {
							int x = entity[4]
									- modelData[type][3][index + j * 3 + 1 + 4];
							int y = entity[5]
									- modelData[type][3][index + j * 3 + 2 + 4];
							byte srcX = modelData[type][1][frameIndex * 4];
							byte srcY = modelData[type][1][frameIndex * 4 + 1];
							byte frameW = modelData[type][1][frameIndex * 4 + 2];
							byte frameH = modelData[type][1][frameIndex * 4 + 3];
							if (isVisible(x, y, frameW, frameH)) {
								int screenX = toScreenX(x);
								int screenY = toScreenY(y);
								if (images[imgIndex] != null) {
									setClipRect(screenX, screenY, frameW, frameH);
									drawImage(imgIndex, screenX - srcX, screenY
											- srcY, 0);
								}
								// 头顶标记
								if (j == 0 && entity[2] > 0 && images[45] != null) {
									// images[45] is a strip of 19-pixel icons, and marker value m
									// shifts the strip left by (m - 1) × 19, so marker 3 shows the
									// third icon, 38 pixels in.
									setClipRect(screenX + frameW - 9,
											screenY - 15, 19, 14);
									drawImage(45, screenX + frameW - 9
											- (entity[2] - 1) * 19, screenY - 15,
											0);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Works out the range of map cells covering the view. With viewX 37 and viewW 143 it starts at
	 * column 2 and covers 9 columns, plus one more because the view begins 5 pixels into a tile,
	 * so 10 in all.
	 */
	private void drawTiles(int layer) {
		int colIndexOfScreen = viewX / 16;
		int rowIndexOfScreen = viewY / 16;
		// 可视列数
		int visibleColNum = viewW % 16 == 0 ? viewW / 16 : viewW / 16 + 1;
		// 可视行数
		int visibleRowNum = viewH % 16 == 0 ? viewH / 16 : viewH / 16 + 1;
		// 步长偏移
		int colIndexStep = viewX % 16;
		int rowIndexStep = viewY % 16;
		// 步长>0 列|行扩展1,解决部分格子无法填充
		if (colIndexStep != 0) {
			// The extra column or row fills the partly visible cell at the far edge when the view
			// is not aligned to tiles.
			visibleColNum++;
		}
		if (rowIndexStep != 0) {
			visibleRowNum++;
		}
		setClipRect(0, 0, canvasWidth, canvasHeight);
		// Layer 0 paints the background colour, the top bar, the waypoints and the optional
		// markers. Layer 1 paints map tiles. Higher layers draw no tiles here.
		if (layer == 0) {
			// 背景色
			setColor(tintRed, tintGreen, tintBlue);
			fillRectangle(toScreenX(viewX), toScreenY(viewY), viewW,
					viewH);
			// The top-bar image is repeated across the full map width at y = 0, and culling keeps
			// only the copies inside the view.
			if (topBarImage != -1) {
				int w = images[topBarImage].getWidth();
				int h = images[topBarImage].getHeight();
				for (int i = 0; i < mapWidthPx; i += w) {
					if (isVisible(i, 0, w, h)) {
						drawImage(topBarImage, toScreenX(i), toScreenY(0), 0);
					}
				}
			}
			// Draws the waypointLayout sprite at every waypoint position, using the same clip
			// method as drawLayer.
			if (waypointLayout > -1) {
				for (int i = 0; i < waypoints.length; i++) {
					for (int j = 0; j < spriteLayouts[waypointLayout][2]; j++) {
						int imgIndex = spriteLayouts[waypointLayout][0];
						int frameIndex = spriteLayouts[waypointLayout][1];
						int frameId = spriteLayouts[waypointLayout][3 + j * 3];
						int offsetX = spriteLayouts[waypointLayout][4 + j * 3];
						int offsetY = spriteLayouts[waypointLayout][5 + j * 3];
						int x = frameRects[frameIndex][frameId * 4];
						int y = frameRects[frameIndex][frameId * 4 + 1];
						int width = frameRects[frameIndex][frameId * 4 + 2];
						int height = frameRects[frameIndex][frameId * 4 + 3];
						if (isVisible(waypoints[i][0] + offsetX, waypoints[i][1]
								+ offsetY, width, height)) {
							setClipRect(toScreenX(waypoints[i][0] + offsetX),
									toScreenY(waypoints[i][1] + offsetY), width,
									height);
							drawImage(imgIndex, toScreenX(waypoints[i][0]
									+ offsetX - x), toScreenY(waypoints[i][1]
									+ offsetY - y), 20);
						}
					}
				}
			}
			// Returning here keeps the markers on top, since nothing else in this method draws
			// after them.
			if (showMarkers) {
				for (int i = 0; i < visibleRowNum; i++) {
					for (int j = 0; j < visibleColNum; j++) {
						int pos;
						if ((pos = (rowIndexOfScreen + i) * mapCols
								+ (colIndexOfScreen + j)) < tileLayers[1].length
								&& tileLayers[1][pos] == 3) {
							int x = toScreenX(viewX - colIndexStep + j * 16);
							int y = toScreenY(viewY - rowIndexStep + i * 16);
							setClipRect(x, y, 16, 16);
							setColorValue(0);
							fillRectangle(x, y, 16, 16);
						}
					}
				}
				return;
			}
		} else if (layer == 1) {
			// Tiles are drawn only where the attribute layer is not negative, and the tile index
			// comes from layer 0.
			for (int i = 0; i < visibleRowNum; i++) {
				for (int j = 0; j < visibleColNum; j++) {
					int pos;
					if ((pos = (rowIndexOfScreen + i) * mapCols
							+ (colIndexOfScreen + j)) < tileLayers[0].length) {
						byte tile = tileLayers[0][pos];
						// 为 -1 则为空
						if (tileLayers[1][pos] >= 0) {
							int x = toScreenX(viewX - colIndexStep + j * 16);
							int y = toScreenY(viewY - rowIndexStep + i * 16);
							// With 8 tiles per row, tile 11 is taken from sheet pixel (48, 16).
							int tx = tile % tilesPerRow * 16;
							int ty = tile / tilesPerRow * 16;
							setClipRect(x, y, 16, 16);
							drawImage(tileImage, x - tx, y - ty, 20);
						}
					}
				}
			}
			return;
		}
	}

	/**
	 * Pickups are drawn only in layers 2 and up, once for each such layer. Model 14 is used with
	 * one part per frame, so each frame record is 7 bytes long.
	 */
	private void drawPickups(int layer) {
		if (layer < 2) {
			return;
		}
		if (pickups.isEmpty())
			return;
		for (int i = pickups.size() - 1; i >= 0; i--) {
			int pickup[] = (int[]) pickups.elementAt(i);
			// pickup[1] selects the frame: 0 rising, 1 level, 2 falling or resting.
			int frameStart = pickup[1] * 7;
			// 帧编号
			byte frameIndex = modelData[14][3][frameStart + 4];
			int x = pickup[3] - modelData[14][3][frameStart + 4 + 1];
			int y = pickup[4] - modelData[14][3][frameStart + 4 + 2];
			byte srcX = modelData[14][1][frameIndex * 4];
			byte srcY = modelData[14][1][frameIndex * 4 + 1];
			byte w = modelData[14][1][frameIndex * 4 + 2];
			byte h = modelData[14][1][frameIndex * 4 + 3];
			if (isVisible(x, y, w, h)) {
				setClipRect(toScreenX(x), toScreenY(y), w, h);
				drawImage(modelData[14][0][0], toScreenX(x - srcX),
						toScreenY(y - srcY), 0);
			}
		}
	}

	/**
	 * Off-map points give -1, so entities treat the map edge as blocked.
	 */
	private boolean isWalkable(int x, int y) {
		if (getObjectTile(x, y) > 0) {
			return true;
		}
		return false;
	}

	private void fillRectangle(int x, int y, int w, int h) {
		graphics.fillRect(x, y, w, h);
	}

	/**
	 * The arrow drawn with anchor 24 (TOP | RIGHT) marks the selected row, and the current setting
	 * is drawn in red (16711680) with the other in white.
	 */
	private final void drawOptions(Graphics g) {
		g.drawImage(images[35], 0, 0, 20);
		g.setColor(16547211);
		g.drawString("\u6e38\u620f\u8bbe\u5b9a", canvasWidth / 2, 10, 17);
		g.setColor(16366640);
		g.drawString("\u97f3\u6548 -", canvasWidth / 4, canvasHeight / 2 - 20,
				20);
		g.setColor(16711680);
		// soundRow places the arrow 20 px above or below the middle line.
		g.drawString("->", canvasWidth / 4 - 2, canvasHeight / 2
				+ (soundRow ? -20 : 20), 24);
		g.setColor(sfxOn ? 16711680 : 16777215);
		g.drawString("\u5f00", canvasWidth / 2 + 10, canvasHeight / 2 - 20, 20);
		g.setColor(sfxOn ? 16777215 : 16711680);
		g.drawString("\u5173", canvasWidth / 2 + 40, canvasHeight / 2 - 20, 20);
	}

	// 游戏设置菜单
	private final void updateOptions() {
		// Left turns the selected setting on and right turns it off. Fire or the left soft key
		// copies the choices into the midlet's static flags, saves them, and returns to the screen
		// the options were opened from.
		if (keyHeld) {
			if (pendingKey == 5) {
				if (soundRow)
					sfxOn = true;
				else
					musicOn = true;
			} else if (pendingKey == 6) {
				if (soundRow)
					sfxOn = false;
				else
					musicOn = false;
			} else if (pendingKey == 7 || pendingKey == 1) {
				// Saving also writes the current levelIndex as the continue point.
				Sniper.soundOn = sfxOn;
				Sniper.musicOn = musicOn;
				saveSettings();
				changeState(prevState);
			}
		}
		repaintNow();
	}

	private final void releaseOptions() {
		images[35] = null;
		System.gc();
	}

	private final void loadOptions() {
		images[35] = loadImage("/back.png");
		sfxOn = Sniper.soundOn;
		musicOn = Sniper.musicOn;
		soundRow = true;
	}

	private static long now() {
		return System.currentTimeMillis();
	}

	public final int getHeight() {
		return canvasHeight;
	}

	/**
	 * Returns null when the file cannot be read, leaving that image slot empty.
	 */
	private static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Returns the attribute of the cell holding the pixel, or -1 outside the map.
	 */
	private int getObjectTile(int x, int y) {
		if (x >= 0 && x < mapWidthPx && y >= 0 && y < mapHeightPx) {
			return tileLayers[1][y / 16 * (mapWidthPx / 16) + x / 16];
		}
		return -1;
	}

	/**
	 * Returns a value in 0..bound-1, or bound itself when bound is 0 or below.
	 */
	private int randomInt(int bound) {
		if (bound <= 0)
			return bound;
		// Each call adds the current time to the seed and reseeds, so results depend on call
		// timing rather than on one stream.
		seedTime += now();
		random.setSeed(seedTime);
		return Math.abs(random.nextInt() % bound);
	}

	/**
	 * Searches from the end for the entity with this id and returns the slot; it also returns -1
	 * when no entity has the id.
	 */
	private int getEntityField(int id, int field) {
		for (int i = entities.size() - 1; i >= 0; i--) {
			int[] entity;
			if ((entity = (int[]) entities.elementAt(i))[10] == id) {
				return entity[field];
			}
		}
		return -1;
	}

	// 当前动画帧在模型数据中的偏移
	private int getFrameOffset(int index) {
		// Returns the byte offset of the entity's current frame record in its model's table [3],
		// or -1 when the index or frame is out of range. With 2 parts, first frame 3 and frame
		// index 1, the frame is 4 and the offset is 4 × (2 × 3 + 4) = 40.
		if (index >= 0 && index < entities.size()) {
			int[] entity = (int[]) entities.elementAt(index);
			int type = entity[14];
			int mode = entity[15];
			int animationIndex = entity[16];
			int frame;
			if ((frame = modelData[type][2][mode * 2 + 1] + animationIndex) < modelData[type][0][4]) {
				return frame * (modelData[type][0][1] * 3 + 4);
			}
			return -1;
		}
		return -1;
	}

	public final int getWidth() {
		return canvasWidth;
	}

	// 从资源包中取出一张图片
	private final Image loadSheetFrame(int index, String pack) {
		// Reads a different pack only when the name changes, so several frames from one pack cost
		// one read; callers free the cache with releaseResource afterwards.
		if (resourceName == null || !resourceName.equals(pack)) {
			changeResource(pack);
		}
		// Each image is stored without its header, so the shared header is put in front of the
		// body to rebuild a complete image file.
		byte[] data = new byte[resHeader.length + resSizes[index]];
		int offset = 0;
		// Body offsets are the running sum of earlier sizes: with sizes {100, 200, 150}, index 2
		// starts at 300.
		for (int i = 0; i < index; i++) {
			offset += resSizes[i];
		}
		System.arraycopy(resHeader, 0, data, 0, resHeader.length);
		System.arraycopy(resData, offset, data, resHeader.length, resSizes[index]);
		try {
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Clears every level collection and counter, then reads the level file in a fixed order: two
	 * shorts that are skipped, images, map, decorations, dialog texts and scripts. Each reader
	 * takes bytes from the same stream, so the order must match the file.
	 */
	private void loadLevel() {
		entities.removeAllElements();
		entities.trimToSize();
		effects.removeAllElements();
		effects.trimToSize();
		layerItems.removeAllElements();
		layerItems.trimToSize();
		items.removeAllElements();
		items.trimToSize();
		pickups.removeAllElements();
		pickups.trimToSize();
		tileLayers[0] = null;
		tileLayers[1] = null;
		waypointLayout = -1;
		waypoints = null;
		dialogTexts = null;
		// Slots 48 and 49 hold the HUD bar and muzzle flash loaded once by loadGame, so they
		// survive level changes.
		for (int i = 0; i < 53; i++) {
			if (i != 48 && i != 49) {
				images[i] = null;
			}
		}
		for (int i = 0; i < 6; i++) {
			entityCounts[i] = 0;
			layerCounts[i] = 0;
		}
		System.gc();
		triggerCondition = 0;
		triggerAction = 0;
		triggerScript = -1;
		textIndex = 0;
		dialogPending = false;
		layerCount = 3;
		spawnCounter = 0;
		itemCount = 0;
		playerHp = 100;
		nextScript = 0;
		currentScript = 0;
		scriptCount = 0;
		scripts = null;
		showMarkers = false;
		sideSightWidth = 80;
		sideSightHeight = 80;
		sightWidth = 128;
		sightHeight = 160;
		allyDeaths = 0;
		activeAllies = 0;
		allyTotal = 0;
		bonusAllyTotal = 0;
		bonusAllyDeaths = 0;
		bonusAlliesEscaped = 0;
		killCount = 0;
		activeEnemies = 0;
		enemyTotal = 0;
		bonusEnemyTotal = 0;
		bonusEnemyKills = 0;
		bonusEnemiesEscaped = 0;
		pendingRule = 0;
		spawnCounter = 0;
		DataInputStream stream = openResource("/level" + levelIndex + ".dat");
		try {
			stream.readShort();
			stream.readShort();
		} catch (IOException e) {
		}
		readImages(stream);
		readMap(stream);
		readLayerItems(stream);
		readDialogTexts(stream);
		readScripts(stream);
		// Script 0 sets up the level: rules, spawns, camera and dialog.
		runScript(0);
		try {
			stream.close();
			System.gc();
			Thread.sleep(50L);
		} catch (Exception e) {
		}
		// Also frees any overlay of the previous sub-state, such as the credits or failure
		// backdrop.
		setState(GAME_PLAY);
	}

	// 两个矩形是否相交
	private static boolean intersects(int x1, int y1, int w1, int h1, int x2,
			int y2, int w2, int h2) {
		// A rectangle with zero or negative width or height never intersects anything.
		if (w2 > 0 && h2 > 0 && w1 > 0 && h1 > 0) {
			int right2 = w2 + x2;
			int bottom2 = h2 + y2;
			int right1 = w1 + x1;
			int bottom1 = h1 + y1;
			// The rectangles are separate when one lies wholly left of or above the other.
			// Touching edges count as separate: (0,0,10,10) and (10,0,5,5) give false.
			if (right2 >= x2 && right2 <= x1 || bottom2 >= y2 && bottom2 <= y1
					|| right1 >= x1 && right1 <= x2 || bottom1 >= y1
					&& bottom1 <= y2) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * True when the next frame would be past the animation's frame count; updateEntities then
	 * wraps the frame back to 0.
	 */
	private boolean isLastFrame(int type, int mode, int animationIndex) {
		if (animationIndex + 1 >= modelData[type][2][mode * 2]) {
			return true;
		}
		return false;
	}

	// 1 左软键, 2 右软键, 3 上, 4 下, 5 左, 6 右, 7 确定
	public final void keyPressed(int keyCode) {
		// Any press marks the key as held; the game action is mapped to the codes listed above.
		keyHeld = true;
		switch (getGameAction(keyCode)) {
		case Canvas.UP:
			pendingKey = 3;
			return;
		case Canvas.LEFT:
			pendingKey = 5;
			return;
		case Canvas.RIGHT:
			pendingKey = 6;
			return;
		case Canvas.DOWN:
			pendingKey = 4;
			return;
		case Canvas.FIRE:
			pendingKey = 7;
			return;
		default:
			// Keys with no game action are recognised by raw code 21 or 22 of either sign; any
			// other key sets code 0.
			if (Math.abs(keyCode) == 21) {
				pendingKey = 1;
				return;
			}
			if (Math.abs(keyCode) == 22) {
				pendingKey = 2;
				return;
			}
			pendingKey = 0;
			return;
		}
	}

	/**
	 * Only ends the hold; the stored code is cleared at the end of the next tick.
	 */
	public final void keyReleased(int keyCode) {
		keyHeld = false;
	}

	/**
	 * Auto-repeat acts as repeated presses, so holding a direction keeps panning.
	 */
	public final void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	/**
	 * Reads /model.dat: a count short, then for each model a skipped short, the 5-byte header and
	 * three tables whose sizes come from the header. Any read error is swallowed, leaving the
	 * remaining models unset.
	 */
	private void loadModels() {
		DataInputStream stream = openResource("/model.dat");
		try {
			short count = stream.readShort();
			for (int i = 0; i < count; i++) {
				stream.readShort();
				modelData[i][0] = new byte[5];
				stream.readFully(modelData[i][0], 0, 5);
				// A header with 2 parts, 6 rects, 3 animations and 10 frames gives tables of 24, 6
				// and 100 bytes.
				modelData[i][1] = new byte[modelData[i][0][2] * 4];
				modelData[i][2] = new byte[modelData[i][0][3] * 2];
				modelData[i][3] = new byte[modelData[i][0][4]
						* (3 * modelData[i][0][1] + 4)];
				stream.readFully(modelData[i][1], 0, modelData[i][1].length);
				stream.readFully(modelData[i][2], 0, modelData[i][2].length);
				stream.readFully(modelData[i][3], 0, modelData[i][3].length);
			}
			stream.close();
			System.gc();
		} catch (Exception e) {
		}
	}

	private void readLayerItems(DataInputStream stream) {
		if (stream == null) {
			return;
		}
		try {
			byte count;
			if ((count = stream.readByte()) <= 0) {
				return;
			}
			for (int i = 0; i < count; i++) {
				byte[] data = new byte[6];
				stream.readFully(data, 0, 6);
				// Each decoration takes 6 bytes: layout, x tile, x pixel, y tile, y pixel and
				// layer, with positions decoded as tile × 16 + pixel.
				addLayerItem(data[0], data[1] * 16 + data[2], data[3] * 16
						+ data[4], data[5]);
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Each entry names a target slot, an image index and a pack name, and the image is cut from
	 * that pack with loadSheetFrame.
	 */
	private void readImages(DataInputStream stream) {
		if (stream == null) {
			return;
		}
		try {
			byte count;
			if ((count = stream.readByte()) < 0) {
				return;
			}
			for (int i = 0; i < count; i++) {
				byte slot = stream.readByte();
				byte index = stream.readByte();
				String pack = stream.readUTF();
				images[slot] = loadSheetFrame(index, pack);
			}
			// Frees the pack cache once every image is copied out.
			releaseResource();
			System.gc();
			Thread.sleep(50L);
		} catch (Exception e) {
		}
	}

	/**
	 * Strings are read with readUTF; a count of 0 or below leaves dialogTexts null, as loadLevel
	 * set it.
	 */
	private void readDialogTexts(DataInputStream stream) {
		if (stream == null) {
			return;
		}
		try {
			byte count;
			if ((count = stream.readByte()) > 0) {
				dialogTexts = new String[count];
				for (int i = 0; i < count; i++) {
					dialogTexts[i] = stream.readUTF();
				}
			}
		} catch (Exception e) {
		}
	}

	private void readMap(DataInputStream stream) {
		try {
			// Sizes are read as signed bytes, so a map can have at most 127 tiles in each
			// direction.
			mapCols = stream.readByte();
			mapRows = stream.readByte();
			mapWidthPx = mapCols * 16;
			mapHeightPx = mapRows * 16;
			tintRed = stream.readByte();
			tintGreen = stream.readByte();
			tintBlue = stream.readByte();
			// Turns a signed byte into 0..255: -56 becomes 200.
			tintRed = tintRed << 24 >>> 24;
			tintGreen = tintGreen << 24 >>> 24;
			tintBlue = tintBlue << 24 >>> 24;
			topBarImage = stream.readByte();
			tileImage = stream.readByte();
			tilesPerRow = stream.readByte();
			tileSheetRows = stream.readByte();
			tileLayers[0] = new byte[mapCols * mapRows];
			tileLayers[1] = new byte[mapCols * mapRows];
			stream.readFully(tileLayers[0], 0, mapCols * mapRows);
			stream.readFully(tileLayers[1], 0, mapCols * mapRows);
		} catch (IOException e) {
		} catch (ArrayIndexOutOfBoundsException e) {
		}
	}

	/**
	 * Each script is a short length followed by that many bytes; a count of 0 or below leaves
	 * scripts null.
	 */
	private void readScripts(DataInputStream stream) {
		nextScript = 0;
		currentScript = 0;
		scriptCount = 0;
		scripts = null;
		try {
			byte count;
			if ((count = stream.readByte()) > 0) {
				scriptCount = count;
				scripts = new byte[scriptCount][];
				for (int i = 0; i < count; i++) {
					short len = stream.readShort();
					scripts[i] = new byte[len];
					stream.readFully(scripts[i], 0, len);
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Converts a map x coordinate to a screen x: with viewX 100 and viewOffsetX 16, map x 120
	 * lands at screen x 36.
	 */
	private int toScreenX(int p) {
		return p - viewX + viewOffsetX;
	}

	private int toScreenY(int p) {
		return p - viewY + viewOffsetY;
	}

	// 绘制菜单
	private final void drawMenu(Graphics g) {
		// Anchor 36 is BOTTOM | LEFT, and the pointer moves down 13 pixels per menu entry and
		// right by slideOffset.
		g.drawImage(images[36], 0, canvasHeight, 36);
		g.drawImage(images[37], 25, 88, 20);
		g.drawImage(images[38], 8 + slideOffset, 90 + menuIndex * 13, 20);
	}

	// 菜单更新
	private final void updateMenu() {
		// Keys are read only until a choice is made; after that each tick slides the pointer until
		// it has left the screen.
		if (pendingKey != 0 && !selectionMade) {
			switch (pendingKey) {
			case 1:
			case 7:
				selectionMade = true;
				break;
			case 3:
				// Adding 5 modulo 6 steps up one entry with wrap-around, so 0 becomes 5; adding 7
				// steps down one.
				menuIndex = (menuIndex + 5) % 6;
				break;
			case 4:
				menuIndex = (menuIndex + 7) % 6;
				break;
			default:
				break;
			}
		} else if (selectionMade) {
			// Entries are 0 new game, 1 continue from the saved level, 2 options, 3 about, 4 help
			// and 5 exit.
			if (slideOffset >= canvasWidth) {
				switch (menuIndex) {
				case 0:
					levelIndex = 0;
					changeState(SCREEN_GAME);
					return;
				case 1:
					levelIndex = Sniper.savedLevel > 0 ? Sniper.savedLevel : 0;
					changeState(SCREEN_GAME);
					return;
				case 2:
					changeState(SCREEN_OPTIONS);
					return;
				case 3:
					changeState(SCREEN_ABOUT);
					return;
				case 4:
					changeState(SCREEN_INFO);
					return;
				case 5:
					midlet.exit();
					return;
				default:
					break;
				}
			} else {
				slideOffset += 30;
			}
		}
		pendingKey = 0;
		repaintNow();
	}

	private final void releaseMenu() {
		images[36] = null;
		images[37] = null;
		images[38] = null;
		midlet.stopSound(true);
		System.gc();
	}

	/**
	 * Reads the stored settings so the continue entry uses the saved level; if none are stored,
	 * savedLevel keeps its value.
	 */
	private final void loadMenu() {
		images[36] = loadSheetFrame(0, "menu");
		try {
			images[37] = Image.createImage("/menu.png");
		} catch (IOException e) {
		}
		images[38] = loadSheetFrame(2, "menu");
		releaseResource();
		menuIndex = 0;
		slideOffset = 0;
		selectionMade = false;
		midlet.playSound(0, true);
		byte[] settings;
		if ((settings = Sniper.readSettings()) != null) {
			Sniper.savedLevel = settings[2];
		}
	}

	/**
	 * Paints the game screen for the current gameState. Credits and failure replace the scene.
	 * Otherwise layers are drawn in order, each with tiles, then entities, pickups and
	 * decorations, and then come the HUD, health and any dialog, pause or transition overlay.
	 */
	private final void paintGame(Graphics g) {
		if (gameState == GAME_CREDITS) {
			g.drawImage(images[35], 0, 0, 20);
			g.setColor(16547209);
			// The grey level overrides the colour set just before it, so the credit text fades
			// with creditScroll.
			g.setGrayScale(creditScroll);
			for (int i = 0; i < 3; i++) {
				g.drawString(credits[creditIndex * 3 + i], canvasWidth / 2,
						canvasHeight / 2 - 20 + i * 20, 17);
			}
			if (creditsDone) {
				g.setColor(13421772);
				g.drawString("\u6309\u786e\u5b9a\u952e\u8fd4\u56de",
						canvasWidth - 10, canvasHeight - 10, 40);
			}
			return;
		}
		if (gameState == GAME_FAILED) {
			g.setColor(0);
			g.drawImage(images[35], 0, 0, 20);
			g.setColor(16547209);
			g.drawString("\u4efb\u52a1\u5931\u8d25", canvasWidth / 2,
					canvasHeight / 2 - 10, 33);
			g.drawString("\u6309\u786e\u5b9a\u952e\u8fd4\u56de",
					canvasWidth / 2, canvasHeight / 2 + 20, 17);
			return;
		}
		// A hit turns one painted frame solid red instead of the scene, and the flag is cleared by
		// that paint.
		if (!hitFlash) {
			for (int layer = 0; layer < layerCount; layer++) {
				drawTiles(layer);
				drawEntities(layer);
				drawPickups(layer);
				drawLayer(layer);
			}
			g.setClip(0, 0, canvasWidth, canvasHeight);
			// 开火后的枪口火光
			if (flashTimer > 0) {
				// The flash timer counts down in paint, not in the update. After firing sets it to
				// 3, it shows a 7-pixel frame at 2, then 10-pixel frames at 1 and 0, then stops.
				flashTimer--;
				int size;
				if (flashTimer == 2) {
					size = 7;
				} else {
					size = 10;
				}
				g.setClip(toScreenX(viewX + viewW / 2 - size / 2),
						toScreenY(viewY + viewH / 2 - 4), size, 9);
				g.drawImage(images[49], toScreenX(viewX + viewW / 2 - size
						/ 2)
						- (size == 7 ? 0 : 7), toScreenY(viewY + viewH / 2
						- 4), 0);
			}
		} else {
			g.setClip(0, 0, canvasWidth, canvasHeight);
			g.setColor(16711680);
			g.fillRect(0, 0, canvasWidth, canvasHeight);
			hitFlash = false;
		}
		drawHud();
		if (scouting && frameCounter % 8 < 4) {
			g.setColor(8227260);
			g.drawString("\u4fa6\u67e5\u4e2d...", 0, canvasHeight - 2, 36);
		}
		// show HP
		g.setClip(0, 0, canvasWidth, canvasHeight);
		g.setColor(65280);
		g.drawString("HP: " + (playerHp > 0 ? playerHp : 0), canvasWidth,
				canvasHeight, 40);
		// 绘制对话
		if (gameState == GAME_DIALOG) {
			g.setClip(0, 0, canvasWidth, canvasHeight);
			if (!textDone) {
				// Start of the current 20-character page: at textPos 25 it is 20, so only
				// characters 20–25 show; at 20 it stays 0, so the full finished page stays visible
				// while waiting.
				int line = (textPos - 1) / 20 * 20;
				if (line < 0)
					line = 0;
				g.setClip(10, 5, 39, 50);
				g.drawImage(images[44], 10 - blinkFrame * 39, 5, 0);
				// The portrait alternates between two 39-pixel frames only while text is still
				// typing.
				if (!textFull && !textRevealed) {
					blinkFrame = blinkFrame == 0 ? 1 : 0;
				}
				g.setClip(0, 0, canvasWidth, canvasHeight);
				g.drawImage(images[43], 5, 55, 0);
				g.setColor(16777215);
				// 每个框出现两行文字
				for (int i = 0; i < 2; i++) {
					// Each page shows two lines of up to 10 characters, 18 pixels apart.
					int st = line + i * 10;
					int ed = st + 10 > textPos ? textPos : st + 10;
					if (st > textPos)
						break;
					g.drawString(dialogTexts[textIndex].substring(st, ed), 7,
							i * 18 + 58, 20);
				}
				// 等待按键时的箭头
				if (textRevealed && frameCounter % 4 < 2) {
					int width = images[43].getWidth();
					int height = images[43].getHeight();
					g.fillTriangle(5 + width - 12, 58 + height - 9,
							5 + width - 4, 58 + height - 9, 5 + width - 8,
							58 + height - 3);
				}
			}
		}
		if (gameState == GAME_PAUSED) {
			g.drawImage(images[47], 0, canvasHeight, 36);
			g.setColor(16571273);
			// Outlines the selected pause entry, 14 pixels per row.
			g.drawRect(6, canvasHeight - 62 + menuCursor * 14, 51, 14);
		}
		if (gameState == GAME_TRANSITION) {
			// The transition covers the screen with an arc sweeping sweepAngle degrees.
			g.setColor(29, 2, 1);
			g.fillArc(0, (canvasHeight - canvasWidth) / 2, canvasWidth,
					canvasWidth, 0, sweepAngle);
		}
	}

	// 游戏
	private final void updateGame() {
		// Camera step from a key this tick, added to the momentum counters when the view moves.
		int totalDx = 0;
		int totalDy = 0;
		switch (gameState) {
		case GAME_PLAY:
			// In play, the order is: transitions, dialog, camera auto-scroll, rule checks, input,
			// then effects, entities and pickups.
			if (sweepMode == 2) {
				setState(GAME_TRANSITION);
				break;
			}
			// 对话
			if (dialogPending) {
				setState(GAME_DIALOG);
				break;
			}
			// 请求移动
			if (moveRequested) {
				scrollTowardTarget();
				keyHeld = false;
				pendingKey = 0;
			}
			// When no rule is pending, the first true condition among main, alt and trigger
			// becomes pending; while one is pending, keys are ignored until the wave is complete.
			if (pendingRule != 0) {
				pendingKey = 0;
				if (isWaveComplete()) {
					if (pendingRule == 1) {
						runAction(mainAction, mainScript);
					} else if (pendingRule == 2) {
						runAction(altAction, altScript);
					} else if (pendingRule == 3) {
						runAction(triggerAction, triggerScript);
					}
					pendingRule = 0;
					// After an action this tick's repaint is skipped, and the return also skips
					// the effect and entity updates.
					repaintNeeded = false;
					return;
				}
			} else if (checkCondition(mainCondition)) {
				pendingRule = 1;
			} else if (checkCondition(altCondition)) {
				pendingRule = 2;
			} else if (checkCondition(triggerCondition)) {
				pendingRule = 3;
			}
			if (sweepMode == 1) {
				setState(GAME_TRANSITION);
				break;
			}
			// Left, right, up and down feed the pan counters, fire shoots and the left soft key
			// pauses.
			if (pendingKey != 0 && !inputLocked) {
				if (pendingKey == 5) {
					if (panRightTicks == 0) {
						totalDx = -8;
						if (panLeftTicks <= 16)
							panLeftTicks++;
					} else if (panRightTicks - 8 > 0) {
						panRightTicks -= 8;
					} else {
						panRightTicks = 0;
					}
				} else if (pendingKey == 6) {
					if (panLeftTicks == 0) {
						if (panRightTicks <= 16)
							panRightTicks++;
						totalDx = 8;
					} else if (panLeftTicks - 8 > 0) {
						panLeftTicks -= 8;
					} else {
						panLeftTicks = 0;
					}
				} else if (pendingKey == 3) {
					if (panDownTicks == 0) {
						if (panUpTicks <= 16)
							panUpTicks++;
						totalDy = -8;
					} else if (panDownTicks - 8 > 0) {
						panDownTicks -= 8;
					} else {
						panDownTicks = 0;
					}
				} else if (pendingKey == 4) {
					if (panUpTicks == 0) {
						if (panDownTicks <= 16)
							panDownTicks++;
						totalDy = 8;
					} else if (panUpTicks - 8 > 0) {
						panUpTicks -= 8;
					} else {
						panUpTicks = 0;
					}
				} else if (pendingKey == 7) {
					// 开火
					if (flashTimer == 0) {
						// Fires a one-tick hit effect (type 5, flags 1) over a 2×2 box at the view
						// centre; 131074 is 2 << 16 | 2.
						addEffect(5, 1, 1, -1, (viewX + viewW / 2 - 1) << 16
								| (viewY + viewH / 2 - 1), 131074);
						flashTimer = 3;
						midlet.playSound(2, false);
					}
				} else if (pendingKey == 1) {
					setState(GAME_PAUSED);
				}
			} else {
				// 减速
				if (panLeftTicks - 4 > 0)
					panLeftTicks -= 4;
				else
					panLeftTicks = 0;
				if (panRightTicks - 4 > 0)
					panRightTicks -= 4;
				else
					panRightTicks = 0;
				if (panUpTicks - 4 > 0)
					panUpTicks -= 4;
				else
					panUpTicks = 0;
				if (panDownTicks - 4 > 0)
					panDownTicks -= 4;
				else
					panDownTicks = 0;
			}
			// Left and up movement clamps at 0. Right and down movement is applied only if it
			// keeps the view inside the map, otherwise the view stays put. Example: viewX 100 with
			// the first tick of left gives 100 - 8 - 1 = 91.
			if (panLeftTicks != 0) {
				if (viewX + totalDx - panLeftTicks > 0)
					viewX = viewX + totalDx - panLeftTicks;
				else
					viewX = 0;
			} else if (panRightTicks != 0
					&& viewX + viewW + totalDx + panRightTicks < mapWidthPx) {
				viewX = viewX + totalDx + panRightTicks;
			}
			if (panUpTicks != 0) {
				if (viewY + totalDy - panUpTicks > 0)
					viewY = viewY + totalDy - panUpTicks;
				else
					viewY = 0;
			} else if (panDownTicks != 0
					&& viewY + viewH + totalDy + panDownTicks < mapHeightPx) {
				viewY = viewY + totalDy + panDownTicks;
			}
			// Effects run before entities so entities react this tick to effects made earlier.
			updateEffects();
			updateEntities();
			updatePickups();
			break;

		// 暂停
		case GAME_PAUSED:
			// Four entries: resume, options, about and main menu. Options and about set resumeFlag
			// so the level survives the screen change.
			if (pendingKey != 0) {
				switch (pendingKey) {
				case 1:
				case 7:
					switch (menuCursor) {
					// 继续游戏
					case 0:
						resumeFlag = false;
						setState(GAME_PLAY);
						break;
					// 设置
					case 1:
						resumeFlag = true;
						changeState(SCREEN_OPTIONS);
						break;
					case 2:
						resumeFlag = true;
						changeState(SCREEN_ABOUT);
						break;
					// 返回主菜单
					case 3:
						resumeFlag = false;
						changeState(SCREEN_MENU);
						break;
					default:
						break;
					}
					break;
				case 3:
					// Adding 3 modulo 4 steps up with wrap-around and adding 5 modulo 4 steps
					// down.
					menuCursor = (menuCursor + 4 - 1) % 4;
					break;
				case 4:
					menuCursor = (menuCursor + 4 + 1) % 4;
					break;
				default:
					break;
				}
				pendingKey = 0;
			}
			break;

		case GAME_CREDITS:
			// Each page fades in 50 per tick until above 200, then holds at 250; if more pages
			// remain it fades out 25 per tick to 0 and moves on. After the last page, fire or the
			// left soft key returns to the menu.
			if (!creditAdvance) {
				if (creditScroll > 200) {
					creditScroll = 250;
					if (creditIndex < credits.length / 3 - 1) {
						creditAdvance = true;
						break;
					}
					creditsDone = true;
					if (keyHeld && (pendingKey == 7 || pendingKey == 1)) {
						changeState(SCREEN_MENU);
					}
					break;
				}
				creditScroll += 50;
				break;
			}
			if (creditScroll > 25) {
				creditScroll -= 25;
				break;
			}
			creditScroll = 0;
			creditIndex++;
			creditAdvance = false;
			break;

		case GAME_FAILED:
			if (keyHeld && (pendingKey == 7 || pendingKey == 1)) {
				changeState(SCREEN_MENU);
			}
			break;

		// Fire sets a skip request that is handled below on the same tick.
		case GAME_DIALOG:
			if (pendingKey != 0) {
				if (pendingKey == 7) {
					skipRequested = true;
				}
				pendingKey = 0;
			}
			// 依次显示对话框内容
			if (!textDone) {
				if (!textFull) {
					// Types one character per tick and pauses at each multiple of 20, waiting for
					// a key.
					if (textPos >= dialogTexts[textIndex].length()) {
						textPos = dialogTexts[textIndex].length();
						textFull = true;
					} else if (!textRevealed) {
						textPos++;
						// 20的倍数,等待按键
						if (textPos % 20 == 0) {
							textRevealed = true;
						}
					}
				}
				// A key first ends a page pause, then shows the whole string if typing is not
				// done, then marks the dialog done; the next tick returns to play.
				if (skipRequested) {
					skipRequested = false;
					if (textRevealed) {
						textRevealed = false;
						break;
					}
					if (!textFull) {
						textPos = dialogTexts[textIndex].length();
						textFull = true;
						break;
					}
					textDone = true;
				}
				break;
			}
			dialogPending = false;
			setState(GAME_PLAY);
			break;

		// Plays the arc animation for the current sweep mode, then returns to play; leaving resets
		// sweepMode so the play state does not restart the transition.
		case GAME_TRANSITION:
			if (sweepMode == 1) {
				if (sweepAngle < 360) {
					sweepAngle += 30;
					break;
				}
				setState(GAME_PLAY);
				repaintNeeded = false;
				break;
			}
			if (sweepAngle > 0) {
				sweepAngle -= 60;
				break;
			}
			setState(GAME_PLAY);
			repaintNeeded = false;
			break;

		default:
			break;
		}
		if (!keyHeld) {
			pendingKey = 0;
		}
		// Skipped for one tick after a rule action, then re-enabled.
		if (repaintNeeded) {
			repaintNow();
			return;
		}
		repaintNeeded = true;
	}

	private final void releaseGame() {
		// Returns when leaving for options or about from the pause menu, keeping the level data
		// for the way back.
		if (resumeFlag) {
			return;
		}
		entities.removeAllElements();
		effects.removeAllElements();
		layerItems.removeAllElements();
		tileLayers[0] = null;
		tileLayers[1] = null;
		dialogTexts = null;
		for (int i = 0; i < 53; i++) {
			images[i] = null;
		}
		System.gc();
		try {
			Thread.sleep(100L);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private final void loadGame() {
		// Coming back from options or about, nothing is reloaded and gameState is unchanged, so
		// play resumes in the pause menu.
		if (resumeFlag) {
			resumeFlag = false;
			return;
		}
		viewX = 0;
		viewY = 0;
		// A 143-pixel square view centred on the 176 × 208 canvas.
		viewW = 143;
		viewH = 143;
		viewOffsetX = (canvasWidth - viewW) / 2;
		viewOffsetY = (canvasHeight - viewH) / 2;
		panLeftTicks = 0;
		panRightTicks = 0;
		panUpTicks = 0;
		panDownTicks = 0;
		// HUD bar and muzzle flash, loaded before the level; loadLevel keeps these two slots.
		images[48] = loadSheetFrame(6, "common");
		images[49] = loadSheetFrame(0, "common");
		releaseResource();
		playerHp = 100;
		hitFlash = false;
		loadModels();
		loadLevel();
	}

	// 镜头移向目标
	private void scrollTowardTarget() {
		// Moves 16 px per tick horizontally and 8 vertically, snapping once closer than one step:
		// from 0 toward 40, x goes 16, 32, 40.
		if (viewX != targetX) {
			if (Math.abs(viewX - targetX) < 16) {
				viewX = targetX;
			} else {
				viewX += viewX > targetX ? -16 : 16;
			}
		}
		if (viewY != targetY) {
			if (Math.abs(viewY - targetY) < 8) {
				viewY = targetY;
			} else {
				viewY += viewY > targetY ? -8 : 8;
			}
		}
		if (viewX == targetX && viewY == targetY) {
			moveRequested = false;
			scouting = false;
			return;
		}
		scouting = true;
	}

	/**
	 * Draws nothing once trialExpired is set; while loading, it draws only the progress bar.
	 */
	public final void paint(Graphics g) {
		if (midlet.trialExpired) {
			return;
		}
		// Stores the graphics object for the helper methods, which draw only during this paint.
		graphics = g;
		if (loading) {
			drawLoading(g);
			return;
		}
		switch (state) {
		case SCREEN_INTRO:
			drawIntro(g);
			break;
		case SCREEN_MENU:
			drawMenu(g);
			break;
		case SCREEN_GAME:
			paintGame(g);
			break;
		case SCREEN_OPTIONS:
			drawOptions(g);
			break;
		case SCREEN_INFO:
			drawInfo(g);
			break;
		case SCREEN_ABOUT:
			drawAbout(g);
			break;
		default:
			break;
		}
		if (paused) {
			drawContinuePrompt(g);
		}
	}

	/**
	 * Sets the flag that the run loop and paint read to freeze updates and show the continue
	 * prompt.
	 */
	public final void pause() {
		paused = true;
		midlet.stopSound(false);
	}

	/**
	 * serviceRepaints waits until the paint is done, so updates and painting on the game thread
	 * alternate and never overlap.
	 */
	private void repaintNow() {
		repaint();
		serviceRepaints();
	}

	/**
	 * Frees the pack cache; resourceBytes goes back to 0 so changeResource can sum sizes from
	 * zero.
	 */
	private final void releaseResource() {
		resData = null;
		resHeader = null;
		resSizes = null;
		resCount = -1;
		resourceBytes = 0;
		resourceName = null;
		System.gc();
	}

	/**
	 * Removes every effect whose source is this id, such as the persistent presence effects of a
	 * removed or dead entity.
	 */
	private void removeEffectsOf(int sourceId) {
		for (int i = effects.size() - 1; i >= 0; i--) {
			int[] effect = (int[]) effects.elementAt(i);
			if (effect[3] == sourceId) {
				effects.removeElementAt(i);
			}
		}
		effects.trimToSize();
	}

	/**
	 * The caller must pass the entity's current layer so the layer's count stays in step with the
	 * Vector.
	 */
	private void removeEntity(int index, int layerId) {
		entities.removeElementAt(index);
		// 层数-1
		entityCounts[layerId]--;
	}

	/**
	 * Clears the pause flag so the run loop resumes ticking.
	 */
	public final void resume() {
		paused = false;
		midlet.resumeSound();
	}

	// 把效果作用到所有实体上
	private void applyEffect(int[] effect) {
		// Tests one effect against every entity that is alive (state 0..7) and not an explosion.
		// The source entity itself is skipped unless flags are 0. Each entity's box comes from its
		// current frame record, and the reaction depends on entity type and effect type.
		int type = effect[0];
		int flags = effect[1];
		int sourceId = effect[3];
		int pos = effect[4];
		int size = effect[5];
		// Unpacks the 16-bit halves: pos 32 << 16 | 48 gives x 32, y 48.
		int ex = pos >>> 16;
		int ey = pos & 0xffff;
		int ew = size >>> 16;
		int eh = size & 0xffff;
		for (int i = entities.size() - 1; i >= 0; i--) {
			int[] entity;
			// The state < 8 check keeps an entity already dying from being sent to state 8 again,
			// which would count its death twice in setEntityState.
			if ((entity = (int[]) entities.elementAt(i))[1] >= 0
					&& entity[1] < 8 && entity[0] != 6
					&& (sourceId != entity[10] || flags == 0)) {
				int frame = getFrameOffset(i);
				int x = entity[4] - modelData[entity[14]][3][frame + 0];
				int y = entity[5] - modelData[entity[14]][3][frame + 1];
				byte w = modelData[entity[14]][3][frame + 2];
				byte h = modelData[entity[14]][3][frame + 3];
				switch (entity[0]) {
				case 0:
				case 1: {
					// A 48 × 80 box centred on the body; hits here raise an alert rather than
					// kill.
					int headX = x + w / 2 - 24;
					int headY = y + h / 2 - 40;
					int sightW;
					int sightH;
					int sightX;
					int sightY;
					// Type 0 looks in a box centred below it, and type 1 looks beside itself on
					// the side it faces.
					if (entity[0] == 0) {
						sightW = sightWidth;
						sightH = sightHeight;
						sightX = x + w / 2 - sightW / 2;
						sightY = y + h;
					} else {
						sightX = entity[3] == 1 ? x - sideSightWidth : x + w;
						sightY = y + h / 2 - sideSightHeight / 2;
						sightW = sideSightWidth;
						sightH = sideSightHeight;
					}
					// A hit effect inside the body starts dying, with animation 4 or 5 by facing.
					// With flag bit 1 set, a hit inside the surrounding 48 × 80 box raises marker
					// 3 and alerts.
					if (type == 5) {
						if ((flags & 0x49) != 0) {
							if (intersects(x, y, w, h, ex, ey, ew, eh)) {
								setEntityState(i, 8, entity[3] == 1 ? 4 : 5);
								break;
							}
							if (intersects(headX, headY, 48, 80, ex, ey, ew, eh)
									&& (flags & 1) != 0) {
								if (entity[1] < 4) {
									setEntityState(i, 4, 0);
								}
								entity[2] = 3;
							}
							break;
						}
						if (entity[0] == 1
								&& intersects(sightX, sightY, sightW, sightH, ex,
										ey, ew, eh)) {
							entity[2] = 2;
						}
						break;
					}
					// Effect type 0 with flag 4 alerts every soldier regardless of position and
					// copies the effect's pos as the marker. At pos 3 the animation resets and the
					// entity opens fire after 5 ticks.
					if (type == 0) {
						if ((flags & 4) != 0) {
							if (entity[1] < 4) {
								setEntityState(i, 4, pos < 3 ? -1 : 0);
								entity[2] = pos;
							}
							break;
						}
						// Flag 0x100 affects only type 1 entities. A matching effect inside the 48
						// × 80 box closes the investigation and sends the entity back toward its
						// start. One inside the sight box starts an investigation that stores the
						// start point and the effect's rectangle.
						if ((flags & 0x100) != 0) {
							if (entity[0] == 1) {
								if (intersects(headX, headY, 48, 80, ex, ey, ew,
										eh)) {
									if (entity[11] == sourceId) {
										effect[2] = 1;
										setEntityState(i, 0,
												entity[4] > entity[6] ? 6 : 7);
									}
									break;
								}
								if (intersects(sightX, sightY, sightW, sightH,
										ex, ey, ew, eh)
										&& entity[1] < 2) {
									setEntityState(i, 2, -1);
									entity[2] = 1;
									entity[6] = entity[4];
									entity[7] = entity[5];
									entity[11] = sourceId;
									entity[12] = pos;
									entity[13] = size;
								}
							}
							break;
						}
						// Flag 0x80 over the body raises marker 2 the first time, then marker 3,
						// which leads to firing.
						if ((flags & 0x80) != 0
								&& intersects(ex, ey, ew, eh, x, y, w, h)) {
							if (entity[1] < 4) {
								setEntityState(i, 4, -1);
								entity[2] = 2;
								break;
							}
							if (entity[2] < 3) {
								setEntityState(i, 4, 0);
								entity[2] = 3;
							}
						}
						break;
					}
					// Effect type 3 with flag 4 seen in the sight box alerts type 0 entities
					// outright. Type 1 entities instead investigate and move to the source's
					// layer. Flag 8 from the linked source ends the investigation.
					if (type == 3) {
						if ((flags & 4) != 0) {
							if (entity[0] == 0) {
								if (intersects(sightX, sightY, sightW, sightH,
										ex, ey, ew, eh)
										&& entity[1] < 4) {
									setEntityState(i, 4, 0);
									entity[2] = 3;
								}
								break;
							}
							if (intersects(sightX, sightY, sightW, sightH, ex,
									ey, ew, eh)
									&& entity[1] < 2) {
								setEntityState(i, 2, -1);
								entity[6] = entity[4];
								entity[7] = entity[5];
								entity[11] = sourceId;
								entity[2] = 2;
								entity[12] = pos;
								entity[13] = size;
								int sourceLayer;
								if ((sourceLayer = getEntityField(sourceId, 8)) != entity[8]) {
									setEntityLayer(i, sourceLayer);
								}
							}
							break;
						}
						// Resets only when the effect comes from the source the entity is
						// following.
						if ((flags & 8) != 0 && entity[11] == sourceId) {
							if (entity[0] == 0) {
								setEntityState(i, 0, 0);
								entity[11] = -1;
								break;
							}
							setEntityState(i, 0, entity[3] == 1 ? 6 : 7);
							entity[11] = -1;
						}
						break;
					}
					// Type 7 turns an idle type 1 entity toward the effect's centre, stores the
					// effect's flags as its link and marks it with marker 3.
					if (type == 7) {
						if (entity[0] == 1 && entity[1] < 1) {
							entity[3] = 2;
							setEntityState(i, 1, 7);
							if (x + w / 2 > ex + ew / 2) {
								entity[3] = 1;
								entity[15] = 6;
							}
							entity[6] = entity[4];
							entity[7] = entity[5];
							entity[2] = 3;
							entity[11] = flags;
						}
						break;
					}
					// Type 2 with flag 8 inside the sight box stores the effect rectangle in slots
					// 12 and 13 and the source in slot 11, for the state handled in
					// updateEntities.
					if (type == 2
							&& (flags & 8) != 0
							&& intersects(sightX, sightY, sightW, sightH, ex, ey,
									ew, eh)) {
						if (entity[0] == 0) {
							if (entity[1] < 5) {
								setEntityState(i, 5, -1);
								entity[2] = 3;
							}
							entity[15] = x + w / 2 < ex + ew / 2 ? 7 : 6;
						} else {
							setEntityState(i, 5, entity[3] == 1 ? 1 : 2);
						}
						entity[2] = 3;
						entity[12] = ex << 16 | ey;
						entity[13] = ew << 16 | eh;
						entity[11] = sourceId;
					}
					break;
				}
				// Type 2 entities use a detection box 80 pixels wide, starting 80 pixels to their
				// left.
				case 2: {
					int headX = x + w / 2 - 24;
					int headY = y + h / 2 - 40;
					int rangeX = x - 80;
					int rangeY = y + h / 2 - 40;
					if (type == 5) {
						if ((flags & 0x41) != 0) {
							if (intersects(x, y, w, h, ex, ey, ew, eh)) {
								setEntityState(i, 8, 4);
								break;
							}
							if (intersects(headX, headY, 48, 80, ex, ey, ew, eh)
									&& entity[1] < 4) {
								setEntityState(i, 4, 1);
								entity[2] = 3;
							}
						}
						break;
					}
					// An effect type 3 inside the box alerts if it also hits the body, otherwise
					// starts an investigation.
					if (type == 3) {
						if ((flags & 1) != 0
								&& intersects(rangeX, rangeY, 80, 80, ex, ey, ew,
										eh)) {
							if (intersects(x, y, w, h, ex, ey, ew, eh)) {
								if (entity[1] < 4) {
									setEntityState(i, 4, 1);
									entity[2] = 3;
								}
								break;
							}
							if (entity[1] < 2) {
								setEntityState(i, 2, 3);
								entity[6] = entity[4];
								entity[7] = entity[5];
								entity[11] = sourceId;
							}
						}
						break;
					}
					if (type == 0) {
						if ((flags & 4) != 0) {
							setEntityState(i, 4, 1);
							entity[2] = 3;
							break;
						}
						if ((flags & 0x80) != 0
								&& intersects(x, y, w, h, ex, ey, ew, eh)) {
							if (entity[1] < 4) {
								setEntityState(i, 4, 1);
								entity[2] = 2;
								break;
							}
							if (entity[2] < 3) {
								entity[2] = 3;
							}
						}
						break;
					}
					// A type 10 effect from this entity itself, while it overlaps the body,
					// consumes the effect and starts state 7; otherwise the entity starts moving.
					if (type == 10 && sourceId == entity[10]) {
						if (intersects(x, y, w, h, ex, ey, ew, eh)) {
							effect[2] = 1;
							if (entity[1] < 7) {
								setEntityState(i, 7, 3);
								entity[3] = flags;
								entity[12] = pos;
								entity[13] = size;
							}
							break;
						}
						if (entity[1] < 1) {
							setEntityState(i, 1, 3);
						}
					}
					break;
				}
				// Type 3 entities are hit at a 10 × 10 point 23 pixels right of and 20 pixels
				// above their origin, unless flag 0x40 allows a hit anywhere on the body.
				case 3: {
					int rangeX = x - 96;
					int rangeY = y + h / 2 - 48;
					if (type == 5) {
						boolean hit = false;
						if ((flags & 0x40) != 0) {
							if (intersects(x, y, w, h, ex, ey, ew, eh)) {
								hit = true;
							}
						} else if ((flags & 1) != 0
								&& intersects(x + 23, y - 20, 10, 10, ex, ey, ew,
										eh)) {
							hit = true;
						}
						if (hit) {
							setEntityState(i, 8, 0);
						}
						break;
					}
					// Type 11 effects carry the id of the entity they answer and reset only that
					// entity.
					if (type == 11) {
						if (sourceId == entity[10]) {
							setEntityState(i, 0, 0);
						}
						break;
					}
					// Within a 96-pixel box to the left, the entity enters state 5 with the target
					// stored; farther away it starts moving.
					if (type == 2 && (entity[9] & 4) != 0 && (flags & 8) != 0) {
						if (intersects(rangeX, rangeY, 96, 96, ex, ey, ew, eh)) {
							if (entity[1] < 5) {
								setEntityState(i, 5, 2);
								entity[12] = pos;
								entity[13] = size;
							}
							break;
						}
						if (entity[1] < 1) {
							setEntityState(i, 1, 1);
							entity[12] = pos;
							entity[13] = size;
						}
					}
					break;
				}
				// Types 4 and 15 can be hit only on the part of the body past its first 36 pixels.
				case 4:
				case 15:
					if (type == 5) {
						if ((flags & 1) != 0
								&& intersects(x + 36, y, w - 36, h, ex, ey, ew,
										eh)) {
							setEntityState(i, 8, 0);
						}
						break;
					}
					if (type == 11) {
						if (sourceId == entity[10]) {
							setEntityState(i, 4, 1);
						}
						break;
					}
					// Type 9 addressed to this entity stores the target, starts moving and
					// consumes the effect.
					if (type == 9) {
						if (sourceId == entity[10] && entity[1] < 1) {
							setEntityState(i, 1, 1);
							entity[12] = pos;
							entity[13] = size;
							effect[2] = 1;
						}
						break;
					}
					if (type == 2) {
						if ((flags & 8) != 0 && entity[0] == 4 && entity[1] == 4) {
							setEntityState(i, 5, 1);
							entity[12] = pos;
							entity[13] = size;
						}
						break;
					}
					if (type == 10 && sourceId == entity[10]) {
						if (intersects(x, y, w, h, ex, ey, ew, eh)) {
							effect[2] = 1;
							if (entity[1] < 7) {
								setEntityState(i, 7, 1);
								entity[12] = pos;
								entity[13] = size;
							}
							break;
						}
						if (entity[1] < 1) {
							setEntityState(i, 1, 1);
							entity[12] = pos;
							entity[13] = size;
						}
					}
					break;
				// Type 5 entities are hit only in a 14 × 10 box near the top centre of the body;
				// flag 0x200 also counts here.
				case 5:
					if (type == 5) {
						if ((flags & 0x241) != 0
								&& entity[1] < 8
								&& intersects(x + w / 2 - 10, y, 14, 10, ex, ey,
										ew, eh)) {
							setEntityState(i, 8, 0);
						}
						break;
					}
					if (type == 10) {
						if (sourceId == entity[10]) {
							if (intersects(x, y, w, h, ex, ey, ew, eh)) {
								effect[2] = 1;
								if (entity[1] < 7) {
									setEntityState(i, 7, 1);
									entity[3] = flags;
									entity[12] = pos;
									entity[13] = size;
								}
								break;
							}
							if (entity[1] < 1) {
								setEntityState(i, 1, 1);
							}
						}
						break;
					}
					if (type == 3) {
						if ((flags & 8) != 0 && entity[11] == sourceId) {
							setEntityState(i, 0, 0);
						}
						break;
					}
					if (type == 9 && sourceId == entity[10]) {
						if (intersects(x, y, w, h, ex, ey, ew, eh)) {
							effect[2] = 1;
							if (entity[1] < 5) {
								setEntityState(i, 5, 0);
							}
							break;
						}
						if (entity[1] < 1) {
							setEntityState(i, 1, 1);
							entity[12] = pos;
							entity[13] = size;
						}
					}
					break;
				// These types are destroyed by hit effects with bit 1 or 0x40; type 7 is also
				// destroyed by a type 2 presence effect.
				case 7:
				case 12:
				case 13:
				case 14:
					if (type == 5 && (flags & 0x41) != 0
							&& intersects(x, y, w, h, ex, ey, ew, eh)) {
						setEntityState(i, 8, 0);
					}
					if (entity[0] == 7 && type == 2
							&& intersects(x, y, w, h, ex, ey, ew, eh)) {
						setEntityState(i, 8, 0);
					}
					break;
				// A hit effect starts dying; type 8 picks animation 2 or 3 by facing, type 9
				// animation 1.
				case 8:
				case 9:
					if (type == 5) {
						if (intersects(x, y, w, h, ex, ey, ew, eh)) {
							setEntityState(i, 8, -1);
							if (entity[0] == 8) {
								entity[15] = entity[3] == 1 ? 2 : 3;
								break;
							}
							entity[15] = 1;
						}
						break;
					}
					if (type == 10 && sourceId == entity[10]) {
						if (intersects(x, y, w, h, ex, ey, ew, eh)) {
							effect[2] = 1;
							if (entity[1] < 7) {
								setEntityState(i, 7, 1);
								entity[3] = flags;
								entity[12] = pos;
								entity[13] = size;
							}
							break;
						}
						if (entity[1] < 1) {
							setEntityState(i, 1, 1);
						}
					}
					break;
				// Any hit effect over the body destroys type 10; for type 11 the hit effect's
				// flags must be exactly 1.
				case 10:
					if (type == 5 && intersects(ex, ey, ew, eh, x, y, w, h)) {
						setEntityState(i, 8, 3);
					}
					break;
				case 11:
					if (type == 5 && flags == 1
							&& intersects(x, y, w, h, ex, ey, ew, eh)) {
						setEntityState(i, 8, 1);
					}
					break;
				default:
					break;
				}
			}
		}
	}

	public final void run() {
		while (!stopped) {
			// While paused the loop only repaints, so the continue prompt shows and nothing
			// advances.
			if (paused) {
				repaintNow();
			} else {
				// 试用已到期
				if (midlet.trialExpired) {
					if (Sniper.soundOn)
						midlet.stopSound(true);
					stopped = true;
					midlet.showTrialExpired();
					return;
				}
				// 在第3、6、9、12关检查试用是否到期
				if ((levelIndex + 1) % 3 == 0 && levelIndex + 1 <= 12
						&& midlet.trialFlags[(levelIndex + 1) / 3 - 1] == 0) {
					// On levels 2, 5, 8 and 11, zero-based, a zero in the matching trial flag ends
					// the run; level 5 checks flag (5 + 1) / 3 - 1 = 1.
					midlet.trialExpired = true;
				}
				tick();
			}
			// Requests garbage collection every fifth loop and sleeps 50 ms, which sets the game
			// speed.
			try {
				// 每5帧调用一次gc
				if (gcCounter++ % 5 == 0)
					System.gc();
				// 休眠50 ms
				Thread.sleep(50L);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}
		// The expired-trial path returns before this point, so only a normal stop calls exit.
		if (stopped) {
			midlet.exit();
		}
	}

	/**
	 * Applies each effect to the entities and tests flag-1 hit effects against map items, walking
	 * backward so removal is safe.
	 */
	private void updateEffects() {
		if (effects.isEmpty()) {
			return;
		}
		for (int i = effects.size() - 1; i >= 0; i--) {
			int[] effect = (int[]) effects.elementAt(i);
			applyEffect(effect);
			if (effect[0] == 5 && effect[1] == 1) {
				hitItems(effect);
			}
			// 一次性效果处理后移除
			if (effect[2] != -1) {
				// State 1, which applyEffect also sets to consume an effect, makes the effect last
				// one pass; state -1 keeps it until replaced or removed.
				effects.removeElementAt(i);
			}
		}
		effects.trimToSize();
	}

	/**
	 * For each living entity, runs its type's per-state behaviour using its current frame box,
	 * then advances the animation unless a branch set advance to false.
	 */
	private void updateEntities() {
		for (int i = entities.size() - 1; i >= 0; i--) {
			int[] entity;
			if ((entity = (int[]) entities.elementAt(i))[1] >= 0) {
				boolean advance = true;
				// Box of the current frame; branches that move the entity also move x so the
				// effects they publish follow.
				int frame = getFrameOffset(i);
				boolean lastFrame = isLastFrame(entity[14], entity[15], entity[16]);
				int x = entity[4] - modelData[entity[14]][3][frame + 0];
				int y = entity[5] - modelData[entity[14]][3][frame + 1];
				int w = modelData[entity[14]][3][frame + 2];
				int h = modelData[entity[14]][3][frame + 3];
				int state = entity[1];
				switch (entity[0]) {
				// Type 0 handles idle fidgets, alert countdown, firing at the player, dying, and a
				// one-off type 7 effect in state 5.
				case 0:
					if (state == 0) {
						if (lastFrame) {
							if (entity[15] == 0) {
								int roll;
								// After more than 20 idle loops, a roll above 40 picks animation 8
								// (41–69) or 9 (70–99); a roll of 55 gives 8.
								if (entity[13]++ > 20 && (roll = randomInt(100)) > 40) {
									setEntityState(i, state, roll < 70 ? 8 : 9);
								}
								break;
							}
							if (entity[15] == 8) {
								if (entity[13]++ > 10) {
									setEntityState(i, state, 0);
								}
								break;
							}
							if (entity[13]++ > 3) {
								setEntityState(i, state, 0);
							}
						}
						break;
					}
					// Below marker 3 the alert expires after 50 ticks. At marker 3 it fires after
					// 5 ticks and sends a global type 0 alert carrying the marker as its position.
					if (state == 4) {
						if (entity[2] < 3) {
							if (entity[13]++ > 50) {
								setEntityState(i, 0, 0);
							}
							break;
						}
						if (entity[13]++ > 5) {
							setEntityState(i, 6, 3);
							addEffect(0, 1, entity[9], entity[10], entity[2], -1);
						}
						break;
					}
					// Waits 10 ticks with the animation frozen, then plays the shot and removes 20
					// health on each last frame, restarting the wait.
					if (state == 6) {
						if (entity[13]++ > 10) {
							if (entity[16] == 0) {
								midlet.playSound(1, false);
							}
							if (lastFrame) {
								playerHp -= 20;
								hitFlash = true;
								entity[13] = 0;
							}
							break;
						}
						advance = false;
						break;
					}
					if (state == 8) {
						if (lastFrame) {
							// The corpse effect is widened 8 px to the left: x 100 and width 20
							// become 92 and 28. It stays, as state -1, after the entity stops
							// updating.
							int deadX = x - 8;
							int deadW = w + 8;
							entity[1] = -1;
							entity[2] = 0;
							killCount++;
							removeEffectsOf(entity[10]);
							addEffect(3, -1, entity[9], entity[10], deadX << 16 | y,
									deadW << 16 | h);
							advance = false;
						}
						break;
					}
					if (state == 5) {
						if (entity[12] > 0) {
							addEffect(7, 1, entity[11], entity[10], entity[12],
									entity[13]);
							entity[12] = 0;
							entity[13] = 0;
						}
						advance = false;
					}
					break;
				// Type 1 walks back to its stored point, patrols, investigates, alerts, fires and
				// dies.
				case 1:
					if (state == 0) {
						// 返回原位
						if (entity[6] > 0) {
							// Moves 8 px per tick horizontally and 4 vertically, snapping once
							// within a step, and starts patrolling when both axes are reached.
							if (Math.abs(entity[6] - entity[4]) > 8) {
								if (entity[4] > entity[6]) {
									entity[4] -= 8;
									entity[3] = 1;
								} else {
									entity[4] += 8;
									entity[3] = 2;
								}
							} else {
								entity[4] = entity[6];
								entity[6] = -1;
							}
						}
						if (entity[7] > 0) {
							if (Math.abs(entity[7] - entity[5]) > 4) {
								if (entity[5] > entity[7]) {
									entity[5] -= 4;
								} else {
									entity[5] += 4;
								}
							} else {
								entity[5] = entity[7];
								entity[7] = -1;
							}
						}
						if (entity[6] < 0 && entity[7] < 0) {
							setEntityState(i, 1, -1);
						}
						break;
					}
					if (state == 1) {
						// 巡逻
						if (entity[3] == 1) {
							// Turns back only when the wall is hit while no return point is set.
							if (isWalkable(entity[4] - 4, entity[5])) {
								entity[4] -= 4;
								x -= 4;
							} else if (entity[6] < 0) {
								entity[3] = 2;
								entity[15] = 7;
							}
						} else if (isWalkable(entity[4] + 4, entity[5])) {
							entity[4] += 4;
							x += 4;
						} else if (entity[7] < 0) {
							entity[3] = 1;
							entity[15] = 6;
						}
						// Publishes its box as a persistent presence effect, updated in place each
						// tick.
						updateOrAddEffect(2, -1, entity[9], entity[10], x << 16
								| y, w << 16 | h);
						break;
					}
					// Closes to within 4 px of the target's side and aligns its y with the
					// target's bottom at 2 px per tick; once both are reached the target is
					// cleared and the wait branch below runs.
					if (state == 2) {
						if (entity[12] + entity[13] != 0) {
							int tx = entity[12] >>> 16;
							int ty = entity[12] & 0xffff;
							int tw = entity[13] >>> 16;
							int th = entity[13] & 0xffff;
							if (entity[3] == 1) {
								if (x - 4 > tx + tw) {
									entity[4] -= 4;
								} else {
									tw = 0;
								}
							} else if (x + w + 4 < tx) {
								entity[4] += 4;
							} else {
								tw = 0;
							}
							if (entity[5] != ty + th) {
								if (entity[5] > ty + th) {
									if (entity[5] - ty - th < 2) {
										entity[5] = ty + th;
									} else {
										entity[5] -= 2;
									}
								} else if (ty + th - entity[5] < 2) {
									entity[5] = ty + th;
								} else {
									entity[5] += 2;
								}
							} else {
								th = 0;
							}
							if (tw + th == 0) {
								entity[12] = 0;
								entity[13] = 0;
								break;
							}
							updateOrAddEffect(2, -1, entity[9], entity[10],
									x << 16 | y, w << 16 | h);
							break;
						}
						// While waiting, slot 12 counts ticks, and after more than 10 it moves to
						// alert.
						if (entity[12]++ > 10 && entity[1] < 4) {
							setEntityState(i, 4, 0);
						}
						entity[2] = 3;
						entity[13]--;
						advance = false;
						break;
					}
					if (state == 8) {
						if (lastFrame) {
							int deadX = x - 8;
							int deadW = w + 8;
							entity[1] = -1;
							entity[2] = 0;
							killCount++;
							removeEffectsOf(entity[10]);
							addEffect(3, -1, entity[9], entity[10], deadX << 16 | y,
									deadW << 16 | h);
							advance = false;
						}
						break;
					}
					if (state == 4) {
						if (entity[2] < 3) {
							if (entity[13]++ > 30) {
								setEntityState(i, 0, -1);
							}
							advance = false;
							break;
						}
						// Fires by sending a type 0 effect with flag 128 over its box grown 20 px
						// left and 10 px up, which alerts others inside that box.
						if (entity[13]++ > 5) {
							setEntityState(i, 6, 3);
							x -= 20;
							w += 20;
							y -= 10;
							h += 10;
							addEffect(0, -1, 128, entity[10], x << 16 | y,
									w << 16 | h);
						}
						break;
					}
					if (state == 5) {
						if (lastFrame) {
							int tx = entity[12] >>> 16;
							int ty = entity[12] & 0xffff;
							int tw = entity[13] >>> 16;
							int th = entity[13] & 0xffff;
							// The hit box grows by 6 px on the left and top only, since x and y
							// move back by as much as width and height grow.
							tx -= 6;
							tw += 6;
							ty -= 6;
							th += 6;
							addEffect(5, 1, entity[9], entity[10], tx << 16 | ty,
									tw << 16 | th);
							midlet.playSound(1, false);
						}
						break;
					}
					if (state == 6) {
						if (entity[13]++ > 10) {
							if (entity[16] == 0) {
								midlet.playSound(1, false);
							}
							if (lastFrame) {
								playerHp -= 20;
								hitFlash = true;
								entity[13] = 0;
							}
							break;
						}
						advance = false;
					}
					break;
				// Type 2 dies, walks left until blocked, leaves through state 7, and alerts or
				// fires as others do.
				case 2:
					if (entity[1] == 8) {
						if (lastFrame) {
							int deadX = x - 8;
							int deadW = w + 8;
							entity[1] = -1;
							entity[2] = 0;
							killCount++;
							removeEffectsOf(entity[10]);
							addEffect(3, -1, entity[9], entity[10], deadX << 16 | y,
									deadW << 16 | h);
							advance = false;
						}
						break;
					}
					if (entity[1] == 1) {
						if (isWalkable(entity[4] - 4, entity[5])) {
							entity[4] -= 4;
							break;
						}
						setEntityState(i, 0, 0);
						break;
					}
					// Keeps walking left while it overlaps the stored rectangle; once clear it
					// counts as escaped and is removed.
					if (entity[1] == 7) {
						if (intersects(x, y, w, h, entity[12] >>> 16,
								entity[12] & 0xffff, entity[13] >>> 16,
								entity[13] & 0xffff)) {
							entity[4] -= 4;
							break;
						}
						if ((entity[9] & 0x10) != 0) {
							bonusEnemiesEscaped++;
						}
						activeEnemies--;
						enemyTotal--;
						removeEffectsOf(entity[10]);
						removeEntity(i, entity[8]);
						break;
					}
					if (entity[1] == 0) {
						setEntityState(i, 0, 0);
						break;
					}
					if (entity[1] == 4) {
						if (entity[2] < 3) {
							if (entity[13]++ > 20) {
								setEntityState(i, 0, 0);
							}
							break;
						}
						if (entity[13]++ > 5) {
							setEntityState(i, 6, 2);
						}
						break;
					}
					if (entity[1] == 6) {
						if (entity[13]++ > 10) {
							if (entity[16] == 0) {
								midlet.playSound(1, false);
							}
							if (lastFrame) {
								playerHp -= 20;
								hitFlash = true;
								entity[13] = 0;
							}
							break;
						}
						advance = false;
					}
					break;
				// Type 3 drives left to a stored stop x, launches an arcing pickup, and blows up
				// into explosions.
				case 3:
					if (entity[1] == 1) {
						int stopX = entity[12] >>> 16;
						if (entity[4] > stopX) {
							entity[4] -= 4;
							x -= 4;
						}
						updateOrAddEffect(2, -1, entity[9], entity[10], x << 16
								| y, w << 16 | h);
						break;
					}
					// The pickup starts 35 pixels above the entity and half its width to the left,
					// and flies toward the rectangle stored in slots 12 and 13.
					if (entity[1] == 5) {
						if (lastFrame) {
							addPickup(5, entity[10], x - w / 2, y - 35,
									entity[12], entity[13]);
							setEntityState(i, 6, 0);
							midlet.playSound(1, false);
						}
						break;
					}
					// One counting explosion and three visual ones, 25 px apart; explosions have
					// explicit ids so they are not added to totals.
					if (entity[1] == 8) {
						removeEffectsOf(entity[10]);
						removeEntity(i, entity[8]);
						addEntity(6, 0, entity[9], 1, x + 30, y + 16, entity[8],
								1, 0);
						for (int j = 0; j < 3; j++) {
							addEntity(6, 1, entity[9], 1, x + j * 25, y,
									entity[8], 1, 0);
						}
					}
					break;
				// Types 4 and 15 drive to a stored point, launch a straight pickup, explode, or
				// leave.
				case 4:
				case 15:
					if (entity[1] == 0) {
						break;
					}
					// Explodes after sending a global alert effect, with one counting explosion
					// placed 20 px past the right edge.
					if (entity[1] == 8) {
						addEffect(0, 1, 4, -1, -1, -1);
						removeEffectsOf(entity[10]);
						removeEntity(i, entity[8]);
						addEntity(6, 1, entity[9], entity[3], x, y, entity[8], 1,
								0);
						addEntity(6, 1, entity[9], entity[3], x + w / 2, y,
								entity[8], 1, 0);
						addEntity(6, 1, entity[9], entity[3], x + w, y,
								entity[8], 1, 0);
						addEntity(6, 0, entity[9], entity[3], x + w + 20, y,
								entity[8], 0, 0);
						break;
					}
					if (entity[1] == 5) {
						addPickup(7, entity[10], entity[4], entity[5],
								entity[12], entity[13]);
						setEntityState(i, 6, 1);
						break;
					}
					// Moves 8 px per tick horizontally and 4 vertically, snapping within a step;
					// on arrival type 15 idles and type 4 alerts.
					if (entity[1] == 1) {
						int tx = entity[12] >>> 16;
						int ty = entity[12] & 0xffff;
						if (Math.abs(entity[4] - tx) < 8) {
							entity[4] = tx;
						} else {
							entity[4] += entity[4] > tx ? -8 : 8;
						}
						if (Math.abs(entity[5] - ty) < 4) {
							entity[5] = ty;
						} else {
							entity[5] += entity[5] > ty ? -4 : 4;
						}
						if (entity[4] == tx && entity[5] == ty) {
							if (entity[0] == 15) {
								setEntityState(i, 0, 0);
								break;
							}
							setEntityState(i, 4, 1);
						}
						break;
					}
					// Backs away up and to the left while overlapping the rectangle, then leaves;
					// it is removed from the enemy counts only if it is flagged as an enemy.
					if (entity[1] == 7) {
						if (intersects(entity[12] >>> 16, entity[12] & 0xffff,
								entity[13] >>> 16, entity[13] & 0xffff, x, y, w,
								h)) {
							entity[4] -= 4;
							entity[5] -= 8;
							break;
						}
						if ((entity[9] & 4) != 0) {
							if ((entity[9] & 0x10) != 0) {
								bonusEnemiesEscaped++;
							}
							activeEnemies--;
							enemyTotal--;
						}
						removeEffectsOf(entity[10]);
						removeEntity(i, entity[8]);
					}
					break;
				// Type 5 moves left 8 px per tick, carrying both a presence effect and a hit
				// effect with its box.
				case 5:
					if (entity[1] == 0) {
						break;
					}
					if (entity[1] == 1) {
						entity[4] -= 8;
						x -= 8;
						updateOrAddEffect(2, -1, entity[9], entity[10], x << 16
								| y, w << 16 | h);
						updateOrAddEffect(5, -1, entity[9], entity[10], x << 16
								| y, w << 16 | h);
						break;
					}
					if (entity[1] == 8) {
						removeEffectsOf(entity[10]);
						removeEntity(i, entity[8]);
						addEntity(6, 0, entity[9], entity[3], x + w / 2, y + h
								/ 2, entity[8], 1, 0);
						addEntity(6, 1, entity[9], entity[3], x, y + h / 2,
								entity[8], 1, 0);
						addEntity(6, 1, entity[9], entity[3], x + w, y + h / 2,
								entity[8], 1, 0);
						addEntity(6, 1, entity[9], entity[3], x + w / 2, y - h
								/ 2, entity[8], 0, 0);
						break;
					}
					// Leaving updates the ally or enemy counters depending on its flags.
					if (entity[1] == 7) {
						if (intersects(entity[12] >>> 16, entity[12] & 0xffff,
								entity[13] >>> 16, entity[13] & 0xffff, x, y, w,
								h)) {
							entity[4] -= 4;
							break;
						}
						if ((entity[9] & 8) != 0) {
							if ((entity[9] & 0x10) != 0) {
								bonusAlliesEscaped++;
							}
							activeAllies--;
							allyTotal--;
						} else if ((entity[9] & 4) != 0) {
							if ((entity[9] & 0x10) != 0) {
								bonusEnemiesEscaped++;
							}
							activeEnemies--;
							enemyTotal--;
						}
						removeEffectsOf(entity[10]);
						removeEntity(i, entity[8]);
					}
					break;
				// Type 6 is an explosion; state 0 ones count a kill or ally death when they end,
				// while state 1 ones are only visual.
				case 6:
					// 爆炸
					if (entity[16] == 0) {
						// On the first frame it hits everything under its box and alerts a 112 ×
						// 112 area centred on it; 7340144 is 112 << 16 | 112, and the offset is
						// -56 on each axis.
						midlet.playSound(3, false);
						addEffect(5, 1, 64, -1, x << 16 | y, w << 16 | h);
						addEffect(0, 1, 128, -1, (x + w / 2 - 56) << 16
								| (y + h / 2 - 56), 7340144);
					}
					if (lastFrame) {
						if (entity[1] == 0) {
							if ((entity[9] & 4) != 0) {
								killCount++;
							}
							if ((entity[9] & 8) != 0) {
								allyDeaths++;
							}
						}
						removeEntity(i, entity[8]);
					}
					break;
				// Destroyed types 7, 12 and 14 turn into one counting explosion; type 14 also adds
				// three visual ones 29 px left, right and below.
				case 7:
				case 12:
				case 14:
					if (entity[1] == 8) {
						removeEntity(i, entity[8]);
						addEntity(6, 0, entity[9], 0, x + w / 2, y + h / 2,
								entity[8], 1, 0);
						if (entity[0] == 14) {
							addEntity(6, 1, entity[9], 0, x + w / 2 - 9 - 20, y
									+ h / 2, entity[8], 1, 0);
							addEntity(6, 1, entity[9], 0, x + w / 2 + 20 + 9, y
									+ h / 2, entity[8], 1, 0);
							addEntity(6, 1, entity[9], 0, x + w / 2, y + h / 2
									+ 9 + 20, entity[8], 1, 0);
						}
					}
					break;
				// Types 8 and 9 die with an ally death and a corpse effect widened 3 px, walk
				// left, or leave through state 7.
				case 8:
				case 9:
					if (entity[1] == 8) {
						if (lastFrame) {
							allyDeaths++;
							entity[1] = -1;
							entity[2] = 0;
							x -= 3;
							w += 3;
							removeEffectsOf(entity[10]);
							addEffect(3, -1, entity[9], entity[10], x << 16 | y,
									w << 16 | h);
							advance = false;
						}
						break;
					}
					if (entity[1] == 1) {
						entity[4] -= 4;
						x -= 4;
						updateOrAddEffect(2, -1, 8, entity[10], x << 16 | y,
								w << 16 | h);
						break;
					}
					if (entity[1] == 7) {
						if (intersects(x, y, w, h, entity[12] >>> 16,
								entity[12] & 0xffff, entity[13] >>> 16,
								entity[13] & 0xffff)) {
							entity[4] -= 3;
							break;
						}
						if ((entity[9] & 0x10) != 0) {
							bonusAlliesEscaped++;
						}
						activeAllies--;
						allyTotal--;
						removeEffectsOf(entity[10]);
						removeEntity(i, entity[8]);
					}
					break;
				// Type 10 waits 6 ticks, then enters state 5 with animation 2 (30 percent) or 1.
				case 10:
					if (entity[1] == 0) {
						if (entity[12]++ > 5) {
							setEntityState(i, 5, randomInt(100) < 30 ? 2 : 1);
						}
						break;
					}
					if (entity[1] == 5) {
						if (entity[12]++ > 5) {
							if (lastFrame) {
								if (entity[13]++ > 5) {
									setEntityState(i, 0, 0);
								}
								entity[12] = 0;
							}
							updateOrAddEffect(2, -1, entity[9], entity[10],
									x << 16 | y, w << 16 | h);
						}
						break;
					}
					if (entity[1] == 8 && lastFrame) {
						entity[1] = -1;
						entity[2] = 0;
						allyDeaths++;
						removeEffectsOf(entity[10]);
						addEffect(3, -1, entity[9], entity[10], x << 16 | y,
								w << 16 | h);
						advance = false;
					}
					break;
				// On its last dying frame, type 11 publishes a persistent type 0 effect with flag
				// 256, which type 1 entities react to through sight and head boxes.
				case 11:
					if (entity[1] == 8 && lastFrame) {
						updateOrAddEffect(0, -1, 256, entity[10], x << 16 | y,
								w << 16 | h);
						advance = false;
					}
					break;
				// Type 13 patrols 2 px per tick, turns at blocked cells, and on dying becomes one
				// counting explosion.
				case 13:
					if (entity[1] == 1) {
						if (entity[3] == 1) {
							if (isWalkable(entity[4] - 2, entity[5])) {
								entity[4] -= 2;
								break;
							}
							entity[3] = 2;
							break;
						}
						if (isWalkable(entity[4] + 2, entity[5])) {
							entity[4] += 2;
							break;
						}
						entity[3] = 1;
						break;
					}
					if (entity[1] == 8) {
						removeEntity(i, entity[8]);
						addEntity(6, 0, entity[9], 0, x + w / 2, y + h / 2,
								entity[8], 0, 0);
					}
					break;
				default:
					break;
				}
				// 推进动画帧
				if (advance) {
					// Wraps to frame 0 after the last frame of the animation.
					entity[16] = lastFrame ? 0 : entity[16] + 1;
				}
			}
		}
		entities.trimToSize();
	}

	/**
	 * Moves each pickup toward its target rectangle and, once it overlaps the target, replaces it
	 * with an explosion and a reply effect to the entity that launched it.
	 */
	private void updatePickups() {
		if (pickups.isEmpty()) {
			return;
		}
		for (int i = pickups.size() - 1; i >= 0; i--) {
			int pickup[] = (int[]) pickups.elementAt(i);
			// Target centre x and bottom y are the landing point of the flight.
			int tx = pickup[7] >>> 16;
			int ty = pickup[7] & 0xffff;
			int tw = pickup[8] >>> 16;
			int th = pickup[8] & 0xffff;
			int centerX = tx + tw / 2;
			int bottom = ty + th;
			int distance = Math.abs(centerX - pickup[5]);
			// Type 5 arcs: for the first half of the horizontal distance less 8 px it rises 2 px
			// per 4 px left, it flies level over the next 16 px, then it falls 8 px per step,
			// clamped at the landing point. From x 200 toward a centre at 120, it rises until 32
			// px travelled and is level until 48.
			if (pickup[0] == 5) {
				// 抛物线飞行
				if (pickup[5] - pickup[3] < distance / 2 - 8) {
					pickup[1] = 0;
					pickup[3] -= 4;
					pickup[4] -= 2;
				} else if (pickup[5] - pickup[3] < distance / 2 + 8) {
					pickup[1] = 1;
					pickup[3] -= 4;
				} else {
					pickup[1] = 2;
					pickup[3] -= 4;
					pickup[4] += 8;
				}
				if (pickup[1] == 2) {
					if (pickup[3] < centerX) {
						pickup[3] = centerX;
					}
					if (pickup[4] > bottom) {
						pickup[4] = bottom;
					}
				}
			} else {
				// Other types slide 4 px left and 6 px down per tick until within one step, then
				// snap.
				if (Math.abs(pickup[3] - centerX) > 4) {
					pickup[3] -= 4;
				} else {
					pickup[3] = centerX;
				}
				if (Math.abs(pickup[4] - bottom) > 6) {
					pickup[4] += 6;
				} else {
					pickup[4] = bottom;
				}
			}
			int frameStart = pickup[1] * 7;
			int x = pickup[3] - modelData[14][3][frameStart + 0];
			int y = pickup[4] - modelData[14][3][frameStart + 1];
			// Uses the bounding box of the current pickup frame from model 14.
			if (intersects(tx, ty, tw, th, x, y, modelData[14][3][frameStart + 2],
					modelData[14][3][frameStart + 3])) {
				// The explosion goes on layer 2, and the type 11 reply with flags 0 reaches the
				// source entity, whose id the pickup carries.
				pickups.removeElementAt(i);
				addEntity(6, 1, 0, 1, x, y, 2, 1, 0);
				addEffect(11, 1, 0, pickup[2], -1, -1);
			}
		}
	}

	/**
	 * Three bytes: sound flag, music flag and current level.
	 */
	private final void saveSettings() {
		byte[] settings = new byte[3];
		settings[0] = (byte) (Sniper.soundOn ? 1 : 0);
		settings[1] = (byte) (Sniper.musicOn ? 1 : 0);
		settings[2] = (byte) levelIndex;
		Sniper.writeSettings(settings);
	}

	private void setColor(int r, int g, int b) {
		graphics.setColor(r, g, b);
	}

	private void setColorValue(int color) {
		graphics.setColor(color);
	}

	// 镜头直接对准指定点
	private void centerView(int x, int y) {
		// Centres the view on a map point and clamps it to the map: x 600 on a 608-pixel map gives
		// 529, which is pulled back to 608 - 143 = 465.
		viewX = x - viewW / 2;
		viewY = y - viewH / 2;
		if (viewX < 0) {
			viewX = 0;
		} else if (viewX + viewW >= mapWidthPx) {
			viewX = mapWidthPx - viewW;
		}
		if (viewY < 0) {
			viewY = 0;
			return;
		}
		if (viewY + viewH >= mapHeightPx) {
			viewY = mapHeightPx - viewH;
		}
	}

	// 设定镜头移动的目标
	private void setTargetView(int x, int y) {
		// Same centring and clamping as centerView, but stored as the goal for scrollTowardTarget.
		moveRequested = true;
		targetX = x - viewW / 2;
		targetY = y - viewH / 2;
		if (targetX < 0) {
			targetX = 0;
		} else if (targetX + viewW >= mapWidthPx) {
			targetX = mapWidthPx - viewW;
		}
		if (targetY < 0) {
			targetY = 0;
			return;
		}
		if (targetY + viewH >= mapHeightPx) {
			targetY = mapHeightPx - viewH;
		}
	}

	private void setState(int newState) {
		pendingKey = 0;// 按住的键不带到新界面
		// Frees the overlay images of the sub-state being left; leaving the transition also resets
		// sweepMode so it does not start again.
		switch (gameState) {
		case GAME_PAUSED:
			images[47] = null;
			break;
		case GAME_DIALOG:
			images[44] = null;
			images[43] = null;
			break;
		case GAME_TRANSITION:
			sweepMode = 0;
			break;
		default:
			break;
		}
		gameState = newState;
		// Loads what the new sub-state needs; the credits reset their paging and then share the
		// failure screen's backdrop loading.
		switch (newState) {
		case GAME_PAUSED:
			menuCursor = 0;
			images[47] = loadSheetFrame(1, "common");
			releaseResource();
			return;
		case GAME_CREDITS:
			creditIndex = 0;
			creditScroll = 0;
			creditAdvance = false;
			creditsDone = false;
			// fall through
		case GAME_FAILED:
			images[35] = loadImage("/back.png");
			break;
		case GAME_DIALOG:
			textPos = 0;
			textDone = false;
			textFull = false;
			textRevealed = false;
			images[43] = loadSheetFrame(2, "common");
			images[44] = loadSheetFrame(3, "common");
			releaseResource();
			return;
		case GAME_TRANSITION:
			// Mode 1 opens from 0 degrees and any other mode closes from 360.
			sweepAngle = sweepMode == 1 ? 0 : 360;
			return;
		default:
			break;
		}
	}

	/**
	 * Switches top-level screens. It sets loading, which pauses tick and paint, frees the old
	 * screen and loads the new one on the calling thread, then marks the load done.
	 */
	private void changeState(int newState) {
		pendingKey = 0;// 按住的键不带到新界面
		loading = true;
		loadDone = false;
		prevState = state;
		state = newState;
		// The first screen (prevState 0) and leaving the intro load without the progress thread,
		// and loading is cleared directly at the end.
		if (prevState != SCREEN_INTRO && prevState != 0) {
			loadingProgress = 0;
			// 显示加载进度条
			new Thread() {
				public final void run() {
					// Grows the bar 6 px every 10 ms until the load is done, then 20 px, and stops
					// at 96 before clearing loading so ticks resume.
					while (!loadDone || loadingProgress < 96) {
						loadingProgress += loadDone ? 20 : 6;
						if (loadingProgress > 96) {
							loadingProgress = 96;
						}
						repaintNow();
						try {
							Thread.sleep(10L);
						} catch (InterruptedException e) {
						}
					}
					loadingProgress = 0;
					loading = false;
					System.gc();
				}
			}.start();
		}
		// Old images are freed before new ones load, so both screens' images never need memory at
		// the same time.
		switch (prevState) {
		case SCREEN_INTRO:
			releaseIntro();
			break;
		case SCREEN_MENU:
			releaseMenu();
			break;
		case SCREEN_GAME:
			releaseGame();
			break;
		case SCREEN_OPTIONS:
			releaseOptions();
			break;
		case SCREEN_INFO:
			releaseInfo();
			break;
		case SCREEN_ABOUT:
			releaseAbout();
			break;
		default:
			break;
		}
		switch (state) {
		case SCREEN_INTRO:
			loadIntro();
			break;
		case SCREEN_MENU:
			loadMenu();
			break;
		case SCREEN_GAME:
			loadGame();
			break;
		case SCREEN_OPTIONS:
			loadOptions();
			break;
		case SCREEN_INFO:
			loadInfo();
			break;
		case SCREEN_ABOUT:
			loadAbout();
			break;
		default:
			break;
		}
		if (prevState == SCREEN_INTRO || prevState == 0) {
			loading = false;
		}
		loadDone = true;
	}

	/**
	 * Sets the state and, unless animation is -1, the animation; it also restarts the frame and
	 * clears the scratch slots 12 and 13.
	 */
	private void setEntityState(int index, int state, int animation) {
		int[] entity = (int[]) entities.elementAt(index);
		entity[1] = state;
		if (animation != -1) {
			entity[15] = animation;
		}
		entity[16] = 0;
		entity[12] = 0;
		entity[13] = 0;
		// Entering state 8 lowers the active count; bonus entities also raise the bonus death or
		// kill count. The full death is counted when the dying animation ends.
		if (state == 8) {
			if ((entity[9] & 8) != 0) {
				activeAllies--;
				if ((entity[9] & 0x10) != 0) {
					bonusAllyDeaths++;
					return;
				}
			} else if ((entity[9] & 4) != 0) {
				activeEnemies--;
				if ((entity[9] & 0x10) != 0) {
					bonusEnemyKills++;
					return;
				}
			}
		} else if (state == 0) {
			// Returning to idle clears the head marker and the link to a source.
			entity[2] = 0;
			entity[11] = -1;
		}
	}

	/**
	 * Draws a black strip near the bottom with the loading image and a bar of loadingProgress
	 * pixels.
	 */
	private final void drawLoading(Graphics g) {
		g.setClip(0, 0, canvasWidth, canvasHeight);
		g.setColor(0);
		g.fillRect(0, canvasHeight - 35, canvasWidth, 25);
		g.drawImage(loadingImage, 8, canvasHeight - 10, 36);
		g.setColor(5855577);
		g.fillRect(10, canvasHeight - 15, loadingProgress, 4);
	}

	private final void drawAbout(Graphics g) {
		g.setClip(0, 0, canvasWidth, canvasHeight);
		g.drawImage(images[35], 0, 0, 20);
		// Anchor 3 is HCENTER | VCENTER, centring the about image.
		g.drawImage(images[52], canvasWidth / 2, canvasHeight / 2, 3);
	}

	/**
	 * Fire or the left soft key returns to the screen about was opened from, menu or game.
	 */
	private final void updateAbout() {
		if (pendingKey != 0 && (pendingKey == 7 || pendingKey == 1)) {
			changeState(prevState);
		}
		repaintNow();
	}

	private final void releaseAbout() {
		images[35] = null;
		images[52] = null;
		System.gc();
	}

	private final void loadAbout() {
		images[35] = loadImage("/back.png");
		images[52] = loadImage("/about.png");
	}

	/**
	 * infoPage is an image slot, 50 or 51.
	 */
	private final void drawInfo(Graphics g) {
		g.drawImage(images[35], 0, 0, 0);
		g.drawImage(images[infoPage], 0, 0, 0);
	}

	// 游戏帮助菜单
	private final void updateInfo() {
		// Up shows the first help page and down the second; fire or the left soft key returns.
		if (keyHeld) {
			switch (pendingKey) {
			case 1:
			case 7:
				changeState(prevState);
				break;
			case 3:
				infoPage = 50;
				break;
			case 4:
				infoPage = 51;
				break;
			default:
				break;
			}
		}
		repaintNow();
	}

	private final void releaseInfo() {
		images[35] = null;
		images[50] = null;
		images[51] = null;
	}

	private final void loadInfo() {
		images[35] = loadImage("/back.png");
		images[50] = loadImage("/info1.png");
		images[51] = loadImage("/info2.png");
		infoPage = 50;
	}

	private final void drawIntro(Graphics g) {
		g.setClip(0, 0, canvasWidth, canvasHeight);
		if (introImage == 33) {
			g.setColor(16777215);
			g.fillRect(0, 0, canvasWidth, canvasHeight);
			g.drawImage(images[33], canvasWidth / 2, canvasHeight / 2, 3);
			return;
		}
		if (introImage == 34) {
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, canvasWidth, canvasHeight);
			g.drawImage(images[34], canvasWidth / 2, canvasHeight / 2, 3);
		}
	}

	/**
	 * Shows image 34 for ticks 0–25, then image 33 until tick 50, then opens the menu, about 2.5
	 * seconds per image.
	 */
	private final void updateIntro() {
		if (introTimer > 50) {
			changeState(SCREEN_MENU);
		} else if (introTimer > 25) {
			introImage = 33;
		} else {
			introImage = 34;
		}
		introTimer++;
		repaintNow();
	}

	private final void releaseIntro() {
		images[33] = null;
		images[34] = null;
		System.gc();
	}

	private final void loadIntro() {
		images[33] = loadImage("/logo2.png");
		images[34] = loadImage("/logo.png");
		introTimer = 0;
		introImage = 33;
	}

	/**
	 * Returns null if the stream cannot be wrapped.
	 */
	private DataInputStream openResource(String path) {
		try {
			return new DataInputStream(getClass().getResourceAsStream(path));
		} catch (Exception e) {
			return null;
		}
	}

	// 执行脚本动作
	private void runAction(int action, int script) {
		// Action codes: 0 fails the mission, 1 restarts from the saved script, 2 runs the rule's
		// script and saves the current one, and 3 goes to the next level or the credits.
		switch (action) {
		case 0:
			setState(GAME_FAILED);
			break;
		// Clears entities and effects, then reruns the script saved by the last action 2.
		// Decorations and items stay.
		case 1:
			currentScript = nextScript;
			entities.removeAllElements();
			entities.trimToSize();
			effects.removeAllElements();
			entities.trimToSize();
			for (int i = 0; i < layerCount; i++) {
				entityCounts[i] = 0;
			}
			runScript(nextScript);
			setState(GAME_PLAY);
			return;
		// The script being replaced becomes the restart point for action 1.
		case 2:
			nextScript = currentScript;
			currentScript = script;
			runScript(currentScript);
			setState(GAME_PLAY);
			return;
		// Saves progress before loading the next level; after the last level the credits run
		// instead.
		case 3:
			levelIndex++;
			if (levelIndex < levelCount) {
				saveSettings();
				loadLevel();
				return;
			}
			setState(GAME_CREDITS);
			return;
		default:
			break;
		}
	}

	// 子弹命中地图物品
	private void hitItems(int[] effect) {
		// Only type 2 items can be hit, each through a 14 × 14 box inset 2 px in its tile: column
		// 3, row 4 gives (50, 66).
		if (items.isEmpty()) {
			return;
		}
		if (itemCount <= 0) {
			return;
		}
		int ex = effect[4] >>> 16;
		int ey = effect[4] & 0xffff;
		int ew = effect[5] >>> 16;
		int eh = effect[5] & 0xffff;
		for (int i = items.size() - 1; i >= 0; i--) {
			int[] item;
			if ((item = (int[]) items.elementAt(i))[0] != 0) {
				if (item[0] == 2
						&& intersects(item[1] * 16 + 2, item[2] * 16 + 2, 14, 14,
								ex, ey, ew, eh)) {
					removeItem(i);
				}
			}
		}
	}

	private final void changeResource(String s) {
		// Releasing first sets resourceBytes to 0, so the size sum below starts from zero.
		releaseResource();
		resourceName = s;
		// Pack layout: an int file size that is skipped, an image count byte, a header length
		// byte, the shared header, one short size per image, then the bodies back to back.
		DataInputStream is = openResource("/" + s + ".res");
		try {
			// 文件大小
			is.readInt();
			// 图片数
			resCount = is.readByte();
			resSizes = new short[resCount];
			// 共用的图片头
			byte hlen = is.readByte();
			resHeader = new byte[hlen];
			is.readFully(resHeader, 0, hlen);
			for (int i = 0; i < resCount; i++) {
				// 每张图片的大小
				resSizes[i] = is.readShort();
				resourceBytes += resSizes[i];
			}
			resData = new byte[resourceBytes];
			is.readFully(resData, 0, resourceBytes);
			is.close();
		} catch (Exception e) {
		}
	}

	// 已有相同效果则更新位置,否则新增
	private void updateOrAddEffect(int type, int state, int flags,
			int sourceId, int pos, int size) {
		// An effect matches on source, type, state and flags; a match only gets its rectangle
		// updated, so each entity keeps one persistent effect of each kind.
		for (int i = effects.size() - 1; i >= 0; i--) {
			int[] effect;
			if ((effect = (int[]) effects.elementAt(i))[3] == sourceId
					&& effect[0] == type && effect[2] == state
					&& effect[1] == flags) {
				effect[4] = pos;
				effect[5] = size;
				return;
			}
		}
		addEffect(type, state, flags, sourceId, pos, size);
	}

	/**
	 * True when the map rectangle overlaps the camera, using intersects, so touching edges do not
	 * count.
	 */
	private boolean isVisible(int x, int y, int w, int h) {
		return intersects(x, y, w, h, viewX, viewY, viewW, viewH);
	}
}
