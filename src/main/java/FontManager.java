import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Fonts and the text table. A font resource holds the MIDP font's face, style and size (a byte
 * each) and the text colour (an int); the text table is UTF-8, one text a line, line N holding
 * text N. In every text "~" breaks the line.
 */
public final class FontManager {

	// While set, text is drawn in the selected font's other style.
	public static boolean altStyle;
	private static final Hashtable fonts = new Hashtable();
	// Face, style, size and colour of the selected font
	private static int[] selected;
	private static String[] strings;
	// x, y, width and height that text is drawn inside; null for no clip of its own
	private static int[] clip;

	public static void loadFont(String name) throws Exception {
		DataInputStream in = GameLoop.openResource(name);
		// Face, style and size are read unsigned, then the colour as an int; selected keeps this
		// order.
		fonts.put(name, new int[] { in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte(), in.readInt() });
		in.close();
	}

	public static void selectFont(String name) {
		// An unknown or unloaded name gives null, and drawing or measuring then fails until
		// another font is selected.
		selected = (int[]) fonts.get(name);
	}

	public static void unloadFont(String name) {
		fonts.remove(name);
	}

	private static Font font() {
		// altStyle flips only the bold bit: a bold font draws plain, a plain one bold.
		return Font.getFont(selected[0], altStyle ? selected[1] ^ Font.STYLE_BOLD : selected[1], selected[2]);
	}

	public static void loadStrings(String name) throws Exception {
		DataInputStream in = GameLoop.openResource(name);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			bytes.write(b);
		}
		in.close();
		// A final newline leaves an empty last text, since split keeps the piece after the last
		// separator.
		strings = split(new String(bytes.toByteArray(), "UTF-8"), '\n');
	}

	public static String getString(int id) {
		return strings[id];
	}

	/**
	 * Keeps empty pieces: "a~~b" gives three, the middle one empty; text without the separator
	 * gives one piece.
	 */
	private static String[] split(String text, char separator) {
		Vector parts = new Vector();
		int start = 0;
		int end;
		while ((end = text.indexOf(separator, start)) != -1) {
			parts.addElement(text.substring(start, end));
			start = end + 1;
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	// The width of the widest line.
	public static int textWidth(String text) {
		String[] lines = split(text, '~');
		Font font = font();
		int widest = 0;
		for (int i = 0; i < lines.length; i++) {
			widest = Math.max(widest, font.stringWidth(lines[i]));
		}
		return widest;
	}

	public static int lineHeight() {
		return font().getHeight();
	}

	public static int textHeight(String text) {
		// Counts only "~" breaks, so measure text after wrapText to count wrapped lines.
		return split(text, '~').length * lineHeight();
	}

	// Breaks every line at spaces into lines no wider than width, where a word allows it.
	public static String wrapText(String text, int width) {
		String[] lines = split(text, '~');
		Font font = font();
		StringBuffer wrapped = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) {
				wrapped.append('~');
			}
			String[] words = split(lines[i], ' ');
			// The first word always starts a line, so a word wider than width stays whole on its
			// own line.
			StringBuffer line = new StringBuffer(words[0]);
			for (int j = 1; j < words.length; j++) {
				// Measures the line with the next word added; a word that does not fit starts the
				// next line.
				if (font.stringWidth(line.toString() + " " + words[j]) > width) {
					wrapped.append(line).append('~');
					line.setLength(0);
				} else {
					line.append(' ');
				}
				line.append(words[j]);
			}
			wrapped.append(line);
		}
		return wrapped.toString();
	}

	// Draws the lines as one block centred on x, its top at y (TOP) or its middle at y (VCENTER).
	public static void drawText(Graphics g, int x, int y, int anchor, String text) {
		String[] lines = split(text, '~');
		int lineHeight = lineHeight();
		if ((anchor & Graphics.VCENTER) != 0) {
			// Lifts the block by half its height: 3 lines of 12 px move y up 18.
			y -= lines.length * lineHeight / 2;
		}
		// setClip replaces the clip instead of narrowing it, so the caller's clip is saved and put
		// back after.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		if (clip != null) {
			g.setClip(clip[0], clip[1], clip[2], clip[3]);
		}
		g.setFont(font());
		g.setColor(selected[3]);
		for (int i = 0; i < lines.length; i++) {
			// Each line is centred on x whatever the anchor holds; only VCENTER is read from it.
			g.drawString(lines[i], x, y + i * lineHeight, Graphics.HCENTER | Graphics.TOP);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public static void setClip(int x, int y, int width, int height) {
		// Stays in force for every later drawText until resetClip.
		clip = new int[] { x, y, width, height };
	}

	public static void resetClip() {
		clip = null;
	}
}
