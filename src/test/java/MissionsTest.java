/*
 * Plays missions from the main menu. Each test sets cellBits and awardBits after reaching the menu
 * to fix the starting progress. openLevelSelect moves through world select and level select to one
 * level. playLevel checks the objective text on the loading screen and in pause, ends the match
 * with the key code, and presses FIRE until mission complete or mission failed shows. The tests
 * then check progress through calls such as isCellClear, isAwardBitClear and
 * computeCompletionPercent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Missions (main menu 98): world select 41, level select 42, the level's match, then mission
 * complete 38 or mission failed 37. Each test starts from a new user's progress (world 0, level 0
 * open) and ends the match with the in-match key code 1,3,7,9 then * (win) or # (loss).
 */
public class MissionsTest extends MidletTest {

    @Before
    @Override
    public void toMenu() {
        // super runs first, so the writes land after the menu is reached and are not undone by the
        // navigation.
        super.toMenu();
        GameDriver.set("cellBits", 1);
        GameDriver.set("awardBits", 1);
    }

    @Test
    public void winUnlocksNextLevelAndPercentageGrows() {
        int percent = (Integer) GameDriver.call("computeCompletionPercent");
        openLevelSelect(0, 0);
        // Going by the assertion messages, isCellClear(0, 1) returning true means level 1 of world
        // 0 is still locked.
        assertTrue("level 1 locked before", (Boolean) GameDriver.call("isCellClear", 0, 1));
        playLevel('*');
        GameDriver.waitScreen(38, 5);
        assertFalse("level 1 open after the win", (Boolean) GameDriver.call("isCellClear", 0, 1));
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitScreen(5, 5);
        GameDriver.passLoading(30);
        GameDriver.waitScreen(42, 10);
        // After the win, level select comes back on the next level, column 1.
        assertEquals("the next level selected", 1, GameDriver.i("column"));
        GameDriver.key(GameDriver.RSOFT);
        GameDriver.waitScreen(41, 5);
        GameDriver.key(GameDriver.RSOFT);
        GameDriver.waitScreen(7, 5);
        // The percentage is read again at the main menu and must now be higher.
        int now = (Integer) GameDriver.call("computeCompletionPercent");
        assertTrue("completion " + percent + "% -> " + now + "%", now > percent);
    }

    @Test
    public void lossOffersRetry() {
        // A wider cellBits value than the default, so level 1 can be selected.
        GameDriver.set("cellBits", 3);
        openLevelSelect(0, 1);
        playLevel('#');
        GameDriver.waitScreen(37, 5);
        assertTrue("level 2 still locked", (Boolean) GameDriver.call("isCellClear", 0, 2));
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitScreen(5, 5);
        GameDriver.passLoading(30);
        GameDriver.waitScreen(42, 10);
        assertEquals("the same level offered again", 1, GameDriver.i("column"));
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitScreen(5, 5);
        // The mission number is cursorRow·5 + column, e.g. world 0, level 1 gives 1.
        assertEquals("retry starts the same mission", 1, GameDriver.i("cursorRow") * 5 + GameDriver.i("column"));
    }

    @Test
    public void lockedWorldsAndLevelsRefused() {
        GameDriver.choose(98);
        GameJobsTest.nameAndAvatarIfAsked(41);
        GameDriver.waitScreen(41, 5);
        // The offset read here is polled until it changes.
        int scroll = GameDriver.i("marqueeOffset");
        GameDriver.waitFor("the world's description scrolling", 3, () -> GameDriver.i("marqueeOffset") != scroll);
        GameDriver.keys(GameDriver.RIGHT, GameDriver.DOWN, GameDriver.LEFT);
        assertEquals("locked worlds are skipped", 0, GameDriver.i("cursorRow"));
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitScreen(42, 5);
        GameDriver.keys(GameDriver.RIGHT, GameDriver.LEFT, GameDriver.RIGHT);
        assertEquals("locked levels are skipped", 0, GameDriver.i("column"));
        GameDriver.key(GameDriver.RSOFT);
        GameDriver.waitScreen(41, 5);
    }

    @Test
    public void lastLevelPassedWithoutWinOpensNextWorld() {
        GameDriver.set("awardBits", 7);
        GameDriver.set("cellBits", 0x7fff);
        openLevelSelect(2, 4);
        playLevel('0'); // 80 points, no win
        GameDriver.waitScreen(38, 5);
        assertFalse("world 3 open", (Boolean) GameDriver.call("isAwardBitClear", 3));
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitScreen(5, 5);
        GameDriver.passLoading(30);
        GameDriver.waitScreen(41, 10);
        assertEquals("the next world selected", 3, GameDriver.i("cursorRow"));
        GameDriver.key(GameDriver.RSOFT);
        GameDriver.waitScreen(7, 5);
    }

    @Test
    public void lastWorldEndsWithStoryCreditsAndThanks() {
        GameDriver.set("awardBits", 0x3f);
        GameDriver.set("cellBits", 0x3fffffff);
        openLevelSelect(5, 4);
        playLevel('*');
        GameDriver.waitScreen(38, 5);
        GameDriver.key(GameDriver.FIRE);
        // Screen 43 comes before the loading screen, and screen 21 after it.
        GameDriver.waitScreen(43, 10);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitScreen(5, 5);
        GameDriver.passLoading(30);
        GameDriver.waitScreen(21, 10);
        GameDriver.waitFor("the thank-you title 234 after the credits", 120, () -> GameDriver.i("overlayTextId") == 234);
        GameDriver.sleep(300);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitScreen(45, 5);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitScreen(7, 5);
    }

    /** Main menu 98, (name and avatar on a first run), a world, level select on a level. */
    private static void openLevelSelect(int world, int level) {
        GameDriver.choose(98);
        GameJobsTest.nameAndAvatarIfAsked(41);
        GameDriver.waitScreen(41, 5);
        // At most six RIGHT presses for a world and five for a level; the asserts fail if locked
        // entries block the way.
        for (int k = 0; k < 6 && GameDriver.i("cursorRow") != world; k++) {
            GameDriver.key(GameDriver.RIGHT);
        }
        assertEquals(world, GameDriver.i("cursorRow"));
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitScreen(42, 5);
        for (int k = 0; k < 5 && GameDriver.i("column") != level; k++) {
            GameDriver.key(GameDriver.RIGHT);
        }
        assertEquals(level, GameDriver.i("column"));
    }

    /**
     * Plays the selected level: its objective on the loading screen and in pause (18), then ends it
     * with the key code.
     */
    private static void playLevel(int last) {
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitScreen(5, 5);
        // currentText needs a line break that is neither its first character nor its last, so some
        // text must follow it.
        String objective = (String) GameDriver.get("currentText");
        assertTrue("objective on the loading screen: " + objective, objective != null && objective.indexOf('\n') > 0
                && objective.length() > objective.indexOf('\n') + 1);
        GameDriver.passLoading(30);
        GameDriver.waitScreen(16, 10);
        assertTrue(Game.missionMode);
        GameJobsTest.skipTutorialOffer();
        // Mission matches open in state 10, which FIRE ends.
        GameDriver.waitFor("start colour spinner", 10, () -> GameDriver.match() == 10);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitMatch(1, 60);
        GameDriver.key(GameDriver.LSOFT);
        GameDriver.waitScreen(11, 5);
        GameDriver.choose(190);
        GameDriver.waitScreen(18, 5);
        // String id 191 + row·5 + column is looked up, e.g. world 2, level 4 gives 205; the pause
        // text must end with a line break and then that string.
        String level = (String) GameDriver.call("getString", 191 + GameDriver.i("cursorRow") * 5 + GameDriver.i("column"));
        String shown = (String) GameDriver.get("currentText");
        assertTrue("objective in pause: " + shown, shown.endsWith("\n" + level));
        GameDriver.key(GameDriver.RSOFT);
        GameDriver.waitScreen(11, 5);
        // Item 19 leaves pause and goes back to state 1.
        GameDriver.choose(19);
        GameDriver.waitMatch(1, 5);
        GameDriver.keys('1', '3', '7', '9', last);
        // The wait ends when the match leaves screen 16 or reaches state 5.
        GameDriver.waitFor("game over", 10, () -> GameDriver.screen() != 16 || GameDriver.match() == 5);
        // FIRE is pressed on each pass, at most 40 times, until screen 38 or 37 shows.
        for (int k = 0; k < 40 && GameDriver.screen() != 38 && GameDriver.screen() != 37; k++) {
            GameDriver.key(GameDriver.FIRE);
            GameDriver.sleep(200);
        }
    }
}
