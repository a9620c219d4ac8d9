/*
 * Drives stage 1 frame by frame through the harness and checks enemy sight, movement and fire,
 * breakable props, the locked area and the camera through object fields and screen pixels. Before
 * each test the stage restarts and kinds 2 and 100 are deactivated, so each test switches on only
 * what it needs via enemy() or find(). Positions are fixed point with 8 fraction bits and map
 * cells are 12 px. cell() therefore finds an object by its cell centre, which works only before
 * the object is moved. at() turns world pixels into screen pixels through the camera offset.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Enemies, props and the locked area of stage 1, played through the canvas. */
public class WorldTest extends GameHarness {
    /**
     * Expected screen colours of a crate, a pillar and bare floor.
     */
    static final int CRATE = 0x8B5A2B, PILLAR = 0x888888, FLOOR = 0x6E7C50;

    static GameObject hero;

    /** Stage 1 from its start, every enemy switched off, god mode off. */
    @Before
    public void restart() throws Exception {
        // State 3 is the state StageEndTest asserts after playStage. From any other state the
        // menus are walked to a new game; otherwise the stage is only restarted.
        if (GameCanvas.gameState != 3) {
            toMainMenu();
            newGame(0);
        } else {
            restartStage();
        }
        GameObject.godMode = false;
        hero = GameObject.hero;
        for (int i = 0; i < GameObject.objects.length; i++) {
            GameObject o = GameObject.objects[i];
            if (o != null && (o.kind == 2 || o.kind == 100))
                o.active = false;
        }
    }

    /** The object standing on map cell (col, row) of stage1.txt. */
    static GameObject cell(int col, int row) {
        for (int i = 0; i < GameObject.objects.length; i++) {
            GameObject o = GameObject.objects[i];
            // A cell centre is col * 12 + 6 pixels, so cell(4, 6) matches an object at (54, 78);
            // the first match is returned.
            if (o != null && o.pos[0] >> 8 == col * 12 + 6 && o.pos[1] >> 8 == row * 12 + 6)
                return o;
        }
        throw new AssertionError("nothing on " + col + "," + row);
    }

    static GameObject enemy(GameObject e, int x, int y) {
        // Callers pass the result of cell(), so the lookup happens while the object still stands
        // on its map cell.
        e.active = true;
        moveTo(e, x, y);
        return e;
    }

    /**
     * The shift drops the 8 fraction bits, flooring to a whole pixel.
     */
    static int x(GameObject o) { return o.pos[0] >> 8; }

    static int y(GameObject o) { return o.pos[1] >> 8; }

    /** The screen pixel showing world pixel (x, y). */
    static int at(int x, int y) { return pixel(x - GameCanvas.cameraX, y - GameCanvas.cameraY); }

    /** Fire held to aim, then released: the grenade lands 60 px ahead and explodes. */
    static void grenade() {
        hold(FIRE, 6);
        frames(4);
    }

    /** Camera mode 3: the view eases onto the hero. */
    static void focus() {
        GameCanvas.setCameraMode(3);
        // The loop stops once the camera leaves mode 3 or after 80 frames, so a view that never
        // settles cannot hang the test.
        for (int i = 0; i < 80 && GameCanvas.cameraMode == 3; i++)
            frame();
    }

    static int[] view() {
        // Copies the whole 176 × 196 screen, row length 176, for a pixel-by-pixel comparison.
        int[] rgb = new int[176 * 196];
        screen.getRGB(rgb, 0, 176, 0, 0, 176, 196);
        return rgb;
    }

    @Test
    public void soldierNoticesClosesInAndShoots() {
        int taken = GameCanvas.damageCount;
        GameObject s = enemy(cell(4, 6), 226, 546);  // 100 px east of the hero
        // At 100 px the soldier neither notices the hero nor moves; at 94 px it does notice.
        frames(6);
        assertFalse(s.isTracked());
        assertEquals(226, x(s));
        assertEquals(0x2DFF00, pixel(58, 203));      // end of the full health bar
        moveTo(hero, 132, 546);                      // 94 px
        assertTrue(s.isTracked());
        assertEquals(6, s.direction);
        assertEquals(2, s.facing);
        int hits = 0, health = hero.health, last = -1;
        // Each hit takes 4 health and comes 6 frames after the last one, so 30 frames hold at
        // least 4 hits, each counted once in damageCount.
        for (int f = 1; f <= 30; f++) {
            frame();
            if (hero.health != health) {
                assertEquals(health - 4, hero.health);
                assertTrue(last < 0 || f - last == 6);
                last = f;
                hits++;
                health = hero.health;
            }
        }
        assertTrue(hits >= 4);
        assertEquals(taken + hits, GameCanvas.damageCount);
        int d = x(s) - x(hero);
        assertTrue("stops at 48 px: " + d, d > 45 && d <= 48);
        assertEquals(546, y(s));
        assertEquals(0x404028, pixel(58, 203));      // the bar got shorter
    }

    @Test
    public void patrolWalksItsPathInALoopUntilItNoticesTheHero() {
        GameObject r = find(100);
        r.active = true;
        int[][] corners = {{138, 426}, {210, 426}, {210, 462}, {138, 462}};
        String seen = "";
        for (int f = 0; f < 120; f++) {
            int px = x(r), py = y(r);
            frame();
            // The patrol moves 2 px per frame in total, and it stays on the rectangle's edges.
            assertEquals(2, Math.abs(x(r) - px) + Math.abs(y(r) - py));
            assertTrue("on the path", x(r) == 138 || x(r) == 210 || y(r) == 426 || y(r) == 462);
            for (int c = 0; c < 4; c++) {
                if (x(r) == corners[c][0] && y(r) == corners[c][1])
                    seen += c;
            }
        }
        // The loop is 2 × (72 + 36) = 216 px, or 108 frames at 2 px, so 120 frames pass every
        // corner. A substring of 01230123 means the corners came in path order.
        assertTrue(seen, seen.length() >= 4 && "01230123".contains(seen));
        assertFalse(r.isTracked());
        // Waits until the patrol is on the top edge, so the hero can be put straight below it.
        for (int i = 0; i < 60 && y(r) != 426; i++)
            frame();
        moveTo(hero, x(r), 496);                     // 70 px below it, in sight
        frames(4);
        assertTrue(r.isTracked());
        assertTrue(y(r) >= 426 + 12);
    }

    @Test
    public void turretNeverMovesAndHitsForSix() {
        GameObject t = enemy(cell(15, 29), 196, 546);
        int hits = GameCanvas.damageCount, health = hero.health;
        // 13 frames hold two turret hits of 6 health each, 12 in all.
        frames(13);
        assertTrue(t.isTracked());
        assertEquals(196, x(t));
        assertEquals(546, y(t));
        assertEquals(hits + 2, GameCanvas.damageCount);
        assertEquals(health - 12, hero.health);
    }

    @Test
    public void cameraPullsTowardsNoticedEnemyNearTheHero() {
        // The locked area limits the camera, as the last test shows, so it is switched off here.
        find(7).active = false;
        moveTo(hero, 66, 150);
        focus();
        int alone = GameCanvas.cameraY;
        GameObject s = enemy(cell(4, 6), 66, 60);
        frames(20);
        assertTrue(s.isTracked());
        // The enemy is 90 px above the hero, so noticing it must pull cameraY up by 20 px or more.
        assertTrue(alone + " -> " + GameCanvas.cameraY, GameCanvas.cameraY <= alone - 20);
    }

    @Test
    public void shotsAndGrenadesKillEnemiesOnceThatDieAndVanish() {
        GameObject.godMode = true;
        int kills = GameCanvas.kills;
        hero.direction = 2;
        // The soldier test puts the hero's start 100 px west of x 226, at x 126, so a is 40 px and
        // b 80 px east on the same row.
        GameObject a = enemy(cell(4, 6), 166, 546), b = enemy(cell(15, 6), 206, 546);
        press(FIRE);
        assertEquals(1, a.health);
        press(FIRE);
        assertEquals(kills + 1, GameCanvas.kills);
        assertEquals(141, a.action);                 // dying
        assertTrue(a.active);
        press(FIRE);                                 // past the dying a into b
        assertEquals(kills + 1, GameCanvas.kills);
        assertEquals(1, b.health);
        frames(2);
        // The dying enemy stays active for at most 2 more frames.
        assertFalse(a.active);
        moveTo(hero, 106, 606);
        press(LEFT);                                 // faces west: the grenade lands at (42, 606)
        enemy(b, 54, 590);                           // off the line of the shot fired on pressing
        grenade();
        assertEquals(0, b.health);
        assertEquals(kills + 2, GameCanvas.kills);
        // The throw used up the grenade count in itemCounts[1].
        assertEquals(0, hero.itemCounts[1]);
        frames(3);
        assertFalse(b.active);
    }

    @Test
    public void cratesBreakAfterEnoughHitsOrAGrenadePillarsNeverBothBlock() {
        // cell(3, 49) is centred at (42, 594) and cell(3, 51) at (42, 618), with top edges at 588
        // and 612.
        GameObject crate = cell(3, 49), pillar = cell(3, 51);
        moveTo(hero, 40, 566);
        hold(DOWN, 6);
        assertEquals(582, y(hero));                  // stopped by the crate (y 588)
        assertEquals(CRATE, at(42, 594));
        hero.ammoCounts[1] = 0;                      // pistol: 1 a hit
        press(FIRE);
        // Each pistol shot takes 1, so the second shot breaks the crate.
        assertEquals(1, crate.health);
        int kills = GameCanvas.kills;
        press(FIRE);
        frames(2);
        assertFalse(crate.active);
        assertEquals(kills, GameCanvas.kills);       // a crate is no kill
        assertEquals(FLOOR, at(42, 594));
        hold(DOWN, 6);
        assertEquals(606, y(hero));                  // through its cell, stopped by the pillar (612)
        press(FIRE);
        press(FIRE);
        // The pillar's health stays -1 after two hits.
        assertEquals(-1, pillar.health);
        find(7).active = false;
        moveTo(hero, 126, 264);
        hero.direction = 6;                          // the grenade lands at (66, 264)
        focus();
        grenade();
        frames(3);
        // The crates centred at (42, 246) and (54, 246) break in the blast at (66, 264), while the
        // pillar at (90, 282) stands.
        assertEquals(0, cell(3, 20).health);
        assertEquals(0, cell(4, 20).health);
        assertEquals(FLOOR, at(54, 246));
        assertEquals(-1, cell(7, 23).health);
        assertEquals(PILLAR, at(90, 282));
    }

    @Test
    public void lockedAreaBlocksWalkingUntilTouchedWithAKeyCard() {
        GameObject area = find(7);
        moveTo(hero, 120, 372);
        hold(UP, 10);
        assertTrue(area.active);
        // Without a key card the hero stays below the area's bottom edge at y 336.
        assertTrue(y(hero) > 336);
        hero.itemCounts[0] = 2;
        hold(UP, 10);
        assertFalse("not unlocked, hero stopped at y " + y(hero), area.active);
        // Touching the area spends one of the two cards.
        assertEquals(1, hero.itemCounts[0]);
        assertEquals("Area unlocked", GameCanvas.message);
        assertTrue(y(hero) < 324);                   // walked through it
    }

    // rules

    @Test
    public void wallsBlockNoticingAndEnemyFire() {
        GameObject s = enemy(cell(4, 6), 150, 470);  // 60 px north, behind the wall of row 42
        moveTo(hero, 150, 530);
        int health = hero.health;
        frames(12);
        assertFalse(s.isTracked());
        assertEquals(health, hero.health);
        // 60 px is inside the 94 px at which the soldier noticed the hero earlier, so only the
        // wall kept it unaware.
        moveTo(hero, 150, 490);
        assertTrue(s.isTracked());
        moveTo(hero, 150, 530);
        health = hero.health;
        frames(12);
        assertEquals(health, hero.health);           // still alerted, but out of sight
    }

    @Test
    public void brokenCrateLeavesOnlyItsTilesEvenAfterScrolling() {
        find(7).active = false;
        moveTo(hero, 186, 290);                      // below the crates on (15,20) and (16,20)
        hero.direction = 0;
        focus();
        int[] before = view();
        assertEquals(CRATE, at(186, 246));
        press(FIRE);
        frames(3);
        assertEquals(0, cell(15, 20).health);
        int[] after = view();
        // Cell (15, 20) spans world x 180 to 191 and y 240 to 251; only those screen pixels may
        // change.
        int cx = 180 - GameCanvas.cameraX, cy = 240 - GameCanvas.cameraY;
        for (int i = 0; i < before.length; i++) {
            int x = i % 176, y = i / 176;
            if (x >= cx && x < cx + 12 && y >= cy && y < cy + 12)
                assertEquals(FLOOR, after[i] & 0xFFFFFF);
            else
                assertEquals(x + "," + y, before[i], after[i]);
        }
        moveTo(hero, 186, 30);                       // out of the tile buffer and back
        focus();
        moveTo(hero, 186, 290);
        focus();
        // After the redraw the broken cell still shows floor, and the neighbouring crate on (16,
        // 20) is still drawn.
        for (int i = 0; i < 144; i++)
            assertEquals(FLOOR, at(180 + i % 12, 240 + i / 12));
        assertEquals(CRATE, at(198, 246));
    }

    @Test
    public void blockerKeepsTheViewOffFromEitherSideUntilUnlocked() {
        GameObject area = find(7);                   // cells (9,27)-(10,27): y 324..336
        moveTo(hero, 120, 372);
        focus();
        assertEquals(336, GameCanvas.cameraY);       // the view starts below it
        area.active = false;
        focus();
        // Once the area is unlocked, the hero sits 98 px below the top of the view, give or take
        // 1.
        assertEquals(372 - 98, GameCanvas.cameraY, 1);
        moveTo(hero, 120, 290);
        focus();
        // With the hero above the blocker, the view is held so that cameraY + 220 = 324.
        area.active = true;
        frame();
        assertEquals(324 - 220, GameCanvas.cameraY); // the view, HUD included, ends above it
    }
}
