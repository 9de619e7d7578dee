/*
 * Drives the hero on the town map after the opening script and checks four things: movement,
 * talking, the chest and the exits. Movement goes through GameTestBase.step and walkTo, which
 * return or assert whether the hero moved. The map's private fields are read by reflection after
 * each key press.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapTest extends GameTestBase {

	@Test
	public void theHeroWalksAnimatedTheCameraFollowsAndWallsAndNpcsStopHim() throws Exception {
		toMapAfterOpening();
		// Taken before the step, so a changed offset shows the camera scrolled and a changed frame
		// shows the walk animation advanced.
		int offset = mapInt("offsetX");
		int frame = mapInt("unitFrame");
		assertTrue(step(RIGHT));
		assertEquals(16, cellX());
		assertNotEquals(offset, mapInt("offsetX"));
		assertNotEquals(frame, mapInt("unitFrame"));
		// step turns the hero to face right first, so a false result here means the move itself
		// was refused.
		assertFalse("the villager stands at 17,16", step(RIGHT));
		walkTo(15, 17);
		assertFalse("the silent guard stands at 15,18", step(DOWN));
		walkTo(10, 17);
		walkTo(10, 15);
		walkTo(9, 15);
		walkTo(9, 4);
		assertFalse("the house wall is at 8,4", step(LEFT));
		walkTo(9, 7);
		walkTo(1, 7);
		assertFalse("water at 0,7", step(LEFT));
	}

	@Test
	public void talkingShowsTheNameAndTheTextCharacterByCharacter() throws Exception {
		toMapAfterOpening();
		walkTo(16, 16);
		press(FIVE);
		waitFor(() -> engine.mapScreen.actionState == 1);
		assertEquals("村民", get(engine.mapScreen, "bubbleText"));
		int shown = mapInt("charsShown");
		assertTrue(shown < 24);
		Thread.sleep(300);
		assertTrue(mapInt("charsShown") > shown);
		press(FIVE);
		// A press while the text is still appearing completes it at its full 24 characters; only
		// the next press moves on to message 1.
		assertEquals(24, mapInt("charsShown"));
		press(FIVE);
		assertEquals(1, mapInt("messageIndex"));
		assertTrue(mapInt("charsShown") < 24);
		press(FIVE);
		press(FIVE);
		waitFor(() -> engine.mapScreen.actionState == 0 && mapInt("messageIndex") == -1);
	}

	@Test
	public void theChestOpensOnceAndGivesItsItem() throws Exception {
		toMapAfterOpening();
		int before = count(0, 1);
		walkTo(15, 15);
		face(UP);
		press(FIVE);
		assertEquals(11, engine.mapScreen.actionState);
		assertEquals(2, engine.dialogResult);
		assertEquals(before + 1, count(0, 1));
		press(FIVE);
		assertEquals(0, engine.mapScreen.actionState);
		// A second press on the opened chest must add nothing; the item count stays one above
		// where it started.
		press(FIVE);
		Thread.sleep(200);
		assertEquals(before + 1, count(0, 1));
		assertTrue("an opened chest lets the hero pass", step(UP));
	}

	@Test
	public void theExitsLeadToTheFieldAndBack() throws Exception {
		toField();
		assertEquals(1, cellX());
		assertEquals(10, cellY());
		assertEquals(0, engine.progress);
		byte[][] scripts = (byte[][]) get(engine.mapScreen, "scripts");
		// Replaces script slot 1 with a short byte script. The wait expects the map to clear the
		// slot once it has run it, and the assertion then reads the state it left.
		scripts[1] = new byte[] {-53, 4, 3, 3, -18, 4};
		waitFor(() -> scripts[1] == null);
		assertEquals(0, ((short[][]) get(engine.mapScreen, "scriptState"))[3][3]);
		walkTo(1, 10);
		step(LEFT);
		waitFor(() -> engine.mapScreen.mapId == 3 && engine.mapScreen.actionState == 0 && idle());
		assertEquals(28, cellX());
		assertEquals(12, cellY());
	}

	/**
	 * moveMode holds the negated key code of the facing, so RIGHT (-4) faces right when moveMode
	 * is 4. The key is pressed only when the hero faces elsewhere, because a press on the current
	 * facing would walk.
	 */
	void face(int key) throws Exception {
		if (mapInt("moveMode") != -key) {
			press(key);
		}
	}
}
