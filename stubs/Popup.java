import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the outside promotion module's screen (Game states 45 and 46), which advertised
 * other products. It has nothing to advertise: it shows the text it was given (after a reset,
 * one line saying what it stands for), and confirm or back closes it.
 */
final class Popup {
    private static String text;
    private static boolean active = true;

    static void show(String message, int type) {
        text = message;
        active = true;
    }

    static void reset() {
        text = "Promotion module stand-in";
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
            // the text in lines that fit the screen, broken at spaces
            g.setColor(0xffffff);
            javax.microedition.lcdui.Font font = g.getFont();
            int y = MenuScreen.height >> 2;
            String rest = text;
            while (rest.length() > 0) {
                int end = rest.length();
                while (font.stringWidth(rest.substring(0, end)) > MenuScreen.width - 8 && rest.lastIndexOf(' ', end - 1) > 0) {
                    end = rest.lastIndexOf(' ', end - 1);
                }
                g.drawString(rest.substring(0, end), MenuScreen.width >> 1, y, Graphics.HCENTER | Graphics.TOP);
                y += font.getHeight();
                rest = rest.substring(end).trim();
            }
        }
    }
}
