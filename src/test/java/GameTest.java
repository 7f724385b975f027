import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;

import static org.junit.Assert.fail;

// Starts the real MIDlet in MicroEmulator's window-less host (one host per test class: surefire forks a JVM
// per class) and drives the canvas with the key codes the host sends.
public abstract class GameTest {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final int STAR = 42, POUND = 35;

	static RacingCanvas game;

	interface Condition {
		boolean holds() throws Exception;
	}

	@BeforeClass
	public static void startHost() throws Exception {
		org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "Main"});
		waitFor("the MIDlet to start", 20000, () -> Main.instance != null && RacingCanvas.instance != null);
		game = RacingCanvas.instance;
	}

	static void waitFor(String what, long millis, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			Thread.sleep(10);
		}
	}

	// lets n frames of the game's own thread pass
	static void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			final int seen = game.frameCounter;
			waitFor("a frame", 5000, () -> game.frameCounter != seen);
		}
	}

	static void hold(int key, int frameCount) throws Exception {
		frames(1);
		game.keyPressed(key);
		frames(frameCount);
		game.keyReleased(key);
		frames(2);
	}

	static void press(int key) throws Exception {
		hold(key, 2);
	}

	// holds a key on a menu screen once its item bar has stopped scrolling
	static void menuHold(int key, int frameCount) throws Exception {
		waitFor("the menu to settle", 10000, () -> game.screenMode == 1 && game.activated == 1);
		hold(key, frameCount);
	}

	static void menuPress(int key) throws Exception {
		menuHold(key, 2);
	}

	static void waitScreen(int menuScreen) throws Exception {
		waitFor("menu screen " + menuScreen, 20000, () -> game.screenMode == 1 && game.menuScreen == menuScreen);
		frames(2); // the screen has drawn its item bar once
	}

	// the first run: language screen (select keeps English), name screen (select keeps the name), main menu
	static void toMainMenu() throws Exception {
		waitScreen(10);
		menuPress(SELECT);
		waitScreen(9);
		menuPress(SELECT);
		waitScreen(0);
	}

	// moves along the item bar to an item, then confirms it
	static void open(int item) throws Exception {
		while (game.menuIndex != item) menuPress(RIGHT);
		menuPress(SELECT);
	}

	static Object get(String name) throws Exception {
		Field f = RacingCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(game);
	}

	static byte[] record(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			return rs.getRecord(rs.getNextRecordID() - 1);
		} finally {
			rs.closeRecordStore();
		}
	}
}
