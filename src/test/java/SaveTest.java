/*
 * Covers saving, loading and continuing from the title screen. The helpers go through the system
 * menu to row 1 (save) or row 2 (load). Values are set on the engine before a save and read back
 * from the record through recordIO, or from the engine after a load. The last test quits and
 * builds a new canvas on the same records, so the save must outlive the program.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest extends GameTestBase {

	int savedGold() {
		// Reads save record SAVE_BASE + 12. Byte 0 is checked elsewhere to be 3, and bytes 1 to 4
		// hold the gold lowest byte first: 123 is stored as r[1] = 123 and zeros above it.
		byte[] r = engine.recordIO(BattleScreen.SAVE_BASE + 12, null, 1);
		return (r[4] & 255) << 24 | (r[3] & 255) << 16 | (r[2] & 255) << 8 | r[1] & 255;
	}

	void systemMenuRow(int row) throws Exception {
		press(OK);
		waitFor(() -> engine.mapScreen.menuState == 1);
		while (mapInt("mainIndex") != row) {
			press(DOWN);
		}
		// OK is held for 250 ms, longer than press, so the row is taken before the key is
		// released.
		hold(OK, 250);
	}

	/** 记录 in the system menu, confirmed, to its end. */
	void save() throws Exception {
		systemMenuRow(1);
		assertEquals(1, mapInt("styleIndex"));
		press(OK);
		waitFor(() -> engine.mapScreen.menuState == 0);
	}

	@Test
	public void savingShowsThePanelFillsTheBarAndSaysSo() throws Exception {
		toMapAfterOpening();
		engine.gold = 123;
		systemMenuRow(1);
		assertEquals(4, engine.heroCount);
		assertEquals(4, engine.iconImages.length);
		assertNotNull(canvas.icon);
		assertEquals("塔法之城", engine.hintLines[engine.mapScreen.mapId]);
		// The key is held while the progress bar fills, and is released only once loadProgress is
		// partway, between 3 and 10.
		canvas.keyPressed(OK);
		waitFor(() -> engine.loadProgress > 3 && engine.loadProgress < 10);
		canvas.keyReleased(OK);
		waitFor(() -> "存储完毕".equals(get(engine, "popupText")));
		// The save icon is gone once the completion popup shows.
		assertNull(canvas.icon);
		assertEquals(3, engine.recordIO(BattleScreen.SAVE_BASE + 12, null, 1)[0]);
		assertEquals(123, savedGold());
	}

	@Test
	public void loadingWithoutASaveSaysSoAndWithOneRestoresIt() throws Exception {
		toMapAfterOpening();
		systemMenuRow(2);
		// With no save, the load row shows a popup and closes the menu.
		assertEquals("目前没有记录", get(engine, "popupText"));
		assertEquals(0, engine.mapScreen.menuState);

		engine.gold = 123;
		save();
		walkTo(15, 17);
		engine.gold = 999;
		engine.heroStatus[0][0] = 5;
		engine.removeItem(0, 0, 5);
		systemMenuRow(2);
		assertEquals(5, mapInt("styleIndex"));
		// The load preview (styleIndex 5) swaps the saved status into heroStatus, and BACK puts
		// the current value, 5, back.
		assertEquals(1, engine.heroStatus[0][0]);
		assertEquals(123, engine.defaultRecord[1] & 255);
		press(BACK);
		assertEquals(5, engine.heroStatus[0][0]);

		systemMenuRow(2);
		MapScreen before = engine.mapScreen;
		press(OK);
		// A load builds a new MapScreen. The test waits for a different instance, which then
		// brings back the saved position, gold, status and herbs, undoing the walk and the removed
		// items.
		waitFor(() -> engine.mapScreen != before && engine.state == BattleScreen.STATE_MAP);
		assertEquals(3, engine.mapScreen.mapId);
		assertEquals(15, cellX());
		assertEquals(16, cellY());
		assertEquals(123, engine.gold);
		assertEquals(1, engine.heroStatus[0][0]);
		assertEquals(4, engine.partySize);
		assertEquals(0, ((int[]) engine.inventory[0].elementAt(0))[0]);
		assertEquals(1, engine.mapScreen.spellUnlocked[0]);
	}

	@Test
	public void theOpeningAsksToSaveAndTheLeftKeySaves() throws Exception {
		toMap();
		while (engine.mapScreen.menuState != 3) {
			press(FIVE);
		}
		assertEquals("是否存储进度？", engine.infoPages[0]);
		press(OK);
		// The first OK only leaves pendingKey at -1, and the second one runs the save.
		assertEquals(-1, engine.mapScreen.pendingKey);
		press(OK);
		waitFor(() -> engine.mapScreen.menuState == 0);
		assertEquals(3, engine.recordIO(BattleScreen.SAVE_BASE + 12, null, 1)[0]);
	}

	@Test
	public void continueOnTheTitleLoadsTheSaveAlsoAfterTheProgramWasClosed() throws Exception {
		toMapAfterOpening();
		walkTo(16, 16);
		engine.gold = 321;
		save();
		canvas.quit();
		// quit closes the engine's record store and leaves the field null. exitRequested then
		// stops the loop, as the shared teardown does.
		assertNull(get(engine, "store"));
		set(canvas, "exitRequested", Boolean.TRUE);
		Thread.sleep(200);

		restart();
		waitFor(() -> canvas.state == 1);
		press(BACK);
		waitFor(() -> canvas.state == 11);
		Thread.sleep(600);
		press(BACK);
		waitFor(() -> canvas.state == 60);
		press(OK);
		// Continue goes to subState 1 and reads the hero count from the save before the load bar
		// runs.
		assertEquals(1, get(canvas, "subState"));
		assertEquals(4, engine.heroCount);
		canvas.keyPressed(OK);
		waitFor(() -> engine.loadProgress >= 4);
		canvas.keyReleased(OK);
		waitFor(() -> canvas.state == 30);
		assertEquals(3, engine.mapScreen.mapId);
		assertEquals(16, cellX());
		assertEquals(321, engine.gold);
		// A loaded game is not flagged as new, so the opening script is not replayed.
		assertTrue(!engine.mapScreen.newGame);
	}
}
