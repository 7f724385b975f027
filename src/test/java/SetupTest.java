/*
 * On the car setup screen (3), steering, suspension and engine share ten points. Engine takes 6
 * and suspension stops at 4. A point taken back from suspension can then go to steering, which
 * leaves no points free.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class SetupTest extends GameTest {
	@Test
	public void tenPointsMoveAmongSteeringSuspensionAndEngine() throws Exception {
		toStageSelect();
		open(0);
		waitScreen(3);
		menuPress(UP); // engine
		for (int i = 0; i < 6; i++) menuPress(RIGHT);
		menuPress(UP); // suspension
		for (int i = 0; i < 5; i++) menuPress(RIGHT);
		assertEquals(6, game.upgrades[2][0]);
		assertEquals("never past ten", 4, game.upgrades[1][0]);
		assertEquals(0, game.remainingPoints());
		menuPress(LEFT);
		menuPress(UP); // steering
		menuPress(RIGHT);
		assertEquals(1, game.upgrades[0][0]);
		assertEquals(3, game.upgrades[1][0]);
		assertEquals(0, game.remainingPoints());
		menuPress(DOWN);
		menuPress(DOWN);
		menuPress(DOWN);
		assertEquals(-1, game.selected);
		menuPress(SELECT);
		waitScreen(2);
	}
}
