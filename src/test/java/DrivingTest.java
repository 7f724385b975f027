/*
 * Tests the car's driving rules on stage 1 in a race that stays paused. The class pauses once at
 * the start. After that, each test puts the car in place with place and moves it on with step,
 * which calls the game's updateCar itself. The tests share one race, so any keys they hold are
 * released after each test. They cover surface drag, dust, braking into reverse, steering left,
 * and which image frame drawCar picks.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
		for (int key : new int[] {STAR, POUND, LEFT, '4'}) game.keyReleased(key);
	}

	/**
	 * The car starts at 160 heading up at y 600, so only the surface in column x changes how much
	 * speed it keeps. The shift by 8 drops the fraction bits.
	 */
	int speedAfterTenFrames(int x) throws Exception {
		place(x, 600, 0, 160);
		step(10);
		return game.raceState.speed >> 8;
	}

	@Test
	public void gravelAndSlowGroundSlowTheCarAndTheRoadRaisesDust() throws Exception {
		game.keyPressed(STAR);
		frames(2);
		// With 16 px columns, x 104 falls in column 6 (road), x 56 in column 3 (gravel) and x 40
		// in column 2 (slow ground).
		int road = speedAfterTenFrames(104);
		assertEquals("top speed holds on the road", 160, road);
		boolean dust = false;
		for (Bounds particle : game.particles) dust |= particle.life != 0;
		assertTrue(dust);
		int gravel = speedAfterTenFrames(56);
		assertEquals(1, game.offRoad);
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
		// The brake takes 4 a frame, so five steps give 100 - 5 * 4 = 80. Thirty more steps are
		// enough to pass zero, and the speed then holds at the reverse limit.
		assertEquals(100 - 5 * 4, game.raceState.speed >> 8);
		step(30);
		assertEquals("full reverse", -20, game.raceState.speed >> 8);
		int y = game.raceState.y;
		step(5);
		assertTrue("backwards, down the map", game.raceState.y > y);
	}

	@Test
	public void leftAndFourSteerTheHeadingLeft() throws Exception {
		game.keyPressed(STAR);
		for (int key : new int[] {LEFT, '4'}) {
			game.keyPressed(key);
			frames(2);
			place(104, 600, 0, 100);
			step(10);
			game.keyReleased(key);
			int heading = game.raceState.heading;
			// A turn is 256 and 0 is up, so turning left from 0 wraps below 256. A left turn of
			// more than 6 units but less than half a turn ends between 128 and 250.
			assertTrue(key + " turned left: " + heading, heading > 128 && heading < 250);
			assertTrue("moved left", game.raceState.x >> 8 < 104);
		}
	}

	// frames 0-15 of the car image turn it from up to down through right; the left half is drawn mirrored
	@Test
	public void aCarHeadingJustShortOfDownIsDrawnWithTheDownFrame() throws Exception {
		// The 24 x 384 strip holds sixteen 24 px frames and only frame 15 is red. A red centre
		// pixel therefore shows that frame 15 was drawn.
		Image car = Image.createImage(24, 384);
		Graphics g = car.getGraphics();
		g.setColor(0x0000FF);
		g.fillRect(0, 0, 24, 384);
		g.setColor(0xFF0000);
		g.fillRect(0, 15 * 24, 24, 24);
		game.carImages[game.carIndex] = car;
		// Heading 127 is one unit short of 128, which is straight down. The car stands 88, 110 px
		// from the camera, the same spot the pixel below is read from.
		place(game.cameraX + 88, game.cameraY + 110, 127, 0);
		Image screen = Image.createImage(176, 220);
		game.drawCar(screen.getGraphics());
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, 88, 110, 1, 1);
		assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
	}
}
