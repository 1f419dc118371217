// Stand-in for the outside advert / "more games" service: no adverts are available and none is shown.
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AdManager {
    static boolean isEnabled() {
        return false;
    }

    static boolean isSecondaryMode() {
        return false;
    }

    static void open(String title, int mode) {
    }

    static void start() {
    }

    static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        if (image != null) {
            g.drawImage(image, x, y, anchor);
        }
    }
}
