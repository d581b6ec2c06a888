import javax.microedition.lcdui.Graphics;

/**
 * A screen of the game: runs its own loop on the thread that shows it and is painted on the
 * Screen canvas while running is set.
 */
public abstract class BaseScreen {

	/**
	 * Screen.paintScreens skips this screen while false.
	 */
	public boolean running;

	protected abstract void run() throws Exception;

	protected abstract void paint(Graphics g, boolean dbuffer);

	protected void keyPressed(int keyCode) {
	}

	protected void keyReleased(int keyCode) {
	}

	public final void redraw() {
		Screen.paintScreens();
	}

	// This screen becomes the only one shown.
	public final void show() throws Exception {
		// Clears modal screens too, so only this one is painted and gets keys.
		Screen.shown.removeAllElements();
		Screen.shown.addElement(this);
		run();
	}

	// This screen is shown over the current ones until its run ends.
	public final void showModal() throws Exception {
		Screen.shown.addElement(this);
		try {
			run();
		} finally {
			// finally removes it even when run throws, so the screen beneath gets keys again.
			Screen.shown.removeElement(this);
		}
	}
}
