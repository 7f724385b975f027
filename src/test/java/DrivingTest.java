import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

// The driving rules on stage 1 (mud): road in columns 4-8, gravel in 3 and 9, slow ground in 2 and 10.
public class DrivingTest extends GameTest {
	@BeforeClass
	public static void race() throws Exception {
		toStageSelect();
		startStage();
		pause();
	}

	@After
	public void releaseKeys() {
		for (int key : new int[] {STAR, POUND, LEFT}) game.keyReleased(key);
	}

	int speedAfterTenFrames(int x) throws Exception {
		place(x, 600, 0, 160);
		step(10);
		return game.raceState.offsetX >> 8;
	}

	@Test
	public void gravelAndSlowGroundSlowTheCarAndTheRoadRaisesDust() throws Exception {
		game.keyPressed(STAR);
		frames(2);
		int road = speedAfterTenFrames(104);
		assertEquals("top speed holds on the road", 160, road);
		boolean dust = false;
		for (Bounds particle : game.particles) dust |= particle.minZ != 0;
		assertTrue(dust);
		int gravel = speedAfterTenFrames(56);
		assertEquals(1, game.collision);
		int slow = speedAfterTenFrames(40);
		assertTrue("gravel slows: " + gravel, gravel < road);
		assertTrue("slow ground slows more: " + slow, slow < gravel);
	}

	@Test
	public void brakeThenReverse() throws Exception {
		game.keyPressed(POUND);
		frames(2);
		place(104, 600, 0, 100);
		step(5);
		assertEquals(100 - 5 * 4, game.raceState.offsetX >> 8);
		step(30);
		assertEquals("full reverse", -20, game.raceState.offsetX >> 8);
		int y = game.raceState.topEdge;
		step(5);
		assertTrue("backwards, down the map", game.raceState.topEdge > y);
	}

	@Test
	public void leftSteersTheHeadingLeft() throws Exception {
		game.keyPressed(STAR);
		game.keyPressed(LEFT);
		frames(2);
		place(104, 600, 0, 100);
		step(10);
		int heading = game.raceState.offsetY;
		assertTrue("turned left: " + heading, heading > 128 && heading < 250);
		assertTrue("moved left", game.raceState.leftEdge >> 8 < 104);
	}
}
