/*
 * Drives the hero through stage 1 on Easy with the shared harness, one frame per call. The class
 * setup answers the sound prompt and starts a new game. Before each test the stage is restarted
 * from the pause menu, or first from the failed menu if the last test left the mission failed, and
 * god mode is switched on. Helpers convert the fixed-point positions (pixel times 256) to pixels,
 * place the hero and the camera, read HUD and world pixels, step onto objects and force a death.
 * Each test then checks positions, counters, game state or screen colours.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The hero in stage 1 (Easy: health 100), each test from a restart in god mode. Slots: 10, 23, 24
 * soldiers, 17 checkpoint, 19 turret, 25 key card, 28 grenade, 30 medkit, 31 ammo, 32 bonus,
 * 35 gate.
 */
public class HeroTest extends GameHarness {
    @BeforeClass
    public static void intoStage1() throws Exception {
        toMainMenu();
        // Zero DOWN presses leaves the first difficulty row chosen, the Easy game the class
        // comment describes.
        newGame(0);
    }

    @Before
    public void restart() throws Exception {
        // A running "Mission failed" card is played out first, so the keys below reach the failed
        // menu.
        while (GameCanvas.gameState == 4 && GameCanvas.transitionStep > 0)
            frame();
        if (GameCanvas.gameState == 4) { // a failed test: Restart, Yes
            press(DOWN);
            press(FIRE);
            press(SOFT_LEFT);
        }
        // This runs in every case: after the failed-menu Yes the game is back in state 3, and it
        // is restarted once more from the pause menu, so each test begins at the start point with
        // the intro played.
        restartStage();
        // Set after the restart so each test starts immune; tests that need damage clear it
        // themselves.
        GameObject.godMode = true;
    }

    static GameObject hero() {
        return GameObject.hero;
    }

    static GameObject slot(int i) {
        return GameObject.objects[i];
    }

    static int x() {
        // The position keeps 8 fraction bits, so shifting drops them: 546 << 8 = 139776, and
        // 139776 >> 8 = 546.
        return hero().pos[0] >> 8;
    }

    static int y() {
        return hero().pos[1] >> 8;
    }

    /** Whether the screen pixel of world point (wx, wy) has one of the colours, within 8 per channel. */
    static boolean shows(int wx, int wy, int... colours) {
        // World to screen is a subtraction of the camera. A channel matches when it differs by at
        // most 8, so 0x1E4690 shows 0x1C4490 (differences 2, 2, 0).
        int rgb = pixel(wx - GameCanvas.cameraX, wy - GameCanvas.cameraY);
        for (int c : colours)
            if (Math.abs((rgb >> 16) - (c >> 16)) < 9 && Math.abs((rgb >> 8 & 255) - (c >> 8 & 255)) < 9
                    && Math.abs((rgb & 255) - (c & 255)) < 9)
                return true;
        return false;
    }

    /** The hero at (x, y), the view centred on him. */
    static void put(int x, int y) {
        moveTo(hero(), x, y);
        // The view is 176 px wide and tiles are 12 px, so x - 88 centres the hero, clamped to the
        // map. For example, x 126 gives 38 and x 50 gives 0. The target is set too, so the camera
        // does not ease away.
        GameCanvas.cameraX = GameCanvas.cameraTargetX = Math.max(0, Math.min(x - 88, GameCanvas.mapWidth * 12 - 176));
        // The map view is 196 px tall above the HUD, so 98 is its middle.
        GameCanvas.cameraY = GameCanvas.cameraTargetY = Math.max(0, Math.min(y - 98, GameCanvas.mapHeight * 12 - 196));
        frame();
    }

    static int[] hud(int x) {
        int[] rgb = new int[21 * 24];
        // Reads a 21 by 24 block at the bottom of the 220 px screen, from the HUD's top at y 196.
        screen.getRGB(rgb, 0, 21, x, 196, 21, 24);
        return rgb;
    }

    /** The hero steps onto the object from 12 px below it. */
    static void take(GameObject obj) {
        // From 12 px south, a single UP press walks the hero onto the object.
        moveTo(hero(), obj.pos[0] >> 8, (obj.pos[1] >> 8) + 12);
        press(UP);
    }

    /** At the start point a soldier 40 px east shoots the hero: 1 health, no medkit. */
    static void die() throws Exception {
        GameObject.godMode = false;
        hero().health = 1;
        // With no medkit in stock nothing can save him; the medkit test shows one would restore
        // his health.
        hero().itemCounts[2] = 0;
        put(126, 546);
        moveTo(slot(10), 166, 546);
        // Waits at most 8 frames for action 141, which the next check treats as the first die
        // frame.
        for (int i = 0; i < 8 && hero().action != 141; i++)
            frame();
        assertEquals(141, hero().action);
        assertTrue("first die frame", shows(x(), y(), 0x1C4490));
        int f = 0;
        // Counts the frames still in play; at least 2 means the die animation is drawn before the
        // state turns to 4.
        for (; f < 10 && GameCanvas.gameState == 3; f++)
            frame();
        assertTrue("die animation frames: " + f, f >= 2);
        assertEquals(4, GameCanvas.gameState);
        assertTrue(GameCanvas.transitionStep > 0); // "Mission failed"
        while (GameCanvas.transitionStep > 0)
            frame();
    }

    @Test
    public void walksEightWaysAndRunsAfterEightFrames() {
        // Key order matches direction indices 0 to 7, so the asserted direction is the loop index.
        int[] keys = {UP, '3', '6', '9', DOWN, '7', LEFT, '1'};
        for (int d = 0; d < 8; d++) {
            int px = hero().pos[0], py = hero().pos[1];
            hold(keys[d], 1);
            assertEquals(d, hero().direction);
            // One press moves by four times the table entry in raw position units.
            assertEquals(GameCanvas.directions[d][0] * 4, hero().pos[0] - px);
            assertEquals(GameCanvas.directions[d][1] * 4, hero().pos[1] - py);
        }
        canvas.keyPressed('4');
        // A steady hold moves 4 px a frame at speed level 1 for frames 1 to 7, and from frame 8
        // moves 6 px at level 2.
        for (int i = 1; i <= 10; i++) {
            int px = x();
            frame();
            assertEquals("frame " + i, i < 8 ? 4 : 6, px - x());
            assertEquals(i < 8 ? 1 : 2, GameObject.speedLevel);
        }
        canvas.keyReleased('4');
        frame();
        assertEquals(0, GameObject.speedLevel);
        press('6');
        assertFalse(GameCanvas.isHeldFor(64, 0)); // '6' held no longer
    }

    @Test
    public void diagonalMovesSlideAlongWallsAndProps() throws Exception {
        // With layer 1 emptied, only walls and props block. 724 raw units is 4 px (1024) divided
        // by the square root of two: the diagonal step on each axis.
        Arrays.fill(GameCanvas.tileMaps[1], (byte) 255); // layer 1 all empty cells
        restartStage();
        moveTo(hero(), 18, 546); // against the west wall
        hold('1', 3); // north-west
        // The x motion is cancelled against the wall while y still gains the full diagonal step,
        // so the hero slides.
        assertEquals(18 << 8, hero().pos[0]);
        assertEquals((546 << 8) - 3 * 724, hero().pos[1]);
        moveTo(hero(), 42, 583); // on the crate's top edge
        hold('9', 2); // south-east
        assertEquals((42 << 8) + 2 * 724, hero().pos[0]);
        assertEquals(583 << 8, hero().pos[1]);
    }

    @Test
    public void cameraLeadsTheWalkAndStaysInTheMap() {
        for (int i = 0; i < GameObject.objects.length; i++)
            if (slot(i) != null && (slot(i).kind == 2 || slot(i).kind == 100))
                slot(i).active = false;
        slot(35).active = false; // the gate would keep the view off itself
        put(126, 270);
        // Each direction is held for its frame count, and the camera must stay within the map on
        // every frame.
        int[] keys = {UP, DOWN, LEFT, RIGHT}, frames = {12, 20, 20, 30};
        for (int k = 0; k < 4; k++) {
            canvas.keyPressed(keys[k]);
            for (int i = 0; i < frames[k]; i++) {
                frame();
                assertTrue(GameCanvas.cameraX >= 0 && GameCanvas.cameraX <= GameCanvas.mapWidth * 12 - 176);
                assertTrue(GameCanvas.cameraY >= 0 && GameCanvas.cameraY <= GameCanvas.mapHeight * 12 - 196);
            }
            canvas.keyReleased(keys[k]);
            frame();
            // Walking up leaves the hero below the view's middle, so the camera leads upward;
            // walking down does the opposite. The left and right walks are long enough for the
            // camera to reach the map edges.
            if (k < 2)
                assertTrue("lead " + k, k == 0 ? y() - GameCanvas.cameraY > 98 : y() - GameCanvas.cameraY < 98);
            else
                assertEquals(k == 2 ? 0 : GameCanvas.mapWidth * 12 - 176, GameCanvas.cameraX);
        }
    }

    @Test
    public void fireFlashesAndHitsWithRoundsThenThePistol() {
        GameObject soldier = slot(10);
        moveTo(hero(), 126, 594);
        moveTo(soldier, 126, 554);
        hero().ammoCounts[1] = 1;
        press(UP); // faces north, 36 px from the soldier
        // Held one frame only; the grenade test shows aiming starts on the fourth held frame.
        canvas.keyPressed('5');
        frame();
        assertTrue("muzzle flash", shows(x(), y() - 8, 0xFFF080));
        assertTrue("hit spark", shows(126, 554, 0xFFFFFF, 0xFFF080));
        canvas.keyReleased('5');
        frame();
        assertEquals(1, soldier.health); // rifle round: 2
        assertEquals(0, hero().ammoCounts[1]);
        press('5');
        assertEquals(0, soldier.health); // pistol: 1
    }

    @Test
    public void shotsHitOnlyTheNearestTargetInRangeAndStopAtWalls() {
        GameObject near = slot(23), turret = slot(19), hidden = slot(24);
        moveTo(hero(), 30, 546);
        hero().direction = 2;
        // The turret sits in a lower slot than the soldier but is farther away, so slot order
        // alone does not pick the target.
        moveTo(turret, 110, 546); // lower slot, farther
        moveTo(near, 70, 546);
        press('5');
        assertEquals(1, near.health);
        assertEquals(6, turret.health);
        moveTo(near, 70, 580);
        // 157 - 30 = 127 px from the hero, past the 120 px range.
        moveTo(turret, 157, 546); // just beyond 120 px
        press('5');
        assertEquals(6, turret.health);
        near.active = turret.active = false;
        moveTo(hero(), 126, 530);
        hero().direction = 0;
        moveTo(hidden, 126, 490); // behind wall row 42 (y 504..516)
        press('5');
        assertEquals(3, hidden.health);
        int sparkY = GameCanvas.effectObjects[1].pos[1] >> 8;
        assertTrue("spark at y " + sparkY, sparkY >= 504 && sparkY <= 516);
    }

    @Test
    public void heldFireAimsAndReleaseThrowsAnExplodingGrenade() {
        canvas.keyPressed('5');
        frames(3);
        assertFalse(GameObject.crosshairActive);
        frame();
        assertTrue(GameObject.aiming && GameObject.crosshairActive);
        // 60 px below the start y of 546.
        assertEquals(606, GameObject.crosshair.pos[1] >> 8);
        assertTrue("crosshair ring 60 px ahead", shows(121, 606, 0xE02020));
        int camY = GameCanvas.cameraY;
        canvas.keyReleased('5');
        frame();
        assertEquals(0, hero().itemCounts[1]);
        assertTrue(GameObject.spareObject.active);
        frames(4);
        assertTrue(GameCanvas.effectObjects[0].active);
        assertTrue("explosion", shows(126, 606, 0xFFE040, 0xFF9020, 0xE03010));
        int shake = 0;
        // Records the largest camera offset from before the throw over five frames.
        for (int i = 0; i < 5; i++, frame())
            shake = Math.max(shake, Math.abs(GameCanvas.cameraY - camY));
        assertTrue("camera shake", shake >= 2);
    }

    @Test
    public void pickupsCountShowTheirMessageAndVanish() {
        String[] names = {"Key card", "Grenade", "Medkit", "Ammo", "Bonus"};
        // Slots are in the same order as count(i): item counts 0 to 2, rifle ammo, then the bonus
        // count.
        int[] slots = {25, 28, 30, 31, 32};
        for (int i = 0; i < 5; i++) {
            GameObject p = slot(slots[i]);
            int before = count(i);
            moveTo(hero(), p.pos[0] >> 8, (p.pos[1] >> 8) + 12);
            // Snapshot of the grenade counter (x 84) or the round counter (x 155), compared after
            // the pickup.
            int[] hud = hud(i == 1 ? 84 : 155);
            if (i == 2)
                assertTrue(shows(162, 593, 0xF4F4F4));
            press(UP);
            assertEquals(names[i], GameCanvas.message);
            // Ammo adds 20 rounds; every other pickup adds 1.
            assertEquals(before + (i == 3 ? 20 : 1), count(i));
            assertFalse(p.active);
            assertEquals(0, p.health);
            if (i == 2)
                assertFalse("medkit still drawn", shows(162, 593, 0xF4F4F4));
            if (i == 1 || i == 3)
                assertFalse("HUD counter " + i, Arrays.equals(hud, hud(i == 1 ? 84 : 155)));
        }
    }

    static int count(int item) {
        return item < 3 ? hero().itemCounts[item] : item == 3 ? hero().ammoCounts[1] : GameCanvas.bonusCount;
    }

    @Test
    public void medkitRestoresFullHealthInsteadOfDeath() {
        // A soldier 40 px west brings 4 health to zero, and the one medkit is spent instead of
        // dying: health returns to Easy's 100 and play goes on.
        GameObject.godMode = false;
        hero().health = 4;
        hero().itemCounts[2] = 1;
        moveTo(slot(10), x() - 40, y());
        for (int i = 0; i < 8 && hero().itemCounts[2] > 0; i++)
            frame();
        assertEquals(0, hero().itemCounts[2]);
        assertEquals(100, hero().health);
        assertEquals(0, hero().action);
        assertEquals(3, GameCanvas.gameState);
    }

    @Test
    public void checkpointSavesOnceWithItsNotice() {
        GameObject cp = slot(17);
        take(cp);
        assertSame(cp, GameObject.checkpoint);
        assertEquals("Checkpoint", GameObject.noticeTitle);
        assertEquals("Progress saved.", GameObject.noticeBody);
        // The box edge at y 158, from x 8, must be 160 px of the item colour with no gap.
        assertEquals(160, count(8, 158, 160, 1, 0xC3C3C3)); // the notice box's top edge, no text across it
        int t = GameObject.noticeTimer;
        hold(DOWN, 3);
        hold(UP, 3);
        // Each 3-frame hold takes 4 frames, so 8 frames take 8 off the timer: one per frame.
        assertEquals(t - 8, GameObject.noticeTimer);
    }

    @Test
    public void deathFailsTheMissionAndRetryRestoresTheCheckpoint() throws Exception {
        take(slot(30)); // medkit
        take(slot(32)); // bonus
        // Everything before this save is restored on retry; the later ammo, kills and bonus are
        // undone. Items taken before the save are gone from their slots.
        GameCanvas.kills = 2;
        take(slot(17));
        int cx = hero().pos[0], cy = hero().pos[1];
        take(slot(31)); // ammo, after the save
        GameCanvas.kills = 5;
        GameCanvas.bonusCount = 4;
        die();
        press(FIRE); // Retry from checkpoint
        assertEquals(3, GameCanvas.gameState);
        assertEquals(cx, hero().pos[0]);
        assertEquals(cy, hero().pos[1]);
        assertEquals(1, hero().itemCounts[2]);
        assertEquals(2, GameCanvas.kills);
        assertEquals(1, GameCanvas.bonusCount);
        assertNull(slot(30));
        assertNull(slot(32));
        assertTrue(slot(31).active);
        playStage(0);
    }

    @Test
    public void failedMenuRestartAndMainMenuAskFirst() throws Exception {
        die();
        // Restart and Main menu both ask first (state 21). No returns to the failed menu, and Yes
        // restarts at the start y of 546.
        press(DOWN);
        press(FIRE); // Restart
        assertEquals(21, GameCanvas.gameState);
        press(SOFT_RIGHT); // No
        assertEquals(4, GameCanvas.gameState);
        press(DOWN);
        press(FIRE);
        press(SOFT_LEFT); // Yes
        assertEquals(3, GameCanvas.gameState);
        assertEquals(546, y());
        playStage(0);
        die();
        press(DOWN);
        press(DOWN);
        press(FIRE); // Main menu
        assertEquals(21, GameCanvas.gameState);
        press(SOFT_LEFT);
        assertEquals(12, GameCanvas.gameState);
        menuSelect(0); // Continue
        playStage(0);
    }

    @Test
    public void cheatsToggleGodModeAndGiveAMedkit() {
        GameObject.godMode = false;
        // Characters are sent as key codes. "0130" toggles god mode each time, and "0180" gives a
        // medkit.
        type("0130");
        assertTrue(GameObject.godMode);
        moveTo(slot(10), x() + 40, y());
        frames(12);
        assertEquals(100, hero().health);
        type("0130");
        assertFalse(GameObject.godMode);
        frames(7);
        assertTrue(hero().health < 100);
        type("0180");
        assertEquals(1, hero().itemCounts[2]);
    }
}
