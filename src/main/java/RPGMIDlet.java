/*
 * Picks between a notice form and the game at construction, based on the palnum application
 * property: if it is null, a form with an exit command is shown; otherwise a GameCanvas is made
 * current and its loop started. Other classes read the static palNum afterwards.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public final class RPGMIDlet extends MIDlet implements CommandListener {
	
	private GameCanvas gameCanvas;
	static public String palNum;
	
	private Command exitCommand;
	
	public RPGMIDlet() {
		super();
		palNum = getAppProperty("palnum");
		if(palNum == null) {
			Form f = new Form("提示");
			f.append("您是盗版游戏的受害者,请您下载正版游戏");
			exitCommand = new Command("退出", Command.EXIT , 1);
			f.addCommand(exitCommand);
			f.setCommandListener(this);
			Display.getDisplay(this).setCurrent(f);
		} else {
			gameCanvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(gameCanvas);
			gameCanvas.startGameLoop();
		}
	}
	
	public void startApp() {
	}
	
	public void pauseApp() {
	}
	
	public void destroyApp(boolean unconditional) {
		// gameCanvas exists only when palNum is non-null, so this guard avoids calling quit on
		// null.
		if(palNum != null) gameCanvas.quit();
		notifyDestroyed();
	}

	public void openPromotion() {
		try {
			platformRequest("http://3g.qq.com/forward.jsp?from=kjavagame&bid=4");
		}
		catch (Exception e) {}
		// Exits whether or not the request succeeded, because any exception is swallowed.
		destroyApp(true);
	}
	
	public void exitApp() {
		destroyApp(true);
		notifyDestroyed();
	}

	public void commandAction(Command c, Displayable d) {
		if(c == exitCommand)
			exitApp();
	}
}
