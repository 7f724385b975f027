/*
 * Holds full throttle on stage 1 from before the countdown. It checks that the car barely moves
 * until the start, reaches gear 6, and beats the target at each of three checkpoints. It then
 * checks that the finish time takes the first row of the best times, with the player's name.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class RaceTest extends GameTest {
	@Test
	public void countdownThrottleCheckpointsFinishAndBestTime() throws Exception {
		toStageSelect();
		menuPress(SELECT);
		waitFor("the race", 20000, () -> game.screenMode == 2);
		int startY = game.raceState.y;
		game.keyPressed(STAR);
		waitFor("the countdown", 20000, () -> game.raceTime > 0);
		// Before the start the car may creep up the map by at most 12 px, which is 12 << 8 in
		// fixed point.
		assertTrue("the car waits for the countdown", game.raceState.y >= startY - (12 << 8));
		waitFor("the finish", 30000, () -> game.raceOutcome != 0 || game.screenMode != 2);
		game.keyReleased(STAR);
		assertEquals("top gear at full throttle", 6, game.raceState.gear);
		long[] splits = (long[]) get("checkpointTimes");
		long[] targets = (long[]) get("targetTimes");
		for (int i = 0; i < 3; i++) {
			assertTrue("split " + i + " timed", splits[i] > 0);
			assertTrue("split " + i + " beats its target", splits[i] < targets[i]);
		}
		waitScreen(4);
		assertEquals("the fastest time", 0, get("bestSlot"));
		assertEquals("PLAYER", ((String[]) get("bestNames"))[0]);
		assertEquals(game.raceTime, ((long[]) get("bestTimes"))[0]);
		assertEquals("FLASH", ((String[]) get("bestNames"))[1]);
	}
}
