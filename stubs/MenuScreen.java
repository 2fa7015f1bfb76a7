import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the outside promotion module (its menu side), which advertised other products in
 * the main menu. It answers as a module with one offer: the main menu shows the first of the
 * promotion item's variants (item 85, currentIndex 0) with its icon and keeps the extras item
 * 233 (isDone true), and the credits after the final story lead to the thank-you title 234
 * (hasSave true).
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
        return 0;
    }

    static boolean isDone() {
        return true;
    }

    static boolean hasSave() {
        return true;
    }

    // the icon beside a promotion item; true when it was drawn
    static boolean drawIcon(Graphics g, Image icon, int x, int y, int anchor) {
        if (icon == null) {
            return false;
        }
        g.drawImage(icon, x, y, anchor);
        return true;
    }
}
