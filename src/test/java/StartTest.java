import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameHarness {
    @Test
    public void startsIntoTheMainMenu() throws Exception {
        toMainMenu();
        assertEquals(1, GameCanvas.menuCursor);
    }
}
