/*
 * Starts from a save in which the second car is open and its championship stands at stage 3. It
 * races the first car on stages 1 and 5 and checks what does not change. Neither retry nor next
 * after the last stage moves the next stage, the total time or the count of unlocked cars.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class EarlierCarTest extends GameTest {
	@Test
	public void anEarlierCarRacesAnyStageAndNeitherItsRetryNorItsLastStageMovesTheChampionship() throws Exception {
		seedSave(2, 3, new int[6], "PLAYER", 600);
		waitScreen(0);
		menuPress(SELECT); // continue: the second car's championship stands at stage 3
		waitScreen(1);
		menuPress(UP);
		assertEquals(0, game.carIndex);
		open(0);
		waitScreen(2);
		menuPress(LEFT);
		menuPress(LEFT);
		assertEquals("stage 1", 1, game.menuIndex);
		driveToFinish();
		assertEquals(0, get("bestSlot"));
		open(2); // retry
		waitScreen(2);
		assertEquals(3, game.nextStage);
		assertEquals(600L, get("totalTime"));
		menuPress(RIGHT);
		menuPress(RIGHT);
		assertEquals("stage 5", 5, game.menuIndex);
		driveToFinish();
		assertEquals("repair, next, retry and quit, as on the other stages", 4, game.itemCount);
		open(1); // next
		waitScreen(2);
		assertEquals("no car unlocked", 2, game.unlockedCars);
		assertEquals(3, game.nextStage);
	}
}
