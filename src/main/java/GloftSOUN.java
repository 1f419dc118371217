// GloftSOUN: the MIDlet, the program's start; it creates the GameScreen, makes it current and keeps its loop going.
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftSOUN extends MIDlet {
    static GloftSOUN instance;
    static Display display;
    private GameScreen screen;

    public GloftSOUN() {
    }

    protected void startApp() {
        if (screen == null) {
            // The GameScreen constructor already reads instance, so both are set first.
            instance = this;
            display = Display.getDisplay(this);
            screen = new GameScreen(this, display);
        }
        Display.getDisplay(this).setCurrent(screen);
        // showNotify resumes the loop too; this makes sure it runs even where the host does not call it.
        screen.resumeLoop();
    }

    protected void pauseApp() {
        GameEngine.pauseLoop();
    }

    protected void destroyApp(boolean unconditional) {
        GameEngine.pauseLoop();
    }
}
