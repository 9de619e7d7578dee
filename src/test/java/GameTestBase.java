import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MicroEmulator headless on a 240x320 screen with RPGMIDlet, which stops at its licence check;
 * each test then starts the game behind it, as a GameCanvas for that RPGMIDlet with its loop running.
 */
public abstract class GameTestBase {

	/**
	 * Key codes sent to the canvas: the negative values are soft and arrow keys, and 53 is the
	 * character code of '5'. step compares moveMode with the negated key, so RIGHT (-4) faces as
	 * 4.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -6, BACK = -7, FIVE = 53;

	/**
	 * Static so the emulator and its MIDlet start once per JVM and are shared by every test class;
	 * startHost returns at once when it is set.
	 */
	static RPGMIDlet midlet;
	GameCanvas canvas;
	BattleScreen engine;

	interface Condition {
		boolean holds() throws Exception;
	}

	@BeforeClass
	public static void startHost() throws Exception {
		if (midlet == null) {
			Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "RPGMIDlet"});
			// Polls up to 10 s for RPGMIDlet to become the current MIDlet before it is cast.
			long end = System.currentTimeMillis() + 10000;
			while (!(MIDletBridge.getCurrentMIDlet() instanceof RPGMIDlet) && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			midlet = (RPGMIDlet) MIDletBridge.getCurrentMIDlet();
		}
	}

	/** A fresh game with empty records, its loop started. */
	GameCanvas startGame() throws Exception {
		try {
			// Every test starts without a save; deleting a store that is not there throws, and
			// that is ignored.
			RecordStore.deleteRecordStore("huanjing");
		} catch (Exception absent) {
		}
		return restart();
	}

	/** The game started again on the records that are there. */
	GameCanvas restart() throws Exception {
		// A new canvas each time; engine is read from it so the helpers act on this canvas's
		// BattleScreen.
		canvas = new GameCanvas(midlet);
		engine = canvas.engine;
		Display.getDisplay(midlet).setCurrent(canvas);
		canvas.startGameLoop();
		return canvas;
	}

	/** Logo, then the music question answered with music off: the overture runs. */
	void toOverture() throws Exception {
		startGame();
		waitFor(() -> canvas.state == 1);
		press(BACK);
		waitFor(() -> canvas.state == 11);
	}

	/** The title menu, the overture skipped with the back key. */
	void toTitle() throws Exception {
		toOverture();
		Thread.sleep(600);
		press(BACK);
		waitFor(() -> canvas.state == 60);
	}

	/** What the intro movie ends in: GameCanvas.startNewGame, then the map of a new game. */
	void toMap() throws Exception {
		toTitle();
		// Calls the private method by reflection instead of waiting for the intro movie.
		call(canvas, "startNewGame");
		waitFor(() -> canvas.state == 30 && engine.mapScreen != null && engine.mapScreen.menuState == 0);
	}

	/** The new game's opening script played to its save question, which is declined. */
	void toMapAfterOpening() throws Exception {
		toMap();
		long end = System.currentTimeMillis() + 20000;
		// Presses 5 every 90 ms to page through the opening dialogue, for up to 20 s; waitFor
		// below fails if the save question (menuState 3) never comes.
		while (engine.mapScreen.menuState != 3 && System.currentTimeMillis() < end) {
			canvas.keyPressed(FIVE);
			Thread.sleep(90);
		}
		canvas.keyReleased(FIVE);
		waitFor(() -> engine.mapScreen.menuState == 3);
		// BACK declines the save.
		press(BACK);
		waitFor(() -> engine.mapScreen.menuState == 0 && engine.mapScreen.actionState == 0);
	}

	/** Through the town's east exit onto the field (map 4). */
	void toField() throws Exception {
		toMapAfterOpening();
		// The path from the opening spot at 15,16 to the east exit; the last step right from 28,12
		// leaves the map.
		walkTo(16, 16);
		walkTo(16, 13);
		walkTo(28, 13);
		walkTo(28, 12);
		step(RIGHT);
		waitFor(() -> engine.mapScreen.mapId == 4 && engine.mapScreen.actionState == 0 && idle());
	}

	@After
	public void stopGame() throws Exception {
		// canvas is null when a test ended the program itself. The pause gives the loop thread
		// time to stop before the next test makes a new canvas.
		if (canvas != null) {
			canvas.quit();
			set(canvas, "exitRequested", Boolean.TRUE);
			Thread.sleep(150);
		}
	}

	/** A key held for just over one frame of the game loop, then released. */
	void press(int key) throws Exception {
		hold(key, 130);
	}

	/** A key held until the game shows it has taken it. */
	void pressUntil(int key, Condition taken) throws Exception {
		canvas.keyPressed(key);
		waitFor(taken);
		canvas.keyReleased(key);
		Thread.sleep(100);
	}

	void hold(int key, int millis) throws Exception {
		canvas.keyPressed(key);
		Thread.sleep(millis);
		canvas.keyReleased(key);
		// The pause after release lets the game take the release before the next key comes.
		Thread.sleep(150);
	}

	int mapInt(String name) throws Exception {
		return ((Number) get(engine.mapScreen, name)).intValue();
	}

	int cellX() throws Exception {
		// Positions are in pixels, 20 to a cell: playerX 330 is cell 16.
		return mapInt("playerX") / 20;
	}

	int cellY() throws Exception {
		return mapInt("playerY") / 20;
	}

	/** The hero stands still (or the map has handed over to a battle). */
	boolean idle() throws Exception {
		// The walk is done once moveProgress has reached moveTicks.
		return mapInt("moveProgress") >= mapInt("moveTicks") || engine.state != BattleScreen.STATE_MAP;
	}

	/** One step on the map with an arrow key (turning first if needed); false when something blocks it. */
	boolean step(int key) throws Exception {
		waitFor(this::idle);
		// A key that does not match the facing only turns the hero, so it is sent and released on
		// its own before the step.
		if (mapInt("moveMode") != -key) {
			canvas.keyPressed(key);
			waitFor(() -> mapInt("moveMode") == -key || engine.state != BattleScreen.STATE_MAP);
			canvas.keyReleased(key);
			waitFor(this::idle);
		}
		int x = mapInt("playerX"), y = mapInt("playerY");
		canvas.keyPressed(key);
		// Holds the key until the move begins, at most 400 ms; if the hero stays idle the step was
		// blocked, and the position below is unchanged.
		long end = System.currentTimeMillis() + 400;
		while (idle() && System.currentTimeMillis() < end) {
			Thread.sleep(2);
		}
		canvas.keyReleased(key);
		waitFor(this::idle);
		return mapInt("playerX") != x || mapInt("playerY") != y;
	}

	/** Straight lines on the map, first across then down or up; every step must go. */
	void walkTo(int x, int y) throws Exception {
		// Across first, then down or up; a blocked step fails the test and names the cell it
		// stopped at.
		while (cellX() != x) {
			assertTrue("blocked at " + cellX() + "," + cellY(), step(cellX() < x ? RIGHT : LEFT));
		}
		while (cellY() != y) {
			assertTrue("blocked at " + cellX() + "," + cellY(), step(cellY() < y ? DOWN : UP));
		}
	}

	/** How many of an item the party carries; cat 0 items, 1-4 equipment. */
	int count(int cat, int item) {
		// Each entry is {item id, count}; an item not carried gives 0.
		for (int i = 0; i < engine.inventory[cat].size(); i++) {
			int[] entry = (int[]) engine.inventory[cat].elementAt(i);
			if (entry[0] == item) {
				return entry[1];
			}
		}
		return 0;
	}

	void waitFor(Condition c) throws Exception {
		// 15 s per wait; a condition that throws fails the test with that exception.
		long end = System.currentTimeMillis() + 15000;
		while (!c.holds()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static Object get(Object o, String name) throws Exception {
		Field f = field(o.getClass(), name);
		return f.get(o);
	}

	static void set(Object o, String name, Object value) throws Exception {
		field(o.getClass(), name).set(o, value);
	}

	private static Field field(Class c, String name) throws Exception {
		// Walks up the superclasses, since getDeclaredField sees only the fields a class declares
		// itself.
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	static Object call(Object o, String name) throws Exception {
		// Only no-argument methods declared on the object's own class are found.
		Method m = o.getClass().getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(o);
	}
}
