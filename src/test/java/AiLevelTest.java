/*
 * Plays whole games against the two computer seats through Host, with the Debug-Keys property on.
 * The tests share one game and run in name order, each starting where the last stopped: debug
 * keys, computer turns, one rival's bankruptcy, the second's ending level 1, the all-clear after
 * level 3, then a new game lost by the player. Bankruptcies are forced by zeroing a seat's money
 * at every poll during its turn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AiLevelTest {
	static GameCanvas c;

	@BeforeClass
	public static void start() {
		// debug.jad sets Debug-Keys as the JAR manifest does
		Host.start("--propertiesjad", "src/test/resources/debug.jad");
		c = Host.newGame();
	}

	static int rival(int n) {
		// Seats after the player, wrapping at three: with the player in seat 2, rival(1) is seat
		// 0.
		return (Host.me() + n) % 3;
	}

	static void press(int key, int times) {
		for (int i = 0; i < times; i++) {
			Host.key(key);
		}
	}

	/** Keeps the money of the player at 0 through its turn, so that the turn ends in bankruptcy. */
	static void bankrupt(int who) {
		Host.playUntil("the turn of " + who, () -> c.currentChar == who, 60000);
		Host.playUntil("the bankruptcy of " + who, () -> {
			// Set again on each poll, so income during the turn cannot lift it above zero; phase 4
			// or game over is what the wait ends on.
			c.chars[who].money = 0;
			return c.chars[who].phase == 4 || c.gameOver;
		}, 60000);
	}

	@Test
	public void a_debugKeysToggleWithSixPresses() {
		assertTrue(c.debugKeyEnabled);
		Host.playerTurn();
		int money = c.chars[Host.me()].money;
		int other = c.chars[rival(1)].money;
		// Each cheat needs six presses of one key: key 1 adds 1000 to the player, key 3 takes 1000
		// from rival(1), key 9 toggles timing, key 7 the overlay.
		press(49, 6);
		assertEquals(money + 1000, c.chars[Host.me()].money);
		press(51, 6);
		assertEquals(other - 1000, c.chars[rival(1)].money);
		press(57, 6);
		assertTrue(c.debugTiming);
		press(57, 6);
		press(55, 5);
		assertFalse(c.debugOverlay);
		Host.key(55);
		assertTrue(c.debugOverlay);
		Host.key(50);
		// The flag is read and cleared before the assert, and endgameStage reset, so a failure
		// here does not leave later tests inside the endgame.
		boolean forced = c.endgameActive;
		c.endgameActive = false;
		assertTrue(forced);
		c.endgameStage = 0;
		press(55, 6);
		assertFalse(c.debugOverlay);
	}

	@Test
	public void b_computerPlayersTakeTheirTurnsAlone() {
		Host.playerTurn();
		Host.key(Host.FIRE);
		Host.playUntil("a computer's turn", () -> c.currentChar != Host.me(), 30000);
		Host.waitFor("the player's turn again", () -> c.currentChar == Host.me(), 60000);
		assertTrue(c.playerTurn);
	}

	@Test
	public void c_bankruptComputerLeavesTheBoard() {
		int out = rival(1);
		CityMap map = c.mapView;
		Host.playUntil("the turn of " + out, () -> c.currentChar == out, 60000);
		int[] road = Host.roadCell(13);
		Cursor lot = map.getBuildingAt(road);
		// Makes the rival own the lot: ground 22+seat, building 193+seat, and an entry in its
		// placed list.
		map.layers[0][lot.row][lot.col] = (byte) (22 + out);
		map.layers[1][lot.row][lot.col] = (byte) (193 + out);
		c.chars[out].placed.addElement(new int[]{lot.row, lot.col});
		bankrupt(out);
		// Bankruptcy returns the lot to ground 21 with no building.
		assertEquals(21, map.layers[0][lot.row][lot.col]);
		assertEquals(0, map.layers[1][lot.row][lot.col]);
		Host.playUntil("the next turn", () -> c.currentChar != out && c.playMode == 0, 10000);
		int[] piece = map.piecePos[out];
		// Layer 1 holds seat+1 where a piece stands; the wait ends when the rival's piece is gone
		// from its last cell.
		Host.waitFor("the piece to leave", () -> map.layers[1][piece[0]][piece[1]] != out + 1, 5000);
	}

	@Test
	public void d_secondBankruptcyWinsTheLevelAndTheNextStarts() {
		bankrupt(rival(2));
		Host.playUntil("the win screens", () -> c.endgameActive, 20000);
		assertEquals(2, c.levelNumber);
		Host.waitFor("the layout choice", () -> c.endgameStage == 2 && c.inputEnabled, 20000);
		int layout = c.gameStore.stats[2];
		Host.key(Host.RIGHT);
		// Right moves the layout choice on by one, wrapping after 3.
		assertEquals((layout + 1) % 4, c.gameStore.stats[2]);
		Host.key(Host.SOFT_LEFT);
		assertFalse(c.endgameActive);
		assertEquals(24, c.mapView.mapWidth);
		assertEquals(4, c.mapView.npcTimers.length);
		assertEquals((layout + 1) % 4, c.chars[Host.me()].lastChoice);
	}

	@Test
	public void e_afterLevelThreeAllClearThenMenu() {
		// Skips level 2 so that the next win ends level 3.
		c.levelNumber = 3;
		bankrupt(rival(1));
		bankrupt(rival(2));
		Host.playUntil("the all-clear screen", () -> c.endgameActive && c.levelNumber == 4, 20000);
		Host.waitFor("the menu", () -> GameCanvas.state == 2, 20000);
		assertEquals(6, GameCanvas.menuOrder.length);
	}

	@Test
	public void f_bankruptPlayerSeesGameOverThenMenu() {
		Host.newGame();
		bankrupt(Host.me());
		assertTrue(c.gameOver);
		Host.waitFor("the menu", () -> GameCanvas.state == 2, 20000);
		assertEquals(6, GameCanvas.menuOrder.length);
	}
}
