/*
 * Drives the running game through Phone, with key presses and private fields set by reflection,
 * and checks the rules against the fields the game keeps. Every test that opens a list, message or
 * level goes back to the title before it ends, so the next test finds the game where Phone.title
 * expects it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules that the jobs rest on: lists, message pages, the level's targets, lives, time and
 * cursor, the level list and unlocking, and text layout.
 */
public class RulesTest {

	@Test
	public void listScrollingKeepsTheSelectionInTheShownRowsAndF1Cancels() throws Exception {
		Phone.title();
		Phone.key(Phone.SELECT);
		ChoiceList list = Phone.waitTop(ChoiceList.class);
		// Seven DOWN presses then seven UP: the selection stops at the last row, 6, rather than
		// wrapping. Going up it runs 5, 4 … 0 and stays at 0, since for i = 14, 13 - i is -1 and
		// is raised to 0.
		for (int i = 1; i <= 14; i++) {
			Phone.key(i <= 7 ? Phone.DOWN : Phone.UP);
			int selected = (Byte) Phone.get(list, "selected");
			int top = (Integer) Phone.get(list, "topIndex");
			assertEquals(i <= 7 ? Math.min(i, 6) : Math.max(13 - i, 0), selected);
			// A window of three rows always holds the selection, and the scroll bar's offset
			// follows its top row.
			assertTrue(top <= selected && selected < top + 3);
			assertEquals(3, (Integer) Phone.get(list, "endIndex") - top);
			assertEquals(top, list.scrollOffset);
		}
		Phone.key(Phone.F1);
		Phone.title();
		assertEquals(-1, list.getSelected());
	}

	@Test
	public void messagePagesCountTheLinesAndStopAtBothEnds() throws Exception {
		Phone.menu(2);
		MessageScreen help = Phone.message(FontManager.getString(20));
		int lineHeight = FontManager.lineHeight();
		int lines = FontManager.textHeight((String) Phone.get(help, "text")) / lineHeight;
		int linesPerPage = (Screen.height - 12 - MainScreen.arrowsSprite.frameHeight(0)) / lineHeight;
		// Pages are the lines divided by lines per page, rounded up: 25 lines at 8 a page give (25
		// + 7) / 8 = 4.
		int pages = (lines + linesPerPage - 1) / linesPerPage;
		assertEquals(pages, Phone.get(help, "pageCount"));
		// LEFT on the first page leaves the index at 0.
		Phone.key(Phone.LEFT);
		assertEquals(0, Phone.get(help, "pageIndex"));
		// One '6' more than the pages needed checks that paging stops at the last page.
		for (int i = 0; i < pages; i++) {
			Phone.key('6');
		}
		assertEquals(pages - 1, Phone.get(help, "pageIndex"));
		Phone.key('4');
		assertEquals(pages - 2, Phone.get(help, "pageIndex"));
		Phone.key(Phone.SELECT);
		Phone.title();
	}

	@Test
	public void targetsCountOnlyInOrderAndAMissCostsALife() throws Exception {
		GameScreen game = Phone.playFirstLevel();
		int[][] targets = (int[][]) Phone.get(game, "targets");
		// Moving targets 0 and 1 to opposite sides of the panel, 10 pixels in from each edge,
		// keeps each shot on the target aimed at.
		targets[0][1] = (Integer) Phone.get(game, "panelLeft") + 10;
		targets[1][1] = (Integer) Phone.get(game, "panelRight") - 10;
		// A shot at target 1 before target 0 counts as a miss: lives fall to 5 and the target's
		// hit flag, index 3, stays 0.
		Phone.fireAt(game, 1);
		Phone.waitFor(() -> (Integer) Phone.get(game, "lives") == 5);
		assertEquals(0, targets[1][3]);
		Phone.fireAt(game, 0);
		Phone.waitFor(() -> targets[0][3] == 1);
		Phone.fireAt(game, 1);
		Phone.waitFor(() -> targets[1][3] == 1);
		assertEquals(5, Phone.get(game, "lives"));
		Phone.leaveLevel(game);
	}

	@Test
	public void aTimeoutCostsALifeAndAddsTenSecondsUntilNoLifeIsLeft() throws Exception {
		GameScreen game = Phone.playFirstLevel();
		Object timer = Phone.get(game, "levelTimer");
		// Moving the level timer's mark back 60001 ms makes its elapsed time pass 60 seconds at
		// once.
		Phone.set(timer, "mark", System.currentTimeMillis() - 60001);
		Phone.waitFor(() -> (Integer) Phone.get(game, "lives") == 5);
		assertEquals(10000, Phone.get(game, "penaltyTime"));
		assertFalse((Boolean) Phone.get(game, "finished"));
		Phone.set(game, "lives", 0);
		// 70001 is the 60000 ms already passed plus the 10000 ms penalty plus one; with no lives
		// left, the level ends with message 17 and result code 1.
		Phone.set(timer, "mark", System.currentTimeMillis() - 70001);
		Phone.message(FontManager.getString(17));
		assertEquals(1, game.getResultCode());
		Phone.key(Phone.SELECT);
		Phone.choice(12, 6);
		// DOWN then SELECT picks the list's second entry, text 6.
		Phone.key(Phone.DOWN);
		Phone.key(Phone.SELECT);
		Phone.title();
	}

	@Test
	public void theCursorWrapsAtTheBoardsEdges() throws Exception {
		GameScreen game = Phone.playFirstLevel();
		int half = (Integer) Phone.get(game, "cursorHalf");
		// The cursor starts just inside the board's top right corner; each hold carries it over an
		// edge and it reappears on the far side of the centre.
		Phone.set(game, "cursorX", (Integer) Phone.get(game, "boardRight") - half);
		Phone.set(game, "cursorY", (Integer) Phone.get(game, "boardTop") + half);
		Phone.hold(Phone.RIGHT, 100);
		Phone.waitFor(() -> (Integer) Phone.get(game, "cursorX") < Screen.centerX);
		Phone.hold(Phone.UP, 100);
		Phone.waitFor(() -> (Integer) Phone.get(game, "cursorY") > Screen.centerY);
		Phone.leaveLevel(game);
	}

	/** Plays the level picked on that row of the level list and wins it. */
	private static void winFromList(int levelCount, int row) throws Exception {
		Phone.set(Phone.title(), "levelCount", levelCount);
		Phone.menu(0);
		ChoiceList levels = Phone.waitTop(ChoiceList.class);
		String[] items = (String[]) Phone.get(levels, "items");
		assertEquals(levelCount + 1, items.length);
		for (int i = 0; i < items.length; i++) {
			assertEquals(FontManager.getString(23) + (levelCount + 1 - i), items[i]);
		}
		for (int i = 0; i < row; i++) {
			Phone.key(Phone.DOWN);
		}
		Phone.key(Phone.SELECT);
		Phone.message(FontManager.getString(23) + (levelCount + 1 - row));
		Phone.key(Phone.SELECT);
		GameScreen game = Phone.waitTop(GameScreen.class);
		Phone.waitFor(() -> game.running);
		int[][] targets = (int[][]) Phone.get(game, "targets");
		// Every target but the last is marked hit, so one shot at the last wins the level.
		for (int i = 0; i < targets.length - 1; i++) {
			targets[i][3] = 1;
		}
		Phone.fireAt(game, targets.length - 1);
		Phone.message(FontManager.getString(15));
		Phone.key(Phone.SELECT);
		Phone.waitFor(() -> Phone.state() == 8);
		Phone.key(Phone.SELECT);
	}

	@Test
	public void winningAnOlderLevelUnlocksNothing() throws Exception {
		// Winning level 2 while three levels are counted leaves levelCount at 3.
		winFromList(3, 2);
		Phone.choice(13, 12, 6);
		assertEquals(3, Phone.get(Phone.main(), "levelCount"));
		Phone.key(Phone.F1);
		Phone.title();
	}

	@Test
	public void winningTheTenthLevelUnlocksNoMore() throws Exception {
		Phone.set(Phone.title(), "helpShown", false);
		// Row 0 with levelCount 9 is level 10; after its win levelCount and maxCursor both stay 9.
		winFromList(9, 0);
		Phone.message(FontManager.getString(16));
		Phone.key(Phone.SELECT);
		Phone.choice(12, 6);
		assertEquals(9, Phone.get(Phone.main(), "levelCount"));
		assertEquals(9, Phone.get(Phone.main(), "maxCursor"));
		Phone.key(Phone.DOWN);
		Phone.key(Phone.SELECT);
		Phone.title();
	}

	@Test
	public void textWrapsAtSpacesAndKeepsItsLineBreaks() throws Exception {
		Phone.title();
		// One pixel narrower than "one two" forces a break between the words, while the "~" before
		// "three" is kept.
		int width = FontManager.textWidth("one two") - 1;
		String wrapped = FontManager.wrapText("one two~three", width);
		assertEquals("one~two~three", wrapped);
		assertEquals(3 * FontManager.lineHeight(), FontManager.textHeight(wrapped));
		// The wrapped text's width is expected to be that of "three", its widest line.
		assertEquals(FontManager.textWidth("three"), FontManager.textWidth(wrapped));
		// A single word wider than the limit is left whole.
		assertEquals("overlong", FontManager.wrapText("overlong", 1));
	}
}
