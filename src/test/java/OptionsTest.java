/*
 * On the options screen, three presses of up reach the language row. Left wraps from language 0 to
 * 4, and then right and select each step the language forward, ending on Italian. Select on the
 * sound row turns the sound off. Both choices are kept in the Options record, sound as its first
 * int and language as its third.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

import static org.junit.Assert.*;

public class OptionsTest extends GameTest {
	@Test
	public void languageCyclesSoundTogglesBothKept() throws Exception {
		toMainMenu();
		open(3);
		waitScreen(8);
		menuPress(UP);
		menuPress(UP);
		menuPress(UP);
		assertEquals(0, game.selected);
		menuPress(LEFT);
		assertEquals("wraps to the last language", 4, get("language"));
		assertEquals("Aide", ((String[]) get("menuLabels"))[21].trim());
		menuPress(RIGHT);
		menuPress(SELECT);
		assertEquals(1, get("language"));
		assertEquals("Aiuto", ((String[]) get("menuLabels"))[21].trim());
		menuPress(DOWN);
		menuPress(SELECT);
		assertEquals(false, get("soundOn"));
		menuPress(DOWN);
		menuPress(DOWN);
		assertEquals(-1, game.selected);
		menuPress(RIGHT); // the bar's second OK
		menuPress(SELECT);
		waitScreen(0);
		DataInputStream options = new DataInputStream(new ByteArrayInputStream(record("Options")));
		assertEquals("sound off", 0, options.readInt());
		options.readInt();
		assertEquals("italian", 1, options.readInt());
	}
}
