/*
 * Shows a modal text page over the shared background, with one frame of the buttons sprite. run()
 * wraps the text and lays out a box at its start, then redraws every 75 ms until a -5 or -7 key
 * ends the loop. Text taller than the box is split into pages that left and right keys step
 * through, with arrows shown wherever another page exists.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MessageScreen extends BaseScreen {

	private int[] layout;
	private String text;
	private boolean multiPage;
	private int pageCount;
	private int pageIndex;
	private int buttonIndex;

	public MessageScreen(String text, int buttonIndex) {
		this.layout = new int[10];
		this.text = text;
		this.buttonIndex = buttonIndex;
	}
	
	/**
	 * layout holds x, y, width, height, half width and half height in slots 0..5. The height is
	 * what remains after a 12 pixel margin and one arrows frame, cut down to whole lines. Text
	 * with more lines than fit becomes multi-page, with pageCount rounded up: text 100 high on
	 * pages 40 high gives 3 pages.
	 */
	private void layoutText() {
		int lineHeight = FontManager.lineHeight();
		layout[2] = Screen.width - 6;
		layout[4] = layout[2] / 2;
		layout[0] = Screen.centerX - layout[4];
		text = FontManager.wrapText(text, layout[2] - 12);
		layout[3] = (Screen.height - 12) - MainScreen.arrowsSprite.frameHeight(0);
		int linesPerPage = layout[3] / lineHeight;
		int textHeight = FontManager.textHeight(this.text);
		multiPage = textHeight / lineHeight > linesPerPage;
		layout[3] = linesPerPage * lineHeight;
		if (multiPage) {
			this.pageCount = (textHeight / this.layout[3]) + (textHeight % this.layout[3] > 0 ? 1 : 0);
			this.pageIndex = 0;
		}
		layout[5] = layout[3] / 2;
		layout[1] = Screen.centerY - layout[5];
	}
	private int tickCount = 0;
	private void tickCounter() {tickCount = (tickCount < 10000) ? (tickCount + 1) : 0;}

	private int phase;
	
	protected final void run() throws Exception {
		phase = 0;
		layoutText();
		running = true;
		phase = 1;
		do {
			GameLoop.markFrame();
			redraw();
			tickCounter();
			GameLoop.pause(75);
		} while (phase != 2);
		running = false;
	}

	public final void paintText(Graphics g) {
		if (multiPage) {
			int arrowOffset = MainScreen.buttonsSprite.frameWidth(buttonIndex);
			if (pageIndex > 0) {
				MainScreen.arrowsSprite.draw(g, 0, Screen.centerX - arrowOffset, Screen.height, 33, 0);
			}
			if (pageIndex < pageCount - 1) {
				MainScreen.arrowsSprite.draw(g, 1, Screen.centerX + arrowOffset, Screen.height, 33, 0);
			}
		}
		if (text != null) {
			if (multiPage) {
				FontManager.setClip(layout[0], layout[1], layout[2], layout[3]);
				// Each page shifts the text up by one box height, and the clip hides the rest.
				FontManager.drawText(g, layout[0] + layout[4], layout[1] - layout[3] * pageIndex, 17, this.text);
                FontManager.resetClip();
			} else {
				// Single-page text is centred vertically in the box.
				FontManager.drawText(g, layout[0] + layout[4], layout[1] + layout[5], 3, this.text);
			}
		}
	}

	protected final void paint(Graphics g, boolean dbuffer) {
		g.setColor(MainScreen.bgColor);
		g.fillRect(0, 0, Screen.width, Screen.height);
		MainScreen.backgroundSprite.draw(g, 0, Screen.centerX, Screen.centerY, 3, 0);
		paintText(g);
		MainScreen.buttonsSprite.draw(g, buttonIndex, Screen.width, Screen.height, 40, 0);
	}

	protected final void keyPressed(int keyCode) {
		if ((keyCode == -5) || (keyCode == -7)) {
			phase = 2;
		} else if (multiPage) {
			if (keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.LEFT) {
				// pageIndex stays within 0..pageCount - 1.
				pageIndex = pageIndex > 0 ? pageIndex - 1 : 0;
			} else if (keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.RIGHT) {
				pageIndex = pageIndex < pageCount - 1 ? pageIndex + 1 : pageCount - 1;
			}
		}
	}

}
