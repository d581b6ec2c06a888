import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Frame pacing for the screens' loops, resources, random numbers and the music player.
 */
public final class GameLoop {

	private static final AnimatedSprite frameTimer = new AnimatedSprite();
	private static final Random random = new Random();
	static Player player;

	public static void markFrame() {
		frameTimer.markFrame();
	}

	public static void pause(long ms) {
		frameTimer.pause(ms);
	}

	// The resource of that name at the jar's root.
	public static DataInputStream openResource(String name) {
		return new DataInputStream(GameLoop.class.getResourceAsStream("/" + name));
	}

	// From min to max, both included.
	public static int random(int min, int max) {
		// max must not be below min; random(1, 3) is 1 + nextInt(3), so 1, 2 or 3.
		return min + random.nextInt(max - min + 1);
	}

	public static void setMusicEnabled(boolean on) {
		// Turning music on starts nothing; the next playMusic does.
		if (!on) {
			shutdown();
		}
	}

	public static void playMusic(String name, boolean loop) throws Exception {
		// Closes any player still open, so two tunes never overlap.
		shutdown();
		player = Manager.createPlayer(openResource(name), "audio/midi");
		// A loop count of -1 repeats without end.
		player.setLoopCount(loop ? -1 : 1);
		player.start();
	}

	// Stops and releases the music player.
	public static void shutdown() {
		if (player != null) {
			player.close();
			player = null;
		}
	}
}
