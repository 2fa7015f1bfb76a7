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
        super.noGameException();
        GameDriver.toMainMenu(); // other classes' tests swap the string table, out of a match only
    }

    @Test
    public void humanPlacementOnlyWhereTheRulesAllow() {
        startQuickGame(0, false);
        GameDriver.waitMatch(1, 30);
        Board human = Game.players[Game.currentPlayer];
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitMatch(2, 5);
        GameDriver.sleep(400);
        Unit piece = human.getCurrentCell();
        int dir = piece.direction;
        GameDriver.key(35); // '#' turns the piece
        assertNotEquals("# turns the piece", dir, piece.direction);
        for (int k = 0; k < 10 && piece.fits(human.grid); k++) {
            GameDriver.key(GameDriver.UP);
        }
        assertFalse("moved off the start corner", piece.fits(human.grid));
        GameDriver.key(GameDriver.FIRE);
        GameDriver.sleep(300);
        assertEquals("placement refused", 2, GameDriver.match());
        assertEquals(0, human.clearedCount);
        for (int k = 0; k < 40 && !piece.fits(human.grid); k++) {
            GameDriver.key(k % 4 == 3 ? 42 : k % 2 == 0 ? GameDriver.DOWN : GameDriver.LEFT); // * turns too
        }
        assertTrue("back on the start corner", piece.fits(human.grid));
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitFor("the piece placed", 5, () -> human.clearedCount == 1);
        assertEquals(piece.pointCount, human.lineCount);
        GameDriver.waitFor("the HUD redrawn (boardDirty read and cleared)", 5, () -> !GameDriver.b("boardDirty"));
    }

    @Test
    public void wholeMatchToResults() {
        startQuickGame(1, true); // two boards, 20 s turns; the computer plays the human's timed-out turns
        GameDriver.waitFor("the results (screen 25)", 240, () -> {
            int m = GameDriver.match();
            if (GameDriver.screen() == 16 && (m == 1 || m == 2)) {
                GameDriver.set("elapsedMs", 30000L); // the turn time runs out
            } else if (GameDriver.screen() == 16 && (m == 7 || m == 5)) {
                GameDriver.key(GameDriver.FIRE);
            } else if (GameDriver.screen() == 16 && m == 9) {
                GameDriver.key(GameDriver.DOWN); // the blocked human picks results (choice 0)
                GameDriver.key(GameDriver.FIRE);
            }
            return GameDriver.screen() == 25;
        });
        assertTrue("a blocked player", GameDriver.sawMatch(7));
        int[][] breakdown = (int[][]) GameDriver.get("levelGrid");
        for (int k = 0; k < Game.players.length; k++) {
            assertTrue("squares " + Game.players[k].lineCount, Game.players[k].lineCount > 0);
            assertEquals("breakdown total of player " + k, Game.players[k].lineCount, breakdown[k][7]);
        }
        GameDriver.key(GameDriver.RIGHT);
        assertEquals("right shows the next player", 1, GameDriver.i("selectedIndex"));
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitScreen(24, 5);
        assertTrue("ranked", Game.players[0].lineCount >= Game.players[1].lineCount);
        GameDriver.waitFor("the count-up", 10, () -> GameDriver.i("animTimer") >= 31);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.sleep(300);
        GameDriver.key(GameDriver.DOWN); // leave
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitFor("dialog 32", 5, () -> GameDriver.dialogUp() && GameDriver.i("moveUsed") == 32);
        GameDriver.answer(true);
        GameDriver.waitFor("leaving", 10, () -> GameDriver.screen() == 5 || GameDriver.screen() == 7);
        GameDriver.passLoading(20);
        GameDriver.waitScreen(7, 10);
    }

    /** Main menu 97, (name and avatar on a first run), setup: mode, turn time, start; the match. */
    private static void startQuickGame(int mode, boolean timed) {
        GameDriver.choose(97);
        GameDriver.waitFor("name entry or setup", 5, () -> GameDriver.screen() == 32 || GameDriver.screen() == 30);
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
        for (int k = 0; k < mode; k++) {
            GameDriver.key(GameDriver.RIGHT);
        }
        assertEquals(mode, GameDriver.i("gameMode"));
        if (timed) {
            select(102);
            GameDriver.key(GameDriver.RIGHT);
            assertEquals(20, GameDriver.i("scrollOffset"));
        }
        GameDriver.choose(100);
        GameDriver.waitScreen(5, 5);
        GameDriver.passLoading(30);
        GameDriver.waitScreen(16, 10);
        GameDriver.waitFor("the match past its intro", 10, () -> GameDriver.match() != 0 || GameDriver.sawMatch(12));
        if (GameDriver.match() == 12) { // the tutorial offer: 'no'
            for (int k = 0; k < 3 && GameDriver.i("dialogChoice") != 1; k++) {
                GameDriver.key(GameDriver.DOWN);
            }
            GameDriver.key(GameDriver.FIRE);
        }
    }

    private static void select(int id) {
        for (int k = 0; k <= GameDriver.i("itemCount") && GameDriver.selectedId() != id; k++) {
            GameDriver.key(GameDriver.DOWN);
        }
        assertEquals(id, GameDriver.selectedId());
    }
}
