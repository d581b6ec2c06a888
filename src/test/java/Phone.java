import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

/**
 * Runs AppLink under MicroEmulator's Headless host in the test's own JVM, hands it keys the way
 * the emulator does and reads the screens back.
 */
final class Phone {

	/**
	 * Negative codes as the emulator sends the direction and soft keys; Screen.screenKey maps the
	 * four directions to game actions.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, F1 = -6, F2 = -7;

	// MainScreen states
	static final int LOADING = 0, LOGO = 1, INTRO = 2, MAIN = 3, CURSOR = 5, OPTIONS = 10;

	/** What the emulator logged, the platform requests among it. */
	static final Vector<String> log = new Vector<String>();

	/**
	 * Starts the MIDlet, again with the same record stores after the first time, up to the start
	 * question; gives the MainScreen states seen on the way.
	 */
	static Set<Object> start() throws Exception {
		// A running game is quit first, so every start goes through the startup screens.
		if (gameRunning()) {
			quit();
		}
		Object before = main();
		// Headless starts the emulator only once per JVM; later starts reuse it and its memory
		// record stores.
		if (MIDletBridge.getMicroEmulator() == null) {
			Logger.removeAllAppenders();
			// Every message is kept, so tests can find platform requests among them.
			Logger.addAppender(event -> log.add(event.getMessage()));
			// "--rms memory" keeps record stores in memory, so they last only as long as the JVM.
			Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "AppLink", "--propertiesjad", "target/applink.jad" });
		} else {
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		Set<Object> states = new HashSet<Object>();
		waitFor(() -> {
			// Only the new MainScreen's states count; the old one can still be first in shown.
			if (main() != null && main() != before) {
				states.add(state());
			}
			// Done once the new MainScreen's first list is up and in phase 4, as waitTop requires.
			return main() != before && top() instanceof ChoiceList && (Integer) get(top(), "phase") == 4;
		});
		return states;
	}

	/** Brings the game to the title with the sound off, starting it when it is not running. */
	static MainScreen title() throws Exception {
		if (!gameRunning()) {
			start();
		}
		// A fresh start's sound question is answered with the second option, so tests begin
		// silent.
		if (state() == INTRO) {
			waitTop(ChoiceList.class);
			key(SELECT);
			waitFor(() -> state() == OPTIONS);
			key(RIGHT);
			key(SELECT);
		}
		// MainScreen must be on top, nothing over it, and in its title state.
		waitFor(() -> top() == main() && state() == MAIN);
		return main();
	}

	/** Ends the game through the menu's Exit. */
	static void quit() throws Exception {
		menu(6);
		choice(8, 9);
		key(SELECT);
		waitFor(() -> !gameRunning());
	}

	/** Whether the MIDlet's thread, AppLink.run, is alive. */
	static boolean gameRunning() {
		// The MIDlet's thread is found by its stack, as no handle to it is kept here.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals("AppLink") && frame.getMethodName().equals("run")) {
					return true;
				}
			}
		}
		return false;
	}

	/** Opens the main menu from the title and picks the entry on that row. */
	static void menu(int row) throws Exception {
		title();
		key(SELECT);
		waitTop(ChoiceList.class);
		for (int i = 0; i < row; i++) {
			key(DOWN);
		}
		key(SELECT);
	}

	/** Waits for the message of that text. */
	static MessageScreen message(String text) throws Exception {
		MessageScreen message = waitTop(MessageScreen.class);
		// Waits on the text too, since one message can replace another while a MessageScreen stays
		// on top.
		waitFor(() -> get(message, "text").equals(FontManager.wrapText(text, Screen.width - 18)));
		return message;
	}

	/** Waits for the list and checks its entries, given as text ids. */
	static ChoiceList choice(int... ids) throws Exception {
		ChoiceList list = waitTop(ChoiceList.class);
		String[] items = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			items[i] = FontManager.getString(ids[i]);
		}
		// Entries must match in order, top to bottom.
		if (!Arrays.equals(items, (String[]) get(list, "items"))) {
			throw new AssertionError(Arrays.asList((String[]) get(list, "items")) + " shown, not " + Arrays.asList(items));
		}
		return list;
	}

	/** Plays level 1 with no level won: the how-to message, the level's message, the level. */
	static GameScreen playFirstLevel() throws Exception {
		set(title(), "levelCount", 0);
		set(main(), "currentLevel", 0);
		// With levelCount and currentLevel at 0, the first entry leads to level 1 after the how-to
		// message.
		menu(0);
		message(FontManager.getString(18));
		key(SELECT);
		message(FontManager.getString(23) + 1);
		key(SELECT);
		GameScreen game = waitTop(GameScreen.class);
		// The level's loop must run before keys reach it.
		waitFor(() -> game.running);
		return game;
	}

	/** Aims at the target and fires. */
	static void fireAt(GameScreen game, int target) throws Exception {
		// A target's row holds x at 1 and y at 2; index 3 turns 1 once it is hit.
		int[] position = ((int[][]) get(game, "targets"))[target];
		set(game, "cursorX", position[1]);
		set(game, "cursorY", position[2]);
		// '5' fires.
		key('5');
	}

	/** Opens the game's menu once the level is played. */
	static void gameMenu(GameScreen game) throws Exception {
		waitFor(() -> (Integer) get(game, "phase") == 0);
		key(F1);
		choice(13, 4, 6);
	}

	/** Exit in the game's menu, then No to the quit question. */
	static void leaveLevel(GameScreen game) throws Exception {
		gameMenu(game);
		key(DOWN);
		key(DOWN);
		key(SELECT);
		choice(8, 9);
		key(F1);
		title();
	}

	static MainScreen main() {
		// The bottom screen is cast to MainScreen; the cast fails if another class is there.
		return Screen.shown.isEmpty() ? null : (MainScreen) Screen.shown.firstElement();
	}

	static int state() throws Exception {
		return (Integer) get(main(), "state");
	}

	static BaseScreen top() {
		return Screen.shown.isEmpty() ? null : (BaseScreen) Screen.shown.lastElement();
	}

	/** Presses and releases a key, then gives the screens' loops time to act on it. */
	static void key(int code) throws Exception {
		hold(code, 20);
		Thread.sleep(150);
	}

	static void hold(int code, long ms) throws Exception {
		// Keys go in through the MIDlet's display access as the emulator's keypad sends them,
		// reaching Screen.keyPressed.
		DisplayAccess display = MIDletBridge.getMIDletAccess(AppLink.instance).getDisplayAccess();
		display.keyPressed(code);
		Thread.sleep(ms);
		display.keyReleased(code);
	}

	/** Waits up to ten seconds for the condition. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				// Names the top screen and the title's state, to show where the game stopped.
				throw new AssertionError("timed out waiting; top screen " + top() + (main() == null ? "" : ", title state " + state()));
			}
			// Polls every 20 ms.
			Thread.sleep(20);
		}
	}

	/** Waits until the top screen is of that class; a list until it takes keys. */
	static <T> T waitTop(Class<T> type) throws Exception {
		waitFor(() -> type.isInstance(top()) && (!(top() instanceof ChoiceList) || (Integer) get(top(), "phase") == 4));
		return type.cast(top());
	}

	static Object get(Object owner, String name) throws Exception {
		// getDeclaredField sees only the object's own class, so fields a superclass declares are
		// read directly.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static void set(Object owner, String name, Object value) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(owner, value);
	}
}
