/*
 * Seeds a save of two cars at stage 3 and checks that continue loads it into the game. New game
 * then asks first on screen 7. No keeps the SaveGame store. Yes resets progress to one car at
 * stage 1, deletes the store and goes to the name screen.
 */
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

import static org.junit.Assert.*;

public class NewGameTest extends GameTest {
	@Test
	public void continueLoadsTheSaveAndNewGameWarnsBeforeErasingIt() throws Exception {
		seedSave(2, 3, new int[] {1, 2, 0, 0, 0, 0}, "SAVED ", 300);
		waitScreen(0);
		assertEquals("a save exists: the bar starts on continue", 1, game.menuIndex);
		menuPress(SELECT);
		waitScreen(1);
		assertEquals(2, game.unlockedCars);
		assertEquals(3, game.nextStage);
		assertEquals(1, game.raceState.damage[0]);
		assertEquals("SAVED ", get("playerName"));
		assertEquals("the latest unlocked car", 1, game.carIndex);
		open(1);
		waitScreen(0);
		open(0);
		waitScreen(7);
		menuPress(SELECT); // no
		waitScreen(0);
		assertNotNull(record("SaveGame"));
		open(0);
		waitScreen(7);
		menuPress(RIGHT);
		menuPress(SELECT); // yes
		waitScreen(9);
		assertEquals(1, game.unlockedCars);
		assertEquals(1, game.nextStage);
		try {
			record("SaveGame");
			fail("the save is erased");
		} catch (RecordStoreNotFoundException expected) {
		}
	}
}
