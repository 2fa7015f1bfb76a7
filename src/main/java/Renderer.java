import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A sprite or a font. The art is missing, so a sprite entry holds frame rectangles, sequences
 * and palette colours and no pixels: a frame draws as a flat rectangle in a colour of the current
 * palette. Text draws with the device font in colour 0 of the current palette.
 *
 * Entry format (load), all bytes unsigned unless noted:
 *   u8 frames, then per frame: s8 x, s8 y (offset from the draw point), u8 w, u8 h, u8 colour
 *   u8 sequences, then per sequence: u8 steps, then per step: u8 frame, u8 ticks (40 ms each)
 *   u8 palettes, u8 colours, then per palette and colour: u8 r, u8 g, u8 b
 */
final class Renderer {
    /** Number of palettes; createSprite bounds its layer mask with it. */
    int count;
    private byte[] frameX;
    private byte[] frameY;
    private short[] frameW;
    private short[] frameH;
    private byte[] frameColour;
    private byte[][] seqFrames;
    private byte[][] seqTicks;
    private int[][] colours;
    private int palette;

    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // Line step of text; 8 lines fit a help page (y 55 to the page counter at 144).
    private static final int ROW = 10;
    private static final int HIGHLIGHT = 3;
    private static int lastWidth;
    private static int lastHeight;

    final void load(byte[] data, int offset) {
        int p = offset;
        int n = data[p++] & 0xff;
        frameX = new byte[n];
        frameY = new byte[n];
        frameW = new short[n];
        frameH = new short[n];
        frameColour = new byte[n];
        for (int i = 0; i < n; i++) {
            frameX[i] = data[p++];
            frameY[i] = data[p++];
            frameW[i] = (short) (data[p++] & 0xff);
            frameH[i] = (short) (data[p++] & 0xff);
            frameColour[i] = data[p++];
        }
        n = data[p++] & 0xff;
        seqFrames = new byte[n][];
        seqTicks = new byte[n][];
        for (int i = 0; i < n; i++) {
            int steps = data[p++] & 0xff;
            seqFrames[i] = new byte[steps];
            seqTicks[i] = new byte[steps];
            for (int j = 0; j < steps; j++) {
                seqFrames[i][j] = data[p++];
                seqTicks[i][j] = data[p++];
            }
        }
        count = data[p++] & 0xff;
        int k = data[p++] & 0xff;
        colours = new int[count][k];
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < k; j++) {
                colours[i][j] = (data[p] & 0xff) << 16 | (data[p + 1] & 0xff) << 8 | data[p + 2] & 0xff;
                p += 3;
            }
        }
        palette = 0;
    }

    // Image building and freeing: there are no pixels, so these have nothing to do.
    final void addLayer(int palette, int first, int last, int flags) {
    }

    final void commit() {
    }

    final void setVisible(boolean visible) {
    }

    final void loadShapes(short[] shapes) {
    }

    final void addPoint(int a, int b) {
    }

    final void release() {
    }

    final void clearRow(int frame) {
    }

    static void reserveSlot(int slot, int size) {
    }

    static void freeSlot(int slot) {
    }

    static void selectFont(int font) {
    }

    static void setPadding(int which, int value) {
    }

    /** A palette outside the entry's palettes (the callers pass -1) means the default, 0. */
    final void setPalette(int p) {
        palette = p;
    }

    final int getPalette() {
        return palette;
    }

    final void reset() {
        palette = 0;
    }

    private int colour(int p, int c) {
        if (p < 0 || p >= colours.length) {
            p = 0;
        }
        return colours[p][c];
    }

    // ---- frames ----

    final int getWidth(int frame) {
        return frameW[frame];
    }

    final int getHeight(int frame) {
        return frameH[frame];
    }

    final int getX(int frame) {
        return frameX[frame];
    }

    final int getY(int frame) {
        return frameY[frame];
    }

    final int sequenceLength(int seq) {
        return seqFrames[seq].length;
    }

    final int getFrameDuration(int seq, int step) {
        return seqTicks[seq][step];
    }

    /** flags are transforms: 1 mirrors x, 2 mirrors y, 4 turns a quarter clockwise (after the mirrors). */
    final void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        int fx = frameX[frame];
        int fy = frameY[frame];
        int w = frameW[frame];
        int h = frameH[frame];
        if (w == 0 || h == 0) {
            return;
        }
        if ((flags & 1) != 0) {
            fx = -fx - w;
        }
        if ((flags & 2) != 0) {
            fy = -fy - h;
        }
        if ((flags & 4) != 0) {
            int t = fx;
            fx = -fy - h;
            fy = t;
            t = w;
            w = h;
            h = t;
        }
        int old = g.getColor();
        g.setColor(colour(palette, frameColour[frame]));
        g.fillRect(x + fx, y + fy, w, h);
        g.setColor(old);
    }

    final void drawFrame(Graphics g, int seq, int step, int x, int y, int flags) {
        drawFrame(g, seqFrames[seq][step], x, y, flags);
    }

    /** The last two arguments shift the frame. */
    final void drawSequenceFrame(Graphics g, int seq, int step, int x, int y, int flags, int dx, int dy) {
        drawFrame(g, seqFrames[seq][step], x + dx, y + dy, flags);
    }

    static int[] transformRgb(int[] rgb, int width, int height, int transform) {
        // width and height are those of the result; a quarter turn swaps the source's.
        int sw = (transform & 4) != 0 ? height : width;
        int sh = (transform & 4) != 0 ? width : height;
        int[] out = new int[rgb.length];
        for (int sy = 0; sy < sh; sy++) {
            for (int sx = 0; sx < sw; sx++) {
                int x = (transform & 1) != 0 ? sw - 1 - sx : sx;
                int y = (transform & 2) != 0 ? sh - 1 - sy : sy;
                if ((transform & 4) != 0) {
                    int t = x;
                    x = sh - 1 - y;
                    y = t;
                }
                out[y * width + x] = rgb[sy * sw + sx];
            }
        }
        return out;
    }

    // ---- text ----
    // Markup: \u0003 switches to the highlight colour (palette 3), \u0001 back to the colour the
    // text started in; \n breaks a line.

    final int getAscent() {
        return FONT.getBaselinePosition();
    }

    final int getDescent() {
        return ROW - FONT.getBaselinePosition();
    }

    /** Width of the widest line of the last string drawn or measured. */
    static int getWidth() {
        return lastWidth;
    }

    /** Height of the last string drawn or measured. */
    static int lastHeight() {
        return lastHeight;
    }

    /** Measures s for getWidth() and lastHeight(). */
    final void setText(String s) {
        int lines = 1;
        int w = 0;
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == '\n') {
                w = Math.max(w, textWidth(s, start, i));
                if (i < s.length()) {
                    lines++;
                }
                start = i + 1;
            }
        }
        lastWidth = w;
        lastHeight = lines * ROW;
    }

    private static int textWidth(String s, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) {
            char c = s.charAt(i);
            if (c != '\u0001' && c != '\u0003' && c != '\n') {
                w += FONT.charWidth(c);
            }
        }
        return w;
    }

    // The markup colour in force at index i of s.
    private int colourAt(String s, int i) {
        int p = palette;
        for (int k = 0; k < i; k++) {
            char c = s.charAt(k);
            if (c == '\u0003') {
                p = HIGHLIGHT;
            } else if (c == '\u0001') {
                p = palette;
            }
        }
        return colour(p, 0);
    }

    // Draws s[from, to) as one line with its top-left at x, y.
    private void drawLine(Graphics g, String s, int from, int to, int x, int y) {
        g.setColor(colourAt(s, from));
        // The baseline sits 2 px above the row's end, so capitals fit the 10-row text boxes that
        // Game clips from y - 2.
        y += ROW - 2 - FONT.getBaselinePosition();
        int run = from;
        for (int i = from; i <= to; i++) {
            char c = i < to ? s.charAt(i) : '\u0001';
            if (c == '\u0001' || c == '\u0003') {
                if (i > run) {
                    String part = s.substring(run, i);
                    g.drawString(part, x, y, Graphics.TOP | Graphics.LEFT);
                    x += FONT.stringWidth(part);
                }
                if (i < to) {
                    g.setColor(colour(c == '\u0003' ? HIGHLIGHT : palette, 0));
                }
                run = i + 1;
            }
        }
    }

    // Draws the lines given as start indices (ends at starts[i + 1]) with the MIDP anchor.
    private void drawLines(Graphics g, String s, int[] starts, int first, int n, int x, int y, int anchor) {
        int h = n * ROW;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= FONT.getBaselinePosition();
        }
        Font oldFont = g.getFont();
        int oldColour = g.getColor();
        g.setFont(FONT);
        int maxW = 0;
        for (int i = first; i < first + n; i++) {
            int from = starts[i];
            int to = starts[i + 1];
            while (to > from && (s.charAt(to - 1) == '\n' || s.charAt(to - 1) == ' ')) {
                to--;
            }
            int w = textWidth(s, from, to);
            maxW = Math.max(maxW, w);
            int lx = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                lx -= w >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lx -= w;
            }
            drawLine(g, s, from, to, lx, y);
            y += ROW;
        }
        g.setFont(oldFont);
        g.setColor(oldColour);
        lastWidth = maxW;
        lastHeight = h;
    }

    final void drawString(Graphics g, String s, int x, int y, int anchor) {
        int n = 1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\n') {
                n++;
            }
        }
        int[] starts = new int[n + 1];
        n = 1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\n') {
                starts[n++] = i + 1;
            }
        }
        starts[n] = s.length() + 1;
        drawLines(g, s + "\n", starts, 0, n, x, y, anchor);
    }

    /** Draws lines first .. first+count-1 (as far as there are) of a layoutText result. */
    final void drawWrapped(Graphics g, String s, short[] lines, int x, int y, int first, int count, int anchor) {
        int total = lines[0];
        int[] starts = new int[total + 1];
        for (int i = 0; i <= total; i++) {
            starts[i] = lines[i + 1];
        }
        if (first + count > total) {
            count = total - first;
        }
        if (count > 0) {
            drawLines(g, s, starts, first, count, x, y, anchor);
        }
    }

    /**
     * Wraps s on spaces to width w (and at each \n). Returns {line count, start of each line,
     * end of the text}. The height argument is not used (callers pass 0).
     */
    final short[] layoutText(String s, int w, int h) {
        short[] starts = new short[s.length() + 2];
        int n = 0;
        int start = 0;
        int len = s.length();
        while (start < len) {
            starts[n++] = (short) start;
            int end = start;
            int lastSpace = -1;
            while (end < len && s.charAt(end) != '\n') {
                if (s.charAt(end) == ' ') {
                    lastSpace = end;
                }
                if (textWidth(s, start, end + 1) > w && end > start) {
                    break;
                }
                end++;
            }
            if (end < len && s.charAt(end) != '\n' && lastSpace > start) {
                end = lastSpace;
            }
            // The break character (space or \n) belongs to the line it ends.
            start = end < len && (s.charAt(end) == ' ' || s.charAt(end) == '\n') ? end + 1 : end;
        }
        short[] out = new short[n + 2];
        out[0] = (short) n;
        System.arraycopy(starts, 0, out, 1, n);
        out[n + 1] = (short) len;
        return out;
    }

    /** Returns s wrapped to width w, with \n at the breaks. */
    final String wrapText(String s, int w) {
        short[] lines = layoutText(s, w, 0);
        StringBuffer b = new StringBuffer();
        for (int i = 1; i <= lines[0]; i++) {
            int from = lines[i];
            int to = lines[i + 1];
            while (to > from && (s.charAt(to - 1) == '\n' || s.charAt(to - 1) == ' ')) {
                to--;
            }
            if (i > 1) {
                b.append('\n');
            }
            b.append(s.substring(from, to));
        }
        return b.toString();
    }
}
