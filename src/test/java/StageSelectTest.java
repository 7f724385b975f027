/*
 * On a first run only stage 1 is open. Select on stage 2 keeps the stage select up, while select
 * on stage 1 starts a race in track slot 0.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class StageSelectTest extends GameTest {
	@Test
	public void aLockedStageCannotBeStarted() throws Exception {
		toStageSelect();
		assertEquals("the bar starts on the next stage", 1, game.menuIndex);
		menuPress(RIGHT);
		menuPress(SELECT);
		frames(5);
		assertEquals("stage 2 is locked", 1, game.screenMode);
		assertEquals(2, game.menuScreen);
		menuPress(LEFT);
		menuPress(SELECT);
		waitFor("the race", 20000, () -> game.screenMode == 2);
		assertEquals(0, game.trackSlot);
	}
}
