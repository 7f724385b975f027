/*
 * Checks that the main menu's item bar wraps both ways. It also checks that each item opens its
 * own screen and that select or back returns to the main menu.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class MainMenuTest extends GameTest {
	@Test
	public void barWrapsAndEachItemOpensItsScreen() throws Exception {
		toMainMenu();
		assertEquals(0, game.menuIndex);
		menuPress(LEFT);
		assertEquals("wraps to the last item", 5, game.menuIndex);
		menuPress(RIGHT);
		assertEquals("wraps to the first item", 0, game.menuIndex);
		// Each pair holds an item and the menu screen that item opens; item 0, new game, comes
		// last.
		int[][] items = {{2, 13}, {3, 8}, {4, 14}, {5, 11}, {0, 1}};
		for (int[] item : items) {
			open(item[0]);
			waitScreen(item[1]);
			if (item[1] == 1) open(1); // car select: back
			else menuPress(SELECT); // the other screens go back with their first item
			waitScreen(0);
		}
		assertEquals("a save exists now: the bar starts on continue", 1, game.menuIndex);
		open(1);
		waitScreen(1);
	}
}
