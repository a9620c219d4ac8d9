/*
 * Plays one Normal game across the ordered tests: the class setup reaches stage 1 through the
 * menus, and each test continues from the state the previous one left. The tests check scores,
 * medals, menu flow and the final states. recordedBest reads the "GR" record directly, so
 * persisted best scores can be compared with GameCanvas.bestScores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Stage ends on Normal (difficulty 1), one game in order: the exit of stage 1 and Next, Select-stage
 * mode, the campaign from stage 2 to the ending, then Quit game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageEndTest extends GameHarness {
    @BeforeClass
    public static void intoStage1() throws Exception {
        toMainMenu();
        newGame(1);
    }

    /** bestScores[difficulty][stage] as written in the record. */
    static int recordedBest(int difficulty, int stage) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("GR", false);
        byte[] d = rs.getRecord(1);
        rs.closeRecordStore();
        // 5 header bytes come first, then 4-byte ints grouped by difficulty with 5 stages each:
        // (1, 0) gives 5 + 20 = 25, and (2, 4) gives 61, whose int ends at byte 64.
        int i = 5 + (difficulty * 5 + stage) * 4;
        // Little-endian, with the top byte left signed so negative scores keep their sign.
        return d[i] & 255 | (d[i + 1] & 255) << 8 | (d[i + 2] & 255) << 16 | d[i + 3] << 24;
    }

    @Test
    public void a_exitShowsTheResultsAndNextLoadsStage2() throws Exception {
        GameObject.godMode = true;
        // Two kills add 2 × 50 to the score checked below.
        GameCanvas.kills = 2;
        moveTo(GameObject.hero, 126, 122); // 20 px below the exit
        hold(UP, 3);
        assertEquals(153, GameObject.hero.action);
        results();
        assertEquals(5600, GameCanvas.bestScores[1][0]); // 5000 time + 500 no hits + 2 kills x 50
        assertEquals(5600, recordedBest(1, 0));
        assertEquals(3, GameCanvas.medalCount);
        int medal = pixel(162, 135);
        // Only the red channel is checked, and it only has to fall within 8 of 0xE8.
        assertTrue(Integer.toHexString(medal), Math.abs((medal >> 16) - 0xE8) < 8); // first medal icon
        press(FIRE); // Next
        playStage(1);
        assertEquals(1, GameCanvas.stageIndex);
        assertEquals(3, GameCanvas.gameState);
    }

    @Test
    public void b_cheat21UnlocksAllAndSelectStageResultsLeadToTheMainMenuOnly() throws Exception {
        press(SOFT_RIGHT);
        pauseItem(4); // Main menu
        press(SOFT_LEFT);
        assertEquals(12, GameCanvas.gameState);
        // Cheat 21 sets maxStageReached to 4, which lists all five stages.
        type("0210");
        assertEquals(4, GameCanvas.maxStageReached);
        menuSelect(2); // Select stage
        assertEquals(7, GameCanvas.gameState);
        // UP from the first row wraps to the last row, index 4; DOWN then wraps back to stage 1.
        press(UP);
        assertEquals(4, GameCanvas.menuCursor); // five stages listed
        press(DOWN);
        press(FIRE); // stage 1
        press(DOWN);
        press(FIRE); // Normal
        playStage(0);
        assertEquals(0, GameCanvas.stageIndex);
        // With 11 hits one medal is left; 6 hits later leave 2, and the first run with no hits
        // earned 3.
        GameCanvas.damageCount = 11;
        type("0190");
        results();
        assertEquals(1, GameCanvas.medalCount);         // past 10 hits
        assertEquals(5600, GameCanvas.bestScores[1][0]); // 5000 this time: the best is kept
        assertEquals(5600, recordedBest(1, 0));
        press(FIRE); // no Next
        assertEquals(5, GameCanvas.gameState);
        press(SOFT_RIGHT);
        assertEquals(12, GameCanvas.gameState);
    }

    @Test
    public void c_afterStage5TheEndingAndCreditsLeadToTheMainMenu() throws Exception {
        menuSelect(0); // Continue: stage 2
        // Stage indexes 1 to 4 are each finished with cheat 19 and left with FIRE, and state 22 is
        // reached after the last one.
        for (int s = 1; s < 5; s++) {
            playStage(s);
            assertEquals(s, GameCanvas.stageIndex);
            GameCanvas.damageCount = 6;
            type("0190");
            results();
            assertEquals(2, GameCanvas.medalCount);
            press(FIRE);
        }
        assertEquals(22, GameCanvas.gameState);
        // From the ending, FIRE opens the screen titled About, and SOFT_RIGHT leaves it for state
        // 12.
        press(FIRE);
        assertEquals(17, GameCanvas.gameState);
        assertEquals("About", GameCanvas.screenTitle);
        press(SOFT_RIGHT);
        assertEquals(12, GameCanvas.gameState);
    }

    @Test
    public void d_quitGameEndsTheMidlet() throws Exception {
        menuSelect(0); // Continue: stage 5
        playStage(4);
        press(SOFT_RIGHT);
        // Pause item 5 asks first (state 21); SOFT_LEFT confirms, and the game state becomes -1.
        pauseItem(5);
        assertEquals(21, GameCanvas.gameState);
        press(SOFT_LEFT);
        assertEquals(-1, GameCanvas.gameState);
    }
}
