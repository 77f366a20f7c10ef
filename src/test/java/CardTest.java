/*
 * Checks each kind of card in a solo game, where every turn is the player's, with one game shared
 * by the tests in name order. play and playOn cut the hand to the one card under test, open it
 * from action slot 1 and fire it. Cards that target a seat go to playMode 2, where down moves the
 * cursor over seats and the left soft key confirms; cards aimed at the map go to playMode 1.
 * Refusals are checked as category and index pairs through Host.waitMessage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CardTest {
	static GameCanvas c;
	static CityMap map;

	@BeforeClass
	public static void start() {
		c = Host.soloGame();
		map = c.mapView;
	}

	/** On the player's turn, holds only this card, opens the hand (action slot 1) and plays it with fire. */
	static void play(int card) {
		Host.playerTurn();
		Host.player().hand.removeAllElements();
		Host.player().hand.addElement(new Integer(card));
		Host.actionSlot(1);
		// playMode 3 is the open hand, with its only card selected.
		assertEquals(3, c.playMode);
		assertEquals(card, c.selectedCardId);
		Host.key(Host.FIRE);
	}

	/** Plays a card that targets a player and picks the given one with up/down and select. */
	static void playOn(int card, int target) {
		play(card);
		assertEquals(2, c.playMode);
		// The target must be a seat down can reach, or this loops forever.
		while (c.cursor != target) {
			Host.key(Host.DOWN);
		}
		Host.key(Host.SOFT_LEFT);
	}

	@Test
	public void a_storeSellsWithMoneyAndRoomAndDiscardsFromTheHand() {
		Host.playerTurn();
		Host.player().hand.removeAllElements();
		Host.walkOnto(Host.roadCell(3));
		Host.waitFor("the store", () -> c.playMode == 4 && c.cardLists[0].size() == 15
				&& c.selectedCardId == ((Integer) c.cardLists[0].elementAt(0)).intValue() && c.inputEnabled, 10000);
		int price = c.cardPrice;
		// Money equal to the price is refused with message 1/4; one more than the price buys the
		// card and leaves 1.
		Host.player().money = price;
		Host.key(Host.SOFT_LEFT);
		Host.waitMessage(1, 4);
		Host.key(Host.SOFT_LEFT);
		Host.player().money = price + 1;
		Host.key(Host.SOFT_LEFT);
		assertEquals(1, Host.player().hand.size());
		assertEquals(1, Host.player().money);
		assertEquals(14, c.cardLists[0].size());
		// A hand at its limit refuses the purchase with message 1/0.
		Host.player().maxHand = 1;
		Host.key(Host.SOFT_LEFT);
		Host.waitMessage(1, 0);
		Host.key(Host.SOFT_LEFT);
		Host.player().maxHand = 12;
		// Down then the left soft key take the bought card back out, leaving the hand empty.
		Host.key(Host.DOWN);
		Host.key(Host.SOFT_LEFT);
		assertEquals(0, Host.player().hand.size());
		Host.player().money = 20000;
		Host.key(Host.SOFT_RIGHT);
	}

	@Test
	public void b_handRefusesWithoutCardsWhenFrozenAndCard28() {
		Host.playerTurn();
		Host.player().hand.removeAllElements();
		// Right from the first slot reaches the hand; with no cards it answers message 1/3.
		Host.keys(Host.RIGHT, Host.FIRE);
		Host.waitMessage(1, 3);
		Host.key(Host.SOFT_LEFT);
		// slotCards[3] at 10 refuses opening the hand with message 0/8; card 20 sets the same
		// value on a target.
		Host.player().slotCards[3] = 10;
		Host.key(Host.FIRE);
		Host.waitMessage(0, 8);
		Host.key(Host.SOFT_LEFT);
		Host.player().slotCards[3] = 0;
		Host.player().hand.addElement(new Integer(28));
		Host.player().hand.addElement(new Integer(5));
		// Fire opens the hand and fire again plays card 28, the first card; after message 6/25
		// only card 5 is left.
		Host.key(Host.FIRE);
		Host.key(Host.FIRE);
		Host.waitMessage(6, 25);
		Host.key(Host.SOFT_LEFT);
		Host.key(Host.SOFT_LEFT);
		assertEquals(1, Host.player().hand.size());
		assertEquals(new Integer(5), Host.player().hand.elementAt(0));
		Host.key(Host.SOFT_RIGHT);
	}

	@Test
	public void c_card13Walks15Steps() {
		int[] cell = Host.canvas.mapView.piecePos[Host.me()].clone();
		play(13);
		// Waiting for the walk to start first keeps the landing wait from passing at once.
		Host.waitFor("the walk", () -> map.moving, 5000);
		Host.waitFor("the landing", () -> !map.moving, 10000);
		// The expected cell is 15 steps along nextRoadCell from the start cell.
		for (int i = 0; i < 15; i++) {
			cell = map.nextRoadCell(cell[0], cell[1]);
		}
		assertEquals(cell[0], map.piecePos[Host.me()][0]);
		assertEquals(cell[1], map.piecePos[Host.me()][1]);
	}

	@Test
	public void d_mapCursorCardsBarrierRaiseLower() {
		play(14);
		assertEquals(1, c.playMode);
		assertTrue(c.selectingMapTile);
		Host.key(Host.SOFT_LEFT);
		// Confirming before moving the cursor is refused with message 6/24.
		Host.waitMessage(6, 24);
		Host.key(Host.SOFT_LEFT);
		int[] cell = map.nextRoadCell(map.curRow, map.curCol);
		c.selectedMapX = cell[0];
		c.selectedMapY = cell[1];
		// The chosen cell is the one after the cursor's cell, emptied first so that the barrier,
		// tile 91, can go there.
		map.layers[1][cell[0]][cell[1]] = 0;
		Host.key(Host.SOFT_LEFT);
		assertEquals(91, map.layers[1][cell[0]][cell[1]]);
		assertEquals(0, c.playMode);
		Host.waitFor("the roll", () -> c.currentChar != Host.me() || c.currentCharState.pendingAction >= 5, 10000);

		int[] road = Host.roadCell(13);
		Cursor lot = map.getBuildingAt(road);
		map.layers[0][lot.row][lot.col] = (byte) (22 + Host.me());
		map.layers[1][lot.row][lot.col] = (byte) (193 + Host.me());
		play(17);
		c.selectedMapX = lot.row;
		c.selectedMapY = lot.col;
		Host.key(Host.SOFT_LEFT);
		// Layers are bytes, so 196 is stored as -60 and & 255 turns it back. Card 17 raises the
		// building from 193+seat to 196+seat; card 18 brings it back down.
		assertEquals(196 + Host.me(), map.layers[1][lot.row][lot.col] & 255);
		play(18);
		c.selectedMapX = lot.row;
		c.selectedMapY = lot.col;
		Host.key(Host.SOFT_LEFT);
		assertEquals(193 + Host.me(), map.layers[1][lot.row][lot.col] & 255);
		play(18);
		// The right soft key cancels: the mode returns to 0 and the building is unchanged.
		Host.key(Host.SOFT_RIGHT);
		assertEquals(0, c.playMode);
		assertTrue(c.selectedCardId == 18 && (map.layers[1][lot.row][lot.col] & 255) == 193 + Host.me());
	}

	@Test
	public void e_playerTargetCards() {
		int other = (Host.me() + 1) % 3;
		Host.playerTurn();
		c.chars[other].phase = 0;
		c.chars[other].hand.removeAllElements();
		c.chars[other].hand.addElement(new Integer(7));
		// Card 15 moves the target's only card, 7, into the player's hand.
		playOn(15, other);
		assertEquals(0, c.chars[other].hand.size());
		assertEquals(new Integer(7), Host.player().hand.elementAt(0));

		playOn(20, other);
		// Card 20 sets slotCards[3] to 10 and phase 1 on the target; both are reset before the
		// next card.
		assertEquals(10, c.chars[other].slotCards[3]);
		assertEquals(1, c.chars[other].phase);
		c.chars[other].clearSlots();
		c.chars[other].phase = 0;

		Host.playerTurn();
		int[] mine = map.piecePos[Host.me()].clone();
		int[] theirs = map.piecePos[other].clone();
		playOn(24, other);
		// Card 24 swaps the two pieces.
		Host.waitFor("the swap", () -> map.piecePos[Host.me()][0] == theirs[0] && map.piecePos[Host.me()][1] == theirs[1], 10000);
		assertEquals(mine[0], map.piecePos[other][0]);
		assertEquals(mine[1], map.piecePos[other][1]);

		playOn(25, other);
		assertEquals(3, c.chars[other].slotCards[1]);
		c.chars[other].clearSlots();

		playOn(21, other);
		// Card 21 puts the target into phase 3.
		Host.waitFor("the hospital", () -> c.chars[other].phase == 3, 10000);
		c.chars[other].clearSlots();
		c.chars[other].phase = 0;

		Host.playerTurn();
		int[] here = map.piecePos[Host.me()].clone();
		// Card 25 on the player leaves no steps to walk, so the piece stays and its own cell acts.
		playOn(25, Host.me());
		Host.waitFor("the tile to act", () -> Host.player().pendingAction >= 7, 5000);
		assertEquals(0, map.stepsLeft);
		assertEquals(here[0], map.piecePos[Host.me()][0]);
		assertEquals(here[1], map.piecePos[Host.me()][1]);
	}

	@Test
	public void f_cardsForEveryone() {
		int[] money = {6000, 9000, 12000};
		Host.playerTurn();
		for (int i = 0; i < 3; i++) {
			c.chars[i].money = money[i];
		}
		play(16);
		// Card 16: the average of 6000, 9000 and 12000 is 9000, given to each seat.
		Host.waitFor("the average", () -> c.chars[0].money == 9000 && c.chars[2].money == 9000, 10000);

		Host.playerTurn();
		for (int i = 0; i < 3; i++) {
			c.chars[i].money = money[i];
		}
		play(23);
		// Card 23: with these sums seat 0 ends with 12000 and seat 2 with 6000.
		Host.waitFor("the swap", () -> c.chars[0].money == 12000 && c.chars[2].money == 6000, 10000);

		Host.playerTurn();
		for (int i = 0; i < 3; i++) {
			c.chars[i].hand.removeAllElements();
			// Each seat holds one card; play then replaces the player's with card 22.
			c.chars[i].addCard(i + 1);
		}
		play(22);
		Host.waitFor("the shuffle", () -> c.actionCounter > 0, 10000);
		// Card 22 leaves the player empty and the two others with one card each.
		assertEquals(0, Host.player().hand.size());
		Vector all = new Vector();
		for (int i = 0; i < 3; i++) {
			if (i != Host.me()) {
				assertEquals(1, c.chars[i].hand.size());
				all.addElement(c.chars[i].hand.elementAt(0));
			}
		}
		assertEquals(2, all.size());

		play(26);
		Host.waitFor("full hands", () -> c.chars[0].hand.size() == c.chars[0].maxHand && c.chars[2].hand.size() == c.chars[2].maxHand, 10000);

		Host.playerTurn();
		int[] cell = Host.roadCell(5);
		map.layers[1][cell[0]][cell[1]] = 91;
		play(27);
		// Card 27 clears the barrier 91 put on road cell 5.
		Host.waitFor("a clear road", () -> map.layers[1][cell[0]][cell[1]] == 0, 10000);
	}
}
