/*
 * Drives the one running MIDlet with simulated keys through the pause menu, the tutorial, matches
 * with several humans and typed key codes. The inherited MidletTest hooks start each test at the
 * main menu. The methods run in name order, so a later test can rely on state an earlier one left
 * behind. The helpers select, pause and backTo each pair a key press with a wait for the screen it
 * should open. moveToFit reads the current board and piece straight from Game and steers the piece
 * with short presses until it fits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Pause menu, tutorial, several humans and key codes, driven with keys from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchMenusTest extends MidletTest {

    /** Leaves no match running: RulesTest swaps the shared string table for a moment. */
    @AfterClass
    public static void backToMenu() {
        GameDriver.toMainMenu();
    }

    @Test
    public void pause1PiecesHelpSoundRestartQuit() {
        GameJobsTest.startQuickGame();
        GameDriver.waitMatch(1, 30);
        // Each pause entry is chosen by its id, and the test waits for the screen it opens. The
        // right soft key then returns to the pause menu, screen 11, before the next entry.
        pause();
        GameDriver.choose(20); // pieces left
        GameDriver.waitScreen(17, 5);
        backTo(11);
        GameDriver.choose(23); // help
        GameDriver.waitScreen(15, 5);
        // The rules pages open from inside help, so two backTo calls are needed: from screen 14 up
        // to help (15), then up to pause (11).
        GameDriver.choose(234); // rules pages
        GameDriver.waitScreen(14, 5);
        backTo(15);
        backTo(11);
        GameDriver.choose(25); // sound
        GameDriver.waitScreen(13, 5);
        backTo(11);
        // The old array is kept so the restart can be checked to build a new one; the check
        // compares references, so resetting the same array in place would fail it.
        Board[] before = Game.players;
        GameDriver.choose(21); // restart, dialog 34
        GameDriver.answer(true);
        GameDriver.waitScreen(16, 5);
        assertTrue("new boards", Game.players != before);
        // Mode 1 expects two boards and any other mode four, e.g. gameMode 1 gives length 2.
        assertEquals("boards of the chosen mode", Game.gameMode == 1 ? 2 : 4, Game.players.length);
        GameDriver.waitMatch(1, 30);
        // hideNotify is called directly on the object start() returns, not through a key, and must
        // still lead to screen 11 as if pause had been pressed.
        GameDriver.start().hideNotify(); // the device hides the game: it pauses
        GameDriver.waitScreen(11, 5);
        GameDriver.choose(31); // quit, dialog 33
        GameDriver.answer(true);
        // Quitting passes through screen 5, which passLoading gets past, and then reaches screen
        // 7.
        GameDriver.waitScreen(5, 5);
        GameDriver.passLoading(20);
        GameDriver.waitScreen(7, 10);
    }

    @Test
    public void pause2MissionObjectiveAndExitDialog() {
        // A mission match, unlike the quick game, enters state 10 first and reaches state 1 only
        // after the fire key.
        GameJobsTest.startSelectedMission();
        GameDriver.waitMatch(10, 30); // start-colour spinner: fire stops it
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitMatch(1, 30);
        pause();
        GameDriver.choose(190); // objective
        GameDriver.waitScreen(18, 5);
        backTo(11);
        GameDriver.choose(24); // exit, dialog 40; 'no' keeps the game running
        // The answer is sent only once overlayTextId shows 40, so it cannot reach the game before
        // the dialog is up.
        GameDriver.waitFor("exit dialog 40", 5, () -> GameDriver.i("overlayTextId") == 40);
        GameDriver.answer(false);
        // The sleep gives a wrongly taken exit time to leave screen 11 before the screen is
        // checked. A loopStatus below zero fails the test.
        GameDriver.sleep(500);
        assertEquals(11, GameDriver.screen());
        assertTrue("main loop still running", GameDriver.i("loopStatus") >= 0);
    }

    @Test
    public void tutorial1FromHelpEveryStep() {
        GameDriver.set("startingPlayer", 3); // as a four-seat match leaves it when its results rank the human last
        helpTutorial();
        // last only grows through the loop: each pass answers the current step with the key it
        // waits for, then asserts that the step did not go back.
        int last = step();
        // The loop stops at step 17, after 200 passes, or when the game leaves screen 16; the
        // assertions after it tell which case it was.
        for (int k = 0; k < 200 && step() < 17 && GameDriver.screen() == 16; k++) {
            int s = step();
            int gs = GameDriver.match();
            // Keys are sent only in match states 1 and 2; any other state just waits and polls
            // again.
            if (gs != 1 && gs != 2) {
                GameDriver.sleep(300); // the computer's turn
                continue;
            }
            if (s == 8) {
                moveToFit(); // "move the piece where it fits"
            } else {
                // Steps 2 and 6 take RIGHT, 13 takes '0', 14 takes '*', 15 takes '#', and every
                // other step takes FIRE; step 8 is handled by moveToFit above.
                GameDriver.key(s == 2 || s == 6 ? GameDriver.RIGHT : s == 13 ? '0' : s == 14 ? '*' : s == 15 ? '#' : GameDriver.FIRE);
            }
            GameDriver.sleep(300);
            assertTrue("step " + step() + " after " + last, step() >= last);
            last = step();
        }
        assertEquals("tutorial finished", 17, step());
        assertFalse(GameDriver.b("tutorialActive"));
        // A finished tutorial goes through the loading screen 5 rather than straight to a menu.
        GameDriver.waitScreen(5, 5);
        GameDriver.passLoading(20);
        GameDriver.waitScreen(19, 10); // back in the help menu
    }

    @Test
    public void tutorial2OfferAndPauseHelpQuitRestoreSettings() {
        GameDriver.set("tutorialSeen", false); // a first game
        GameDriver.choose(97);
        GameJobsTest.nameAndAvatarIfAsked(30);
        GameDriver.waitScreen(30, 5);
        // Difficulty, mode and turn time are read after this change and must come back unchanged
        // after each quitTutorial. The tutorial itself is checked below to run at difficulty 0.
        select(47); // difficulty
        GameDriver.key(GameDriver.RIGHT);
        int difficulty = GameDriver.i("difficulty");
        int mode = Game.gameMode;
        int time = GameDriver.i("turnTimeLimit");
        GameDriver.choose(100);
        GameDriver.waitScreen(5, 5);
        GameDriver.passLoading(30);
        GameDriver.waitMatch(12, 10); // "play the tutorial?": yes
        // Choice 0 is yes: UP is pressed until dialogChoice reads 0, at most three times, before
        // FIRE.
        for (int k = 0; k < 3 && GameDriver.i("dialogChoice") != 0; k++) {
            GameDriver.key(GameDriver.UP);
        }
        GameDriver.key(GameDriver.FIRE);
        // tutorialActive alone is not enough; the wait also needs the offer's state 12 to be gone.
        GameDriver.waitFor("tutorial running", 5, () -> GameDriver.b("tutorialActive") && GameDriver.match() != 12);
        quitTutorial(difficulty, mode, time);
        GameDriver.waitMatch(12, 10); // quitting does not mark the tutorial seen: offered again
        GameJobsTest.skipTutorialOffer();
        GameDriver.waitMatch(1, 30);
        pause();
        GameDriver.choose(23);
        GameDriver.waitScreen(15, 5);
        GameDriver.choose(233); // tutorial, dialog 232
        GameDriver.answer(true);
        GameDriver.waitFor("tutorial running", 10, () -> GameDriver.b("tutorialActive") && GameDriver.screen() == 16);
        assertEquals(0, GameDriver.i("difficulty"));
        quitTutorial(difficulty, mode, time);
    }

    @Test
    public void tutorial3FromHelpQuitBackToHelp() {
        helpTutorial();
        quitTutorial(GameDriver.i("savedDifficulty"), GameDriver.i("savedGameMode"), GameDriver.i("savedTurnTimeLimit")); // the saved settings: four seats (tutorial2's match)
        GameDriver.waitScreen(5, 5);
        GameDriver.passLoading(20);
        GameDriver.waitScreen(19, 10);
    }

    @Test
    public void humans1SeatsNamesAndYourTurn() {
        // Item 99 leads to the setup screen 30, where the number of humans is set.
        GameDriver.choose(99);
        GameJobsTest.nameAndAvatarIfAsked(30);
        GameDriver.waitScreen(30, 5);
        select(72); // number of humans
        int humans = Game.humanPlayers;
        GameDriver.key(GameDriver.RIGHT);
        // One RIGHT must change humanPlayers and keep it from 2 to 4. The loop below then presses
        // until it reads 2, and ends only if the value comes round to 2.
        assertTrue("humans " + Game.humanPlayers, Game.humanPlayers >= 2 && Game.humanPlayers <= 4 && Game.humanPlayers != humans);
        while (Game.humanPlayers != 2) {
            GameDriver.key(GameDriver.RIGHT);
        }
        // Item 4 opens the seat screen 31.
        GameDriver.choose(4);
        GameDriver.waitScreen(31, 5);
        select(61); // seat 1 was human: make it computer, refused at two humans
        GameDriver.key(GameDriver.LEFT);
        assertEquals("at least two humans", 2, Game.humanPlayers);
        // Item 61 is seat 0 and item 64 is seat 1; seat 0 is taken when computerSeats[0] is 0.
        int seat = Game.computerSeats[0] == 0 ? 0 : 1;
        select(seat == 0 ? 61 : 64);
        GameDriver.key(GameDriver.LSOFT); // name and avatar for the seat
        GameDriver.waitScreen(32, 5);
        // The left soft key on screen 32 opens avatar screen 44, and FIRE there returns to the
        // seats.
        GameDriver.key(GameDriver.LSOFT);
        GameDriver.waitScreen(44, 5);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitScreen(31, 5);
        GameDriver.choose(100);
        GameDriver.waitScreen(5, 5);
        GameDriver.passLoading(30);
        GameDriver.waitScreen(16, 10);
        GameJobsTest.skipTutorialOffer();
        // Each of the two turns passes 'your turn' (8). FIRE leads to state 1 and FIRE again to
        // state 2, where the piece is moved to a fitting spot and placed.
        for (int turn = 0; turn < 2; turn++) {
            GameDriver.waitMatch(8, 40); // "your turn"
            GameDriver.key(GameDriver.FIRE);
            GameDriver.waitMatch(1, 5);
            GameDriver.key(GameDriver.FIRE);
            GameDriver.waitMatch(2, 5);
            moveToFit();
            GameDriver.key(GameDriver.FIRE);
            GameDriver.waitFor("the piece placed", 5, () -> GameDriver.match() != 2);
        }
    }

    @Test
    public void keyCodes1MenuAndMatch() {
        // This key sequence, typed at the main menu, sets comboUnlocked and shows message 115. The
        // check compares lastMessage with string table entry 115.
        GameDriver.keys('2', '8', '7', '8', '3', '3');
        GameDriver.waitFor("message 115", 5, () -> GameDriver.b("comboUnlocked") && GameDriver.b("overlayShown"));
        assertEquals(GameDriver.call("getString", 115), GameDriver.get("lastMessage"));
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitFor("message closed", 5, () -> !GameDriver.b("overlayShown"));
        // A second sequence, typed after the first message is closed, shows message 116.
        GameDriver.keys('6', '2', '4', '4', '2');
        GameDriver.waitFor("message 116", 5, () -> GameDriver.b("overlayShown"));
        assertEquals(GameDriver.call("getString", 116), GameDriver.get("lastMessage"));
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitFor("message closed", 5, () -> !GameDriver.b("overlayShown"));
        // comboUnlocked is cleared so that later tests start without it.
        GameDriver.set("comboUnlocked", false);
        GameJobsTest.startQuickGame();
        GameDriver.waitMatch(1, 30);
        GameDriver.keys('1', '3', '7', '9', '*'); // win
        GameDriver.waitFor("game over", 5, () -> GameDriver.sawMatch(5));
        assertTrue(GameDriver.b("hasWinner"));
    }

    // ---- helpers ----

    /** Moves the list selection to item id without choosing it. */
    private static void select(int id) {
        // At most itemCount + 1 DOWN presses, enough to pass every item once; the assert fails if
        // id is never selected.
        for (int k = 0; k <= GameDriver.i("itemCount") && GameDriver.selectedId() != id; k++) {
            GameDriver.key(GameDriver.DOWN);
        }
        assertEquals("selected item", id, GameDriver.selectedId());
    }

    /** Help, Tutorial: the tutorial's match. */
    private static void helpTutorial() {
        // Main menu item 91 opens help screen 19, and its item 103 loads the tutorial match.
        GameDriver.choose(91);
        GameDriver.waitScreen(19, 5);
        GameDriver.choose(103);
        GameDriver.waitScreen(5, 5);
        GameDriver.passLoading(30);
        GameDriver.waitScreen(16, 10);
    }

    /**
     * Reads the tutorial's progress; the tutorial test treats step 17 as the end.
     */
    private static int step() {
        return GameDriver.i("tutorialStep");
    }

    /**
     * In a match, the left soft key opens the pause menu, screen 11.
     */
    private static void pause() {
        GameDriver.key(GameDriver.LSOFT);
        GameDriver.waitScreen(11, 5);
    }

    /**
     * The right soft key backs out one screen; state is the screen expected after it.
     */
    private static void backTo(int state) {
        GameDriver.key(GameDriver.RSOFT);
        GameDriver.waitScreen(state, 5);
    }

    /** Right soft key, dialog 221 'yes': the tutorial ends and the match settings come back. */
    private static void quitTutorial(int difficulty, int mode, int time) {
        GameDriver.sleep(300);
        GameDriver.key(GameDriver.RSOFT);
        GameDriver.waitFor("dialog 221", 5, () -> GameDriver.i("overlayTextId") == 221);
        GameDriver.answer(true);
        GameDriver.waitFor("tutorial left", 5, () -> !GameDriver.b("tutorialActive"));
        // The three arguments are the settings seen before the tutorial started, and each must be
        // given back.
        assertEquals("difficulty", difficulty, GameDriver.i("difficulty"));
        assertEquals("mode", mode, Game.gameMode);
        assertEquals("turn time", time, GameDriver.i("turnTimeLimit"));
    }

    /** Moves the piece being placed, one square per tap, to the nearest spot where it fits. */
    private static void moveToFit() {
        // u is re-read field by field in the loops below, so its x and y follow the game as it
        // handles each press.
        Board b = Game.players[Game.currentPlayer];
        Unit u = b.getSelectedUnit();
        for (int round = 0; round < 3 && !u.fits(b.grid); round++) { // a move can shift the anchor cell
            int tx = u.x, ty = u.y, best = 1000;
            // Searches cells -4 to 23 on both axes for the spot nearest by Manhattan distance
            // where canStandAt accepts the piece in its current direction and frame. For example,
            // from (5,5) a spot at (3,6) is 3 away. Ties keep the first one found, lowest x and
            // then lowest y. If no spot is found, tx and ty stay at the piece, and no key is
            // pressed.
            for (int x = -4; x < 24; x++) {
                for (int y = -4; y < 24; y++) {
                    int d = Math.abs(x - u.x) + Math.abs(y - u.y);
                    if (d < best && u.canStandAt(x, y, u.direction, u.frame, b.grid)) {
                        best = d;
                        tx = x;
                        ty = y;
                    }
                }
            }
            for (int k = 0; k < 200 && (u.x != tx || u.y != ty); k++) { // a press can fall between two frames and be missed
                // Moves along x first, then along y, one square per press.
                int key = u.x < tx ? GameDriver.RIGHT : u.x > tx ? GameDriver.LEFT : u.y < ty ? GameDriver.DOWN : GameDriver.UP;
                GameDriver.start().keyPressed(key); // a short press moves one square
                GameDriver.sleep(40);
                GameDriver.start().keyReleased(key);
                GameDriver.sleep(150);
            }
        }
        assertTrue("piece fits at " + u.x + "," + u.y, u.fits(b.grid));
        GameDriver.sleep(400); // placing reads keys from its sixth frame on
    }
}
