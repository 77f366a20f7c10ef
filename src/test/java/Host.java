import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

/**
 * Starts Game in MicroEmulator's headless host, in this JVM, and presses the keys of its canvas.
 */
final class Host {
	/**
	 * These are the host's codes for the arrows, fire and the two soft keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static Game game;
	static GameCanvas canvas;

	/** Starts the game once in this JVM, with the host's options given. */
	static GameCanvas start(String... options) {
		// The game starts once per JVM, so later calls ignore their options.
		if (canvas != null) {
			return canvas;
		}
		// Frames of 10 ms instead of 50 run every timer of the game five times faster.
		Csv.frameMillis = 10L;
		String[] args = new String[options.length + 4];
		System.arraycopy(options, 0, args, 0, options.length);
		// An RMS store in memory makes each run begin with no saves. The system class loader lets
		// the casts to Game and GameCanvas work, and lets tests read the game's static fields.
		System.arraycopy(new String[]{"--usesystemclassloader", "--rms", "memory", "Game"}, 0, args, options.length, 4);
		org.microemu.app.Headless.main(args);
		waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof Game, 20000);
		game = (Game) MIDletBridge.getCurrentMIDlet();
		waitFor("the canvas", () -> Display.getDisplay(game).getCurrent() instanceof GameCanvas, 20000);
		canvas = (GameCanvas) Display.getDisplay(game).getCurrent();
		return canvas;
	}

	/** Starts the game and goes through the title's sound choice and the splash to the main menu. */
	static GameCanvas toMenu() {
		start();
		// Skips the title when the game is already at the menu.
		if (GameCanvas.state != 2) {
			// Waits for the logo so that fire lands on the title.
			waitFor("the title", () -> GameCanvas.state == 0 && canvas.images.get("0logo.png") != null, 20000);
			key(FIRE);
			waitFor("the menu", () -> GameCanvas.state == 2, 30000);
		}
		return canvas;
	}

	/** From the main menu: New game, the first character, the first home layout, then level 1 runs. */
	static GameCanvas newGame() {
		toMenu();
		// Resetting the cursor and selection makes fire pick New game.
		canvas.cursor = 0;
		canvas.menuSelection = 0;
		keys(FIRE, SOFT_LEFT, SOFT_LEFT);
		waitFor("level 1", () -> GameCanvas.state == 3, 10000);
		return canvas;
	}

	/** A new game in which every turn is the player's, so that no test waits for the computer players. */
	static GameCanvas soloGame() {
		newGame();
		canvas.turnOrder = new int[]{me(), me(), me()};
		return canvas;
	}

	/** The human player's seat. */
	static int me() {
		return canvas.gameStore.stats[1];
	}

	static AiPlayer player() {
		return canvas.chars[me()];
	}

	static void waitMessage(int category, int index) {
		waitFor("message " + category + "/" + index, () -> canvas.inCardMode && canvas.messageIndex[0] == category && canvas.messageIndex[1] == index, 10000);
	}

	/** Waits for the player's turn, with the action bar free, closing what the player is asked meanwhile. */
	static void playerTurn() {
		long end = System.currentTimeMillis() + 60000;
		// Waits until the action bar is free on the player's turn.
		while (!(canvas.playerTurn && canvas.currentCharState.pendingAction == 1 && !canvas.inCardMode && canvas.playMode == 0)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no turn of the player");
			}
			if (canvas.playerTurn && canvas.inCardMode && canvas.needConfirm) {
				key(SOFT_LEFT);
			} else if (canvas.playerTurn && canvas.playMode >= 3 && canvas.playMode != 5 && canvas.playMode != 6) {
				key(SOFT_RIGHT);
			}
			for (int i = 0; i < 3; i++) {
				// Money under 5000 is topped up to 20000, so no one goes bankrupt while waiting.
				if (canvas.chars[i].money < 5000) {
					canvas.chars[i].money = 20000;
				}
			}
			pause(50);
		}
	}

	/** Moves the action bar to the slot with right and presses fire on it. */
	static void actionSlot(int slot) {
		while (canvas.selectedSlot != slot) {
			key(RIGHT);
		}
		key(FIRE);
	}

	/** Plays the player's turns (roll, and close or leave what it is asked) until the condition holds. */
	static void playUntil(String what, BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			if (canvas.playerTurn && canvas.inCardMode && canvas.needConfirm) {
				key(SOFT_LEFT);
			} else if (canvas.playerTurn && canvas.playMode >= 3 && canvas.playMode != 5 && canvas.playMode != 6) {
				key(SOFT_RIGHT);
			} else if (canvas.playerTurn && canvas.currentCharState.pendingAction == 1 && !canvas.inCardMode && canvas.playMode == 0) {
				key(FIRE);
			}
			pause(20);
		}
	}

	/** The first road cell with the ground code given and no piece on it, cleared of what else it holds. */
	static int[] roadCell(int code) {
		CityMap map = canvas.mapView;
		for (int i = 0; i < map.road.size(); i++) {
			int[] cell = (int[]) map.road.elementAt(i);
			// Layer values 1 to 3 are pieces, and such cells are skipped. Any other non-zero value
			// on the chosen cell is cleared.
			if (map.layers[0][cell[0]][cell[1]] == code && (map.layers[1][cell[0]][cell[1]] == 0 || map.layers[1][cell[0]][cell[1]] > 3)) {
				map.layers[1][cell[0]][cell[1]] = 0;
				return cell;
			}
		}
		throw new AssertionError("no free road cell " + code);
	}

	/** Puts the current player's piece one cell before the given road cell and walks it there. */
	static void walkOnto(int[] cell) {
		CityMap map = canvas.mapView;
		int[] before = map.prevRoadCell(cell[0], cell[1]);
		// The piece is taken off its old cell first, so it is not left drawn there.
		map.layers[1][map.curRow][map.curCol] = 0;
		map.piecePos[canvas.currentChar] = new int[]{before[0], before[1]};
		map.setPosition(before[0], before[1]);
		map.startMove(1);
	}

	/** Presses and releases a key on the canvas, as the host's event thread does, and lets a few frames pass. */
	static void key(int code) {
		canvas.keyPressed(code);
		canvas.keyReleased(code);
		// At 10 ms frames, 60 ms lets about six frames run.
		pause(60);
	}

	/** Presses a key as a finger does, held about 200 ms, and fails if the state it sets does not last while held. */
	static void hold(int code, BooleanSupplier whileHeld) {
		canvas.keyPressed(code);
		// 200 ms is about twenty frames at 10 ms.
		long end = System.currentTimeMillis() + 200;
		while (System.currentTimeMillis() < end) {
			if (!whileHeld.getAsBoolean()) {
				throw new AssertionError("the key repeated while held");
			}
			pause(5);
		}
		canvas.keyReleased(code);
		pause(60);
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
			// Interruption is rethrown unchecked so the test fails.
			throw new RuntimeException(e);
		}
	}
}
