import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Game extends MIDlet
{
GameCanvas canvas = null;
protected final void startApp()
{
	// The canvas is made once. startApp runs again after a pause and reuses it.
	if (this.canvas == null) {
		this.canvas = new GameCanvas(this);
		// The debug keys are off unless the JAR manifest sets Debug-Keys to true.
		this.canvas.debugKeyEnabled = "true".equals(this.getAppProperty("Debug-Keys"));
	}
	Display.getDisplay(this).setCurrent(this.canvas);
}
protected final void pauseApp()
{
}
public final void destroyApp(boolean unconditional)
{
	// Ends the game loop, then tells the host that the MIDlet is gone.
	GameCanvas.gameThread = null;
	this.notifyDestroyed();
}
}
