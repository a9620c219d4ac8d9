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
    public void runTriggerTogglesAnObjectAndActivatesItWhenOn() throws Exception {
        enter();
        playStage(0);
        GameObject s = find(2), hero = GameObject.hero;
        int health = hero.health, enemies = GameObject.enemyCount;
        GameObject.runTrigger(s.slot);
        assertFalse(s.active);
        moveTo(s, 186, 546);                         // 60 px from the hero, in sight
        frames(8);
        assertEquals(186, s.pos[0] >> 8);
        assertEquals(health, hero.health);
        GameObject.runTrigger(s.slot);
        frames(8);
        assertTrue(s.isTracked());
        assertTrue(s.pos[0] >> 8 < 186);
        assertEquals(enemies, GameObject.enemyCount);
        GameObject area = find(7);
        GameObject.blockerIndex = 0;
        GameObject.runTrigger(area.slot);
        assertFalse(area.active);
        assertEquals(0, GameObject.blockerIndex);
        GameObject.runTrigger(area.slot);
        assertTrue(area.active);
        assertEquals(area.slot, GameObject.blockerIndex);
    }

    @Test
    public void scriptActorsWalkThreePixelsAFrameToTheirTarget() throws Exception {
        enter();
        GameObject walker = new GameObject(0, 66, 500, 1);
        walker.targetX = 96 << 8;                    // 30 east, 40 south: 50 px
        walker.targetY = 540 << 8;
        GameCanvas.scriptActors[2] = walker;
        int moves = 0;
        while (GameCanvas.scriptActors[1] == null) {
            int x = walker.pos[0], y = walker.pos[1];
            frame();
            moves += x != walker.pos[0] || y != walker.pos[1] ? 1 : 0;
        }
        assertEquals(17, moves);                     // 16 steps of 3 px, then the last 2
        assertEquals(96 << 8, walker.pos[0]);
        assertEquals(540 << 8, walker.pos[1]);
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
}
