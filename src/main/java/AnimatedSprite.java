/**
 * A frame timer: markFrame remembers now, getElapsed and pause measure from that mark.
 */
public final class AnimatedSprite {

	/**
	 * 0 until markFrame runs; pause and getElapsed measure from whatever mark is set.
	 */
	private long mark;

	public final void markFrame() {
		mark = System.currentTimeMillis();
	}

	public final int getElapsed() {
		return (int) (System.currentTimeMillis() - mark);
	}

	// Sleeps what is left of ms since the mark; the next frame counts from the end of the pause.
	public final void pause(long ms) {
		long left = ms - getElapsed();
		// A frame that already took ms or longer does not sleep, since left is then zero or below.
		if (left > 0) {
			try {
				Thread.sleep(left);
			} catch (InterruptedException ex) {
			}
		}
		markFrame();
	}
}
