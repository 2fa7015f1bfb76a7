import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the outside promotion module (its menu side), which advertised other products in
 * the main menu. It has nothing to offer, so the main menu drops the promotion items: item 85
 * (currentIndex -1) and item 233 (isDone false), and the credits go back to the main menu
 * (hasSave false).
 */
final class MenuScreen {
    // the screen size given at start, read by Popup
    static int width = 128;
    static int height = 160;

    // called once at loading with the MIDlet, the canvas and the screen size
    static void show(MIDlet midlet, Canvas canvas, int w, int h) {
        width = w;
        height = h;
    }

    // which promotion item the main menu shows (0-2); -1 for none
    static int currentIndex() {
        return -1;
    }

    static boolean isDone() {
        return false;
    }

    static boolean hasSave() {
        return false;
    }

    // the icon beside a promotion item; there is none to draw
    static boolean drawIcon(Graphics g, Image icon, int x, int y, int anchor) {
        return false;
    }
}
