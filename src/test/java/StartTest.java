import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest extends GameTest {
	@Test
	public void logosThenTitleThenLanguageScreenOnFirstRun() throws Exception {
		assertEquals(0, game.screenMode);
		waitFor("the first logo", 5000, () -> (Integer) get("logoIndex") == 0 && game.frameCounter > 2);
		press(SELECT);
		assertTrue("select skips a logo", (Integer) get("logoIndex") >= 1);
		waitScreen(10);
		assertTrue(game.titleLoaded);
	}
}
