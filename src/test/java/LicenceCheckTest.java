/*
 * Checks the licence notice that RPGMIDlet shows once the host has started. The shared setup never
 * starts the game here, so the notice form is the first screen, and its exit command is expected
 * to mark the MIDlet destroyed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class LicenceCheckTest extends GameTestBase {

	@Test
	public void withoutPalnumTheNoticeShowsAndItsExitEndsTheProgram() throws Exception {
		waitFor(() -> Display.getDisplay(midlet).getCurrent() != null);
		Form form = (Form) Display.getDisplay(midlet).getCurrent();
		assertEquals("提示", form.getTitle());
		assertEquals("您是盗版游戏的受害者,请您下载正版游戏", ((StringItem) form.get(0)).getText());

		// The command is sent to the MIDlet directly, the same call the host makes for a soft-key
		// press, so the program's end can be read from its own field.
		midlet.commandAction((Command) get(midlet, "exitCommand"), form);
		assertTrue((Boolean) get(midlet, "destroyed"));
	}
}
