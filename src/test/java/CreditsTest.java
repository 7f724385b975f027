/*
 * Opens the credits from the options screen, moving from menu screen 8 to 12. It checks that they
 * scroll up above y 145 and that select returns to options.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class CreditsTest extends GameTest {
	@Test
	public void openFromOptionsScrollThenBack() throws Exception {
		toMainMenu();
		open(3);
		waitScreen(8);
		menuPress(UP);
		menuPress(SELECT);
		waitScreen(12);
		frames(10);
		assertTrue("the credits scroll up", game.creditsY < 145);
		menuPress(SELECT);
		waitScreen(8);
	}
}
