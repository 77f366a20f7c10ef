import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts Game in MicroEmulator's headless host, in this JVM, and presses its keys through the host.
 */
final class Host {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static Game game;
	static GameCanvas canvas;

	static GameCanvas start() {
		if (canvas != null) {
			return canvas;
		}
		org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "Game"});
		waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof Game, 20000);
		game = (Game) MIDletBridge.getCurrentMIDlet();
		waitFor("the canvas", () -> Display.getDisplay(game).getCurrent() instanceof GameCanvas, 20000);
		canvas = (GameCanvas) Display.getDisplay(game).getCurrent();
		return canvas;
	}

	/** Starts the game and goes through the title's sound choice and the splash to the main menu. */
	static GameCanvas toMenu() {
		start();
		if (GameCanvas.state != 2) {
			waitFor("the title", () -> GameCanvas.state == 0 && canvas.images.get("0logo.png") != null, 20000);
			key(FIRE);
			waitFor("the menu", () -> GameCanvas.state == 2, 30000);
		}
		return canvas;
	}

	static void key(int code) {
		DisplayAccess display = MIDletBridge.getMIDletAccess(game).getDisplayAccess();
		display.keyPressed(code);
		display.keyReleased(code);
		pause(150);
	}

	static void keys(int... codes) {
		for (int code : codes) {
			key(code);
		}
	}

	static void waitFor(String what, BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			pause(20);
		}
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
