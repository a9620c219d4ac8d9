import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The menus of a fresh profile, then a new game, in one game: the tests run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {
    static final int ITEM = 0xC3C3C3, FOCUS = 0xFF0000, WHITE = 0xFFFFFF;

    /** The pixel at an object's centre. */
    static int at(GameObject obj) {
        return pixel((obj.pos[0] >> 8) - GameCanvas.cameraX, (obj.pos[1] >> 8) - GameCanvas.cameraY);
    }

    @Test
    public void a_continueIsHiddenWithoutASavedStage() throws Exception {
        toMainMenu();
        assertEquals(1, GameCanvas.menuCursor);
        // six rows from y 58, 19 px apart, frames' left edge at x 17: none in a seventh row
        assertEquals(ITEM, pixel(17, 58 + 5 * 19 + 7));
        assertNotEquals(ITEM, pixel(17, 58 + 6 * 19 + 7));
        press(UP);
        assertEquals(6, GameCanvas.menuCursor);
        press(DOWN);
        assertEquals(1, GameCanvas.menuCursor);
    }

    @Test
    public void b_soundItemTogglesItsLabel() {
        assertEquals("Sound: Off", GameCanvas.soundLabel);
        menuSelect(3);
        assertEquals("Sound: On", GameCanvas.soundLabel);
        press(SOFT_LEFT);
        assertEquals("Sound: Off", GameCanvas.soundLabel);
        assertEquals(12, GameCanvas.gameState);
    }

    @Test
    public void c_helpShowsItsTextAndBackReturns() {
        menuSelect(4);
        assertEquals(18, GameCanvas.gameState);
        assertTrue(count(0, 30, 176, 150, WHITE) > 300);
        press(SOFT_RIGHT);
        assertEquals(12, GameCanvas.gameState);
    }

    @Test
    public void d_aboutShowsTheVersionAndTurnsPages() {
        menuSelect(5);
        assertEquals(17, GameCanvas.gameState);
        // the second line of page 1, drawn at y 25 + line step, is "Version 1.0.0" (JAD's MIDlet-Version)
        Sprite font = GameCanvas.textRenderer;
        int h = font.moduleHeight[0] & 0xFF;
        Image ref = Image.createImage(176, h);
        Graphics g = ref.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 176, h);
        font.drawString(g, "Version 1.0.0", 88, 0, 17);
        int[] want = new int[176 * h], got = new int[176 * h];
        ref.getRGB(want, 0, 176, 0, 0, 176, h);
        screen.getRGB(got, 0, 176, 0, 25 + h + 4, 176, h);
        for (int i = 0; i < want.length; i++)
            assertEquals("pixel " + i, want[i] & 0xFFFFFF, got[i] & 0xFFFFFF);

        assertEquals(2, Sprite.pageCount);
        press(LEFT);
        assertEquals(0, Sprite.currentPage);
        press(RIGHT);
        assertEquals(1, Sprite.currentPage);
        press(RIGHT);
        assertEquals(1, Sprite.currentPage);
        press(LEFT);
        assertEquals(0, Sprite.currentPage);
        press(SOFT_RIGHT);
        assertEquals(12, GameCanvas.gameState);
    }

    @Test
    public void e_selectStageListsOnlyUnlockedStages() {
        menuSelect(2);
        assertEquals(7, GameCanvas.gameState);
        // rows from y 60, 23 px apart, frames' left edge at x 13: stage 1 only
        assertEquals(FOCUS, pixel(13, 67));
        assertNotEquals(ITEM, pixel(13, 67 + 23));
        press(DOWN);
        assertEquals(0, GameCanvas.menuCursor);
        press(SOFT_RIGHT);
        assertEquals(12, GameCanvas.gameState);
    }

    @Test
    public void f_newGameGoesThroughDifficultyAndLoadingToPlay() throws Exception {
        menuSelect(1);
        assertEquals(16, GameCanvas.gameState);
        press(DOWN);
        press(DOWN);
        press(SOFT_LEFT);
        assertEquals(2, GameCanvas.gameState);
        assertEquals(0, GameCanvas.stageIndex);
        assertEquals(2, GameCanvas.difficulty);
        frames(3);
        // the progress bar: white frame at 29,210, red fill from 30,211
        assertEquals(WHITE, pixel(29, 210));
        assertEquals(FOCUS, pixel(31, 212));
        playStage(0);
        assertEquals(3, GameCanvas.gameState);
        assertEquals(GameObject.maxHealth[2], GameObject.hero.health);
    }

    @Test
    public void g_playShowsMapHeroPropsMarkersAndHud() throws Exception {
        assertEquals(0x2860D0, at(GameObject.hero));
        assertTrue(count(0, 0, 176, 196, 0x6E7C50) > 1000); // floor
        assertTrue(count(0, 0, 176, 196, 0x4A3A2A) > 100); // walls
        // crates (kind 5, health > 0) and pillars (health -1) well inside the view, checked last
        String props = "", want = "";
        for (int i = 0; i < GameObject.objects.length; i++) {
            GameObject o = GameObject.objects[i];
            if (o != null && o.kind == 5 && Math.abs((o.pos[0] >> 8) - GameCanvas.cameraX - 88) < 80
                    && Math.abs((o.pos[1] >> 8) - GameCanvas.cameraY - 98) < 90) {
                props += Integer.toHexString(at(o)) + " ";
                want += (o.health > 0 ? "8b5a2b" : "888888") + " ";
            }
        }
        // HUD bar 0x586068 below the map, health bar full, grenade and round counters in white
        assertEquals(0x586068, pixel(120, 200));
        assertEquals(0x2DFF00, pixel(22, 203));
        assertEquals(0x2DFF00, pixel(56, 203));
        assertTrue(count(84, 200, 12, 20, WHITE) > 5);
        assertTrue(count(156, 200, 18, 20, WHITE) > 5);

        // the markers lie beyond the locked gate, which keeps the camera off it until it opens
        find(7).active = false;
        GameObject checkpoint = find(3), exit = find(4);
        lookNear(checkpoint);
        assertEquals(0x80C0FF, at(checkpoint));
        lookNear(exit);
        assertEquals(0x30C040, at(exit));
        assertEquals(3, GameCanvas.gameState);
        assertTrue(want.length() > 0);
        assertEquals("colours at the centres of the crates and pillars in view", want, props);
    }

    /** The hero 20 px left of the object, the camera eased onto him. */
    static void lookNear(GameObject obj) {
        moveTo(GameObject.hero, (obj.pos[0] >> 8) - 20, obj.pos[1] >> 8);
        GameCanvas.setCameraMode(3);
        for (int i = 0; i < 100 && GameCanvas.cameraMode == 3; i++)
            frame();
        frame();
    }

    /** The host minimises (pauseApp) and restores (startApp) the window; the test holds the game thread again. */
    static void minimiseAndRestore(MIDletAccess host) throws Exception {
        host.pauseApp();
        host.startApp();
        GameCanvas.paused = true;
        Thread.sleep(200);
    }

    @Test
    public void h_pauseMenuItemsWorkAndMinimisingStandsPlayStill() throws Exception {
        MIDletAccess host = MIDletBridge.getMIDletAccess();
        press(SOFT_RIGHT);
        assertEquals(9, GameCanvas.gameState);
        assertEquals(FOCUS, pixel(28, 41 + 7)); // Resume focused
        pauseItem(2);
        assertTrue(GameCanvas.soundEnabled);
        assertEquals(3, GameCanvas.currentSound); // the click
        pauseItem(3);
        assertEquals(20, GameCanvas.gameState);
        assertEquals("Help", GameCanvas.screenTitle);
        press(SOFT_RIGHT);
        for (int item = 1; item <= 5; item += 4) { // Restart, Quit game: confirm, No
            pauseItem(item);
            assertEquals(21, GameCanvas.gameState);
            press(SOFT_RIGHT);
            assertEquals(9, GameCanvas.gameState);
        }
        pauseItem(0);
        assertEquals(3, GameCanvas.gameState);

        canvas.keyPressed('5');
        frames(4);
        assertTrue(GameObject.aiming);
        GameCanvas.paused = false; // the game thread paces play
        Thread.sleep(300);
        host.pauseApp();
        canvas.keyReleased('5');
        Thread.sleep(300); // a frame under way ends
        long time = GameCanvas.playTime;
        Thread.sleep(500);
        assertEquals(time, GameCanvas.playTime);
        assertFalse(GameObject.aiming || GameObject.crosshairActive);
        assertEquals(-1, GameCanvas.currentSound);
        host.startApp();
        assertEquals(9, GameCanvas.gameState);
        Thread.sleep(300);
        assertFalse("game thread held", GameCanvas.paused);
        minimiseAndRestore(host); // again, in the pause menu
        pauseItem(2);
        assertFalse(GameCanvas.soundEnabled);
        pauseItem(0);
        assertEquals(3, GameCanvas.gameState);
        assertEquals(1, GameObject.hero.itemCounts[1]); // no grenade thrown
        // Main menu, Yes: back to the main menu, which answers after a minimise too
        press(SOFT_RIGHT);
        pauseItem(4);
        press(SOFT_LEFT);
        assertEquals(12, GameCanvas.gameState);
        minimiseAndRestore(host);
        int cursor = GameCanvas.menuCursor;
        press(DOWN);
        assertEquals(cursor + 1, GameCanvas.menuCursor);
    }

    @Test
    public void i_exitAsksAndYesEndsTheMidlet() {
        menuSelect(6);
        assertEquals(21, GameCanvas.gameState);
        press(SOFT_RIGHT);
        assertEquals(12, GameCanvas.gameState);
        menuSelect(6);
        press(SOFT_LEFT);
        assertEquals(-1, GameCanvas.gameState);
        // in-process MicroEmulator does not exit the JVM: it drops the MIDlet's context
        assertNull(MIDletBridge.getMIDletContext(GloftTER4.instance));
    }
}
