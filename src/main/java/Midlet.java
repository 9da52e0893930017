/*
 * Boots the game: the MIDlet stores itself in a static field, and startApp builds one FeverCanvas,
 * makes it the current screen and runs it on its own thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {

    public static Midlet instance;
    public static FeverCanvas gameCanvas;

    public Midlet() {
        instance = this;
    }

    /**
     * 启动应用程序
     */
    public void startApp() {
        // The null check stops a resume after pauseApp from building a second canvas and thread.
        if (gameCanvas == null) {
            gameCanvas = new FeverCanvas();
            Display.getDisplay(this).setCurrent(gameCanvas);
            new Thread(gameCanvas).start();
        }
    }

    /**
     * 暂停应用程序
     */
    public void pauseApp() {
        notifyPaused();
    }

    /**
     * 销毁应用程序
     */
    public void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
        // Clearing the canvas lets a later startApp build a fresh one.
        gameCanvas = null;
    }
}
