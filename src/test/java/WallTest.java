import org.junit.Test;

import static org.junit.Assert.*;

// Stage 1 has walls in columns 0-1 (x < 32): a car at x = 39 heading left (192) has its front in them.
public class WallTest extends GameTest {
	@Test
	public void wallsBounceTheCarDamageItAtSpeedAndTooMuchDamageRetiresIt() throws Exception {
		toStageSelect();
		startStage();
		pause();
		place(39, 600, 192, 50);
		// Safe spot at x 48, column 3, clear of the walls, so the bounce has somewhere to go.
		game.safeX = 48 << 8;
		game.updateCar();
		assertEquals("back to the last safe spot", 48, game.raceState.x >> 8);
		assertTrue("bounced", game.raceState.speed < 0);
		assertEquals("slow: no damage", 0, game.totalDamage());

		place(31, 600, 224, 50); // up and left, half a quadrant from up
		game.safeX = 48 << 8;
		game.updateCar();
		assertTrue("bounced at 224 too", game.raceState.speed < 0);

		// Speed 50 left no damage; 120 must.
		place(39, 600, 192, 120);
		game.updateCar();
		assertTrue("bounced", game.raceState.speed < 0);
		assertTrue("fast: damaged", game.totalDamage() > 0);
		assertEquals(0, game.raceOutcome);

		// Each hit at 150 adds damage; up to 30 tries until the car retires.
		for (int i = 0; i < 30 && game.raceOutcome == 0; i++) {
			place(39, 600, 192, 150);
			game.updateCar();
		}
		assertTrue(game.totalDamage() > 54);
		assertEquals("retired", 2, game.raceOutcome);
		waitScreen(4);
		// -1: a retired run takes no place among the best times.
		assertEquals(-1, get("bestSlot"));
		assertEquals("retry and quit only", 2, game.itemCount);
		assertEquals("the damage of the retired run is undone", 0, game.totalDamage());
	}
}
