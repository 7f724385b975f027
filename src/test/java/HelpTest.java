/*
 * Chooses German on the language screen and opens help from the main menu. It checks the first
 * line of help, then holds down and up to scroll it; creditsY serves as the help text's scroll
 * offset.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class HelpTest extends GameTest {
	@Test
	public void linesInTheCurrentLanguageScrollWithUpAndDown() throws Exception {
		waitScreen(10);
		menuPress(DOWN);
		menuPress(DOWN);
		menuPress(DOWN); // german
		menuPress(SELECT);
		waitScreen(9);
		menuPress(SELECT);
		waitScreen(0);
		open(2);
		waitScreen(13);
		waitFor("the help text", 5000, () -> game.helpLines != null);
		assertEquals("<So wird gespielt", game.helpLines[0]);
		assertEquals(0, game.creditsY);
		menuHold(DOWN, 6);
		int scrolled = game.creditsY;
		assertTrue("down scrolls", scrolled < 0);
		menuHold(UP, 2);
		assertTrue("up scrolls back", game.creditsY > scrolled);
		menuPress(SELECT);
		waitScreen(0);
	}
}
