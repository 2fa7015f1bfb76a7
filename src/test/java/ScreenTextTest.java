import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Screens show their words (read through Game.getString from the loaded /EN), and the sequences the game waits on end. */
public class ScreenTextTest extends MidletTest {

    @Test
    public void mainMenuAndExitDialogShowTheirWords() {
        List<String> shown = new ArrayList<String>();
        for (int id : GameDriver.items()) {
            shown.add((String) GameDriver.call("getString", id));
        }
        assertEquals("main menu", "[Missions, Quick game, Multiplayer, More games, Extras, Options, Help]", shown.toString());
        assertEquals("Main menu", GameDriver.call("getString", 83));
        GameDriver.key(GameDriver.RSOFT);
        GameDriver.waitFor("exit dialog 41", 5, () -> GameDriver.dialogUp() && GameDriver.i("overlayTextId") == 41);
        assertEquals("Exit the game?", GameDriver.call("getString", GameDriver.i("overlayTextId")));
        assertEquals("Yes", GameDriver.call("getString", 6));
        assertEquals("No", GameDriver.call("getString", 7));
        GameDriver.answer(false);
    }

    @Test
    public void introCardSequenceEndsAndTheTurnStarts() {
        // gameState 0 waits for animPlayers[6] (the reveal, sequence 2 of spriteSheets[6]) to report done.
        GameJobsTest.startQuickGame();
        GameDriver.waitMatch(1, 30);
        assertTrue("intro card (gameState 0) played: " + GameDriver.seen(), GameDriver.sawMatch(0));
    }
}
