import java.io.DataInputStream;

import org.junit.Test;

import static org.junit.Assert.*;

public class ExitTest extends GameTest {
	@Test
	public void rightSoftKeyAsksAndYesSavesAndEndsTheMidlet() throws Exception {
		toMainMenu();
		menuPress(SELECT); // new game: no save yet, so the car select opens
		waitScreen(1);
		// Exit from the car select saves the new game's progress: one car, stage 1.
		DataInputStream save = exitWithYes();
		assertEquals("one car unlocked", 1, save.readInt());
		assertEquals("next stage", 1, save.readInt());
	}
}
