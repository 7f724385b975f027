/*
 * Checks the first run's start: select skips a logo, and the language screen follows with the
 * title loaded. The host's pauseApp and startApp then imitate a minimised window. A scan of every
 * thread's stack checks that exactly one RacingCanvas.run loop is running.
 */
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class StartTest extends GameTest {
	@Test
	public void logosThenTitleThenLanguageScreenOnFirstRun() throws Exception {
		assertEquals(0, game.screenMode);
		waitFor("the first logo", 5000, () -> (Integer) get("logoIndex") == 0 && game.frameCounter > 2);
		press(SELECT);
		assertTrue("select skips a logo", (Integer) get("logoIndex") >= 1);
		waitScreen(10);
		assertTrue(game.titleLoaded);

		// the window minimised and restored: the host pauses the MIDlet, then starts it again
		MIDletAccess host = MIDletBridge.getMIDletAccess(Main.instance);
		host.pauseApp();
		host.startApp();
		frames(2);
		int loops = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getClassName().equals("RacingCanvas") && frame.getMethodName().equals("run")) loops++;
		assertEquals("one game thread", 1, loops);
	}
}
