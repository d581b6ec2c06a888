/*
 * Runs the application's front end as a state machine on this screen's own loop. run() loads
 * assets behind a progress bar and shows each logo frame and the intro. It then shows a yes/no
 * prompt that either opens the sound choice or exits, and afterwards redraws and calls updateFrame
 * every 75 ms until state becomes STATE_EXIT. keyPressed moves between states, and updateFrame
 * runs the handlers for the menu, picture viewer, level start and level result. Those handlers
 * open ChoiceList, MessageScreen or GameScreen modally with running cleared. The unlocked level
 * count and a shown-help flag are read from and written to the sd.dat record.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainScreen extends BaseScreen {

	public static final int[] darkColors = {
		0x666666,
		0xA63E34,
		0x436EC7,
		0x44A280,
		0xFFFF66,
		0xFF9966,
		0x66FFFF,
		0xFF66FF,
		0xFF5FFF,
		0xD9D9D9,
		0xD0D0D0,
		0xF48D8D
	};

	public static final int[] lightColors = {
		0x000000,
		0x91261C,
		0x1946A4,
		0x288B67,
		0xFFFF00,
		0xFF6034,
		0x00FFFF,
		0xFF00FF,
		0xB500B5,
		0xFFFFFF,
		0x979797,
		0xE60000
	};

	// Text ids of the menu entries
	private static final int[] keysMainMenu = { 1, 2, 3, 4, 5, 24, 6 };
	/**
	 * Each array lists text ids passed to showChoiceKeys; the index the list returns is a position
	 * in the array, not the id.
	 */
	private static final int[] keysConfirm = { 8, 9 };
	public static final int[] keysOnOff = { 10, 11 };
	private static final int[] keysRetryExit = { 12, 6 };
	private static final int[] keysContinueRetryExit = { 13, 12, 6 };
	public static final int[] keysGameMenu = { 13, 4, 6 };

	private static final int STATE_LOADING = 0;
	private static final int STATE_LOGO = 1;
	private static final int STATE_INTRO = 2;
	private static final int STATE_MAIN = 3;
	private static final int STATE_MENU = 4;
	private static final int STATE_CURSOR = 5;
	private static final int STATE_MESSAGE = 6;
	private static final int STATE_START_LEVEL = 7;
	private static final int STATE_LEVEL_JUST_PLAYED = 8;
	private static final int STATE_LEVEL_DONE = 9;
	private static final int STATE_OPTIONS = 10;
	private static final int STATE_EXIT = 11;
	private static final int STATE_GAME = 12;

	/**
	 * Selects what paint draws and what updateFrame and keyPressed do.
	 */
	private int state;

	/**
	 * Result code of the last GameScreen: 0 is the result handleLevelResult counts toward
	 * unlocking levels, and 2 leads to the quit prompt.
	 */
	private int choice;

	public static Sprite logoSprite;
	private Sprite coverSprite;
	private Sprite copyrightSprite;
	private Sprite faderSprite;
	public static Sprite backgroundSprite;
	public static Sprite buttonsSprite;
	public static Sprite arrowsSprite;
	public static Sprite mainSprite;
	public static Sprite selectorSprite;
	public static Sprite circlesSprite;
	public static Sprite lifeSprite;
	public static Sprite bordersSprite;

	private int frameCounter;

	public static int bgColor;

	private int selectedIndex;
	private String[] menuItems;
	/**
	 * Progress bar geometry filled by initLayout and read by paintProgressBar.
	 */
	private int[] layoutBox = new int[10];
	private int stepCount;

	private int progressStep;
	private int loopCount = 0;

	public static boolean musicOn = false;
	/**
	 * Set by keyPressed so that playMusic runs on the next updateFrame rather than inside key
	 * handling.
	 */
	private boolean pendingCommand = false;
	private boolean helpShown;
	/**
	 * Persisted count of unlocked levels beyond the first, capped at 9. Levels are 0-based, so
	 * levels 0..levelCount can be picked.
	 */
	private int levelCount = 0;
	private int currentLevel = 0;
	private int cursorPos;
	/**
	 * Highest picture index the viewer may reach; kept equal to levelCount.
	 */
	private int maxCursor;
	private int scrollDir;

	private boolean slideInActive;
	private boolean slideOutActive;
	/**
	 * Frame 0..5 of the current slide, read by paintTransition.
	 */
	private int slideFrame;

	private int fadeColor = lightColors[0];

	protected final void run() throws Exception {
		// STATE_EXIT makes paint draw only the transition until loadAssets switches to
		// STATE_LOADING.
		state = STATE_EXIT;
		bgColor = lightColors[9];
		running = true;

		loadAssets();

		state = STATE_LOGO;
		bgColor = lightColors[9];

		// Each logo frame stays on screen for 2000 ms.
		for (int i = 0; i < logoSprite.frameCount(); i++) {
			GameLoop.markFrame();
			frameCounter = i;
			redraw();
			GameLoop.pause(2000);
		}

		bgColor = 0xCD849E;
		state = STATE_INTRO;
		GameLoop.markFrame();
		redraw();
		GameLoop.pause(1500);

		// Entry 0 of keysConfirm opens the sound on/off choice; entry 1 or a cancel (-1) skips
		// straight to exit.
		if (showChoiceKeys(keysConfirm, 2, FontManager.wrapText(FontManager.getString(27), Screen.width - 12 - 6)) == 0) {
			selectedIndex = 0;
			// The options screen steps between these two labels with left and right; index 0 turns
			// music on.
			menuItems = new String[] {
				FontManager.getString(10) + " >>",
				"<< " + FontManager.getString(11)
			};
			state = STATE_OPTIONS;
		} else {
			state = STATE_EXIT;
		}
		// Handlers called from updateFrame may block on modal screens, so one pass can last far
		// longer than 75 ms.
		do {
			GameLoop.markFrame();
			redraw();
			updateFrame();
			GameLoop.pause(75);
		} while (state != STATE_EXIT);
		// On exit, logo frame 0 is drawn on the light background before settings are saved and the
		// loop is shut down.
		GameLoop.markFrame();
		state = STATE_LOGO;
		bgColor = lightColors[9];
		frameCounter = 0;
		redraw();

		saveSettings();
		backgroundSprite = null;
		coverSprite = null;
		System.gc();
		GameLoop.pause(1000);
		GameLoop.shutdown();
		running = false;
	}

	private void updateFrame() throws Exception {
		// Music changes chosen on the options screen are applied here.
		if (pendingCommand) {
			playMusic();
			pendingCommand = false;
		}
		switch (state) {
			case STATE_MENU:
				handleMainMenu();
				break;
			case STATE_CURSOR:
				// The picture viewer only acts after a left or right key has set scrollDir.
				if (scrollDir != 0) {
					handleCursor();
				}
				break;
			case STATE_START_LEVEL:
				handleStartLevel();
				break;
			case STATE_LEVEL_DONE:
				handleLevelResult();
				break;
			default:
				break;
		}
		// loopCount wraps to 0 after reaching 10000.
		loopCount = loopCount < 10000 ? loopCount + 1 : 0;
	}

	public final void paint(Graphics g, boolean dbuffer) {
		switch (state) {
			case STATE_LOADING:
				g.setColor(bgColor);
				g.fillRect(0, 0, Screen.width, Screen.height);
				paintProgressBar(g);
				break;
			case STATE_LOGO:
				g.setColor(bgColor);
				g.fillRect(0, 0, Screen.width, Screen.height);
				logoSprite.draw(g, frameCounter, Screen.centerX, Screen.centerY, 3, 0);
				break;
			case STATE_INTRO:
				g.setColor(bgColor);
				g.fillRect(0, 0, Screen.width, Screen.height);
				backgroundSprite.draw(g, 0, Screen.centerX, Screen.centerY, 3, 0);
				FontManager.drawText(g, Screen.centerX, Screen.centerY, 3, FontManager.wrapText(FontManager.getString(0), Screen.width - 12));
				break;
			case STATE_MAIN: {
				g.setColor(bgColor);
				g.fillRect(0, 0, Screen.width, Screen.height);
				coverSprite.draw(g, 0, Screen.centerX, Screen.centerY, 3, 0);
				g.setColor(0xFEFEFE);
				int h = copyrightSprite.frameHeight(0);
				g.fillRect(0, Screen.height - h, Screen.width, h);
				copyrightSprite.draw(g, 0, Screen.centerX, Screen.height - h, 17, 0);
				buttonsSprite.draw(g, 0, Screen.width, Screen.height, 40, 0);
				break;
			}
			case STATE_MENU: {
				g.setColor(bgColor);
				g.fillRect(0, 0, Screen.width, Screen.height);
				coverSprite.draw(g, 0, Screen.centerX, Screen.centerY, 3, 0);
				g.setColor(0xFEFEFE);
				int h = copyrightSprite.frameHeight(0);
				g.fillRect(0, Screen.height - h, Screen.width, h);
				copyrightSprite.draw(g, 0, Screen.centerX, Screen.height - h, 17, 0);
				break;
			}
			case STATE_CURSOR:
				g.setColor(bgColor);
				g.fillRect(0, 0, Screen.width, Screen.height);
				mainSprite.draw(g, 0, Screen.centerX, Screen.centerY, 3, 0);
				// The left arrow shows only when an earlier picture exists, and the right one only
				// while cursorPos is below maxCursor.
				if (cursorPos > 0) {
					arrowsSprite.draw(g, 0, Screen.centerX, Screen.height, 40, 0);
				}
				if (cursorPos < maxCursor) {
					arrowsSprite.draw(g, 1, Screen.centerX, Screen.height, 36, 0);
				}
				buttonsSprite.draw(g, 2, Screen.width, Screen.height, 40, 0);
				break;
			case STATE_LEVEL_JUST_PLAYED:
				// After a game, choice 0 shows the level picture on a cleared background, and
				// other results show the cover.
				if (choice == 0) {
					g.setColor(bgColor);
					g.fillRect(0, 0, Screen.width, Screen.height);
					mainSprite.draw(g, 0, Screen.centerX, Screen.centerY, 3, 0);
				} else {
					coverSprite.draw(g, 0, Screen.centerX, Screen.centerY, 3, 0);
					g.setColor(0xFEFEFE);
					int h = copyrightSprite.frameHeight(0);
					g.fillRect(0, Screen.height - h, Screen.width, h);
					copyrightSprite.draw(g, 0, Screen.centerX, Screen.height - h, 17, 0);
				}
				buttonsSprite.draw(g, 0, Screen.width, Screen.height, 40, 0);
				break;
			case STATE_LEVEL_DONE:
				// The result screen uses the same split: choice 0 draws the picture without
				// clearing first, and other results show the background.
				if (choice == 0) {
					mainSprite.draw(g, 0, Screen.centerX, Screen.centerY, 3, 0);
				} else {
					g.setColor(bgColor);
					g.fillRect(0, 0, Screen.width, Screen.height);
					backgroundSprite.draw(g, 0, Screen.centerX, Screen.centerY, 3, 0);
				}
				break;
			case STATE_OPTIONS:
				g.setColor(bgColor);
				g.fillRect(0, 0, Screen.width, Screen.height);
				backgroundSprite.draw(g, 0, Screen.centerX, Screen.centerY, 3, 0);
				FontManager.drawText(g, Screen.centerX, Screen.centerY / 2, 3, FontManager.wrapText(FontManager.getString(4), Screen.width - 12));
				FontManager.drawText(g, Screen.centerX, Screen.centerY + Screen.centerY / 2, 3, FontManager.wrapText(menuItems[selectedIndex], Screen.width - 12));
				buttonsSprite.draw(g, 1, Screen.width, Screen.height, 40, 0);
				break;
			default:
				break;
		}
		// The clip is reset to the full screen so the fade covers everything, whatever clip was
		// set while drawing.
		g.setClip(0, 0, Screen.width, Screen.height);
		paintTransition(g);
	}

	public final void keyPressed(int keyCode) {
		switch (state) {
			// Keys -7 and -5 toggle between STATE_MAIN and STATE_MENU; in STATE_MENU, updateFrame
			// opens the menu list on the next pass.
			case STATE_MAIN:
				if ((keyCode == -7) || (keyCode == -5)) {
					state = STATE_MENU;
				}
				break;
			case STATE_MENU:
				if ((keyCode == -7) || (keyCode == -5)) {
					state = STATE_MAIN;
				}
				break;
			case STATE_CURSOR:
				if (keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.LEFT) {
					// scrollDir is only recorded here; handleCursor applies and clears it.
					scrollDir = -1;
				} else if (keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.RIGHT) {
					scrollDir = 1;
				} else if ((keyCode == -7) || (keyCode == -5)) {
					state = STATE_MAIN;
				}
				break;
			case STATE_OPTIONS: {
				if (keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.LEFT) {
					// selectedIndex is clamped to 0..menuItems.length - 1.
					selectedIndex = selectedIndex > 0 ? selectedIndex - 1 : 0;
				} else if (keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.RIGHT) {
					selectedIndex = selectedIndex < menuItems.length - 1 ? selectedIndex + 1 : menuItems.length - 1;
				} else if ((keyCode == -7) || (keyCode == -5)) {
					// Confirming sets musicOn when the first label is shown, and leaves the
					// playMusic call to updateFrame through pendingCommand.
					musicOn = selectedIndex == 0;
					pendingCommand = true;
					state = STATE_MAIN;
				}
				break;
			}
			case STATE_LEVEL_JUST_PLAYED:
				if ((keyCode == -7) || (keyCode == -5)) {
					state = STATE_LEVEL_DONE;
				}
				break;
			default:
				break;
		}
	}

	private void initLayout(int size) {
		this.stepCount = size;
		// Progress bar: x, y, width, height, half width, half height, step width, unused, border colour, fill colour
		layoutBox[2] = Screen.centerX;
		// The bar is centerX wide, half the screen, and 6 pixels high, centred on screen.
		layoutBox[3] = 6;
		// Width of one step, rounded up so that stepCount steps cover the bar. For example, a bar
		// 120 wide in 13 steps gives steps of 10, so the fill reaches 120 at step 12.
		layoutBox[6] = layoutBox[2] / stepCount + (layoutBox[2] % stepCount == 0 ? 0 : 1);
		layoutBox[4] = layoutBox[2] / 2;
		layoutBox[5] = layoutBox[3] / 2;
		layoutBox[0] = Screen.centerX - layoutBox[4];
		layoutBox[1] = Screen.centerY - layoutBox[5];
		layoutBox[8] = lightColors[7];
		layoutBox[9] = darkColors[8];
		// progressStep restarts so each loading sequence draws its bar from empty.
		progressStep = 0;
	}

	/**
	 * Advances the bar one step, repaints and waits 75 ms; the bar is painted only while state is
	 * STATE_LOADING.
	 */
	private void tick() {
		progressStep++;
		redraw();
		GameLoop.pause(75L);
	}

	/**
	 * Loads the shared sprites, font and strings, calling tick() after each of twelve steps
	 * against a bar size of 13, then opens the store. Each loading sequence in this class calls
	 * tick() one time fewer than the size it gives initLayout.
	 */
	private void loadAssets() throws Exception {
		new AnimatedSprite();
		initLayout(13);
		// Set after initLayout so the first paint shows the new bar.
		state = STATE_LOADING;
		tick();
		logoSprite = new Sprite("logo.ibs");
		tick();
		FontManager.loadFont("font");
		tick();
		FontManager.selectFont("font");
		tick();
		FontManager.loadStrings("txt.str");
		tick();
		coverSprite = new Sprite("cover");
		tick();
		copyrightSprite = new Sprite("copyright");
		tick();
		faderSprite = new Sprite("blackFader.ibs");
		tick();
		backgroundSprite = new Sprite("background");
		tick();
		bordersSprite = new Sprite("menuBorders.ibs");
		tick();
		buttonsSprite = new Sprite("buttons.ibs");
		tick();
		arrowsSprite = new Sprite("arrows.ibs");
		tick();
		init();
	}

	/**
	 * A missing save, or any error while checking for one, counts as a first run.
	 */
	public final boolean isFirstRun() {
		try {
			if (!ResourceStore.hasSave()) {
				return true;
			}
		} catch (Exception e) {
			return true;
		}
		return false;
	}

	/**
	 * On a first run the mfs.bin archive is imported before the store is opened and settings are
	 * read. Any exception is swallowed, leaving levelCount and helpShown at their defaults of 0
	 * and false.
	 */
	public final void init() {
		try {
			if (isFirstRun()) {
				ResourceStore.importArchive("mfs.bin", 1);
			}
			ResourceStore.openArchive();
			readSettings();
		} catch (Exception e) {
		}
	}

	/**
	 * Drops the current picture before loading picture b<cursorPos>, so the old and new pictures
	 * are not both referenced. Leaves state at STATE_LOADING; callers set the next state.
	 */
	private void loadLevel() throws Exception {
		initLayout(4);
		state = STATE_LOADING;
		tick();
		mainSprite = null;
		System.gc();
		tick();
		mainSprite = new Sprite("b" + cursorPos);
		tick();
	}

	public final void saveSettings() {
		try {
			writeSettings();
			ResourceStore.closeArchive();
		} catch (Exception e) {
		}
	}

	/**
	 * Reads levelCount and then the help flag, one byte each, in the order writeSettings writes
	 * them. On a failure, any field not yet read keeps its value.
	 */
	private void readSettings() throws Exception {
		try {
			ResourceStore store = new ResourceStore("sd.dat");
			store.loadRecord();
			DataInputStream input = store.openInput();
			this.levelCount = input.readByte();
			this.maxCursor = this.levelCount;
			this.helpShown = input.readByte() != 0;
			input.close();
			store.saveRecord();
		} catch (Exception e) {
		}
	}

	private void writeSettings() {
		try {
			ResourceStore store = new ResourceStore("sd.dat");
			store.loadRecord();
			DataOutputStream output = store.openOutput();
			output.writeByte(this.levelCount);
			output.writeByte(helpShown ? 1 : 0);
			output.close();
			store.saveRecord();
		} catch (Exception e) {
		}
	}

	/**
	 * Shows the main menu list and maps the chosen position in keysMainMenu to an action; -1 from
	 * a cancel returns to the title screen.
	 */
	private void handleMainMenu() throws Exception {
		switch (showChoiceKeys(keysMainMenu, 3, null)) {
			case -1:
				state = STATE_MAIN;
				break;
			case 0:
				handleLevelPick();
				break;
			case 1:
				enterPictures();
				break;
			case 2:
				showMessageKey(20, 2);
				state = STATE_MAIN;
				break;
			case 3:
				int sound = showChoiceKeys(keysOnOff, 2, FontManager.getString(4));
				// A cancel (-1) keeps the current music setting.
				if (sound != -1) {
					musicOn = sound == 0;
					playMusic();
				}
				state = STATE_MAIN;
				break;
			case 4:
				showMessage(FontManager.getString(21) + "~v." + AppLink.instance.getAppProperty("MIDlet-Version") + "~" + FontManager.getString(22), 2);
				state = STATE_MAIN;
				break;
			case 5:
				// If the prompt or platform request throws, the exception is swallowed and state
				// stays STATE_MENU, so the next pass reopens this menu.
				try {
					if (showChoiceKeys(keysConfirm, 2, FontManager.wrapText(FontManager.getString(25), Screen.width - 12 - 6)) == 0) {
						AppLink.instance.platformRequest(AppLink.instance.getAppProperty("URL_ECAP_GMG"));
						state = STATE_EXIT;
					} else {
						state = STATE_MAIN;
					}
				} catch (Exception e) {
				}
				break;
			case 6:
				if (showChoiceKeys(keysConfirm, 2, FontManager.getString(14)) == 0) {
					state = STATE_EXIT;
				} else {
					state = STATE_MAIN;
				}
				break;
			default:
				break;
		}
	}

	private void playMusic() throws Exception {
		GameLoop.setMusicEnabled(musicOn);
		if (musicOn) {
			GameLoop.playMusic("game.mid", true);
		}
	}

	/**
	 * Swaps the menu graphics for the level's graphics and chalk font, and runs GameScreen modally
	 * with running cleared. It then restores the menu font and routes on the game's result code.
	 */
	private void handleStartLevel() throws Exception {
		if (state == STATE_START_LEVEL) {
			initLayout(7);
			state = STATE_LOADING;
			tick();
			this.coverSprite = null;
			this.copyrightSprite = null;
			mainSprite = null;
			System.gc();
			tick();
			mainSprite = new Sprite("b" + this.currentLevel);
			tick();
			selectorSprite = new Sprite("selector.ibs");
			tick();
			lifeSprite = new Sprite("life.ibs");
			tick();
			circlesSprite = new Sprite("circles.ibs");
			tick();
			FontManager.loadFont("fontChalk");
			state = STATE_GAME;
			running = false;
			GameScreen game = new GameScreen(this.currentLevel);
			game.showModal();
			choice = game.getResultCode();
			selectorSprite = null;
			lifeSprite = null;
			circlesSprite = null;
			// The default font is selected again before the chalk font is unloaded.
			FontManager.selectFont("font");
			FontManager.unloadFont("fontChalk");
			// Result 2 reloads the menu graphics and asks whether to quit. Result 0 shows message
			// 15 and fades to the level picture. Any other result shows message 17 and goes to the
			// result screen.
			if (choice == 2) {
				initLayout(5);
				state = STATE_LOADING;
				tick();
				mainSprite = null;
				System.gc();
				tick();
				coverSprite = new Sprite("cover");
				tick();
				copyrightSprite = new Sprite("copyright");
				tick();
				running = true;
				state = STATE_MAIN;
				if (showChoiceKeys(keysConfirm, 2, FontManager.getString(14)) == 0) {
					state = STATE_EXIT;
				}
			} else if (choice == 0) {
				showMessage(FontManager.getString(15), 1);
				slideOut();
				state = STATE_LEVEL_JUST_PLAYED;
				slideIn();
			} else {
				showMessage(FontManager.getString(17), 0);
				state = STATE_LEVEL_DONE;
			}
		}
	}

	/**
	 * For choice 0 on the newest level, levelCount rises by one up to 9 and the player may
	 * continue, replay or leave. At the cap, message 16 appears once ever and only retry or exit
	 * is offered. Replaying an older level offers the same three choices without unlocking
	 * anything. Level numbers are shown 1-based as currentLevel + 1.
	 */
	private void handleLevelResult() throws Exception {
		if (choice == 0) {
			if (currentLevel == levelCount) {
				if (levelCount != 9) {
					// With levelCount 2 and currentLevel 2, levelCount becomes 3, and the picker
					// and viewer can then reach index 3.
					levelCount++;
					maxCursor = levelCount;
					switch (showChoiceKeys(keysContinueRetryExit, 3, null)) {
						// Case 0 advances currentLevel and falls through to case 1, which starts
						// that level.
						case 0:
							this.currentLevel++;
						case 1:
							showMessage(FontManager.getString(23) + (this.currentLevel + 1), 1);
							state = STATE_START_LEVEL;
							break;
						case 2:
						case -1:
							initLayout(5);
							state = STATE_LOADING;
							tick();
							mainSprite = null;
							System.gc();
							tick();
							coverSprite = new Sprite("cover");
							tick();
							copyrightSprite = new Sprite("copyright");
							tick();
							state = STATE_MAIN;
							break;
					}
				} else {
					this.maxCursor = levelCount;
					if (!helpShown) {
						helpShown = true;
						showMessage(FontManager.getString(16), 1);
					}
					// This switch has no -1 branch, so a cancel leaves state at STATE_LEVEL_DONE
					// and the next pass asks again.
					switch (showChoiceKeys(keysRetryExit, 2, null)) {
						case 0:
							showMessage(FontManager.getString(23) + (this.currentLevel + 1), 1);
							state = STATE_START_LEVEL;
							break;
						case 1:
							initLayout(5);
							state = STATE_LOADING;
							tick();
							mainSprite = null;
							System.gc();
							tick();
							coverSprite = new Sprite("cover");
							tick();
							copyrightSprite = new Sprite("copyright");
							tick();
							state = STATE_MAIN;
							break;
					}
				}
			} else {
				switch (showChoiceKeys(keysContinueRetryExit, 3, null)) {
					case 0:
						this.currentLevel++;
					case 1:
						showMessage(FontManager.getString(23) + (this.currentLevel + 1), 1);
						state = STATE_START_LEVEL;
						break;
					case 2:
					case -1:
						initLayout(5);
						state = STATE_LOADING;
						tick();
						mainSprite = null;
						System.gc();
						tick();
						coverSprite = new Sprite("cover");
						tick();
						copyrightSprite = new Sprite("copyright");
						tick();
						state = STATE_MAIN;
						break;
				}
			}
		} else if (showChoiceKeys(keysRetryExit, 2, null) == 0) {
			showMessage(FontManager.getString(23) + (this.currentLevel + 1), 1);
			state = STATE_START_LEVEL;
		} else {
			initLayout(5);
			state = STATE_LOADING;
			tick();
			mainSprite = null;
			System.gc();
			tick();
			coverSprite = new Sprite("cover");
			tick();
			copyrightSprite = new Sprite("copyright");
			tick();
			state = STATE_MAIN;
		}
	}

	/**
	 * With no unlocked levels it starts currentLevel directly after message 18. Otherwise it lists
	 * levelCount + 1 entries newest first, so list index i maps to level length - i - 1. With
	 * levelCount 2 the labels read 3, 2, 1, and picking index 0 starts level 2, shown as 3. At
	 * most three rows are visible.
	 */
	private void handleLevelPick() throws Exception {
		String[] saLevels = null;
		int i;
		if (levelCount == 0) {
			showMessageKey(18, 1);
			showMessage(FontManager.getString(23) + (this.currentLevel + 1), 1);
			state = STATE_START_LEVEL;
		} else {
			saLevels = new String[levelCount + 1];
			for (int j = 0; j < saLevels.length; j++) {
				saLevels[j] = FontManager.getString(23) + (saLevels.length - j);
			}
			if ((i = showChoice(saLevels, saLevels.length < 3 ? saLevels.length : 3, null)) != -1) {
				this.currentLevel = saLevels.length - i - 1;
				showMessage(FontManager.getString(23) + (this.currentLevel + 1), 1);
				state = STATE_START_LEVEL;
			} else {
				// A cancel rebuilds the title screen through the same reload sequence used after a
				// game.
				initLayout(5);
				state = STATE_LOADING;
				tick();
				mainSprite = null;
				System.gc();
				tick();
				coverSprite = new Sprite("cover");
				tick();
				copyrightSprite = new Sprite("copyright");
				tick();
				state = STATE_MAIN;
			}
		}
	}

	/**
	 * Moves cursorPos one step within 0..maxCursor; only a real move fades out, loads the new
	 * picture and fades back in. state is set after loadLevel, which leaves STATE_LOADING, and
	 * scrollDir is cleared so one key press moves one picture.
	 */
	private void handleCursor() throws Exception {
		boolean moved = false;
		if (scrollDir == 1 && this.cursorPos < this.maxCursor) {
			cursorPos++;
			moved = true;
		} else if (scrollDir == -1 && this.cursorPos > 0) {
			cursorPos--;
			moved = true;
		}
		if (moved) {
			slideOut();
			loadLevel();
		}
		state = STATE_CURSOR;
		scrollDir = 0;
		if (moved) {
			slideIn();
		}
	}

	/**
	 * Without unlocked levels it shows message 19; otherwise it opens the viewer at picture 0.
	 */
	private void enterPictures() throws Exception {
		if (levelCount == 0) {
			showMessageKey(19, 2);
			state = STATE_MAIN;
		} else {
			cursorPos = 0;
			loadLevel();
			state = STATE_CURSOR;
			scrollDir = 0;
			slideIn();
		}
	}

	/**
	 * running is cleared while the modal MessageScreen runs and restored after it. state is left
	 * at STATE_MESSAGE, for which paint draws only the transition, so callers set the next state.
	 */
	private void showMessage(String text, int buttonIndex) throws Exception {
		state = STATE_MESSAGE;
		running = false;
		new MessageScreen(text, buttonIndex).showModal();
		running = true;
	}

	private void showMessageKey(int key, int buttonIndex) throws Exception {
		showMessage(FontManager.getString(key), buttonIndex);
	}

	/**
	 * Returns the chosen index, or -1 after a cancel, widened from the list's byte; the list is
	 * disposed once its result is read.
	 */
	private int showChoice(String[] items, int visibleItems, String header) throws Exception {
		ChoiceList list = new ChoiceList(items, visibleItems, header);
		list.showModal();
		byte result = list.getSelected();
		list.dispose();
		return result;
	}

	/**
	 * Resolves each text id through FontManager before showing the list.
	 */
	private int showChoiceKeys(int[] ids, int visibleItems, String header) throws Exception {
		String[] items = new String[ids.length];
		for (int j = 0; j < items.length; j++) {
			items[j] = FontManager.getString(ids[j]);
		}
		return showChoice(items, visibleItems, header);
	}

	/**
	 * Runs six 50 ms frames with slideFrame 0..5 while paintTransition draws the fader backwards;
	 * slideOut does the same forwards.
	 */
	public final void slideIn() {
		slideInActive = true;
		slideFrame = 0;
		while (slideFrame < 6) {
			GameLoop.markFrame();
			redraw();
			GameLoop.pause(50);
			slideFrame++;
		}
		slideInActive = false;
	}

	public final void slideOut() {
		slideOutActive = true;
		slideFrame = 0;
		while (slideFrame < 6) {
			GameLoop.markFrame();
			redraw();
			GameLoop.pause(50);
			slideFrame++;
		}
		slideOutActive = false;
	}

	public final void paintTransition(Graphics g) {
		if (slideInActive) {
			paintFaderReverse(g, slideFrame);
		} else if (slideOutActive) {
			paintFader(g, slideFrame);
		}
	}

	/**
	 * Tiles the fader frame down the screen from y 0 in steps of its height. A frame index at or
	 * beyond the sprite's frame count fills the screen with fadeColor instead.
	 */
	private void paintFader(Graphics g, int frame) {
		if (faderSprite != null) {
			if (frame >= faderSprite.frameCount()) {
				g.setColor(fadeColor);
				g.fillRect(0, 0, Screen.width, Screen.height);
			} else {
				int rowHeight = faderSprite.frameHeight(0);
				for (int y = 0; y < Screen.height; y += rowHeight) {
					faderSprite.draw(g, frame, Screen.centerX, y, 17, 0);
				}
			}
		}
	}

	/**
	 * Plays the fader frames in reverse, as frame count - 1 - frame, and draws nothing once frame
	 * reaches the frame count.
	 */
	private void paintFaderReverse(Graphics g, int frame) {
		int y;
		if (faderSprite != null && frame < faderSprite.frameCount()) {
			int rowHeight = faderSprite.frameHeight(0);
			frame = faderSprite.frameCount() - frame - 1;
			for (y = 0; y < Screen.height; y += rowHeight) {
				faderSprite.draw(g, frame, Screen.centerX, y, 17, 0);
			}
		}
	}

	public final void paintProgressBar(Graphics g) {
		g.setColor(this.layoutBox[9]);
		// The fill grows by layoutBox[6] per tick() and can pass layoutBox[2] once progressStep
		// exceeds stepCount, so the filled part may run past the outline.
		g.fillRect(this.layoutBox[0], this.layoutBox[1], this.layoutBox[6] * this.progressStep, this.layoutBox[3]);
		// The outline is drawn after the fill so it stays on top.
		g.setColor(this.layoutBox[8]);
		g.drawRect(this.layoutBox[0], this.layoutBox[1], this.layoutBox[2], this.layoutBox[3]);
	}

}
