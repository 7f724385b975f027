/*
 * Application entry point that stores itself in a static field, starts the RacingCanvas thread and
 * shows that canvas. The static quit tears the application down through that stored instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Main extends MIDlet {
	public static Main instance;
	
	public Main() {}
	
	public void startApp() throws MIDletStateChangeException {
		instance = this;
		RacingCanvas.instance.startThread();
		Display.getDisplay( this ).setCurrent( RacingCanvas.instance );
	}
	
	public static void quit() {
		// If destroyApp throws, quit stops here and leaves instance set.
		try { instance.destroyApp(true); } catch(Exception e) { System.out.println( "Error: " + e.getMessage() ); return; }
		instance.notifyDestroyed();
		instance = null;
	}
	
	public void pauseApp() { /* Nothing to do */ }
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {}

}
