/*
 * Checks the car select on a first run. Only the first car is open, so select on the second car
 * leaves menu screen 1 up. Up and down, and also the 8 and 2 keys, move between the cars.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class CarSelectTest extends GameTest {
	@Test
	public void aLockedCarCannotBeTaken() throws Exception {
		toMainMenu();
		open(0);
		waitScreen(1);
		menuPress(DOWN);
		assertEquals(1, game.carIndex);
		menuPress(SELECT);
		frames(5);
		assertEquals("still on the car select", 1, game.menuScreen);
		menuPress(UP);
		assertEquals(0, game.carIndex);
		menuPress('8');
		assertEquals("8 moves down too", 1, game.carIndex);
		menuPress('2');
		assertEquals("2 moves up too", 0, game.carIndex);
		menuPress(SELECT);
		waitScreen(2);
	}
}
