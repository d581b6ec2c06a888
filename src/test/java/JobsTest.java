import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Set;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * One test for each of the game's jobs, played through the keys from the title.
 */
public class JobsTest {

	@Test
	public void startShowsLogoAndIntroThenAsksAndSetsSound() throws Exception {
		Set<Object> states = Phone.start();
		assertTrue(states.toString(), states.containsAll(Arrays.asList(Phone.LOADING, Phone.LOGO, Phone.INTRO)));
		// 12 loading bar steps have run by the time the question shows.
		assertEquals("loading bar steps", 12, Phone.get(Phone.main(), "progressStep"));
		// Headers are wrapped to the screen width less 18 when stored, so the expected text is
		// wrapped alike.
		assertEquals(FontManager.wrapText(FontManager.getString(27), Screen.width - 18), ((ChoiceList) Phone.top()).header);
		Phone.key(Phone.SELECT);
		Phone.waitFor(() -> Phone.state() == Phone.OPTIONS);
		// RIGHT moves to the second option; musicOn is false after it.
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.SELECT);
		Phone.title();
		assertFalse(MainScreen.musicOn);
	}

	@Test
	public void startQuestionAnsweredNoQuits() throws Exception {
		Phone.start();
		// DOWN picks the second answer, and the MIDlet ends.
		Phone.key(Phone.DOWN);
		Phone.key(Phone.SELECT);
		Phone.waitFor(() -> !Phone.gameRunning());
	}

	@Test
	public void mainMenuMovesPicksAndGoesBack() throws Exception {
		Phone.title();
		Phone.key(Phone.SELECT);
		// Text ids of the main menu's seven entries, top to bottom.
		ChoiceList list = Phone.choice(1, 2, 3, 4, 5, 24, 6);
		// Three rows are shown at once.
		assertEquals(3, Phone.get(list, "visibleCount"));
		// Digits move too: '8' down, '2' up, so 0 becomes 1, 2, 3, then 2.
		Phone.key('8');
		Phone.key(Phone.DOWN);
		Phone.key('8');
		Phone.key('2');
		assertEquals((byte) 2, Phone.get(list, "selected"));
		// '5' picks row 2, which opens the help message, text 20.
		Phone.key('5');
		Phone.message(FontManager.getString(20));
		// F2 closes the message.
		Phone.key(Phone.F2);
		Phone.title();
		Phone.key(Phone.SELECT);
		Phone.waitTop(ChoiceList.class);
		// F1 leaves the menu for the title.
		Phone.key(Phone.F1);
		Phone.title();
	}

	@Test
	public void playMovesTheCursorAndOpensTheGameMenu() throws Exception {
		GameScreen game = Phone.playFirstLevel();
		assertEquals(20, Phone.get(game, "targetCount"));
		int x = (Integer) Phone.get(game, "cursorX");
		int y = (Integer) Phone.get(game, "cursorY");
		// Held keys move the cursor while down; waiting for any move keeps frame timing out of the
		// test.
		Phone.hold(Phone.RIGHT, 200);
		Phone.waitFor(() -> (Integer) Phone.get(game, "cursorX") > x);
		// '2' moves up like UP.
		Phone.hold('2', 200);
		Phone.waitFor(() -> (Integer) Phone.get(game, "cursorY") < y);
		Phone.gameMenu(game);
		Phone.key(Phone.SELECT);
		Phone.waitFor(() -> Phone.top() == game && !(Boolean) Phone.get(game, "inMenu"));
		Phone.leaveLevel(game);
	}

	@Test
	public void winningTheFirstLevelUnlocksTheNext() throws Exception {
		GameScreen game = Phone.playFirstLevel();
		for (int target = 0; target < 20; target++) {
			// Shot in order, all 20 targets win the level.
			Phone.fireAt(game, target);
		}
		Phone.waitFor(() -> (Boolean) Phone.get(game, "finished"));
		// Results seen in these tests: 0 a win, 1 a loss, 2 leaving.
		assertEquals(0, game.getResultCode());
		Phone.message(FontManager.getString(15));
		Phone.key(Phone.SELECT);
		Phone.waitFor(() -> Phone.state() == 8);
		Phone.key(Phone.SELECT);
		Phone.choice(13, 12, 6);
		// One level won makes levelCount and maxCursor 1.
		assertEquals(1, Phone.get(Phone.main(), "levelCount"));
		assertEquals(1, Phone.get(Phone.main(), "maxCursor"));
		Phone.key(Phone.SELECT);
		// Text 23 with the level number appended titles the level's message.
		Phone.message(FontManager.getString(23) + 2);
		Phone.key(Phone.SELECT);
		GameScreen next = Phone.waitTop(GameScreen.class);
		Phone.waitFor(() -> next.running);
		// Level 2 has 25 targets to level 1's 20.
		assertEquals(25, Phone.get(next, "targetCount"));
		Phone.leaveLevel(next);
	}

	@Test
	public void aMissWithNoLifeLeftLosesAndRetryPlaysAgain() throws Exception {
		GameScreen game = Phone.playFirstLevel();
		// No lives left and the cursor on the board's top left corner, so SELECT misses and loses
		// at once.
		Phone.set(game, "lives", 0);
		Phone.set(game, "cursorX", Phone.get(game, "boardLeft"));
		Phone.set(game, "cursorY", Phone.get(game, "boardTop"));
		Phone.key(Phone.SELECT);
		Phone.message(FontManager.getString(17));
		assertEquals(1, game.getResultCode());
		Phone.key(Phone.SELECT);
		Phone.choice(12, 6);
		Phone.key(Phone.SELECT);
		Phone.message(FontManager.getString(23) + 1);
		Phone.key(Phone.SELECT);
		GameScreen again = Phone.waitTop(GameScreen.class);
		Phone.leaveLevel(again);
	}

	@Test
	public void leavingALevelAsksWhetherToQuit() throws Exception {
		GameScreen game = Phone.playFirstLevel();
		Phone.gameMenu(game);
		// Two downs reach the third entry, text 6.
		Phone.key(Phone.DOWN);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.SELECT);
		assertEquals(FontManager.getString(14), Phone.choice(8, 9).header);
		// Asking to quit already ends the level with result 2, before the answer.
		assertEquals(2, game.getResultCode());
		assertEquals(Phone.MAIN, Phone.state());
		// F1 answers No and goes back to the title.
		Phone.key(Phone.F1);
		Phone.title();
	}

	/** Waits for the Pictures browser to stand still on that picture. */
	private static void pictureShown(int picture) throws Exception {
		// Both slides must be done, or the index may read as moved before the picture stands
		// still.
		Phone.waitFor(() -> Phone.state() == Phone.CURSOR && (Integer) Phone.get(Phone.main(), "cursorPos") == picture
				&& !(Boolean) Phone.get(Phone.main(), "slideInActive") && !(Boolean) Phone.get(Phone.main(), "slideOutActive"));
	}

	@Test
	public void picturesBrowseTheLevelsReached() throws Exception {
		// With no level won, Pictures shows only text 19.
		Phone.set(Phone.title(), "levelCount", 0);
		Phone.menu(1);
		Phone.message(FontManager.getString(19));
		Phone.key(Phone.SELECT);
		Phone.set(Phone.title(), "levelCount", 1);
		// One level won gives pictures 0 and 1.
		Phone.set(Phone.main(), "maxCursor", 1);
		Phone.menu(1);
		pictureShown(0);
		Phone.key(Phone.RIGHT);
		pictureShown(1);
		// '6' on the last picture stays there.
		Phone.key('6');
		pictureShown(1);
		Phone.key(Phone.LEFT);
		pictureShown(0);
		Phone.key(Phone.SELECT);
		Phone.title();
	}

	@Test
	public void helpPagesForward() throws Exception {
		Phone.menu(2);
		MessageScreen help = Phone.message(FontManager.getString(20));
		assertTrue((Boolean) Phone.get(help, "multiPage"));
		Phone.key(Phone.RIGHT);
		assertEquals(1, Phone.get(help, "pageIndex"));
		Phone.key(Phone.SELECT);
		Phone.title();
	}

	@Test
	public void soundStartsAndStopsTheMusic() throws Exception {
		Phone.menu(3);
		assertEquals(FontManager.getString(4), Phone.choice(10, 11).header);
		Phone.key(Phone.SELECT);
		Phone.title();
		assertTrue(MainScreen.musicOn);
		// Turning sound on starts the title's music.
		assertEquals(Player.STARTED, GameLoop.player.getState());
		GameScreen game = Phone.playFirstLevel();
		Phone.gameMenu(game);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.SELECT);
		Phone.choice(10, 11);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.SELECT);
		// The second sound choice closes the player and returns to the level.
		Phone.waitFor(() -> Phone.top() == game && GameLoop.player == null);
		Phone.leaveLevel(game);
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		Phone.menu(4);
		// "~" puts the version on a line of its own between texts 21 and 22.
		Phone.message(FontManager.getString(21) + "~v.1.0.0~" + FontManager.getString(22));
		Phone.key(Phone.SELECT);
		Phone.title();
	}

	@Test
	public void moreGamesOpensThePageAndQuits() throws Exception {
		Phone.menu(5);
		assertEquals(FontManager.wrapText(FontManager.getString(25), Screen.width - 18), Phone.choice(8, 9).header);
		Phone.key(Phone.SELECT);
		// Yes opens the page and ends the MIDlet; the platform request shows in the emulator's
		// log.
		Phone.waitFor(() -> !Phone.gameRunning() && Phone.log.toString().contains("http://localhost/games"));
	}

	@Test
	public void exitSavesTheProgressAndEnds() throws Exception {
		Phone.set(Phone.title(), "levelCount", 3);
		Phone.menu(6);
		assertEquals(FontManager.getString(14), Phone.choice(8, 9).header);
		Phone.key(Phone.SELECT);
		Phone.waitFor(() -> !Phone.gameRunning());
		// Record 2's first byte holds levelCount after Exit.
		RecordStore store = RecordStore.openRecordStore("MGE00", false);
		assertEquals(3, store.getRecord(2)[0]);
		store.closeRecordStore();
	}

	@Test
	public void progressIsKeptAcrossRestarts() throws Exception {
		MainScreen before = Phone.title();
		Phone.set(before, "levelCount", 2);
		Phone.set(before, "helpShown", true);
		// Quits and starts again in the same JVM; the in-memory record stores carry the progress.
		Phone.quit();
		MainScreen after = Phone.title();
		assertTrue(after != before);
		assertEquals(2, Phone.get(after, "levelCount"));
		// maxCursor follows levelCount after a restart.
		assertEquals(2, Phone.get(after, "maxCursor"));
		assertEquals(true, Phone.get(after, "helpShown"));
	}
}
