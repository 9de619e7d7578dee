/*
 * Checks the two title-menu paths into a new game and the opening script that follows it. Both
 * paths must reach the movie state 6 and then the same town opening, which assertOpeningInTheTown
 * checks; the third test checks what the script has granted by the time its save question is
 * declined.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest extends GameTestBase {

	/**
	 * The opening starts letterboxed on map 3 at 15,16, with one hero, and shows the first
	 * speaker's bubble.
	 */
	void assertOpeningInTheTown() throws Exception {
		waitFor(() -> canvas.state == 30 && engine.mapScreen != null);
		assertEquals(3, engine.mapScreen.mapId);
		assertEquals(15, cellX());
		assertEquals(16, cellY());
		assertTrue((Boolean) get(engine.mapScreen, "letterbox"));
		waitFor(() -> engine.mapScreen.actionState == 1);
		assertEquals("艾萨克", get(engine.mapScreen, "bubbleText"));
		assertEquals(1, engine.partySize);
	}

	@Test
	public void newGameConfirmedPlaysTheMovieAndStartsInTheTown() throws Exception {
		toTitle();
		// DOWN selects the new-game row. The first OK brings up its confirmation and the second
		// accepts it.
		press(DOWN);
		Thread.sleep(150);
		press(OK);
		press(OK);
		assertEquals(6, canvas.state);
		assertOpeningInTheTown();
	}

	@Test
	public void continueWithoutASavedGameDoesTheSame() throws Exception {
		toTitle();
		press(OK);
		assertEquals(6, canvas.state);
		assertOpeningInTheTown();
	}

	@Test
	public void theOpeningScriptSpeaksGivesJoinsUnlocksAndAsksToSave() throws Exception {
		toMapAfterOpening();
		// The script has added three heroes, unlocked the first spell and given at least two of
		// item 1.
		assertEquals(4, engine.partySize);
		assertEquals(1, engine.mapScreen.spellUnlocked[0]);
		assertTrue(count(0, 1) >= 2);
		assertTrue(!(Boolean) get(engine.mapScreen, "letterbox"));
	}
}
