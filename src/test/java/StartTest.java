import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import org.junit.Test;

public class StartTest extends GameHarness {
    /** Logo, splash screens and intro text, "Enable sound?", title, then the main menu. */
    @Test
    public void startsThroughTheSplashIntoTheMainMenu() throws Exception {
        toMainMenu();
        assertEquals(" 0 19 10 11 12", statesPassed);
        assertEquals(1, GameCanvas.menuCursor);
    }

    /** Entries come whole from a stream that gives a few bytes a read; the text id one past the table is empty. */
    @Test
    public void resourcesReadWholeThroughShortReadsAndTextsEndWithTheTable() throws Exception {
        Method open = GameCanvas.class.getDeclaredMethod("openResource", String.class, boolean.class);
        Method read = GameCanvas.class.getDeclaredMethod("readResource", int.class);
        Method text = GameCanvas.class.getDeclaredMethod("getText", int.class);
        open.setAccessible(true);
        read.setAccessible(true);
        text.setAccessible(true);
        open.invoke(null, "/Game_text", false);
        byte[] first = (byte[]) read.invoke(null, 0), second = (byte[]) read.invoke(null, 1);
        open.invoke(null, "/Game_text", false);
        GameCanvas.resourceStream = new FilterInputStream(GameCanvas.resourceStream) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 7));
            }
        };
        assertArrayEquals(first, (byte[]) read.invoke(null, 0));
        assertArrayEquals(second, (byte[]) read.invoke(null, 1));
        assertNotNull(GameCanvas.textData); // table 0, loaded at the start
        assertEquals("", text.invoke(null, GameCanvas.textOffsets.length - 1));
    }
}
