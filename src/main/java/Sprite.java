import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one image. The resource holds the frame count (a byte), each frame's x, y,
 * width and height in the image (shorts), the image's length (an int) and the PNG image.
 */
public final class Sprite {

	private Image image;
	// Per frame: x, y, width, height
	private short[][] frames;

	public Sprite(String name) throws Exception {
		DataInputStream in = GameLoop.openResource(name);
		// The count is an unsigned byte, so at most 255 frames.
		frames = new short[in.readUnsignedByte()][4];
		for (int i = 0; i < frames.length; i++) {
			for (int j = 0; j < 4; j++) {
				// Shorts are signed: values above 32767 read back negative.
				frames[i][j] = in.readShort();
			}
		}
		// The PNG's length follows all frame entries; readFully throws EOFException if fewer bytes
		// remain.
		byte[] png = new byte[in.readInt()];
		in.readFully(png);
		in.close();
		image = Image.createImage(png, 0, png.length);
	}

	public final int frameCount() {
		return frames.length;
	}

	public final int frameWidth(int frame) {
		return frames[frame][2];
	}

	public final int frameHeight(int frame) {
		return frames[frame][3];
	}

	public final void draw(Graphics g, int frame, int x, int y, int anchor, int transform) {
		short[] f = frames[frame];
		// The anchor places the region after the transform is applied.
		g.drawRegion(image, f[0], f[1], f[2], f[3], transform, x, y, anchor);
	}
}
