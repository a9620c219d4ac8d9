import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameHarness {
    /** Logo, splash screens and intro text, "Enable sound?", title, then the main menu. */
    @Test
    public void startsThroughTheSplashIntoTheMainMenu() throws Exception {
        toMainMenu();
        assertEquals(" 0 19 10 11 12", statesPassed);
        assertEquals(1, GameCanvas.menuCursor);
    }
}
