/*
 * On the first run's language screen, down picks Italian, and the menu labels and messages reload
 * at once. Select stores the choice as the third int of the Options record.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

import static org.junit.Assert.*;

public class LanguageTest extends GameTest {
	@Test
	public void firstRunChoiceReloadsTheStringsAndIsKept() throws Exception {
		waitScreen(10);
		assertEquals("  New game  ", ((String[]) get("menuLabels"))[2]);
		menuPress(DOWN);
		assertEquals(1, get("language"));
		assertEquals("  Nuova gara  ", ((String[]) get("menuLabels"))[2]);
		assertEquals("Pausa", ((String[]) get("messages"))[2]);
		menuPress(SELECT);
		waitScreen(9);
		DataInputStream options = new DataInputStream(new ByteArrayInputStream(record("Options")));
		options.readInt();
		options.readInt();
		assertEquals(1, options.readInt());
	}
}
