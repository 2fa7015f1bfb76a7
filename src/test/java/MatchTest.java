/*
 * Plays matches against the computer through GameDriver keys. After each test, @After checks for a
 * game exception and then returns to the main menu. startQuickGame goes from main menu item 97,
 * through name entry if it shows, to setup screen 30 and the running match, and declines the
 * tutorial offer. Checks read Game's boards and pieces directly, and read the HUD through screen
 * pixels with panelsUnderScores and whitePixels. Timed matches are moved on by writing elapsedMs,
 * so a human turn runs out at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** A match against the computer: a human placement by the rules, and a whole match to the results. */
public class MatchTest extends MidletTest {

    @After
    @Override
    public void noGameException() {
        // If the exception check throws, toMainMenu is not reached and the match is left running.
        super.noGameException();
        GameDriver.toMainMenu(); // other classes' tests swap the string table, out of a match only
    }

    @Test
    public void humanPlacementOnlyWhereTheRulesAllow() {
        // Mode 0, with no colour change and no time limit.
        startQuickGame(0, false, false);
        GameDriver.waitMatch(1, 30);
        // The human board is taken as the current player once state 1 is reached.
        Board human = Game.players[Game.currentPlayer];
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitMatch(2, 5);
        GameDriver.sleep(400);
        Unit piece = human.getSelectedUnit();
        int dir = piece.direction;
        // 48 is the key code of the '0' character.
        GameDriver.key(48); // 0 turns the piece
        assertNotEquals("0 turns the piece", dir, piece.direction);
        // UP is pressed at most ten times, until the piece no longer fits, so the next FIRE tests
        // a refused placement.
        for (int k = 0; k < 10 && piece.fits(human.grid); k++) {
            GameDriver.key(GameDriver.UP);
        }
        assertFalse("moved off the start corner", piece.fits(human.grid));
        GameDriver.key(GameDriver.FIRE);
        GameDriver.sleep(300);
        // A refused placement keeps state 2 and places nothing.
        assertEquals("placement refused", 2, GameDriver.match());
        assertEquals(0, human.placedCount);
        // Presses go DOWN, LEFT, DOWN, then turn on every fourth press (k = 3, 7, …), up to 40
        // presses, until the piece fits again.
        for (int k = 0; k < 40 && !piece.fits(human.grid); k++) {
            GameDriver.key(k % 4 == 3 ? 48 : k % 2 == 0 ? GameDriver.DOWN : GameDriver.LEFT); // 0 turns it
        }
        assertTrue("back on the start corner", piece.fits(human.grid));
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitFor("the piece placed", 5, () -> human.placedCount == 1);
        // Nothing was placed before, so the first piece's pointCount is the whole score.
        assertEquals(piece.pointCount, human.totalScore);
        GameDriver.waitFor("the HUD redrawn (boardDirty read and cleared)", 5, () -> !GameDriver.b("boardDirty"));
        // whitePixels counts rows 121 to 140 across 128 columns; once the turn has passed to
        // another board, some of them must be white.
        GameDriver.waitFor("the computer's turn noticed in the bottom panel", 10,
                () -> Game.players[Game.currentPlayer] != human && whitePixels(121, 141) > 0);
    }

    @Test
    public void laterAvatarEverySeatTakesATurn() {
        GameDriver.choose(89); // options, change name, the third avatar (open from the start)
        GameDriver.waitScreen(8, 5);
        GameDriver.choose(96);
        GameDriver.waitScreen(32, 5);
        GameDriver.key(GameDriver.LSOFT);
        GameDriver.waitScreen(44, 5);
        GameDriver.keys(GameDriver.RIGHT, GameDriver.RIGHT);
        assertEquals(2, GameDriver.i("selectedSlot"));
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitScreen(8, 5);
        GameDriver.key(GameDriver.RSOFT);
        GameDriver.waitScreen(7, 5);
        // Mode 0 with the 20 turn limit, so the human's turns can be timed out.
        startQuickGame(0, false, true);
        java.util.Set<Board> played = new java.util.HashSet<Board>();
        // The condition also drives the match. On each poll in state 1 or 2 it sets elapsedMs past
        // the limit, and it adds whichever board is current to the set. It holds once four
        // different boards have been current and play is back in state 1.
        GameDriver.waitFor("every seat's turn", 120, () -> {
            if (GameDriver.screen() == 16 && (GameDriver.match() == 1 || GameDriver.match() == 2)) {
                GameDriver.set("elapsedMs", 30000L); // the human's turn times out
            }
            played.add(Game.players[Game.currentPlayer]);
            return played.size() == 4 && GameDriver.match() == 1;
        });
        GameDriver.waitFor("each seat's score on its panel", 5, MatchTest::panelsUnderScores);
    }

    @Test
    public void wholeMatchToResults() {
        startQuickGame(1, false, true); // two boards, 20 s turns; the computer plays the human's timed-out turns
        // A one-element array, because the lambda cannot assign a local variable.
        boolean[] duoPanels = {false};
        GameDriver.waitFor("the results (screen 25)", 240, () -> {
            int m = GameDriver.match();
            if (GameDriver.screen() == 16 && (m == 1 || m == 2)) {
                // Panels are sampled only in state 1, before the turn is timed out.
                duoPanels[0] |= m == 1 && panelsUnderScores();
                GameDriver.set("elapsedMs", 30000L); // the turn time runs out
            } else if (GameDriver.screen() == 16 && (m == 7 || m == 5)) {
                // States 7 and 5 are passed with FIRE.
                GameDriver.key(GameDriver.FIRE);
            } else if (GameDriver.screen() == 16 && m == 9) {
                GameDriver.key(GameDriver.DOWN); // the marker follows the answer; the blocked human picks results (0)
                assertEquals("marker on the first answer", 0xF09020, GameDriver.pixel(40, 79));
                GameDriver.key(GameDriver.DOWN);
                assertEquals("marker on the second answer", 0xF09020, GameDriver.pixel(40, 91));
                GameDriver.key(GameDriver.DOWN);
                GameDriver.key(GameDriver.FIRE);
            }
            return GameDriver.screen() == 25;
        });
        assertTrue("a blocked player", GameDriver.sawMatch(7));
        assertTrue("both seats' scores on their panels", duoPanels[0]);
        // Column 7 of each player's breakdown row is compared with that player's totalScore.
        int[][] breakdown = (int[][]) GameDriver.get("scoreBreakdown");
        for (int k = 0; k < Game.players.length; k++) {
            assertTrue("squares " + Game.players[k].totalScore, Game.players[k].totalScore > 0);
            assertEquals("breakdown total of player " + k, Game.players[k].totalScore, breakdown[k][7]);
        }
        GameDriver.key(GameDriver.RIGHT);
        assertEquals("right shows the next player", 1, GameDriver.i("selectedIndex"));
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitScreen(24, 5);
        // On screen 24, players[0] must score at least as much as players[1].
        assertTrue("ranked", Game.players[0].totalScore >= Game.players[1].totalScore);
        // FIRE is sent only after animTimer reaches 31.
        GameDriver.waitFor("the count-up", 10, () -> GameDriver.i("animTimer") >= 31);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.sleep(300);
        GameDriver.key(GameDriver.DOWN); // leave
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitFor("dialog 32", 5, () -> GameDriver.dialogUp() && GameDriver.i("overlayTextId") == 32);
        GameDriver.answer(true);
        // Leaving ends on screen 5 or 7; passLoading then gets past screen 5 when it shows.
        GameDriver.waitFor("leaving", 10, () -> GameDriver.screen() == 5 || GameDriver.screen() == 7);
        GameDriver.passLoading(20);
        GameDriver.waitScreen(7, 10);
    }

    /** Main menu 97, (name and avatar on a first run), setup: mode, colour, turn time, start; the match. */
    private static void startQuickGame(int mode, boolean nextColour, boolean timed) {
        GameDriver.choose(97);
        // A first run shows name entry 32 before setup 30.
        GameDriver.waitFor("name entry or setup", 5, () -> GameDriver.screen() == 32 || GameDriver.screen() == 30);
        // On name entry, FIRE is pressed, then the left soft key opens avatar screen 44, where
        // FIRE accepts; the sleeps space out the keys.
        if (GameDriver.screen() == 32) {
            GameDriver.sleep(300);
            GameDriver.key(GameDriver.FIRE);
            GameDriver.sleep(450);
            GameDriver.key(GameDriver.LSOFT);
            GameDriver.waitScreen(44, 5);
            GameDriver.key(GameDriver.FIRE);
        }
        GameDriver.waitScreen(30, 5);
        select(54);
        // mode RIGHT presses from the first mode, checked against gameMode.
        for (int k = 0; k < mode; k++) {
            GameDriver.key(GameDriver.RIGHT);
        }
        assertEquals(mode, GameDriver.i("gameMode"));
        if (nextColour) {
            select(101);
            GameDriver.key(GameDriver.RIGHT);
        }
        if (timed) {
            // One RIGHT on item 102 must set turnTimeLimit to 20.
            select(102);
            GameDriver.key(GameDriver.RIGHT);
            assertEquals(20, GameDriver.i("turnTimeLimit"));
        }
        GameDriver.choose(100);
        GameDriver.waitScreen(5, 5);
        GameDriver.passLoading(30);
        GameDriver.waitScreen(16, 10);
        // The wait ends when the match leaves state 0 or has shown the tutorial offer (12).
        GameDriver.waitFor("the match past its intro", 10, () -> GameDriver.match() != 0 || GameDriver.sawMatch(12));
        if (GameDriver.match() == 12) { // the tutorial offer: 'no'
            // DOWN is pressed until dialogChoice reads 1, the 'no' answer, at most three times.
            for (int k = 0; k < 3 && GameDriver.i("dialogChoice") != 1; k++) {
                GameDriver.key(GameDriver.DOWN);
            }
            GameDriver.key(GameDriver.FIRE);
        }
    }

    /** The key sequence 1 3 7 9 0 ends a Duo match when the second board holds the first start corner (colour 5). */
    @Test
    public void keySequenceEndsDuoMatchFromTheSecondBoard() {
        startQuickGame(1, true, false);
        GameDriver.waitMatch(1, 30);
        assertTrue(Game.players[1].isHuman(1));
        // These are the codes of the characters '1', '3', '7', '9', '0'.
        GameDriver.keys(49, 51, 55, 57, 48);
        GameDriver.waitFor("the match's end", 10, () -> GameDriver.sawMatch(5));
        assertEquals(80, Game.players[0].totalScore);
        assertEquals(80, Game.players[1].totalScore);
    }

    /** The HUD row's panels reach the right end of each seat's score box, in the seat's dark colour. */
    static boolean panelsUnderScores() {
        // One dark colour per colour index, picked by each board's index.
        int[] dark = {0x102E6C, 0x5C500C, 0x601414, 0x14501C, 0x4C1C58, 0x683810};
        int n = Game.players.length;
        for (int seat = 0; seat < n; seat++) {
            // With two boards, each panel's right end is at x 63 or 127. With more boards, seat 0
            // is at 63 and seat s at 65 + (n − s)·21 − 2; e.g. four boards give 126, 105 and 84
            // for seats 1 to 3.
            int x = n == 2 ? seat * 64 + 63 : seat == 0 ? 63 : 65 + (n - seat) * 21 - 2;
            // Seats count from the current player, so seat 0 is always the board that is to move.
            if (GameDriver.pixel(x, 120) != dark[Game.players[(Game.currentPlayer + seat) % n].index]) {
                return false;
            }
        }
        return true;
    }

    /** White (text) pixels on the screen's rows from y0 to y1. */
    private static int whitePixels(int y0, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = 0; x < 128; x++) {
                n += GameDriver.pixel(x, y) == 0xFFFFFF ? 1 : 0;
            }
        }
        return n;
    }

    private static void select(int id) {
        // At most itemCount + 1 DOWN presses; the assert fails if id is never selected.
        for (int k = 0; k <= GameDriver.i("itemCount") && GameDriver.selectedId() != id; k++) {
            GameDriver.key(GameDriver.DOWN);
        }
        assertEquals(id, GameDriver.selectedId());
    }
}
