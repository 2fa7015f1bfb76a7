import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the outside promotion module's screen (Game states 45 and 46), which advertised
 * other products. It has nothing to advertise: it shows the text it was given, and confirm or
 * back closes it.
 */
final class Popup {
    private static String text;
    private static boolean active = true;

    static void show(String message, int type) {
        text = message;
        active = true;
    }

    static void reset() {
        text = null;
        active = true;
    }

    // false while the canvas is hidden
    static void setActive(boolean on) {
        active = on;
    }

    // actions: 21 up, 32 down, 23 left, 24 right, 25 confirm, 26 back, 0 none; true closes
    static boolean handleKey(int action) {
        return active && (action == 25 || action == 26);
    }

    static void draw(Graphics g) {
        g.setClip(0, 0, MenuScreen.width, MenuScreen.height);
        g.setColor(0);
        g.fillRect(0, 0, MenuScreen.width, MenuScreen.height);
        if (text != null) {
            g.setColor(0xffffff);
            g.drawString(text, MenuScreen.width >> 1, MenuScreen.height >> 1, Graphics.HCENTER | Graphics.BASELINE);
        }
    }
}
