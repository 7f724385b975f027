/*
 * Exits from the main menu of a seeded save before any game has been played. It checks that the
 * SaveGame record still starts with 2 cars and stage 3.
 */
import java.io.DataInputStream;

import org.junit.Test;

import static org.junit.Assert.*;

public class ExitBeforeAGameTest extends GameTest {
	@Test
	public void yesBeforeAnyGameKeepsTheSaveOfAnEarlierRun() throws Exception {
		seedSave(2, 3, new int[6], "SAVED ", 300);
		waitScreen(0);
		DataInputStream save = exitWithYes();
		assertEquals(2, save.readInt());
		assertEquals(3, save.readInt());
	}
}
