/*
 * Runs the game's whole front end on one full-screen canvas as a state machine: the static state
 * byte picks the screen that paint draws and the handler that keyPressed runs. Most draw methods
 * queue sprites and text through SpriteRenderer, and paint ends by sorting that queue by depth and
 * drawing it. setState clears stepCounter, which is both the frame counter of timed screens and
 * the menu or page selection, and records the previous state for soft-key back. Play is delegated
 * to the BattleCanvas in gameModel, and the best level per game mode is kept in bestScores and a
 * record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The constructor publishes the one instance through the static instance field; most other state
 * is static and shared by every screen.
 */
public final class GameScreen extends Canvas{
	public static byte frameIndex = 0;

	/** Screen dimensions. */
	public static final int SCREEN_WIDTH  = 240;
	/**
	 * Layout code uses these fixed sizes rather than querying the canvas, so values such as 120
	 * and 160 elsewhere are their halves.
	 */
	public static final int SCREEN_HEIGHT = 320;

	/** Cached fonts used throughout the UI. */
	protected static final Font smallFont   = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	protected static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	protected static final Font largeFont   = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

	// Native key codes
	public static final int KEY_UP         = -1;
	/**
	 * keyPressed compares raw key codes with these values, so they must match the handset's native
	 * codes; digit keys arrive as their character codes, the DIGIT_ constants below.
	 */
	public static final int KEY_DOWN       = -2;
	public static final int KEY_LEFT       = -3;
	public static final int KEY_RIGHT      = -4;
	public static final int KEY_SOFT_LEFT  = -6;
	public static final int KEY_SOFT_RIGHT = -7;
	public static final int KEY_FIRE       = -5;
	public static final int KEY_UNUSED_11  = -11;

	// ASCII codes for the digit keys
	public static final byte DIGIT_0 = 0x30;
	public static final byte DIGIT_1 = 0x31;
	public static final byte DIGIT_2 = 0x32;
	public static final byte DIGIT_3 = 0x33;
	public static final byte DIGIT_4 = 0x34;
	public static final byte DIGIT_5 = 0x35;
	public static final byte DIGIT_6 = 0x36;
	public static final byte DIGIT_7 = 0x37;
	public static final byte DIGIT_8 = 0x38;
	public static final byte DIGIT_9 = 0x39;

	/**
	 * The three negative states are the logo screens, shown in the order -3, -2, -1; keyPressed
	 * moves each one to the next, and drawLogo calls keyPressed itself after eight frames.
	 */
	protected static final byte STATE_LOGO_3           = -3;
	protected static final byte STATE_LOGO_2           = -2;
	protected static final byte STATE_LOGO_1           = -1;
	protected static final byte STATE_SPLASH_END       = 0;
	protected static final byte STATE_LOADING         = 1;
	protected static final byte STATE_TITLE            = 2;

	protected static final byte STATE_MENU                 = 3;
	                                
	protected static final byte STATE_RESERVED_4             = 4;
	protected static final byte STATE_HELP_PAGES         = 5;
	protected static final byte STATE_ABOUT               = 6;
	protected static final byte STATE_GAME        	   = 7;
	protected static final byte STATE_GAME_OVER_MENU        = 8;
	protected static final byte STATE_PAUSED        = 9;
	
	protected static final byte STATE_RESERVED_10           = 10;
	
	protected static final byte STATE_CHOOSE_GAME            = 11;
	
	protected static final byte STATE_RESERVED_12 = 12;
	protected static final byte STATE_RESERVED_13         = 13;
	protected static final byte STATE_PANELS_OPENING      = 14;
	protected static final byte STATE_PANELS_CLOSING          = 15;
	protected static final byte STATE_START_TRAIL   = 16;
	protected static final byte STATE_SOUND_SETTINGS       = 17;
	protected static final byte STATE_ALL_LEVELS_DONE           = 18;
	protected static final byte STATE_EXIT                 = 19;
	protected static final byte STATE_LOADING_SCREEN       = 20;
	protected static final byte STATE_RETURN_MESSAGE       = 21;
	protected static final byte STATE_SOUND_PROMPT         = 22;
	protected static final byte STATE_LEVEL_WON         = 23;
	protected static final byte STATE_FLYING_BALLS         = 24;
	protected static final byte STATE_LEVEL_SELECT        = 25;
	protected static final byte STATE_CHOOSE_GAME_FOR_LEVEL                = 26;
	protected static final byte STATE_HELP_SCREEN          = 27;
	
	/**
	 * Picks both the renderer in paint and the handler in keyPressed; it is assigned only in
	 * setState, which keeps stepCounter and returnState in step with it.
	 */
	static byte state               = STATE_LOGO_3;
	/**
	 * Previous state as captured by setState; soft-right in the sound, help and about screens
	 * returns here, which is the title when they were opened from it and STATE_MENU when the key
	 * help was opened from the in-game menu.
	 */
	static byte returnState     = STATE_LOGO_3;
    static int stepCounter        = 0;	   // Frame counter, also used as the current menu selection
	int savedX;	   // Viewport saved when the in-game menu opens
	int savedY;	   // Viewport saved when the in-game menu opens
	/**
	 * Model that the play states advance and draw, and that drawReturnMessage takes apart when
	 * leaving to the title.
	 */
	BattleCanvas gameModel;
	
	static GameScreen instance;

	Level levelMap;
	
	/**
	 * Shared by every screen; addSfx forwards to it only while soundOn is true.
	 */
	static SoundManager sound = new SoundManager();
    
	/**
	 * Title option indices compared with stepCounter; the title also accepts a sixth index, 5, for
	 * exit, which has no named constant.
	 */
	public static final byte OPTION_0 = 0;
	public static final byte OPTION_1 = 1;
	public static final byte OPTION_2 = 2;
	public static final byte OPTION_3 = 3;
	public static final byte OPTION_4 = 4;

	/** Sound on/off. */
	static boolean soundOn = false;
	
	
	/** Menu button rects {x, y, w, h}. */
	byte[][] menuRects = {
		{  0,  0, 48, 11 },
		{  0, 11, 48, 11 },
		{  0, 22, 48, 11 },
		{  0, 33, 48, 11 },
		{  0, 44, 48, 11 },
	};
	
	
	
	/**
	 * Counts drawGameList frames; only its value modulo 6 is used, to blink the arrows.
	 */
	int animTick = 0;
	
	/**
	 * Source rectangles {x, y, w, h} in image 70 for drawLevelPreview: two narrow strips and the
	 * 240x51 body between them.
	 */
	short wallRects[][] = {
		{ 0, 0, 120, 9 },
		{ 120, 0, 120, 8 },
		{ 0, 9, 240, 51 }
	};

	/**
	 * Four paddle widths cycled by drawLevelPreview through frame % 4, e.g. frame 6 uses the
	 * 61-pixel-wide one.
	 */
	short paddleRects[][] = {
		{ 0, 0, 50, 15 },
		{ 0, 0, 56, 15 },
		{ 0, 0, 61, 15 },
		{ 0, 0, 66, 15 }
	};

	/**
	 * Five 15x15 ball frames laid side by side in image 71 at 16-pixel steps.
	 */
	byte ballRects[][] = {
		{ 0, 0, 15, 15 },
		{ 16, 0, 15, 15 },
		{ 32, 0, 15, 15 },
		{ 48, 0, 15, 15 },
		{ 64, 0, 15, 15 },
	};
	
	/**
	 * Frame count of the intro preview in STATE_LOADING_SCREEN; isTimeUp advances it and
	 * drawLoadingScreen resets it to 0 once it reaches 18.
	 */
	int pauseCounter = 0;
	
	/**
	 * Drawn one per line by drawAboutScreen, 20 pixels apart from y 40.
	 */
	private static final String[] aboutLines = {
		"示例无线代理发行",
		"客服电话：",
		"010-55501234",
		"客服邮箱：",
		"service@mail.",
		"publisher.example",
		"开发:示例工作室"
	};

	/**
	 * One text per game, in the same order as the images 98 to 101 and the names used by
	 * drawTextPage, which shows five lines per page.
	 */
	public static final String[][] helpTexts = {
		{
			"游戏简介", "",
			"玩家将控制一个小天",
			"使来左右移动射出弹",
			"球进行游戏，任务目",
			"的是在小甲虫把球推",
			"向树洞之前把球全部",
			"清除，当解决了所有",
			"甲虫的袭击后则通过",
			"本关，如果球进入树",
			"洞游戏则告失败，游",
			"戏中角色为Q版设计",
			"，造型非常可爱，游",
			"戏过程还将会有一些帮",
			"助玩家通关的道具，",
			"游戏可玩性相当高。", "", "按键说明",
			"数字键4和方向键左:", "向左移动", "数字键6和方向键右:", "向右移动",
			"数字键2和方向键上:", "发球", "数字键8和方向键下:", "换球",
			"数字键5和中间键:", "发球", "数字键1：", "释放技能暂停", "数字键3：", "释放技能后退",
			"数字键7：", "释放技能点石成金", "数字键9：", "释放技能火球", "数字键0：", "查看技能"
		},
		{
			"游戏简介", "",
			"该游戏通过一个展翅",
			"高飞的巨龙来展现，",
			"游戏的玩法相当独特",
			"，控制飞龙在地图上",
			"沿着彩球移动，重新",
			"排列彩球的位置来达",
			"到彩球相连的目的进",
			"行游戏，全部彩球消",
			"失则可通过关卡。", "", "按键说明",
			"数字键4和方向键左:", "向左移动", "数字键6和方向键右:", "向右移动",
			"数字键2和方向键上:", "向上移动", "数字键8和方向键下:", "向下移动",
			"数字键5和中间键:", "发球"
		},
		{
			"游戏简介", "", "游戏中会有一只石青",
			"蛙吐出各种颜色的彩",
			"球，而环绕着石青蛙",
			"的是载着彩球的轨道",
			"，各种颜色的彩球沿",
			"着轨道往前滑动，石",
			"青蛙必须阻止彩球滚",
			"进轨道终点的洞里，",
			"而它吐出的彩球会与",
			"轨道上的彩球相结合",
			"，颜色相同即可消失",
			"得分,直到轨道上的",
			"珠子被清干净为止。", "", "按键说明",
			"数字键4和方向键左:", "逆时针转动", "数字键6和方向键右:", "顺时针转动",
			"数字键2和方向键上:", "转身", "数字键8和方向键下:", "换球",
			"数字键5和中间键:", "发球"
		},
		{
			"游戏简介", "",
			"此游戏和其他的祖玛",
			"游戏玩法较为不同，",
			"游戏开始时屏幕上方" ,
			"将会出现3个不同的",
			"彩球通道，在其下方",
			"有3个对应的彩球放置",
			"点，通过射出的彩球",
			"到对应的彩球通道内",
			"而积满3个彩球放置",
			"点后游戏才可过关。", "", "按键说明",
			"数字键4和方向键左:", "向左转动", "数字键6和方向键右:", "向右转动",
			"数字键2和方向键上:", "发球", "数字键8和方向键下:", "换球",
			"数字键5和中间键:", "发球"
		}		
	};

	// Scroll / pagination
	private int pageTick   = 0;
	/**
	 * Help page shown by drawHelpPages: 0 to 3 select a game's text and 4 the item page; left and
	 * right wrap across these five values.
	 */
	private int selectedIndex         = 0;
	/**
	 * Set by the last draw call; the help key handler reads it to bound down-key paging, so after
	 * a page switch it holds the previous page's count until the next paint.
	 */
	private int pageCount;

	// Key hints for in-game overlay, indexed by game mode (BattleCanvas.gameMode)
	public static final String[][] keyHelpTexts = {
		{   // Mode 0: movement, shooting and skill keys
			"4键和左键:", "向左移动",
			"6键和右键:", "向右移动",
			"2键和上键:", "发球",
			"8键和下键:", "换球",
			"5键和中间键:", "发球",
			"1键：", "技能暂停",
			"3键：", "技能后退",
			"7键：", "技能点石成金",
			"9键：", "技能火球",
			"0键：", "查看技能"
		},
		{   // Mode 1: directional movement
			"4键和左键:", "向左移动",
			"6键和右键:", "向右移动",
			"2键和上键:", "向上移动",
			"8键和下键:", "向下移动",
			"5键和中间键:", "发球"
		},
		{   // Mode 2: rotation controls
			"4键和左键:", "逆时针转动",
			"6键和右键:", "顺时针转动",
			"2键和上键:", "转身",
			"8键和下键:", "换球",
			"5键和中间键:", "发球"
		},
		{   // Mode 3: left/right turning
			"4键和左键:", "向左转动",
			"6键和右键:", "向右转动",
			"2键和上键:", "发球",
			"8键和下键:", "换球",
			"5键和中间键:", "发球"
		}
	};


	/**
	 * Set on every press and cleared in keyReleased, so it is true while a key is down.
	 */
	static boolean keyHeld;

	/**
	 * Level chosen on the level select screen, 1-based; reset to 1 when entering through title
	 * option 0 and kept between 1 and the smaller of bestScores and LEVEL_COUNTS for the current
	 * mode.
	 */
	static int selectedSlot = 1;
	boolean paused = false;
	/**
	 * Opened anew by openRecords for each save or load, and closed at the end of saveScores and
	 * loadScores.
	 */
	RecordStore recordStore;
	private Object unusedHandle;
	/**
	 * Best level reached per game mode, indexed by BattleCanvas.gameMode; starting at 1 keeps the
	 * first level selectable, and the four values are saved as ints.
	 */
	static int[]bestScores = {1, 1, 1, 1};
	// Levels per game mode, as drawPanelsClosing counts them
	static final byte[] LEVEL_COUNTS = {25, 22, 7, 7};
	/**
	 * Scroll position for drawTypewriterText; the game list resets it whenever its selection
	 * changes.
	 */
	int textCursor = 0;
	
	// Regions {x, y, w, h} of the level counter sprite sheet
	static byte spriteRects[][] = {
		{ 0, 0, 18, 8 },
		{ 18, 0, 17, 8 },
		{ 35, 0, 17, 9 },
		{ 52, 0, 16, 9 },
		{ 1, 9, 16, 10 },
		{ 18, 9, 16, 10 },
		{ 34, 9, 17, 10 },
		{ 52, 10, 16, 9 },
		{ 0, 20, 15, 10 },
		{ 15, 19, 17, 12 },
		{ 32, 19, 16, 17 },
		{ 49, 19, 16, 16 },
		{ 0, 31, 9, 5 },
	};
	
	
	/**
	 * With sound off the request is dropped rather than queued, so nothing plays later when sound
	 * is turned on.
	 */
	public static void addSfx(byte sfx) {
		if (sound != null && soundOn) {
			sound.play(sfx);
		}
	}

	/**
	 * Full-screen mode removes the title and soft-key bars so the fixed 240x320 layout covers the
	 * whole display.
	 */
	public GameScreen() {
		setFullScreenMode(true);
		instance = this;
		gameModel = new BattleCanvas();
	}
	
	/** Set game state and reset animation counter. */
	public static void setState(byte newState) {
		// Every state change restarts the frame counter and clears any selection, so a new screen
		// starts at its first frame or item; callers that increment stepCounter after calling
		// setState, as drawPanelsClosing and drawPanelsOpening do, start the next state at 1.
		stepCounter = 0;
		// Only one level of history is kept; each setState overwrites it.
		returnState = state;
		state       = newState;
	}


	// Draws the title background image at the viewport origin.
	private void drawTransition() {
		// Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image's top-left corner sits at the
		// viewport origin.
		SpriteRenderer.addImage(75, Level.viewX, Level.viewY, 20, (byte)0, 1);
	}
	

	//               Draw exit message ("正在退出......") and terminate the MIDlet
	//               when counter expires.

	private void drawExitMessage(Graphics g) {
		g.setFont(smallFont);
		// Shifting right by one halves the screen size, placing the text at (120, 160).
		SpriteRenderer.addText((byte)4, "正在退出......", SCREEN_WIDTH >>> 1, SCREEN_HEIGHT >>> 1, (Graphics.HCENTER | Graphics.TOP), 0xFFFFFF, 1);
		// Exit app after ~8 frames
		if (++stepCounter > 7) {
			if (sound != null) sound.stopAll();
			GameMIDlet.shutdown();
		}
	}

	//       Draw "正在返回主界面" (Returning to main menu) progress screen.
	//       Frees cached sprites and game objects on the first frames.
	//       When counter expires, transitions to STATE_TITLE.

	private void drawReturnMessage(Graphics g) {
		g.setFont(smallFont);
		// The viewport offset is added so the text lands at the screen centre in viewport
		// coordinates.
		SpriteRenderer.addText((byte)4,"正在返回主界面", (SCREEN_WIDTH >>> 1) + Level.viewX, (SCREEN_HEIGHT >>> 1) + Level.viewY, (Graphics.HCENTER | Graphics.TOP), 0xFFFFFF, 1);

		// Step 1: free all cached sprites and reset loader state
		if (stepCounter == 1) {
			System.gc();
			SpriteRenderer.releaseAll();
			SpriteRenderer.releaseSheetsExcept(new int[0]);
		}

		// Step 2: tear down game entities
		int player;
		if (stepCounter == 2) {
			gameModel.effects.removeAllElements();
			gameModel.floaters.removeAllElements();
			gameModel.missiles.removeAllElements();
			gameModel.view.unload();
			// Each slot is cleared instead of replacing the arrays, so their lengths stay as
			// BattleCanvas created them.
			for (player = 0; player < gameModel.cars.length; player++) {
				gameModel.cars[player] = null;
			}
			for (player = 0; player < gameModel.guards.length; player++) {
				gameModel.guards[player] = null;
			}
		}

		// Step > 7: return to title screen
		if (++stepCounter > 7) {
			setState(STATE_TITLE);
		}
	}
	
	//       Title screen: background plus the label of the selected option.
	public void drawTitle(Graphics g) {
		drawTransition();
		// Picks the option label from a vertical strip in image 76 where each option is a 64x16
		// row, e.g. option 3 reads the row at y 48; the label is placed at (89, 279).
		SpriteRenderer.addImageRegion(76, 89, 279, 0, stepCounter * 16, 64, 16, 20, (byte)0, 3);
	}
	
	//       In-game menu with selectable buttons: resume, return, sound toggle, help.

	private void drawMenuButtons(Graphics g, int viewX, int viewY) {
		// Button labels: x, y, w, h
		final byte[][] buttonLayout = {
			{  0,  0, 56, 14 },
			{  0, 14, 56, 14 },
			{  0, 28, 56, 14 },
			{  0, 42, 55, 14 },
			{ 56,  0, 14, 14 },    // Suffix shown when sound is off
		};

		// Button background: x, y, w, h  [normal, selected]
		final byte[][] bgLayout = {
			{  0,  0, 94, 25 },
			{  0, 25, 94, 25 },
		};
		
		// Row x / y offsets relative to the panel
		final short[][] dragLayout = {
			{ 13, 13, 13, 13 },
			{ -109, -75, -43, -11 }
		};
		
		// Panel origin; with the +28 and +187 below, the panel's bottom-left corner (anchor 36 is
		// BOTTOM | LEFT) lands at (viewX + 60, viewY + 243), and the rows sit 13 px right of it
		// and 109, 75, 43 and 11 px above it.
		viewX += 32;
		viewY += 56;
		
		// Panel background
		SpriteRenderer.addImage(77, viewX + 28, viewY + 187, 36, (byte)0, 2);
		// stepCounter is the highlighted row; that row draws the second 94x25 background tile and
		// the others the first.
		for(int i = 0; i < 4; i++){
			// Option background
			SpriteRenderer.addImageRegionBytes(78, viewX + 28 + dragLayout[0][i], viewY + 187 + dragLayout[1][i], (stepCounter == i ? bgLayout[1] : bgLayout[0]), 36, (byte)0, 3);
			
			// Row 2 is the sound toggle: with sound on it shows its full 56-pixel label, with
			// sound off a 41-pixel cut of the same row followed by the 14x14 suffix from
			// buttonLayout[4], placed 41 px to the right so the two pieces join.
			if (i == 2){
				if(soundOn){
					SpriteRenderer.addImageRegionBytes(81, viewX + 28 + dragLayout[0][2] + 18, viewY + 187 + dragLayout[1][2] - 5, buttonLayout[2], 36, (byte)0, 3);
				} else{
					SpriteRenderer.addImageRegion(81, viewX + 28 + dragLayout[0][2] + 18, viewY + 187 + dragLayout[1][2] - 5, 0, 28, 41, 14, 36, (byte)0, 3);
					SpriteRenderer.addImageRegionBytes(81, viewX + 28 + dragLayout[0][2] + 18 + 41, viewY + 187 + dragLayout[1][2] - 5, buttonLayout[4], 36, (byte)0, 3);
				}
			}else{
				SpriteRenderer.addImageRegionBytes(81, viewX + 28 + dragLayout[0][i] + 18, viewY + 187 + dragLayout[1][i] - 5, buttonLayout[i], 36, (byte)0, 3);
			}
		}
	}
	
	
	/**
	 * Reuses the in-game menu's panel image and position, then pages through the current game
	 * mode's key hints; paging follows stepCounter, which left and right change without bounds.
	 */
	public void drawHelpScreen(Graphics g, int viewX, int viewY) {
		viewX += 32;
		viewY += 56;
		SpriteRenderer.addImage(77, viewX + 28, viewY + 187, 36, (byte)0, 2);
		drawScrollText(g, keyHelpTexts[BattleCanvas.gameMode]);
	}
	//  Game selection screen; transform flag 1 mirrors the right-hand columns
	public void drawGameList(Graphics g, int viewX, int viewY) {
		animTick++;
		fillScreen(g, 0);

		final byte[][] frameLayout = {
			{ 0, 0, 28, 52 },
			{ 28, 0, 28, 52 },
			
			{ 56, 0, 16, 16 },
			{ 56, 16, 16, 16 },
		};
		// Border columns: each of the first four passes draws two 52-pixel tiles down the left
		// columns at x 0 and 28, covering rows 2i and 2i+1; the last four draw the same tiles with
		// transform 1 in columns at x 212 and 184.
		for(int i = 0; i < 8; i++){

			if(i < 4){
				// Left
				SpriteRenderer.addImageRegionBytes(103, viewX + 0, viewY + 0 + 2*i*frameLayout[0][3], frameLayout[0], 20, (byte)0, 1);
				SpriteRenderer.addImageRegionBytes(103, viewX + 0, viewY + 0 + (2*i+1)*frameLayout[1][3], frameLayout[1], 20, (byte)0, 1);
				SpriteRenderer.addImageRegionBytes(103, viewX + frameLayout[0][2], viewY + 0 + 2*i*frameLayout[0][3], frameLayout[0], 20, (byte)0, 1);
				SpriteRenderer.addImageRegionBytes(103, viewX + frameLayout[0][2], viewY + 0 + (2*i+1)*frameLayout[1][3], frameLayout[1], 20, (byte)0, 1);
			}else{
				// Right, mirrored
				SpriteRenderer.addImageRegionBytes(103, viewX + 240 - frameLayout[0][2], viewY + 0 + 2*(i-4)*frameLayout[0][3], frameLayout[0], 20, (byte)1, 1);
				SpriteRenderer.addImageRegionBytes(103, viewX + 240 - frameLayout[0][2], viewY + 0 + (2*(i-4)+1)*frameLayout[1][3], frameLayout[1], 20, (byte)1, 1);
				SpriteRenderer.addImageRegionBytes(103, viewX + 240 - 2*frameLayout[0][2], viewY + 0 + 2*(i-4)*frameLayout[0][3], frameLayout[0], 20, (byte)1, 1);
				SpriteRenderer.addImageRegionBytes(103, viewX + 240 - 2*frameLayout[0][2], viewY + 0 + (2*(i-4)+1)*frameLayout[1][3], frameLayout[1], 20, (byte)1, 1);
			}
		}

		// Content origin moved inside the border; the three game images go at x viewX + 60 with y
		// offsets 2, 70 and 138.
		viewX += 32;
		viewY += 52;
		// Blinking arrows
		if((animTick % 6) / 3 == 0) {
			// Reached for three frames out of every six: (animTick % 6) / 3 is 0 for remainders 0
			// to 2 and 1 for 3 to 5.
			SpriteRenderer.addImageRegionBytes(103, viewX + 80, viewY + 54, frameLayout[2], 20, (byte)0, 100);
			SpriteRenderer.addImageRegionBytes(103, viewX + 80, viewY + 138, frameLayout[3], 20, (byte)0, 100);
		}

		// Depth 11 is above the depth 9 game images, so image 104 is painted over the top and
		// bottom entries.
		SpriteRenderer.addImage(104, viewX + 28, viewY + 0, 20, (byte)0, 11);
		SpriteRenderer.addImage(104, viewX + 28, viewY + 138, 20, (byte)0, 11);

		// Three game title images, rotated by the selection
		switch(stepCounter){
			// The middle slot holds the selected game's image, 98 + stepCounter, with the previous
			// game above and the next below, wrapping across the four; e.g. selection 0 shows 101,
			// 98, 99 from top to bottom.
			case 0:
				SpriteRenderer.addImage(101, viewX + 28, viewY + 2, 20, (byte)0, 9);
				SpriteRenderer.addImage(98, viewX + 28, viewY + 70, 20, (byte)0, 9);
				SpriteRenderer.addImage(99, viewX + 28, viewY + 138, 20, (byte)0, 9);
				break;
			case 1:
				SpriteRenderer.addImage(98, viewX + 28, viewY + 2, 20, (byte)0, 9);
				SpriteRenderer.addImage(99, viewX + 28, viewY + 70, 20, (byte)0, 9);
				SpriteRenderer.addImage(100, viewX + 28, viewY + 138, 20, (byte)0, 9);
				break;
			case 2:
				SpriteRenderer.addImage(99, viewX + 28, viewY + 2, 20, (byte)0, 9);
				SpriteRenderer.addImage(100, viewX + 28, viewY + 70, 20, (byte)0, 9);
				SpriteRenderer.addImage(101, viewX + 28, viewY + 138, 20, (byte)0, 9);
				break;
			case 3:
				SpriteRenderer.addImage(100, viewX + 28, viewY + 2, 20, (byte)0, 9);				
				SpriteRenderer.addImage(101, viewX + 28, viewY + 70, 20, (byte)0, 9);
				SpriteRenderer.addImage(98, viewX + 28, viewY + 138, 20, (byte)0, 9);
				break;
			default:
				break;
		}
	}
	
	
	/**  Fill entire 240x320 screen with a solid colour. */
	public void fillScreen(Graphics g, int colour) {
		g.setColor(colour);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}
	
	//       — "恭喜过关!" (Congratulations! - passed) celebration screen.
	//       Displays for 25 frames then transitions to STATE_TITLE.
	private void drawCompletionMessage() {
		// Resets the viewport so the text coordinates are screen coordinates.
		Level.setViewport(0, 0);
		// Runs for 25 drawn frames; the 26th paint enters the title.
		if(++stepCounter > 25) {
			setState(STATE_TITLE);
		}else {
			// The text slides down 5 px per frame, e.g. y 50 at frame 10; min caps it at 160,
			// which this 25-frame run does not reach since it stops at y 125.
			SpriteRenderer.addText((byte)4,"恭喜过关！", SCREEN_WIDTH / 2, Math.min(stepCounter * 5, SCREEN_HEIGHT / 2), Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0);
		}
	}
	
	/**
	 * Used by STATE_SPLASH_END: draws the title background once and hands over to the title screen
	 * on the same paint.
	 */
	private void startSplash() {
		drawTransition();
		setState(STATE_TITLE);
	}
	
	public void onSplashEnd(Graphics g) {
		setState(STATE_SPLASH_END);
	}
	
	//       Shows the logo image for the given logo state.
	//       After 8 frames, simulates a key press to advance.

	private void drawLogo(Graphics g, int logoState) {
		// Stays null for any other state; paint calls drawLogo only with the three logo states.
		Image logoImg = null;
		// Load logo sprite based on current state
		switch (logoState) {
			case STATE_LOGO_3:
				logoImg = SpriteRenderer.getImage(79);
				break;
			case STATE_LOGO_2:
				logoImg = SpriteRenderer.getImage(107);
				break;
			case STATE_LOGO_1:
				logoImg = SpriteRenderer.getImage(41);
				break;
		}
		
		// Show logo for 8 frames, then flip to next logo state
		if(++stepCounter < 8) {
			// White background with the logo centred by the HCENTER | VCENTER anchor; this goes
			// straight to Graphics rather than the sprite queue, so anything queued this frame is
			// drawn over it.
			fillScreen(g, 0xFFFFFF);
			g.drawImage(logoImg, SCREEN_WIDTH >>> 1, SCREEN_HEIGHT >>> 1, Graphics.HCENTER | Graphics.VCENTER);
		}else {
			// Advances through the key handler, so a real key press during a logo skips ahead the
			// same way, and setState restarts the count for the next logo.
			keyPressed(DIGIT_0);
		}
	}
	
	/**  Dispatches rendering based on current game state. */
	protected void paint(Graphics g) {
		g.setFont(smallFont);
		
		// Snapshot passed to renderers that take explicit coordinates; methods that read
		// Level.viewX themselves see any viewport change made during this paint.
		int viewX = Level.viewX;
		int viewY = Level.viewY;
		// Dispatch to the appropriate state renderer
		switch (state) {
			case STATE_LOGO_3:
			case STATE_LOGO_2:
			case STATE_LOGO_1:
				drawLogo(g, state);
				break;
			case STATE_SPLASH_END:
				startSplash();
				break;
			case STATE_LOADING:
				updateLoading(g);
				break;
			case STATE_TITLE:
				{
					fillScreen(g, 0);
					drawTitle(g);
				}
				break;
			case STATE_MENU:
				drawMenuButtons(g, viewX, viewY);
				break;
			case STATE_HELP_PAGES:
				g.translate(0, 0);
				fillScreen(g, 0);
				drawHelpPages(g);
				break;
			case STATE_ABOUT:
				fillScreen(g, 0);
				drawAboutScreen(g);
				break;
			case STATE_GAME:
			case STATE_LEVEL_WON:
				// The model is advanced before it is drawn; STATE_LEVEL_WON runs the same loop, so
				// play keeps updating in that state.
				gameModel.updateFrame();
				gameModel.paint(g, true);
				gameModel.spriteIndex++;
				// paused is set by showNotify when focus returns; one game frame is drawn and then
				// the game goes back to the pause screen, where soft-right resumes.
				if(paused) {
					setState(STATE_PAUSED);
					paused = false;
				}
				break;
			case STATE_GAME_OVER_MENU:
				drawGameOverMenu(g);
				break;
			case STATE_PAUSED:
				{
					// Drawn straight onto Graphics, without clearing the screen first.
					g.setColor(0xFFFFFF);
					g.drawString("暂 停", (SCREEN_WIDTH >>> 1), (SCREEN_HEIGHT >>> 1), Graphics.TOP | Graphics.HCENTER);
					paused = false;
				}
				break;
			case STATE_CHOOSE_GAME:
			case STATE_CHOOSE_GAME_FOR_LEVEL:
				drawGameList(g, viewX, viewY);
				break;
			case STATE_PANELS_OPENING:
				// false draws the game without advancing it, so the level stands still under the
				// opening panels.
				gameModel.paint(g, false);
				drawPanelsOpening(g);
				break;
			case STATE_PANELS_CLOSING:
				drawPanelsClosing(g);
				break;
			case STATE_START_TRAIL:
				updateGame(g);
				break;
			case STATE_SOUND_SETTINGS:
				fillScreen(g, 0);
				drawSoundSettings(viewX, viewY, g);
				break;
			case STATE_ALL_LEVELS_DONE:
				fillScreen(g, 0);
				drawCompletionMessage();
				break;
			case STATE_EXIT:
				fillScreen(g, 0);
				drawExitMessage(g);
				break;
			case STATE_LOADING_SCREEN:
				drawLoadingScreen(g);
				break;
			case STATE_RETURN_MESSAGE:
				fillScreen(g, 0);
				drawReturnMessage(g);
				break;
			case STATE_SOUND_PROMPT:
				drawSoundPrompt(g);
				break;
			case STATE_FLYING_BALLS:
				gameModel.updateFrame();
				gameModel.paint(g, true);
				// The game keeps updating while advanceFlyingBalls clears the units; that method
				// decides when the panels close.
				advanceFlyingBalls();
				break;
			case STATE_LEVEL_SELECT:
				// Level selection (1..bestScores[mode])
				drawLevelCounter(g, selectedSlot);
				break;
			case STATE_HELP_SCREEN:
				drawHelpScreen(g, viewX, viewY);
				break;
		}
		// Flush any pending sprites to the screen
		flushSprites(g);
	}
	
	//       Adds trail effects along each unit's path, then returns to play.
	
	private void updateGame(Graphics g) {
		gameModel.updateFrame();
		gameModel.paint(g, true);
		// Advance sweep by 20 steps per frame
		stepCounter += 20;
		// For each unit with a path, adds an effect built from two adjacent pathCoords entries at
		// the sweep index; the guard keeps stepCounter + 1 and the following 20 entries inside the
		// array, so shorter paths stop receiving effects.
		for(int i = 0; i < gameModel.cars.length; ++i){
			if(gameModel.cars[i] == null) continue;
			if(gameModel.cars[i].pathCoords != null) {
				 if(stepCounter < gameModel.cars[i].pathCoords.length - 1 - 20){
				  gameModel.addEffect(gameModel.cars[i].pathCoords[stepCounter  + 1], gameModel.cars[i].pathCoords[stepCounter], 108, 1, 5, 0);
				 }
			}
		}
		// Once the sweep passes 400, from the 21st frame, each frame removes one effect, oldest
		// first, and play starts only on the frame when none remain.
		if(stepCounter > 400) {
			 if(gameModel.effects.size() == 0){
			  gameModel.effects.removeAllElements();
			  setState(STATE_GAME);
			  }else{
				 // Remove the oldest effect
				 gameModel.effects.removeElementAt(0);
			 }
		}
	}
	
	private void updateLoading(Graphics g) {
		// loadStep is polled once per paint; while it reports unfinished, the preview animation is
		// drawn with BattleCanvas.phase as its frame.
		if (gameModel.loadStep()) {
			setState(STATE_PANELS_OPENING);
			// phase is cleared once loading completes.
			BattleCanvas.phase = 0;
		} else {
			fillScreen(g, 0xB2519E);
			drawLevelPreview(BattleCanvas.phase);
		}
	}
	
	// Returns true once pauseCounter reaches 18
	public boolean isTimeUp() {
		// Counts up on every call; only the 18th call returns true, and later calls return false
		// until the caller resets pauseCounter.
		pauseCounter++;
		switch(pauseCounter){
			case 18:
				return true;
			default:
				return false;
		}
	}
	
	private void drawLoadingScreen(Graphics g) {
		fillScreen(g, 0xB2519E);
         // The preview uses the count before isTimeUp increments it, so frames 0 to 17 are shown
         // before the title.
         drawLevelPreview(pauseCounter);
		if(isTimeUp()) {
			setState(STATE_TITLE);
				// Effect 2 plays only if the player answered yes at the sound prompt, through
				// addSfx's soundOn check.
				addSfx((byte)2);
			pauseCounter = 0;
		}
	}
	
	/**
	 * Animates the intro scene for frames 0 to 17: frames 0 to 14 show the wall and a paddle whose
	 * width cycles while balls fill in, and from frame 15 two background bands grow while the top
	 * strips move down and the bottom strips move up by 7 px per frame, e.g. at frame 15 the top
	 * band is 84 px tall.
	 */
	private void drawLevelPreview(int frame) {
		int viewX = Level.viewX;
		int viewY = Level.viewY + 30;

		// The ball switch below acts only for frames 1 to 14, all inside this branch, so its x
		// positions already include the 32-pixel shift made here.
		if(frame >= 0 && frame <= 14){
			// Top wall top part
			SpriteRenderer.addImageRegionShorts(70, viewX + 0, viewY + 64, wallRects[1], 20, (byte)0, 10);
			// Top wall Top part Right
			SpriteRenderer.addImageRegionShorts(70, viewX + 120, viewY + 64, wallRects[1], 20, (byte)1, 10);
			// Top wall bottom part
			SpriteRenderer.addImageRegionShorts(70, viewX + 0, viewY + 121, wallRects[0], 20, (byte)0, 10);
			// Top wall bottom part Right
			SpriteRenderer.addImageRegionShorts(70, viewX + 120, viewY + 121, wallRects[0], 20, (byte)1, 10);
			// Top wall material
			SpriteRenderer.addImageRegionShorts(70, viewX + 0, viewY + 70, wallRects[2], 20, (byte)1, 8);
			// A solid 0xB5F5FF rectangle the size of the wall body at depth 2, below the body
			// image at depth 8.
			SpriteRenderer.addFilledShape((byte)1,  viewX + 0, viewY + 70, wallRects[2][2], wallRects[2][3], true, 20, 0xB5F5FF, 2);
		    
		     // paddle module
			 viewX += 32;
			SpriteRenderer.addImageRegionShorts(72, viewX + 56, viewY + 148,  paddleRects[frame % paddleRects.length], 20, (byte)0, 11);
		}
		// Draw initial ball state
		switch(frame){
		// Frames 1 to 3 move the first ball from x 121 to 45; each later group brings the next
		// ball in at 121 and settles it 16 px right of the one before, so frame 14 holds five
		// balls at 45, 61, 77, 93 and 109.
		case 1:
			 SpriteRenderer.addImageRegionBytes(71, viewX + 121, viewY + 90, ballRects[0], 20, (byte)0, 4);
			 break;
		case 2:
			 SpriteRenderer.addImageRegionBytes(71, viewX + 82, viewY + 90, ballRects[0], 20, (byte)0, 4);
			 break;
		case 3:
			 SpriteRenderer.addImageRegionBytes(71, viewX + 45, viewY + 90, ballRects[0], 20, (byte)0, 4);
			 break;
		case 4:
			 SpriteRenderer.addImageRegionBytes(71, viewX + 45, viewY + 90, ballRects[0], 20, (byte)0, 4);
			 SpriteRenderer.addImageRegionBytes(71, viewX + 121, viewY + 90, ballRects[1], 20, (byte)0, 4);
			 break;
		case 5:
			 SpriteRenderer.addImageRegionBytes(71, viewX + 45, viewY + 90, ballRects[0], 20, (byte)0, 4);
			 SpriteRenderer.addImageRegionBytes(71, viewX + 82, viewY + 90, ballRects[1], 20, (byte)0, 4);
			 break;
		case 6:
			 SpriteRenderer.addImageRegionBytes(71, viewX + 45, viewY + 90, ballRects[0], 20, (byte)0, 4);
			 SpriteRenderer.addImageRegionBytes(71, viewX + 61, viewY + 90, ballRects[1], 20, (byte)0, 4);
			 break;
		case 7:
			 SpriteRenderer.addImageRegionBytes(71, viewX + 45, viewY + 90, ballRects[0], 20, (byte)0, 4);
			 SpriteRenderer.addImageRegionBytes(71, viewX + 61, viewY + 90, ballRects[1], 20, (byte)0, 4);
			 SpriteRenderer.addImageRegionBytes(71, viewX + 121, viewY + 90, ballRects[2], 20, (byte)0, 4);
			 break;
		case 8:
			 SpriteRenderer.addImageRegionBytes(71, viewX + 45, viewY + 90, ballRects[0], 20, (byte)0, 4);
			 SpriteRenderer.addImageRegionBytes(71, viewX + 61, viewY + 90, ballRects[1], 20, (byte)0, 4);
			 SpriteRenderer.addImageRegionBytes(71, viewX + 82, viewY + 90, ballRects[2], 20, (byte)0, 4);
			 break;
		case 9:
			 SpriteRenderer.addImageRegionBytes(71, viewX + 45, viewY + 90, ballRects[0], 20, (byte)0, 4);
			 SpriteRenderer.addImageRegionBytes(71, viewX + 61, viewY + 90, ballRects[1], 20, (byte)0, 4);
			 SpriteRenderer.addImageRegionBytes(71, viewX + 77, viewY + 90, ballRects[2], 20, (byte)0, 4);
			 break;
		case 10:
			 SpriteRenderer.addImageRegionBytes(71, viewX + 45, viewY + 90, ballRects[0], 20, (byte)0, 4);
			 SpriteRenderer.addImageRegionBytes(71, viewX + 61, viewY + 90, ballRects[1], 20, (byte)0, 4);
			 SpriteRenderer.addImageRegionBytes(71, viewX + 77, viewY + 90, ballRects[2], 20, (byte)0, 4);
			 SpriteRenderer.addImageRegionBytes(71, viewX + 121, viewY + 90, ballRects[3], 20, (byte)0, 4);
			 break;
		case 11:
			 SpriteRenderer.addImageRegionBytes(71, viewX + 45, viewY + 90, ballRects[0], 20, (byte)0, 4);
			 SpriteRenderer.addImageRegionBytes(71, viewX + 61, viewY + 90, ballRects[1], 20, (byte)0, 4);
			 SpriteRenderer.addImageRegionBytes(71, viewX + 77, viewY + 90, ballRects[2], 20, (byte)0, 4);
			 SpriteRenderer.addImageRegionBytes(71, viewX + 93, viewY + 90, ballRects[3], 20, (byte)0, 4);
			 break;
		case 12:
			 SpriteRenderer.addImageRegionBytes(71, viewX + 45, viewY + 90, ballRects[0], 20, (byte)0, 4);
			 SpriteRenderer.addImageRegionBytes(71, viewX + 61, viewY + 90, ballRects[1], 20, (byte)0, 4);
			 SpriteRenderer.addImageRegionBytes(71, viewX + 77, viewY + 90, ballRects[2], 20, (byte)0, 4);
			 SpriteRenderer.addImageRegionBytes(71, viewX + 93, viewY + 90, ballRects[3], 20, (byte)0, 4);
			 SpriteRenderer.addImageRegionBytes(71, viewX + 121, viewY + 90, ballRects[4], 20, (byte)0, 4);
			 break;
		case 13:
			 SpriteRenderer.addImageRegionBytes(71, viewX + 45, viewY + 90, ballRects[0], 20, (byte)0, 4);
			 SpriteRenderer.addImageRegionBytes(71, viewX + 61, viewY + 90, ballRects[1], 20, (byte)0, 4);
			 SpriteRenderer.addImageRegionBytes(71, viewX + 77, viewY + 90, ballRects[2], 20, (byte)0, 4);
			 SpriteRenderer.addImageRegionBytes(71, viewX + 93, viewY + 90, ballRects[3], 20, (byte)0, 4);
			 SpriteRenderer.addImageRegionBytes(71, viewX + 109, viewY + 90, ballRects[4], 20, (byte)0, 4);
			 break;
		case 14:
			 SpriteRenderer.addImageRegionBytes(71, viewX + 45, viewY + 90, ballRects[0], 20, (byte)0, 4);
			 SpriteRenderer.addImageRegionBytes(71, viewX + 61, viewY + 90, ballRects[1], 20, (byte)0, 4);
			 SpriteRenderer.addImageRegionBytes(71, viewX + 77, viewY + 90, ballRects[2], 20, (byte)0, 4);
			 SpriteRenderer.addImageRegionBytes(71, viewX + 93, viewY + 90, ballRects[3], 20, (byte)0, 4);
			 SpriteRenderer.addImageRegionBytes(71, viewX + 109, viewY + 90, ballRects[4], 20, (byte)0, 4);
			 break;
		default:
			break;
		}
		// Draw ascending elements
		if(frame >= 15) {
			// Top Background
			SpriteRenderer.addFilledShape((byte)1, viewX + 0, viewY + 0, 240, 70 + (frame - 13) * 7, true, 20, 0xB2519E, 9);
			// Bottom Background
			SpriteRenderer.addFilledShape((byte)1, viewX + 0, viewY + 125 - (frame - 13) * 7, 240, 82 + (frame - 13) * 7, true, 20, 0xB2519E, 9);
			
			// Top wall top part
			SpriteRenderer.addImageRegionShorts(70, viewX + 0, viewY + 64 + (frame - 13) * 7, wallRects[1], 20, (byte)0, 10);
			// Top wall Top part Right
			SpriteRenderer.addImageRegionShorts(70, viewX + 120, viewY + 64 + (frame - 13) * 7, wallRects[1], 20, (byte)1, 10);
			// Top wall bottom part
			SpriteRenderer.addImageRegionShorts(70, viewX + 0, viewY + 121 - (frame - 14) * 7, wallRects[0], 20, (byte)0, 10);
			// Top wall bottom part Right
			SpriteRenderer.addImageRegionShorts(70, viewX + 120, viewY + 121 - (frame - 14) * 7, wallRects[0], 20, (byte)1, 10);
			// Top wall material
			SpriteRenderer.addImageRegionShorts(70, viewX + 0, viewY + 70, wallRects[2], 20, (byte)1, 8);
			SpriteRenderer.addFilledShape((byte)1,  viewX + 0, viewY + 70, wallRects[2][2], wallRects[2][3], true, 20, 0xB5F5FF, 2);
			
			// Same 32-pixel shift as the first branch, then all five balls in their final places.
			viewX += 32;
			SpriteRenderer.addImageRegionBytes(71, viewX + 45, viewY + 90, ballRects[0], 20, (byte)0, 4);
			SpriteRenderer.addImageRegionBytes(71, viewX + 61, viewY + 90, ballRects[1], 20, (byte)0, 4);
			SpriteRenderer.addImageRegionBytes(71, viewX + 77, viewY + 90, ballRects[2], 20, (byte)0, 4);
			SpriteRenderer.addImageRegionBytes(71, viewX + 93, viewY + 90, ballRects[3], 20, (byte)0, 4);
			SpriteRenderer.addImageRegionBytes(71, viewX + 109, viewY + 90, ballRects[4], 20, (byte)0, 4);
		}
	}

	/** Frame counter for timed transitions. @return {@code true} when the counter finishes. */
	public boolean advanceFrame() {
		// Free sprite resources at step 1
		switch(stepCounter) {
			// Releases sprites when the count is 1 and returns true once it reaches 6; at 6 it
			// returns before incrementing, so later calls keep returning true.
			case 1:
				SpriteRenderer.releaseAll();
				break;
			case 6:	
				return true;
			default:
				break;
		}
		stepCounter++;
		return false;
	}

	/**  Closes the screen with two black panels, then moves on to the game over menu, the completion message or the next level. */
	private void drawPanelsClosing(Graphics g) {
		// The panels are drawn in screen coordinates, so the viewport is reset first.
		Level.setViewport(0, 0);
		// For 32 frames the top panel grows down from the top edge and the bottom panel rises from
		// the bottom edge by 5 px per frame, e.g. 155 px each at frame 31; depths 2000 and 2002
		// keep them above the game.
		if(stepCounter < 32) {
			SpriteRenderer.addFilledShape((byte)1,  Level.viewX, Level.viewY, SCREEN_WIDTH, stepCounter * 5, true, (Graphics.LEFT | Graphics.TOP), 0x000000, 2000);
			SpriteRenderer.addFilledShape((byte)1,  Level.viewX, Level.viewY + SCREEN_HEIGHT - stepCounter * 5, SCREEN_WIDTH, SCREEN_HEIGHT / 2,  true, (Graphics.LEFT | Graphics.TOP), 0x000000, 2002);
		}else {
			// gameOver comes from the model; otherwise the level just played counts as won.
			if(gameModel.gameOver) {
				setState(STATE_GAME_OVER_MENU);
			}else {
				// Same per-mode counts as LEVEL_COUNTS; e.g. in mode 2, finishing level 7 makes
				// level 8, which exceeds 7 and shows the completion message.
				int numLevels = 0;
				switch(BattleCanvas.gameMode){
					case 0:
						numLevels = 25;
						break;
					case 1:
						numLevels = 22;
						break;
					case 2:
						numLevels = 7;
						break;
					case 3:
						numLevels = 7;
						break;
				}
				if(++gameModel.level > numLevels) {
					setState(STATE_ALL_LEVELS_DONE);
				}else {
					setState(STATE_LOADING);
				}
				// Records the next level as reached, even after the last one, e.g. 8 in mode 2;
				// level select also clamps to LEVEL_COUNTS, so that value is not offered.
				updateBestScore(gameModel.level);
			}
		}
		// Also runs after setState, so the next state starts with stepCounter at 1.
		stepCounter++;
	}

	/**
	 * Opens two black panels from the centre of the screen, then moves on to the start trail.
	 */
	private void drawPanelsOpening(Graphics g) {
		// At step 1 the top panel covers the top half (160 px) and the bottom panel starts at the
		// centre. Each frame both recede by 5 px. After 30 frames the start trail begins.
		if(stepCounter < 30) {
            SpriteRenderer.addFilledShape((byte)1,  Level.viewX, Level.viewY, SCREEN_WIDTH, SCREEN_HEIGHT / 2 - (stepCounter - 1) * 5, true, (Graphics.LEFT | Graphics.TOP), 0x000000, 2000);
            // The bottom panel is 180 px tall, which reaches past the bottom edge at every offset
            // used here.
            SpriteRenderer.addFilledShape((byte)1,  Level.viewX, Level.viewY + SCREEN_HEIGHT / 2 + (stepCounter - 1) * 5, SCREEN_WIDTH, 180, true, (Graphics.LEFT | Graphics.TOP), 0x000000, 2002);
		}else {
			// The trail sweep starts from stepCounter 1 because of the increment below.
			setState(STATE_START_TRAIL);
		}
		stepCounter++;
	}
	
	public void drawSoundPrompt(Graphics g) {
		fillScreen(g, 0);
		// The question is centred; the two answers sit in the bottom corners at x 10 and 230,
		// above the soft keys that answer them.
		SpriteRenderer.addText((byte)4, "是否开启音乐", SCREEN_WIDTH >>> 1, SCREEN_HEIGHT >>> 1, Graphics.BOTTOM | Graphics.HCENTER, 0xFFFFFF, 50);
		SpriteRenderer.addText((byte)4, "是", 10, 305, Graphics.BOTTOM | Graphics.HCENTER, 0xFFFFFF, 50);
		SpriteRenderer.addText((byte)4, "否",230, 305, Graphics.BOTTOM | Graphics.HCENTER, 0xFFFFFF, 50);
	}
	
	private void drawGameOverMenu(Graphics g) {
		fillScreen(g, 0);
		// stepCounter is the highlighted row, drawn red; the key handler keeps it within 0 to 2.
		SpriteRenderer.addText((byte)4, "重新开始", (SCREEN_WIDTH >>> 1), 140, Graphics.BOTTOM | Graphics.HCENTER, stepCounter == 0 ? 0xFF0000 : 0xFFFFFF, 50);
		SpriteRenderer.addText((byte)4, "返回菜单", (SCREEN_WIDTH >>> 1), 160, Graphics.BOTTOM | Graphics.HCENTER, stepCounter == 1 ? 0xFF0000 : 0xFFFFFF, 50);
		SpriteRenderer.addText((byte)4, "退出游戏", (SCREEN_WIDTH >>> 1), 180, Graphics.BOTTOM | Graphics.HCENTER, stepCounter == 2 ? 0xFF0000 : 0xFFFFFF, 50);
		
		// Marker to the left of the selected item

		switch(stepCounter){
			case 0:
				// The marker is an 11x11 cut of image 82 anchored bottom-left (36) at x 70, on the
				// same bottom line as the selected row.
				SpriteRenderer.addImageRegion(82, 70, 140, 0, 0, 11, 11, 36, (byte)0, 60);
				break;
			case 1:
				SpriteRenderer.addImageRegion(82, 70, 160, 0, 0, 11, 11, 36, (byte)0, 60);
				break;
			case 2:
				SpriteRenderer.addImageRegion(82, 70, 180, 0, 0, 11, 11, 36, (byte)0, 60);
				break;
			default:
				break;
		}
		
		
	}
	
	private void drawAboutScreen(Graphics g) {
		fillScreen(g, 0);
		int viewX = Level.viewX;
		int viewY = Level.viewY;
		
		SpriteRenderer.addText((byte)4, "关      于", 120 + viewX,  20 + viewY, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
		g.setFont(smallFont);
		
		for(int i = 0; i < aboutLines.length; i++) {
			SpriteRenderer.addText((byte)4, aboutLines[i], 120 + viewX, 40 + i * 20 + viewY, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
		}
	}
	
	/**
	 * selectedIndex 0 to 3 hand the matching game text to drawTextPage, while 4 draws the item
	 * page with one item per stepCounter value.
	 */
	private void drawHelpPages(Graphics g) {
		fillScreen(g, 0);
		// pageTick only drives the animated icons of items 3 and 5.
		pageTick++;
		// Navigation arrows
        if(selectedIndex != 0) {
		    SpriteRenderer.addText((byte)4, "<<", 5 + Level.viewX, 64 + Level.viewY, Graphics.LEFT | Graphics.TOP, 0xF0F0FF, 111);
        }
        
		if(selectedIndex != 4) {
		    SpriteRenderer.addText((byte)4, ">>",  235 + Level.viewX,  64 + Level.viewY,  Graphics.RIGHT| Graphics.TOP , 0xF0F0FF, 111);
		}
		if(selectedIndex == 4) {
			g.setFont(smallFont);
			SpriteRenderer.addText((byte)4,"道具介绍", 121 + Level.viewX, 5  + Level.viewY , Graphics.TOP | Graphics.HCENTER, 0xF0F0FF, 111);
			
			 
			// Maps an item number to its icon cell in image 113, which is four 17-pixel cells
			// wide; e.g. item 2 reads order 5, the cell at x 17, y 17.
			byte[] order = { 1, 0, 5, 3, 4, 2, 7 };
			
			// 道具介绍 7
			String[] helpLines = {
				"时光倒流，在规定时间内,所有彩球倒退。",
				"时光停止，在规定时间内,所有彩球停止移动。",
				"雷电，选择一种球颜色被消毁。",
				"火球，消毁它碰到所有的球。",
				"流行雨，消毁屏幕里所有的球。",
				"点金术，将6个球变成同一颜色。",
				"在本关内分数加倍。"
			};
			
			// Stored so the help key handler bounds up and down paging on this page.
			pageCount = order.length - 1;
			switch(stepCounter){
			    case 0:
			    case 1:
			    case 2:
			    case 4:
			    case 6:
					SpriteRenderer.addImageRegion(113, 120 + Level.viewX - 10, 42 + Level.viewY, order[stepCounter] % 4 * 17, order[stepCounter] / 4 * 17,  17, 17, Graphics.LEFT | Graphics.TOP, (byte)0, 120);
					break;
				case 3:
					// Items 3 and 5 use animated frames from GameScreen2's tables instead of image
					// 113, cycling every 3 or 6 paints through pageTick.
					SpriteRenderer.addImageRegionShorts(47, 120 + Level.viewX - 10,  42 + Level.viewY, GameScreen2.tileRects[pageTick % 3], Graphics.LEFT | Graphics.TOP, (byte)0, 298);
					break;
				case 5:
					SpriteRenderer.addImageRegionShorts(1, 120 + Level.viewX - 10,  42 + Level.viewY, GameScreen2.smallRects[pageTick % 6], Graphics.LEFT | Graphics.TOP, (byte)0, 298);
				break;
			}
			
			// Wrap the description every 9 characters
			for(int i = 0; i < helpLines[stepCounter].length()/ 9+ 1; i++) {
				// Cuts the description into 9-character slices, one per 20-pixel row from y 80: a
				// 19-character line gives slices 0-9, 9-18 and 18-19; when the length is a
				// multiple of 9 the last slice is empty.
				SpriteRenderer.addText((byte)4,helpLines[stepCounter].substring( (i * 9),  (i + 1) * 9 > helpLines[stepCounter].length() ? helpLines[stepCounter].length() : (i + 1) * 9), 240 >>> 1 + Level.viewX,  80 + Level.viewY + i * 20,Graphics.TOP | Graphics.HCENTER,0xF0F0FF, 111);
				
			}
			
			// Skips drawTextPage, which would index helpTexts past its four entries.
			return;
		}
		drawTextPage(g, selectedIndex, helpTexts[selectedIndex]);
	}
	
	/**
	 * Shows one page of a game's help: the name, the game image, then five lines starting at
	 * stepCounter * 5, with arrows when pages exist above or below.
	 */
	private void drawTextPage(Graphics g, int index, String[] lines) {
		int itemsPerPage = 5;
		int lineHeight = 20;

		pageCount = (lines.length - 1) / itemsPerPage + 1;

		if(stepCounter >= pageCount || stepCounter < 0) {
			// Wraps one step past either end: -1 becomes pageCount - 1 and pageCount becomes 0.
			stepCounter = (stepCounter + pageCount) % pageCount;
		}

		int start = stepCounter * itemsPerPage;

		// Indexed by game; the same image ids appear in the game list carousel.
		final byte[] apples = { 98, 99, 100, 101 };

		// The image height places the text block below it, from y 40 + h.
		int w = SpriteRenderer.getImage(apples[index]).getWidth();
	    int h = SpriteRenderer.getImage(apples[index]).getHeight();

		// Game title text and title image
		String[] titles = { "天使弹球", "飞龙在天", "远古青蛙", "别有洞天" };
		g.setFont(smallFont);
		SpriteRenderer.addText((byte)4, titles[(index)], 121 + Level.viewX, 5 + Level.viewY, Graphics.TOP | Graphics.HCENTER, 0xF0F0FF, 111);
		
		// Subtracting half the width centres the image on x 120.
		SpriteRenderer.addImage(apples[index], Level.viewX + 120 - ((w >>> 1)), Level.viewY + 30, 20, (byte)0, 112);
  
		for(int i = 0; i < itemsPerPage && start + i < lines.length; i++) {
			SpriteRenderer.addText((byte)4, lines[(start + i)], Level.viewX + 120, 40 + h + i * lineHeight + Level.viewY, Graphics.TOP | Graphics.HCENTER,0xF0F0FF, 111);
		}

		if(stepCounter != pageCount - 1) {
			// Arrow near the bottom edge while more pages follow; the copy below with transform 2
			// sits just under the image when earlier pages exist.
			SpriteRenderer.addImage(43, 120 , 314, Graphics.LEFT | Graphics.TOP, (byte)0,120);
		}
		if(stepCounter != 0) {
			SpriteRenderer.addImage(43, 120 , 30 + h,Graphics.LEFT | Graphics.TOP, (byte)2,120);
		}
	}
	
	public void drawScrollText(Graphics g, String[] lines) {
		g.translate(0, 0);
		
		int itemsPerPage = 6;
		int lineHeight = 20;

		pageCount = (lines.length - 1) / itemsPerPage + 1;

		if(stepCounter >= pageCount || stepCounter < 0) {
			stepCounter = (stepCounter + pageCount) % pageCount;
		}

		int start = stepCounter * itemsPerPage;

		g.setFont(smallFont);
		for(int i = 0; i < itemsPerPage && start + i < lines.length; i++) {
			// Rows start at y 111 plus the viewport, inside the panel drawn by drawHelpScreen, at
			// depth 4 above the panel's depth 2.
			SpriteRenderer.addText((byte)4,lines[(start + i)], Level.viewX + 120, 55 + i * lineHeight + Level.viewY + 56, Graphics.TOP | Graphics.HCENTER,0xF0F0FF, 4);
		}

		if(stepCounter != 0) {
		    // << is right-anchored at x 119 and >> left-anchored at x 121, so the two meet in the
		    // middle.
		    SpriteRenderer.addText((byte)4, "<<", 119 + Level.viewX,  170 + Level.viewY + 56,Graphics.RIGHT | Graphics.TOP, 0xF0F0FF, 4);
		}
		if(stepCounter != pageCount - 1) {
		    SpriteRenderer.addText((byte)4, ">>", 121 + Level.viewX,  170 + Level.viewY + 56, Graphics.LEFT | Graphics.TOP, 0xF0F0FF, 4);
		}
	}
	
	
	private void drawSoundSettings(int viewX, int viewY, Graphics g) {
		SpriteRenderer.addText((byte)4, "声音设置", 121 + viewX, 30 + viewY, Graphics.TOP | Graphics.HCENTER, 0xF0F0FF, 1);
		// Only the on/off label changes here; left or right flips soundOn in keyPressed.
		if(soundOn) {
			SpriteRenderer.drawText(g, "声音: 开", viewX + 120, 80 + viewY, Graphics.TOP | Graphics.HCENTER, 0xF0F0FF);
		}else {
			SpriteRenderer.drawText(g, "声音: 关", viewX + 120, 80 + viewY, Graphics.TOP | Graphics.HCENTER, 0xF0F0FF);
		}
	}
	
	/**
	 * Several handlers use stepCounter as the selection, relying on setState having reset it to 0
	 * when the screen was entered.
	 */
	public void keyPressed(int keyCode){
		keyHeld = true;
		switch(state){

			case STATE_LOGO_3:
				// Each logo image is released as soon as its screen is left.
				SpriteRenderer.releaseImage(79);
				setState(STATE_LOGO_2);
				break;
			case STATE_LOGO_2:
				SpriteRenderer.releaseImage(107);
				setState(STATE_LOGO_1);
				break;
			case STATE_LOGO_1:
				SpriteRenderer.releaseImage(41);
				setState(STATE_SOUND_PROMPT);
				break;
			case STATE_SPLASH_END:
				if(stepCounter >= 40) {
					stepCounter = 0;
				}
				break;		
			case STATE_TITLE:
				switch(keyCode){
					case KEY_SOFT_LEFT:
					case KEY_FIRE:
						// stepCounter is the highlighted title option, 0 to 5, which drawTitle
						// also uses to pick the label row.
						switch(stepCounter) {
							case OPTION_0:
								// Option 0 leads to the level select: the slot is reset to 1 and
								// saved best levels are loaded so every reached level can be
								// offered; a failed load leaves bestScores as it was.
								selectedSlot = 1;
								try {
									loadScores();
								} catch(Exception e) {}
								BattleCanvas.playerScore = 0;
								setState(STATE_CHOOSE_GAME_FOR_LEVEL);
								break;
							case OPTION_1:
								// Option 1 starts at level 1, and STATE_CHOOSE_GAME goes to
								// loading without the level select.
								gameModel.level = 1;
								try {
									loadScores();
								} catch(Exception e) {}
								BattleCanvas.playerScore = 0;
								setState(STATE_CHOOSE_GAME);
								break;
							case OPTION_2: //声音设置
								setState(STATE_SOUND_SETTINGS);
								break;
							case OPTION_3: //帮助介绍
								setState(STATE_HELP_PAGES);
								stepCounter = 0;
								break;
							case OPTION_4: //关于
								setState(STATE_ABOUT);
								break;						
							case 5:	//退出游戏
								setState(STATE_EXIT);
								break;
						}
						break;
					// Left and right wrap the title selection across the six options 0 to 5.
					case KEY_LEFT:
						if(stepCounter > 0) {
							stepCounter--;
						} else {
							stepCounter = 5;
						}
						break;					
					case KEY_RIGHT:
						if(stepCounter < 5) {
							stepCounter++;
						} else {
							stepCounter = 0;
						}
						break;					
				}
				break;
			case STATE_MENU:
				switch(keyCode){
					case KEY_SOFT_LEFT:
					case KEY_FIRE:
						switch(stepCounter) {						
							case 0:  // resume
							{
								// Restores the viewport saved when the menu was opened from play.
								Level.setViewport(savedX, savedY);
								setState(STATE_GAME);
							}
								break;
							case 1:	// back to the title screen
							{
								Level.setViewport(0, 0);
								setState(STATE_RETURN_MESSAGE);
							}
								break;
							case 3:	// help
								setState(STATE_HELP_SCREEN);
								break;	
						}
						break;
						case KEY_LEFT: 
						case DIGIT_4:   // sound toggle
							// Only row 2, the sound toggle, reacts to left and right, and either
							// direction flips the flag.
							if(stepCounter == 2) {
								soundOn = !soundOn;
								if(soundOn) {
									if(state != STATE_MENU) {
									    addSfx((byte)2);
									}
								}else{
									if(sound != null){
										sound.stopAll();
									}
								}
							}
						break;					
						case KEY_RIGHT:
						case DIGIT_6: 
							if(stepCounter == 2) {
								soundOn = !soundOn;
								if(soundOn) {
									if(state != STATE_MENU) {
									    addSfx((byte)2);
									}
								}else{
									if(sound != null){
										sound.stopAll();
									}
								}
							}
						break;					
						case KEY_DOWN:
						case DIGIT_8:             
							// Up and down clamp to rows 0 to 3 rather than wrapping.
							if(stepCounter < 3) {
								stepCounter++;
							} else {
								stepCounter = 3;
							}
						break;					
						case KEY_UP:
						case DIGIT_2:    
							if(stepCounter > 0) {
								stepCounter--;
							} else {
								stepCounter = 0;
							}
						break;					
				}
				break;
			case STATE_SOUND_SETTINGS:
     	      // Left and right both flip soundOn; turning it off stops whatever is playing,
     	      // turning it on plays effect 2 through addSfx.
     	      switch(keyCode){     	  
     	         case KEY_LEFT:
     	         case DIGIT_4:             
     	        	 soundOn = !soundOn;
     	        	 if(soundOn){
     	        		 if(state != STATE_MENU) {
     	        			 addSfx((byte)2);
     	        		 }
     	        	 }else{
     	        		 if(sound != null){
     	        			 sound.stopAll();
     	        		 }
     	        	 }
     	          break;	
     	         case KEY_RIGHT:
     	         case DIGIT_6:
     	            soundOn = !soundOn;
     	            if(soundOn){
     	        	   if(state != STATE_MENU) {
     	        	       addSfx((byte)2);
     	               }
     	            }else{
     	        	   if(sound != null){
     	        		   sound.stopAll();
     	        	   }
     	            }
     	          break;				
     	         case KEY_SOFT_RIGHT:
     	        	// Returns to the state that opened the settings, the title when reached from
     	        	// its menu.
     	        	setState(returnState);
     	          break;
     	      }
			break;			
            case STATE_HELP_PAGES:
                switch(keyCode){
                    case KEY_SOFT_RIGHT:
                     // Leaving resets the page so the next visit starts at the first game's first
                     // page.
                     selectedIndex = 0;
                     stepCounter = 0;
                     setState(returnState);
                     break;                
                    case KEY_RIGHT:
                    case DIGIT_6:
                     stepCounter = 0;
                     // Switching to another page resets paging and wraps selectedIndex across 0 to
                     // 4, where 4 is the item page.
                     if(++selectedIndex > 4) {
                        selectedIndex = 0;
                     }
                    break;                    
                    case KEY_LEFT:
                    case DIGIT_4:
                     stepCounter = 0;
                     if(--selectedIndex < 0){
                         selectedIndex = 4;
                     }
                     break;    
                    case KEY_DOWN:
                    case DIGIT_8:
                     // Bounded by pageCount as computed on the last paint.
                     if(stepCounter < pageCount - 1) {
                        stepCounter++;
                     }
                     break;
                    case KEY_UP:
                    case DIGIT_2:
                     if(stepCounter > 0) {
                        stepCounter--;
                     }
                     break;
            }
            break;
            case STATE_GAME:
            case STATE_LEVEL_WON:
            case STATE_START_TRAIL:
				// The model sees every key first, including the soft keys handled below.
				gameModel.handleKey(keyCode);
				switch(keyCode){
					case KEY_SOFT_RIGHT:
						// In the pause screen only soft-right is handled, and it returns to play.
						setState(STATE_PAUSED);
						break;
					case KEY_SOFT_LEFT:
						// The current viewport is stored so resume can restore it after the menu
						// has moved it.
						savedX = Level.viewX;
						savedY = Level.viewY;
						setState(STATE_MENU);
						break;
				}
				break;
			case STATE_GAME_OVER_MENU:
	            switch(keyCode){
	                case KEY_SOFT_LEFT:
	                case KEY_FIRE:
	                case DIGIT_5:                  
	                	switch(stepCounter) {
							case OPTION_0:
								// Restart goes back to loading with gameModel.level untouched,
								// since drawPanelsClosing advances the level only when the game
								// was not over.
								setState(STATE_LOADING);
							break;
							case OPTION_1:
								setState(STATE_TITLE);
							break;
							case OPTION_2:
								setState(STATE_EXIT);
							break;
						}
						break;							
	                case KEY_DOWN:
	                case DIGIT_8:                  
	                     if(stepCounter < 2) {
	                        stepCounter++;
	                     } 
	                break;	                
	                case KEY_UP:
	                case DIGIT_2:
	                     if(stepCounter > 0){
	                         stepCounter--;
	                      } 
	                        break;
				}
				break;
			case STATE_PAUSED:
				switch(keyCode){	
					case KEY_SOFT_RIGHT:
						setState(STATE_GAME);
						break;
				}       
				break;
			case STATE_CHOOSE_GAME:
			case STATE_CHOOSE_GAME_FOR_LEVEL:
				switch(keyCode){	
					case KEY_SOFT_RIGHT:
						setState(STATE_TITLE);
						break;
					case KEY_SOFT_LEFT:
					case KEY_FIRE:
					case DIGIT_5:
						// The highlighted carousel entry becomes the game mode, which indexes
						// keyHelpTexts, bestScores and LEVEL_COUNTS and picks the level count in
						// drawPanelsClosing.
						BattleCanvas.gameMode = (byte)stepCounter;
						sound.stopAll();
						// STATE_CHOOSE_GAME goes straight to loading. STATE_CHOOSE_GAME_FOR_LEVEL shows the level
						// select first.
						if(state == STATE_CHOOSE_GAME) {
						    setState(STATE_LOADING);
						    break;
						}
						setState(STATE_LEVEL_SELECT); 
						break;
					case KEY_DOWN:
					case DIGIT_8:
						// A selection change restarts the typewriter text from its beginning.
						textCursor = 0;
						// Down and up wrap across the four games.
						if(stepCounter < 3) {
							stepCounter++;
						} else {
							stepCounter = 0;
						}
						break;						
					case KEY_UP:
					case DIGIT_2:
						textCursor = 0;
						if(stepCounter > 0){
							stepCounter--;
						}else {
							stepCounter = 3;
						}
						break;
				}
				break;
			case STATE_SOUND_PROMPT:
				// 是 over the left soft key turns the music on, 否 over the right one leaves it off;
				// either way the intro animation plays before the title.
				switch(keyCode){
					// Other keys are ignored, so the prompt waits for a soft key.
					case KEY_SOFT_LEFT:
					case KEY_SOFT_RIGHT:
						soundOn = keyCode == KEY_SOFT_LEFT;
						setState(STATE_LOADING_SCREEN);
						break;
				}
				break;
			case STATE_LEVEL_SELECT:
				switch(keyCode){
					case KEY_LEFT:
					case DIGIT_4:
						if(selectedSlot > 1) {
							// Never below level 1.
							selectedSlot--;
						}
						break;
					case KEY_RIGHT:
					case DIGIT_6:
						// Up to the best level reached in this mode, and never past its last level.
						if(selectedSlot < bestScores[BattleCanvas.gameMode] && selectedSlot < LEVEL_COUNTS[BattleCanvas.gameMode]) {
							selectedSlot++;
						}
						break;
					case KEY_SOFT_LEFT:
					case KEY_FIRE:
					case DIGIT_5:
						// Loads the chosen level; playerScore was reset when the title option was
						// picked.
						gameModel.level = (byte)selectedSlot;
						setState(STATE_LOADING);
						break;
					case KEY_SOFT_RIGHT:
						setState(STATE_CHOOSE_GAME_FOR_LEVEL);
						break;
				}
				break;
			case STATE_ABOUT:
				if(keyCode == KEY_SOFT_RIGHT) {
					setState(returnState);
				}
				break;
			case STATE_HELP_SCREEN:
				// drawScrollText wraps the page number, so stepCounter may step past either end.
				switch(keyCode){
					case KEY_SOFT_RIGHT:
						setState(returnState);
						break;
					case KEY_LEFT:
					case DIGIT_4:
						stepCounter--;
						break;
					case KEY_RIGHT:
					case DIGIT_6:
						stepCounter++;
						break;
				}
				break;
			case STATE_RESERVED_12:
				break;
		}
	}

	/**
	 * Every release clears the held flag, but the model is told only in the three play states that
	 * also forward presses to it.
	 */
	public void keyReleased(int keyCode) 
	{
		keyHeld = false;
	    if(state == STATE_GAME || state == STATE_START_TRAIL || state == STATE_LEVEL_WON) {
			gameModel.tickPlayer();
	    }
	}
	
	/**
	 * Draws everything queued during this paint in depth order, then empties the queue for the
	 * next frame.
	 */
	private void flushSprites(Graphics g){
		// Reorder sprites back-to-front by depth
		sortSprites();
		 // Draw each sprite in queue order
		for(int i = 0; i < SpriteRenderer.historyCount; i++){
			SpriteRenderer.drawItem(g, SpriteRenderer.history[i]);
		}
		
		//Reset sprite queue for the next frame
		SpriteRenderer.historyCount = 0;
	}
	
	/**
	 * Stable insertion sort of the queued ids by ascending depth, so lower depths are drawn first
	 * and equal depths keep their queue order; e.g. depths 9, 11, 9 become 9, 9, 11.
	 */
	private void sortSprites(){
		int spriteId = 0;
		// Insertion sort
		for(int i = 1; i < SpriteRenderer.historyCount; i++){
			spriteId = SpriteRenderer.history[i];
			// Compare by depth
			if(SpriteRenderer.depth[spriteId] < SpriteRenderer.depth[SpriteRenderer.history[i-1]]){
				int j = i - 1;
				int tmp = SpriteRenderer.history[i];
				// Shifts entries with a greater depth one place right until an entry whose depth
				// is not greater than the moved one is found.
				do{
					SpriteRenderer.history[j + 1] = SpriteRenderer.history[j];
				}while(--j >= 0 && SpriteRenderer.depth[tmp] < SpriteRenderer.depth[SpriteRenderer.history[j]]);
				SpriteRenderer.history[j + 1] = tmp;
			}
		}
	}

	/** Called when the app is brought back to focus. */
	public void showNotify() {
		// Resuming from the pause screen re-enters play with paused set, so paint draws one game
		// frame and returns to the pause screen, where soft-right resumes.
		if(state == STATE_PAUSED) {
			setState(STATE_GAME);
			paused = true;
			repaint();
		}
	}

	/** Called when the app loses focus; pauses the game. */
	public void hideNotify() {
		// Only STATE_GAME is paused on losing focus. STATE_LEVEL_WON and STATE_START_TRAIL keep their
		// state.
		if(state == STATE_GAME) {
			setState(STATE_PAUSED);
			repaint();
		}
	}

	public void deleteRecords() {
		try {
			// The name must match openRecords; saveScores deletes the store before each write, so
			// it holds a single record.
			RecordStore.deleteRecordStore("Squirrel");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void openRecords() {
		try{
		    // Open (or create) the record store by name
			recordStore = RecordStore.openRecordStore("Squirrel", true);
		}catch(Exception e) {
			// Failures are only printed, and callers then use whatever recordStore already held.
			e.printStackTrace();
		}
	}
	
	public void updateBestScore(int newScore) {
		// Only an improvement is written, so the store is rewritten once per new best level.
		if(newScore > bestScores[BattleCanvas.gameMode]) {
			bestScores[BattleCanvas.gameMode] = newScore;
			try {
				// Flush updated scores to record store
				saveScores();
			} catch(Exception e) {}
		}
	}

	public void saveScores() throws Exception {
		// Deleting first makes the fresh store's only record get id 1, which loadScores reads;
		// record ids in a new MIDP record store start at 1.
		deleteRecords();
		openRecords();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(output);

		// Four big-endian ints, 16 bytes, one per game mode in mode order.
		for(int i = 0; i < bestScores.length; i++) {
			dataOut.writeInt(bestScores[i]);
		}

		byte[] data = output.toByteArray();

		output.close();
		dataOut.close();

		recordStore.addRecord(data, 0, data.length);
		recordStore.closeRecordStore();
	}
	
	public boolean loadScores() {
		openRecords();
		try {
			// Record id 1 must exist. If the store is new or empty, getRecord throws, the store is
			// closed, this returns false and bestScores keeps its values.
			ByteArrayInputStream byteIn = new ByteArrayInputStream(recordStore.getRecord(1));
			DataInputStream  dataIn  = new DataInputStream(byteIn);
			byteIn.close();
			dataIn.close();
			// Reads the four ints in the order saveScores wrote them.
			for(int i = 0; i < bestScores.length; i++) {
				bestScores[i] = dataIn.readInt();
			}
			recordStore.closeRecordStore();
			return true;
		} catch(Exception e) {
			e.printStackTrace();
			// Closing is attempted after a read failure too, and any error from the close is
			// ignored.
			try {
				recordStore.closeRecordStore();
			} catch(Exception ce) {}
		}
		return false;
	}
	
	void drawTypewriterText(int x, int y, int cursorVisible, int speed, String text) {
		// Stores the advanced cursor back in the field so the text keeps scrolling across calls.
		textCursor = drawTypewriter(x, y, cursorVisible, speed, text, textCursor);
	}
	
	// Scrolls text one character at a time, showing cursorVisible characters
	public int drawTypewriter(int x, int y, int cursorVisible, int speed, String text, int textCursor) {
		int pos = 0;
		int maxPos = text.length(); 
        // The cursor runs from 0 to text length + cursorVisible - 1, so the text scrolls fully in
        // and fully out before restarting.
        if(textCursor >= maxPos + cursorVisible) {
        	textCursor = 0; 
        }	       
        
        char[] restore = new char[maxPos];
        char[] fn = text.toCharArray();
        
      	// Draws the cursorVisible characters that end just before textCursor, 10 px apart: for a
      	// 5-character text with window 3 and cursor 4, characters 1 to 3 go at x, x + 10 and x +
      	// 20; positions outside the text are skipped, giving the empty lead-in and tail.
      	for(pos = (textCursor - cursorVisible); pos < textCursor; pos ++) {
    		if(pos >= 0 && pos < maxPos){
    			char[] ca = new char[1];
    		    ca[0] = fn[pos];	    	    
    		    String c = new String(ca);
    	    	
    	    	SpriteRenderer.addText((byte)4,c, x + (pos - textCursor + cursorVisible) * 10, y,  (Graphics.LEFT | Graphics.BOTTOM), 0xFFFFFF, 2000);
    		}
    	}	    	
               	        		    	
        // The cursor moves one step each time spriteIndex lands one above a multiple of speed,
        // e.g. every fourth call with speed 4; this call advances spriteIndex too, as paint does
        // in the play states.
        if((++gameModel.spriteIndex) % speed == 1) {	    	    		
			textCursor++;
			if(textCursor >= maxPos + cursorVisible) {
				textCursor = 0; 
			}	       
        }	
        
        return textCursor;
	}
	
	private void advanceFlyingBalls() {
		// In mode 3 the panels close on the first frame, without the clearing step.
		if(BattleCanvas.gameMode != 3){
			for(int i = 0; i < gameModel.cars.length; ++i){
				if(gameModel.cars[i] == null) {
					continue;
				}
				// setSpeedAll(13) is applied to every remaining unit on every frame.
				gameModel.cars[i].setSpeedAll(13);
				// When the head reaches the position half the coord count minus 2, the first
				// segment is removed; a unit is dropped once no segments remain.
				if(gameModel.cars[i].headPathPos == gameModel.cars[i].pathCoords.length / 2 - 2) {	
			        gameModel.cars[i].segments.removeElementAt(0);   
				}
				// Trail empty - remove this unit
			    if(gameModel.cars[i].segments.size() == 0){
			        gameModel.cars[i] = null;
		        }
			}
			// Check if all units are gone
		    if(gameModel.allUnitsGone()) {	
				setState(STATE_PANELS_CLOSING);
			}
		}else{
			setState(STATE_PANELS_CLOSING);
		}
	}
	
	/**
	 * Draws a 1-based level number: the value is lowered to a 0-based index that picks glyph
	 * regions from image 39.
	 */
	public void drawLevelCounter(Graphics g, int level){
		level--;	
		fillScreen(g, 0x24004A);
		int LEVEL_X = 32;
		// Region 12 is drawn above the band and again with transform 2 below it, around the
		// 0x9251B2 band filled from y 93.
		SpriteRenderer.addImageRegionBytes(39, LEVEL_X + 81, 85, spriteRects[12], 20, (byte)0, 10);
		SpriteRenderer.addImageRegionBytes(39, LEVEL_X + 81, 119, spriteRects[12], 20, (byte)2, 10);
		SpriteRenderer.addFilledShape((byte)1, 0, 93, 240, 23, true, 20, 0x9251B2, 2);
		// Index 0 to 9 uses one glyph, spriteRects[level]; 10 to 18 draw glyph 9 then level % 10;
		// 19 draws glyphs 1 and 9; 20 and above draw glyphs 1 and 9 then level % 20, e.g. slot 23
		// gives index 22 and a third glyph from spriteRects[2]. Glyphs 10 and 11 flank the number
		// and move 3 px outward in the three-glyph form.
		if(level <= 9) {
			SpriteRenderer.addImageRegionBytes(39, LEVEL_X + 43, 96, spriteRects[10], 20, (byte)0, 10);
			SpriteRenderer.addImageRegionBytes(39, LEVEL_X + 112, 96, spriteRects[11], 20, (byte)0, 10);
			SpriteRenderer.addImageRegionBytes(39, LEVEL_X + 76, 100, spriteRects[level], 20, (byte)0, 10);
		}else if(level >= 10 && level < 19) {
			SpriteRenderer.addImageRegionBytes(39, LEVEL_X + 43, 96, spriteRects[10], 20, (byte)0, 10);
			SpriteRenderer.addImageRegionBytes(39, LEVEL_X + 112, 96, spriteRects[11], 20, (byte)0, 10);
			SpriteRenderer.addImageRegionBytes(39, LEVEL_X + 67, 98, spriteRects[9], 20, (byte)0, 10);
			SpriteRenderer.addImageRegionBytes(39, LEVEL_X + 85, 100, spriteRects[level % 10], 20, (byte)0, 10);
		}else if(level == 19) {
			SpriteRenderer.addImageRegionBytes(39, LEVEL_X + 43, 96, spriteRects[10], 20, (byte)0, 10);
			SpriteRenderer.addImageRegionBytes(39, LEVEL_X + 112, 96, spriteRects[11], 20, (byte)0, 10);
			SpriteRenderer.addImageRegionBytes(39, LEVEL_X + 67, 100, spriteRects[1], 20, (byte)0, 10);
			SpriteRenderer.addImageRegionBytes(39, LEVEL_X + 85, 98, spriteRects[9], 20, (byte)0, 10);
		}else {
			SpriteRenderer.addImageRegionBytes(39, LEVEL_X + 40, 96,  spriteRects[10], 20, (byte)0, 10);
			SpriteRenderer.addImageRegionBytes(39, LEVEL_X + 115, 96, spriteRects[11], 20, (byte)0, 10);
			SpriteRenderer.addImageRegionBytes(39, LEVEL_X + 60, 100, spriteRects[1], 20, (byte)0, 10);
			SpriteRenderer.addImageRegionBytes(39, LEVEL_X + 77, 98,  spriteRects[9], 20, (byte)0, 10);
			SpriteRenderer.addImageRegionBytes(39, LEVEL_X + 95, 100, spriteRects[level % 20], 20, (byte)0, 10);
		}		
	}
}
