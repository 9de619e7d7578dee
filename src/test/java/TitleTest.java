/*
 * Checks the opening screens up to the title menu and each title row. The first two tests compare
 * the music question's two answers and how the overture ends. The rest reach the menu with toTitle
 * and choose a row, then read subState, menuItems and the engine's selection fields through
 * reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleTest extends GameTestBase {

	int subState() throws Exception {
		return (Integer) get(canvas, "subState");
	}

	@Test
	public void logoThenMusicOnThenTheOvertureEndsInTheMenu() throws Exception {
		startGame();
		assertEquals(0, canvas.state);
		waitFor(() -> canvas.state == 1);
		// OK at the music question turns music on, and the overture then plays until movieStep
		// drops below -60 and the menu appears.
		press(OK);
		assertTrue(canvas.musicOn);
		waitFor(() -> canvas.state == 11);
		waitFor(() -> (Byte) get(canvas, "movieStep") < -60);
		waitFor(() -> canvas.state == 60);
		assertEquals(0, subState());
		assertEquals(0, engine.selectedIndex);
		// Asks for track 10 on an endless loop. The next key press is the check that the game loop
		// is still taking input.
		canvas.music.playTrack(10, -1, true);
		press(DOWN);
		assertEquals("an endless track that fails to load leaves the loop running", 1, engine.selectedIndex);
	}

	@Test
	public void musicOffAndTheBackKeySkipsTheOverture() throws Exception {
		toOverture();
		assertFalse(canvas.musicOn);
		Thread.sleep(600);
		press(BACK);
		waitFor(() -> canvas.state == 60);
		// movieStep is still above -80, so BACK ended the overture before it ran out.
		assertTrue((Byte) get(canvas, "movieStep") > -80);
	}

	@Test
	public void upAndDownMoveThroughSixRowsInATwoRowWindow() throws Exception {
		toTitle();
		for (int i = 1; i <= 5; i++) {
			press(DOWN);
			Thread.sleep(150);
			assertEquals(i, engine.selectedIndex);
			// The window shows two rows, so its top trails the selection by one: at row 3 menuTop
			// is 2.
			assertEquals(Math.max(0, i - 1), engine.menuTop);
		}
		// DOWN from the last row wraps to row 0 with the window at the top, and UP from row 0
		// wraps back to row 5 with menuTop 4.
		press(DOWN);
		Thread.sleep(150);
		assertEquals(0, engine.selectedIndex);
		assertEquals(0, engine.menuTop);
		press(UP);
		assertEquals(5, engine.selectedIndex);
		assertEquals(4, engine.menuTop);
	}

	/**
	 * Waits 150 ms after each move so that separate presses are not taken as one held key.
	 */
	void choose(int row) throws Exception {
		while (engine.selectedIndex != row) {
			press(DOWN);
			Thread.sleep(150);
		}
		press(OK);
	}

	@Test
	public void soundRowTogglesTheSound() throws Exception {
		toTitle();
		choose(2);
		assertTrue(canvas.musicOn);
		// The row's label follows the sound setting, and a second OK turns it off again.
		waitFor(() -> "声音开".equals(canvas.menuItems[2]));
		Thread.sleep(150);
		press(OK);
		assertFalse(canvas.musicOn);
		waitFor(() -> "声音关".equals(canvas.menuItems[2]));
	}

	@Test
	public void helpShowsTwoPagesAndBackReturns() throws Exception {
		toTitle();
		choose(3);
		assertEquals(4, subState());
		assertTrue(engine.infoPages[0].startsWith("游戏介绍"));
		// Help has two pages. RIGHT stops at the last one, and LEFT goes back to the first.
		press(RIGHT);
		assertEquals(1, canvas.pageIndex);
		press(RIGHT);
		assertEquals(1, canvas.pageIndex);
		press(LEFT);
		assertEquals(0, canvas.pageIndex);
		press(BACK);
		assertEquals(60, canvas.state);
		assertEquals(0, subState());
	}

	@Test
	public void aboutShowsTheGameAndBackReturns() throws Exception {
		toTitle();
		choose(4);
		assertEquals(5, subState());
		assertEquals("游戏名：幻境传说", canvas.menuItems[0]);
		press(BACK);
		// The about lines replace menuItems. BACK restores the six title rows.
		waitFor(() -> subState() == 0 && canvas.menuItems.length == 6);
	}

	@Test
	public void newGameAsksFirstAndBackReturns() throws Exception {
		toTitle();
		choose(1);
		assertEquals(2, subState());
		// The confirmation text is split across infoPages, so the pages are joined before the
		// comparison.
		assertEquals("这将清除您之前的所有记录，是否继续？", String.join("", engine.infoPages));
		press(BACK);
		assertEquals(0, subState());
		assertEquals(60, canvas.state);
	}
}
