import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import org.junit.Test;

/** The rules the jobs rest on: the piece set, where a piece may stand, text wrapping, strings. */
public class RulesTest {

    @Test
    public void pieceSetHas21PiecesOf89Squares() {
        Unit[] units = Unit.loadUnitTypes();
        assertEquals(21, units.length);
        int squares = 0;
        for (Unit u : units) {
            squares += u.pointCount;
        }
        assertEquals(89, squares);
    }

    /** What the legend and the tutorial say: 0 (slot 2) rotates, * (slot 0) flips across, # (slot 1) flips down. */
    @Test
    public void keysRotateAndFlipAsTheWordsSay() {
        for (Unit u : Unit.loadUnitTypes()) {
            for (int d = 0; d < u.directionCount; d++) {
                assertEquals("0 rotates piece " + u.type, cells(u, d, 0, -1, 1, 0), cells(u, u.transforms[d * 4 + 2], 1, 0, 0, 1));
                assertEquals("* flips piece " + u.type + " across", cells(u, d, -1, 0, 0, 1), cells(u, u.transforms[d * 4], 1, 0, 0, 1));
                assertEquals("# flips piece " + u.type + " down", cells(u, d, 1, 0, 0, -1), cells(u, u.transforms[d * 4 + 1], 1, 0, 0, 1));
            }
        }
    }

    /** The cells of direction d taken through (x, y) -> (ax x + bx y, cx x + dy y), moved to touch 0, 0. */
    private static java.util.Set<String> cells(Unit u, int d, int ax, int bx, int cx, int dy) {
        int n = u.pointCount;
        int[] xs = new int[n];
        int[] ys = new int[n];
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            int x = u.offsets[d][i * 2];
            int y = u.offsets[d][i * 2 + 1];
            xs[i] = ax * x + bx * y;
            ys[i] = cx * x + dy * y;
            minX = Math.min(minX, xs[i]);
            minY = Math.min(minY, ys[i]);
        }
        java.util.Set<String> set = new java.util.TreeSet<String>();
        for (int i = 0; i < n; i++) {
            set.add((xs[i] - minX) + "," + (ys[i] - minY));
        }
        return set;
    }

    /** Board 0 of a four-board game starts on corner cell (0, 19). */
    private static Unit at(Board board, int type, int x, int y) {
        Unit u = board.cells[type];
        u.x = x;
        u.y = y;
        u.direction = 0;
        u.frame = 0;
        return u;
    }

    @Test
    public void canStandAtFollowsTheRules() {
        Board[] boards = Board.createBoards(0, 0, null);
        assertEquals(4, boards.length);
        Board b = boards[0];
        CellGrid g = b.grid;
        Unit mono = b.cells[19];
        Unit domino = b.cells[9];
        assertFalse("off the grid", mono.canStandAt(-1, 19, 0, 0, g));
        assertFalse("off the grid", domino.canStandAt(19, 19, 0, 0, g));
        assertFalse("first piece away from the start cell", mono.canStandAt(5, 5, 0, 0, g));
        assertTrue("first piece on the start cell", mono.canStandAt(0, 19, 0, 0, g));
        // place the monomino on (0, 19) the way Board.placeUnit does for the current piece
        g.markNeighbors(0, 19);
        g.collectCorners();
        assertFalse("overlap", mono.canStandAt(0, 19, 0, 0, g));
        assertFalse("edge contact with own colour", domino.canStandAt(1, 19, 0, 0, g));
        assertFalse("edge contact with own colour", domino.canStandAt(0, 18, 0, 0, g));
        assertTrue("corner contact", domino.canStandAt(1, 18, 0, 0, g));
        assertTrue("fits() at a corner", at(b, 9, 1, 18).fits(g));
        // on another colour's board the placed squares are taken, their sides are free
        CellGrid other = boards[1].grid;
        other.applyPattern(at(b, 19, 0, 19));
        assertFalse("overlap with another colour", boards[1].cells[19].canStandAt(0, 19, 0, 0, other));
    }

    /** Achievement 30: the first-corner seat placed its pieces from the largest to the smallest. */
    @Test
    public void achievement30PiecesLargestFirst() {
        Board[] kept = Game.players;
        Object keptMode = GameDriver.get("gameMode");
        GameDriver.set("suspended", true); // the running game must not paint these boards
        GameDriver.sleep(200);
        try {
            Game.players = Board.createBoards(0, 0, null);
            GameDriver.set("gameMode", 0);
            Board b = Game.players[0];
            assertTrue(b.isHuman(0));
            int c = 0;
            for (int size = 5; size >= 1; size--) {
                for (Unit u : b.cells) {
                    if (u.pointCount == size) {
                        b.placedTypes[c++] = u.type;
                    }
                }
            }
            assertEquals(true, GameDriver.call("checkCondition", 30));
            int first = b.placedTypes[0];
            b.placedTypes[0] = b.placedTypes[20];
            b.placedTypes[20] = first;
            assertEquals(false, GameDriver.call("checkCondition", 30));
        } finally {
            Game.players = kept;
            GameDriver.set("gameMode", keptMode);
            GameDriver.set("suspended", false);
        }
    }

    @Test
    public void wrapTextWrapsAtTheWidth() {
        GameDriver.start(); // the device font comes from the emulator
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Renderer r = new Renderer();
        String text = "the quick brown fox jumps over the lazy dog again and again";
        int w = 60;
        String wrapped = r.wrapText(text, w);
        String[] lines = wrapped.split("\n");
        assertTrue("several lines: " + wrapped, lines.length > 1);
        for (String line : lines) {
            assertTrue("line '" + line + "' wider than " + w, font.stringWidth(line) <= w);
        }
        assertEquals(text, wrapped.replace('\n', ' '));
        short[] layout = r.layoutText(text, w, 0);
        assertEquals(lines.length, layout[0]);
        assertEquals(text.length(), layout[layout[0] + 1]);
        assertEquals("a new line always breaks", "ab\ncd", r.wrapText("ab\ncd", 200));
    }

    @Test
    public void packReaderReadsEnglishStrings() {
        // Game's string table is shared with a running MIDlet: keep it and put it back
        String[] names = {"strings", "stringOffsets", "stringData", "stringCount"};
        Object[] kept = new Object[names.length];
        GameDriver.set("suspended", true); // the running game must not paint with a half-loaded table
        GameDriver.sleep(200);
        for (int k = 0; k < names.length; k++) {
            kept[k] = GameDriver.get(names[k]);
        }
        if (kept[0] != null) {
            kept[0] = ((String[]) kept[0]).clone(); // loadStringTable blanks the old array in place
        }
        try {
            GameDriver.call("loadStringTable", "/EN", 0);
            assertEquals("Quick game", GameDriver.call("getString", 97));
            assertEquals("Turn the sound on?", GameDriver.call("getString", 30));
            assertEquals("Main menu", GameDriver.call("getString", 83));
        } finally {
            for (int k = 0; k < names.length; k++) {
                GameDriver.set(names[k], kept[k]);
            }
            GameDriver.set("suspended", false);
        }
    }
}
