/*
 * Seeds the "GR" record store with a saved profile, then checks in name order that the menus, a
 * new game, a finished stage and Continue read and rewrite it. The class rule only hands the
 * harness a Runnable. putInt and getInt handle the record's 4-byte little-endian ints. The store
 * and the GameCanvas statics carry over between tests, so each test starts where the last one
 * stopped and none can run alone.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.junit.runners.MethodSorters;

/** A profile saved by an earlier run (stage 3 reached on Normal) is loaded, replaced and written back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecordsTest extends GameHarness {
    /** Runs before the inherited @BeforeClass (a static initializer would run after it). */
    @ClassRule
    public static final TestRule savedProfile = new ExternalResource() {
        // This only assigns beforeRecords; the store is written when that Runnable is run, not
        // here.
        protected void before() {
            beforeRecords = new Runnable() {
                public void run() {
                    // sound, sound enabled, maxStageReached 2, savedDifficulty 1, savedStage 2, bestScores[3][5]
                    byte[] data = new byte[65];
                    data[2] = 2;
                    data[3] = 1;
                    data[4] = 2;
                    // Int i sits at byte 5 + 4i. i 5 is difficulty 1 stage 0 and i 14 is
                    // difficulty 2 stage 4, the two entries the tests read later.
                    for (int i = 0; i < 15; i++)
                        putInt(data, 5 + 4 * i, i == 5 ? 100 : i == 14 ? 4321 : -9999);
                    try {
                        // The store is created if absent, and on a new store the first added
                        // record gets id 1, the id record() reads.
                        RecordStore rs = RecordStore.openRecordStore("GR", true);
                        rs.addRecord(data, 0, data.length);
                        rs.closeRecordStore();
                    } catch (Exception e) {
                        // run() cannot throw checked exceptions, so the store's exceptions are
                        // wrapped.
                        throw new RuntimeException(e);
                    }
                }
            };
        }
    };

    static void putInt(byte[] b, int i, int v) {
        // Byte k takes bits 8k to 8k+7, low byte first: 4321 (0x10E1) is stored as E1 10 00 00.
        for (int k = 0; k < 4; k++)
            b[i + k] = (byte) (v >> 8 * k);
    }

    static int getInt(byte[] b, int i) {
        // The lower three bytes are masked against sign extension; the top byte is not, so
        // negatives such as -9999 come back signed.
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8 | (b[i + 2] & 0xFF) << 16 | b[i + 3] << 24;
    }

    static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("GR", false);
        byte[] r = rs.getRecord(1);
        rs.closeRecordStore();
        return r;
    }

    @Test
    public void a_savedProgressShowsInTheMenus() throws Exception {
        toMainMenu();
        assertEquals(0, GameCanvas.menuCursor); // Continue shown and focused
        assertEquals(0xFF0000, pixel(17, 58 + 7));
        assertEquals(0xC3C3C3, pixel(17, 58 + 6 * 19 + 7));
        menuSelect(2);
        assertEquals(7, GameCanvas.gameState);
        // stages 1..3 listed (rows 23 px apart from y 60), not stage 4
        assertEquals(0xC3C3C3, pixel(13, 67 + 2 * 23));
        assertNotEquals(0xC3C3C3, pixel(13, 67 + 3 * 23));
        // With stages 1 to 3 listed, three DOWN presses from 0 give 1, then 2, then wrap to 0.
        for (int i = 1; i <= 3; i++) {
            press(DOWN);
            assertEquals(i % 3, GameCanvas.menuCursor);
        }
        press(SOFT_RIGHT);
        assertEquals(12, GameCanvas.gameState);
    }

    @Test
    public void b_newGameWithASavedStageAsksThenStartsOverAtStage1() throws Exception {
        menuSelect(1);
        assertEquals(21, GameCanvas.gameState);
        press(SOFT_RIGHT);
        assertEquals(12, GameCanvas.gameState);
        assertEquals(0, GameCanvas.menuCursor);
        menuSelect(1);
        press(SOFT_LEFT);
        assertEquals(16, GameCanvas.gameState);
        press(DOWN);
        press(SOFT_LEFT);
        assertEquals(2, GameCanvas.gameState);
        assertEquals(0, GameCanvas.stageIndex);
        assertEquals(1, GameCanvas.difficulty);
        frame();
        // entering the stage saved it: stage 1 reached, difficulty 1, stage 1
        byte[] r = record();
        assertArrayEquals(new byte[] {0, 1, 0}, new byte[] {r[2], r[3], r[4]});
        // The seeded best score for difficulty 2 stage 4 survives, so resetting the progress bytes
        // leaves the best scores alone.
        assertEquals(4321, getInt(r, 5 + 4 * 14));
        playStage(0);
    }

    @Test
    public void c_finishingTheStageWritesProgressAndBestScore() throws Exception {
        type("0190"); // cheat 19; the first 0 clears the key log
        assertEquals(5, GameCanvas.gameState);
        byte[] r = record();
        assertArrayEquals(new byte[] {1, 1, 1}, new byte[] {r[2], r[3], r[4]});
        // The seed gave this entry 100, so a larger value shows that the finished stage's score
        // was written.
        assertTrue("best score of Normal stage 1: " + getInt(r, 5 + 4 * 5), getInt(r, 5 + 4 * 5) > 100);
        assertEquals(4321, getInt(r, 5 + 4 * 14));
    }

    @Test
    public void d_continueLoadsTheSavedStage() throws Exception {
        frames(30); // the "Mission complete" card
        press(SOFT_RIGHT);
        assertEquals(12, GameCanvas.gameState);
        assertEquals(0, GameCanvas.menuCursor);
        // Continue, focused at 0, resumes stage index 1, which was saved when stage 1 was
        // finished.
        press(SOFT_LEFT);
        assertEquals(2, GameCanvas.gameState);
        assertEquals(1, GameCanvas.stageIndex);
        assertEquals(1, GameCanvas.difficulty);
    }
}
