/*
 * Starts from a save in which the first car's championship stands at its fifth and last stage. It
 * wins that stage, then checks that the championship total is entered in the high-score table and
 * that the second car unlocks.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class ChampionshipTest extends GameTest {
	@Test
	public void winningTheLastStageRecordsTheTotalAndUnlocksTheNextCar() throws Exception {
		seedSave(1, 5, new int[6], "CHAMP ", 30 * 15); // four stages won in 30 seconds
		waitScreen(0);
		menuPress(SELECT); // continue
		waitScreen(1);
		open(0);
		waitScreen(2);
		assertEquals(5, game.menuIndex);
		driveToFinish();
		assertEquals(4, game.trackSlot);
		long total = 30 * 15 + game.raceTime;
		assertEquals(total, get("totalTime"));
		menuPress(SELECT);
		waitScreen(6);
		menuPress(SELECT);
		waitScreen(0);
		assertEquals("the next car", 2, game.unlockedCars);
		assertEquals(1, game.nextStage);
		open(5);
		waitScreen(11);
		assertEquals("CHAMP ", ((String[][]) get("hiscoreNames"))[0][0]);
		assertEquals(total, ((long[][]) get("hiscoreTimes"))[0][0]);
		// The tables are indexed [rank][car]. The seeded name takes rank 0 of car 0, which pushes
		// the default TURBO down to rank 1. Car 1's table is left as it was.
		assertEquals("TURBO", ((String[][]) get("hiscoreNames"))[1][0]);
		assertEquals("TURBO", ((String[][]) get("hiscoreNames"))[0][1]);
	}
}
