import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: shows the one PuzzleCanvas and runs its game loop.
 */
public final class Main extends MIDlet
{
    private PuzzleCanvas canvas;

    protected final void startApp()
    {
        // startApp runs again after every pause, so the null check keeps it to one canvas and one
        // loop thread.
        if (this.canvas == null)
        {
            // The canvas must not be the display's first screen: its showNotify calls
            // serviceRepaints, which needs a screen already current.
            Display.getDisplay(this).setCurrent(new Form(""));
            this.canvas = new PuzzleCanvas(this);
            Display.getDisplay(this).setCurrent(this.canvas);
            new Thread(this.canvas).start();
        }
    }

    protected final void pauseApp()
    {
    }

    protected final void destroyApp(boolean unconditional)
    {
    }

    /**
     * Ends the MIDlet.
     */
    final void exitApp()
    {
        // Tells the phone the MIDlet has ended; the phone does not call destroyApp for it.
        this.notifyDestroyed();
    }
}
