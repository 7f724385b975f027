import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

import static org.junit.Assert.*;

public class NameTest extends GameTest {
	@Test
	public void letterEditedThenNameKeptInTheSave() throws Exception {
		waitScreen(10);
		menuPress(SELECT);
		waitScreen(9);
		menuPress(UP); // into the editor: the default name is cleared
		assertEquals("______", get("playerName"));
		menuPress(DOWN);
		menuPress(DOWN);
		menuPress(RIGHT);
		menuPress(UP); // '^' is skipped
		assertEquals("a]____", get("playerName"));
		menuPress(SELECT); // leaves the editor
		assertEquals(9, game.menuScreen);
		menuPress(SELECT);
		waitScreen(0);
		// Leaving the name screen turns the unused '_' into spaces.
		assertEquals("a]    ", get("playerName"));
		open(0); // new game, then back: the menus save the progress
		waitScreen(1);
		open(1);
		waitScreen(0);
		DataInputStream save = new DataInputStream(new ByteArrayInputStream(record("SaveGame")));
		// Cars, stage, six damage and nine more ints: 17 before the name.
		save.skip(17 * 4);
		// Each letter is stored as an int.
		assertEquals('a', save.readInt());
		assertEquals(']', save.readInt());
	}
}
