/*
 * A MIDlet that creates a GameCanvas and makes it current in its constructor, while startApp and
 * pauseApp do nothing.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Zol extends MIDlet {
    static Display display;
    public GameCanvas canvas = new GameCanvas(this);
    public static boolean hidden;

    public Zol() {
        display = Display.getDisplay(this);
        display.setCurrent(this.canvas);
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * Replaces the current screen with an alert showing the exception text and the message, using
     * the display set in the constructor.
     */
    public static void showError(Throwable e, String msg) {
        Alert alert = new Alert(msg);
        alert.setString(e.toString() + " | " + msg);
        display.setCurrent(alert);
    }
}
