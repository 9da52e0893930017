/*
 * Runs the whole game on one full-screen canvas: run() loops while running, repainting about every
 * 60 ms, and paint() dispatches on sceneId to a draw method followed by that scene's input
 * handler. Key callbacks only set bits in heldMask; updateKeyEdges turns them into one-frame press
 * and release masks at the start of each paint, and most menu scenes call clearKeys after handling
 * them. Nearly all state is static and shared between scenes, so scrollOffset, animTimer and the
 * level fields must be reset by whichever method enters a scene. Startup loads assets one step per
 * frame, then the menu leads to level select, a staged level load, play, a results screen and a
 * staged teardown back to level select, while progress and best scores persist in three record
 * stores.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class FeverCanvas extends FullCanvas implements Runnable {

	/**
	 * Toggled from the main menu, the pause menu and the music prompt; when false, queueSong only
	 * records the song id and the hide and show callbacks leave the player alone.
	 */
	private static boolean soundOn = true;

	/**
	 * MIDI data of the current song, loaded by playQueuedSong from the file named after the song
	 * id and dropped together with the player in stopSong.
	 */
	private static byte[] midiBytes;

	private static Sound musicPlayer;

	/**
	 * Song to replay on resume or when sound is turned back on; -1 means none yet, and queueSong
	 * ignores negative ids.
	 */
	private static int currentSongId = -1;

	/**
	 * Set by queueSong, which runs from paint handlers; the run loop loads and starts the song
	 * after the frame has been drawn and then clears the flag.
	 */
	private static boolean songQueued;

	/**
	 * Cleared only by stopLoop, from the exit menu item; run then leaves its loop and destroys the
	 * MIDlet.
	 */
	private static boolean running = true;

	/**
	 * While true, run only yields, so no frames are drawn and frameCounter does not advance.
	 */
	private static boolean paused = false;

	/**
	 * Frames advanced by run, counted after each frame's wait; it drives the startup animation
	 * timing and the key press timestamps.
	 */
	private static long frameCounter = 0L;

	/**
	 * Selects what paint draws: 1 level select, 3 play, 4 results, 5 pause menu, 6 level teardown,
	 * 7 tutorial page, 8 intro pages, 9 credit pages, 10 waiting, 12 main menu, 15 level loading,
	 * 16 music prompt, 30 startup animation, 31 startup loading. Change it through setScene so the
	 * text clip window is reset.
	 */
	public static int sceneId = 30;

	// per keycode: frame of the last press, and the frame gap to the press before it
	private static long[] keyDownTimes = new long[19];

	/**
	 * Both arrays are indexed by highestBit of the key's mask bit, which runs from 0 to 18, hence
	 * 19 slots.
	 */
	private static long[] keyGapTimes = new long[19];

	/**
	 * Bits from keyToMask for keys down now; written by keyPressed and keyReleased and read once
	 * per frame by updateKeyEdges.
	 */
	private static int heldMask = 0;

	/**
	 * heldMask as seen at the previous updateKeyEdges call, so a bit set in heldMask but not here
	 * is a new press.
	 */
	private static int prevHeldMask = 0;

	/**
	 * Keys that went down since the last frame; valid for one paint only, because the next
	 * updateKeyEdges recomputes it.
	 */
	private static int pressedMask = 0;

	/**
	 * Keys that went up since the last frame; handlePlayInput reads it so the frame in which key 5
	 * is released still counts as holding.
	 */
	private static int releasedMask = 0;

	/**
	 * Followed by loadStep * 3 + 1 and a percent sign during startup loading.
	 */
	public static String loadingPrefix = "Loading ";

	public static String waitingText = "Waiting";

	/**
	 * Read by position across the draw code: 0 to 2 feed the width estimates in the static block
	 * and the lock messages, 3 is the coin label, 4 and 5 the record lines, 8 the points line on
	 * the loading card and 10 to 13 are drawn as one block after the last scene, so reordering
	 * breaks those screens.
	 */
	public static String[] messageTexts = {
			"Unlock: Win the boss level in last scene",
			",and gain coins:",
			"Points required:",
			"Coins",
			"New record!",
			"New points: +",
			"You win!",
			"New scene open",
			"PT gained:",
			"tutorial over",
			"Victory!",
			"BOBE won as   ",
			"&HAWAII STAR&.",
			"Congratulation!",
			"Got swimsuit",
	};

	public static String musicPromptText = "MUSIC?";

	/**
	 * Drawn under the intro and credit pages; keys 4 and 6 turn the page.
	 */
	public static String nextHintText = "Next: key 4/6";

	/**
	 * Shown line by line in the level-select help overlay, 14 px apart, once the band has opened
	 * to 56.
	 */
	public static String[] introTexts = {
			"Welcome to",
			"Hawaii!",
			"Select level:",
			"    key 2 or 8",
			"Play game:",
			"    key 5",
			"Select scene:",
			"    key 4 or 6",
	};

	/**
	 * The device font that drawOutlinedText uses; drawText draws from a bitmap strip and ignores
	 * the Graphics font.
	 */
	public static final Font smallFont;

	/**
	 * Estimated pixel widths of the lock messages at 8 px per character plus 5, computed in the
	 * static block; drawChallengeCard scrolls a message wider than 98 px.
	 */
	public static int titleWidth;

	public static int subtitleWidth;

	public static int hintWidth;

	/**
	 * Row numbers in buttonSheet, whose rows are 12 px tall, so row r is drawn from source y r *
	 * 12.
	 */
	public static int buttonRowStart;

	public static int buttonRowHelp;

	public static int buttonRowSoundOn;

	public static int buttonRowSoundOff;

	public static int buttonRowExit;

	public static int buttonRowQuit;

	public static int buttonRowReturn;

	public static int buttonRowAbout;

	/**
	 * Indexed directly by the 1-based menuSelection, unlike SpriteTables.menuItems, which takes
	 * menuSelection - 1.
	 */
	public static final int[] buttonRowFrames;

	public static Image titleBackground, buttonSheet, scrollUpIcon,
			scrollDownIcon;

	/**
	 * One per level, drawn at the top of the level-select card.
	 */
	public static Image[] sceneIcons;

	/**
	 * One tile image per level palette, laid as a checkerboard on a 35-px grid by
	 * drawScrollingTiles.
	 */
	public static Image[] tileImages;

	public static Image logoImage1, logoImage2, lockIcon;

	/**
	 * Loaded from ui2.png to ui4.png: slot 0 holds 14-px digits, slot 1 10-px digits and slot 2
	 * the bitmap font that drawText uses.
	 */
	public static Image[] uiDigitImages;

	/**
	 * One picture per scene from yy/yy0.png to yy/yy23.png; slot 0 also serves as the placeholder
	 * for a scene whose picture is not yet earned.
	 */
	public static Image[] backdropImages;

	public static Image levelNameBanner, levelIconImage, levelIconSmallImage,
			loadingImage, loadingDoneImage, okButtonImage, backButtonImage;

	/**
	 * 1 to 5, wrapping at both ends.
	 */
	public static int menuSelection;

	/**
	 * 0 return, 1 music, 2 quit; wraps from 2 to 0 and from 0 to 2.
	 */
	public static int pauseSelection;

	/**
	 * 1 to 4; the level tables are indexed by currentLevel - 1.
	 */
	public static byte currentLevel;

	/**
	 * Global scene index 0 to 23; level L holds scenes (L - 1) * 6 to (L - 1) * 6 + 5. Scene 0
	 * runs the tutorial pages and scenes 11 and 23 run the boss logic.
	 */
	public static byte currentScene;

	/**
	 * Scroll speed put aside while paused or while a tutorial page is open; it holds bossSkySpeed
	 * instead in scenes 11 and 23.
	 */
	public static int savedScroll;

	/**
	 * Startup loading step; it starts at -1 and rises by one per frame in loadNextAsset, so the
	 * shown percentage loadStep * 3 + 1 reaches 100 at step 33.
	 */
	private int loadStep = -1;

	/**
	 * The four lock fields come from the row of SpriteTables.levelRequirements for the current
	 * level: a scene gated by the best coin count of the scene before it, that count, a scene
	 * gated by scoreSum, and that sum.
	 */
	private static byte coinLockedScene;

	private static short pointsRequired;

	private static byte pointsLockedScene;

	private static byte coinsRequired;

	/**
	 * Scenes per level; level L starts at sceneFirst = (L - 1) * 6.
	 */
	private static byte scenesPerLevel;

	private static byte sceneFirst;

	/**
	 * -1 until saveScore records a new best, then 0 and counted up each results frame; any value
	 * above -1 shows the record lines. coinRecordFlash works the same way for coins.
	 */
	private static int taskRecordFlash;

	private static int coinRecordFlash;

	/**
	 * The four lines of the intro page now shown; null while the intro is closed.
	 */
	private String[] introLinesShown;

	/**
	 * Must match the pages introText has, 0 to 8, since paging wraps at introPageTotal - 1.
	 */
	private byte introPageTotal = 9;

	/**
	 * Every intro and credit page has exactly four lines, which the draw loops rely on.
	 */
	private byte introLineCount = 4;

	private byte introPageIndex;

	/**
	 * Random palette index 0 to 3 for the backdrop of the music prompt and the intro pages.
	 */
	private byte bgChoice;

	private String[] infoLinesShown;

	/**
	 * Must match the credit pages creditText has, 0 to 4.
	 */
	private byte infoPageTotal = 5;

	private byte infoLineCount = 4;

	private byte infoPageIndex;

	private byte infoBgChoice;

	/**
	 * Frame counter reused by several scenes: the waiting delay counts it up from -10, level
	 * loading steps it by 20 and teardown by 40 per frame.
	 */
	private int animTimer;

	/**
	 * Frozen picture of the play field, drawn once when a tutorial page opens and blitted every
	 * frame while the page is shown.
	 */
	private Image offscreenImage;

	private Graphics offscreenGraphics;

	/**
	 * While true, drawGameplay leaves out the soft-key image, so the frozen picture has none.
	 */
	private boolean inTutorial;

	/**
	 * Lines of the open tutorial page, or of the end-of-tutorial summary shown on the results
	 * screen.
	 */
	private static String[] tutorialLines;

	/**
	 * Top y of the tutorial panel; enterTutorial sets it to 30 for every page.
	 */
	private int tutorialScroll = 0;

	/**
	 * Length of tutorialLines; the panel is 16 px tall per line.
	 */
	private static int tutorialLineTotal;

	/**
	 * Next tutorial page, 0 to 11; exitTutorial advances it and resetLevelState returns it to 0.
	 */
	private int tutorialStage = 0;

	/**
	 * World width in pixels, set by initLevelLayout: 2160 in the tutorial scene, 2880 in normal
	 * scenes and 160 in boss scenes, where the camera does not move.
	 */
	public static int levelWidth;

	public static int levelHeight;

	/**
	 * Parallax layer positions: layer 1 moves at a quarter of the scroll speed, layer 2 at full
	 * speed, and both wrap at 128 px.
	 */
	public static int bgLayerX1;

	public static int bgLayerY1;

	public static int bgLayerX2;

	public static int bgLayerY2;

	/**
	 * Offset of the prebuilt backdrop, 0 to 15, advanced each frame and wrapped at 16 px.
	 */
	public static int bgWrapX;

	/**
	 * y of the wave row in the backdrop, and the base for the finish lines and cloud heights.
	 */
	public static int groundLine;

	public static int cloudX;

	public static int cloudY;

	/**
	 * Rows of {x, y, index into shanhuImages}; a row that leaves at the right is respawned far to
	 * the left.
	 */
	public static int[][] decorPositions;

	/**
	 * World x of the first finish line, 90 px into the first screen; drawSkyLayers draws it at
	 * decorBaseX - cameraX.
	 */
	public static int decorBaseX;

	/**
	 * 160 by 160 backdrop built once per level by buildBackdrop and dropped by releaseBackdrop.
	 */
	private static Image bgBuffer;

	private static Graphics bgBufferGraphics;

	public static Image bearImage;

	public static Image ui1Image;

	public static Image bgTile1;

	public static Image bgTile2;

	public static Image bgTile3;

	public static Image hailangTile;

	public static Image cloudImage;

	public static Image fireImage;

	public static Image coinImage;

	public static Image itemImage;

	public static Image itemSmallImage;

	public static Image sparkImage;

	public static Image buttonImage;

	public static Image progressBarImage;

	public static Image warningImage;

	public static Image finishLineImage;

	public static Image haicaoImage;

	public static Image popoImage;

	public static Image hitImage;

	public static Image[] shanhuImages;

	public static Image[] enemyImages;

	public static Image cursorImage;

	public static Image bossImage;

	public static Image bossLifeImage;

	public static Image bossTransImage;

	public static Image explosionImage;

	public static Image bossGrabImage;

	public static Image qsElfImage;

	/**
	 * Points gained this run above the stored points for the scene; shown on the results screen.
	 */
	public static short taskPointsGained;

	public static short coinPointsGained;

	/**
	 * Points earned this run: task points from the thresholds met, coin points from the coin
	 * count.
	 */
	public static short taskPoints;

	public static short coinPoints;

	/**
	 * Challenge kind of the scene, from SpriteTables.sceneInfo[currentScene][0], 0 to 10. It
	 * selects what measureResult records, the counters shown in play, the music and how the
	 * results are drawn.
	 */
	public static byte resultKind;

	/**
	 * Measured value of the run; for kind 5 the time is stored negated, so a shorter time is the
	 * larger value under the >= tests of computeResult and drawResultBars, and Math.abs restores
	 * it for display.
	 */
	public static int resultValue;

	/**
	 * Suffix after the threshold values on the loading card, and below it the label of the in-play
	 * counter and result line; both are null for kinds without a measured value.
	 */
	public static String unitSuffix;

	public static String unitLabel;

	public static String challengeText;

	public static int challengeTextWidth;

	/**
	 * The swimmer; recreated for each level by initLevelSprites and dropped by resetLevelState.
	 */
	private Sprite player;

	/**
	 * hudSprites[0] is the fever face, [1] a pickup icon that flies to the top left, and [2] to
	 * [4] the life icons.
	 */
	private int hudSpriteCount = 5;

	private Sprite[] hudSprites = new Sprite[hudSpriteCount];

	/**
	 * In play, the sprite shown during fever; most enemy kinds treat a touch with it as a kill. At
	 * startup it is the second intro sprite.
	 */
	private Sprite companionSprite;

	/**
	 * Hit or burst effect placed where a collision happened; drawGameplay draws and animates it
	 * each frame.
	 */
	private Sprite effectSprite;

	/**
	 * Shows the active item near the player, frame 0 to 4 for items 1 to 5; a coin that hits it is
	 * drawn toward the player.
	 */
	private Sprite itemIconSprite;

	/**
	 * Prompt bubble for tapping key 5 during a catch, and the key prompt on tutorial pages.
	 */
	private Sprite bubbleSprite;

	/**
	 * Number of entries in enemySprites: 10 in boss scenes, else the length of the spawn list.
	 */
	private int enemyTotal;

	private Sprite[] enemySprites;

	/**
	 * Code last passed to triggerEvent: 1 to 5 are item effects, negative codes are player actions
	 * and scene events.
	 */
	public static byte activeEvent;

	/**
	 * gameTick when the current effect started; hold states add 1 to it per frame, which freezes
	 * gameTick - lastActionTick while the player is held.
	 */
	public static int lastActionTick;

	/**
	 * -1, 0 or +1, applied by drawGameplay once the life icon's animation ends.
	 */
	public static int pendingLifeChange;

	/**
	 * 0 to 60; a pickup adds 20, a caught girl sets 60 and fever drains 1 per frame. At 60, key 4
	 * launches fever.
	 */
	public static int feverGauge;

	/**
	 * Drawn value that follows feverGauge, falling 1 or rising 2 per frame.
	 */
	public static int feverDisplay;

	/**
	 * 0 to 3 lives; the HUD shows one icon per life.
	 */
	public static int lifeCount;

	/**
	 * Play ticks, one per frame outside the entry and exit runs; gameTick / 16 is shown as
	 * seconds, matching toTicks.
	 */
	public static int gameTick;

	public static int killCount;

	public static int coinCount;

	public static int girlCount;

	public static int boyCount;

	public static int shellCount;

	public static int boxCount;

	/**
	 * -1 when no tap window is open; otherwise frames since it opened, closing at toTicks(2) = 32.
	 */
	public static int bubbleTimer;

	/**
	 * Key-5 taps in the open tap window, capped at 5; five taps win it.
	 */
	public static int hitStreak;

	/**
	 * Frames left for the kill counter pop: 20 when a kill is counted, with large digits for the
	 * first 3 frames and small ones after.
	 */
	public static int popFrames;

	/**
	 * Kills shown so far; drawCounters raises it by one per frame until it reaches killCount.
	 */
	public static int shownKillCount;

	/**
	 * -1 when no scene picture was earned this run; 2 to 55 while it flashes during play; 1 once
	 * flashed; above 1 on the results screen while the picture is shown.
	 */
	public static int clearFlash;

	/**
	 * limitLow and limitHigh bound the player's vertical speed while rising and sinking, and the
	 * two Move fields are the accelerations toward them; triggerEvent sets all four per event.
	 */
	public static int limitLow;

	public static int limitHigh;

	public static int limitLowMove;

	public static int limitHighMove;

	/**
	 * Player x speed in hundredths of a pixel per frame; scrollDelta takes runSpeed / 100.
	 */
	public static int runSpeed;

	/**
	 * Boss health, 80 at the start of a boss scene; each hit removes healthStep.
	 */
	public static int remainingHealth;

	/**
	 * Drawn width of the boss bar, which climbs 4 or falls 2 px per frame toward remainingHealth.
	 */
	public static int bossLifeDisplay;

	/**
	 * At or below this health, the boss uses its later pattern rows.
	 */
	public static int healthThreshold;

	public static int healthStep;

	/**
	 * Sky scroll speed in boss scenes, used in place of scrollDelta since the camera stays still
	 * there.
	 */
	public static int bossSkySpeed;

	/**
	 * gameTick of the last minion launch; pattern delays are measured from it.
	 */
	public static int lastSpawnTick;

	/**
	 * Cycles 0 to 2 so launches use slots 3, 4 and 5 in turn; spawnIndex is the slot picked.
	 */
	public static int spawnRotor;

	public static int spawnIndex;

	/**
	 * Boss launch patterns; each row is a list of [delay in ticks, minion state] pairs, chosen by
	 * patternRow and walked by patternIndex in steps of 2.
	 */
	public static byte[][] patternTable;

	public static int patternRow;

	public static int patternIndex;

	/**
	 * Boss vertical speed; its sign flips at bossMinY and bossMaxY.
	 */
	public static int bossSpeed;

	/**
	 * Boss x speed while roaming in scene 23; its sign flips at bossBaseX ± 10.
	 */
	public static int bossSwaySpeed;

	/**
	 * Speed of shots launched by the boss or its minions.
	 */
	public static int shotSpeed;

	/**
	 * Initial vertical speed and acceleration of a minion launched in scene 11.
	 */
	public static int minionVelY;

	public static int minionAccelY;

	/**
	 * x where the boss stops sliding in; bossMinY and bossMaxY bound its vertical bounce.
	 */
	public static int bossBaseX;

	public static int bossMinY;

	public static int bossMaxY;

	/**
	 * Per-frame y step of each minion in slots 3 to 5, stored at index slot - 3.
	 */
	public static int[] enemyOffsets;

	/**
	 * Timing for the sprites sent in from the left in boss scenes: eventTable rows are lists of
	 * delays in ticks walked by eventStep, and eventRotor cycles slots 6 to 9.
	 */
	public static int lastEventTick;

	public static int eventRotor;

	public static int eventIndex;

	/**
	 * Alternates 0 and 1 so scene 23 sends its pair sprites in slots 1 and 2 in turn.
	 */
	public static int pairIndex;

	public static short[][] eventTable;

	public static int eventPattern;

	public static int eventStep;

	/**
	 * Left edge of the view in world pixels; it starts at levelWidth - 128 and falls toward 0 as
	 * the level scrolls.
	 */
	public static int cameraX;

	public static int scrollY;

	/**
	 * Per-frame change of cameraX, negative while moving and 0 when stopped.
	 */
	public static int scrollDelta;

	public static int scrollYDelta;

	/**
	 * Sum of the stored points over all scenes; a points-locked scene opens once it reaches
	 * pointsRequired.
	 */
	private static int scoreSum;

	/**
	 * 48 entries: 0 to 23 hold the best measured value per scene and 24 to 47 the best task points
	 * per scene. coinScores uses the same halves for coin counts and coin points.
	 */
	private static short[] taskScores;

	private static short[] coinScores;

	/**
	 * Highest level allowed, saved in byte 24 of the progress record.
	 */
	private static byte unlockedLevel;

	/**
	 * Record store names for progress, task scores and coin scores.
	 */
	private String sceneRecordName = "HiYYScene_n";

	private String taskRecordName = "HiTask_n";

	private String coinRecordName = "HiCoin_n";

	/**
	 * 0 shows the level-select help overlay, -1 marks it dismissed but unsaved, 1 means dismissed
	 * and saved.
	 */
	private static byte helpOverlayState;

	/**
	 * Per scene: -1 has no picture, 0 has a picture not yet earned, 1 has it earned. The defaults
	 * give -1 to scenes 0, 5, 6, 11, 12, 17, 18 and 23.
	 */
	private static byte[] sceneClearFlags;

	/**
	 * Opened and closed within a single load or save call.
	 */
	public RecordStore recordStore;

	private static Random rng;

	/**
	 * Arrow colours on the level-select card; a pressed arrow is set to lightColor and fades back
	 * to the level colour over the next two frames.
	 */
	private static int upArrowColor;

	private static int downArrowColor;

	private static int leftArrowColor;

	private static int rightArrowColor;

	/**
	 * Offset shared by many scenes for menu arrow timing, band opening, text scrolling and panel
	 * slide-in; the method that enters each scene resets it.
	 */
	private static int scrollOffset;

	/**
	 * Background colour per level index 0 to 3.
	 */
	private static int[] levelColors;

	/**
	 * Band colour per level index; callers pass level indexes 0 to 3.
	 */
	private static int[] bandColors;

	private static int darkColor;

	private static int lightColor;

	private static int accentColor;

	/**
	 * Columns and rows of 35-px cells in the tiled background; the loops start at -2 to cover the
	 * drift of up to 70 px.
	 */
	private static int tileCols;

	private static int tileRows;

	/**
	 * Drift direction and offset of the tiled background, set by pickDirection.
	 */
	private static int dirX;

	private static int tileOffsetX;

	private static int dirY;

	private static int tileOffsetY;

	/**
	 * Eight drift vectors: four diagonals of 1 px and four axis moves of 2 px per frame.
	 */
	private int[][] directions = { { 1, 1 }, { -1, 1 }, { 1, -1 },
			{ -1, -1 }, { 0, 2 }, { 2, 0 }, { -2, 0 }, { 0, -2 } };

	/**
	 * drawText draws a glyph only while its x is strictly between these; setScene resets them to
	 * -5 and 129, and drawChallengeCard raises the minimum to 25 while scrolling.
	 */
	private static int fontClipMin;

	private static int fontClipMax;

	static {
		Font.getDefaultFont();
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		// The widths leave room for appended numbers: the first text has 40 characters, so 40 * 8
		// + 5 = 325 px, and the other two add 2 and 3 characters for coinsRequired and
		// pointsRequired.
		titleWidth = messageTexts[0].length() * 8 + 5;
		subtitleWidth = (messageTexts[1].length() + 2) * 8 + 5;
		hintWidth = (messageTexts[2].length() + 3) * 8 + 5;
		buttonRowStart = 0;
		buttonRowHelp = 1;
		buttonRowSoundOn = 2;
		buttonRowSoundOff = 3;
		buttonRowExit = 4;
		buttonRowQuit = 5;
		buttonRowReturn = 6;
		buttonRowAbout = 7;
		buttonRowFrames = new int[] { buttonRowExit, buttonRowStart,
				buttonRowSoundOff, buttonRowHelp, buttonRowAbout, buttonRowExit,
				buttonRowStart };
		sceneIcons = new Image[4];
		tileImages = new Image[4];
		uiDigitImages = new Image[3];
		backdropImages = new Image[24];
		menuSelection = 1;
		pauseSelection = 0;
		currentLevel = 1;
		scenesPerLevel = 6;
		taskRecordFlash = -1;
		coinRecordFlash = -1;
		tutorialLines = null;
		bearImage = null;
		ui1Image = null;
		bgTile1 = null;
		bgTile2 = null;
		bgTile3 = null;
		hailangTile = null;
		cloudImage = null;
		fireImage = null;
		coinImage = null;
		itemImage = null;
		itemSmallImage = null;
		sparkImage = null;
		buttonImage = null;
		progressBarImage = null;
		warningImage = null;
		finishLineImage = null;
		haicaoImage = null;
		popoImage = null;
		hitImage = null;
		shanhuImages = new Image[3];
		enemyImages = new Image[7];
		bossImage = null;
		bossLifeImage = null;
		bossTransImage = null;
		explosionImage = null;
		bossGrabImage = null;
		taskPointsGained = 0;
		coinPointsGained = 0;
		taskPoints = 0;
		coinPoints = 0;
		feverGauge = 0;
		lifeCount = 3;
		gameTick = 0;
		killCount = 0;
		coinCount = 0;
		girlCount = 0;
		boyCount = 0;
		shellCount = 0;
		boxCount = 0;
		bubbleTimer = -1;
		clearFlash = -1;
		remainingHealth = 0;
		bossLifeDisplay = 0;
		healthThreshold = 0;
		healthStep = 0;
		bossSkySpeed = 0;
		lastSpawnTick = 0;
		spawnRotor = 0;
		spawnIndex = 0;
		lastEventTick = 0;
		eventRotor = 0;
		eventIndex = 0;
		pairIndex = 0;
		// The stored contents replace these during startup steps 2 and 3.
		taskScores = new short[48];
		coinScores = new short[48];
		unlockedLevel = 1;
		// Replaced during startup by loadProgress.
		sceneClearFlags = new byte[24];
		rng = new Random();
		levelColors = new int[] { 2318271, 12337863, 40794, 10712333 };
		bandColors = new int[] { 1588887, 10107818, 30531, 7752960, 16635651 };
		darkColor = 0;
		lightColor = 16635651;
		accentColor = 7733504;
		// 8 by 9 cells of 35 px, plus the two leading columns and rows, cover the 128 by 160
		// screen while the grid drifts.
		tileCols = 8;
		tileRows = 9;
		// The default text window is a little wider than the 128-px screen.
		fontClipMin = -5;
		fontClipMax = 129;
	}

	/**
	 * Loads only what the startup animation needs; loadStartScreen runs before staticObjects is
	 * read, and loadNextAsset step 33 later drops all of it again.
	 */
	public FeverCanvas() {
		logoImage1 = ResourceLoader.loadPackedImage("logo_1.png");
		logoImage2 = ResourceLoader.loadPackedImage("logo_2.png");
		bearImage = ResourceLoader.loadImage("bear.png");
		fireImage = ResourceLoader.loadImage("fire.png");
		ResourceLoader.loadStartScreen();
		player = new Sprite(ResourceLoader.staticObjects[0]);
		companionSprite = new Sprite(ResourceLoader.staticObjects[1]);
		companionSprite.visible = true;
	}

	public final void hideNotify() {
		// Music stops when the canvas is hidden, and showNotify queues currentSongId again.
		if (soundOn) {
			stopSong();
		}
		paused = true;
		// In play, the scroll speed is saved and the pause menu opened, so resuming shows the
		// pause menu. Boss scenes 11 and 23 keep their speed in bossSkySpeed, the others in
		// scrollDelta; handlePauseInput restores the matching one.
		if (sceneId == 3) {
			if (currentScene != 11 && currentScene != 23) {
				savedScroll = scrollDelta;
				scrollDelta = 0;
			}
			else {
				savedScroll = bossSkySpeed;
				scrollDelta = 0;
			}
			pauseSelection = 0;
			setScene(5);
		}
	}

	public final void showNotify() {
		if (soundOn) {
			queueSong(currentSongId);
		}
		paused = false;
		// Discards key bits left from before the hide, so nothing counts as held after resuming.
		clearKeys();
	}

	/**
	 * Records songId, then, unless the current player reports state 0, flags the song for the run
	 * loop, which loads and starts it in playQueuedSong after the frame is drawn.
	 */
	private static void queueSong(int songId) {
		if (songId < 0) {
			return;
		}
		currentSongId = songId;
		if (!soundOn) {
			return;
		}
		if (musicPlayer != null && musicPlayer.getState() == 0) {
			return;
		}
		stopSong();
		songQueued = true;
	}

	private static void playQueuedSong() {
		if (songQueued) {
			// Runs on the loop thread after serviceRepaints; the file name is the song id, so
			// songs 0 to 3 come from 0.mid to 3.mid.
			midiBytes = ResourceLoader.readBytes(currentSongId + ".mid");
			musicPlayer = new Sound(midiBytes, 1);
			musicPlayer.play(0);
			songQueued = false;
		}
	}

	private static void stopSong() {
		// Only a player in state 0 is stopped and released; otherwise the references stay as they
		// are.
		if (musicPlayer != null && musicPlayer.getState() == 0) {
			musicPlayer.stop();
			musicPlayer = null;
			midiBytes = null;
		}
	}

	public final void run() {
		// Each frame: repaint and wait for paint, start any queued song, then yield until 60 ms
		// after the frame began, about 16 frames per second, the rate toTicks assumes. A frame
		// that already took longer is not padded.
		while (running) {
			if (paused) {
				Thread.yield();
			}
			else {
				long t0 = System.currentTimeMillis();
				long delay = 60;
				repaint();
				serviceRepaints();
				playQueuedSong();
				while (System.currentTimeMillis() < t0 + delay) {
					Thread.yield();
				}
				frameCounter++;
				// Startup animation: from frame 13 the logo window widens by 8 px per frame, and
				// at frame 17, with scrollOffset at 40, the sprites are parked and loading begins.
				if (sceneId == 30) {
					if (frameCounter > 12) {
						scrollOffset += 8;
					}
					if (frameCounter > 16) {
						player.stop();
						player.setX(93);
						player.setY(100);
						companionSprite.visible = false;
						setScene(31);
					}
				}
			}
		}
		// Reached only after stopLoop; the MIDlet is destroyed from this thread.
		Midlet.instance.destroyApp(true);
		Midlet.instance = null;
	}

	private static void stopLoop() {
		running = false;
	}

	/**
	 * Every scene change goes through here, so a text window narrowed by drawChallengeCard does
	 * not carry over.
	 */
	private static void setScene(int scene) {
		sceneId = scene;
		fontClipMin = -5;
		fontClipMax = 129;
	}

	/**
	 * updateKeyEdges runs first so every handler sees this frame's edges, and handlers run after
	 * drawing, so their changes show next frame. Scenes that call clearKeys forget a key still
	 * held until it is pressed again; play keeps key state so key 5 can be held.
	 */
	public final void paint(Graphics g) {
		updateKeyEdges();
		switch (sceneId) {
			case 1 :
				drawLevelSelect(g);
				handleLevelSelect();
				clearKeys();
				break;
			case 3 :
				drawPlayField(g);
				handlePlayInput();
				break;
			case 4 :
				drawResults(g);
				handleResultInput();
				clearKeys();
				break;
			case 5 :
				drawPauseMenu(g);
				handlePauseInput();
				clearKeys();
				break;
			case 6 :
				drawLevelTeardown(g);
				break;
			case 7 :
				drawTutorial(g);
				handleTutorialInput();
				clearKeys();
				break;
			case 8 :
				drawIntroMenu(g);
				handleIntroInput();
				clearKeys();
				break;
			case 9 :
				drawInfoPage(g);
				handleInfoInput();
				clearKeys();
				break;
			case 10 :
				drawWaiting(g);
				break;
			case 12 :
				drawMainMenu(g);
				handleMenuInput();
				break;
			case 15 :
				drawLevelLoading(g);
				handleLevelLoadedInput();
				break;
			case 16 :
				drawMusicPrompt(g);
				handleMusicPromptInput();
				break;
			case 30 :
				drawLoading(g);
				break;
			case 31 :
				drawLoading(g);
				loadNextAsset();
				break;
			default :
				break;
		}
		// Clears the 10-px strip below the 160-px game area after every scene.
		g.setClip(0, 160, 128, 10);
		g.setColor(darkColor);
		g.fillRect(0, 160, 128, 10);
	}

	private static void updateKeyEdges() {
		// Worked example: as key 5 goes down, prev 0 and held 32 give pressed 32; next frame prev
		// 32 and held 32 give pressed 0. A press and release between two paints leaves heldMask
		// unchanged and makes no edge.
		pressedMask = (~prevHeldMask) & heldMask;
		releasedMask = prevHeldMask & (~heldMask);
		prevHeldMask = heldMask;
	}

	public final void keyPressed(int keyCode) {
		// Records the press for updateKeyEdges and stamps the frame in the slot of its mask bit;
		// an unmapped key gives mask 0 and slot 0.
		int bit = keyToMask(keyCode);
		heldMask |= bit;
		int slot = highestBit(bit);
		keyGapTimes[slot] = frameCounter - keyDownTimes[slot];
		keyDownTimes[slot] = frameCounter;
	}

	public final void keyReleased(int keyCode) {
		int bit = keyToMask(keyCode);
		// Only clears the bit; the release edge appears at the next updateKeyEdges.
		heldMask &= (~bit);
	}

	private static boolean isPressed(int mask) {
		return (pressedMask & mask) != 0;
	}

	private static boolean isHeld(int mask) {
		// True for a key down now or pressed this frame.
		return ((heldMask | pressedMask) & mask) != 0;
	}

	private static boolean isReleased(int mask) {
		return (releasedMask & mask) != 0;
	}

	private static boolean anyPressed() {
		return pressedMask != 0;
	}

	/**
	 * Forgets every key, including one still held; that key produces an edge again only after a
	 * new keyPressed.
	 */
	private static void clearKeys() {
		heldMask = 0;
		prevHeldMask = 0;
		pressedMask = 0;
		releasedMask = 0;
	}

	/**
	 * Digits 0 to 9 map to bits 0 to 9, pound and star to 10 and 11, and key codes -7 to -1 to
	 * bits 12 to 18. Handlers test combined masks: 65568 is -5 or key 5, 16388 is -1 or key 2,
	 * 33024 is -2 or key 8, 4112 is -3 or key 4, 8256 is -4 or key 6.
	 */
	private static int keyToMask(int keyCode) {
		switch (keyCode) {
			case -7 :
				return 262144;
			case -6 :
				return 131072;
			case -5 :
				return 65536;
			case -4 :
				return 8192;
			case -3 :
				return 4096;
			case -2 :
				return 32768;
			case -1 :
				return 16384;
			case Canvas.KEY_POUND :
				return 1024;
			case Canvas.KEY_STAR :
				return 2048;
			case Canvas.KEY_NUM0 :
				return 1;
			case Canvas.KEY_NUM1 :
				return 2;
			case Canvas.KEY_NUM2 :
				return 4;
			case Canvas.KEY_NUM3 :
				return 8;
			case Canvas.KEY_NUM4 :
				return 16;
			case Canvas.KEY_NUM5 :
				return 32;
			case Canvas.KEY_NUM6 :
				return 64;
			case Canvas.KEY_NUM7 :
				return 128;
			case Canvas.KEY_NUM8 :
				return 256;
			case Canvas.KEY_NUM9 :
				return 512;
			default :
				return 0;
		}
	}

	/**
	 * Returns the lines for tutorial page 0 to 11, or null for other stages; page 11 is the
	 * summary shown after the tutorial scene. Most pages pad their lines with spaces to one
	 * length, so drawText, which centres by character count, starts them at the same x.
	 */
	private static String[] tutorialText(int stage) {
		String[] lines = null;
		switch (stage) {
			case 0 :
				lines = new String[6];
				lines[0] = "<1/11>Press and";
				lines[1] = "hold key 5 to  ";
				lines[2] = "control BOBE s-";
				lines[3] = "wimming upwards";
				lines[4] = "Try to gain    ";
				lines[5] = "coins in front.";
				break;
			case 1 :
				lines = new String[4];
				lines[0] = "<2/11> MAGNET  ";
				lines[1] = "item helps BOBE";
				lines[2] = "absorb coins   ";
				lines[3] = "nearby.        ";
				break;
			case 2 :
				lines = new String[3];
				lines[0] = "<3/11> SPEED-UP";
				lines[1] = "item makes BOBE";
				lines[2] = "swim quickly.  ";
				break;
			case 3 :
				lines = new String[4];
				lines[0] = "<4/11> SPEED-";
				lines[1] = "DOWN item    ";
				lines[2] = "makes BOBE   ";
				lines[3] = "swim slowly. ";
				break;
			case 4 :
				lines = new String[3];
				lines[0] = "<5/11> CAUTION!";
				lines[1] = "Leave GLOBEFISH";
				lines[2] = "alone.         ";
				break;
			case 5 :
				lines = new String[3];
				lines[0] = "<6/11>IRON item";
				lines[1] = "makes BOBE sink";
				lines[2] = "quickly.       ";
				break;
			case 6 :
				lines = new String[6];
				lines[0] = "<7/11> SHELL  ";
				lines[1] = "below recovers";
				lines[2] = "BOBE one life.";
				lines[3] = "Press key 5   ";
				lines[4] = "repeatedly to ";
				lines[5] = "open it.      ";
				break;
			case 7 :
				lines = new String[3];
				lines[0] = "<8/11> POWER";
				lines[1] = "item boosts ";
				lines[2] = "fever.      ";
				break;
			case 8 :
				lines = new String[3];
				lines[0] = "<9/11>WING item";
				lines[1] = "help BOBE float";
				lines[2] = "easier.        ";
				break;
			case 9 :
				lines = new String[7];
				lines[0] = "<10/11> Psst! A";
				lines[1] = "girl is over   ";
				lines[2] = "there. Let&s   ";
				lines[3] = "play a joke to ";
				lines[4] = "her. Press key ";
				lines[5] = "5 repeatedly to";
				lines[6] = "catch her.     ";
				break;
			case 10 :
				lines = new String[5];
				lines[0] = "<11/11> FEVER  ";
				lines[1] = "is ready! Press";
				lines[2] = "key 4 to launch";
				lines[3] = "Press key 5 to ";
				lines[4] = "attack all.    ";
				break;
			case 11 :
				lines = new String[6];
				lines[0] = "HOW TO GET     ";
				lines[1] = "POINTS: Win the";
				lines[2] = "stars or gain  ";
				lines[3] = "coins in game. ";
				lines[4] = "Use POINTS to  ";
				lines[5] = "open new scene.";
				break;
			default :
				break;
		}
		return lines;
	}

	/**
	 * Text for resultKind 0 to 10, shown on the loading card; null for other values.
	 */
	private static String challengeName(byte kind) {
		String str = null;
		switch (kind) {
			case 0 :
				str = "Win the challenge";
				break;
			case 1 :
				str = "Finish in longer time";
				break;
			case 2 :
				str = "Finish with more lives";
				break;
			case 3 :
				str = "Hit more things";
				break;
			case 4 :
				str = "Gain more treasure boxes";
				break;
			case 5 :
				str = "Finish in less time";
				break;
			case 6 :
				str = "Catch more girls";
				break;
			case 7 :
				str = "Open more shells";
				break;
			case 8 :
				str = "Kicked by more boys";
				break;
			case 9 :
				str = "Enjoy the bonus";
				break;
			case 10 :
				str = "Teach in brief";
				break;
			default :
				break;
		}
		return str;
	}

	/**
	 * Suffix after threshold values; null for kinds 0, 9 and 10, which show no thresholds.
	 */
	private static String challengeUnit(byte kind) {
		String str = null;
		switch (kind) {
			case 1 :
				str = "s";
				break;
			case 2 :
				str = " lives";
				break;
			case 3 :
				str = " hits";
				break;
			case 4 :
				str = " boxes";
				break;
			case 5 :
				str = "s";
				break;
			case 6 :
				str = " grils";
				break;
			case 7 :
				str = " shells";
				break;
			case 8 :
				str = " boys";
				break;
			default :
				break;
		}
		return str;
	}

	/**
	 * Counter label in play and on the results screen; null for kind 10.
	 */
	private static String challengeLabel(byte kind) {
		String str = null;
		switch (kind) {
			case 0 :
				str = "Coins";
				break;
			case 1 :
				str = "Time";
				break;
			case 2 :
				str = "Lives";
				break;
			case 3 :
				str = "Hits";
				break;
			case 4 :
				str = "Boxes";
				break;
			case 5 :
				str = "Time";
				break;
			case 6 :
				str = "Girls";
				break;
			case 7 :
				str = "Shells";
				break;
			case 8 :
				str = "Boys";
				break;
			case 9 :
				str = "Coins";
				break;
			default :
				break;
		}
		return str;
	}

	/**
	 * Credit pages 0 to 4, four lines each; an empty string leaves a blank line.
	 */
	private static String[] creditText(int page) {
		String[] lines = null;
		switch (page) {
			case 0 :
				lines = new String[4];
				lines[0] = "";
				lines[1] = "FEVER HAWAII";
				lines[2] = "VER 1.0.0";
				lines[3] = "";
				break;
			case 1 :
				lines = new String[4];
				lines[0] = "";
				lines[1] = "CORAL BAY SOFT";
				lines[2] = "PRESENTS";
				lines[3] = "";
				break;
			case 2 :
				lines = new String[4];
				lines[0] = ".PRODUCER.";
				lines[1] = "ALEX REED";
				lines[2] = ".GAME DESIGNER.";
				lines[3] = "MIKA";
				break;
			case 3 :
				lines = new String[4];
				lines[0] = ".PROGRAMMER.";
				lines[1] = "SAM PARKER";
				lines[2] = ".GRAPHIC.";
				lines[3] = "JORDAN BLAKE";
				break;
			case 4 :
				lines = new String[4];
				lines[0] = ".MUSIC.";
				lines[1] = "TAYLOR WEST";
				lines[2] = ".QA.";
				lines[3] = "Robin / Casey";
				break;
			default :
				break;
		}
		return lines;
	}

	/**
	 * Intro pages 0 to 8; the story runs on across pages, so most pages end mid-sentence.
	 */
	private static String[] introText(int page) {
		String[] lines = null;
		switch (page) {
			case 0 :
				lines = new String[4];
				lines[0] = "<INTRODUCTION>";
				lines[1] = "Famous bear   ";
				lines[2] = "BOBE has now  ";
				lines[3] = "come to Hawaii";
				break;
			case 1 :
				lines = new String[4];
				lines[0] = "attracted by   ";
				lines[1] = "the delicacies.";
				lines[2] = "beauties and   ";
				lines[3] = "treasures that ";
				break;
			case 2 :
				lines = new String[4];
				lines[0] = "abound this   ";
				lines[1] = "island. BOBE  ";
				lines[2] = "wants them all";
				lines[3] = "but to get them";
				break;
			case 3 :
				lines = new String[4];
				lines[0] = "BOBE should   ";
				lines[1] = "become a&Hawaii";
				lines[2] = "Star&. Wanting";
				lines[3] = "them all? Only";
				break;
			case 4 :
				lines = new String[4];
				lines[0] = "one thing BOBE";
				lines[1] = "should do: be a";
				lines[2] = "&HAWAII STAR&.";
				lines[3] = "Let the Hawaii";
				break;
			case 5 :
				lines = new String[4];
				lines[0] = "fever begin!   ";
				lines[1] = "";
				lines[2] = "<GUIDE>";
				lines[3] = "SWIM: Press and";
				break;
			case 6 :
				lines = new String[4];
				lines[0] = "hold key 5.    ";
				lines[1] = "FEVER: Press   ";
				lines[2] = "key 4 to launch";
				lines[3] = "Press key 5 to ";
				break;
			case 7 :
				lines = new String[4];
				lines[0] = "attack all. ";
				lines[1] = "CATCH GIRL: ";
				lines[2] = "Press key 5 ";
				lines[3] = "repeatedly. ";
				break;
			case 8 :
				lines = new String[4];
				lines[0] = "OPEN SHELL: ";
				lines[1] = "Press key 5 ";
				lines[2] = "repeatedly. ";
				lines[3] = "";
				break;
			default :
				break;
		}
		return lines;
	}

	/**
	 * Draws the startup screen in scenes 30 and 31. The clip is a horizontal window around y 54
	 * that is 3 + 2 * scrollOffset px tall, and the three stripes start at the player's x - 40
	 * while it moves, else at x 1.
	 */
	private void drawLoading(Graphics g) {
		fillScreen(g, 0);
		g.setClip(0, 54 - scrollOffset, 128, 3 + (scrollOffset << 1));
		g.setColor(7874594);
		g.fillRect(0, 31, 128, 49);
		g.setColor(16777215);
		g.drawLine((player.velX != 0 ? player.getX() - 40 : 1), 54, 127, 54);
		g.setColor(16511491);
		g.drawLine((player.velX != 0 ? player.getX() - 40 : 1), 55, 127, 55);
		g.setColor(16490755);
		g.drawLine((player.velX != 0 ? player.getX() - 40 : 1), 56, 127, 56);
		DrawUtil.drawImageFlipped(g, logoImage1, 0, 1, 24, Graphics.LEFT | Graphics.TOP);
		DrawUtil.drawImageFlipped(g, logoImage2, 0, 1, 59, Graphics.LEFT | Graphics.TOP);
		companionSprite.draw(g);
		companionSprite.move();
		player.draw(g);
		player.move();
		// The percentage appears once loading has begun, and player.move() runs a second time
		// here, so the sprite moves twice per frame while loading.
		if (loadStep > -1) {
			g.setClip(0, 80, 128, 80);
			drawOutlinedText(g,
					loadingPrefix + (loadStep * 3 + 1) + "%", 64, 140,
					Graphics.HCENTER | Graphics.BOTTOM, 16777215, 16490755);
			player.move();
		}
	}

	/**
	 * One step per frame, so no single frame loads everything; steps without a case only advance
	 * the percentage. Steps 2 and 3 must fill taskScores and coinScores before step 5 sums them.
	 */
	private void loadNextAsset() {
		int i;
		switch (loadStep) {
			case 1 :
				loadProgress(sceneRecordName);
				break;
			case 2 :
				taskScores = loadScores(taskRecordName);
				break;
			case 3 :
				coinScores = loadScores(coinRecordName);
				break;
			case 5 :
				// Sums the stored points of every scene, the upper halves of both tables, into
				// scoreSum.
				for (i = 24; i < 48; i++) {
					scoreSum += taskScores[i] + coinScores[i];
				}
				break;
			case 6 :
				titleBackground = ResourceLoader.loadImage("title_0.png");
				break;
			case 7 :
				buttonSheet = ResourceLoader.loadImage("title_1.png");
				scrollUpIcon = ResourceLoader.loadImage("c_up.png");
				scrollDownIcon = ResourceLoader.loadImage("c_down.png");
				break;
			case 8 :
				for (i = 0; i < 4; i++) {
					sceneIcons[i] = ResourceLoader.loadImage("scene" + (i + 1) + ".png");
					tileImages[i] = ResourceLoader.loadImage("load_" + (i + 1) + ".png");
				}
				lockIcon = ResourceLoader.loadImage("lock.png");
				break;
			case 9 :
				for (i = 0; i < uiDigitImages.length; i++) {
					uiDigitImages[i] = ResourceLoader.loadImage("ui" + (i + 2) + ".png");
				}
				levelNameBanner = ResourceLoader.loadImage("lvname.png");
				levelIconImage = ResourceLoader.loadImage("lvicon.png");
				levelIconSmallImage = ResourceLoader.loadImage("lvicon2.png");
				break;
			case 10 :
				okButtonImage = ResourceLoader.loadImage("ok.png");
				backButtonImage = ResourceLoader.loadImage("back.png");
				loadingImage = ResourceLoader.loadImage("loading.png");
				loadingDoneImage = ResourceLoader.loadImage("loadingend.png");
				break;
			case 11 :
				for (i = 0; i < 24; i++) {
					backdropImages[i] = ResourceLoader.loadImage("yy/yy" + i + ".png");
				}
				break;
			// The last step drops the intro sprites and logos before the level splash, together
			// with ResourceLoader.unloadStartScreen.
			case 33 :
				player = null;
				companionSprite = null;
				logoImage1 = null;
				logoImage2 = null;
				bearImage = null;
				fireImage = null;
				ResourceLoader.unloadStartScreen();
				initMusicPrompt();
				setScene(16);
				break;
			default :
				break;
		}
		// Incremented after the step runs, so counting from loadStep -1, step 33 runs on the 35th
		// frame of scene 31.
		loadStep++;
	}

	/**
	 * Called during teardown: images dropped by releaseMenuImages are always reloaded, the rest
	 * only when missing.
	 */
	private static void reloadMenuImages() {
		int i;
		titleBackground = ResourceLoader.loadImage("title_0.png");
		if (buttonSheet == null) {
			buttonSheet = ResourceLoader.loadImage("title_1.png");
		}
		scrollUpIcon = ResourceLoader.loadImage("c_up.png");
		scrollDownIcon = ResourceLoader.loadImage("c_down.png");
		for (i = 0; i < 4; i++) {
			sceneIcons[i] = ResourceLoader.loadImage("scene" + (i + 1) + ".png");
			if (tileImages[i] == null) {
				tileImages[i] = ResourceLoader.loadImage("load_" + (i + 1) + ".png");
			}
		}
		lockIcon = ResourceLoader.loadImage("lock.png");
		for (i = 0; i < uiDigitImages.length; i++) {
			if (uiDigitImages[i] == null) {
				uiDigitImages[i] = ResourceLoader.loadImage("ui" + (i + 2) + ".png");
			}
		}
		if (levelNameBanner == null) {
			levelNameBanner = ResourceLoader.loadImage("lvname.png");
		}
		levelIconImage = ResourceLoader.loadImage("lvicon.png");
		if (levelIconSmallImage == null) {
			levelIconSmallImage = ResourceLoader.loadImage("lvicon2.png");
		}
		if (okButtonImage == null) {
			okButtonImage = ResourceLoader.loadImage("ok.png");
		}
		if (backButtonImage == null) {
			backButtonImage = ResourceLoader.loadImage("back.png");
		}
		if (loadingImage == null) {
			loadingImage = ResourceLoader.loadImage("loading.png");
		}
		if (loadingDoneImage == null) {
			loadingDoneImage = ResourceLoader.loadImage("loadingend.png");
		}
		if (backdropImages[0] == null) {
			for (i = 0; i < 24; i++) {
				backdropImages[i] = ResourceLoader.loadImage("yy/yy" + i + ".png");
			}
		}
	}

	/**
	 * Frees the menu-only images before a level loads; the button sheet, tiles, digits and font,
	 * soft keys, loading images and scene pictures stay, since the pause menu, level loading, text
	 * and the clear flash still draw them.
	 */
	private static void releaseMenuImages() {
		titleBackground = null;
		scrollUpIcon = null;
		scrollDownIcon = null;
		for (int i = 0; i < 4; i++) {
			sceneIcons[i] = null;
		}
		lockIcon = null;
		levelIconImage = null;
	}

	private static void drawMainMenu(Graphics g) {
		int row;
		DrawUtil.resetClip(g);
		DrawUtil.drawImageFlipped(g, titleBackground, 0, 0, 0, 0);
		// The up or down arrow icon stays for 4 frames after a move: handleMenuInput sets
		// scrollOffset to -4 or 4 and each frame steps it toward 0.
		if (scrollOffset < 0) {
			scrollOffset++;
			g.drawImage(scrollUpIcon, 57, 107, 0);
		}
		else if (scrollOffset > 0) {
			scrollOffset--;
			g.drawImage(scrollDownIcon, 57, 143, 0);
		}
		// menuSelection is 1-based (1..5), hence the -1 when indexing SpriteTables.menuItems.
		switch (SpriteTables.menuItems[menuSelection - 1]) {
			case 0 :
			case 2 :
			case 3 :
			case 4 :
				// Items other than sound draw their row from buttonRowFrames; the sound item shows
				// its current on or off row.
				DrawUtil.drawRegion(g, buttonSheet, 0, buttonRowFrames[menuSelection]
						* 12, 53, 12, 0, 43, 123);
				break;
			case 1 :
				row = soundOn ? buttonRowSoundOn : buttonRowSoundOff;
				DrawUtil.drawRegion(g, buttonSheet, 0, row * 12, 53, 12, 0, 43,
						123);
				break;
			default :
				break;
		}
	}

	/**
	 * Keys 2 and 8 move the 1-based selection with wrap-around; code -6 or key 5 runs
	 * SpriteTables.menuItems[menuSelection - 1]: 0 level select, 1 sound toggle, 2 intro pages, 3
	 * credit pages, 4 exit.
	 */
	private void handleMenuInput() {
		if (isPressed(16388)) {
			menuSelection--;
			if (menuSelection < 1) {
				menuSelection = 5;
			}
			scrollOffset = -4;
		}
		else {
			if (isPressed(33024)) {
				menuSelection++;
				if (menuSelection > 5) {
					menuSelection = 1;
				}
				scrollOffset = 4;
			}
			else {
				if (isPressed(131072) || isPressed(65568)) {
					switch (SpriteTables.menuItems[menuSelection - 1]) {
						case 0 :
							initLevelSelect();
							setScene(1);
							break;
						case 1 :
							soundOn = !soundOn;
							// Turning sound on queues song 0, which the menus use.
							if (soundOn) {
								queueSong(0);
							}
							else {
								stopSong();
							}
							break;
						case 2 :
							openIntroPage();
							setScene(8);
							break;
						case 3 :
							openInfoPage();
							setScene(9);
							break;
						case 4 :
							stopLoop();
							break;
						default :
							break;
					}
					clearKeys();
				}
			}
		}
	}

	/**
	 * Reads the lock rules of currentLevel and sets sceneFirst, e.g. level 3 gives scenes 12 to
	 * 17; currentScene is not changed here.
	 */
	private void initLevelSelect() {
		coinLockedScene = (byte) SpriteTables.levelRequirements[currentLevel - 1][0];
		coinsRequired = (byte) SpriteTables.levelRequirements[currentLevel - 1][1];
		pointsLockedScene = (byte) SpriteTables.levelRequirements[currentLevel - 1][2];
		pointsRequired = SpriteTables.levelRequirements[currentLevel - 1][3];
		sceneFirst = (byte) ((currentLevel - 1) * scenesPerLevel);
		upArrowColor = levelColors[currentLevel - 1];
		downArrowColor = levelColors[currentLevel - 1];
		leftArrowColor = levelColors[currentLevel - 1];
		rightArrowColor = levelColors[currentLevel - 1];
		scrollOffset = 0;
		pickDirection();
	}

	private static void drawLevelSelect(Graphics g) {
		drawScrollingTiles(g, currentLevel - 1);
		drawChallengeCard(g, currentLevel - 1);
		// The help overlay shows only while helpOverlayState is 0. The band opens 14 px per frame
		// (0, 14 … 56), and the text appears once it is exactly 56.
		if (helpOverlayState == 0) {
			drawBand(g, 4, 80 - scrollOffset, scrollOffset << 1);
			if (scrollOffset < 56) {
				scrollOffset += 14;
			}
			else if (scrollOffset > 56) {
				scrollOffset = 56;
			}
			else {
				for (byte i = 0; i < introTexts.length; i++) {
					drawText(g, introTexts[i], 64, 80 - scrollOffset + 14 * i + 4,
							Graphics.HCENTER | Graphics.TOP);
				}
			}
		}
	}

	/**
	 * Once the help overlay has been dismissed, keys 4 and 6 change level at the same position
	 * within it, e.g. scene 8 of level 2 becomes scene 14 of level 3; keys 2 and 8 move within the
	 * level with wrap-around; select tries to start the scene; code -7 returns to the main menu.
	 */
	private void handleLevelSelect() {
		if (helpOverlayState == 0) {
			if (isPressed(131072) || isPressed(65568)
					|| isPressed(262144)) {
				scrollOffset = 0;
				// -1 makes the next saveProgress call write the save; buildSaveData then sets
				// helpOverlayState to 1, which parseSave restores on later runs.
				helpOverlayState = -1;
			}
		}
		else if (isPressed(4112)) {
			if (currentLevel > 1) {
				currentLevel--;
				currentScene -= scenesPerLevel;
				coinLockedScene = (byte) SpriteTables.levelRequirements[currentLevel - 1][0];
				coinsRequired = (byte) SpriteTables.levelRequirements[currentLevel - 1][1];
				pointsLockedScene = (byte) SpriteTables.levelRequirements[currentLevel - 1][2];
				pointsRequired = SpriteTables.levelRequirements[currentLevel - 1][3];
				sceneFirst = (byte) ((currentLevel - 1) * scenesPerLevel);
				leftArrowColor = lightColor;
				upArrowColor = levelColors[currentLevel - 1];
				downArrowColor = levelColors[currentLevel - 1];
				rightArrowColor = levelColors[currentLevel - 1];
				scrollOffset = 0;
				pickDirection();
			}
		}
		else if (isPressed(8256)) {
			if (currentLevel < 4) {
				currentLevel++;
				currentScene += scenesPerLevel;
				coinLockedScene = (byte) SpriteTables.levelRequirements[currentLevel - 1][0];
				coinsRequired = (byte) SpriteTables.levelRequirements[currentLevel - 1][1];
				pointsLockedScene = (byte) SpriteTables.levelRequirements[currentLevel - 1][2];
				pointsRequired = SpriteTables.levelRequirements[currentLevel - 1][3];
				sceneFirst = (byte) ((currentLevel - 1) * scenesPerLevel);
				rightArrowColor = lightColor;
				upArrowColor = levelColors[currentLevel - 1];
				downArrowColor = levelColors[currentLevel - 1];
				leftArrowColor = levelColors[currentLevel - 1];
				scrollOffset = 0;
				pickDirection();
			}
		}
		else if (isPressed(16388)) {
			// Wrap-around: from sceneFirst 6, going up gives 5, which is below the level, so 6 is
			// added to reach 11.
			currentScene--;
			if (currentScene - sceneFirst < 0) {
				currentScene += scenesPerLevel;
			}
			// The pressed arrow is lit for one frame; drawChallengeCard fades it back.
			upArrowColor = lightColor;
			scrollOffset = 0;
		}
		else if (isPressed(33024)) {
			currentScene++;
			if (currentScene - sceneFirst > scenesPerLevel - 1) {
				currentScene -= scenesPerLevel;
			}
			downArrowColor = lightColor;
			scrollOffset = 0;
		}
		else {
			if (isPressed(131072) || isPressed(65568)) {
				// A scene may start only if its level is unlocked. If it is pointsLockedScene,
				// scoreSum must reach pointsRequired. If it is coinLockedScene, the best coin count
				// of the scene just before it must reach coinsRequired. The index is clamped, so
				// coinLockedScene 0 reads slot 0. drawChallengeCard repeats this test to choose
				// between the card and the lock, so change both together.
				if (currentLevel <= unlockedLevel
						&& (scoreSum >= pointsRequired || currentScene != pointsLockedScene)
						&& (coinScores[(coinLockedScene - 1) < 0 ? 0
								: (coinLockedScene - 1)] >= coinsRequired || currentScene != coinLockedScene)) {
					showChallenge();
					setScene(15);
				}
				clearKeys();
			}
			else {
				if (isPressed(262144)) {
					setScene(12);
					clearKeys();
				}
			}
		}
	}

	/**
	 * Called as the player leaves the screen. For a won scene other than 23 the level goes up;
	 * measureResult then reads the new level's rules, and computeResult saves the unlock before
	 * moving currentScene on. animTimer -10 gives 10 frames of the waiting screen.
	 */
	private void advanceLevel() {
		if (resultKind == 0 && currentScene != 23) {
			currentLevel++;
		}
		pickDirection();
		animTimer = -10;
	}

	private void drawWaiting(Graphics g) {
		drawScrollingTiles(g, currentLevel - 1);
		drawBand(g, (currentLevel - 1), 66, 28);
		drawText(g, waitingText, 64, 73, Graphics.HCENTER | Graphics.TOP);
		// Counts animTimer from -10 to 0, then measures and saves the result. After the tutorial
		// scene, tutorialStage is the page after the last one shown, and its lines fill the
		// results screen.
		if (animTimer < 0) {
			animTimer++;
		}
		else {
			if (currentScene == 0) {
				tutorialLines = tutorialText(tutorialStage);
				tutorialLineTotal = tutorialLines.length;
			}
			measureResult();
			setScene(4);
		}
	}

	/**
	 * Copies the statistic named by resultKind into resultValue; kind 0 only refreshes the
	 * level-select fields, and kind 10 measures nothing.
	 */
	private void measureResult() {
		switch (resultKind) {
			case 0 :
				initLevelSelect();
				break;
			case 1 :
				// Seconds at 16 ticks each: 800 ticks give 50.
				resultValue = gameTick / 16;
				break;
			case 2 :
				resultValue = lifeCount;
				break;
			case 3 :
				resultValue = killCount;
				break;
			case 4 :
				resultValue = boxCount;
				break;
			case 5 :
				resultValue = -(gameTick / 16);
				break;
			case 6 :
				resultValue = girlCount;
				break;
			case 7 :
				resultValue = shellCount;
				break;
			case 8 :
				resultValue = boyCount;
				break;
			case 9 :
				resultValue = coinCount;
				break;
			default :
				break;
		}
		computeResult();
	}

	private static void drawResults(Graphics g) {
		drawScrollingTiles(g, currentLevel - 1);
		drawResultBars(g);
	}

	/**
	 * If a scene picture was earned (clearFlash 1), the first confirm shows it and the second
	 * starts teardown; otherwise the first confirm starts teardown.
	 */
	private void handleResultInput() {
		if (isPressed(131072) || isPressed(65568)) {
			if (clearFlash == 1) {
				clearFlash++;
			}
			else {
				resetAnimTimer();
				setScene(6);
				clearKeys();
			}
		}
	}

	private void drawPauseMenu(Graphics g) {
		// In normal scenes pausing set scrollDelta to 0, so only the backdrop and cloud drift, 1
		// px per frame.
		if (currentScene != 11 && currentScene != 23) {
			drawSkyLayers(g, scrollDelta);
		}
		else {
			drawSkyLayers(g, bossSkySpeed);
		}
		drawPausePanel(g);
	}

	/**
	 * Code -7 resumes at once; select runs the highlighted item; keys 2 and 8 move the highlight
	 * over 0 to 2 with wrap-around. Resuming restores savedScroll into the field it was saved
	 * from.
	 */
	private void handlePauseInput() {
		if (isPressed(262144)) {
			if (currentScene != 11 && currentScene != 23) {
				scrollDelta = savedScroll;
			}
			else {
				bossSkySpeed = savedScroll;
			}
			setScene(3);
			clearKeys();
		}
		else {
			if (isPressed(131072) || isPressed(65568)) {
				switch (pauseSelection) {
					case 0 : // return
						if (currentScene != 11 && currentScene != 23) {
							scrollDelta = savedScroll;
						}
						else {
							bossSkySpeed = savedScroll;
						}
						setScene(3);
						break;
					case 1 : // music
						soundOn = !soundOn;
						if (soundOn) {
							queueSong(currentSongId);
						}
						else {
							stopSong();
						}
						break;
					case 2 : // quit
						// Quitting goes through teardown, so no result is measured or saved.
						resetAnimTimer();
						setScene(6);
						break;
					default :
						break;
				}
				clearKeys();
			}
			else {
				if (isPressed(33024)) {
					pauseSelection++;
					if (pauseSelection > 2) {
						pauseSelection = 0;
					}
				}
				else {
					if (isPressed(16388)) {
						pauseSelection--;
						if (pauseSelection < 0) {
							pauseSelection = 2;
						}
					}
				}
			}
		}
	}

	/**
	 * Waits until drawMusicPrompt has closed the band to scrollOffset 14. Both answers queue song
	 * 0; with sound off queueSong only records it, so currentSongId is 0 either way.
	 */
	private static void handleMusicPromptInput() {
		if (scrollOffset == 14) {
			if (isPressed(131072) || isPressed(65568)) {
				soundOn = true;
				queueSong(0);
				scrollOffset = 0;
				setScene(12);
				clearKeys();
			}
			else {
				if (isPressed(262144)) {
					soundOn = false;
					scrollOffset = 0;
					queueSong(0);
					setScene(12);
					clearKeys();
				}
			}
		}
	}

	/**
	 * scrollOffset 100 starts the band 200 px tall; drawMusicPrompt closes it by 14 px per frame
	 * down to 16, then 2, then snaps to 14, the 28-px band of the prompt.
	 */
	private void initMusicPrompt() {
		scrollOffset = 100;
		bgChoice = (byte) randomRange(0, 3);
		pickDirection();
	}

	private void drawMusicPrompt(Graphics g) {
		DrawUtil.resetClip(g);
		drawScrollingTiles(g, bgChoice);
		drawBand(g, bgChoice, 80 - scrollOffset, scrollOffset << 1);
		if (scrollOffset > 14) {
			scrollOffset -= 14;
		}
		else if (scrollOffset < 14) {
			scrollOffset = 14;
		}
		else {
			drawText(g, musicPromptText, 64, 73, Graphics.HCENTER | Graphics.TOP);
			drawSoftKeys(g, 0, 1);
		}
	}

	/**
	 * scrollOffset 42 is a fixed layout here: the header sits at y 35, the lines at 52, 66, 80 and
	 * 94, and the hint at 111.
	 */
	private void openIntroPage() {
		scrollOffset = 42;
		introPageIndex = 0;
		bgChoice = (byte) randomRange(0, 3);
		introLinesShown = introText(0);
		pickDirection();
	}

	private void drawIntroMenu(Graphics g) {
		DrawUtil.resetClip(g);
		drawScrollingTiles(g, bgChoice);
		g.setFont(smallFont);
		drawText(g,
				"< " + (introPageIndex + 1) + "/" + introPageTotal + " >",
				64, 80 - scrollOffset - 3, Graphics.HCENTER | Graphics.TOP);
		for (byte i = 0; i < introLineCount; i++) {
			drawText(g, introLinesShown[i], 64, 80 - scrollOffset + 14 * (i + 1),
					Graphics.HCENTER | Graphics.TOP);
		}
		drawText(g, nextHintText, 64, 80 + scrollOffset - 14 + 3, Graphics.HCENTER | Graphics.TOP);
		drawSoftKeys(g, -1, 1);
	}

	/**
	 * Code -7 returns to the menu; keys 4 and 6 page with wrap-around, from page 0 back to 8.
	 */
	private void handleIntroInput() {
		if (isPressed(262144)) {
			introLinesShown = null;
			scrollOffset = 0;
			setScene(12);
			clearKeys();
		}
		else {
			if (isPressed(4112)) {
				introPageIndex--;
				if (introPageIndex < 0) {
					introPageIndex = (byte) (introPageTotal - 1);
				}
				introLinesShown = introText(introPageIndex);
			}
			else {
				if (isPressed(8256)) {
					introPageIndex++;
					if (introPageIndex > (introPageTotal - 1)) {
						introPageIndex = 0;
					}
					introLinesShown = introText(introPageIndex);
				}
			}
		}
	}

	/**
	 * Same layout as the intro pages, over the five credit pages.
	 */
	private void openInfoPage() {
		scrollOffset = 42;
		infoPageIndex = 0;
		infoBgChoice = (byte) randomRange(0, 3);
		infoLinesShown = creditText(0);
		pickDirection();
	}

	private void drawInfoPage(Graphics g) {
		DrawUtil.resetClip(g);
		drawScrollingTiles(g, infoBgChoice);
		g.setFont(smallFont);
		drawText(g,
				"< " + (infoPageIndex + 1) + "/" + infoPageTotal + " >", 64,
				80 - scrollOffset - 3, Graphics.HCENTER | Graphics.TOP);
		for (byte i = 0; i < infoLineCount; i++) {
			drawText(g, infoLinesShown[i], 64, 80 - scrollOffset + 14 * (i + 1),
					Graphics.HCENTER | Graphics.TOP);
		}
		drawText(g, nextHintText, 64, 80 + scrollOffset - 14 + 3, Graphics.HCENTER | Graphics.TOP);
		drawSoftKeys(g, -1, 1);
	}

	/**
	 * Paging wraps over pages 0 to 4.
	 */
	private void handleInfoInput() {
		if (isPressed(262144)) {
			infoLinesShown = null;
			scrollOffset = 0;
			setScene(12);
			clearKeys();
		}
		else {
			if (isPressed(4112)) {
				infoPageIndex--;
				if (infoPageIndex < 0) {
					infoPageIndex = (byte) (infoPageTotal - 1);
				}
				infoLinesShown = creditText(infoPageIndex);
			}
			else {
				if (isPressed(8256)) {
					infoPageIndex++;
					if (infoPageIndex > (infoPageTotal - 1)) {
						infoPageIndex = 0;
					}
					infoLinesShown = creditText(infoPageIndex);
				}
			}
		}
	}

	/**
	 * Reads the scene's challenge kind and its texts before level loading; drawChallengeInfo shows
	 * them on the loading card.
	 */
	private void showChallenge() {
		animTimer = 0;
		scrollOffset = 0;
		resultKind = (byte) SpriteTables.sceneInfo[currentScene][0];
		challengeText = challengeName(resultKind);
		unitSuffix = challengeUnit(resultKind);
		unitLabel = challengeLabel(resultKind);
		// The width is estimated at 8 px per character; drawChallengeInfo scrolls the name when it
		// is wider than its 114-px clip.
		challengeTextWidth = challengeText.length() * 8;
	}

	/**
	 * Spreads the level load over frames: the menu images go at animTimer 0, then level images,
	 * objects, enemies and sprites load at 40, 80, 120 and 160, one every two frames. The colour
	 * bar grows 20 px per frame and covers the screen at 140.
	 */
	private void drawLevelLoading(Graphics g) {
		fillScreen(g, lightColor);
		switch (animTimer) {
			case 0 :
				stopSong();
				releaseMenuImages();
				break;
			case 40 :
				loadLevelImages();
				break;
			case 80 :
				ResourceLoader.loadLevelObjects();
				break;
			case 120 :
				ResourceLoader.loadLevelEnemies();
				break;
			case 160 :
				initLevelSprites();
				break;
			default :
				break;
		}
		animTimer += 20;
		fillRectColor(g, 0, 0, animTimer, 160,
				bandColors[currentLevel - 1]);
		drawChallengeInfo(g);
		g.setClip(0, 0, 128, 160);
		// From 200 the finished image blinks with a 15-frame period: animTimer % 300 is at least
		// 140 for 8 of every 15 frames, e.g. shown from 200 to 280 and hidden from 300 to 420.
		if (animTimer >= 200) {
			if (animTimer % 300 >= 140) {
				g.drawImage(loadingDoneImage, 113, 145, Graphics.RIGHT | Graphics.BOTTOM);
			}
		}
		else {
			g.drawImage(loadingImage, 113, 145, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	/**
	 * Any key starts play once loading reaches animTimer 200; earlier presses are lost, since
	 * pressedMask lasts one frame. Kind 0 queues song 2, kind 9 song 3 and the other kinds song 1.
	 */
	private void handleLevelLoadedInput() {
		if (anyPressed() && animTimer >= 200) {
			switch (resultKind) {
				case 0 :
					queueSong(2);
					break;
				case 1 :
				case 2 :
				case 3 :
				case 4 :
				case 5 :
				case 6 :
				case 7 :
				case 8 :
				case 10 :
					queueSong(1);
					break;
				case 9 :
					queueSong(3);
					break;
				default :
					break;
			}
			setScene(3);
			animTimer = 0;
			clearKeys();
		}
	}

	/**
	 * Card for the loading screen: the challenge name; for kinds other than 0, 9 and 10 the three
	 * thresholds from sceneInfo columns 1 to 3 with their marks; for kinds other than 0 and 10 the
	 * points stored for the scene.
	 */
	private static void drawChallengeInfo(Graphics g) {
		DrawUtil.resetClip(g);
		g.setColor(darkColor);
		g.fillRect(0, 148, 128, 2);
		g.fillRect(0, 158, 128, 2);
		g.setColor(lightColor);
		g.fillRect(0, 0, 128, 148);
		// A name wider than the 114-px window scrolls: scrollOffset runs up to w - 114, then jumps
		// to -(w - 114), and the text is drawn at 7 - |scrollOffset|, so it slides left and back.
		// For w 192, x runs from 7 to -71.
		if (challengeTextWidth > 114) {
			scrollOffset++;
			if (scrollOffset > challengeTextWidth - 128 + 4 + 10) {
				scrollOffset = -(challengeTextWidth - 128 + 4 + 10);
			}
		}
		g.setFont(smallFont);
		g.setClip(7, 0, 114, 160);
		drawText(g, challengeText, 7 - Math.abs(scrollOffset), 2, 0);
		if (resultKind != 0 && resultKind != 9 && resultKind != 10) {
			// Rows go from the bottom up: i = 3 draws mark *1 with sceneInfo column 1 at y 64, and
			// i = 1 draws *3 with column 3 at y 24.
			for (int i = 3; i >= 1; i--) {
				g.setClip(7, -18 + 20 * (i + 1) + 2, 19, 17);
				g.drawImage(levelIconSmallImage, -29, -18 + 20 * (i + 1) + 2,
						0);
				drawText(g, "*" + (4 - i), 27, -18 + 20 * (i + 1) + 6, 0);
				DrawUtil.resetClip(g);
				drawText(g,
						Math.abs(SpriteTables.sceneInfo[currentScene][4 - i]) + unitSuffix, 47,
						-18 + 20 * (i + 1) + 3, 0);
			}
		}
		if (resultKind != 0 && resultKind != 10) {
			drawText(g,
					messageTexts[8] + (taskScores[24 + currentScene] + coinScores[24 + currentScene]),
					64, 88, Graphics.HCENTER | Graphics.TOP);
		}
	}

	private void resetAnimTimer() {
		animTimer = 0;
	}

	/**
	 * animTimer grows 40 per frame: song stop at 0, state reset at 40, level images at 80, loader
	 * data at 120, menu images at 160, and at 280 the return to level select with song 0, eight
	 * frames in all, while a light bar sweeps across.
	 */
	private void drawLevelTeardown(Graphics g) {
		fillScreen(g, levelColors[currentLevel - 1]);
		fillRectColor(g, 0, 0, animTimer, 160, lightColor);
		drawLevelBackdrop(g);
		switch (animTimer) {
			case 0 :
				stopSong();
				break;
			case 40 :
				resetLevelState();
				break;
			case 80 :
				releaseLevelImages();
				break;
			case 120 :
				ResourceLoader.unloadAll();
				break;
			case 160 :
				reloadMenuImages();
				break;
			case 280 :
				queueSong(0);
				setScene(1);
				animTimer = 0;
				break;
			default :
				break;
		}
		animTimer += 40;
	}

	/**
	 * Drawn once per tutorial page; these calls also step the sky, HUD counters and gameTick, so
	 * the snapshot is taken a single time and later frames only blit it.
	 */
	private void createOffscreen() {
		if (offscreenImage != null) {
			return;
		}
		offscreenImage = Image.createImage(128, 160);
		offscreenGraphics = offscreenImage.getGraphics();
		offscreenGraphics.setColor(0);
		offscreenGraphics.fillRect(0, 0, 128, 160);
		drawSkyLayers(offscreenGraphics, scrollDelta);
		drawSprites(offscreenGraphics);
		drawGameplay(offscreenGraphics);
		clampCamera();
	}

	/**
	 * Dropping both references lets the 128 by 160 image be collected before play resumes.
	 */
	private void releaseOffscreen() {
		offscreenGraphics = null;
		offscreenImage = null;
		System.gc();
	}

	/**
	 * Freezes scrolling, loads the page text and poses the scene before the snapshot: page 6 puts
	 * the player low at y 125 with enemySprites[1] attached, page 9 high at y 55 with
	 * enemySprites[0]. State 8 returns to state 0 after its animation once play resumes.
	 */
	private void enterTutorial() {
		savedScroll = scrollDelta;
		scrollDelta = 0;
		inTutorial = true;
		tutorialLines = tutorialText(tutorialStage);
		tutorialLineTotal = tutorialLines.length;
		player.setX(90);
		if (tutorialStage == 6) {
			player.setY(125);
			tutorialScroll = 30;
			enemySprites[1].attachTo(player, -15);
		}
		else if (tutorialStage == 9) {
			player.setY(55);
			tutorialScroll = 30;
			enemySprites[0].attachTo(player, -15);
		}
		else {
			tutorialScroll = 30;
		}
		scrollOffset = 0;
		bubbleSprite.visible = true;
		bubbleSprite.setState((byte) 1);
		createOffscreen();
		player.setState((byte) 8);
	}

	/**
	 * Must run before setScene(3): it restores the saved scroll and moves on to the next page.
	 */
	private void exitTutorial() {
		releaseOffscreen();
		tutorialLines = null;
		scrollDelta = savedScroll;
		scrollOffset = 0;
		tutorialStage++;
		bubbleSprite.visible = false;
		inTutorial = false;
	}

	private void drawTutorial(Graphics g) {
		g.drawImage(offscreenImage, 0, 0, 0);
		drawTutorialPanel(g);
	}

	/**
	 * Input waits until the panel has slid in (scrollOffset 16). Page 10 closes only with key 4
	 * and then launches fever; other pages close with key 5.
	 */
	private void handleTutorialInput() {
		if (scrollOffset >= 16) {
			if (tutorialStage != 10) {
				if (isPressed(65568)) {
					exitTutorial();
					setScene(3);
				}
			}
			else if (isPressed(4112)) {
				exitTutorial();
				setScene(3);
				triggerEvent((byte) -7);
			}
		}
	}

	private void drawPlayField(Graphics g) {
		// Boss scenes do not scroll the level: the sky uses bossSkySpeed as its speed, and
		// updateBossScene replaces drawEnemies.
		if (currentScene != 11 && currentScene != 23) {
			clampCamera();
			drawSkyLayers(g, scrollDelta);
			drawSprites(g);
		}
		else {
			drawSkyLayers(g, bossSkySpeed);
			drawBossSprites(g);
		}
		drawGameplay(g);
		// updatePlayer runs after drawing and may switch scene; the enemy step below still runs
		// for this frame.
		updatePlayer();
		if (currentScene != 11 && currentScene != 23) {
			drawEnemies(g);
		}
		else {
			updateBossScene();
		}
	}

	/**
	 * Draws the HUD over the play field and advances the per-frame timers: fever bar, face, lives,
	 * progress or boss bar, effects, counters, gameTick, item expiry and the clear flash.
	 */
	private void drawGameplay(Graphics g) {
		int i;
		if (!inTutorial) {
			drawSoftKeys(g, 0, -1);
		}
		g.setClip(0, 0, 128, 160);
		// The bar is feverDisplay + 4 px wide and loses green as it fills: at 60 it is 64 px wide
		// with green 250 - 240 = 10.
		g.setColor(250, 250 - (feverDisplay << 2), 0);
		g.fillRoundRect(20, 5, (feverDisplay + 4), 20, 13, 13);
		if (feverDisplay > feverGauge) {
			feverDisplay--;
		}
		else {
			if (feverDisplay < feverGauge) {
				feverDisplay += 2;
			}
		}
		// The face is left alone in state 1 or while the player is in fever; otherwise it shows 2
		// when full and 0 below 40, keeping its state from 40 to 59.
		if (!hudSprites[0].isState((byte) 1)
				&& !player.isState((byte) 6)) {
			if (feverGauge == 60
					&& !hudSprites[0].isState((byte) 2)) {
				hudSprites[0].setState((byte) 2);
			}
			else {
				if (feverGauge < 40
						&& !hudSprites[0].isState((byte) 0)) {
					hudSprites[0].setState((byte) 0);
				}
			}
		}
		hudSprites[0].setX(0);
		hudSprites[0].setY(0);
		hudSprites[0].draw(g);
		hudSprites[0].move();
		// Life icons sit 16 px apart from x 37, in slots 2 to 4.
		for (i = 0; i < lifeCount; i++) {
			hudSprites[i + 2].setX(37 + i * 16);
			hudSprites[i + 2].setY(11);
			hudSprites[i + 2].draw(g);
		}
		// For a pendingLifeChange of -1, the last icon finishes its animation before lifeCount
		// drops; on the last life the fall (event -3) starts instead. For +1, the gained icon is
		// shown in the next slot and counted once animated; at 3 lives it is dropped.
		if (pendingLifeChange < 0) {
			if (lifeCount > 1) {
				if (hudSprites[lifeCount + 1].isAnimDone(2)) {
					hudSprites[lifeCount + 1].visible = false;
					lifeCount += pendingLifeChange;
					pendingLifeChange = 0;
				}
			}
			else {
				hudSprites[lifeCount + 1].visible = false;
				triggerEvent((byte) -3);
				pendingLifeChange = 0;
			}
		}
		else if (pendingLifeChange > 0) {
			if (lifeCount < 3) {
				hudSprites[lifeCount + 2].setX(48 + (lifeCount * 22));
				hudSprites[lifeCount + 2].setY(19);
				hudSprites[lifeCount + 2].visible = true;
				hudSprites[lifeCount + 2].draw(g);
				if (hudSprites[lifeCount + 2].isAnimDone(2)) {
					lifeCount += pendingLifeChange;
					pendingLifeChange = 0;
				}
			}
			else {
				pendingLifeChange = 0;
			}
		}
		if (currentScene != 11 && currentScene != 23) {
			g.setClip(23, 145, 82, 12);
			g.drawImage(progressBarImage, 23, 145, 0);
			// cameraX counts down from levelWidth - 128 to 0, so i runs from 80 to 0. With
			// levelWidth 2880 and cameraX 1376, i is 40. The second strip is drawn right of i,
			// and the cursor sits 10 px left of that point.
			i = (80 * cameraX) / (levelWidth - 128);
			g.setClip(23 + i, 145, 82 - i, 12);
			g.drawImage(progressBarImage, 23, 133, 0);
			g.setClip(0, 0, 128, 160);
			g.drawImage(cursorImage, 23 + i - 10, 141, 0);
		}
		else {
			// The filled strip is clipped to bossLifeDisplay px from x 24; the value climbs 4 and
			// falls 2 px per frame toward remainingHealth, so a new boss bar fills from 0 to 80 in
			// 20 frames.
			g.setClip(22, 142, 84, 10);
			g.drawImage(bossLifeImage, 22, 136, 0);
			g.setClip(24, 144, bossLifeDisplay, 6);
			g.drawImage(bossLifeImage, -58 + bossLifeDisplay, 144, 0);
			g.setClip(0, 0, 128, 160);
			g.drawImage(bossTransImage, 12, 136, 0);
			if (bossLifeDisplay > remainingHealth) {
				bossLifeDisplay -= 2;
			}
			else {
				if (bossLifeDisplay < remainingHealth) {
					bossLifeDisplay += 4;
				}
			}
		}
		effectSprite.draw(g);
		effectSprite.animate(1);
		// The tap window lasts toTicks(2) = 32 frames; in the tutorial scene the timer does not
		// run, so the window stays open.
		if (bubbleTimer > -1) {
			bubbleSprite.draw(g);
			bubbleSprite.move();
			if (currentScene != 0) {
				bubbleTimer++;
			}
			if (bubbleTimer >= toTicks(2)) {
				bubbleTimer = -1;
			}
		}
		// The pickup icon moves a quarter of the way to (20, 20) each frame, plus the scroll, and
		// hides once within 5 px of x 20.
		if (hudSprites[1].visible) {
			hudSprites[1].draw(g);
			hudSprites[1].placeAt(hudSprites[1], ((20 - hudSprites[1].getX()) >> 2)
					+ scrollDelta, (20 - hudSprites[1].getY()) >> 2);
			if (hudSprites[1].getX() - 20 < 5) {
				hudSprites[1].visible = false;
			}
		}
		drawCounters(g, resultKind);
		// Time is not counted during the entry and exit runs (state 11).
		if (!player.isState((byte) 11)) {
			gameTick++;
		}
		// An item effect (activeEvent 1..5) lasts toTicks(5) = 80 ticks, and from 64 ticks its
		// icon blinks. On expiry, event 0 restores normal limits. If the player is held by an
		// enemy (4, 5, 12, 13), the effect is just cleared.
		if (activeEvent > 0) {
			itemIconSprite.placeAt(player, -10, -10);
			if (gameTick - lastActionTick > toTicks(5)) {
				if (player.isState((byte) 4)
						|| player.isState((byte) 5)
						|| player.isState((byte) 12)
						|| player.isState((byte) 13)) {
					activeEvent = 0;
				}
				else {
					triggerEvent((byte) 0);
				}
				itemIconSprite.visible = false;
			}
			else {
				if (gameTick - lastActionTick > toTicks(4)
						&& !player.isState((byte) 4)
						&& !player.isState((byte) 5)) {
					itemIconSprite.visible = !itemIconSprite.visible;
				}
			}
		}
		// The earned picture blinks 6 frames on and 6 off from clearFlash 2 until 55, then
		// clearFlash rests at 1 for the results screen.
		if (clearFlash > 1) {
			if (clearFlash % 12 < 6) {
				g.setClip(0, 0, 128, 160);
				g.drawImage(backdropImages[currentScene], 74, 23, 0);
			}
			clearFlash++;
			if (clearFlash > 55) {
				clearFlash = 1;
			}
		}
	}

	/**
	 * Right-hand counters: coins on top, except in kind 9, where the label and coin count take
	 * that place; kinds 1 to 8 add their label and value below.
	 */
	private static void drawCounters(Graphics g, int panelKind) {
		DrawUtil.resetClip(g);
		if (panelKind != 9) {
			drawText(g, messageTexts[3], 126, 3, Graphics.RIGHT | Graphics.TOP);
			drawText(g, String.valueOf(coinCount), 126, 17, Graphics.RIGHT | Graphics.TOP);
		}
		switch (panelKind) {
			case 1 :
			case 5 :
				drawText(g, unitLabel, 126, 31, Graphics.RIGHT | Graphics.TOP);
				drawText(g, String.valueOf(gameTick / 16), 126, 45, Graphics.RIGHT | Graphics.TOP);
				break;
			case 2 :
				drawText(g, unitLabel, 126, 31, Graphics.RIGHT | Graphics.TOP);
				drawText(g, String.valueOf(lifeCount), 126, 45, Graphics.RIGHT | Graphics.TOP);
				break;
			case 3 :
				drawText(g, unitLabel, 126, 31, Graphics.RIGHT | Graphics.TOP);
				drawText(g, String.valueOf(killCount), 126, 45, Graphics.RIGHT | Graphics.TOP);
				break;
			case 4 :
				drawText(g, unitLabel, 126, 31, Graphics.RIGHT | Graphics.TOP);
				drawText(g, String.valueOf(boxCount), 126, 45, Graphics.RIGHT | Graphics.TOP);
				break;
			case 6 :
				drawText(g, unitLabel, 126, 31, Graphics.RIGHT | Graphics.TOP);
				drawText(g, String.valueOf(girlCount), 126, 45, Graphics.RIGHT | Graphics.TOP);
				break;
			case 7 :
				drawText(g, unitLabel, 126, 31, Graphics.RIGHT | Graphics.TOP);
				drawText(g, String.valueOf(shellCount), 126, 45, Graphics.RIGHT | Graphics.TOP);
				break;
			case 8 :
				drawText(g, unitLabel, 126, 31, Graphics.RIGHT | Graphics.TOP);
				drawText(g, String.valueOf(boyCount), 126, 45, Graphics.RIGHT | Graphics.TOP);
				break;
			case 9 :
				drawText(g, unitLabel, 126, 3, Graphics.RIGHT | Graphics.TOP);
				drawText(g, String.valueOf(coinCount), 126, 17, Graphics.RIGHT | Graphics.TOP);
				break;
			default :
				break;
		}
		// Each frame shownKillCount gains one toward killCount and restarts the 20-frame pop;
		// frames 20 to 18 draw large digits and 17 to 1 small ones.
		if (shownKillCount < killCount) {
			popFrames = 20;
			shownKillCount++;
		}
		if (popFrames > 17) {
			popFrames--;
			drawDigits(g, shownKillCount, 64, 67, 2, 0);
			DrawUtil.resetClip(g);
			g.drawImage(hitImage, 69, 65, 0);
		}
		else if (popFrames > 0) {
			popFrames--;
			drawDigits(g, shownKillCount, 59, 70, 0, 0);
			DrawUtil.resetClip(g);
			g.drawImage(hitImage, 69, 65, 0);
		}
	}

	/**
	 * Draw order: while the player is in states 1, 4, 5, 12 or 13, enemies go under the player,
	 * otherwise over it.
	 */
	private void drawSprites(Graphics g) {
		int i;
		if (player.isState((byte) 1)
				|| player.isState((byte) 5)
				|| player.isState((byte) 4)
				|| player.isState((byte) 12)
				|| player.isState((byte) 13)) {
			for (i = 0; i < enemyTotal; i++) {
				enemySprites[i].draw(g);
			}
			companionSprite.draw(g);
			player.draw(g);
		}
		else {
			companionSprite.draw(g);
			player.draw(g);
			for (i = 0; i < enemyTotal; i++) {
				enemySprites[i].draw(g);
			}
		}
		itemIconSprite.draw(g);
	}

	private void updatePlayer() {
		// Leaving past x -10 ends the scene and opens the result flow. Reaching cameraX 0 starts
		// the exit run once, since state 11 blocks a repeat.
		if (player.getX() < -10) {
			advanceLevel();
			setScene(10);
			return;
		}
		else {
			if (cameraX == 0
					&& !player.isState((byte) 11)) {
				triggerEvent((byte) -4);
				return;
			}
		}
		// Per-state step. Swimming states 0 and 8 pull velY toward limitHigh with limitHighMove
		// and keep y within 55 to 125, while handlePlayInput pulls the other way when key 5 is
		// held. Animation states wait with isAnimDone and then move on.
		switch (player.state) {
			case 0 :
				player.move();
				if (player.getY() < 125) {
					if (player.velY < limitHigh) {
						player.accelY = limitHighMove;
					}
					else {
						if (player.velY > limitHigh) {
							player.accelY = 0;
							player.velY = limitHigh;
						}
					}
				}
				else {
					if (player.getY() > 125) {
						player.setY(125);
						player.stopY();
					}
				}
				if (player.getY() < 55) {
					player.setY(55);
					player.stopY();
				}
				break;
			case 1 :
				if (player.isAnimDone(1)) {
					player.setState((byte) 7);
				}
				break;
			case 2 :
				player.move();
				break;
			case 3 :
				if (player.getY() > 160) { // fell below the screen
					resetAnimTimer();
					setScene(6);
				}
				break;
			case 4 :
				if (player.isAnimDone(1)) {
					player.setState((byte) 12);
				}
				break;
			case 5 :
				if (player.isAnimDone(1)) {
					player.setState((byte) 13);
				}
				break;
			case 6 :
				// Fever: the companion moves with the player, and the gauge drains 1 per frame, so
				// a full 60 lasts 60 frames, about 3.75 s, before event -8 ends it.
				player.move();
				companionSprite.move();
				if (player.getY() < 125) {
					if (player.velY < limitHigh) {
						player.accelY = limitHighMove;
						companionSprite.accelY = limitHighMove;
					}
					else {
						if (player.velY > limitHigh) {
							player.accelY = 0;
							player.velY = limitHigh;
							companionSprite.accelY = 0;
							companionSprite.velY = limitHigh;
						}
					}
				}
				else {
					if (player.getY() > 125) {
						player.setY(125);
						player.stopY();
						companionSprite.setY(125);
						companionSprite.stopY();
					}
				}
				if (player.getY() < 55) {
					player.setY(55);
					player.stopY();
					companionSprite.setY(55);
					companionSprite.stopY();
				}
				companionSprite.placeAt(player, 0, 0);
				if (feverGauge > 0) {
					feverGauge--;
					if (feverGauge == 0) {
						triggerEvent((byte) -8);
					}
				}
				break;
			case 7 :
			// States 7 and 10 end with event -6, which puts the player back at x 90 in state 8.
			case 10 :
				if (player.isAnimDone(1)) {
					triggerEvent((byte) -6);
				}
				break;
			case 8 :
				if (player.isAnimDone(2)) {
					player.setState((byte) 0);
					if (activeEvent == -6) {
						activeEvent = 0;
					}
				}
				if (player.getY() < 125) {
					if (player.velY < limitHigh) {
						player.accelY = limitHighMove;
					}
					else {
						if (player.velY > limitHigh) {
							player.accelY = 0;
							player.velY = limitHigh;
						}
					}
				}
				else {
					if (player.getY() > 125) {
						player.setY(125);
						player.stopY();
					}
				}
				if (player.getY() < 55) {
					player.setY(55);
					player.stopY();
				}
				break;
			// The fever launch animation leads to event -1, fever itself.
			case 9 :
				if (player.isAnimDone(1)) {
					triggerEvent((byte) -1);
				}
				break;
			// Entry run: from x 152 at -400, 4 px per frame, the player reaches x 90 after about
			// 16 frames and event 0 starts normal play. The exit run keeps moving left until x <
			// -10 ends the scene.
			case 11 :
				player.move();
				switch (activeEvent) {
					case -5 :
						if (player.getX() <= 90) {
							triggerEvent((byte) 0);
							player.setState((byte) 0);
						}
						break;
					default :
						break;
				}
				break;
			case 12 :
				player.move();
				break;
			case 13 :
				player.move();
				break;
			default :
				break;
		}
	}

	/**
	 * Per-frame logic for normal scenes, by sprite kind and state. Most kinds treat a touch with
	 * the fever companion as a kill and a touch with the player as a hit, catch or pickup.
	 */
	private void drawEnemies(Graphics g) {
		for (int k = 0; k < enemyTotal; k++) {
			switch (enemySprites[k].kind) {
				case 3 :
					switch (enemySprites[k].state) {
						case 0 :
							enemySprites[k].move();
							// A magnetic coin or box is drawn in while fever is on, and a coin
							// also when it hits the item icon; once attracted it closes a quarter
							// of the gap per frame, aiming 20 px left of the player during fever,
							// plus the player's x speed.
							if ((enemySprites[k].magnetic && companionSprite.visible)
									|| enemySprites[k].hits(itemIconSprite)) {
								enemySprites[k].attracted = true;
							}
							if (enemySprites[k].attracted) {
								enemySprites[k].placeAt(enemySprites[k],
										((player.getX()
												- (companionSprite.visible ? 20 : 0)
												- enemySprites[k].getX()) >> 2)
												+ player.velX / 100,
										(player.getY() - enemySprites[k].getY()) >> 2);
							}
							if (enemySprites[k].hits(player)) {
								// A collected coin pops up from 10 px above the player, with velY
								// -1200 against accelY 400 in state 1.
								enemySprites[k].setState((byte) 1);
								enemySprites[k].velY = -1200;
								enemySprites[k].setY(player.getY() - 10);
								coinCount++;
							}
							break;
						case 1 :
							enemySprites[k].animate(2);
							enemySprites[k].setY(player.getY() - 10
									+ enemySprites[k].velY / 100);
							enemySprites[k].accelY = 400;
							enemySprites[k].velX = player.velX;
							break;
						case 2 :
							enemySprites[k].move();
							if (enemySprites[k].magnetic && companionSprite.visible) {
								enemySprites[k].attracted = true;
							}
							if (enemySprites[k].attracted) {
								enemySprites[k].placeAt(enemySprites[k],
										((player.getX()
												- (companionSprite.visible ? 20 : 0)
												- enemySprites[k].getX()) >> 2)
												+ player.velX / 100,
										(player.getY() - enemySprites[k].getY()) >> 2);
							}
							if (enemySprites[k].hits(player)) {
								enemySprites[k].setState((byte) 3);
								boxCount++;
							}
							break;
						case 3 :
							enemySprites[k].animate(2);
							break;
						default :
							break;
					}
					break;
				// Item pickups: states 0 to 4 apply events 1 to 5 unless the player is in fever or
				// a run, and the companion consumes them without effect. State 5 adds 20 fever,
				// capped at 60, so three fill the gauge.
				case 4 :
					enemySprites[k].nextFrame();
					switch (enemySprites[k].state) {
						case 0 :
							if (enemySprites[k].touches(companionSprite)) {
								enemySprites[k].setState((byte) 6);
							}
							else if (enemySprites[k].hits(player)
									&& !player.isState((byte) 6)
									&& !player.isState((byte) 11)) {
								enemySprites[k].setState((byte) 6);
								triggerEvent((byte) 1);
							}
							break;
						case 1 :
							if (enemySprites[k].touches(companionSprite)) {
								enemySprites[k].setState((byte) 6);
							}
							else if (enemySprites[k].hits(player)
									&& !player.isState((byte) 6)
									&& !player.isState((byte) 11)) {
								enemySprites[k].setState((byte) 6);
								triggerEvent((byte) 2);
							}
							break;
						case 2 :
							if (enemySprites[k].touches(companionSprite)) {
								enemySprites[k].setState((byte) 6);
							}
							else if (enemySprites[k].hits(player)
									&& !player.isState((byte) 6)
									&& !player.isState((byte) 11)) {
								enemySprites[k].setState((byte) 6);
								triggerEvent((byte) 3);
							}
							break;
						case 3 :
							if (enemySprites[k].touches(companionSprite)) {
								enemySprites[k].setState((byte) 6);
							}
							else if (enemySprites[k].hits(player)
									&& !player.isState((byte) 6)
									&& !player.isState((byte) 11)) {
								enemySprites[k].setState((byte) 6);
								triggerEvent((byte) 4);
							}
							break;
						case 4 :
							if (enemySprites[k].touches(companionSprite)) {
								enemySprites[k].setState((byte) 6);
							}
							else if (enemySprites[k].hits(player)
									&& !player.isState((byte) 6)
									&& !player.isState((byte) 11)) {
								enemySprites[k].setState((byte) 6);
								triggerEvent((byte) 5);
							}
							break;
						case 5 :
							if (enemySprites[k].hits(player)
									|| enemySprites[k].touches(companionSprite)) {
								enemySprites[k].setState((byte) 6);
								hudSprites[1].visible = true;
								hudSprites[1].frame = 1;
								hudSprites[1].placeAt(player, -10, -10);
								feverGauge += 20;
								if (feverGauge > 60) {
									feverGauge = 60;
								}
							}
							break;
						case 6 :
							enemySprites[k].animate(2);
							break;
						default :
							break;
					}
					break;
				// A touch shoves this enemy left at -1600 until x < 30; it then slows to -400
				// until its animation ends, stops, and returns to state 0 once x is past 98.
				case 10 :
					enemySprites[k].move();
					enemySprites[k].nextFrame();
					switch (enemySprites[k].state) {
						case 0 :
							if (enemySprites[k].touches(companionSprite)) {
								killEnemy(enemySprites[k]);
							}
							else if (enemySprites[k].touches(player)) {
								enemySprites[k].setState((byte) 1);
								enemySprites[k].stop();
								enemySprites[k].velX = -1600;
							}
							break;
						case 1 :
							if (enemySprites[k].getX() < 30) {
								enemySprites[k].setState((byte) 2);
								enemySprites[k].velX = -400;
							}
							break;
						case 2 :
							if (enemySprites[k].isAnimDone(1)) {
								enemySprites[k].setState((byte) 3);
								enemySprites[k].velX = 0;
							}
							break;
						case 3 :
							if (enemySprites[k].getX() > 98) {
								enemySprites[k].setState((byte) 0);
							}
							break;
						default :
							break;
					}
					break;
				case 11 :
					switch (enemySprites[k].state) {
						// Catches only when approaching from behind (its x left of the player's),
						// and opens a 2-second window. Five key-5 presses (hitStreak) win a life;
						// timing out just releases. Either way, triggerEvent(activeEvent)
						// reapplies the effect active before the catch.
						case 0 :
							if (enemySprites[k].touches(companionSprite)) {
								killEnemy(enemySprites[k]);
							}
							else if (enemySprites[k].hits(player)
									&& !player.isState((byte) 6)
									&& enemySprites[k].getX() < player.getX()) {
								player.setState((byte) 13);
								player.stop();
								scrollDelta = 0;
								enemySprites[k].stop();
								enemySprites[k].setState((byte) 3);
								enemySprites[k].attachTo(player, -7);
								bubbleTimer = 0;
								hitStreak = 0;
								bubbleSprite.visible = true;
								bubbleSprite.setState((byte) 0);
								bubbleSprite.placeAt(player, 20, -30);
							}
							break;
						case 3 :
							// Adding 1 per frame keeps gameTick - lastActionTick constant, pausing
							// the item timer while the player is held.
							lastActionTick++;
							enemySprites[k].move();
							if (hitStreak >= 5) {
								enemySprites[k].setState((byte) 1);
								triggerEvent(activeEvent);
								hudSprites[1].visible = true;
								hudSprites[1].frame = 2;
								hudSprites[1].placeAt(player, -10, -10);
								pendingLifeChange = 1;
								hitStreak = 0;
								bubbleTimer = -1;
								bubbleSprite.visible = false;
								shellCount++;
							}
							else if (bubbleTimer == -1) {
								enemySprites[k].setState((byte) 2);
								triggerEvent(activeEvent);
								hitStreak = 0;
								bubbleTimer = -1;
								bubbleSprite.visible = false;
							}
							break;
						// This variant holds the player without a tap window: it stays attached
						// for 3 animation cycles (state 7), then 2 more in state 6, and then costs
						// a life through event -2.
						case 4 :
							if (enemySprites[k].touches(companionSprite)) {
								killEnemy(enemySprites[k]);
							}
							else if (enemySprites[k].touches(player)
									&& enemySprites[k].getX() < player.getX()) {
								player.setState((byte) 13);
								player.stop();
								scrollDelta = 0;
								enemySprites[k].stop();
								enemySprites[k].setState((byte) 7);
								enemySprites[k].attachTo(player, -7);
							}
							break;
						case 5 :
							enemySprites[k].move();
							break;
						case 6 :
							if (enemySprites[k].isAnimDone(2)) {
								enemySprites[k].setState((byte) 5);
								triggerEvent((byte) -2);
								effectSprite.visible = true;
								effectSprite.setX(player.getX());
								effectSprite.setY(player.getY());
							}
							break;
						case 7 :
							lastActionTick++;
							if (enemySprites[k].isAnimDone(3)) {
								enemySprites[k].setState((byte) 6);
							}
							break;
						default :
							break;
					}
					break;
				// Announced by a warning at the left edge, drawn 3 of every 5 ticks while between
				// x -100 and -20; a touch stops the player in state 2, and after 6 animation
				// cycles the enemy leaves right at 1600 and event -2 costs a life.
				case 12 :
					switch (enemySprites[k].state) {
						case 0 :
							enemySprites[k].move();
							if (enemySprites[k].getX() > -100
									&& enemySprites[k].getX() < -20
									&& enemySprites[k].accelY == 0
									&& gameTick % 5 < 3) {
								g.setClip(0, 0, 128, 160);
								g.drawImage(warningImage, 0,
										enemySprites[k].getY() - 6, 0);
							}
							if (enemySprites[k].touches(companionSprite)) {
								killEnemy(enemySprites[k]);
							}
							else if (enemySprites[k].touches(player)) {
								player.setState((byte) 2);
								player.stop();
								scrollDelta = 0;
								enemySprites[k].stop();
								enemySprites[k].setState((byte) 1);
								itemIconSprite.visible = false;
							}
							break;
						case 1 :
							if (enemySprites[k].isAnimDone(6)) {
								enemySprites[k].setState((byte) 0);
								enemySprites[k].stop();
								enemySprites[k].velX = 1600;
								triggerEvent((byte) -2);
							}
							break;
						default :
							break;
					}
					break;
				// Touching the player costs a life and sends this enemy away flipped at 800.
				case 13 :
					enemySprites[k].nextFrame();
					switch (enemySprites[k].state) {
						case 0 :
						case 1 :
						case 2 :
							enemySprites[k].move();
							if (enemySprites[k].touches(companionSprite)) {
								killEnemy(enemySprites[k]);
							}
							else if (enemySprites[k].touches(player)) {
								triggerEvent((byte) -2);
								enemySprites[k].flip();
								enemySprites[k].stop();
								enemySprites[k].velX = 800;
								effectSprite.visible = true;
								effectSprite.setX(player.getX());
								effectSprite.setY(player.getY());
							}
							break;
						default :
							break;
					}
					break;
				// Catches the player from behind without a tap window and counts in boyCount;
				// after 4 and then 2 animation cycles it lets go, moves off at 800 and costs a
				// life.
				case 14 :
					switch (enemySprites[k].state) {
						case 0 :
							enemySprites[k].move();
							if (enemySprites[k].touches(companionSprite)) {
								killEnemy(enemySprites[k]);
							}
							else if (enemySprites[k].touches(player)
									&& enemySprites[k].getX() < player.getX()) {
								player.setState((byte) 12);
								player.stop();
								scrollDelta = 0;
								enemySprites[k].stopX();
								enemySprites[k].setState((byte) 1);
								itemIconSprite.visible = false;
								enemySprites[k].attachTo(player, -7);
								boyCount++;
							}
							break;
						case 1 :
							lastActionTick++;
							if (enemySprites[k].isAnimDone(4)) {
								enemySprites[k].setState((byte) 2);
								// accelY 1 marks the sprite that earns the scene picture; it is
								// cleared so the picture is earned once, and only while the
								// scene's flag is still 0.
								if (sceneClearFlags[currentScene] == 0
										&& enemySprites[k].accelY == 1) {
									clearFlash = 2;
									enemySprites[k].accelY = 0;
								}
							}
							break;
						case 2 :
							if (enemySprites[k].isAnimDone(2)) {
								enemySprites[k].setState((byte) 0);
								enemySprites[k].velX = 800;
								triggerEvent((byte) -2);
								effectSprite.visible = true;
								effectSprite.setX(player.getX());
								effectSprite.setY(player.getY());
							}
							break;
						default :
							break;
					}
					break;
				case 15 :
					switch (enemySprites[k].state) {
						case 0 :
							enemySprites[k].move();
							if (enemySprites[k].touches(companionSprite)) {
								killEnemy(enemySprites[k]);
							}
							else if (enemySprites[k].hits(player)
									&& !player.isState((byte) 6)
									&& enemySprites[k].getX() < player.getX()) {
								player.setState((byte) 12);
								player.stop();
								scrollDelta = 0;
								enemySprites[k].stopX();
								enemySprites[k].setState((byte) 1);
								itemIconSprite.visible = false;
								enemySprites[k].attachTo(player, -7);
								bubbleTimer = 0;
								hitStreak = 0;
								bubbleSprite.visible = true;
								bubbleSprite.setState((byte) 0);
								bubbleSprite.placeAt(player, 20, 30);
							}
							break;
						case 1 :
							lastActionTick++;
							enemySprites[k].move();
							// Five presses in time fill fever to 60 and count in girlCount.
							if (hitStreak >= 5) {
								enemySprites[k].setState((byte) 2);
								enemySprites[k].stopX();
								enemySprites[k].velX = 800;
								triggerEvent(activeEvent);
								hudSprites[1].visible = true;
								hudSprites[1].frame = 0;
								hudSprites[1].placeAt(player, -10, -10);
								feverGauge = 60;
								hitStreak = 0;
								bubbleTimer = -1;
								bubbleSprite.visible = false;
								if (sceneClearFlags[currentScene] == 0
										&& enemySprites[k].accelY == 1) {
									clearFlash = 2;
									enemySprites[k].accelY = 0;
								}
								girlCount++;
							}
							else if (bubbleTimer == -1) {
								enemySprites[k].setState((byte) 2);
								enemySprites[k].stop();
								enemySprites[k].velX = 800;
								triggerEvent(activeEvent);
								hitStreak = 0;
								bubbleTimer = -1;
								bubbleSprite.visible = false;
							}
							break;
						case 2 :
							enemySprites[k].move();
							break;
						default :
							break;
					}
					break;
				// In the tutorial scene this marker opens the next tutorial page when the swimming
				// player is within 3 px of it, and is moved to x 128; elsewhere it only moves.
				case 16 :
					if (currentScene == 0) {
						if (Math.abs(player.getX() - enemySprites[k].getX()) < 3
								&& player.isState((byte) 0)) {
							clearKeys();
							enemySprites[k].setX(128);
							enterTutorial();
							setScene(7);
						}
					}
					else {
						enemySprites[k].move();
					}
					break;
				// Hidden, it shows a warning at x 114 while between 28 and 138 with accelY 0, and
				// appears at x 143 once between 138 and 153; visible, it hides again between -40
				// and -25 and is set to x 178.
				case 17 :
					switch (enemySprites[k].state) {
						case 0 :
						case 1 :
							enemySprites[k].move();
							if (!enemySprites[k].visible) {
								if (enemySprites[k].accelY == 0
										&& enemySprites[k].getX() > 28
										&& enemySprites[k].getX() < 138
										&& gameTick % 5 < 3) {
									g.setClip(0, 0, 128, 160);
									g.drawImage(warningImage, 114,
											enemySprites[k].getY() - 6, 0);
								}
								if (enemySprites[k].getX() > 138
										&& enemySprites[k].getX() < 153) {
									enemySprites[k].setX(143);
									enemySprites[k].visible = true;
								}
							}
							else {
								if (enemySprites[k].visible
										&& enemySprites[k].getX() > -40
										&& enemySprites[k].getX() < -25) {
									enemySprites[k].visible = false;
									enemySprites[k].setX(178);
								}
								if (enemySprites[k].touches(companionSprite)) {
									killEnemy(enemySprites[k]);
								}
								else if (enemySprites[k].touches(player)) {
									triggerEvent((byte) -2);
									effectSprite.visible = true;
									effectSprite.setX(player.getX());
									effectSprite.setY(player.getY());
								}
							}
							break;
						default :
							break;
					}
					break;
				default :
					break;
			}
		}
	}

	/**
	 * Tosses the enemy up and left with gravity, shows the burst 10 px right of it and counts the
	 * kill.
	 */
	private void killEnemy(Sprite e) {
		e.flip();
		e.velX = -700;
		e.accelX = 0;
		e.velY = -600;
		e.accelY = 200;
		effectSprite.visible = true;
		effectSprite.setX(e.getX() + 10);
		effectSprite.setY(e.getY());
		killCount++;
	}

	/**
	 * Parallax: the backdrop and cloud move 1 + (-scroll >> 2), layer 1 moves -scroll >> 2 and
	 * layer 2 moves -scroll px per frame. At scroll -2 that is 1, 0 and 2 px; at -6 it is 2, 1 and
	 * 6 px.
	 */
	private static void drawSkyLayers(Graphics g, int scroll) {
		g.setClip(0, 0, 128, 160);
		bgWrapX += 1 + (-scroll >> 2);
		if (bgWrapX >= 16) {
			bgWrapX -= 16;
		}
		g.drawImage(bgBuffer, -30 + bgWrapX, 0, 0);
		cloudX += 1 + (-scroll >> 2);
		if (cloudX > -30 && cloudX < 128) {
			g.drawImage(cloudImage, cloudX, cloudY, 0);
		}
		else if (cloudX >= 128) {
			// A cloud leaving at the right returns after a random gap, at x -500 to -30 and a y
			// above the wave row.
			cloudX = randomRange(-500, -30);
			cloudY = randomRange(-5, groundLine - 18);
		}
		bgLayerX1 += -scroll >> 2;
		// Two copies 128 px apart tile each layer, and subtracting 128 on wrap keeps x within 0 to
		// 127.
		g.drawImage(bgTile2, bgLayerX1, bgLayerY1, 0);
		g.drawImage(bgTile2, bgLayerX1 - 128, bgLayerY1, 0);
		if (bgLayerX1 >= 128) {
			bgLayerX1 -= 128;
		}
		g.setClip(0, 0, 128, 160);
		bgLayerX2 += -scroll;
		g.drawImage(bgTile3, bgLayerX2, bgLayerY2, 0);
		g.drawImage(bgTile3, bgLayerX2 - 128, bgLayerY2, 0);
		if (bgLayerX2 >= 128) {
			bgLayerX2 -= 128;
		}
		if (currentScene != 11 && currentScene != 23) {
			g.setClip(0, 0, 128, 160);
			// The first line sits at x 90 when the level starts and scrolls off. The second
			// appears once cameraX ≤ 90 and reaches x 70 at the end.
			if (decorBaseX - cameraX < 128) {
				g.drawImage(finishLineImage, decorBaseX - cameraX,
						groundLine + 10, 0);
			}
			if (90 - cameraX >= 0) {
				g.drawImage(finishLineImage, 70 - cameraX,
						groundLine + 10, 0);
			}
		}
		// Decor moves at full scroll speed and respawns 90 to 900 px off the left edge with a new
		// height and image.
		for (int i = 0; i < 2; i++) {
			decorPositions[i][0] += -scroll;
			if (decorPositions[i][0] > -50 && decorPositions[i][0] < 128) {
				g.drawImage(shanhuImages[decorPositions[i][2]],
						decorPositions[i][0], decorPositions[i][1],
						Graphics.LEFT | Graphics.BOTTOM);
			}
			else if (decorPositions[i][0] >= 128) {
				decorPositions[i][0] = randomRange(-900, -90);
				decorPositions[i][1] = randomRange(bgLayerY2 + 10,
						bgLayerY2 + 20);
				decorPositions[i][2] = randomRange(0, 2);
			}
		}
	}

	/**
	 * Draw order for boss scenes: in scene 11, slots 3 and up in states 0 and 1 go behind the boss
	 * in slot 0 and the rest in front, then slots 1 and 2; scene 23 draws slot 0, then slots 2 to
	 * 9, then slot 1.
	 */
	private void drawBossSprites(Graphics g) {
		companionSprite.draw(g);
		player.draw(g);
		if (currentScene == 11) {
			for (int i = 3; i < enemyTotal; i++) {
				if (enemySprites[i].isState((byte) 0)
						|| enemySprites[i].isState((byte) 1)) {
					enemySprites[i].draw(g);
				}
			}
			enemySprites[0].draw(g);
			for (int i = 3; i < enemyTotal; i++) {
				if (!enemySprites[i].isState((byte) 0)
						&& !enemySprites[i].isState((byte) 1)) {
					enemySprites[i].draw(g);
				}
			}
			enemySprites[1].draw(g);
			enemySprites[2].draw(g);
		}
		else {
			enemySprites[0].draw(g);
			for (int i = 2; i < enemyTotal; i++) {
				enemySprites[i].draw(g);
			}
			enemySprites[1].draw(g);
		}
		itemIconSprite.draw(g);
	}

	private void updateBossScene() {
		int i;
		// Every eventTable[eventPattern][eventStep] ticks one of slots 6 to 9, in turn, enters at
		// x -14 with a random y of 70 to 110 and state 2 or 3; in scene 23, randomRange(0, 10) > 8
		// gives state 5 instead, 2 chances in 11.
		if (gameTick - lastEventTick >= eventTable[eventPattern][eventStep]) {
			eventIndex = eventRotor + 6;
			eventRotor++;
			if (eventRotor >= 4) {
				eventRotor = 0;
			}
			enemySprites[eventIndex].visible = true;
			enemySprites[eventIndex].setX(-14);
			enemySprites[eventIndex].setY(randomRange(70, 110));
			enemySprites[eventIndex].stopX();
			// With bossSkySpeed -2 the speed is +100; with 0 it is -100.
			enemySprites[eventIndex].velX = -bossSkySpeed * 100 - 100;
			enemySprites[eventIndex].setState((byte) randomRange(2, 3));
			if (currentScene == 23 && randomRange(0, 10) > 8) {
				enemySprites[eventIndex].setState((byte) 5);
			}
			// At the end of a row the next one is row 0 while health is above the threshold, else
			// row 1 or 2 at random.
			eventStep++;
			if (eventStep >= eventTable[eventPattern].length) {
				eventStep = 0;
				if (remainingHealth > healthThreshold) {
					eventPattern = 0;
				}
				else {
					eventPattern = randomRange(1, 2);
				}
			}
			lastEventTick = gameTick;
		}
		for (i = 0; i < enemyTotal; i++) {
			switch (enemySprites[i].kind) {
				// Pickups as in normal scenes, for the states the side entries use: 2 and 3 apply
				// events 3 and 4, and 5 adds fever.
				case 4 :
					enemySprites[i].move();
					enemySprites[i].nextFrame();
					switch (enemySprites[i].state) {
						case 2 :
							if (enemySprites[i].touches(companionSprite)) {
								enemySprites[i].setState((byte) 6);
							}
							else if (enemySprites[i].hits(player)
									&& !player.isState((byte) 6)
									&& !player.isState((byte) 11)) {
								enemySprites[i].setState((byte) 6);
								triggerEvent((byte) 3);
							}
							break;
						case 3 :
							if (enemySprites[i].touches(companionSprite)) {
								enemySprites[i].setState((byte) 6);
							}
							else if (enemySprites[i].hits(player)
									&& !player.isState((byte) 6)
									&& !player.isState((byte) 11)) {
								enemySprites[i].setState((byte) 6);
								triggerEvent((byte) 4);
							}
							break;
						case 5 :
							if (enemySprites[i].hits(player)
									|| enemySprites[i].touches(companionSprite)) {
								enemySprites[i].setState((byte) 6);
								hudSprites[1].visible = true;
								hudSprites[1].frame = 1;
								hudSprites[1].placeAt(player, -10, -10);
								feverGauge += 20;
								if (feverGauge > 60) {
									feverGauge = 60;
								}
							}
							break;
						case 6 :
							enemySprites[i].animate(2);
							break;
						default :
							break;
					}
					break;
				case 18 :
					switch (enemySprites[i].state) {
						case 0 :
						case 4 :
							enemySprites[i].move();
							// Slides in 5 px per frame until bossBaseX, then bounces on y between
							// bossMinY and bossMaxY. patternTable rows are [delay, state] pairs:
							// after the delay, a minion from slots 3..5 is launched with velY
							// minionVelY, accelY minionAccelY and the given state. A 0 delay fires
							// on the next tick.
							if (enemySprites[i].getX() < bossBaseX) {
								enemySprites[i].setX(enemySprites[i].getX() + 5);
								if (enemySprites[i].getX() >= bossBaseX) {
									enemySprites[i].velY = bossSpeed;
									lastSpawnTick = gameTick;
								}
							}
							else {
								if (enemySprites[i].getY() >= bossMaxY) {
									enemySprites[i].setY(bossMaxY - 1);
									bossSpeed = -bossSpeed;
									enemySprites[i].velY = bossSpeed;
								}
								else if (enemySprites[i].getY() <= bossMinY) {
									enemySprites[i].setY(bossMinY + 1);
									bossSpeed = -bossSpeed;
									enemySprites[i].velY = bossSpeed;
								}
								if (gameTick - lastSpawnTick >= patternTable[patternRow][patternIndex]) {
									enemySprites[i].setState((byte) 1);
									spawnIndex = spawnRotor + 3;
									spawnRotor++;
									if (spawnRotor >= 3) {
										spawnRotor = 0;
									}
									enemySprites[spawnIndex].visible = true;
									enemySprites[spawnIndex].placeAt(enemySprites[i], 0, 0);
									enemySprites[spawnIndex].velY = minionVelY;
									enemySprites[spawnIndex].accelY = minionAccelY;
									enemySprites[spawnIndex].stopX();
									enemySprites[spawnIndex]
											.setState(patternTable[patternRow][patternIndex + 1]);
									patternIndex += 2;
									if (patternIndex >= patternTable[patternRow].length) {
										patternIndex = 0;
										if (remainingHealth > healthThreshold) {
											patternRow = randomRange(0, 1);
										}
										else {
											patternRow = randomRange(2, 3);
										}
									}
									lastSpawnTick = gameTick;
									enemySprites[i].stopY();
								}
							}
							break;
						// After the 5-cycle launch animation the boss resumes, in state 4 once at
						// or below the threshold.
						case 1 :
							if (enemySprites[i].isAnimDone(5)) {
								if (remainingHealth > healthThreshold) {
									enemySprites[i].setState((byte) 0);
								}
								else {
									enemySprites[i].setState((byte) 4);
								}
								lastSpawnTick = gameTick;
								enemySprites[i].velY = bossSpeed;
							}
							break;
						// Hit recoil: after 8 cycles the boss resumes; with no health left it is
						// thrown up at -1400 and falls with accelY 200 until y 160 starts the exit
						// run.
						case 2 :
							if (remainingHealth > 0) {
								if (enemySprites[i].isAnimDone(8)) {
									if (remainingHealth > healthThreshold) {
										enemySprites[i].setState((byte) 0);
									}
									else {
										enemySprites[i].setState((byte) 4);
									}
									lastSpawnTick = gameTick;
									enemySprites[i].velY = bossSpeed;
								}
							}
							else {
								enemySprites[i].velY = -1400;
								enemySprites[i].accelY = 200;
								enemySprites[i].setState((byte) 3);
							}
							break;
						case 3 :
							enemySprites[i].move();
							if (enemySprites[i].getY() >= 160
									&& !player.isState((byte) 11)) {
								triggerEvent((byte) -4);
							}
							break;
						default :
							break;
					}
					break;
				// Minions home in on the player's y: states 0 and 1 wait for their animation, then
				// store (y - player y) >> 3 and subtract it each frame, for 8 frames in state 2
				// and 2 in state 3. From y 100 with the player at 60 the step is 5, reaching 60
				// after 8 frames.
				case 19 :
					switch (enemySprites[i].state) {
						case 0 :
							if (enemySprites[i].isAnimDone(8)) {
								enemySprites[i].setState((byte) 2);
								enemySprites[i].stopY();
								enemyOffsets[i - 3] = (enemySprites[i].getY()
										- player.getY()) >> 3;
							}
							break;
						case 1 :
							if (enemySprites[i].isAnimDone(4)) {
								enemySprites[i].setState((byte) 3);
								enemySprites[i].stopY();
								enemyOffsets[i - 3] = (enemySprites[i].getY()
										- player.getY()) >> 3;
							}
							break;
						case 2 :
							enemySprites[i].setY(enemySprites[i].getY()
									- enemyOffsets[i - 3]);
							if (enemySprites[i].isAnimDone(8)) {
								enemySprites[i].setState((byte) 4);
								enemySprites[i].stop();
							}
							break;
						case 3 :
							enemySprites[i].setY(enemySprites[i].getY()
									- enemyOffsets[i - 3]);
							if (enemySprites[i].isAnimDone(2)) {
								enemySprites[i].setState((byte) 5);
								enemySprites[i].stop();
							}
							break;
						// A state-4 shot that touches the player is sent back at -shotSpeed in
						// state 6; a state-5 shot costs a life instead.
						case 4 :
							if (enemySprites[i].isAnimDone(2)) {
								enemySprites[i].velX = shotSpeed;
							}
							if (enemySprites[i].touches(player)) {
								effectSprite.visible = true;
								effectSprite.placeAt(enemySprites[i], 0, 0);
								enemySprites[i].setState((byte) 6);
								enemySprites[i].velX = -shotSpeed;
							}
							break;
						case 5 :
							if (enemySprites[i].isAnimDone(2)) {
								enemySprites[i].velX = shotSpeed;
							}
							if (enemySprites[i].touches(player)) {
								enemySprites[2].visible = true;
								enemySprites[2].placeAt(enemySprites[i], 0, 0);
								enemySprites[i].visible = false;
								triggerEvent((byte) -2);
							}
							break;
						// A returned shot hitting the boss removes healthStep 16: from 80, five
						// hits empty it, and after the third, at 32, the later pattern rows apply.
						case 6 :
							enemySprites[i].move();
							if (enemySprites[i].touches(enemySprites[0])) {
								enemySprites[1].visible = true;
								enemySprites[1].placeAt(enemySprites[i], 0, 0);
								enemySprites[i].visible = false;
								enemySprites[0].setState((byte) 2);
								enemySprites[0].stopY();
								remainingHealth -= healthStep;
								patternIndex = 0;
								if (remainingHealth > healthThreshold) {
									patternRow = randomRange(0, 1);
								}
								else {
									patternRow = randomRange(2, 3);
								}
							}
							break;
						default :
							break;
					}
					break;
				// Bursts hide after one animation cycle.
				case 20 :
					if (enemySprites[i].isAnimDone(1)) {
						enemySprites[i].visible = false;
					}
					break;
				// Scene 23 builds the boss in slot 0 and the minions in slots 3 to 5 from the same
				// spawn entry, so this kind holds both: the boss uses states 0 to 3, 10 and 11,
				// the minions 4 to 9.
				case 21 :
					switch (enemySprites[i].state) {
						case 0 :
						case 10 :
							enemySprites[i].move();
							if (enemySprites[i].getX() < bossBaseX) {
								enemySprites[i].setX(enemySprites[i].getX() + 5);
								if (enemySprites[i].getX() >= bossBaseX) {
									enemySprites[i].velY = bossSpeed;
									lastSpawnTick = gameTick;
								}
							}
							else {
								if (enemySprites[i].getY() >= bossMaxY) {
									enemySprites[i].setY(bossMaxY - 1);
									bossSpeed = -bossSpeed;
									enemySprites[i].velY = bossSpeed;
								}
								else if (enemySprites[i].getY() <= bossMinY) {
									enemySprites[i].setY(bossMinY + 1);
									bossSpeed = -bossSpeed;
									enemySprites[i].velY = bossSpeed;
								}
								// A pattern entry of state 4 makes the boss charge (state 3) and
								// hides the slot until it is fired; any other entry sends the boss
								// roaming and places the minion at the player's y and a random x
								// of 44 to 69.
								if (gameTick - lastSpawnTick >= patternTable[patternRow][patternIndex]) {
									spawnIndex = spawnRotor + 3;
									spawnRotor++;
									if (spawnRotor >= 3) {
										spawnRotor = 0;
									}
									enemySprites[spawnIndex]
											.setState(patternTable[patternRow][patternIndex + 1]);
									if (enemySprites[spawnIndex].isState((byte) 4)) {
										enemySprites[i].setState((byte) 3);
										enemySprites[spawnIndex].visible = false;
										enemySprites[spawnIndex].stop();
									}
									else {
										enemySprites[i].setState((byte) 11);
										enemySprites[i].velY = bossSpeed << 3;
										enemySprites[i].velX = bossSwaySpeed;
										enemySprites[spawnIndex].visible = true;
										enemySprites[spawnIndex].stop();
										enemySprites[spawnIndex].setY(player.getY());
										enemySprites[spawnIndex].setX(randomRange(44, 69));
									}
									patternIndex += 2;
									if (patternIndex >= patternTable[patternRow].length) {
										patternIndex = 0;
										if (remainingHealth > healthThreshold) {
											patternRow = 0;
										}
										else {
											patternRow = randomRange(1, 2);
										}
									}
									lastSpawnTick = gameTick;
								}
							}
							break;
						case 1 :
							if (remainingHealth > 0) {
								if (enemySprites[i].isAnimDone(8)) {
									enemySprites[i].setState((byte) 11);
									enemySprites[i].velY = bossSpeed << 3;
									enemySprites[i].velX = bossSwaySpeed;
									patternIndex = 0;
									if (remainingHealth > healthThreshold) {
										patternRow = 0;
									}
									else {
										patternRow = randomRange(1, 2);
									}
									lastSpawnTick = gameTick;
								}
							}
							else {
								enemySprites[i].velY = -1400;
								enemySprites[i].accelY = 200;
								enemySprites[i].setState((byte) 2);
							}
							break;
						case 2 :
							enemySprites[i].move();
							if (enemySprites[i].getY() >= 160
									&& !player.isState((byte) 11)) {
								triggerEvent((byte) -4);
							}
							break;
						// After the charge animation the boss fires the held slot at shotSpeed and
						// sends slot 1 or 2, alternating, in from the left in state 5.
						case 3 :
							if (enemySprites[i].isAnimDone(1)) {
								enemySprites[spawnIndex].visible = true;
								enemySprites[spawnIndex].placeAt(enemySprites[i], 0, 0);
								enemySprites[spawnIndex].velX = shotSpeed;
								if (remainingHealth > healthThreshold) {
									enemySprites[i].setState((byte) 0);
								}
								else {
									enemySprites[i].setState((byte) 10);
								}
								lastSpawnTick = gameTick;
								enemySprites[pairIndex + 1].setState((byte) 5);
								enemySprites[pairIndex + 1].visible = true;
								enemySprites[pairIndex + 1].velX = -bossSkySpeed * 100 - 100;
								enemySprites[pairIndex + 1].setX(-14);
								enemySprites[pairIndex + 1].setY(randomRange(70,
										110));
								pairIndex++;
								if (pairIndex >= 2) {
									pairIndex = 0;
								}
							}
							break;
						// A shot: the companion absorbs it, and on touching the player it removes
						// 20 fever, not below 0.
						case 4 :
							enemySprites[i].move();
							if (enemySprites[i].touches(companionSprite)) {
								enemySprites[i].visible = false;
							}
							else if (enemySprites[i].touches(player)) {
								feverGauge -= 20;
								if (feverGauge < 0) {
									feverGauge = 0;
								}
								enemySprites[i].visible = false;
								effectSprite.visible = true;
								effectSprite.setX(player.getX());
								effectSprite.setY(enemySprites[i].getY());
							}
							break;
						// A placed minion shows for 5 cycles and then 1 more, and is active for 15
						// in state 8: the companion reflects it into state 9, and touching the
						// player costs a life.
						case 5 :
							if (enemySprites[i].isAnimDone(5)) {
								enemySprites[i].setState((byte) 7);
							}
							break;
						case 6 :
							enemySprites[i].animate(1);
							break;
						case 7 :
							if (enemySprites[i].isAnimDone(1)) {
								enemySprites[i].setState((byte) 8);
							}
							break;
						case 8 :
							if (enemySprites[i].isAnimDone(15)) {
								enemySprites[i].setState((byte) 6);
							}
							if (enemySprites[i].hits(companionSprite)) {
								enemySprites[i].setState((byte) 9);
							}
							else if (enemySprites[i].touches(player)) {
								triggerEvent((byte) -2);
								effectSprite.visible = true;
								effectSprite.setX(player.getX());
								effectSprite.setY(enemySprites[i].getY());
							}
							break;
						// A reflected minion touching the boss removes healthStep 4 and puts the
						// boss in state 1; from 80 that takes 20 hits, with the later rows at or
						// below 40.
						case 9 :
							if (enemySprites[i].isAnimDone(10)) {
								enemySprites[i].setState((byte) 6);
							}
							if (enemySprites[i].touches(enemySprites[0])) {
								enemySprites[0].setState((byte) 1);
								enemySprites[0].stop();
								remainingHealth -= healthStep;
								effectSprite.visible = true;
								effectSprite.setX(enemySprites[0].getX());
								effectSprite.setY(enemySprites[i].getY());
							}
							break;
						case 11 :
							// Roaming: y speed is bossSpeed × 8 (800 for 100), bouncing within
							// bossMinY..bossMaxY; x swings within ±10 of bossBaseX at
							// bossSwaySpeed.
							enemySprites[i].move();
							if (enemySprites[i].getY() >= bossMaxY) {
								enemySprites[i].setY(bossMaxY - 1);
								bossSpeed = -bossSpeed;
								enemySprites[i].velY = bossSpeed << 3;
							}
							else if (enemySprites[i].getY() <= bossMinY) {
								enemySprites[i].setY(bossMinY + 1);
								bossSpeed = -bossSpeed;
								enemySprites[i].velY = bossSpeed << 3;
							}
							if (enemySprites[i].getX() >= bossBaseX + 10) {
								enemySprites[i].setX(bossBaseX + 9);
								bossSwaySpeed = -bossSwaySpeed;
								enemySprites[i].velX = bossSwaySpeed;
							}
							else if (enemySprites[i].getX() <= bossBaseX - 10) {
								enemySprites[i].setX(bossBaseX - 9);
								bossSwaySpeed = -bossSwaySpeed;
								enemySprites[i].velX = bossSwaySpeed;
							}
							if (gameTick - lastSpawnTick >= patternTable[patternRow][patternIndex]) {
								spawnIndex = spawnRotor + 3;
								spawnRotor++;
								if (spawnRotor >= 3) {
									spawnRotor = 0;
								}
								enemySprites[spawnIndex]
										.setState(patternTable[patternRow][patternIndex + 1]);
								if (enemySprites[spawnIndex].isState((byte) 4)) {
									enemySprites[0].setState((byte) 3);
									enemySprites[0].stop();
									enemySprites[0].setX(bossBaseX);
									enemySprites[0].velY = bossSpeed;
									enemySprites[spawnIndex].visible = false;
									enemySprites[spawnIndex].stop();
								}
								else {
									enemySprites[0].setState((byte) 11);
									enemySprites[0].velY = bossSpeed << 3;
									enemySprites[0].velX = bossSwaySpeed;
									enemySprites[spawnIndex].visible = true;
									enemySprites[spawnIndex].stop();
									enemySprites[spawnIndex].setY(player.getY()
											+ randomRange(-10, 10));
									enemySprites[spawnIndex].setX(randomRange(44,
											69));
								}
								patternIndex += 2;
								if (patternIndex >= patternTable[patternRow].length) {
									patternIndex = 0;
									if (remainingHealth > healthThreshold) {
										patternRow = 0;
									}
									else {
										patternRow = randomRange(1, 2);
									}
								}
								lastSpawnTick = gameTick;
							}
							break;
						default :
							break;
					}
					break;
				default :
					break;
			}
		}
	}

	private void handlePlayInput() {
		if (isPressed(131072)) { // open the pause menu
			if (currentScene != 11 && currentScene != 23) {
				savedScroll = scrollDelta;
				scrollDelta = 0;
			}
			else {
				savedScroll = bossSkySpeed;
				scrollDelta = 0;
			}
			pauseSelection = 0;
			setScene(5);
		}
		// During a tap window, key 5 counts toward hitStreak and plays the struggle state (13
		// becomes 5, 12 becomes 4), which updatePlayer turns back after the animation; the return
		// skips the swimming input for that frame.
		if (isPressed(65568) && bubbleTimer > -1) {
			if (player.isState((byte) 13)) {
				if (hitStreak < 5) {
					hitStreak++;
				}
				player.setState((byte) 5);
				return;
			}
			else {
				if (player.isState((byte) 12)) {
					if (hitStreak < 5) {
						hitStreak++;
					}
					player.setState((byte) 4);
					return;
				}
			}
		}
		// Holding key 5, or releasing it this frame, pulls velY toward limitLow, and state 0 first
		// gets two extra move calls. In other states only fever responds, moving the companion
		// along with the player.
		if (isHeld(65568) || isReleased(65568)) {
			if (!player.isState((byte) 0)
					&& !player.isState((byte) 8)) {
				if (player.isState((byte) 6)
						&& companionSprite.visible) {
					if (player.velY > limitLow) {
						player.accelY = limitLowMove;
						companionSprite.accelY = limitLowMove;
					}
					else {
						if (player.velY < limitLow) {
							player.accelY = 0;
							player.velY = limitLow;
							companionSprite.accelY = 0;
							companionSprite.velY = limitLow;
						}
					}
				}
			}
			else {
				if (player.isState((byte) 0)) {
					player.move();
					player.move();
				}
				if (player.velY > limitLow) {
					player.accelY = limitLowMove;
				}
				else {
					if (player.velY < limitLow) {
						player.accelY = 0;
						player.velY = limitLow;
					}
				}
			}
		}
		// Key 4 launches fever when the gauge is full; the tutorial scene launches it from its
		// fever page instead.
		if (isPressed(4112) && currentScene != 0) {
			if ((player.isState((byte) 0)
					|| player.isState((byte) 8)) && feverGauge >= 60) {
				triggerEvent((byte) -7);
			}
			clearKeys();
		}
	}

	/**
	 * Sets up the level geometry: the camera starts at the right end, levelWidth - 128, and
	 * scrolls to 0. At 2880 that is 2752 px, 1376 frames at 2 px, about 86 s.
	 */
	private static void initLevelLayout() {
		if (currentScene == 0) { // tutorial
			levelWidth = 2160;
		}
		else if (currentScene != 11 && currentScene != 23) {
			levelWidth = 2880;
		}
		else {
			levelWidth = 160;
		}
		levelHeight = 160;
		cameraX = levelWidth - 128;
		scrollY = 0;
		decorBaseX = cameraX + 90;
		bgWrapX = 0;
		bgLayerX2 = 0;
		cloudX = randomRange(-300, 200);
		bgLayerX1 = 0;
		groundLine = 39;
		cloudY = randomRange(-5, groundLine - 18);
		bgLayerY2 = 126;
		// The height of layer 1 depends on the level.
		switch (currentLevel) {
			case 0 :
			case 1 :
				bgLayerY1 = 86;
				break;
			case 2 :
				bgLayerY1 = 85;
				break;
			case 3 :
				bgLayerY1 = 96;
				break;
			case 4 :
				bgLayerY1 = 94;
				break;
			default :
				break;
		}
		decorPositions = new int[][] {
				{
						randomRange(-600, 200),
						randomRange(bgLayerY2 + 10, bgLayerY2 + 20),
						randomRange(0, 2) }, {
						randomRange(-600, 100),
						randomRange(bgLayerY2 + 10, bgLayerY2 + 20),
						randomRange(0, 2) }, {
						randomRange(-600, 200),
						randomRange(bgLayerY2 + 10, bgLayerY2 + 20),
						randomRange(0, 2) }, };
		// Needs bgWrapX and groundLine set above, since the wave row is drawn at them.
		buildBackdrop();
	}

	/**
	 * Builds only when no buffer exists; 21 tile columns 8 px apart cover the 160-px width, with
	 * the wave row at groundLine.
	 */
	private static void buildBackdrop() {
		if (bgBuffer != null) {
			return;
		}
		bgBuffer = Image.createImage(160, 160);
		bgBufferGraphics = bgBuffer.getGraphics();
		bgBufferGraphics.setColor(0);
		bgBufferGraphics.fillRect(0, 0, 160, 160);
		for (int i = 0; i <= 20; i++) {
			bgBufferGraphics.drawImage(bgTile1, (i << 3), 0, 0);
			bgBufferGraphics.drawImage(hailangTile, (i << 3) + bgWrapX, groundLine,
					0);
		}
	}

	private static void releaseBackdrop() {
		bgBufferGraphics = null;
		bgBuffer = null;
	}

	private void releaseLevelImages() {
		bearImage = null;
		ui1Image = null;
		bgTile1 = null;
		bgTile2 = null;
		bgTile3 = null;
		hailangTile = null;
		cloudImage = null;
		fireImage = null;
		coinImage = null;
		itemImage = null;
		itemSmallImage = null;
		sparkImage = null;
		buttonImage = null;
		progressBarImage = null;
		warningImage = null;
		finishLineImage = null;
		haicaoImage = null;
		popoImage = null;
		// Teardown follows computeResult, which has moved a won scene 11 on to 12, so the images
		// loaded tell a boss scene, not currentScene.
		if (bossLifeImage == null) {
			hitImage = null;
			for (int i = 0; i < shanhuImages.length; i++) {
				shanhuImages[i] = null;
			}
			for (int i = 0; i < enemyImages.length; i++) {
				enemyImages[i] = null;
			}
			cursorImage = null;
		}
		else {
			bossImage = null;
			bossLifeImage = null;
			bossTransImage = null;
			if (bossGrabImage != null) {
				bossImage = null;
				bossLifeImage = null;
				bossTransImage = null;
				explosionImage = null;
				bossGrabImage = null;
			}
		}
		releaseBackdrop();
	}

	/**
	 * File names follow the level number, e.g. m_ds3.png for level 3; level 4 has its own wave and
	 * level 2 its own cloud. The tutorial scene skips four enemy images.
	 */
	private static void loadLevelImages() {
		bearImage = ResourceLoader.loadImage("bear.png");
		ui1Image = ResourceLoader.loadImage("ui1.png");
		bgTile1 = ResourceLoader.loadImage("m_ds" + currentLevel + ".png");
		bgTile2 = ResourceLoader.loadImage("m_yj" + currentLevel + ".png");
		bgTile3 = ResourceLoader.loadImage("m_qj" + currentLevel + ".png");
		hailangTile = ResourceLoader.loadImage("hailang" + (currentLevel == 4 ? 4 : 1) + ".png");
		cloudImage = ResourceLoader.loadImage("yun" + (currentLevel == 2 ? 2 : 1) + ".png");
		fireImage = ResourceLoader.loadImage("fire.png");
		coinImage = ResourceLoader.loadImage("coin.png");
		itemImage = ResourceLoader.loadImage("item.png");
		itemSmallImage = ResourceLoader.loadImage("item_s.png");
		sparkImage = ResourceLoader.loadImage("spark.png");
		buttonImage = ResourceLoader.loadImage("button.png");
		progressBarImage = ResourceLoader.loadImage("jindutiao.png");
		warningImage = ResourceLoader.loadImage("warning.png");
		finishLineImage = ResourceLoader.loadImage("finishline.png");
		haicaoImage = ResourceLoader.loadImage("haicao.png");
		popoImage = ResourceLoader.loadImage("popo.png");
		shanhuImages[0] = ResourceLoader.loadImage("shanhu1.png");
		shanhuImages[1] = ResourceLoader.loadImage("shanhu2.png");
		shanhuImages[2] = ResourceLoader.loadImage("shanhu3.png");
		if (currentScene != 11 && currentScene != 23) {
			hitImage = ResourceLoader.loadImage("hit.png");
			enemyImages[0] = ResourceLoader.loadImage("e_qiguyu.png");
			if (currentScene != 0) {
				enemyImages[1] = ResourceLoader.loadImage("e_dianyu.png");
			}
			enemyImages[2] = ResourceLoader.loadImage("e_beike.png");
			if (currentScene != 0) {
				enemyImages[3] = ResourceLoader.loadImage("e_bazhuayu.png");
			}
			if (currentScene != 0) {
				enemyImages[4] = ResourceLoader.loadImage("e_man.png");
			}
			enemyImages[5] = ResourceLoader.loadImage("e_woman.png");
			if (currentScene != 0) {
				enemyImages[6] = ResourceLoader.loadImage("e_qiguyu_gold.png");
			}
			cursorImage = ResourceLoader.loadImage("cur.png");
		}
		else {
			bossLifeImage = ResourceLoader.loadImage("bosslife.png");
			if (currentScene == 11) {
				bossImage = ResourceLoader.loadImage("boss1.png");
				bossTransImage = ResourceLoader.loadImage("boss1t.png");
				explosionImage = ResourceLoader.loadImage("baozha.png");
				bossGrabImage = ResourceLoader.loadImage("baobazhuayu.png");
			}
			else {
				bossImage = ResourceLoader.loadImage("boss2.png");
				bossTransImage = ResourceLoader.loadImage("boss2t.png");
			}
		}
	}

	/**
	 * Clears all state of the finished level. tutorialStage restarts, so scene 0 replays every
	 * page next time. activeEvent -5 matches the entry run that initLevelSprites starts.
	 */
	private void resetLevelState() {
		cameraX = 0;
		scrollY = 0;
		scrollDelta = 0;
		scrollYDelta = 0;
		levelWidth = 0;
		levelHeight = 0;
		player = null;
		for (int i = 0; i < hudSpriteCount; i++) {
			hudSprites[i] = null;
		}
		companionSprite = null;
		effectSprite = null;
		itemIconSprite = null;
		bubbleSprite = null;
		for (int i = 0; i < enemyTotal; i++) {
			enemySprites[i] = null;
		}
		enemyTotal = 0;
		if (patternTable != null) {
			patternTable = null;
			enemyOffsets = null;
			eventTable = null;
		}
		pendingLifeChange = 0;
		feverGauge = 0;
		feverDisplay = 0;
		activeEvent = -5;
		lastActionTick = 0;
		bubbleTimer = -1;
		hitStreak = 0;
		shownKillCount = 0;
		popFrames = 0;
		clearFlash = -1;
		resultKind = 0;
		resultValue = 0;
		unitSuffix = null;
		unitLabel = null;
		challengeText = null;
		challengeTextWidth = 0;
		tutorialStage = 0;
		gameTick = 0;
		killCount = 0;
		coinCount = 0;
		girlCount = 0;
		boyCount = 0;
		shellCount = 0;
		lifeCount = 3;
		boxCount = 0;
	}

	/**
	 * Builds every sprite for the scene. triggerEvent(-5) runs before the HUD, item and companion
	 * sprites exist; the -5 case uses the player alone, so that order holds only for it.
	 */
	private void initLevelSprites() {
		initLevelLayout();
		player = new Sprite(ResourceLoader.staticObjects[0]);
		player.visible = true;
		triggerEvent((byte) -5);
		hudSprites[0] = new Sprite(ResourceLoader.staticObjects[1]);
		hudSprites[1] = new Sprite(ResourceLoader.staticObjects[2]);
		hudSprites[2] = new Sprite(ResourceLoader.staticObjects[3]);
		hudSprites[3] = new Sprite(ResourceLoader.staticObjects[3]);
		hudSprites[4] = new Sprite(ResourceLoader.staticObjects[3]);
		companionSprite = new Sprite(ResourceLoader.staticObjects[4]);
		itemIconSprite = new Sprite(ResourceLoader.staticObjects[5]);
		effectSprite = new Sprite(ResourceLoader.staticObjects[6]);
		bubbleSprite = new Sprite(ResourceLoader.staticObjects[7]);
		if (currentScene != 11 && currentScene != 23) {
			// Normal scenes create one sprite per entry of ResourceLoader.enemySpawns, in its order.
			enemyTotal = ResourceLoader.enemySpawns.length;
			enemySprites = new Sprite[enemyTotal];
			for (int k = 0; k < enemyTotal; k++) {
				enemySprites[k] = new Sprite(ResourceLoader.enemySpawns[k]);
			}
			return;
		}
		// Both boss scenes start at health 80 and reset all spawn and event counters.
		remainingHealth = 80;
		minionVelY = 300;
		minionAccelY = -30;
		bossLifeDisplay = 0;
		bossSkySpeed = 0;
		lastSpawnTick = 0;
		spawnRotor = 0;
		spawnIndex = 0;
		patternRow = 0;
		patternIndex = 0;
		lastEventTick = 0;
		eventRotor = 0;
		eventIndex = 0;
		eventPattern = 0;
		eventStep = 0;
		if (currentScene == 11) {
			enemyTotal = 10;
			enemySprites = new Sprite[enemyTotal];
			enemySprites[0] = new Sprite(ResourceLoader.enemySpawns[0]);
			enemySprites[1] = new Sprite(ResourceLoader.enemySpawns[2]);
			enemySprites[2] = new Sprite(ResourceLoader.enemySpawns[2]);
			enemySprites[3] = new Sprite(ResourceLoader.enemySpawns[1]);
			enemySprites[4] = new Sprite(ResourceLoader.enemySpawns[1]);
			enemySprites[5] = new Sprite(ResourceLoader.enemySpawns[1]);
			enemySprites[6] = new Sprite(ResourceLoader.enemySpawns[3]);
			enemySprites[7] = new Sprite(ResourceLoader.enemySpawns[3]);
			enemySprites[8] = new Sprite(ResourceLoader.enemySpawns[3]);
			enemySprites[9] = new Sprite(ResourceLoader.enemySpawns[3]);
			// Scene 11 patterns: rows 0 and 1 launch state-1 minions every 48 ticks, ending with
			// state 0; rows 2 and 3, used at or below health 32, follow each 32-tick launch with
			// an immediate one (delay 0).
			patternTable = new byte[][] {
					{ 48, 1, 48, 1, 48, 0 },
					{ 48, 1, 48, 1, 48, 1, 48, 0 },
					{ 32, 1, 0, 1, 32, 1, 0, 1, 32, 0 },
					{ 32, 1, 0, 1, 32, 1, 0, 1, 32, 1, 0, 1, 32, 0 }, };
			eventTable = new short[][] {
					{ 180, },
					{ 180, 20, },
					{ 120, }, };
			healthThreshold = 32;
			healthStep = 16;
			bossBaseX = 40;
			bossMinY = 65;
			bossMaxY = 120;
			bossSwaySpeed = 0;
			bossSpeed = 100;
			shotSpeed = 800;
			enemyOffsets = new int[] { 0, 0, 0 };
			return;
		}
		pairIndex = 0;
		enemyTotal = 10;
		enemySprites = new Sprite[enemyTotal];
		enemySprites[0] = new Sprite(ResourceLoader.enemySpawns[0]);
		enemySprites[1] = new Sprite(ResourceLoader.enemySpawns[1]);
		enemySprites[1].visible = false;
		enemySprites[2] = new Sprite(ResourceLoader.enemySpawns[1]);
		enemySprites[2].visible = false;
		enemySprites[3] = new Sprite(ResourceLoader.enemySpawns[0]);
		enemySprites[3].visible = false;
		enemySprites[4] = new Sprite(ResourceLoader.enemySpawns[0]);
		enemySprites[4].visible = false;
		enemySprites[5] = new Sprite(ResourceLoader.enemySpawns[0]);
		enemySprites[5].visible = false;
		enemySprites[6] = new Sprite(ResourceLoader.enemySpawns[1]);
		enemySprites[7] = new Sprite(ResourceLoader.enemySpawns[1]);
		enemySprites[8] = new Sprite(ResourceLoader.enemySpawns[1]);
		enemySprites[9] = new Sprite(ResourceLoader.enemySpawns[1]);
		// Scene 23 patterns: each row starts with two state-4 entries, charges after 100 and 60
		// ticks, then state-5 minions; row 0 is used above health 40, rows 1 and 2 at or below it.
		patternTable = new byte[][] {
				{ 100, 4, 60, 4, 48, 5, 32, 5 },
				{ 100, 4, 60, 4, 48, 5, 32, 5, 32, 5, 32, 5, 32, 5 },
				{
						100, 4, 60, 4, 48, 5, 15, 5, 60, 5, 15, 5, 60,
						5, 15, 5 }, };
		eventTable = new short[][] {
				{ 180, },
				{ 180, 20, },
				{ 120, }, };
		healthThreshold = 40;
		healthStep = 4;
		bossBaseX = 25;
		bossMinY = 60;
		bossMaxY = 115;
		bossSwaySpeed = 400;
		bossSpeed = 100;
		shotSpeed = 200;
	}

	/**
	 * Converts seconds to frames at 16 per second, the loop rate of run.
	 */
	private static int toTicks(int seconds) {
		return seconds * 16;
	}

	/**
	 * Applies an event and records it in activeEvent. Speeds are in hundredths of a pixel:
	 * scrollDelta takes runSpeed / 100, so -200 scrolls 2 px per frame. In boss scenes the player
	 * is stopped and the speed goes to bossSkySpeed, which drives the sky instead.
	 */
	private void triggerEvent(byte evt) {
		// A held player (states 4, 5, 12, 13) is freed to state 0 first, and lastActionTick then
		// keeps its old value.
		activeEvent = evt;
		if (!player.isState((byte) 4)
				&& !player.isState((byte) 5)
				&& !player.isState((byte) 12)
				&& !player.isState((byte) 13)) {
			lastActionTick = gameTick;
		}
		else {
			player.setState((byte) 0);
		}
		switch (activeEvent) {
			// -8 ends fever: normal limits and speed, companion hidden.
			case -8 :
				player.setState((byte) 10);
				player.stop();
				limitLow = -200;
				limitHigh = 200;
				limitLowMove = -30;
				limitHighMove = 30;
				if (currentScene != 11 && currentScene != 23) {
					runSpeed = -200;
					player.velX = runSpeed;
					scrollDelta = runSpeed / 100;
				}
				else {
					player.stopX();
					bossSkySpeed = -2;
				}
				companionSprite.visible = false;
				break;
			// -7 starts the fever launch animation (state 9), which leads to -1.
			case -7 :
				player.setState((byte) 9);
				player.stop();
				limitLow = -200;
				limitHigh = 200;
				limitLowMove = -30;
				limitHighMove = 30;
				if (currentScene != 11 && currentScene != 23) {
					runSpeed = -200;
					player.velX = runSpeed;
					scrollDelta = runSpeed / 100;
				}
				else {
					player.stopX();
					bossSkySpeed = -2;
				}
				itemIconSprite.visible = false;
				break;
			// -6 puts the player back at x 90 in state 8 with normal limits and speed.
			case -6 :
				player.setState((byte) 8);
				player.setX(90);
				limitLow = -200;
				limitHigh = 200;
				limitLowMove = -30;
				limitHighMove = 30;
				if (currentScene != 11 && currentScene != 23) {
					runSpeed = -200;
					player.velX = runSpeed;
					scrollDelta = runSpeed / 100;
				}
				else {
					player.stopX();
					bossSkySpeed = -2;
				}
				itemIconSprite.visible = false;
				companionSprite.visible = false;
				hudSprites[0].setState((byte) 0);
				break;
			// -5 is the entry run from x 152 at 4 px per frame; scrollDelta is not set here.
			case -5 :
				player.setState((byte) 11);
				player.setX(152);
				player.setY(80);
				runSpeed = -400;
				player.velX = runSpeed;
				break;
			// -4 starts the exit run and stops all scrolling; in fever the player is first moved
			// to x 50.
			case -4 :
				if (player.isState((byte) 6)) {
					player.setX(50);
				}
				player.setState((byte) 11);
				player.stopY();
				runSpeed = -400;
				player.velX = runSpeed;
				scrollDelta = 0;
				bossSkySpeed = 0;
				companionSprite.visible = false;
				itemIconSprite.visible = false;
				break;
			// The life icon has already been hidden by drawGameplay. The player falls until y 160,
			// and updatePlayer then leaves through scene 6 without a result.
			case -3 :
				player.setState((byte) 3);
				player.stop();
				scrollDelta = 0;
				bossSkySpeed = 0;
				player.velY = -1400;
				player.accelY = 200;
				itemIconSprite.visible = false;
				hudSprites[0].setState((byte) 1);
				break;
			// pendingLifeChange -1 makes drawGameplay remove one life once the icon animation ends.
			case -2 :
				player.setState((byte) 1);
				player.stop();
				scrollDelta = 0;
				bossSkySpeed = 0;
				itemIconSprite.visible = false;
				hudSprites[0].setState((byte) 1);
				pendingLifeChange = -1;
				break;
			// -1 is fever: limits of ±600 with accelerations ±70 and a 6-px scroll, or sky speed 6
			// in boss scenes.
			case -1 :
				player.setState((byte) 6);
				player.stop();
				limitLow = -600;
				limitHigh = 600;
				limitLowMove = -70;
				limitHighMove = 70;
				if (currentScene != 11 && currentScene != 23) {
					runSpeed = -600;
					player.velX = runSpeed;
					scrollDelta = runSpeed / 100;
					companionSprite.velX = runSpeed;
				}
				else {
					player.stopX();
					bossSkySpeed = -6;
					companionSprite.velX = 0;
				}
				itemIconSprite.visible = false;
				companionSprite.visible = true;
				companionSprite.stopY();
				companionSprite.placeAt(player, 0, 0);
				break;
			// Items 1 to 5 set the icon frame 0 to 4. Item 1 scrolls 1 px and item 2 4 px per
			// frame; item 3 widens the rising limit to -400 and item 4 the sinking limit to 400;
			// item 5 keeps the normal values.
			case 1 :
				limitLow = -200;
				limitHigh = 200;
				limitLowMove = -30;
				limitHighMove = 30;
				if (currentScene != 11 && currentScene != 23) {
					runSpeed = -100;
					player.velX = runSpeed;
					scrollDelta = runSpeed / 100;
				}
				else {
					player.stopX();
					bossSkySpeed = -1;
				}
				itemIconSprite.visible = true;
				itemIconSprite.stop();
				itemIconSprite.frame = 0;
				itemIconSprite.placeAt(player, -10, -10);
				break;
			case 2 :
				limitLow = -200;
				limitHigh = 200;
				limitLowMove = -30;
				limitHighMove = 30;
				if (currentScene != 11 && currentScene != 23) {
					runSpeed = -400;
					player.velX = runSpeed;
					scrollDelta = runSpeed / 100;
				}
				else {
					player.stopX();
					bossSkySpeed = -4;
				}
				itemIconSprite.visible = true;
				itemIconSprite.stop();
				itemIconSprite.frame = 1;
				itemIconSprite.placeAt(player, -10, -10);
				break;
			case 3 :
				limitLow = -400;
				limitHigh = 200;
				limitLowMove = -40;
				limitHighMove = 25;
				if (currentScene != 11 && currentScene != 23) {
					runSpeed = -200;
					player.velX = runSpeed;
					scrollDelta = runSpeed / 100;
				}
				else {
					player.stopX();
					bossSkySpeed = -2;
				}
				itemIconSprite.visible = true;
				itemIconSprite.stop();
				itemIconSprite.frame = 2;
				itemIconSprite.placeAt(player, -10, -10);
				break;
			case 4 :
				limitLow = -200;
				limitHigh = 400;
				limitLowMove = -25;
				limitHighMove = 40;
				if (currentScene != 11 && currentScene != 23) {
					runSpeed = -200;
					player.velX = runSpeed;
					scrollDelta = runSpeed / 100;
				}
				else {
					player.stopX();
					bossSkySpeed = -2;
				}
				itemIconSprite.visible = true;
				itemIconSprite.stop();
				itemIconSprite.frame = 3;
				itemIconSprite.placeAt(player, -10, -10);
				break;
			case 5 :
				limitLow = -200;
				limitHigh = 200;
				limitLowMove = -30;
				limitHighMove = 30;
				if (currentScene != 11 && currentScene != 23) {
					runSpeed = -200;
					player.velX = runSpeed;
					scrollDelta = runSpeed / 100;
				}
				else {
					player.stopX();
					bossSkySpeed = -2;
				}
				itemIconSprite.visible = true;
				itemIconSprite.stop();
				itemIconSprite.frame = 4;
				itemIconSprite.placeAt(player, -10, -10);
				break;
			default :
				// Event 0 and any other code restore normal play at x 90.
				player.setX(90);
				limitLow = -200;
				limitHigh = 200;
				limitLowMove = -30;
				limitHighMove = 30;
				if (currentScene != 11 && currentScene != 23) {
					runSpeed = -200;
					player.velX = runSpeed;
					scrollDelta = runSpeed / 100;
				}
				else {
					player.stopX();
					bossSkySpeed = -2;
				}
				itemIconSprite.visible = false;
				companionSprite.visible = false;
				hudSprites[0].setState((byte) 0);
				break;
		}
	}

	/**
	 * Moves the camera by scrollDelta only while within 0 to levelWidth - 128 and stops scrolling
	 * at either end; reaching 0 is what updatePlayer takes as the end of the level. A level no
	 * wider than the screen never moves.
	 */
	private static void clampCamera() {
		if (levelWidth > 128) {
			if (scrollDelta != 0 && cameraX >= 0
					&& cameraX <= (levelWidth - 128)) {
				cameraX += scrollDelta;
			}
			if (cameraX < 0) {
				cameraX = 0;
				scrollDelta = 0;
			}
			else {
				if (cameraX > (levelWidth - 128)) {
					cameraX = (levelWidth - 128);
					scrollDelta = 0;
				}
			}
		}
		if (levelHeight > 160) {
			if (scrollYDelta != 0 && scrollY >= 0
					&& scrollY <= (levelHeight - 160)) {
				scrollY += scrollYDelta;
			}
			if (scrollY < 0) {
				scrollY = 0;
				scrollYDelta = 0;
			}
			else {
				if (scrollY > (levelHeight - 128)) {
					scrollY = (levelHeight - 128);
					scrollYDelta = 0;
				}
			}
		}
	}

	/**
	 * Task points follow the highest threshold met, checked from column 3 down: 60, 40 or 20. Coin
	 * points are 2 per 5 coins, so 37 coins give 14. Kind 9 takes the measured value itself as
	 * points.
	 */
	private void computeResult() {
		taskRecordFlash = -1;
		coinRecordFlash = -1;
		taskPoints = 0;
		coinPoints = 0;
		switch (resultKind) {
			case 1 :
			case 2 :
			case 3 :
			case 4 :
			case 5 :
			case 6 :
			case 7 :
			case 8 :
				for (int idx = 3; idx >= 1; idx--) {
					if (resultValue >= SpriteTables.sceneInfo[currentScene][idx]) {
						taskPoints = (short) (idx * 20);
						break;
					}
				}
				coinPoints = (short) ((coinCount / 5) << 1);
				break;
			case 9 :
				taskPoints = (short) resultValue;
				break;
			default :
				break;
		}
		// Only the part above the stored points for the scene counts as gained.
		if (taskScores[24 + currentScene] < taskPoints) {
			taskPointsGained = (short) (taskPoints - taskScores[24 + currentScene]);
		}
		else {
			taskPointsGained = 0;
		}
		if (coinScores[24 + currentScene] < coinPoints) {
			coinPointsGained = (short) (coinPoints - coinScores[24 + currentScene]);
		}
		else {
			coinPointsGained = 0;
		}
		// Saves before currentScene moves on, so the records go to the scene just played.
		saveProgress(sceneRecordName);
		// The lower halves are compared with the raw value and coin count; saveScore writes and
		// updates scoreSum only on a new best.
		saveScore(taskRecordName, taskScores[currentScene],
				(short) resultValue);
		saveScore(coinRecordName, coinScores[currentScene],
				(short) coinCount);
		if (resultKind == 0 && currentScene != 23) {
			currentScene++;
		}
	}

	/**
	 * Creates the progress record on first run, in the 26-byte layout parseSave reads: 24 scene
	 * flags, then the unlocked level, then helpOverlayState. Record store failures are swallowed,
	 * and the static defaults stay in effect.
	 */
	private void loadProgress(String name) {
		try {
			recordStore = RecordStore.openRecordStore(name, true);
			if (recordStore.getNumRecords() < 1) {
				byte[] data = {
						-1, 0, 0, 0, 0,
						-1, -1, 0, 0, 0,
						0, -1, -1, 0, 0,
						0, 0, -1, -1, 0,
						0, 0, 0, -1, 1,
						0 };
				sceneClearFlags = new byte[] {
						-1, 0, 0, 0, 0,
						-1, -1, 0, 0, 0, 0,
						-1, -1, 0, 0, 0, 0,
						-1, -1, 0, 0, 0, 0, -1 };
				recordStore.addRecord(data, 0, data.length);
			}
			else {
				// Record 1 holds the 26 bytes; an empty record leaves the defaults.
				int size = recordStore.getRecordSize(1);
				if (size != 0) {
					byte[] data = recordStore.getRecord(1);
					parseSave(data);
				}
			}
			recordStore.closeRecordStore();
			System.gc();
		}
		catch (Exception e) {
			closeStore(recordStore);
		}
	}

	/**
	 * Writes only when something changed: a scene picture earned (clearFlash > -1), a level beyond
	 * unlockedLevel reached, or the help overlay dismissed (helpOverlayState -1). It opens the store
	 * without creating it, so it relies on loadProgress having made the store and record 1.
	 */
	private void saveProgress(String name) {
		if (clearFlash > -1 || unlockedLevel < currentLevel || helpOverlayState == -1) {
			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore(name, false);
				byte[] data = buildSaveData();
				store.setRecord(1, data, 0, data.length);
				store.closeRecordStore();
			}
			catch (Exception e) {
				closeStore(store);
			}
		}
	}

	/**
	 * Reads the 26-byte layout; a short record stops at the missing byte and leaves the remaining
	 * fields at their old values.
	 */
	private static void parseSave(byte[] data) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			for (int i = 0; i < 24; i++) {
				sceneClearFlags[i] = dis.readByte();
			}
			unlockedLevel = dis.readByte();
			helpOverlayState = dis.readByte();
			dis.close();
			bais.close();
		}
		catch (IOException e) {
		}
	}

	/**
	 * Marks the current scene's picture earned when clearFlash shows one, and records currentLevel
	 * as unlocked when it is higher. The last byte is always 1, and a pending -1 also becomes 1 in
	 * memory.
	 */
	private static byte[] buildSaveData() {
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			if (clearFlash > -1) {
				sceneClearFlags[currentScene] = 1;
			}
			for (int i = 0; i < 24; i++) {
				dos.writeByte(sceneClearFlags[i]);
			}
			if (unlockedLevel < currentLevel) {
				dos.writeByte(currentLevel);
				unlockedLevel = currentLevel;
			}
			else {
				dos.writeByte(unlockedLevel);
			}
			if (helpOverlayState == -1) {
				dos.writeByte(1);
				helpOverlayState = 1;
			}
			else {
				dos.writeByte(1);
			}
		}
		catch (IOException e) {
		}
		return baos.toByteArray();
	}

	/**
	 * On first run writes 48 shorts: the first 24 of the task table are -99, so a first result
	 * above -99, such as a negated time under 99 s, counts as a record; all others are 0. Later
	 * runs read the 48 shorts back. On failure, values read so far stay and the rest are 0.
	 */
	private short[] loadScores(String name) {
		short[] result = new short[48];
		try {
			recordStore = RecordStore.openRecordStore(name, true);
			if (recordStore.getNumRecords() < 1) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				for (int i = 0; i < 48; i++) {
					if (name.equals(taskRecordName) && i < 24) {
						result[i] = -99;
					}
					else {
						result[i] = 0;
					}
					dos.writeShort(result[i]);
				}
				recordStore.addRecord(baos.toByteArray(), 0,
						baos.toByteArray().length);
				dos.close();
				baos.close();
			}
			else {
				recordStore.getRecordSize(1);
				byte[] data = recordStore.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);
				for (int i = 1; i <= 48; i++) {
					result[i - 1] = dis.readShort();
				}
				dis.close();
				bais.close();
			}
			recordStore.closeRecordStore();
		}
		catch (Exception e) {
			closeStore(recordStore);
		}
		return result;
	}

	/**
	 * On a new best, updates both halves for currentScene, adds the gained points to scoreSum,
	 * flags the record for the results screen and rewrites all 48 shorts of record 1.
	 */
	private void saveScore(String name, short oldVal, short newVal) {
		if (newVal > oldVal) {
			if (name.equals(coinRecordName)) {
				coinScores[currentScene] = newVal;
				coinRecordFlash = 0;
				scoreSum += coinPointsGained;
				coinScores[24 + currentScene] = coinPoints;
			}
			else {
				taskScores[currentScene] = newVal;
				taskRecordFlash = 0;
				scoreSum += taskPointsGained;
				taskScores[24 + currentScene] = taskPoints;
			}
			try {
				recordStore = RecordStore.openRecordStore(name, false);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				for (int i = 0; i < 48; i++) {
					if (name.equals(coinRecordName)) {
						dos.writeShort(coinScores[i]);
					}
					else {
						dos.writeShort(taskScores[i]);
					}
				}
				recordStore.setRecord(1, baos.toByteArray(), 0,
						baos.toByteArray().length);
				dos.close();
				baos.close();
				recordStore.closeRecordStore();
			}
			catch (Exception e) {
				closeStore(recordStore);
			}
		}
	}

	/**
	 * Closes a store that a failed read or write left open, such as a write to a full store. A
	 * store that never opened, or is closed already, is left as it is.
	 */
	private static void closeStore(RecordStore store) {
		try {
			store.closeRecordStore();
		}
		catch (Exception e) {
		}
	}

	/**
	 * Inclusive at both ends, with swapped bounds allowed: randomRange(0, 3) takes |r| % 4, giving
	 * 0 to 3.
	 */
	private static int randomRange(int a, int b) {
		if (b == a) {
			return a;
		}
		else {
			if (b < a) {
				int tmp = a;
				a = b;
				b = tmp;
			}
		}
		int r = rng.nextInt();
		if (r < 0) {
			r = -r;
		}
		int span = (b - a) + 1;
		return (r % span) + a;
	}

	// index of the highest set bit, found by binary search
	private static int highestBit(int v) {
		// For 262144 (code -7) it starts at 16, m falls through 16777216, 1048576 and 262144, and
		// +2 gives 18. For 32 (key 5) it starts at 0, and +4 and +1 give 5.
		int bit;
		int m;
		if (v >= 65536) {
			bit = 16;
			m = 16777216;
		}
		else {
			bit = 0;
			m = 256;
		}
		if (v >= m) {
			bit += 8;
			m <<= 4;
		}
		else {
			m >>= 4;
		}
		if (v >= m) {
			bit += 4;
			m <<= 2;
		}
		else {
			m >>= 2;
		}
		if (v >= m) {
			bit += 2;
			m <<= 1;
		}
		else {
			m >>= 1;
		}
		if (v >= m) {
			bit++;
		}
		return bit;
	}

	private static int[] splitRgb(int c) {
		int[] rgb = new int[3];
		rgb[0] = (c & 0xFF0000) >> 16;
		rgb[1] = (c & 0xFF00) >> 8;
		rgb[2] = c & 0xFF;
		return rgb;
	}

	private static int joinRgb(int[] rgb) {
		return (rgb[0] << 16) | (rgb[1] << 8) | rgb[2];
	}

	/**
	 * Averages two colours channel by channel: for channels 200 and 100 it gives 100 + (100 >> 1)
	 * = 150. drawChallengeCard uses it for the middle frame of the arrow fade.
	 */
	private static int blendColor(int k, int b) {
		int[] fgRgb = splitRgb(k);
		int[] bgRgb = splitRgb(b);
		int[] delta = new int[3];
		int[] mixed = new int[3];
		for (int i = 0; i < 3; i++) {
			delta[i] = (fgRgb[i] - bgRgb[i]) >> 1;
			mixed[i] = bgRgb[i] + delta[i];
		}
		return joinRgb(mixed);
	}

	private static void fillScreen(Graphics g, int color) {
		DrawUtil.resetClip(g);
		g.setColor(color);
		g.fillRect(0, 0, 128, 160);
	}

	private static void fillRectColor(Graphics g, int x, int y, int w, int h,
			int color) {
		DrawUtil.resetClip(g);
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	/**
	 * 0 draws the ok image and 1 the back image; any other value draws nothing.
	 */
	private static void drawSoftKeys(Graphics g, int left, int right) {
		DrawUtil.resetClip(g);
		if (left == 0) {
			g.drawImage(okButtonImage, 0, 160, Graphics.LEFT | Graphics.BOTTOM);
		}
		else {
			if (left == 1) {
				g.drawImage(backButtonImage, 0, 160, Graphics.LEFT | Graphics.BOTTOM);
			}
		}
		if (right == 0) {
			g.drawImage(okButtonImage, 128, 160, Graphics.RIGHT | Graphics.BOTTOM);
		}
		else {
			if (right == 1) {
				g.drawImage(backButtonImage, 128, 160, Graphics.RIGHT | Graphics.BOTTOM);
			}
		}
	}

	/**
	 * Draws the level-select card for level index lvIdx: frame and arrows; the scene's banner,
	 * picture, stars and best coins when it can be played, else the lock and the rule that opens
	 * it; then the scene list, scoreSum and the arrow fades.
	 */
	private static void drawChallengeCard(Graphics g, int lvIdx) {
		DrawUtil.resetClip(g);
		g.setColor(darkColor);
		g.fillRect(0, 0, 128, 27);
		g.fillRect(0, 0, 18, 160);
		g.fillRect(0, 138, 128, 22);
		g.setColor(bandColors[lvIdx]);
		g.fillRect(0, 0, 128, 25);
		g.fillRect(0, 0, 16, 160);
		g.fillRect(0, 140, 128, 20);
		g.setColor(darkColor);
		g.fillTriangle(2, 37, 14, 37, 8, 32);
		g.setColor(upArrowColor);
		g.fillTriangle(2, 35, 14, 35, 8, 30);
		g.setColor(darkColor);
		g.fillTriangle(2, 128, 14, 128, 8, 133);
		g.setColor(downArrowColor);
		g.fillTriangle(2, 130, 14, 130, 8, 135);
		if (currentLevel > 1) {
			g.setColor(darkColor);
			g.fillTriangle(22, 4, 22, 25, 10, 14);
			g.setColor(leftArrowColor);
			g.fillTriangle(24, 2, 24, 23, 12, 12);
		}
		if (currentLevel < 4) {
			g.setColor(darkColor);
			g.fillTriangle(106, 4, 106, 25, 118, 14);
			g.setColor(rightArrowColor);
			g.fillTriangle(104, 2, 104, 23, 116, 12);
		}
		g.drawImage(sceneIcons[lvIdx], 64, 0, Graphics.HCENTER | Graphics.TOP);
		// Same unlock test that handleLevelSelect uses to start the scene.
		if (currentLevel <= unlockedLevel
				&& (scoreSum >= pointsRequired || currentScene != pointsLockedScene)
				&& (coinScores[(coinLockedScene - 1) < 0 ? 0 : (coinLockedScene - 1)] >= coinsRequired || currentScene != coinLockedScene)) {
			g.setClip(45, 30, 63, 17);
			// The banner image holds one 17-px row per challenge kind.
			g.drawImage(levelNameBanner, 45,
					30 - SpriteTables.sceneInfo[currentScene][0] * 17, 0);
			DrawUtil.resetClip(g);
			// Flag -1 shows no picture, 0 the placeholder from slot 0 and 1 the scene's own
			// picture.
			if (sceneClearFlags[currentScene] > -1) {
				if (sceneClearFlags[currentScene] == 0) {
					g.drawImage(backdropImages[0], 60, 90, 0);
				}
				else {
					g.drawImage(backdropImages[currentScene], 60, 90, 0);
				}
			}
			// A star is lit when the best raw value meets sceneInfo column i; the source x picks
			// the lit or unlit frame.
			for (int i = 3; i >= 1; i--) {
				if (taskScores[currentScene] >= SpriteTables.sceneInfo[currentScene][i]) {
					g.setClip(47 + (i - 1) * 20, 52, 19, 17);
					g.drawImage(levelIconSmallImage, 11 + (i - 1) * 20, 52, 0);
				}
				else {
					g.setClip(47 + (i - 1) * 20, 52, 19, 17);
					g.drawImage(levelIconSmallImage, -8 + (i - 1) * 20, 52, 0);
				}
			}
			g.setClip(58, 74, 16, 12);
			g.drawImage(levelIconSmallImage, -16, 74, 0);
			// Best coin count, drawn left-aligned from x 78.
			drawDigits(g, coinScores[currentScene], 78, 74, 0, 1);
		}
		else {
			DrawUtil.resetClip(g);
			g.drawImage(lockIcon, 60, 42, 0);
			g.setColor(darkColor);
			g.fillTriangle(22, 87, 128, 92, 17, 117);
			g.fillTriangle(128, 112, 17, 117, 128, 92);
			g.setColor(bandColors[lvIdx]);
			g.fillTriangle(25, 90, 128, 95, 20, 114);
			g.fillTriangle(128, 109, 20, 114, 128, 95);
			g.setFont(smallFont);
			// Lock text scrolls in a 93-px window from x 30 when wider than 98 px, with
			// fontClipMin 25 hiding glyphs that slide past the left edge; the first message is 325
			// px, so it always scrolls.
			if (currentLevel > unlockedLevel) {
				if (titleWidth > 98) {
					scrollOffset++;
					if (scrollOffset > (titleWidth - 128 + 45 - 20 + 5)) {
						scrollOffset = -(titleWidth - 128 + 45 - 20 + 5);
					}
					g.setClip(30, 95, 93, 14);
					fontClipMin = 25;
				}
				drawText(g, messageTexts[0], 30 - Math.abs(scrollOffset), 97, 0);
			}
			else {
				if (currentScene == coinLockedScene) {
					if (titleWidth + subtitleWidth > 98) {
						scrollOffset++;
						if (scrollOffset > (titleWidth + subtitleWidth - 128
								+ 45 - 20 + 5)) {
							scrollOffset = -(titleWidth + subtitleWidth
									- 128 + 45 - 20 + 5);
						}
						g.setClip(30, 95, 93, 14);
						fontClipMin = 25;
					}
					drawText(g,
							messageTexts[0] + messageTexts[1] + coinsRequired,
							30 - Math.abs(scrollOffset), 97, 0);
				}
				else {
					if (currentScene == pointsLockedScene) {
						if (hintWidth > 98) {
							scrollOffset++;
							if (scrollOffset > (hintWidth - 128 + 45 - 20 + 5)) {
								scrollOffset = -(hintWidth - 128 + 45 - 20 + 5);
							}
							g.setClip(30, 95, 93, 14);
							fontClipMin = 25;
						}
						drawText(g,
								messageTexts[2] + pointsRequired,
								30 - Math.abs(scrollOffset), 97, 0);
					}
				}
			}
		}
		// The six scenes are listed 14 px apart from y 41; the selected one gets a pointer, and
		// its icon moves 3 px right and uses the next 10-px column of the icon strip.
		for (int i = 0; i < scenesPerLevel; i++) {
			if (currentScene - sceneFirst == i) {
				DrawUtil.resetClip(g);
				g.setColor(darkColor);
				g.fillTriangle(16, 80 - (14 * (scenesPerLevel >> 1)) + (i * 14)
						+ 3 - 5, 16, 80 - (14 * (scenesPerLevel >> 1))
						+ (i * 14) + 3 + 15, 26, 80 - (14 * (scenesPerLevel >> 1))
						+ (i * 14) + 3 + 5);
				g.setColor(bandColors[lvIdx]);
				g.fillTriangle(12, 80 - (14 * (scenesPerLevel >> 1)) + (i * 14)
						+ 3 - 5, 12, 80 - (14 * (scenesPerLevel >> 1))
						+ (i * 14) + 3 + 15, 22, 80 - (14 * (scenesPerLevel >> 1))
						+ (i * 14) + 3 + 5);
				g.setClip(6, 80 - (14 * (scenesPerLevel >> 1)) + (i * 14) + 3,
						10, 9);
				g.drawImage(levelIconImage, -4,
						80 - (14 * (scenesPerLevel >> 1)) + (i * 14) + 3
								- SpriteTables.sceneInfo[i + sceneFirst][0] * 9, 0);
			}
			else {
				g.setClip(3, 80 - (14 * (scenesPerLevel >> 1)) + (i * 14) + 3,
						10, 9);
				g.drawImage(levelIconImage, 3, 80
						- (14 * (scenesPerLevel >> 1)) + (i * 14) + 3
						- SpriteTables.sceneInfo[i + sceneFirst][0] * 9, 0);
			}
		}
		g.setClip(19, 142, 36, 17);
		g.drawImage(levelIconSmallImage, 19, 142, 0);
		drawDigits(g, scoreSum, 59, 144, 2, 1);
		drawSoftKeys(g, 0, 1);
		// Arrow fade: lightColor becomes the blend and the blend becomes the level colour, so a
		// pressed arrow is lit for one frame and blended for one.
		if (upArrowColor == lightColor) {
			upArrowColor = blendColor(lightColor, levelColors[currentLevel - 1]);
		}
		else if (upArrowColor == blendColor(lightColor,
				levelColors[currentLevel - 1])) {
			upArrowColor = levelColors[currentLevel - 1];
		}
		if (downArrowColor == lightColor) {
			downArrowColor = blendColor(lightColor, levelColors[currentLevel - 1]);
		}
		else if (downArrowColor == blendColor(lightColor,
				levelColors[currentLevel - 1])) {
			downArrowColor = levelColors[currentLevel - 1];
		}
		if (leftArrowColor == lightColor) {
			leftArrowColor = blendColor(lightColor, levelColors[currentLevel - 1]);
		}
		else if (leftArrowColor == blendColor(lightColor,
				levelColors[currentLevel - 1])) {
			leftArrowColor = levelColors[currentLevel - 1];
		}
		if (rightArrowColor == lightColor) {
			rightArrowColor = blendColor(lightColor, levelColors[currentLevel - 1]);
		}
		else if (rightArrowColor == blendColor(lightColor,
				levelColors[currentLevel - 1])) {
			rightArrowColor = levelColors[currentLevel - 1];
		}
	}

	/**
	 * Kinds 0, 9 and 10 show text only: kind 9 the bonus value, kind 0 the win or, for scene 23,
	 * the four closing lines, kind 10 the tutorial summary. Other kinds show the value, three
	 * stars and coins, with record lines when flagged, until clearFlash passes 1 and the earned
	 * picture replaces them.
	 */
	private static void drawResultBars(Graphics g) {
		DrawUtil.resetClip(g);
		g.setColor(darkColor);
		g.fillRect(0, 12, 128, 136);
		g.fillTriangle(0, 12, 0, 2, 128, 12);
		g.fillTriangle(0, 148, 128, 148, 0, 158);
		g.setColor(bandColors[currentLevel - 1]);
		g.fillRect(0, 15, 128, 130);
		g.fillTriangle(0, 15, 0, 5, 128, 15);
		g.fillTriangle(0, 145, 128, 145, 0, 155);
		drawSoftKeys(g, 0, -1);
		g.setFont(smallFont);
		if (resultKind == 0 || resultKind == 9 || resultKind == 10) {
			if (resultKind == 9) {
				if (taskRecordFlash > -1) {
					taskRecordFlash++;
					drawText(g, messageTexts[4], 64, 25, Graphics.HCENTER | Graphics.TOP);
					drawText(g, unitLabel + resultValue, 64, 65, Graphics.HCENTER | Graphics.TOP);
					drawText(g, messageTexts[5] + taskPointsGained, 64, 105,
							Graphics.HCENTER | Graphics.TOP);
				}
				else {
					drawText(g, unitLabel + resultValue, 64, 65, Graphics.HCENTER | Graphics.TOP);
				}
			}
			else if (resultKind == 0) {
				if (currentScene != 23) {
					drawText(g, messageTexts[6], 64, 55, Graphics.HCENTER | Graphics.TOP);
					drawText(g, messageTexts[7], 64, 95, Graphics.HCENTER | Graphics.TOP);
				}
				else {
					for (int i = 10; i <= 13; i++) {
						drawText(g, messageTexts[i], 64, 35 + (i - 10) * 20,
								Graphics.HCENTER | Graphics.TOP);
					}
				}
			}
			else if (resultKind == 10) {
				drawText(g, messageTexts[9], 64, 25, Graphics.HCENTER | Graphics.TOP);
				for (int i = 0; i < tutorialLineTotal; i++) {
					drawText(g, tutorialLines[i], 64, 46 + 16 * i, Graphics.HCENTER | Graphics.TOP);
				}
			}
		}
		else {
			if (clearFlash <= 1) {
				if (taskRecordFlash > -1) {
					taskRecordFlash++;
					drawText(g, messageTexts[4], 64, 25, Graphics.HCENTER | Graphics.TOP);
					drawText(g, unitLabel + Math.abs(resultValue), 64, 45,
							Graphics.HCENTER | Graphics.TOP);
					drawText(g, messageTexts[5] + taskPointsGained, 64, 85,
							Graphics.HCENTER | Graphics.TOP);
				}
				else {
					drawText(g, unitLabel + Math.abs(resultValue), 64, 45,
							Graphics.HCENTER | Graphics.TOP);
				}
				if (coinRecordFlash > -1) {
					coinRecordFlash++;
					drawText(g, messageTexts[4], 64, 25, Graphics.HCENTER | Graphics.TOP);
					drawText(g, messageTexts[3] + coinCount, 64, 105,
							Graphics.HCENTER | Graphics.TOP);
					drawText(g, messageTexts[5] + coinPointsGained, 64, 125,
							Graphics.HCENTER | Graphics.TOP);
				}
				else {
					drawText(g, messageTexts[3] + coinCount, 64, 105,
							Graphics.HCENTER | Graphics.TOP);
				}
				// These stars compare this run's value with the thresholds, not the stored best.
				for (int i = 3; i >= 1; i--) {
					g.setClip(34 + (i - 1) * 20, 65, 19, 17);
					if (resultValue >= SpriteTables.sceneInfo[currentScene][i]) {
						g.drawImage(levelIconSmallImage,
								34 + (i - 1) * 20 - 36, 65, 0);
					}
					else {
						g.drawImage(levelIconSmallImage,
								34 + (i - 1) * 20 - 55, 65, 0);
					}
				}
			}
			else {
				clearFlash++;
				g.setClip(0, 0, 128, 160);
				g.drawImage(backdropImages[currentScene], 64, 80,
						Graphics.HCENTER | Graphics.VCENTER);
				drawText(g, messageTexts[14], 64, 44, Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	/**
	 * Three 53 by 12 rows at y 35, 65 and 95, the selected one lit, labelled from buttonSheet
	 * rows.
	 */
	private static void drawPausePanel(Graphics g) {
		DrawUtil.resetClip(g);
		g.setColor(darkColor);
		g.fillTriangle(117, 134, 24, 124, 112, 24);
		g.setColor(accentColor);
		g.fillTriangle(10, 15, 20, 120, 108, 20);
		g.fillTriangle(113, 130, 20, 120, 108, 20);
		for (int i = 0; i < 3; i++) {
			if (i == pauseSelection) {
				g.setColor(lightColor);
			}
			else {
				g.setColor(14496000);
			}
			g.fillRect(38, 35 + 30 * i, 53, 12);
		}
		drawSoftKeys(g, 0, 1);
		DrawUtil.drawRegion(g, buttonSheet, 0, buttonRowReturn * 12, 53, 12, 0, 38,
				35);
		int bgFrame = soundOn ? buttonRowSoundOn : buttonRowSoundOff;
		DrawUtil
				.drawRegion(g, buttonSheet, 0, bgFrame * 12, 53, 12, 0, 38, 65);
		DrawUtil.drawRegion(g, buttonSheet, 0, buttonRowQuit * 12, 53, 12, 0, 38,
				95);
	}

	private static void drawLevelBackdrop(Graphics g) {
		DrawUtil.resetClip(g);
		g.setColor(darkColor);
		g.fillRect(0, 0, 128, 73);
		g.fillRect(0, 117, 128, 37);
		g.fillTriangle(0, 73, 128, 73, 0, 93);
		g.fillTriangle(0, 117, 0, 97, 128, 117);
		g.setColor(levelColors[currentLevel - 1]);
		g.fillRect(0, 0, 128, 70);
		g.fillRect(0, 120, 128, 40);
		g.fillTriangle(0, 70, 128, 70, 0, 90);
		g.fillTriangle(0, 120, 0, 100, 128, 120);
	}

	/**
	 * A band of height h from y, with a 20-px wedge above and a 15-px wedge below, inside a 3-px
	 * dark outline.
	 */
	private static void drawBand(Graphics g, int lvIdx, int y, int h) {
		DrawUtil.resetClip(g);
		g.setColor(darkColor);
		g.fillRect(0, y - 3, 128, h + 6);
		g.fillTriangle(0, y - 3, 0, (y - 20 - 3), 128, y - 3);
		g.fillTriangle(0, h + y + 3, 128, h + y + 3, 0,
				(h + y + 3 + 15));
		g.setColor(bandColors[lvIdx]);
		g.fillRect(0, y, 128, h);
		g.fillTriangle(0, y, 0, (y - 20), 128, y);
		g.fillTriangle(0, h + y, 128, h + y, 0, (h + y + 15));
	}

	/**
	 * For 16 frames scrollOffset counts up; then the bubble and key digit appear: 4 on the left
	 * for page 10 and 5 on the right for other pages, the keys handleTutorialInput expects. The
	 * digit sits 8 px higher while the bubble frame is below 4.
	 */
	private void drawTutorialPanel(Graphics g) {
		int y = tutorialScroll;
		int h = tutorialLineTotal * 16;
		DrawUtil.resetClip(g);
		g.setColor(darkColor);
		g.fillRect(0, y - 3, 128, h + 6);
		g.fillTriangle(0, y - 3, 0, (y - 10 - 3), 128, y - 3);
		g.fillTriangle(0, y + h + 3, 128, y + h + 3, 0,
				(y + h + 10 + 3));
		g.setColor(lightColor);
		g.fillRect(0, y, 128, h);
		g.fillTriangle(0, y, 0, (y - 10), 128, y);
		g.fillTriangle(0, y + h, 128, y + h, 0, (y + h + 10));
		for (int i = 0; i < tutorialLineTotal; i++) {
			drawText(g, tutorialLines[i], 64, y + 1 + 16 * i, Graphics.HCENTER | Graphics.TOP);
		}
		if (scrollOffset < 16) {
			scrollOffset++;
		}
		else {
			if (tutorialStage == 10) {
				bubbleSprite.setX(20);
				bubbleSprite.setY(y + h + 5);
				bubbleSprite.draw(g);
				bubbleSprite.move();
				drawDigits(g, 4, 13, ((y + h) - 20
						- ((bubbleSprite.frame < 4) ? 8 : 0)), 2,
						1);
			}
			else {
				bubbleSprite.setX(108);
				bubbleSprite.setY(y + h + 5);
				bubbleSprite.draw(g);
				bubbleSprite.move();
				drawDigits(g, 5, 101, ((y + h) - 20
						- ((bubbleSprite.frame < 4) ? 8 : 0)), 2,
						1);
			}
		}
	}

	/**
	 * Resets the drift offset and picks one of the eight vectors.
	 */
	private void pickDirection() {
		tileOffsetX = 0;
		tileOffsetY = 0;
		int pick = randomRange(0, 7);
		dirX = directions[pick][0];
		dirY = directions[pick][1];
	}

	/**
	 * A checkerboard of 35-px tiles where column and row are both even or both odd. The offset
	 * resets at 70 px, two cells, where the pattern repeats, so the reset does not show.
	 */
	private static void drawScrollingTiles(Graphics g, int lvIdx) {
		tileOffsetX += dirX;
		tileOffsetY += dirY;
		if (Math.abs(tileOffsetX) == 70 || Math.abs(tileOffsetY) == 70) {
			tileOffsetX = 0;
			tileOffsetY = 0;
		}
		fillScreen(g, levelColors[lvIdx]);
		for (int col = -2; col < tileCols; col++) {
			for (int row = -2; row < tileRows; row++) {
				if ((col % 2 == 0 && row % 2 == 0)
						|| (col % 2 != 0 && row % 2 != 0)) {
					g.drawImage(tileImages[lvIdx], col * 35 + tileOffsetX, row
							* 35 + tileOffsetY, 0);
				}
			}
		}
	}

	/**
	 * digitSize 0 or 1 uses uiDigitImages[1] (10-px cells, 7-px spacing); 2 uses uiDigitImages[0]
	 * (14-px cells, 10-px spacing). Digits are drawn from the last one leftwards, so x is the
	 * right end. Zero still draws one digit.
	 */
	private static void drawDigits(Graphics g, int value, int x, int y,
			int digitSize, int leftAlign) {
		switch (digitSize) {
			case 0 :
			case 1 :
				// leftAlign 1 first moves x right by one spacing per digit, making x the left end.
				// For 123 on row 0, x moves +21, then 3 is drawn at x+14, 2 at x+7 and 1 at x.
				if (leftAlign == 1) {
					int tmp = value;
					do {
						x += 7;
					} while ((tmp /= 10) != 0);
				}
				// The strip is shifted left by digit * 10 so the clip at x shows that digit's
				// cell; for 7 the image is drawn at x - 70.
				do {
					x -= 7;
					g.setClip(x, y, 10, 10);
					if (uiDigitImages[1] != null) {
						g.drawImage(uiDigitImages[1], x - value % 10 * 10, y,
								Graphics.LEFT | Graphics.TOP);
					}
				} while ((value /= 10) != 0);
				break;
			case 2 :
				// Same as above with 14-px cells and 10-px spacing.
				if (leftAlign == 1) {
					int tmp = value;
					do {
						x += 10;
					} while ((tmp /= 10) != 0);
				}
				do {
					x -= 10;
					g.setClip(x, y, 14, 14);
					if (uiDigitImages[0] != null) {
						g.drawImage(uiDigitImages[0], x - value % 10 * 14, y,
								Graphics.LEFT | Graphics.TOP);
					}
				} while ((value /= 10) != 0);
				break;
			default :
				break;
		}
	}

	/**
	 * Draws with the bitmap font in uiDigitImages[2], not the device font, and draws nothing until
	 * that image is loaded. The anchor takes MIDP Graphics bits.
	 */
	private static void drawText(Graphics g, String text, int x, int y,
			int anchor) {
		// Anchors outside the listed pairs, such as the 0 many callers pass, leave x and y as
		// given, so they act as left and top. Centring estimates 8 px per character: "MUSIC?" has
		// 6, so x moves left by 3 * 8 + 2 = 26.
		int len = text.length();
		switch (anchor) {
			case Graphics.HCENTER | Graphics.VCENTER :
				x -= (len >> 1) * 8 + (len % 2 == 0 ? 2 : 6);
				y -= 5;
				break;
			case Graphics.LEFT | Graphics.VCENTER :
				y -= 5;
				break;
			case Graphics.RIGHT | Graphics.VCENTER :
				x -= len * 8;
				y -= 5;
				break;
			case Graphics.HCENTER | Graphics.TOP :
				x -= (len >> 1) * 8 + (len % 2 == 0 ? 2 : 6);
				break;
			case Graphics.LEFT | Graphics.TOP :
				break;
			case Graphics.RIGHT | Graphics.TOP :
				x -= len * 8;
				break;
			case Graphics.HCENTER | Graphics.BOTTOM :
				x -= (len >> 1) * 8 + (len % 2 == 0 ? 2 : 6);
				y -= 11;
				break;
			case Graphics.LEFT | Graphics.BOTTOM :
				y -= 11;
				break;
			case Graphics.RIGHT | Graphics.BOTTOM :
				x -= len * 8;
				y -= 11;
				break;
			default :
				break;
		}
		// offsetX picks the glyph's 10-px cell in the font strip, and g, j, p, q and y sit 2 px
		// lower. A character with no glyph, such as a space, draws nothing but still advances 8
		// px.
		for (int i = 0; i < len; i++) {
			int offsetX;
			int offsetY;
			char ch = text.charAt(i);
			switch (ch) {
				case '!' :
					offsetX = 170;
					offsetY = 0;
					break;
				case '&' :
					offsetX = 180;
					offsetY = 0;
					break;
				case '*' :
					offsetX = 120;
					offsetY = 0;
					break;
				case '+' :
					offsetX = 100;
					offsetY = 0;
					break;
				case '-' :
					offsetX = 110;
					offsetY = 0;
					break;
				case '.' :
					offsetX = 730;
					offsetY = 0;
					break;
				case '/' :
					offsetX = 130;
					offsetY = 0;
					break;
				case '0' :
					offsetX = 90;
					offsetY = 0;
					break;
				case '1' :
					offsetX = 0;
					offsetY = 0;
					break;
				case '2' :
					offsetX = 10;
					offsetY = 0;
					break;
				case '3' :
					offsetX = 20;
					offsetY = 0;
					break;
				case '4' :
					offsetX = 30;
					offsetY = 0;
					break;
				case '5' :
					offsetX = 40;
					offsetY = 0;
					break;
				case '6' :
					offsetX = 50;
					offsetY = 0;
					break;
				case '7' :
					offsetX = 60;
					offsetY = 0;
					break;
				case '8' :
					offsetX = 70;
					offsetY = 0;
					break;
				case '9' :
					offsetX = 80;
					offsetY = 0;
					break;
				case ':' :
					offsetX = 150;
					offsetY = 0;
					break;
				case '<' :
					offsetX = 190;
					offsetY = 0;
					break;
				case '=' :
					offsetX = 140;
					offsetY = 15;
					break;
				case '>' :
					offsetX = 200;
					offsetY = 0;
					break;
				case '?' :
					offsetX = 160;
					offsetY = 0;
					break;
				case 'A' :
					offsetX = 470;
					offsetY = 0;
					break;
				case 'B' :
					offsetX = 480;
					offsetY = 0;
					break;
				case 'C' :
					offsetX = 490;
					offsetY = 0;
					break;
				case 'D' :
					offsetX = 500;
					offsetY = 0;
					break;
				case 'E' :
					offsetX = 510;
					offsetY = 0;
					break;
				case 'F' :
					offsetX = 520;
					offsetY = 0;
					break;
				case 'G' :
					offsetX = 530;
					offsetY = 0;
					break;
				case 'H' :
					offsetX = 540;
					offsetY = 0;
					break;
				case 'I' :
					offsetX = 550;
					offsetY = 0;
					break;
				case 'J' :
					offsetX = 560;
					offsetY = 0;
					break;
				case 'K' :
					offsetX = 570;
					offsetY = 0;
					break;
				case 'L' :
					offsetX = 580;
					offsetY = 0;
					break;
				case 'M' :
					offsetX = 590;
					offsetY = 0;
					break;
				case 'N' :
					offsetX = 600;
					offsetY = 0;
					break;
				case 'O' :
					offsetX = 610;
					offsetY = 0;
					break;
				case 'P' :
					offsetX = 620;
					offsetY = 0;
					break;
				case 'Q' :
					offsetX = 630;
					offsetY = 0;
					break;
				case 'R' :
					offsetX = 640;
					offsetY = 0;
					break;
				case 'S' :
					offsetX = 650;
					offsetY = 0;
					break;
				case 'T' :
					offsetX = 660;
					offsetY = 0;
					break;
				case 'U' :
					offsetX = 670;
					offsetY = 0;
					break;
				case 'V' :
					offsetX = 680;
					offsetY = 0;
					break;
				case 'W' :
					offsetX = 690;
					offsetY = 0;
					break;
				case 'X' :
					offsetX = 700;
					offsetY = 0;
					break;
				case 'Y' :
					offsetX = 710;
					offsetY = 0;
					break;
				case 'Z' :
					offsetX = 720;
					offsetY = 0;
					break;
				case 'a' :
					offsetX = 210;
					offsetY = 0;
					break;
				case 'b' :
					offsetX = 220;
					offsetY = 0;
					break;
				case 'c' :
					offsetX = 230;
					offsetY = 0;
					break;
				case 'd' :
					offsetX = 240;
					offsetY = 0;
					break;
				case 'e' :
					offsetX = 250;
					offsetY = 0;
					break;
				case 'f' :
					offsetX = 260;
					offsetY = 0;
					break;
				case 'g' :
					offsetX = 270;
					offsetY = 2;
					break;
				case 'h' :
					offsetX = 280;
					offsetY = 0;
					break;
				case 'i' :
					offsetX = 290;
					offsetY = 0;
					break;
				case 'j' :
					offsetX = 300;
					offsetY = 2;
					break;
				case 'k' :
					offsetX = 310;
					offsetY = 0;
					break;
				case 'l' :
					offsetX = 320;
					offsetY = 0;
					break;
				case 'm' :
					offsetX = 330;
					offsetY = 0;
					break;
				case 'n' :
					offsetX = 340;
					offsetY = 0;
					break;
				case 'o' :
					offsetX = 350;
					offsetY = 0;
					break;
				case 'p' :
					offsetX = 360;
					offsetY = 2;
					break;
				case 'q' :
					offsetX = 370;
					offsetY = 2;
					break;
				case 'r' :
					offsetX = 380;
					offsetY = 0;
					break;
				case 's' :
					offsetX = 390;
					offsetY = 0;
					break;
				case 't' :
					offsetX = 400;
					offsetY = 0;
					break;
				case 'u' :
					offsetX = 410;
					offsetY = 0;
					break;
				case 'v' :
					offsetX = 420;
					offsetY = 0;
					break;
				case 'w' :
					offsetX = 430;
					offsetY = 0;
					break;
				case 'x' :
					offsetX = 440;
					offsetY = 0;
					break;
				case 'y' :
					offsetX = 450;
					offsetY = 2;
					break;
				case 'z' :
					offsetX = 460;
					offsetY = 0;
					break;
				default :
					offsetX = -1;
					offsetY = -1;
					break;
			}
			// The clip is one 10 by 11 glyph cell.
			DrawUtil.setClipRect(g, x, y + offsetY, 10, 11);
			if (uiDigitImages[2] != null && offsetX != -1 && x > fontClipMin
					&& x < fontClipMax) {
				g.drawImage(uiDigitImages[2], x - offsetX, y + offsetY,
						Graphics.LEFT | Graphics.TOP);
			}
			// glyph advance width
			switch (ch) {
				// Advances are 6, 7, 8 or 9 px, so the 8-px estimate used for centring and the
				// width fields is approximate.
				case '!' :
				case '&' :
				case '.' :
				case ':' :
				case 'l' :
					x += 6;
					break;
				case '*' :
				case '+' :
				case '-' :
				case '/' :
				case '0' :
				case '1' :
				case '8' :
				case '<' :
				case '=' :
				case '>' :
				case 'I' :
				case 'e' :
				case 'i' :
				case 'j' :
				case 'o' :
				case 's' :
					x += 7;
					break;
				case '4' :
				case '6' :
				case 'A' :
				case 'E' :
				case 'F' :
				case 'G' :
				case 'H' :
				case 'K' :
				case 'M' :
				case 'N' :
				case 'Q' :
				case 'R' :
				case 'T' :
				case 'U' :
				case 'V' :
				case 'W' :
				case 'X' :
				case 'Z' :
				case 'a' :
				case 'd' :
				case 'k' :
				case 'm' :
				case 't' :
				case 'v' :
				case 'w' :
				case 'x' :
				case 'y' :
				case 'z' :
					x += 9;
					break;
				default :
					x += 8;
					break;
			}
		}
	}

	/**
	 * Draws the text eight times in the outline colour, offset by 1 px in each direction, then
	 * once in the fill colour on top.
	 */
	private static void drawOutlinedText(Graphics g, String text, int x, int y,
			int anchor, int fillColor, int outlineColor) {
		g.setFont(smallFont);
		g.setColor(outlineColor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x - 1, y - 1, anchor);
		g.drawString(text, x + 1, y + 1, anchor);
		g.drawString(text, x - 1, y + 1, anchor);
		g.drawString(text, x + 1, y - 1, anchor);
		g.setColor(fillColor);
		g.drawString(text, x, y, anchor);
	}

}
