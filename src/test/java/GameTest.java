import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

// Starts the real MIDlet in MicroEmulator's window-less host (one host per test class: surefire forks a JVM
// per class) and drives the canvas with the key codes the host sends.
public abstract class GameTest {
	/**
	 * Key codes as the host sends them: negative for arrows and soft keys, ASCII for '*' and '#'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_RIGHT = -7;
	static final int STAR = 42, POUND = 35;

	/**
	 * Set once per class to the MIDlet's canvas.
	 */
	static RacingCanvas game;

	interface Condition {
		boolean holds() throws Exception;
	}

	@BeforeClass
	public static void startHost() throws Exception {
		org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "Main"});
		// The host starts the MIDlet on its own thread, so poll until both instances exist.
		waitFor("the MIDlet to start", 20000, () -> Main.instance != null && RacingCanvas.instance != null);
		game = RacingCanvas.instance;
	}

	/**
	 * Polls every 10 ms and fails once the time is up; a condition that throws ends the wait at
	 * once.
	 */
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
			// Any change of the counter counts, so each pass waits for at least one frame of the
			// game's thread.
			final int seen = game.frameCounter;
			waitFor("a frame", 5000, () -> game.frameCounter != seen);
		}
	}

	static void hold(int key, int frameCount) throws Exception {
		// A frame on each side keeps one hold apart from the next.
		frames(1);
		game.keyPressed(key);
		frames(frameCount);
		game.keyReleased(key);
		frames(2);
	}

	static void press(int key) throws Exception {
		hold(key, 2);
	}

	// holds a key on a menu screen (or the pause menu) once its item bar has stopped scrolling
	static void menuHold(int key, int frameCount) throws Exception {
		waitFor("the menu to settle", 10000, () -> game.activated == 1);
		hold(key, frameCount);
	}

	static void menuPress(int key) throws Exception {
		menuHold(key, 2);
	}

	static void waitScreen(int menuScreen) throws Exception {
		// screenMode 1 is the menus, 2 a race.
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

	// first run: a new game, the first car, the stage select
	static void toStageSelect() throws Exception {
		toMainMenu();
		open(0);
		waitScreen(1);
		open(0);
		waitScreen(2);
	}

	// starts the stage the stage select stands on and waits for the end of the countdown
	static void startStage() throws Exception {
		menuPress(SELECT);
		waitFor("the race", 20000, () -> game.screenMode == 2);
		// raceTime is negative through the countdown and counts up from the start.
		waitFor("the start", 20000, () -> game.raceTime > 0);
	}

	// full throttle from the start to the finish, then the best times
	static void driveToFinish() throws Exception {
		startStage();
		finishStage();
	}

	// full throttle from where the car is to the finish, then the best times
	static void finishStage() throws Exception {
		game.keyPressed(STAR);
		// raceOutcome turns nonzero at the finish or a retirement; the screen check ends the wait
		// if the race is left another way.
		waitFor("the finish", 60000, () -> game.raceOutcome != 0 || game.screenMode != 2);
		game.keyReleased(STAR);
		waitScreen(4);
	}

	// pauses a race: from here the test steps the car itself with the game's updateCar
	static void pause() throws Exception {
		press(SOFT_RIGHT);
		waitFor("the pause", 5000, () -> (Boolean) get("paused"));
		frames(2);
	}

	// puts the car at (x, y) px with a heading (256 a turn, 0 up) and a speed, its last safe spot there too
	static void place(int x, int y, int heading, int speed) {
		RaceState car = game.raceState;
		// Fixed point with 8 fraction bits: 104 px is 104 << 8 = 26624. The safe spot is set too,
		// so a wall bounce comes back here.
		car.x = game.safeX = x << 8;
		car.y = game.safeY = y << 8;
		car.heading = heading;
		car.speed = speed << 8;
		// Clears leftover motion and spin, so only heading and speed act.
		car.stepX = car.stepY = car.spinFrames = car.spinRate = 0;
	}

	static void step(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			// The step runs on the test's thread; the frame wait lets the game's thread draw it.
			game.updateCar();
			frames(1);
		}
	}

	// a progress record as the game writes it, for a test that starts from an earlier run's save
	static void seedSave(int unlockedCars, int nextStage, int[] damage, String name, long totalTime) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(unlockedCars);
		out.writeInt(nextStage);
		for (int i = 0; i < 6; i++) out.writeInt(damage[i]);
		for (int i = 0; i < 9; i++) out.writeInt(0);
		for (int i = 0; i < 6; i++) out.writeInt(name.charAt(i));
		out.writeLong(totalTime);
		RecordStore rs = RecordStore.openRecordStore("SaveGame", true);
		// Added as a new record; record() reads back the newest one.
		rs.addRecord(bytes.toByteArray(), 0, bytes.size());
		rs.closeRecordStore();
	}

	// moves along the item bar to an item, then confirms it
	static void open(int item) throws Exception {
		while (game.menuIndex != item) menuPress(RIGHT);
		menuPress(SELECT);
	}

	static Object get(String name) throws Exception {
		// Reads fields the tests cannot reach directly; primitives come back boxed.
		Field f = RacingCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(game);
	}

	// the right soft key, then yes: the MIDlet ends; returns the progress record it leaves
	static DataInputStream exitWithYes() throws Exception {
		menuPress(SOFT_RIGHT);
		waitScreen(14);
		// The bar opens on no, index 0.
		menuPress(RIGHT); // no -> yes
		assertEquals(1, game.menuIndex);
		waitFor("the menu to settle", 5000, () -> game.activated == 1);
		game.keyPressed(SELECT); // the game's thread ends with this press, so no frames are counted after it
		waitFor("the MIDlet to end", 10000, () -> Main.instance == null);
		return new DataInputStream(new ByteArrayInputStream(record("SaveGame")));
	}

	static byte[] record(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			// Record ids count up, so the newest is one below the next id. A store that is gone
			// makes openRecordStore throw RecordStoreNotFoundException.
			return rs.getRecord(rs.getNextRecordID() - 1);
		} finally {
			rs.closeRecordStore();
		}
	}
}
