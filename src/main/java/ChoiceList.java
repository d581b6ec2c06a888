/*
 * Shows a modal, scrollable list of strings in a framed box and records which entry the user
 * picks. The constructor sizes and centres the box from the widest string (or a wider header) and
 * the visible row count. run() plays the open animation, then every 50 ms applies at most one
 * pending move and redraws, and stops when a confirm or cancel key sets done. keyPressed only
 * raises flags that updateScroll consumes on the loop, and getSelected returns the chosen index,
 * or -1 after a cancel.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ChoiceList extends ListBase {

	private boolean done;
	private AnimatedSprite timer;
	private String[] items;
	private byte selected;
	private boolean scrollUp;
	private boolean scrollDown;
	private int rowHeight;
	private int topIndex = 0;
	private int endIndex;
	private int visibleCount = 3;
	private int phase;

	/**
	 * visibleItems is clamped to the item count; when fewer rows are visible than there are items,
	 * the inherited scroll fields are set, as with 5 items shown 3 at a time.
	 */
	public ChoiceList(String[] items, int visibleItems, String header) throws Exception {
		this.header = header;
		this.items = items;
		this.visibleCount = visibleItems;
		if (this.visibleCount > this.items.length) {
			this.visibleCount = this.items.length;
		}
		if (this.visibleCount != this.items.length) {
			this.scrollable = true;
			this.scrollItemCount = this.items.length;
			this.scrollVisibleCount = this.visibleCount;
			this.scrollOffset = 0;
		}
		// init() must run before the height below is computed, because it sets rowHeight.
		init();
		setSize(Screen.width, Screen.height);
		int listHeight = this.visibleCount * rowHeight;
		// The width is the widest item plus 10 plus frameWidth - innerWidth, read after the
		// full-screen setSize; a header wider than every item replaces the item width.
		int listWidth = maxWidth(this.items) + 10 + frameWidth - innerWidth;
		if (this.header != null) {
			int itemsWidth = maxWidth(this.items);
			int headerWidth = FontManager.textWidth(this.header);
			if (itemsWidth < headerWidth) {
				listWidth = headerWidth + 10 + frameWidth - innerWidth;
			}
		}
		int listTop = Screen.centerY - listHeight / 2;
		// A box wider than the screen is clamped to the screen width, and its top is moved just
		// below the first buttons frame instead of being centred.
		if (listWidth > Screen.width) {
			listWidth = Screen.width;
			listTop = MainScreen.buttonsSprite.frameHeight(0) + 5;
		}
		setSize(listWidth, listHeight);
		setPosition(Screen.centerX - listWidth / 2, listTop);
	}

	private int maxWidth(String[] texts) {
		int widest = 0;
		for (int index = 0; index < texts.length; index++) {
			int textWidth = FontManager.textWidth(texts[index]);
			if (textWidth > widest) {
				widest = textWidth;
			}
		}
		return widest;
	}

	private void init() {
		try {
			done = false;
			timer = new AnimatedSprite();
			rowHeight = 1 + FontManager.lineHeight();
			scrollUp = false;
			scrollDown = false;
			selected = 0;
			topIndex = 0;
			endIndex = visibleCount;
			frameStyle = 1;
			frameMargin = 2;
			fillColor = MainScreen.lightColors[9];
		} catch (Exception ex) {
		}
	}

	public final void dispose() {
		timer = null;
		items = null;
		System.gc();
	}

	protected final byte getSelected() {
		return selected;
	}

	public final void run() throws Exception {
		done = false;
		running = true;
		phase = 2;
		openAnimation();
		phase = 4;
		// Key presses only set flags, so each 50 ms frame applies at most one move; up wins if
		// both flags are set.
		do {
			timer.markFrame();
			updateScroll();
			redraw();
			timer.pause(50L);
		} while (!done);
		phase = 3;
		closeAnimation();
		running = false;
	}

	/**
	 * Moves selected one step and slides the window topIndex..endIndex-1 so the selection stays
	 * off the edge rows while more items lie beyond. With 5 items and 3 visible, the window starts
	 * at top 0, end 3. Two downs give selected 2, which equals endIndex - 1, so the window shifts
	 * to rows 1..3.
	 */
	private void updateScroll() {
		if (scrollUp) {
			if (selected > 0) {
				selected--;
			}
			if (topIndex > 0 && selected <= topIndex) {
				topIndex--;
				endIndex--;
			}
			scrollUp = false;
		} else if (scrollDown) {
			if (selected < items.length - 1) {
				selected++;
			}
			if (endIndex < items.length && selected >= endIndex - 1) {
				topIndex++;
				endIndex++;
			}
			scrollDown = false;
		}
		scrollOffset = topIndex;
	}

	private void paintItems(Graphics g) {
		for (int index = topIndex; index < endIndex; index++) {
			int textHeight = FontManager.lineHeight();
			// Rows stack down from innerY: y = innerY + (index - topIndex) * rowHeight. The
			// highlight is lineHeight tall, one pixel less than rowHeight, so highlighted rows
			// leave a one-pixel gap.
			int y = innerY - (topIndex - index) * rowHeight;
			if (index == selected) {
				g.setColor(MainScreen.lightColors[7]);
				g.fillRect(innerX, y, innerWidth, textHeight);
			}
			FontManager.drawText(g, innerX + innerWidth / 2, y, 17, items[index]);
		}
	}

	public final void paint(Graphics g, boolean dbuffer) {
		super.paintFrame(g);
		FontManager.setClip(0, 0, Screen.width, Screen.height);
		// Items are drawn only in phase 4, the looping phase of run(), not while the open or close
		// animation plays.
		if (phase == 4) {
			paintItems(g);
		}
		paintTransition(g);
	}

	protected final void keyPressed(int keyCode) {
		switch (keyCode) {
			case Canvas.KEY_NUM8:
			case Canvas.DOWN:
				scrollDown = true;
				break;
			// Key -6 sets selected to -1 and falls through to set done; callers read -1 as a
			// cancel.
			case -6:
				selected = -1;
			case -7:
			case -5:
			case Canvas.KEY_NUM5:
				done = true;
				break;
			case Canvas.KEY_NUM2:
			case Canvas.UP:
				scrollUp = true;
				break;
			default:
				break;
		}
	}

	public final void keyReleased(int keyCode) {
	}

}
