/*
 * Drives one solo game through a fixed series of board situations with keystrokes sent through
 * Host, then checks map layers, money, energy and play mode. The game and its map are created once
 * and shared, so each test starts from whatever state the previous test left. Tests that need a
 * particular owner, building or flag write it straight into map layers or character fields before
 * calling Host.walkOnto. Most tests begin with Host.playerTurn so that keys reach the player's own
 * turn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The letter prefixes set the run order, because later tests reuse the game and lots changed by
 * earlier ones.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	/**
	 * Set once in start and never reset between tests.
	 */
	static GameCanvas c;
	static CityMap map;

	@BeforeClass
	public static void start() {
		c = Host.soloGame();
		map = c.mapView;
	}

	static void waitTurnEnd() {
		// The turn counts as over once another character is current, or the current state's
		// pendingAction reaches 8 or more.
		Host.waitFor("the end of the turn", () -> c.currentChar != Host.me() || c.currentCharState.pendingAction >= 8, 10000);
	}

	/** A road cell with the code whose lot, one row up or one column left, holds the lot code given. */
	static int[] lotRoad(int lotCode) {
		// Returns the first match in map.road order. After c_ buys that lot, its code is 22 plus
		// the player index, so later calls with 21 skip it and return the next free lot.
		for (int i = 0; i < map.road.size(); i++) {
			int[] cell = (int[]) map.road.elementAt(i);
			int code = map.layers[0][cell[0]][cell[1]];
			// Only road cells with base code 12 or 13 and an empty upper layer qualify.
			if ((code == 12 || code == 13) && map.layers[1][cell[0]][cell[1]] == 0) {
				Cursor lot = map.getBuildingAt(cell);
				// The lot must hold the code and have no building on its upper layer.
				if (map.layers[0][lot.row][lot.col] == lotCode && map.layers[1][lot.row][lot.col] == 0) {
					return cell;
				}
			}
		}
		// An AssertionError fails the calling test and names the code, rather than returning null.
		throw new AssertionError("no lot " + lotCode);
	}

	@Test
	public void a_newGameStartsLevelOneWithEachHome() {
		assertEquals(1, c.levelNumber);
		// The player's character keeps the choice stored in stats[2].
		assertEquals(c.gameStore.stats[2], c.chars[Host.me()].lastChoice);
		for (int i = 0; i < 3; i++) {
			int[] home = map.unitStart[i];
			// Masking with 255 reads the signed byte as 0 to 255 before it is compared with the
			// first entry of that character's home layout.
			assertEquals(CardData.homeLayouts[c.chars[i].lastChoice][0][0], map.layers[1][home[0]][home[1]] & 255);
			// Home bases are coded 30, 31 and 32 for characters 0, 1 and 2.
			assertEquals(30 + i, map.layers[0][home[0]][home[1]]);
		}
	}

	@Test
	public void b_rollWalksTheRoadAndEndsTheTurn() {
		Host.playerTurn();
		// The clone keeps the start cell fixed while piecePos changes during the walk.
		int[] from = map.piecePos[Host.me()].clone();
		Host.key(Host.FIRE);
		Host.waitFor("the walk", () -> map.moving, 10000);
		Host.waitFor("the landing", () -> !map.moving, 10000);
		int steps = 0;
		int[] cell = from;
		// Counts steps along nextRoadCell until the landing cell is reached. The cap of 13 stops
		// the loop and fails the 2 to 12 check if the landing cell is never reached.
		while (steps < 13 && (cell[0] != map.piecePos[Host.me()][0] || cell[1] != map.piecePos[Host.me()][1])) {
			cell = map.nextRoadCell(cell[0], cell[1]);
			steps++;
		}
		assertTrue("steps " + steps, steps >= 2 && steps <= 12);
		// Waits for the player's next turn, so the following test starts in one.
		Host.playerTurn();
	}

	@Test
	public void c_freeLotIsBoughtFor300() {
		Host.playerTurn();
		int[] road = lotRoad(21);
		Cursor lot = map.getBuildingAt(road);
		int money = c.currentCharState.money;
		Host.walkOnto(road);
		Host.waitMessage(2, 0);
		Host.key(Host.SOFT_LEFT);
		// The lot's code becomes 22 plus the player index, for example 23 for player 1.
		assertEquals(22 + Host.me(), map.layers[0][lot.row][lot.col]);
		assertEquals(money - 300, c.currentCharState.money);
	}

	@Test
	public void d_ownLotGetsTheChosenRoadBuilding() {
		Host.playerTurn();
		int[] road = lotRoad(21);
		Cursor lot = map.getBuildingAt(road);
		// Writing the owner code makes the lot the player's own, whatever c_ left on it.
		map.layers[0][lot.row][lot.col] = (byte) (22 + Host.me());
		int money = c.currentCharState.money;
		int energy = c.currentCharState.energy;
		Host.walkOnto(road);
		Host.waitFor("the road screen", () -> c.playMode == 8, 10000);
		// RIGHT moves to the second entry, which is why index 1 of roadCosts and roadBonuses is
		// expected.
		Host.key(Host.RIGHT);
		Host.key(Host.SOFT_LEFT);
		Host.waitFor("the building", () -> (map.layers[1][lot.row][lot.col] & 255) == 202 + Host.me(), 10000);
		assertEquals(money - CardData.roadCosts[1], c.chars[Host.me()].money);
		assertEquals(energy + CardData.roadBonuses[1][0], c.chars[Host.me()].energy);
	}

	@Test
	public void e_ownBuildingIsUpgraded() {
		Host.playerTurn();
		int[] road = lotRoad(21);
		Cursor lot = map.getBuildingAt(road);
		map.layers[0][lot.row][lot.col] = (byte) (22 + Host.me());
		// 193 plus the player index marks an existing building. The upgrade expects 196 plus the
		// index, three higher, for roadCosts[0].
		map.layers[1][lot.row][lot.col] = (byte) (193 + Host.me());
		int money = c.currentCharState.money;
		Host.walkOnto(road);
		Host.waitMessage(2, 1);
		Host.key(Host.SOFT_LEFT);
		assertEquals(196 + Host.me(), map.layers[1][lot.row][lot.col] & 255);
		assertEquals(money - CardData.roadCosts[0], c.currentCharState.money);
	}

	@Test
	public void f_tollTimesTheChainGoesToTheOwnerOnce() {
		Host.playerTurn();
		// The owner is the next character, wrapping, so player 2 pays character 0.
		int owner = (Host.me() + 1) % 3;
		int[] road = lotRoad(21);
		Cursor lot = map.getBuildingAt(road);
		map.layers[0][lot.row][lot.col] = (byte) (22 + owner);
		map.layers[1][lot.row][lot.col] = (byte) (193 + owner);
		// Cleared before landing, so the toll depends only on the lot written above.
		c.chars[owner].usedFlags[1] = false;
		c.waitTurns = 0;
		int payer = c.currentCharState.money;
		int paid = c.chars[owner].money;
		Host.walkOnto(road);
		Host.waitMessage(0, 2);
		waitTurnEnd();
		// The toll is the base value times the chain length. For example, a value of 100 and a
		// chain of 3 gives 300, taken from the payer and given to the owner once.
		assertEquals(CardData.roadValues[0][0] * map.chainLength, map.cost);
		assertEquals(payer - map.cost, c.chars[Host.me()].money);
		assertEquals(paid + map.cost, c.chars[owner].money);
	}

	@Test
	public void g_eventTilesShowTheirMessageAndEndTheTurn() {
		for (int code = 1; code <= 2; code++) {
			Host.playerTurn();
			Host.walkOnto(Host.roadCell(code));
			// Road codes 1 and 2 raise message categories 3 and 4.
			int category = code + 2;
			Host.waitFor("an event", () -> c.messageIndex[0] == category, 10000);
			// A moving piece or a running timer also ends the wait, because an event can move the
			// piece instead of ending the turn.
			Host.waitFor("the end of the turn", () -> c.currentChar != Host.me() || c.currentCharState.pendingAction >= 8 || map.moving || c.timerCount > 0, 10000);
		}
	}

	@Test
	public void h_cardShopOpensTheStore() {
		Host.playerTurn();
		Host.walkOnto(Host.roadCell(3));
		Host.waitFor("the store", () -> c.playMode == 4, 10000);
		assertEquals(15, c.cardLists[0].size());
		// SOFT_RIGHT leaves the store without buying.
		Host.key(Host.SOFT_RIGHT);
		waitTurnEnd();
	}

	@Test
	public void i_airportFliesToTheNextOnceTheSixthHomeStands() {
		Host.playerTurn();
		// Flag 5 is set for the flight and cleared at the end, so later tests see it unset.
		c.currentCharState.usedFlags[5] = true;
		int[] airport = Host.roadCell(4);
		int next = 0;
		// Finds this airport's index in map.airports. The target is the next one, wrapping: with 4
		// airports, index 3 flies to index 0.
		while (!(((int[]) map.airports.elementAt(next))[0] == airport[0] && ((int[]) map.airports.elementAt(next))[1] == airport[1])) {
			next++;
		}
		int[] target = (int[]) map.airports.elementAt((next + 1) % map.airports.size());
		Host.walkOnto(airport);
		Host.waitMessage(0, 9);
		Host.key(Host.SOFT_LEFT);
		assertEquals(target[0], map.piecePos[Host.me()][0]);
		assertEquals(target[1], map.piecePos[Host.me()][1]);
		c.currentCharState.usedFlags[5] = false;
	}

	@Test
	public void j_stoppingOnOwnUnitPays1500And3000() {
		Host.playerTurn();
		int money = c.currentCharState.money;
		int[] unit = map.unitPos[Host.me()];
		// Clears the upper layer of the unit cell before the player stops there.
		map.layers[1][unit[0]][unit[1]] = 0;
		Host.walkOnto(unit);
		Host.waitMessage(0, 12);
		Host.key(Host.SOFT_LEFT);
		waitTurnEnd();
		// 1500 plus 3000 gives 4500.
		assertEquals(money + 4500, c.chars[Host.me()].money);
	}

	@Test
	public void k_npcRaisesEnergy() {
		Host.playerTurn();
		int[] cell = Host.roadCell(5);
		// Places code 101 on the cell the player will stop on.
		map.layers[1][cell[0]][cell[1]] = 101;
		int energy = c.currentCharState.energy;
		Host.walkOnto(cell);
		Host.waitMessage(5, 0);
		Host.waitFor("the energy", () -> c.chars[Host.me()].energy == energy + 1, 10000);
	}

	@Test
	public void l_hospitalKeepsThreeTurnsThenLeavesAtTheExit() {
		Host.playerTurn();
		// Removes card 28 from the hand and sets enough money for the fee. The message is then
		// shown directly instead of being reached by a walk.
		c.currentCharState.hand.removeElement(new Integer(28));
		c.currentCharState.money = 20000;
		c.showMessage(4, 0);
		Host.waitFor("the hospital", () -> c.chars[Host.me()].phase == 3, 10000);
		int[] bed = map.piecePos[Host.me()].clone();
		assertTrue(map.layers[0][bed[0]][bed[1]] == 0);
		waitTurnEnd();
		int money = c.chars[Host.me()].money;
		Host.playerTurn();
		// Two fees of 300 are deducted before the player comes back out at homePos.
		assertEquals(money - 2 * 300, c.chars[Host.me()].money);
		assertEquals(0, c.chars[Host.me()].phase);
		assertEquals(map.homePos[0], map.piecePos[Host.me()][0]);
		assertEquals(map.homePos[1], map.piecePos[Host.me()][1]);
	}

	@Test
	public void m_mapViewScrollsAndFireReturns() {
		Host.playerTurn();
		Host.keys(Host.RIGHT, Host.RIGHT, Host.RIGHT);
		// FIRE is held until play mode 6 appears. Holding it again returns to mode 0 with screenX
		// back at savedX.
		Host.hold(Host.FIRE, () -> c.playMode == 6);
		assertEquals(6, c.playMode);
		int x = map.screenX;
		Host.key(Host.LEFT);
		assertNotEquals(x, map.screenX);
		Host.hold(Host.FIRE, () -> c.playMode == 0);
		assertEquals(0, c.playMode);
		assertEquals(map.savedX, map.screenX);
	}

	@Test
	public void n_statusOpensAndAnyKeyCloses() {
		Host.playerTurn();
		Host.key(Host.SOFT_LEFT);
		assertEquals(5, c.playMode);
		// Any key closes the status screen, and UP stands in for that key.
		Host.key(Host.UP);
		assertEquals(0, c.playMode);
	}

	@Test
	public void o_backGoesToTheMenuAndContinueResumes() {
		Host.playerTurn();
		Host.key(Host.SOFT_RIGHT);
		Host.waitFor("the menu", () -> GameCanvas.state == 2, 5000);
		// Back from a game opens the menu with entry 6 selected, and FIRE resumes.
		assertEquals(6, c.menuSelection);
		Host.key(Host.FIRE);
		Host.waitFor("the game", () -> GameCanvas.state == 3, 5000);
	}

	@Test
	public void p_timedMessageClosesWhileLaidOutAgainAndAnOpenBracketEnds() throws Exception {
		Host.playerTurn();
		// The layout runs on a daemon thread, so join can time out on a hang without keeping the
		// JVM alive.
		Thread shown = new Thread(() -> c.cardPanel.showText("1 < 2", c.textFont));
		shown.setDaemon(true);
		shown.start();
		shown.join(5000);
		assertFalse("the text with an open bracket hangs", shown.isAlive());
		c.showMessage(0, 0);
		// Each poll lays out the current text again under the cardPanel lock, and the wait ends
		// once card mode is off.
		Host.waitFor("the timed message to close while laid out each frame", () -> {
			// The timer closes the card through ScrollText.onKey, which waits for this lock: no close is missed.
			synchronized (c.cardPanel) {
				if (!c.inCardMode) {
					return true;
				}
				c.cardPanel.showText(c.cardPanel.currentText, c.textFont);
				return false;
			}
		}, 20000);
	}
}
