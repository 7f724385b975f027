/*
 * After stage 1 is won, retry reopens the stage select with the stage to win again and the total
 * cleared. A second finish with a dent of 4 goes to repair. There, one press of right takes funds
 * from 30 to 26 and clears the dent, and next then reaches stage 2.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class ResultsTest extends GameTest {
	@Test
	public void retryThenRepairThenNextStage() throws Exception {
		toStageSelect();
		driveToFinish();
		assertEquals(2, game.nextStage);
		assertTrue(game.raceTime > 0);
		open(2); // retry
		waitScreen(2);
		assertEquals("the stage is to win again", 1, game.nextStage);
		assertEquals(0L, get("totalTime"));
		startStage();
		for (int i = 0; i < 6; i++) game.raceState.damage[i] = i == 0 ? 4 : 0; // a dent from the drive
		finishStage();
		open(0); // repair
		waitScreen(5);
		assertEquals(30, game.funds);
		for (int i = 0; i < 6; i++) menuPress(UP);
		assertEquals(0, game.selected);
		menuPress(RIGHT);
		assertEquals(26, game.funds);
		for (int i = 0; i < 6; i++) menuPress(DOWN);
		assertEquals(-1, game.selected);
		menuPress(SELECT);
		waitScreen(4);
		assertEquals("back on next", 1, game.menuIndex);
		menuPress(SELECT);
		waitScreen(2);
		assertEquals("repaired", 0, game.raceState.damage[0]);
		assertEquals("the next stage", 2, game.menuIndex);
	}
}
