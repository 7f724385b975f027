/*
 * Checks the default high-score tables, indexed [rank][car]. For car 0, rank 0 is 55 * 15 and rank
 * 4 is 80 * 15, while car 2 starts at 48 * 15. Three presses of down end on the last car, and up
 * goes back one.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class HighScoresTest extends GameTest {
	@Test
	public void defaultTablesForEachCar() throws Exception {
		toMainMenu();
		open(5);
		waitScreen(11);
		long[][] times = (long[][]) get("hiscoreTimes");
		assertEquals("TURBO", ((String[][]) get("hiscoreNames"))[0][0]);
		assertEquals(55 * 15, times[0][0]);
		assertEquals(80 * 15, times[4][0]);
		assertEquals(48 * 15, times[0][2]);
		menuPress(DOWN);
		menuPress(DOWN);
		menuPress(DOWN);
		assertEquals("the last car", 2, game.carIndex);
		menuPress(UP);
		assertEquals(1, game.carIndex);
		menuPress(SELECT);
		waitScreen(0);
	}
}
