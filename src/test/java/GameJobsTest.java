/*
 * Drives the one running MIDlet through GameDriver, pressing keys and reading Game's private
 * statics to check which screens (screenState) and match states (gameState) each job reaches. The
 * helpers at the bottom chain menu choices, first-run name and avatar entry, loading and the
 * tutorial offer into whole paths that the jobs reuse. Name-ascending order fixes the run order,
 * so job11 runs before job12 whatever their order in the source. All tests share one game process,
 * so changes a job makes, such as the sound setting or the profile name, are still there for the
 * jobs after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One short test per job, driven with keys on the running MIDlet. The MIDlet is started once per
 * JVM; every test starts from the main menu (screenState 7). States and item ids as in Game.java.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest extends MidletTest {

    @Test
    public void job01StartReachesMainMenu() {
        // toMainMenu booted through logo 2, loading 5, (copyright 3,) title 4 with its sound question
        java.util.List<String> path = GameDriver.bootSeen;
        // at is not reset between wanted screens, so each search starts where the previous one
        // matched; the test proves order as well as presence, e.g. 2, 5, 4, 7 passes but a path
        // with 4 before 5 runs at off the end.
        int at = 0;
        for (int want : new int[]{2, 5, 4, 7}) {
            while (at < path.size() && !path.get(at).startsWith(want + "/")) {
                at++;
            }
            assertTrue("screen " + want + " in order in the boot path " + path, at < path.size());
        }
        assertEquals(7, GameDriver.screen());
        assertTrue("title asked the sound question (dialog 30)", GameDriver.bootSoundQuestion);
        assertTrue("the copyright screen showed its first text", GameDriver.bootCopyrightFirst);
        // Uses the output saved at boot, because later marks reset the live log.
        GameDriver.assertNoGameException(GameDriver.bootOutput);
        // 97 is the item startQuickGame chooses, so the menu must offer it.
        assertTrue("main menu items " + GameDriver.items(), GameDriver.items().contains(97));
    }

    @Test
    public void job02AgainstTheComputerPlacesAPiece() {
        startQuickGame();
        GameDriver.waitMatch(1, 30); // human picks a piece
        // Keeps the Board itself, so the check below still follows this player after currentPlayer
        // moves on.
        Board human = Game.players[Game.currentPlayer];
        int squares = human.totalScore;
        // FIRE in gameState 1 takes the piece, moving the match to gameState 2.
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitMatch(2, 5); // move and place it
        GameDriver.sleep(300);
        GameDriver.key(GameDriver.FIRE);
        // Needs both the recorder to have seen gameState 4 and a higher score, since state 4 may
        // be over before this wait polls.
        GameDriver.waitFor("the piece placed (gameState 4) and its squares counted", 5,
                () -> GameDriver.sawMatch(4) && human.totalScore > squares);
    }

    @Test
    public void job03SeveralHumans() {
        GameDriver.choose(99);
        nameAndAvatarIfAsked(30);
        GameDriver.waitScreen(30, 5);
        assertTrue("setup items " + GameDriver.items(), GameDriver.items().contains(72));
        // Item 4 on setup 30 opens screen 31, where item 100 starts the match as in the quick
        // game.
        GameDriver.choose(4);
        GameDriver.waitScreen(31, 5);
        GameDriver.choose(100);
        GameDriver.waitScreen(5, 5);
        GameDriver.passLoading(30);
        GameDriver.waitScreen(16, 10);
        skipTutorialOffer();
        // sawMatch covers a state 8 that the recorder caught but that has already passed.
        GameDriver.waitFor("a human turn (gameState 8 or 1)", 30, () -> GameDriver.sawMatch(8) || GameDriver.match() == 1);
        int humans = 0;
        // Counts the players whose isHuman is true under the current gameMode.
        for (Board p : Game.players) {
            if (p.isHuman(Game.gameMode)) {
                humans++;
            }
        }
        assertTrue("humans " + humans, humans >= 2);
    }

    @Test
    public void job04Missions() {
        startSelectedMission();
        // States 0 and 12 come before play: the intro and the tutorial offer that
        // skipTutorialOffer handles.
        GameDriver.waitFor("the mission match under way", 30, () -> GameDriver.match() != 0 && GameDriver.match() != 12);
        assertTrue(Game.missionMode);
    }

    @Test
    public void job05OptionsSoundIsSaved() {
        GameDriver.choose(89);
        GameDriver.waitScreen(8, 5);
        GameDriver.choose(31);
        GameDriver.waitScreen(10, 5);
        boolean was = GameDriver.b("audioEnabled");
        // The sound screen preselects the item for the current setting: 36 when sound is on, 37
        // when off.
        assertEquals("preselected item", was ? 36 : 37, GameDriver.selectedId());
        GameDriver.choose(was ? 37 : 36);
        GameDriver.waitScreen(8, 5);
        assertEquals(!was, GameDriver.b("audioEnabled"));
        // Puts the old value back only in memory; if loadSettings then reads the new value again,
        // the change reached the record store.
        GameDriver.set("audioEnabled", was);
        GameDriver.call("loadSettings");
        assertEquals("sound read back from the record", !was, GameDriver.b("audioEnabled"));
    }

    @Test
    public void job06HelpRulesPages() {
        GameDriver.choose(91);
        GameDriver.waitScreen(19, 5);
        GameDriver.choose(104);
        GameDriver.waitScreen(20, 5);
        // Each key() takes about 240 ms, long enough for the game's 62 ms frame loop to read the
        // press once.
        assertTrue("pages " + GameDriver.i("totalPages"), GameDriver.i("totalPages") > 1);
        assertEquals(0, GameDriver.i("helpPage"));
        GameDriver.key(GameDriver.RIGHT);
        assertEquals(1, GameDriver.i("helpPage"));
        GameDriver.key(GameDriver.LEFT);
        assertEquals(0, GameDriver.i("helpPage"));
        GameDriver.key(GameDriver.RSOFT);
        GameDriver.waitScreen(19, 5);
    }

    @Test
    public void job07Achievements() {
        GameDriver.choose(89);
        GameDriver.waitScreen(8, 5);
        GameDriver.choose(90);
        GameDriver.waitScreen(33, 5);
        GameDriver.key(GameDriver.RIGHT);
        assertEquals("achievement shown", 1, GameDriver.i("selectedSlot"));
        GameDriver.key(GameDriver.RSOFT);
        GameDriver.waitScreen(8, 5);
        GameDriver.key(GameDriver.RSOFT); // Back leaves the options
        GameDriver.waitScreen(7, 5);
    }

    @Test
    public void job08Credits() {
        GameDriver.choose(89);
        GameDriver.waitScreen(8, 5);
        GameDriver.choose(93);
        GameDriver.waitScreen(21, 5);
        assertTrue("the descriptor's version", ((String) GameDriver.get("currentText")).startsWith("Version 1.0.0\n"));
        // The speed is read while a key is held, so these steps call keyPressed and keyReleased
        // directly instead of key(), which would release it at once; 250 ms spans several frames.
        assertEquals("scroll speed", 2, GameDriver.i("animTimer"));
        Game g = GameDriver.start();
        g.keyPressed(GameDriver.UP);
        GameDriver.sleep(250);
        assertEquals("up scrolls faster", 3, GameDriver.i("animTimer"));
        g.keyReleased(GameDriver.UP);
        g.keyPressed(GameDriver.DOWN);
        GameDriver.sleep(250);
        assertEquals("down scrolls slower", 1, GameDriver.i("animTimer"));
        g.keyReleased(GameDriver.DOWN);
        GameDriver.sleep(250);
        GameDriver.key(GameDriver.RSOFT);
        GameDriver.waitScreen(8, 5);
    }

    @Test
    public void job09NameEntry() {
        GameDriver.choose(89);
        GameDriver.waitScreen(8, 5);
        GameDriver.choose(96);
        GameDriver.waitScreen(32, 5);
        // Index 48 is the delete key; at most six deletes clear a name of up to six characters.
        pickChar(48); // delete
        for (int k = 0; k < 6 && !"".equals(GameDriver.get("nameInput")); k++) {
            nameKey(GameDriver.FIRE);
        }
        assertEquals("", GameDriver.get("nameInput"));
        int emptyCursor = nameCursorX();
        pickChar(1); // "B"
        // Seven presses against a six-character limit show that the seventh is dropped.
        for (int k = 0; k < 7; k++) {
            nameKey(GameDriver.FIRE);
        }
        assertEquals("at most 6 characters", "BBBBBB", GameDriver.get("nameInput"));
        int sixCursor = nameCursorX();
        assertTrue("the cursor follows the letters: " + emptyCursor + " -> " + sixCursor, sixCursor > emptyCursor);
        pickChar(48); // delete
        // Four deletes from "BBBBBB" leave "BB".
        for (int k = 0; k < 4; k++) {
            nameKey(GameDriver.FIRE);
        }
        assertEquals("BB", GameDriver.get("nameInput"));
        int twoCursor = nameCursorX();
        assertTrue("the cursor goes back with delete: " + sixCursor + " -> " + twoCursor, twoCursor < sixCursor && twoCursor > emptyCursor);
        GameDriver.key(GameDriver.LSOFT);
        GameDriver.waitScreen(44, 5);
        assertEquals("BB", GameDriver.get("profileName"));
        // If avatar 3 is locked, the third RIGHT does not land on it and the selection stays at 2.
        boolean locked3 = ((byte[]) GameDriver.get("avatarUnlocked"))[3] == 0;
        GameDriver.keys(GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.RIGHT);
        assertEquals("avatar 3 locked", locked3 ? 2 : 3, GameDriver.i("selectedSlot"));
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitScreen(8, 5);
        // Clears the name in memory only, so the read below proves it was stored.
        GameDriver.set("profileName", "");
        GameDriver.call("loadSettings");
        assertEquals("name read back from the record", "BB", GameDriver.get("profileName"));
    }

    @Test
    public void job10PauseAndResume() {
        startQuickGame();
        GameDriver.waitMatch(1, 30);
        GameDriver.key(GameDriver.LSOFT);
        GameDriver.waitScreen(11, 5);
        // Item 19 heads the pause list; choosing it resumes the match in gameState 1.
        assertEquals("first pause item", 19, GameDriver.items().get(0).intValue());
        GameDriver.choose(19);
        GameDriver.waitScreen(16, 5);
        assertEquals(1, GameDriver.match());
        GameDriver.waitFor("the scores on their panels again", 5, MatchTest::panelsUnderScores);
        // Counted after the resume, then compared after a trip to the board view (gameState 6) and
        // back, so the tray must be fully redrawn.
        int tray = trayPixels();
        GameDriver.key(GameDriver.RSOFT); // the board view, and back
        GameDriver.waitMatch(6, 5);
        GameDriver.key(GameDriver.RSOFT);
        GameDriver.waitMatch(1, 5);
        GameDriver.waitFor("the whole piece tray again (" + tray + " px)", 5, () -> trayPixels() == tray);
    }

    /** Pixels of the piece tray's row that differ from its panel. */
    private static int trayPixels() {
        // Scans row 129 across 128 columns, taking the pixel at x 1 as the panel color; every
        // pixel that differs counts as tray.
        int n = 0;
        for (int x = 0; x < 128; x++) {
            n += GameDriver.pixel(x, 129) != GameDriver.pixel(1, 129) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void job12PromotionScreens() {
        // Item 85 opens screen 45, which FIRE closes; item 233 opens screen 46, which the right
        // soft key closes.
        GameDriver.choose(85);
        GameDriver.waitScreen(45, 5);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitScreen(7, 5);
        GameDriver.choose(233);
        GameDriver.waitScreen(46, 5);
        GameDriver.key(GameDriver.RSOFT);
        GameDriver.waitScreen(7, 5);
    }

    @Test
    public void job11ExitDialogNo() {
        // On the main menu the right soft key raises exit dialog 41; answering with the second
        // option must keep the menu and the main loop.
        GameDriver.key(GameDriver.RSOFT);
        GameDriver.waitFor("exit dialog 41", 5, () -> GameDriver.dialogUp() && GameDriver.i("overlayTextId") == 41);
        GameDriver.answer(false);
        GameDriver.sleep(500);
        assertEquals(7, GameDriver.screen());
        assertTrue("main loop still running", GameDriver.i("loopStatus") >= 0);
    }

    // ---- paths shared by the jobs ----

    /** Main menu 97, (name and avatar on a first run), setup 30, start 100, loading, match 16. */
    /** Missions from the main menu: the selected world and level, through loading into the match. */
    static void startSelectedMission() {
        GameDriver.choose(98);
        // Missions go on to screen 41 rather than setup 30 once any name entry is done.
        nameAndAvatarIfAsked(41);
        GameDriver.waitScreen(41, 5);
        // FIRE accepts the selected world on 41, then the selected level on 42.
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitScreen(42, 5);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitScreen(5, 5);
        GameDriver.passLoading(30);
        GameDriver.waitScreen(16, 10);
        skipTutorialOffer();
    }

    static void startQuickGame() {
        GameDriver.choose(97);
        nameAndAvatarIfAsked(30);
        GameDriver.waitScreen(30, 5);
        GameDriver.choose(100);
        GameDriver.waitScreen(5, 5);
        // During loading, labels holds the tips; each must be over 40 characters and one of them
        // on screen, not text left from the setup lists.
        java.util.List<String> tips = java.util.Arrays.asList((String[]) GameDriver.get("labels"));
        for (String tip : tips) {
            assertTrue("a tip, not a setup value: " + tip, tip.length() > 40);
        }
        assertTrue("loading shows a tip: " + GameDriver.get("currentText"), tips.contains(GameDriver.get("currentText")));
        GameDriver.passLoading(30);
        GameDriver.waitScreen(16, 10);
        skipTutorialOffer();
    }

    /** First run: name entry 32 (type "A", confirm with the left soft key), then avatar 44. */
    static void nameAndAvatarIfAsked(int next) {
        GameDriver.waitFor("name entry or screen " + next, 5, () -> GameDriver.screen() == 32 || GameDriver.screen() == next);
        // Any screen other than 32 means a name is already stored and the game went straight on.
        if (GameDriver.screen() != 32) {
            return;
        }
        GameDriver.sleep(300);
        // Types only when the field is empty, since a stored name lets confirm go through as is.
        if ("".equals(GameDriver.get("nameInput"))) {
            pickChar(0);
            nameKey(GameDriver.FIRE);
        }
        GameDriver.key(GameDriver.LSOFT);
        GameDriver.waitScreen(44, 5);
        // FIRE takes the preselected avatar and leaves for the next screen.
        GameDriver.key(GameDriver.FIRE);
    }

    /** The first-game offer of the tutorial (gameState 12): choose 'no' (dialogChoice 1). */
    static void skipTutorialOffer() {
        // The recorder's sawMatch(12) matters when the offer came and went between polls.
        GameDriver.waitFor("the match past its intro", 10, () -> GameDriver.match() != 0 || GameDriver.sawMatch(12));
        if (GameDriver.match() != 12) {
            return;
        }
        // At most three DOWN presses move dialogChoice to 1, the 'no' option.
        for (int k = 0; k < 3 && GameDriver.i("dialogChoice") != 1; k++) {
            GameDriver.key(GameDriver.DOWN);
        }
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitFor("tutorial offer closed", 5, () -> GameDriver.match() != 12);
    }

    /** Moves the name-entry cursor right to character index ch (0..48). */
    private static void pickChar(int ch) {
        // 49 presses are enough to reach any of the 49 indices from any start; otherwise the
        // assert below fails with the index reached.
        for (int k = 0; k < 49 && GameDriver.i("nameKeyIndex") != ch; k++) {
            GameDriver.key(GameDriver.RIGHT);
        }
        assertEquals(ch, GameDriver.i("nameKeyIndex"));
    }

    /** x of the blinking cursor under the name (a black line on row 39). */
    private static int nameCursorX() {
        // Polls for up to 2 s (40 × 50 ms) because the cursor blinks; the first black pixel on row
        // 39 is its left end.
        for (int k = 0; k < 40; k++) {
            for (int x = 0; x < 128; x++) {
                if (GameDriver.pixel(x, 39) == 0) {
                    return x;
                }
            }
            GameDriver.sleep(50);
        }
        throw new AssertionError("no cursor under the name; " + GameDriver.where());
    }

    /** A name-entry key acts six frames after it is released. */
    private static void nameKey(int code) {
        GameDriver.key(code);
        // key() waits 120 ms after release; the extra 450 ms covers six 62 ms frames (372 ms) with
        // room to spare.
        GameDriver.sleep(450);
    }
}
