/*
 * Starts the game from an empty store, and RIGHT on the title screen stores sound choice 1 as
 * "1,0,0" in the last Rich3Store record. FIRE then passes through the splash to the menu, where
 * selection starts at 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {
	@Test
	public void firstRunSoundChoiceIsStoredAndMenuIsReached() throws Exception {
		GameCanvas canvas = Host.start();
		Host.waitFor("the title", () -> GameCanvas.state == 0 && canvas.images.get("0logo.png") != null, 20000);
		assertTrue(canvas.gameStore.freshlyCreated);
		Host.key(Host.RIGHT);
		assertEquals(1, canvas.gameStore.stats[0]);
		RecordStore store = RecordStore.openRecordStore("Rich3Store", false);
		assertEquals("1,0,0", new String(store.getRecord(store.getNumRecords())));
		store.closeRecordStore();
		Host.key(Host.FIRE);
		Host.waitFor("the splash", () -> GameCanvas.state == 1, 5000);
		Host.waitFor("the menu", () -> GameCanvas.state == 2, 30000);
		assertEquals(0, canvas.menuSelection);
		Host.key(Host.RIGHT);
		assertEquals(1, canvas.menuSelection);
		Host.key(Host.LEFT);
		// From 1, two LEFTs go to 0 and then wrap to 4.
		Host.key(Host.LEFT);
		assertEquals(4, canvas.menuSelection);
	}
}
