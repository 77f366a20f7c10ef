/*
 * Drives the main menu, reached through Host, in name order on one shared canvas: sound, help,
 * about, load, then exit, which ends the MIDlet and so must come last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	static GameCanvas canvas;

	@BeforeClass
	public static void start() {
		canvas = Host.toMenu();
	}

	/** Moves the main menu to the entry with the given id. */
	static void select(int id) {
		while (canvas.menuSelection != id) {
			Host.key(Host.RIGHT);
		}
	}

	@Test
	public void a_soundEntryTogglesAndStoresTheChoice() throws Exception {
		select(2);
		int before = canvas.gameStore.stats[0];
		// Holding fire for about 200 ms must toggle the choice once; a repeat while held would
		// flip it back and fail the hold.
		Host.hold(Host.FIRE, () -> canvas.gameStore.stats[0] == 1 - before);
		assertEquals(1 - before, canvas.gameStore.stats[0]);
		RecordStore store = RecordStore.openRecordStore("Rich3Store", false);
		// The store keeps the stats as comma text, the sound choice then two zeros; the record
		// read is the one whose id equals the record count.
		assertEquals((1 - before) + ",0,0", new String(store.getRecord(store.getNumRecords())));
		store.closeRecordStore();
		Host.hold(Host.FIRE, () -> canvas.gameStore.stats[0] == before);
		assertEquals(before, canvas.gameStore.stats[0]);
	}

	@Test
	public void b_helpOpensScrollsAndCloses() {
		select(3);
		Host.key(Host.FIRE);
		assertEquals(3, canvas.subState);
		assertTrue(canvas.cardPanel.currentText.startsWith(canvas.menuStrings[1]));
		assertFalse(canvas.inCardMode);
		Host.key(Host.DOWN);
		// Each press scrolls by one line.
		assertEquals(1, canvas.cardPanel.scrollPos);
		Host.key(Host.UP);
		assertEquals(0, canvas.cardPanel.scrollPos);
		Host.key(Host.FIRE);
		assertEquals(0, canvas.subState);
	}

	@Test
	public void c_aboutOpensAndAnyKeyReturns() {
		select(5);
		Host.key(Host.FIRE);
		Host.waitFor("the about screen", () -> GameCanvas.state == 4, 5000);
		Host.key(Host.UP);
		Host.waitFor("the menu", () -> GameCanvas.state == 2, 5000);
	}

	@Test
	public void d_loadScreenShowsEmptySlots() {
		select(1);
		Host.key(Host.FIRE);
		assertEquals(2, canvas.subState);
		Host.key(Host.DOWN);
		assertEquals(1, canvas.cursor);
		// Slot 1 holds no save, so confirming shows menuStrings[0].
		assertFalse(canvas.gameStore.hasLongRecord(1));
		Host.key(Host.SOFT_LEFT);
		assertTrue(canvas.inCardMode);
		assertEquals(canvas.menuStrings[0], canvas.cardPanel.currentText);
		Host.key(Host.SOFT_LEFT);
		assertFalse(canvas.inCardMode);
		Host.key(Host.SOFT_RIGHT);
		assertEquals(0, canvas.subState);
	}

	@Test
	public void e_exitEndsTheMidlet() {
		// Reset to the first entry so select walks right from a known place.
		canvas.cursor = 0;
		canvas.menuSelection = 0;
		select(4);
		Object midlet = MIDletBridge.getCurrentMIDlet();
		Host.key(Host.FIRE);
		Host.waitFor("the host to end the game", () -> MIDletBridge.getCurrentMIDlet() != midlet, 10000);
		// destroyApp clears gameThread before notifyDestroyed, after which the host no longer
		// reports this MIDlet.
		assertEquals(null, GameCanvas.gameThread);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
