/*
 * Selects the last title row and expects the MIDlet to be destroyed.
 */
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuitTest extends GameTestBase {

	@Test
	public void quitOnTheTitleEndsTheProgram() throws Exception {
		toTitle();
		while (engine.selectedIndex != 5) {
			press(UP);
			Thread.sleep(150);
		}
		press(OK);
		waitFor(() -> (Boolean) get(midlet, "destroyed"));
		// Cleared so the shared teardown does not quit a program that has already ended.
		canvas = null;
	}
}
