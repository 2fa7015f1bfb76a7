import org.junit.After;
import org.junit.Before;

/** Each test starts at the main menu of the one running MIDlet, and fails when the game printed an exception. */
public abstract class MidletTest {

    @Before
    public void toMenu() {
        GameDriver.toMainMenu();
    }

    @After
    public void noGameException() {
        GameDriver.assertNoGameException();
    }
}
