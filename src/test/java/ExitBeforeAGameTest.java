import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

import static org.junit.Assert.*;

public class ExitBeforeAGameTest extends GameTest {
	@Test
	public void yesBeforeAnyGameKeepsTheSaveOfAnEarlierRun() throws Exception {
		seedSave(2, 3, new int[6], "SAVED ", 300);
		waitScreen(0);
		menuPress(SOFT_RIGHT);
		waitScreen(14);
		menuPress(RIGHT); // no -> yes
		waitFor("the menu to settle", 5000, () -> game.activated == 1);
		game.keyPressed(SELECT);
		waitFor("the MIDlet to end", 10000, () -> Main.instance == null);
		DataInputStream save = new DataInputStream(new ByteArrayInputStream(record("SaveGame")));
		assertEquals(2, save.readInt());
		assertEquals(3, save.readInt());
	}
}
