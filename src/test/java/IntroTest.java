import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The stage 1 intro script and its hooks. The intro test runs first: it enters the stage. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IntroTest extends GameHarness {
    /** Stage 1 entered from the main menu, or restarted from the pause menu; its intro has just begun. */
    static void enter() throws Exception {
        if (GameCanvas.gameState == 3) {
            press(SOFT_RIGHT);
            press(DOWN);
            press(FIRE);
            press(SOFT_LEFT);
        } else {
            toMainMenu();
            menuSelect(1);
            press(SOFT_LEFT);
            untilState(3, 200);
        }
        assertTrue(GameCanvas.scriptActive);
    }

    static final String ALLY = "3c9a40 4aac4e 32883a 64cc68";

    /** Plays the intro with the right key held all along. */
    static void watchIntro() {
        GameObject hero = GameObject.hero;
        int x = hero.pos[0], top = 999;
        boolean bars = false, spoke = false, ally = false, shown = false;
        for (int i = 0; i < 400 && GameCanvas.scriptActive; i++) {
            canvas.keyPressed(RIGHT);
            frame();
            GameObject[] actors = GameCanvas.scriptActors;
            if (GameObject.viewMode == 3) {
                bars = true;
                assertEquals(x, hero.pos[0]);        // the hero's keys do nothing
                assertEquals(0, pixel(88, 10));
                assertFalse(GameObject.showTargetLine);
            } else if (bars && actors != null) {
                assertNull(actors[1]);               // gone when the bars go
            }
            top = Math.min(top, GameCanvas.cameraY);
            spoke |= GameCanvas.message.startsWith("Scout: The gate is locked.");
            if (actors != null && actors[1] != null && actors[1].kind == 0) {
                ally = true;
                int ay = (actors[1].pos[1] >> 8) - GameCanvas.cameraY;
                if (ay > 20 && ay < 190)
                    shown |= ALLY.contains(String.format("%06x", pixel((actors[1].pos[0] >> 8) - GameCanvas.cameraX, ay)));
            }
        }
        canvas.keyReleased(RIGHT);
        frame();
        assertFalse(GameCanvas.scriptActive);
        assertTrue(bars);
        assertEquals(0, GameObject.viewMode);
        assertTrue(top <= 102 - 20);                 // the camera went to the exit
        assertTrue(spoke);
        assertTrue(ally);
        assertTrue(shown);
        assertTrue(GameObject.showTargetLine);
        int hx = (hero.pos[0] >> 8) - GameCanvas.cameraX, hy = (hero.pos[1] >> 8) - GameCanvas.cameraY;
        assertTrue("camera back on the hero", hy > 0 && hy < 196);
        assertEquals(0x00FF00, pixel(hx, hy - 20));  // the objective line leaves the hero
        assertNotEquals(0, pixel(88, 10));
        x = hero.pos[0];
        hold(RIGHT, 3);
        assertTrue(hero.pos[0] > x);
    }

    @Test
    public void introPlaysOnEnteringTheStageAndAgainOnRestart() throws Exception {
        enter();
        watchIntro();
        enter();
        watchIntro();
    }

    @Test
    public void scriptActorsWalkThreePixelsAFrameToTheirTarget() throws Exception {
        enter();
        while (GameCanvas.scriptActors[1] == null)
            frame();
        GameObject ally = GameCanvas.scriptActors[1];   // told to walk from x 66 to 114
        int[] xs = new int[18];
        for (int i = 0; i < 18; i++) {
            xs[i] = ally.pos[0] >> 8;
            frame();
        }
        int[] expect = new int[18];
        for (int i = 0; i < 18; i++)
            expect[i] = Math.min(66 + 3 * i, 114);
        assertEquals(Arrays.toString(expect), Arrays.toString(xs));
    }

    /** The finish-stage cheat while the intro holds the keys: the results and then the main menu answer every key. */
    @Test
    public void whenPlayEndsDuringTheIntroEveryKeyAnswersAgain() throws Exception {
        enter();
        type("0190");
        results();
        press(FIRE);                                 // Next: stage 2's briefing
        assertEquals(2, GameCanvas.gameState);
        untilState(3, 200);
        assertTrue(GameCanvas.scriptActive);
        type("0190");
        results();
        press(SOFT_RIGHT);
        assertEquals(12, GameCanvas.gameState);
        int cursor = GameCanvas.menuCursor;
        press(DOWN);
        assertEquals(cursor + 1, GameCanvas.menuCursor);
    }
}
