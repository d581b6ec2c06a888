import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one full-screen canvas: paints the shown screens bottom to top, each while its running flag
 * is set, and hands key presses and releases to the top one.
 */
public final class Screen extends Canvas {

	public static int width;
	public static int height;
	public static int centerX;
	public static int centerY;
	// The shown screens, bottom first; BaseScreen.show and showModal change it.
	static final Vector shown = new Vector();
	private static Screen canvas;
	private Image buffer;

	public static void init() {
		// Built once; later calls only make the canvas current again.
		if (canvas == null) {
			canvas = new Screen();
			// Set before width and height are read, so they are the full-screen size.
			canvas.setFullScreenMode(true);
			width = canvas.getWidth();
			height = canvas.getHeight();
			centerX = width / 2;
			centerY = height / 2;
			// One off-screen image the screen's size: paintScreens draws into it, paint copies it
			// out.
			canvas.buffer = Image.createImage(width, height);
		}
		Display.getDisplay(AppLink.instance).setCurrent(canvas);
	}

	// Paints the shown screens into the buffer on the caller's thread and asks the display for it;
	// serviceRepaints is not called, since MicroEmulator can leave it waiting when a MIDlet starts.
	static void paintScreens() {
		Graphics g = canvas.buffer.getGraphics();
		for (int i = 0; i < shown.size(); i++) {
			BaseScreen screen = (BaseScreen) shown.elementAt(i);
			if (screen.running) {
				// Passes dbuffer true, as drawing goes to the off-screen buffer.
				screen.paint(g, true);
			}
		}
		canvas.repaint();
	}

	protected void paint(Graphics g) {
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected void keyPressed(int keyCode) {
		BaseScreen top = topScreen();
		if (top != null) {
			top.keyPressed(screenKey(keyCode));
		}
	}

	protected void keyReleased(int keyCode) {
		BaseScreen top = topScreen();
		if (top != null) {
			top.keyReleased(screenKey(keyCode));
		}
	}

	private static BaseScreen topScreen() {
		// Keys come on the display thread while screens' threads change shown; the lock makes the
		// empty check and the read one step.
		synchronized (shown) {
			return shown.isEmpty() ? null : (BaseScreen) shown.lastElement();
		}
	}

	// Direction keys reach the screens as their game action; every other key keeps its own code.
	private int screenKey(int keyCode) {
		// Only negative codes are asked for a game action, so number keys such as '2' and '8' keep
		// their codes.
		int action = keyCode < 0 ? getGameAction(keyCode) : 0;
		// FIRE is not mapped, so the select key keeps its own code.
		return (action == UP || action == DOWN || action == LEFT || action == RIGHT) ? action : keyCode;
	}
}
