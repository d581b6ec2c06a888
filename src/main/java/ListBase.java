import javax.microedition.lcdui.Graphics;

/**
 * A box over the screens beneath: its fill, border, header and scroll mark, and the short
 * animations that open and close it. setSize takes the box's width and its rows' height,
 * setPosition its top left corner; the rows start at innerX, innerY below the header.
 */
public abstract class ListBase extends BaseScreen {

	private static final int TRANSITION_STEPS = 4;

	// May hold "~" breaks
	protected String header;
	protected boolean scrollable;
	protected int scrollItemCount;
	protected int scrollVisibleCount;
	protected int scrollOffset;
	// 0 for no border, else the menuBorders frames
	protected int frameStyle;
	protected int frameMargin;
	protected int fillColor;
	protected int frameWidth;
	protected int innerWidth;
	protected int innerX;
	protected int innerY;
	private int frameHeight;
	private int innerHeight;
	private int frameX;
	private int frameY;
	// Step of the open or close animation that runs, 0 while none does
	private int transitionStep;

	private int border() {
		// Corner frame width plus margin, taken on each side.
		return (frameStyle == 0 ? 0 : MainScreen.bordersSprite.frameWidth(0)) + frameMargin;
	}

	private int headerHeight() {
		return header == null ? 0 : FontManager.textHeight(header);
	}

	protected final void setSize(int width, int height) {
		frameWidth = width;
		// Width 100, corner 6, margin 3: rows are 100 - 18 = 82 wide.
		innerWidth = width - 2 * border();
		innerHeight = height;
		// The header's height is taken now, so set header before setSize and setPosition.
		frameHeight = height + headerHeight() + 2 * border();
	}

	protected final void setPosition(int x, int y) {
		frameX = x;
		frameY = y;
		innerX = x + border();
		innerY = y + border() + headerHeight();
	}

	protected final void paintFrame(Graphics g) {
		g.setColor(fillColor);
		g.fillRect(frameX, frameY, frameWidth, frameHeight);
		if (frameStyle != 0) {
			paintBorder(g);
		}
		if (header != null) {
			// 17 is HCENTER | TOP: the header is centred over the rows, below the top border.
			FontManager.drawText(g, innerX + innerWidth / 2, frameY + border(), 17, header);
		}
		if (scrollable) {
			// A bar in the right margin marks which rows are shown.
			g.setColor(0);
			// Top and length scale with the rows shown: 10 items, 3 shown, offset 4, 60 px rows
			// give top 24, length 18. scrollItemCount must be above 0.
			g.fillRect(innerX + innerWidth, innerY + innerHeight * scrollOffset / scrollItemCount, 2, innerHeight * scrollVisibleCount / scrollItemCount);
		}
	}

	// Corners are frames 0-3, sides 4 and 5, top and bottom edges 6 and 7; edges are tiled first
	// so that the corners cover their ends.
	private void paintBorder(Graphics g) {
		Sprite borders = MainScreen.bordersSprite;
		int corner = borders.frameWidth(0);
		int right = frameX + frameWidth - corner;
		int bottom = frameY + frameHeight - corner;
		// Frame 6's width steps the top and bottom edges, frame 4's height the sides; right and
		// bottom are the far corners' x and y.
		for (int x = frameX + corner; x < right; x += borders.frameWidth(6)) {
			borders.draw(g, 6, x, frameY, Graphics.TOP | Graphics.LEFT, 0);
			borders.draw(g, 7, x, bottom, Graphics.TOP | Graphics.LEFT, 0);
		}
		for (int y = frameY + corner; y < bottom; y += borders.frameHeight(4)) {
			borders.draw(g, 4, frameX, y, Graphics.TOP | Graphics.LEFT, 0);
			borders.draw(g, 5, right, y, Graphics.TOP | Graphics.LEFT, 0);
		}
		borders.draw(g, 0, frameX, frameY, Graphics.TOP | Graphics.LEFT, 0);
		borders.draw(g, 1, right, frameY, Graphics.TOP | Graphics.LEFT, 0);
		borders.draw(g, 2, frameX, bottom, Graphics.TOP | Graphics.LEFT, 0);
		borders.draw(g, 3, right, bottom, Graphics.TOP | Graphics.LEFT, 0);
	}

	// An outline closes in from the screen's edges onto the box.
	protected final void openAnimation() {
		// Counting down starts the outline at the screen's edges (step 4) and ends it beside the
		// box (step 1).
		for (int step = TRANSITION_STEPS; step > 0; step--) {
			paintStep(step);
		}
		// With the step cleared, the next redraw paints no outline.
		transitionStep = 0;
	}

	// An outline grows from the box out to the screen's edges.
	protected final void closeAnimation() {
		for (int step = 1; step <= TRANSITION_STEPS; step++) {
			paintStep(step);
		}
		transitionStep = 0;
	}

	private void paintStep(int step) {
		// A timer of its own, so GameLoop's frame mark stays where the screen's loop set it.
		AnimatedSprite timer = new AnimatedSprite();
		timer.markFrame();
		transitionStep = step;
		redraw();
		// Each step holds about 40 ms, four steps about 160 ms.
		timer.pause(40);
	}

	protected final void paintTransition(Graphics g) {
		if (transitionStep > 0) {
			int rest = TRANSITION_STEPS - transitionStep;
			g.setColor(fillColor);
			// rest quarters of the way from the screen's edges to the box: rest 0 outlines the
			// whole screen; frameX 20, rest 2 gives x 10.
			g.drawRect(frameX * rest / TRANSITION_STEPS, frameY * rest / TRANSITION_STEPS,
					Screen.width - (Screen.width - frameWidth) * rest / TRANSITION_STEPS - 1,
					Screen.height - (Screen.height - frameHeight) * rest / TRANSITION_STEPS - 1);
		}
	}
}
