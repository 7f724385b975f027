/*
 * Pauses a running race with the right soft key and tests the pause menu. Resume lets the clock
 * run on. Restart, reached by wrapping left to item 2, brings back the countdown with raceTime
 * below zero. Quit returns to the main menu.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class PauseTest extends GameTest {
	@Test
	public void resumeRestartAndQuit() throws Exception {
		toStageSelect();
		startStage();
		pause();
		int time = game.raceTime;
		frames(5);
		assertEquals("the clock stops", time, game.raceTime);
		menuPress(SELECT); // resume
		waitFor("the clock", 5000, () -> game.raceTime > time);
		assertFalse((Boolean) get("paused"));
		pause();
		menuPress(LEFT); // restart is the last item
		assertEquals(2, game.menuIndex);
		menuPress(SELECT);
		assertTrue("the countdown again", game.raceTime < 0);
		assertFalse((Boolean) get("paused"));
		waitFor("the start", 20000, () -> game.raceTime > 0);
		pause();
		menuPress(RIGHT); // quit
		menuPress(SELECT);
		waitScreen(0);
	}
}
