import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

import static org.junit.Assert.*;

public class ExitTest extends GameTest {
	@Test
	public void rightSoftKeyAsksAndYesSavesAndEndsTheMidlet() throws Exception {
		toMainMenu();
		menuPress(SELECT); // new game: no save yet, so the car select opens
		waitScreen(1);
		menuPress(SOFT_RIGHT);
		waitScreen(14);
		menuPress(RIGHT); // no -> yes
		assertEquals(1, game.menuIndex);
		waitFor("the menu to settle", 5000, () -> game.activated == 1);
		game.keyPressed(SELECT); // the game's thread ends with this press, so no frames are counted after it
		waitFor("the MIDlet to end", 10000, () -> Main.instance == null);
		DataInputStream save = new DataInputStream(new ByteArrayInputStream(record("SaveGame")));
		assertEquals("one car unlocked", 1, save.readInt());
		assertEquals("next stage", 1, save.readInt());
	}
}
