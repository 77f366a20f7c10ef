/*
 * Builds in the player's home area, checks how perks change a toll, then saves to slot 1 and loads
 * it back through the menu. One solo game runs through the tests in name order, so the last test
 * also checks the hand limit raised by the first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HomeSaveTest {
	static GameCanvas c;
	static CityMap map;

	@BeforeClass
	public static void start() {
		c = Host.soloGame();
		map = c.mapView;
	}

	@Test
	public void a_thirdHomeBuildingRisesAndRaisesTheHandLimit() {
		Host.playerTurn();
		int layout = Host.player().lastChoice;
		// Entry 3 of the layout holds the building id at index 0 and its energy cost at index 1.
		int id = CardData.homeLayouts[layout][3][0];
		Host.player().energy = 0;
		Host.actionSlot(2);
		assertEquals(7, c.playMode);
		// Right steps through the buildings until the chosen id is shown.
		while (c.homeBuildingId != id) {
			Host.key(Host.RIGHT);
		}
		Host.key(Host.SOFT_LEFT);
		// With energy 0 the build is refused with message 2/3.
		Host.waitMessage(2, 3);
		Host.key(Host.SOFT_LEFT);
		Host.player().energy = 10;
		Host.key(Host.SOFT_LEFT);
		// The cell is the home start plus the offset of this building and layout, index 3 for rows
		// and index 2 for columns, with ids counted from 121.
		int row = map.unitStart[Host.me()][0] + CardData.homeOffsets[id - 121][layout][3];
		int col = map.unitStart[Host.me()][1] + CardData.homeOffsets[id - 121][layout][2];
		assertEquals(id, map.layers[1][row][col] & 255);
		assertEquals(10 - CardData.homeLayouts[layout][3][1], Host.player().energy);
		// The build raises the hand limit to 20 and leaves 9 free cells.
		assertEquals(20, Host.player().maxHand);
		assertEquals(9, Host.player().freeCells.size());
	}

	@Test
	public void b_noFreeCellGivesItsMessage() {
		Host.playerTurn();
		Vector cells = Host.player().freeCells;
		// The list is swapped for an empty one and put back afterwards, so later tests keep their
		// cells.
		Host.player().freeCells = new Vector();
		Host.actionSlot(2);
		Host.waitMessage(0, 7);
		Host.key(Host.SOFT_LEFT);
		Host.player().freeCells = cells;
	}

	@Test
	public void c_perksChangeTheToll() {
		Host.playerTurn();
		int owner = (Host.me() + 1) % 3;
		int[] road = Host.roadCell(13);
		Cursor lot = map.getBuildingAt(road);
		map.layers[0][lot.row][lot.col] = (byte) (22 + owner);
		map.layers[1][lot.row][lot.col] = (byte) (202 + owner);
		map.curRow = road[0];
		map.curCol = road[1];
		map.pendingBuild = map.getBuildingAt(road);
		c.chars[owner].usedFlags = new boolean[10];
		map.computeBuildCost();
		int toll = map.cost;
		// With no perk the toll is the road value times the chain length; perk 1 doubles it, and
		// perk 9 with layout choice 2 triples it.
		assertEquals(CardData.roadValues[1][0] * map.chainLength, toll);
		c.chars[owner].usedFlags[1] = true;
		map.computeBuildCost();
		assertEquals(2 * toll, map.cost);
		c.chars[owner].usedFlags[9] = true;
		c.chars[owner].lastChoice = 2;
		map.computeBuildCost();
		assertEquals(3 * toll, map.cost);
		c.chars[owner].usedFlags = new boolean[10];
		// The lot and flags are restored so later tests see an unowned lot.
		map.layers[0][lot.row][lot.col] = 21;
		map.layers[1][lot.row][lot.col] = 0;
	}

	@Test
	public void d_saveThenLoadRestoresTheGame() {
		Host.playerTurn();
		Host.player().money = 12345;
		Host.player().hand.removeAllElements();
		Host.player().addCard(4);
		Host.player().addCard(9);
		// Each row is copied, so the check after loading compares against values from before the
		// save, not the live arrays.
		byte[][] ground = new byte[map.mapHeight][];
		for (int i = 0; i < ground.length; i++) {
			ground[i] = map.layers[0][i].clone();
		}
		int[] piece = map.piecePos[Host.me()].clone();
		int energy = Host.player().energy;
		Host.actionSlot(4);
		assertEquals(10, c.playMode);
		while (c.cursor != 1) {
			Host.key(Host.DOWN);
		}
		Host.key(Host.SOFT_LEFT);
		assertTrue(c.gameStore.hasLongRecord(1));

		// Changed after saving so the loaded values must come from the record.
		Host.player().money = 1;
		Host.player().hand.removeAllElements();
		Host.key(Host.SOFT_RIGHT);
		Host.waitFor("the menu", () -> GameCanvas.state == 2, 5000);
		while (c.menuSelection != 1) {
			Host.key(Host.RIGHT);
		}
		Host.key(Host.FIRE);
		while (c.cursor != 1) {
			Host.key(Host.DOWN);
		}
		Host.key(Host.SOFT_LEFT);
		Host.waitFor("the game", () -> GameCanvas.state == 3, 5000);
		assertEquals(12345, c.chars[Host.me()].money);
		assertEquals(energy, c.chars[Host.me()].energy);
		assertEquals(2, c.chars[Host.me()].hand.size());
		assertEquals(new Integer(9), c.chars[Host.me()].hand.elementAt(1));
		// The limit of 20 comes from the building raised in the first test.
		assertEquals(20, c.chars[Host.me()].maxHand);
		assertTrue(c.chars[Host.me()].usedFlags[2]);
		assertArrayEquals(piece, map.piecePos[Host.me()]);
		for (int i = 0; i < ground.length; i++) {
			assertArrayEquals(ground[i], map.layers[0][i]);
		}
		assertEquals(Host.me(), c.currentChar);
		Host.playerTurn();
	}
}
