import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Settings and progress are written by saveSettings to MicroEmulator's record store,
 * read back by loadSettings as on the next start, and cleared by "reset progress" (options 108).
 */
public class SavedDataTest extends MidletTest {

    @Test
    public void progressIsKeptAndResetClearsIt() {
        GameDriver.choose(89);
        GameDriver.waitScreen(8, 5);
        GameDriver.choose(31);
        GameDriver.waitScreen(10, 5);
        boolean sound = !GameDriver.b("audioEnabled");
        GameDriver.choose(sound ? 36 : 37); // saves
        GameDriver.waitScreen(8, 5);
        // a name entered, mission level 1 passed with world 1 opened, achievement 6 earned
        GameDriver.set("profileName", "QZ");
        GameDriver.call("setCellBit", 0, 1);
        GameDriver.call("setAwardBit", 1);
        GameDriver.call("markWorldNew", 1);
        GameDriver.call("markAchieved", 6);
        GameDriver.call("saveSettings");
        int cells = GameDriver.i("cellBits"), worlds = GameDriver.i("awardBits"), rounds = GameDriver.i("newWorldBits");

        startedAgain(!sound);
        GameDriver.call("loadSettings");
        assertEquals("sound", sound, GameDriver.b("audioEnabled"));
        assertEquals("name", "QZ", GameDriver.get("profileName"));
        assertEquals("mission levels", cells, GameDriver.i("cellBits"));
        assertEquals("worlds", worlds, GameDriver.i("awardBits"));
        assertEquals("world rounds", rounds, GameDriver.i("newWorldBits"));
        assertEquals("achievement 6", 1, ((byte[]) GameDriver.get("achieved"))[6]);

        GameDriver.choose(108);
        GameDriver.answer(true);
        GameDriver.waitFor("reset done", 5, () -> GameDriver.i("cellBits") == 1);
        GameDriver.sleep(1500);
        assertTrue("main loop still running after the reset", GameDriver.i("loopStatus") >= 0);
        startedAgain(!sound);
        GameDriver.call("loadSettings");
        assertEquals("name cleared", "", GameDriver.get("profileName"));
        assertEquals("mission levels cleared", 1, GameDriver.i("cellBits"));
        assertEquals("worlds cleared", 1, GameDriver.i("awardBits"));
        assertEquals("achievement 6 cleared", 0, ((byte[]) GameDriver.get("achieved"))[6]);
        assertEquals("sound kept", sound, GameDriver.b("audioEnabled"));
        GameDriver.toMainMenu(); // leave the main menu for whatever runs next
        assertEquals(7, GameDriver.screen());
    }

    /** Puts the kept fields back to their values at a fresh start, as if the MIDlet started again. */
    private static void startedAgain(boolean otherSound) {
        GameDriver.set("audioEnabled", otherSound);
        GameDriver.set("profileName", "");
        GameDriver.set("cellBits", 1);
        GameDriver.set("awardBits", 1);
        GameDriver.set("newWorldBits", 1);
        GameDriver.set("achieved", new byte[64]);
    }
}
