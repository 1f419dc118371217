// Stand-in for the outside advert splash service: no advert is available, none is shown, any key leaves it.
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class Advertisement {
    static void init(MIDlet midlet, Canvas canvas, int width, int height) {
    }

    static boolean isAvailable() {
        return false;
    }

    static boolean handleKey(int keyCode) {
        return true;
    }

    // 1: neither of the drawn states 0 and 2.
    static int getState() {
        return 1;
    }

    static void paint(Graphics g) {
    }
}
