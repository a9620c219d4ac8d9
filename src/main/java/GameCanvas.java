/*
 * Runs a game on a fixed 176x220 full-screen canvas. A thread started by the constructor asks for
 * a repaint, waits until paint() has run, and keeps frames at least 125 ms apart. Each paint()
 * reads the keys, advances the state machine in updateState() and draws the current gameState in
 * renderState(). Play draws a 204x228 wrap-around tile buffer, then objects and the HUD; the
 * camera code, the collision map and a cutscene script interpreter feed that view. Assets come
 * from indexed resource packs read through openResource()/readResource(), and sprite pixels become
 * images by being encoded as PNG in memory. Settings and progress sit in one record-store record,
 * and sound is MIDI with one open player at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Written as the first byte of the settings record; saveProgress() forces it to true before
     * each write, and a load reads it back.
     */
    public static boolean soundOn;
    /**
     * Stage of the campaign save, or -1 when there is none; changeState(12) derives hasSave from
     * it, and the main menu's first item resumes that stage with savedDifficulty.
     */
    private static int savedStage = -1;
    private static int savedDifficulty = -1;

    /**
     * Cache of font sprites indexed by entry in the "/font_spr" pack, filled on first use by
     * loadFontSprite().
     */
    static Sprite[] fontSprites = new Sprite[2];

    /**
     * Font sprite 0, used for nearly all on-screen text; it stays null until the boot state
     * finishes, which is why drawSoftkeys() tests it.
     */
    static Sprite textRenderer;

    /**
     * Three inactive objects that loadObjects() rebuilds with the last constructor argument 33, 34
     * and 35.
     */
    public static GameObject[] effectObjects = new GameObject[3];

    /**
     * Strings 0 to 60 of text table 0, loaded when the splash state starts; entries 50 and 52 are
     * later replaced in place by their wrapped forms.
     */
    public static String[] texts;

    /**
     * Written from the UI callbacks hideNotify() and showNotify() and read by the game thread, so
     * it is volatile for visibility across threads.
     */
    static volatile boolean paused;

    /**
     * Frame counter advanced by updateState() and reset to 0 after 10000; the title screen blinks
     * its prompt with frameCount % 10 > 5, so the prompt is visible for 4 of every 10 frames.
     */
    static int frameCount;

    /**
     * Visible play area in 8-bit fixed point (left, top, right, bottom) of the 176x196 view at the
     * camera, refreshed by updateCameraMode().
     */
    static int[] viewBounds = new int[4];

    /**
     * Handshake between run() and paint(): run() sets it before repaint() and sleeps until paint()
     * clears it, so each frame gets one update and one draw.
     */
    public static boolean frameReady;

    /**
     * Reference time that soundAfterPause() measures from when choosing a tune to replay.
     */
    public static long lastPressTime = 0L;
    /**
     * Tune to start again in showNotify(), or -1.
     */
    public static int resumeSoundId = -1;

    public static int elapsedMillis;

    public static long lastFrameTime;

    public static int frameNumber;
    /**
     * Set while paint() runs, so a nested call returns at once instead of updating state twice.
     */
    private boolean painting;

    public static Graphics gfx;

    /**
     * Start times of the previous and current paint; a gap over 3000 ms is treated as the app
     * having been hidden. changeState() and the loading screen reset both, so long steps there do
     * not trigger it.
     */
    public static long prevPaintTime;

    public static long paintTime;
    private static long splashTime;
    private static int splashStep;
    /**
     * Last values drawn in the HUD for health, ammo and grenades; -1 forces the next drawHud() to
     * redraw that field.
     */
    private static int cachedHealth = -1;

    /**
     * Set when play starts, so the first play frame repaints the whole HUD strip.
     */
    private static boolean hudDirty;
    private static int cachedAmmo = -1;
    private static int cachedGrenades = -1;

    public static String message;

    /**
     * Frames left for the top message box; drawHud() decrements it each frame and clears
     * focusIndex and focusObject when it reaches 0.
     */
    public static int messageTimer;
    public static int focusIndex = -1;

    /**
     * Object slot the current message refers to; if that object disappears or dies, the message is
     * cut short.
     */
    public static int focusObject = -1;

    /**
     * Text ids for the mission failed menu: retry from checkpoint, restart, main menu, handled in
     * that order by handleMissionFailedMenu().
     */
    private static final int[] retryMenuItems = {14, 11, 12};

    /**
     * Current screen. Values used here: -1 quit, 0 boot, 2 level loading, 3 play, 4 mission
     * failed, 5 stage results, 7 stage select, 9 pause, 10 sound prompt, 11 title, 12 main menu,
     * 16 difficulty, 17 about, 18 and 20 help, 19 splash, 21 confirm, 22 ending text.
     */
    public static int gameState;

    /**
     * State to go back to when the pause menu is left, captured by handlePauseRequest().
     */
    public static int returnState;

    /**
     * Frame counter for the boot state; -1 means the title images have not been requested yet.
     */
    static int initStep = -1;

    /**
     * Toggled by script engine commands 9 and 10.
     */
    public static boolean muted;

    /**
     * Key masks from the last updateInput(), one bit per key as produced by keyToMask().
     */
    public static int keysHeld;

    public static int lastKey;

    /**
     * Keys that went down since the previous frame; isKeyPressed() tests this.
     */
    public static int keysPressedEdge;

    /**
     * Latest key from keyPressed(). It is assigned rather than ORed, so only one key counts as
     * down at a time; updateInput() copies it into keysHeld.
     */
    public static int keysPressedNow;

    /**
     * Keys released before any frame saw them held; updateInput() removes them from keysPressedNow
     * after letting them count as pressed for one frame.
     */
    public static int keysReleasedEdge;

    /**
     * While above 0, keyPressed() and keyReleased() ignore events; updateInput() counts it down
     * once per frame.
     */
    public static int inputLock;

    /**
     * Filter ANDed into isKeyPressed() and isKeyHeld(); -1 lets every key through.
     */
    private static int keyMask = -1;

    private static int lastKeyCode;

    /**
     * Presses of the same key mask within 300 ms of each other, counted by recordTap().
     */
    private static int tapCount;

    private static long lastTapTime;

    /**
     * Mask of the key most recently pressed and still down; holdTicks is the number of frames
     * since it went down, and isHeldFor() compares the two.
     */
    public static int holdMask;

    public static int holdTicks;

    /**
     * When set, paint() clears keysPressedNow after the frame is drawn.
     */
    static boolean pendingReset = false;

    /**
     * State of the pack opened by openResource(): entry count, the next entry the stream is
     * positioned at, the offset table, the preloaded entries (only when preloading) and the open
     * stream.
     */
    static int resourceCount;

    static int resourceIndex;

    static int[] resourceOffsets;

    static byte[][] resourceCache;

    static InputStream resourceStream;

    /**
     * 0 follows the player, 1 follows the script scroll target, 2 runs a pan, 3 approaches the
     * player and then switches to 0; see updateCameraMode().
     */
    public static int cameraMode;

    /**
     * Top-left of the view in world pixels.
     */
    public static int cameraX;

    public static int cameraY;

    /**
     * Last per-frame step taken by moveCamera().
     */
    public static int cameraDx;

    public static int cameraDy;

    /**
     * Point that moveCamera() moves toward, in world pixels, clamped to the map.
     */
    public static int cameraTargetX;

    public static int cameraTargetY;

    /**
     * Shake progress in frames and its length; shakeActive gates updateShake().
     */
    private static int shakeStep;

    private static int shakeDuration;

    private static boolean shakeActive;

    /**
     * View rectangle widened by 30 px on each side, in 8-bit fixed point, used as a culling area.
     */
    static int[] cullBounds = new int[4];

    /**
     * Pan position and per-step increment in 16.16 fixed point, set by startCameraPan().
     */
    static int panFixedX;

    static int panFixedY;

    private static int panDeltaX;

    private static int panDeltaY;

    private static int panStepX;

    private static int panStepY;

    /**
     * Pan steps still to run.
     */
    public static int panSteps;

    /**
     * Object records of the current stage, parsed by loadObjects() each time a level is started or
     * restarted.
     */
    public static byte[] levelData;

    /**
     * Shared progress counter: 0 to about 108 while a level loads, the height of the letterbox
     * bars while play begins, and the countdown of the title card in states 4 and 5.
     */
    public static int transitionStep;

    /**
     * Position in spriteIds while sprite data is read (loadIndex) and while images are built
     * (spriteIndex).
     */
    public static int loadIndex;

    public static int spriteIndex;

    /**
     * actorSprites slots loaded for every stage, in ascending order so the streamed "/spr" pack is
     * only read forward.
     */
    public static final int[] spriteIds = {0, 1, 2, 3, 4, 5, 6};

    /**
     * One value per entry of spriteIds. Below 0 builds the image from sprite data, and -1 also
     * builds a mirrored copy; 0 or more names a pack entry to decode directly as an image.
     */
    public static final int[] spriteFlags = {-2, -2, -2, -2, -2, -2, -2};

    /**
     * Entries in the "/c" pack for each layer's tile graphics and tile bytes; stages 0, 1 and 3
     * use the same entries, as do stages 2 and 4.
     */
    static final int[] tileImageEntries = {0, 4, 0, 4, 2, 6, 0, 4, 2, 6};

    static final int[] tileByteEntries = {1, 5, 1, 5, 3, 7, 1, 5, 3, 7};

    /**
     * Palette per stage and layer for the tile sets.
     */
    static final int[][] bankTable = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};

    /**
     * First entry of the stage in its map pack. Each layer takes three entries (header, map,
     * flags), so two stages with two layers fill 12 entries and the second stage starts at 6.
     */
    static final int[] bankOffsets = {0, 6, 0, 6, 0};

    public static int layerCount;

    private static Sprite[] tileSets;

    /**
     * One byte per tile in each tile set, indexed first by module and, after remapTileBytes(), by
     * tile id. 64 hides a tile, and all values are ORed into collisionMap.
     */
    public static byte[][] tileBytes;

    /**
     * For each layer, maps a tile id to a module index in the tile set; a negative value means the
     * tile is empty.
     */
    public static short[][] tileModules;

    /**
     * For each layer, one tile id per map cell in row order; 255 means no tile.
     */
    public static byte[][] tileMaps;

    /**
     * For each layer, the tile set packed into one image at index 0.
     */
    public static Image[][] tileImages;

    public static int[] tileCols;

    public static int[] tileRows;

    public static int[] tileCount;

    /**
     * One byte per map cell: bits 0-1 for layer 0 and bits 2-3 for layer 1, each choosing an entry
     * of flipTable.
     */
    public static byte[] tileFlags;

    /**
     * One byte per map cell: the OR of both layers' tile bytes, tested against flag masks by
     * hasTileFlag().
     */
    public static byte[] collisionMap;

    public static byte[] collisionTemp;

    /**
     * Map size in 12-pixel tiles, taken from layer 0.
     */
    public static int mapWidth;

    public static int mapHeight;

    /**
     * Maps a 2-bit tile flag to a drawRegion transform from the MIDP Sprite constants: 0 none, 1
     * mirror, 2 mirror with 180° rotation (a vertical flip), 3 180° rotation.
     */
    static final int[] flipTable = {0, 2, 1, 3, 5, 7, 4, 6};

    /**
     * View position at the last updateTileBuffer() call, or -1 after invalidateCache().
     */
    static int lastViewX;

    static int lastViewY;

    /**
     * Tile column and row of the view at the last buffer update; -1 in both forces a full redraw.
     */
    static int cachedTileX;

    static int cachedTileY;

    static int viewLeft;

    static int viewTop;

    /**
     * Screen area the tile buffer may cover: the 176x196 play area.
     */
    static int bufferX;

    static int bufferY;

    static int bufferW;

    static int bufferH;

    /**
     * 204x228 off-screen tile buffer addressed modulo its size, so world pixel (x, y) lives at (x
     * % 204, y % 228).
     */
    static Image bufferImage;

    static Graphics bufferGfx;

    /**
     * Sprites by slot, 50 slots; only the slots listed in spriteIds are loaded.
     */
    public static Sprite[] actorSprites;

    /**
     * Script bytes for the stage; see startScript() for the block layout.
     */
    static byte[] scriptData;

    /**
     * Script execution state: active flag, index of the running script, body bounds [scriptStart,
     * scriptEnd), read position, commands executed and frames still to wait.
     */
    static boolean scriptActive;

    static int scriptCursor;

    static int scriptStart;

    static int scriptEnd;

    static int scriptPos;

    static int scriptSteps;

    static int scriptWait;

    /**
     * Camera scroll target in 8-bit fixed point and its destination; scrollFrames frames remain to
     * reach it.
     */
    static int scrollTargetX;

    static int scrollTargetY;

    static int scrollDeltaX;

    static int scrollDeltaY;

    static int scrollFrames;

    /**
     * Actors created by script command 21 (150 slots) and 32 script variables; both exist only
     * while a script runs.
     */
    static GameObject[] scriptActors;

    static int[] scriptVars;

    /**
     * Unit vectors for eight directions in 8-bit fixed point, clockwise from index 0, which points
     * to negative y; 181 is 256 divided by the square root of two, rounded.
     */
    public static final int[][] directions = {
            {0, -256},
            {181, -181},
            {256, 0},
            {181, 181},
            {0, 256},
            {-181, 181},
            {-256, 0},
            {-181, -181}
    };

    public static final int[] zeroVec = {0, 0};

    /**
     * sin(9 * i degrees) times 256 for i = 0..10; sinQuarter() interpolates between entries.
     */
    public static final int[] sineTable = {0, 40, 79, 116, 150, 181, 207, 228, 243, 253, 256};

    public static Random rng = new Random(System.currentTimeMillis());

    public static Image logoImage;

    public static Image publisherImage;

    public static Image wbImage;

    public static Image splashImage;

    /**
     * Checkpoint written by saveState(); see that method for the layout.
     */
    private static int[] stateSnapshot;

    /**
     * Digit strings compared with inputBuffer by handleCheatCode().
     */
    public static final String[] cheatCodes = {"11", "12", "13", "14", "15", "16", "17", "18", "19", "21"};

    public static String inputBuffer;

    /**
     * Ring of 32 digit values logged on key release; keyLogIndex is the next slot.
     */
    public static int[] keyLog;

    /**
     * Set when '0' or '#' is released, which ends an entry.
     */
    public static boolean cheatReady;

    public static int keyLogIndex;

    /**
     * Text ids shown as the two softkey labels, or -1 for none.
     */
    static int softkeyLeftId = -1;

    static int softkeyRightId = -1;

    public static int menuCursor;

    /**
     * Stage 0 to 4.
     */
    public static int stageIndex;

    /**
     * State before the last changeState(); the confirm and difficulty screens go back to it.
     */
    public static int previousState;

    /**
     * 0 for the campaign, which saves progress; 1 for stage select, set by changeState(7); -1
     * before a choice is made.
     */
    public static int gameMode = -1;

    /**
     * Highest stage unlocked, 0 to 4; the stage menu lists maxStageReached + 1 entries.
     */
    public static int maxStageReached;
    /**
     * (220 - 16 * 5) / 2 - 10 = 60.
     */
    int stageMenuY = (220 - 16 * stageMenuItems.length) / 2 - 10;
    public static final int[] stageMenuItems = {27, 28, 29, 30, 31};

    public static int difficulty;

    public static final int[] difficultyMenuItems = {46, 47, 48};

    /**
     * Best score per difficulty (row) and stage (column); -9999 after clearRecords().
     */
    public static int[][] bestScores = new int[3][5];

    /**
     * Redraw request: 3 asks screens that draw only on demand to repaint fully, and they set it to
     * 0 or 2 after drawing.
     */
    public static int redrawMode = 2;

    private static String helpText;

    public static String screenTitle;

    private static String aboutText;

    /**
     * Optional visibility flag per item for drawMenuItems(); null shows every item.
     */
    static boolean[] menuEnabled = null;

    /**
     * Marquee window left edge, current text x and half range of travel, used when drawMenuItem()
     * scrolls.
     */
    public static int slideX = 45;

    public static int slideTargetX = 88;

    public static int slideSpeed = 98;

    /**
     * Text ids of the main menu; handleMainMenu() treats index 0 as continue, 1 new game, 2 stage
     * select, 3 sound, 4 help, 5 about and 6 exit.
     */
    public static final int[] mainMenuItems = {4, 3, 5, 6, 7, 8, 9};

    public static boolean hasSave = false;

    public static final int[] optionMenuItems = {3, 5, 6, 7, 8, 9};

    /**
     * Label shown in place of text 6, with the on or off word appended.
     */
    public static String soundLabel = "";

    /**
     * (220 - 19 * 7) / 2 + 15 = 43 + 15 = 58.
     */
    public static final int mainMenuY = (220 - 19 * mainMenuItems.length) / 2 + 15;

    /**
     * Pause menu text ids; handlePauseMenu() treats index 0 as resume, 1 restart, 2 sound, 3 help,
     * 4 main menu and 5 quit.
     */
    static final int[] pauseMenuItems = {10, 11, 6, 7, 12, 13};
    /**
     * (220 - 6 * 23) / 2 = 41.
     */
    int pauseMenuY = (220 - pauseMenuItems.length * 23) / 2;
    private static String stageLabel;

    static {
        Font.getDefaultFont().stringWidth("MISSION 5");
    }

    /**
     * Current text table bytes and the start offset of each string, with one extra entry marking
     * the end; see loadTextTable().
     */
    static byte[] textData;

    static short[] textOffsets;

    /**
     * Last clip requested through setClip(), kept even when no Graphics is current.
     */
    public static int clipX;

    public static int clipY;

    public static int clipW;

    public static int clipH;

    /**
     * Output buffer for writePng(), allocated at 32768 bytes on first use and released when a
     * level finishes loading.
     */
    static byte[] pngBuffer;

    static int pngPos = 0;

    /**
     * CRC-32 table, filled by initCrcTable() at the start of run(); writePng() needs it.
     */
    public static int[] crcTable = new int[256];

    /**
     * Offset of the current PNG chunk's type field, where its CRC starts.
     */
    static int pngChunkStart;

    /**
     * Action awaiting confirmation in state 21: 0 restart the level, 1 back to the main menu, 2
     * and 3 quit, 4 new campaign over an existing save.
     */
    private static int pendingAction;

    /**
     * Milliseconds of play, counted only while gameState is 3.
     */
    public static long playTime;

    public static int kills;

    public static int bonusCount;

    /**
     * Counted in the score and medal as hits; retrying from the mission failed menu adds one.
     */
    public static int damageCount;

    public static int medalCount;

    /**
     * Makes the next entry to the main menu play sound 0.
     */
    public static boolean returnToMenu = false;

    /**
     * Player's sound choice; when false, no player is created or started.
     */
    static boolean soundEnabled;

    /**
     * One lazily created Player per MIDI blob in midiData; at most the current one is open.
     */
    static Player[] players;

    static byte[][] midiData;

    /**
     * Tune now playing or -1; pendingSoundId is the tune stopped by pauseSound(), and
     * soundLoopFlag is the loop value passed back to playSoundId() on resume.
     */
    static int currentSound = -1;

    static int pendingSoundId = -1;

    static int soundLoopFlag = -1;

    static int soundCount;

    /**
     * Resets progress to "no save": no saved stage or difficulty, only stage 0 unlocked and every
     * best score at -9999. accessRecords(false) calls it first, so an empty or unreadable store
     * leaves these defaults.
     */
    private static void clearRecords() {
        savedStage = -1;
        savedDifficulty = -1;
        maxStageReached = 0;
        for (int i = 0; i < bestScores.length; i++) {
            for (int j = 0; j < bestScores[i].length; j++) {
                bestScores[i][j] = -9999;
            }
        }
    }

    /**
     * Saves or loads the single settings record in store "GR". Layout: sound flag, sound-enabled
     * flag, maxStageReached, savedDifficulty, savedStage (one byte each), then 15 little-endian ints
     * of bestScores in row order: 5 + 60 = 65 bytes.
     */
    private static void accessRecords(boolean save) {
        RecordStore recordStore = null;
        // Clearing before the read means a store with no record, or one that throws, ends with
        // defaults rather than stale values.
        if (!save) {
            clearRecords();
        }
        try {
            recordStore = RecordStore.openRecordStore("GR", true);
            if (save) {
                // Only idx bytes (65) are handed to the store; the rest of the 800-byte buffer is
                // not stored.
                byte[] data = new byte[800];
                int idx = 0;
                data[idx++] = (byte) (soundOn ? 1 : 0);
                data[idx++] = (byte) (soundEnabled ? 1 : 0);
                data[idx++] = (byte) maxStageReached;
                data[idx++] = (byte) savedDifficulty;
                // The value -1 is stored as 0xFF and reads back as -1 because Java bytes are
                // signed. Stage and difficulty values must stay within -128..127.
                data[idx++] = (byte) (savedStage & 0xFF);
                for (int i = 0; i < bestScores.length; i++) {
                    for (int j = 0; j < bestScores[i].length; j++) {
                        idx = writeIntLE(data, idx, bestScores[i][j]);
                    }
                }
                // The first record added gets id 1, which later saves overwrite and loads read.
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(data, 0, idx);
                } else {
                    recordStore.setRecord(1, data, 0, idx);
                }
            } else if (recordStore.getNumRecords() > 0) {
                byte[] data = recordStore.getRecord(1);
                int idx = 0;
                soundOn = data[idx++] != 0;
                soundEnabled = data[idx++] != 0;
                // Values are read back as signed bytes, matching the narrowing casts of the write.
                maxStageReached = data[idx++];
                savedDifficulty = data[idx++];
                savedStage = data[idx++];
                for (int i = 0; i < bestScores.length; i++) {
                    for (int j = 0; j < bestScores[i].length; j++) {
                        bestScores[i][j] = readIntLE(data, idx);
                        idx += 4;
                    }
                }
            }
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets soundOn to true before writing, so every record saved from here carries 1 in its first
     * byte.
     */
    private static void saveProgress() {
        soundOn = true;
        accessRecords(true);
    }

    private static void loadProgress() throws Exception {
        accessRecords(false);
    }

    /**
     * Takes the whole screen, sets up the 32-entry key log and starts the game thread at once;
     * gameState starts at 0, so the first frames run the boot state.
     */
    GameCanvas() {
        setFullScreenMode(true);
        keyLog = new int[32];
        cheatReady = false;
        inputBuffer = "";
        new Thread(this).start();
    }

    /**
     * Called when the canvas leaves the screen. The hero is paused unless dead or leaving. If the
     * current tune is still playing, pauseSound() stops it and clears currentSound, so
     * soundAfterPause() sees -1 and resumeSoundId stays -1; resumeSound() restarts that tune
     * instead. Otherwise soundAfterPause() picks a tune from the time since lastPressTime.
     */
    protected final void hideNotify() {
        paused = true;
        if (GameObject.hero != null && GameObject.hero.health > 0 && GameObject.hero.action != GameObject.DEAD
                && GameObject.hero.action != GameObject.LEAVING) {
            GameObject.hero.pauseAction();
        }
        pauseSound();
        resumeSoundId = soundAfterPause(currentSound);
        stopSound(currentSound);
    }

    private static int soundAfterPause(int soundId) {
        // each case falls through to the next, longer time window
        switch (soundId) {
            // Cases fall through. For sound 2: within 3200 ms of lastPressTime gives 2, otherwise
            // within 22500 ms gives 0, otherwise the 4000 ms test also fails and the result is -1.
            // Sound 0 starts at the 22500 ms test and sound 1 at the 4000 ms test.
            case 2:
                if (System.currentTimeMillis() - lastPressTime < 3200L) {
                    return 2;
                }
            case 0:
                if (System.currentTimeMillis() - lastPressTime < 22500L) {
                    return 0;
                }
            case 1:
                if (System.currentTimeMillis() - lastPressTime < 4000L) {
                    return 1;
                }
                break;
            default:
                break;
        }
        return -1;
    }

    /**
     * Called when the canvas returns. During play it opens the pause menu with the first item
     * selected. It then requests a full redraw, restarts any tune stopped by pauseSound() and any
     * tune chosen by hideNotify(), and invalidates the tile cache so the buffer is rebuilt from
     * scratch.
     */
    protected final void showNotify() {
        if (gameState == 3) {
            handlePauseRequest(true);
            menuCursor = 0;
        }
        redrawMode = 3;
        paused = false;
        resumeSound();
        if (resumeSoundId != -1) {
            playSound(resumeSoundId);
            resumeSoundId = -1;
        }
        invalidateCache();
    }

    /**
     * Saves campaign progress, then hands over to GloftTER4.quit(); reached from state -1 and from
     * the quit confirmations.
     */
    private static void shutdown() {
        if (gameMode == 0) {
            saveProgress();
        }
        GloftTER4.quit();
    }

    /**
     * Game loop on its own thread, ending when gameState is -1. Each pass asks for a repaint,
     * waits until paint() has run, then yields until at least 125 ms have passed since the
     * previous frame, giving at most 8 frames per second. The CRC table is built first because
     * level loading encodes PNGs.
     */
    public final void run() {
        frameNumber = 0;
        lastFrameTime = System.currentTimeMillis();
        initCrcTable();
        Font.getFont(0, 0, 0);
        while (gameState != -1) {
            try {
                // While paused, the loop skips the frame without sleeping or repainting.
                if (paused)
                    continue;
                frameReady = true;
                frameNumber++;
                this.repaint();
                // paint() clears frameReady; waiting for that keeps each frame to one update and
                // one draw.
                while (frameReady) {
                    Thread.sleep(1L);
                }

                try {
                    Thread.sleep(1L);
                } catch (Exception ex) {
                }

                while (lastFrameTime + 125L > System.currentTimeMillis()) {
                    try {
                        Thread.yield();
                    } catch (Exception ex) {
                    }
                }
                int frameDelta;
                long now;
                // frameDelta is the real duration of the frame, so playTime and elapsedMillis
                // follow wall time even when frames run long. Example: a frame ending 140 ms after
                // the previous one adds 140.
                elapsedMillis += (frameDelta = (int) ((now = System.currentTimeMillis()) - lastFrameTime));
                lastFrameTime = now;
                if (gameState == 3) {
                    playTime += frameDelta;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached after gameState becomes -1; campaign progress is saved once more.
        if (gameMode == 0) {
            saveProgress();
        }
    }

    /**
     * Per-frame entry point driven by run(). Order: release run()'s wait, detect a long gap, read
     * input, update, render, then check for an entered code. gfx is only valid during this call.
     */
    public final void paint(Graphics g) {
        frameReady = false;
        prevPaintTime = paintTime;
        paintTime = System.currentTimeMillis();
        // A gap of over 3 s between paints is handled as if the app had been hidden and shown
        // again, which during play opens the pause menu.
        if (paintTime - prevPaintTime > 3000L) {
            hideNotify();
            showNotify();
        }
        if (painting) return;
        painting = true;
        gfx = g;
        updateInput();
        try {
            // Exceptions from the update are swallowed, so the frame is still drawn.
            updateState();
        } catch (Exception ex) {
        }
        renderState();
        painting = false;
        gfx = null;
        if (pendingReset) {
            keysPressedNow = 0;
            pendingReset = false;
        }

        handleCheatCode();
    }

    /**
     * Advances the splash every 1500 ms: step 0 shows publisherImage, step 1 wbImage, steps 2 and
     * 3 the paged text 50, and past step 3 the sound prompt (state 10) opens. From changeState(19)
     * that takes about 6 s, since steps 1, 2, 3 and 4 arrive at 1.5, 3, 4.5 and 6 s. Steps 1 and 2
     * also load splashImage for the menus.
     */
    private static void updateSplash() {
        if (splashStep == 1) {
            loadSplash();
        } else if (splashStep == 2) {
            loadSplash();
        }
        if (splashTime + 1500L < System.currentTimeMillis()) {
            splashStep++;
            splashTime = System.currentTimeMillis();
            // On entering step 1, text 50 is wrapped at 170 px and paginated for state 19's
            // drawing, and the first image is released.
            if (splashStep == 1) {
                texts[50] = textRenderer.wrapText(texts[50], 170);
                Sprite.paginate(texts[50], 11);
                publisherImage = null;
                redrawMode = 3;
            } else if (splashStep == 2) {
                wbImage = null;
                redrawMode = 3;
            } else if (splashStep == 3) {
                redrawMode = 3;
            }
        }
        if (splashStep > 3) {
            changeState(10);
        }
    }

    /**
     * Blacks out the strip y 204..219 at the bottom of the 176x220 screen.
     */
    private static void clearHudBar(Graphics g) {
        g.setColor(0);
        g.setClip(0, 204, 176, 220 - 204);
        g.fillRect(0, 204, 176, 220 - 204);
    }

    private static void drawTitle(Graphics g, String title) {
        textRenderer.drawString(g, title, 176 / 2, 11, 17);
    }

    /**
     * All 16 lines share row y. Each one is brighter and shorter than the last and centred on x
     * 88, so the row fades from dark edges to a bright middle. Example: i = 0 draws shade 15 from
     * x 0 to 175; i = 15 draws shade 255 from x 82 to 93.
     */
    private static void drawGradient(Graphics g, int y) {
        for (int i = 0; i < 16; i++) {
            int shade = 15 + (i << 4);
            g.setColor(shade, shade, shade);
            int half = 88 - (i * 88 >> 4);
            g.drawLine(88 - half, y, 88 + half - 1, y);
        }
    }

    /**
     * Draws the screen for gameState. Menu screens draw their background only on a full redraw
     * (redrawMode 3) and then clear the request. Softkey labels are drawn last so they sit on top.
     */
    private void renderState() {
        switch (gameState) {
            // Boot: a white screen with the logo centred, if it loaded.
            case 0:
                fillScreen(16777215);
                if (logoImage != null) {
                    gfx.drawImage(logoImage, (176 - logoImage.getWidth()) / 2, (220 - logoImage.getHeight()) / 2, 20);
                }
                break;
            case 10:
                gfx.setColor(0);
                gfx.fillRect(0, 0, 176, 220);
                gfx.setColor(16777215);
                setClip(0, 0, 176, 220);
                textRenderer.drawString(gfx, texts[1], 176 / 2, 110, 17);
                break;
            // Splash: the images for steps 0 and 1, then the current page of text 50, drawn once
            // per redraw request.
            case 19:
                if (redrawMode != 2)
                    fillScreen(0);
                setClip(0, 0, 176, 220);
                textRenderer.setLineSpacing(4);
                if (splashStep == 0) {
                    fillScreen(16777215);
                    gfx.setClip(0, 0, 176, 220);
                    gfx.drawImage(publisherImage, 176 / 2, 220 / 2, 3);
                    break;
                }
                if (splashStep == 1) {
                    fillScreen(16777215);
                    gfx.setClip(0, 0, 176, 220);
                    gfx.drawImage(wbImage, 176 / 2, 220 / 2, 3);
                    break;
                }
                if (redrawMode != 2) {
                    textRenderer.drawPage(gfx, texts[50], Sprite.currentPage, 89, 115, 3);
                    redrawMode = 2;
                }
                break;
            case 11:
                drawBackground(gfx, 0);
                redrawMode = 0;
                if (frameCount % 10 > 5)
                    textRenderer.drawString(gfx, texts[2], 176 / 2, 200, 17);
                break;
            case 17:
                drawAboutScreen(gfx);
                break;
            case 20:
                drawHelpScreen(gfx, false);
                break;
            case 18:
                drawHelpScreen(gfx, true);
                break;
            case 4:
                drawMissionFailed(gfx);
                break;
            case 5:
                drawStageComplete(gfx);
                break;
            case 12:
                if (redrawMode == 3) {
                    drawBackground(gfx, 0);
                    redrawMode = 0;
                }
                drawMainMenu(gfx, menuCursor);
                break;
            // The pause menu is drawn only when redrawMode is 3. readMenuInput() sets 3 on each
            // move, so the menu is repainted only after input.
            case 9:
                if (redrawMode == 3) {
                    clearScreen();
                    redrawMode = 0;
                    drawMenuItems(gfx, pauseMenuItems, pauseMenuItems.length, menuCursor, 88, pauseMenuY, 23, 120);
                }
                break;
            case 7:
                if (redrawMode == 3) {
                    drawBackground(gfx, 0);
                    redrawMode = 0;
                }
                // Only unlocked stages are listed: maxStageReached + 1 entries.
                drawMenuItems(gfx, stageMenuItems, maxStageReached + 1, menuCursor, 88, stageMenuY, 23, 150);
                break;
            case 16:
                drawDifficultyMenu(gfx);
                break;
            // Level loading: the frame, title and stage description are drawn once, and the bar is
            // redrawn every frame.
            case 2: {
                if (redrawMode == 3) {
                    fillScreen(0);
                    drawStageTitle(gfx);
                    textRenderer.drawString(gfx, getText(stageIndex + 5), 88, 31, 17);
                    textRenderer.setLineSpacing(2);
                    textRenderer.drawWrapped(gfx, stageLabel, 88, 50, 17);
                    redrawMode = 0;
                }
                gfx.setClip(0, 0, 176, 220);
                drawGradient(gfx, 40);
                int color = gfx.getColor();
                // loading progress bar
                gfx.setClip(29, 210, 118, 6);
                gfx.setColor(16777215);
                gfx.fillRect(29, 210, 118, 6);
                gfx.setColor(16711680);
                // Fill width is 116 * transitionStep / 104, full when loading reaches 104; for
                // example, step 52 fills 58 px.
                gfx.fillRect(30, 211, 116 * transitionStep / 104, 4);
                textRenderer.drawString(gfx, texts[0], 88, 205, 17);
                gfx.setColor(color);
                // Resetting both paint times keeps the long loading frames from tripping the 3 s
                // gap test in paint().
                paintTime = System.currentTimeMillis();
                prevPaintTime = paintTime;
                break;
            }
            // Confirmation dialog drawn over the screen it came from: the main menu background, a
            // black screen after the mission failed menu, or the pause menu otherwise.
            case 21:
                if (previousState == 12 || previousState == 4) {
                    if (previousState == 12) {
                        drawBackground(gfx, 0);
                    } else {
                        fillScreen(0);
                    }
                } else {
                    gfx.setColor(0);
                    gfx.fillRect(5, 208, 166, 9);
                    clearHudBar(gfx);
                    if (redrawMode == 3) {
                        clearScreen();
                        drawMenuItems(gfx, pauseMenuItems, pauseMenuItems.length, menuCursor, 88, pauseMenuY, 23, 120);
                        redrawMode = 0;
                    }
                }
                gfx.setColor(0);
                gfx.setClip(13, 78, 152, 67);
                gfx.fillRect(13, 78, 150, 65);
                gfx.setColor(12829635);
                gfx.drawRect(13, 78, 150, 65);
                textRenderer.setPalette(0);
                // From the main menu, cursor 6 (exit) shows text 51 and any other action shows
                // text 56; from elsewhere text 51 is shown.
                if (previousState == 12) {
                    if (menuCursor == 6) {
                        textRenderer.drawWrapped(gfx, texts[51], 176 / 2, 114, 3);
                    } else {
                        textRenderer.drawWrapped(gfx, texts[56], 176 / 2, 114, 3);
                    }
                } else {
                    textRenderer.drawWrapped(gfx, texts[51], 176 / 2, 114, 3);
                }
                break;
            case 22:
                gfx.setColor(0);
                gfx.fillRect(0, 0, 176, 220);
                textRenderer.drawWrapped(gfx, texts[52], 176 / 2, 114, 3);
                break;
            // Play: tile buffer first, then objects, then the HUD and bottom bar, then the
            // letterbox bars and the hero overlay on top.
            case 3:
                gfx.setClip(0, 0, 176, 196);
                setClip(0, 0, 176, 196);
                drawBufferTiles();
                gfx.setClip(0, 0, 176, 196);
                drawMapLayers();
                if (hudDirty)
                    redrawHud(gfx);
                drawHud(gfx);
                setClip(0, 196, 176, 230);
                gfx.setColor(0);
                gfx.fillRect(0, 196, 176, 230);
                actorSprites[5].drawFrame(gfx, 44, 0, 88, 196, 0, 0, 0);
                drawBottomBar(gfx);
                if (cachedHealth == GameObject.player.health) {
                    gfx.setClip(0, 0, 176, 220);
                    gfx.setColor(4210728);
                    gfx.fillRect(20, 202, 40, 4);
                    if (GameObject.player.health != 0) {
                        gfx.setColor(3014400);
                        gfx.fillRect(21, 203, 39 * GameObject.player.health / GameObject.maxHealth[difficulty] - 1, 2);
                        gfx.setColor(1612292);
                        gfx.fillRect(21, 205, 39 * GameObject.player.health / GameObject.maxHealth[difficulty] - 1, 1);
                    }
                    cachedHealth = GameObject.player.health;
                }
                if (cachedGrenades == GameObject.hero.itemCounts[1]) {
                    gfx.setClip(86, 200, 9, 9);
                    gfx.setColor(0);
                    gfx.fillRect(86, 200, 9, 9);
                    setClip(0, 0, 176, 220);
                    textRenderer.drawString(gfx, GameObject.hero.itemCounts[1] + "", 91, 207, 17);
                    cachedGrenades = GameObject.hero.itemCounts[1];
                }
                if (cachedAmmo == GameObject.hero.ammoCounts[1]) {
                    gfx.setClip(158, 200, 14, 10);
                    gfx.setColor(0);
                    gfx.fillRect(158, 200, 14, 10);
                    setClip(0, 0, 176, 220);
                    textRenderer.drawString(gfx, GameObject.hero.ammoCounts[1] + "", 165, 207, 17);
                    cachedAmmo = GameObject.hero.ammoCounts[1];
                }
                setClip(0, 0, 176, 196);
                // The bars grow from the top and bottom of the 196 px play area. From 110, as
                // startGame() sets it, they meet and cover the view; losing 5 px per frame, they
                // part after three frames and vanish after 22.
                if (transitionStep > 0) {
                    gfx.setClip(0, 0, 176, 196);
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 176, transitionStep);
                    gfx.fillRect(0, 196 - transitionStep, 176, transitionStep);
                }
                GameObject.hero.drawOverlay();
                if (GameObject.viewMode == 3) {
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 176, 20);
                    gfx.fillRect(0, 200, 176, 20);
                }
                break;
            default:
                fillScreen(0);
                break;
        }
        drawSoftkeys(gfx);
    }

    private static void drawBottomBar(Graphics g) {
        actorSprites[5].drawFrameAt(g, 32, 171, 220, 0, 0, 0);
    }

    /**
     * Clears the whole screen and the HUD strip and redraws its frame, then sets the three cached
     * values to -1 so drawHud() repaints every number in the same frame; renderState() calls it
     * before drawHud() for that reason.
     */
    private static void redrawHud(Graphics g) {
        fillScreen(0);
        g.setClip(0, 196, 176, 12);
        g.setColor(0);
        g.fillRect(0, 196, 176, 12);
        setClip(0, 0, 176, 220);
        actorSprites[5].drawFrame(g, 44, 0, 176 / 2, 196, 0, 0, 0);
        drawBottomBar(g);
        hudDirty = false;
        cachedHealth = -1;
        cachedAmmo = -1;
        cachedGrenades = -1;
        setClip(0, 0, 176, 196);
    }

    /**
     * Repaints only the HUD values that changed since the last frame, then runs the message box.
     * Health bar width is 38 * health / maxHealth - 1; for 50 of 100 that is 18 px.
     */
    private static void drawHud(Graphics g) {
        if (cachedHealth != GameObject.player.health) {
            g.setClip(0, 0, 176, 220);
            g.setColor(4210728);
            g.fillRect(20, 202, 40, 4);
            if (GameObject.player.health != 0) {
                g.setColor(3014400);
                g.fillRect(21, 202, 38 * GameObject.player.health / GameObject.maxHealth[difficulty] - 1, 2);
                g.setColor(1612292);
                g.fillRect(21, 204, 38 * GameObject.player.health / GameObject.maxHealth[difficulty] - 1, 2);
            }
            cachedHealth = GameObject.player.health;
        }
        if (cachedGrenades != GameObject.hero.itemCounts[1]) {
            g.setClip(88, 202, 5, 5);
            g.setColor(5791848);
            g.fillRect(88, 202, 5, 5);
            setClip(0, 0, 176, 220);
            textRenderer.drawString(g, GameObject.hero.itemCounts[1] + "", 88, 207, 20);
            cachedGrenades = GameObject.hero.itemCounts[1];
        }
        if (cachedAmmo != GameObject.hero.ammoCounts[1]) {
            g.setClip(160, 202, 10, 5);
            g.setColor(5791848);
            g.fillRect(160, 202, 10, 5);
            setClip(0, 0, 176, 220);
            textRenderer.drawString(g, GameObject.hero.ammoCounts[1] + "", 160, 207, 20);
            cachedAmmo = GameObject.hero.ammoCounts[1];
        }
        // messageTimer drops by one per frame; at 0 the message focus is cleared.
        messageTimer--;
        if (messageTimer == 0) {
            focusIndex = -1;
            focusObject = -1;
        }
        // If the object the message refers to has gone or died, the timer is set to 1 so the box
        // closes on the next frame.
        if (focusObject > 0 && (GameObject.objects[focusObject] == null || GameObject.objects[focusObject].health <= 0))
            messageTimer = 1;
        if (messageTimer > 0) {
            g.setClip(0, 0, 176, 45);
            if (messageTimer <= 0) {
                g.setColor(0);
                g.fillRect(0, 0, 176, 45);
                g.setColor(8713708);
                g.drawRect(0, 0, 176 - 1, 44);
            } else {
                g.setColor(255);
                g.fillRect(0, 0, 176, 45);
            }
            setClip(0, 0, 176, 45);
            if (message != null) {
                textRenderer.setLineSpacing(3);
                int msgWidth = textRenderer.stringWidth(message);
                int textY = 12;
                // A message no wider than 12 px is drawn lower, at y 23 instead of 12.
                if (msgWidth <= 12)
                    textY = 23;
                textRenderer.drawWrapped(g, message, 176 / 2, textY, 17);
            }
        }
        setClip(0, 0, 176, 196);
    }

    /**
     * kind below 0 shows the string whose index is the stage; otherwise it shows string 5 + kind.
     * Both come from whichever text table is loaded, and time counts frames.
     */
    public static void showMessage(int kind, int time) {
        if (kind < 0) {
            message = getText(stageIndex);
        } else {
            message = getText(5 + kind);
        }
        messageTimer = time;
    }

    /**
     * While transitionStep is positive the title card runs; afterwards the retry menu is drawn
     * each frame.
     */
    private void drawMissionFailed(Graphics g) {
        if (transitionStep > 0) {
            drawTransitionText(g, texts[44], texts[55]);
            return;
        }
        setSoftkeys(22, -1);
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        spriteIndex = 0;
        drawMenuItems(g, retryMenuItems, retryMenuItems.length, menuCursor, 88, 85, 23, 135);
    }

    /**
     * Keys are ignored during the title card. 49184 is the select group (masks 32768, 16384 and
     * 32). Retry restarts from the checkpoint in stateSnapshot, or from the level start when there
     * is none, and counts as a hit; the other two items ask for confirmation.
     */
    private void handleMissionFailedMenu() {
        if (transitionStep > 0) {
            clearKeys();
            return;
        }
        switch (readMenuInput(retryMenuItems.length)) {
            case 49184:
                switch (menuCursor) {
                    case 0:
                        stopAllSounds();
                        clearKeys();
                        startGame(stateSnapshot);
                        ++damageCount;
                        return;
                    case 1:
                        clearKeys();
                        setPendingAction(0);
                        return;
                    case 2:
                        setPendingAction(1);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Runs once per frame while the title card is shown. transitionStep falls by 8 per frame, so
     * openMissionFailed's 220 lasts 28 frames (3.5 s).
     */
    private static void drawTransitionText(Graphics g, String str1, String str2) {
        Font.getDefaultFont().stringWidth(str1);
        Font.getDefaultFont().stringWidth(str2);
        drawBufferTiles();
        g.setClip(0, 0, 176, 220);
        g.fillRect(0, 0, 176, 220);
        setClip(0, 0, 176, 220);

        g.setColor(16711680);
        textRenderer.drawString(g, str1, 176 / 2, 107, 33);
        textRenderer.drawString(g, str2, 176 / 2, 116, 17);
        transitionStep -= 8;
    }

    /**
     * In stage-select mode (gameMode 1) only the right softkey is offered, because the select key
     * does not lead on to a next stage there.
     */
    private void drawStageComplete(Graphics g) {
        if (transitionStep > 0) {
            drawTransitionText(g, texts[53], texts[54]);
            return;
        }
        if (gameMode == 1) {
            setSoftkeys(-1, 21);
        } else {
            setSoftkeys(23, 21);
        }
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        drawGradient(g, 1);
        drawGradient(g, 15);
        g.setColor(3552822);
        g.fillRect(0, 2, 176, 13);
        drawTitle(g, texts[43]);
        drawResultsScreen(g);
    }

    /**
     * In the campaign, select goes to the next stage, or to the ending text after stage 4. The
     * right softkey unloads the level and returns to the main menu in either mode.
     */
    private static void handleStageCompleteInput() {
        if (transitionStep > 0) {
            clearKeys();
            return;
        }
        if (isKeyPressed(49184) && gameMode != 1) {
            if (stageIndex < 4) {
                clearKeys();
                advanceStage();
                return;
            }
            returnToMenu = true;
            changeState(22);
            unloadLevel();
            return;
        }
        if (isKeyPressed(65536)) {
            clearKeys();
            unloadLevel();
            transitionStep = 0;
            menuCursor = 0;
            returnToMenu = true;
            loadSplash();
            changeState(12);
        }
    }

    /**
     * Splits the segment from (x2, y2) to (x1, y1) into 10 parts and draws the even ones, giving 5
     * dashes. Example: a 100 px segment gets dashes at 0-10, 20-30, 40-50, 60-70 and 80-90 px from
     * (x2, y2).
     */
    private static void drawDashedLine(Graphics g, int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        for (int i = 0; i < 10; i++) {
            if (i % 2 == 0) {
                g.drawLine(x2 + dx * i / 10, y2 + dy * i / 10, x2 + dx * (i + 1) / 10, y2 + dy * (i + 1) / 10);
            }
        }
    }

    /**
     * Object positions are 8-bit fixed point, so >> 8 gives world pixels and subtracting the
     * camera gives screen pixels.
     */
    private void drawMapLayers() {
        if (GameObject.targetActive && GameObject.showTargetLine) {
            int sx = (GameObject.target.pos[0] >> 8) - cameraX;
            int sy = (GameObject.target.pos[1] >> 8) - cameraY;
            int ex = (GameObject.player.pos[0] >> 8) - cameraX;
            int ey = (GameObject.player.pos[1] >> 8) - cameraY;
            gfx.setClip(0, 0, 176, 196);
            gfx.setColor(65280);
            drawDashedLine(gfx, sx, sy, ex, ey);
        }
        GameObject.drawAll(gfx, cameraX, cameraY);
        if (GameObject.targetActive) {
            GameObject.target.draw();
        }
        if (GameObject.crosshairActive && GameObject.hero.itemCounts[1] > 0) {
            GameObject.crosshair.draw();
        }
    }

    private static void fillScreen(int color) {
        gfx.setClip(0, 0, 176, 220);
        gfx.setColor(color);
        gfx.fillRect(0, 0, 176, 220);
    }

    /**
     * One step of the state machine per frame. Handlers read keysPressedEdge, so updateInput()
     * must have run earlier in the frame.
     */
    private void updateState() throws Exception {
        frameCount++;
        if (frameCount > 10000)
            frameCount = 0;
        switch (gameState) {
            // Boot: the first frame requests the title images. After about 23 frames (about 2.9
            // s), the sounds and font load, the font's palette 0 image is built and its raw data
            // dropped, and the splash starts.
            case 0:
                if (initStep == -1) {
                    loadTitleImages();
                } else if (initStep > 21) {
                    loadSounds();
                    textRenderer = loadFontSprite(0);
                    textRenderer.images = new Image[textRenderer.paletteCount][2];
                    for (int palette = 0; palette < 1; palette++) {
                        textRenderer.setPalette(palette);
                        buildSpriteImages(textRenderer, textRenderer.images[palette], false);
                    }
                    textRenderer.releaseData();
                    logoImage = null;
                    changeState(19);
                    System.gc();
                }
                initStep++;
                return;
            case -1:
                shutdown();
                return;
            case 1:
                clearKeys();
                if (redrawMode != 0 && redrawMode != 3) {
                    if (isKeyPressed(GameObject.FIRE_KEYS))
                        changeState(2);
                    resetPlayStats();
                    if (isKeyPressed(15700)) {
                        if (isKeyPressed(5140)) {
                            Sprite.currentPage--;
                        }
                        if (isKeyPressed(10560)) {
                            Sprite.currentPage++;
                        }
                        if (Sprite.currentPage < 0) {
                            Sprite.currentPage = 0;
                            return;
                        }
                        if (Sprite.currentPage >= Sprite.pageCount) {
                            Sprite.currentPage = Sprite.pageCount - 1;
                            return;
                        }
                        redrawMode = 1;
                        return;
                    }
                    break;
                }
                if (isKeyPressed(-1)) {
                    redrawMode = 1;
                    return;
                }
                break;
            // Loading runs one loadLevelStep() chunk per frame until transitionStep reaches 100,
            // then adds 4 per frame; at 104 the level is started, which switches to play.
            case 2:
                if (transitionStep < 100) {
                    loadLevelStep(stageIndex);
                    return;
                }
                if (transitionStep == 104) {
                    resetPlayStats();
                    startLevel();
                } else if (transitionStep == 108) {
                    changeState(3);
                    transitionStep = 98;
                }
                transitionStep += 4;
                return;
            // A pause request takes the whole frame, so the camera and objects do not move on it.
            case 3:
                if (handlePauseRequest(false))
                    return;
                updateCameraMode();
                tickTimers();
                updatePlay();
                return;
            case 4:
                handleMissionFailedMenu();
                return;
            case 5:
                handleStageCompleteInput();
                return;
            case 9:
                handlePauseMenu();
                return;
            case 20:
                handleCancelToPauseMenu();
                return;
            case 18:
                handleCancelToMainMenu();
                return;
            case 21:
                handleConfirm();
                break;
            // Sound prompt: both choices load saved progress first, then the choice overrides the
            // stored sound flag; the left softkey also plays sound 0.
            case 10:
                if (isKeyPressed(32768)) {
                    loadProgress();
                    soundEnabled = true;
                    playSound(0);
                    changeState(11);
                    return;
                }
                if (isKeyPressed(65536)) {
                    loadProgress();
                    changeState(11);
                    soundEnabled = false;
                    return;
                }
                break;
            // Title: key '5' (mask 32) or mask 16384 opens the main menu.
            case 11:
                if (!isKeyPressed(32) && !isKeyPressed(16384)) {
                    break;
                }
                changeState(12);
                return;
            case 12:
                handleMainMenu();
                return;
            case 7:
                handleStageSelect();
                return;
            case 16:
                handleDifficultyMenu();
                return;
            case 17:
                handleAboutInput();
                return;
            case 19:
                updateSplash();
                return;
            // Ending text: select reloads the splash and opens the about screen.
            case 22:
                if (isKeyPressed(49184)) {
                    loadSplash();
                    changeState(17);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the level's objects and collision map. A null snapshot starts from the beginning of
     * the level; otherwise restoreState() applies the checkpoint. Camera mode 3 lets the view
     * settle on the hero before normal following, and input stays cleared while the letterbox
     * opens.
     */
    private static void startGame(int[] snapshot) {
        invalidateCache();
        stopScript();
        GameObject.clearLists();
        GameObject.initLists();
        cameraTargetX = 0;
        cameraTargetX = 0;
        composeCollision();
        restoreState(snapshot);
        GameObject.initLevel();
        lockInput(0);
        // The letterbox bars start at this height and shrink by 5 px per frame in updatePlay().
        // Input stays locked while they are shown.
        transitionStep = 110;
        changeState(3);
        GameObject.cooldown = 0;
        setCameraMode(3);
        GameObject.showTargetLine = false;
        muted = false;
        GameObject.startLevel();
    }

    /**
     * Runs after updateCameraMode() in the same frame, so the buffer is refreshed for the camera's
     * new position. While the letterbox is shown, keys are cleared every frame.
     */
    private static void updatePlay() {
        updateBufferAt(cameraX, cameraY);
        if (transitionStep > 0) {
            transitionStep -= 5;
            lockInput(0);
        }
        if (scriptActive)
            runScript(false);
        GameObject.updateAll();
    }

    /**
     * The same key mask within 300 ms of the previous press counts as another tap; otherwise the
     * count restarts at 1. Example: '1' pressed twice 200 ms apart gives tapCount 2.
     */
    private static void recordTap(int key) {
        if (lastKeyCode == key && System.currentTimeMillis() <= 300L + lastTapTime) {
            tapCount++;
        } else {
            lastKeyCode = key;
            tapCount = 1;
        }
        lastTapTime = System.currentTimeMillis();
    }

    /**
     * ms is compared with holdTicks, which counts paint frames since the key went down, not
     * milliseconds; key may name several masks.
     */
    public static boolean isHeldFor(int key, long ms) {
        if ((holdMask & key) != 0 && holdTicks >= ms)
            return true;
        return false;
    }

    public static void clearHoldTicks() {
        holdTicks = 0;
    }

    private static void setHoldKey(int key) {
        holdMask = key;
        holdTicks = 0;
    }

    private static void releaseHoldKey(int key) {
        if ((holdMask & key) != 0)
            holdMask = 0;
    }

    public static void setKeyMask(int key) {
        keyMask = key;
    }

    /**
     * Order matters: the new edge set is computed from the previous keysHeld before keysHeld is
     * updated. A quick tap released between frames still shows as pressed for one frame.
     * keyReleased() left it in keysPressedNow and recorded it in keysReleasedEdge, which is
     * removed only after the copy.
     */
    private static void updateInput() {
        if (inputLock > 0) {
            inputLock--;
        }
        // keys that went down since the previous frame
        keysPressedEdge = ~keysHeld & keysPressedNow;
        keysHeld = keysPressedNow;
        keysPressedNow &= ~keysReleasedEdge;
        keysReleasedEdge = 0;
        holdTicks++;
    }

    /**
     * key may combine several masks; any one of them pressed this frame and allowed by keyMask
     * counts.
     */
    public static boolean isKeyPressed(int key) {
        if ((keysPressedEdge & keyMask & key) != 0)
            return true;
        return false;
    }

    public static boolean isKeyHeld(int key) {
        if ((keysHeld & keyMask & key) != 0)
            return true;
        return false;
    }

    /**
     * Clears all key state and ignores events for ticks frames; with 0 it only clears.
     */
    private static void lockInput(int ticks) {
        inputLock = ticks;
        clearKeys();
    }

    public static void clearKeys() {
        keysHeld = 0;
        keysPressedEdge = 0;
        keysPressedNow = 0;
        lastKey = 0;
    }

    /**
     * 0x3fde clears keys '1' to '4', keys '6' to '9' and masks 1024 to 8192, leaving '0', '5',
     * mask 16384 and the softkeys.
     */
    public static void clearGameKeys() {
        keysHeld &= ~0x3fde;
        keysPressedEdge &= ~0x3fde;
        keysPressedNow &= ~0x3fde;
        lastKey &= ~0x3fde;
    }

    /**
     * The new mask replaces keysPressedNow, so only the latest key counts as down.
     */
    protected final void keyPressed(int keyCode) {
        if (inputLock > 0) return;
        lastKey = keyCode;
        int key;
        keysPressedNow = key = keyToMask(keyCode);
        recordTap(key);
        setHoldKey(key);
    }

    protected final void keyRepeated(int keyCode) {
    }

    /**
     * If a frame already saw the key held, it is dropped from keysPressedNow at once; otherwise
     * updateInput() counts it as one press. Every release also logs keyCode - 48 into the ring.
     * Releasing '0' or '#' ends an entry, which handleCheatCode() reads on the next paint.
     */
    protected final void keyReleased(int keyCode) {
        if (inputLock > 0) return;
        int key = keyToMask(keyCode);
        lastKey = 0;
        if ((keysHeld & key) != 0) {
            keysPressedNow &= ~key;
        } else {
            keysReleasedEdge |= key;
        }
        releaseHoldKey(key);
        keyLog[keyLogIndex] = digitValue(keyCode);
        if (keyCode == 48 || keyCode == 35) {
            cheatReady = true;
        }
        keyLogIndex++;
        if (keyLogIndex >= keyLog.length)
            keyLogIndex = 0;
    }

    /**
     * One bit per key: codes 48 to 57 ('0' to '9') map to 1 to 512, '#' and '*' to high bits, and
     * the negative codes and 10, 11 and 23 to the rest. Any other code maps to 0 and so is never
     * seen.
     */
    private static int keyToMask(int keyCode) {
        switch (keyCode) {
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            case 35:
                return 524288;
            case 42:
                return 262144;

            case -1:
                return 1024;
            case -2:
                return 2048;
            case 11:
                return 2097152;
            case -3:
                return 4096;
            case 10:
                return 1048576;

            case -4:
                return 8192;
            case 23:
                return 131072;
            case -5:
                return 16384;

            case -6:
                return 32768;
            case -7:
                return 65536;
        }
        return 0;
    }

    /**
     * Pack layout: entry count as LE16, then count LE32 offsets, then the data, which starts at
     * offsets[0]. Entry i spans offsets[i] to offsets[i+1], so the last offset only marks the end.
     * With preload, every entry is read into resourceCache and the stream is closed; without it,
     * the stream stays open for readResource() to read forward. Errors are swallowed and leave
     * whatever was read.
     */
    private static void openResource(String path, boolean preload) {
        closeResource();
        try {
            resourceStream = "".getClass().getResourceAsStream(path);
            resourceCount = resourceStream.read() & 0xFF;
            resourceCount += (resourceStream.read() & 0xFF) << 8;
            resourceOffsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                resourceOffsets[i] = resourceStream.read() & 0xFF;
                resourceOffsets[i] += (resourceStream.read() & 0xFF) << 8;
                resourceOffsets[i] += (resourceStream.read() & 0xFF) << 16;
                resourceOffsets[i] += (resourceStream.read() & 0xFF) << 24;
            }
            if (preload) {
                resourceCache = new byte[resourceCount][];
                for (int i = 0; i < resourceCount - 1; i++) {
                    int length;
                    if ((length = resourceOffsets[i + 1] - resourceOffsets[i]) > 0) {
                        resourceCache[i] = new byte[length];
                        new DataInputStream(resourceStream).readFully(resourceCache[i]);
                    }
                }
                resourceStream.close();
                resourceStream = null;
                System.gc();
            } else {
                resourceIndex = 0;
            }
        } catch (Exception e) {
        }
        System.gc();
    }

    private static void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
                resourceStream = null;
            } catch (Exception e) {
            }
        }
        resourceOffsets = null;
        resourceCache = null;
        resourceCount = 0;
        System.gc();
    }

    /**
     * Returns null for an index out of range or an empty entry. Streamed packs only go forward: an
     * index below resourceIndex returns null, otherwise the gap is skipped. Example: after entry
     * 3, resourceIndex is 4, so reading entry 6 first skips offsets[6] - offsets[4] bytes.
     */
    private static byte[] readResource(int index) {
        byte[] data = null;
        long skipped = 0L;
        if (index < 0 || index >= resourceCount - 1) {
            return null;
        }
        int length;
        if ((length = resourceOffsets[index + 1] - resourceOffsets[index]) == 0) {
            return null;
        }
        if (resourceCache == null) {
            try {
                if (index < resourceIndex) {
                    return null;
                }
                skipped = resourceOffsets[index] - resourceOffsets[resourceIndex];
                while (skipped > 0L) {
                    skipped -= resourceStream.skip(skipped);
                }
                data = new byte[length];
                new DataInputStream(resourceStream).readFully(data);
                resourceIndex = index + 1;
            } catch (Exception e) {
            }
            System.gc();
            return data;
        }
        data = resourceCache[index];
        return data;
    }

    /**
     * Puts the camera straight onto the hero-centred target, with no easing.
     */
    private static void snapCamera() {
        updateCameraTarget(true);
        setCameraPos(cameraTargetX, cameraTargetY);
    }

    /**
     * Resetting the cached tile position makes the next buffer update redraw every tile.
     */
    private static void setCameraPos(int x, int y) {
        cameraX = x;
        cameraY = y;
        cameraTargetX = x;
        cameraTargetY = y;
        cachedTileX = -1;
        cachedTileY = -1;
    }

    public static void setCameraMode(int mode) {
        cameraMode = mode;
    }

    /**
     * duration -1 stops any shake; otherwise the shake restarts and runs for duration frames.
     */
    public static void setCameraShake(int duration) {
        if (duration == -1) {
            stopShake();
            return;
        }
        shakeActive = true;
        shakeStep = 0;
        shakeDuration = duration;
    }

    private static void stopShake() {
        shakeStep = 0;
        shakeDuration = 0;
        shakeActive = false;
    }

    /**
     * The vertical offset is a decaying sine: sinDegrees(90 * step) cycles 0, 256, 0, -256 and is
     * scaled by 5 * remaining / duration px. Example: duration 8 at step 1 gives 5 * 7 * 256 >> 8
     * = 35, then / 8 = 4 px. Horizontal jitter is ±2 px, or ±4 while the player moves. The view is
     * kept inside the map.
     */
    private static void updateShake() {
        if (!shakeActive)
            return;
        int offX = 0;
        if (GameObject.isMoving())
            offX = 2;
        int amp = sinDegrees(90 * shakeStep);
        int yOffset = (5 * (shakeDuration - shakeStep) * amp >> 8) / shakeDuration;
        cameraX += randomRange(-(2 + offX), 2 + offX);
        cameraY = yOffset + cameraY + randomRange(-offX, offX);
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > mapWidth * 12 - 176) {
            cameraX = mapWidth * 12 - 176;
        }
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > mapHeight * 12 - 196) {
            cameraY = mapHeight * 12 - 196;
        }
        shakeStep++;
        if (shakeStep > shakeDuration)
            stopShake();
    }

    /**
     * Chooses where the camera should head. Living tracked enemies near the player pull the target
     * 45% of the way toward their mean position. Without such enemies, follow mode 0 leads the
     * player by a look-ahead for each direction, eased while the player moves. curve or follow
     * mode 1 centres the hero exactly, and the result is clamped to the map.
     */
    private static void updateCameraTarget(boolean curve) {
        int sumX = 0;
        int sumY = 0;
        int count = 0;
        for (int i = 0; i < GameObject.enemyCount; i++) {
            GameObject obj;
            int[] delta;
            // An enemy counts only within about 158 px by approxLength, and within 158 px
            // horizontally and 176 px vertically.
            if ((obj = GameObject.enemies[i]).health > 0 && obj.isTracked()
                    && vecLength(delta = subVec2(GameObject.player.pos, obj.pos)) >> 8 < 158
                    && Math.abs(delta[0] >> 8) < 158 && Math.abs(delta[1] >> 8) < 176) {
                sumX += obj.pos[0] >> 8;
                // delta is player minus enemy, so a positive y means the enemy is above; its point
                // is taken 24 px higher still.
                if (delta[1] > 0) {
                    sumY += (obj.pos[1] >> 8) - 24;
                } else {
                    sumY += obj.pos[1] >> 8;
                }
                count++;
            }
        }
        if (count > 0) {
            int px = GameObject.player.pos[0] >> 8;
            int py = GameObject.player.pos[1] >> 8;
            // 88 and 98 are half of the 176x196 view. Example: player x 500 and enemy mean 600
            // give 500 - (-100 * 90 / 100 / 2) - 88 = 457.
            int targetX = px - (px - sumX / count) * 90 / 100 / 2 - 88;
            int targetY = py - (py - sumY / count) * 90 / 100 / 2 - 98;
            // More than a screen away the target jumps; otherwise it covers 2/8 of the gap per
            // frame.
            if (Math.abs(cameraTargetX - (GameObject.player.pos[0] >> 8)) > 176) {
                cameraTargetX = targetX;
            } else {
                cameraTargetX += (targetX - cameraTargetX) * 2 / 8;
            }
            if (Math.abs(cameraTargetY - (GameObject.player.pos[1] >> 8)) > 196) {
                cameraTargetY = targetY;
            } else {
                cameraTargetY += (targetY - cameraTargetY) * 2 / 8;
            }
            moveCamera(true, false);
        } else {
            // The easing rate is (speedLevel + 1) / 8 of the gap per frame, at most 7/8.
            int speed = GameObject.speedLevel;
            if (++speed >= 8)
                speed = 8 - 1;
            if (GameObject.cameraFollowMode == 0) {
                int dir = GameObject.player.direction;
                // lookOffsets holds four (x, y) pairs; dir / 2 * 2 picks one pair for each two
                // adjacent directions.
                int cx = GameObject.lookOffsets[dir / 2 * 2];
                int cy = GameObject.lookOffsets[dir / 2 * 2 + 1];
                if (GameObject.aiming) {
                    if (GameObject.aimDirection != 4 && GameObject.aimDirection != 0) {
                        cy = GameObject.lookOffsets[3];
                        cx = GameObject.lookOffsets[GameObject.aimDirection / 2 * 2];
                    } else {
                        cy = GameObject.lookOffsets[GameObject.aimDirection / 2 * 2 + 1];
                        cx = GameObject.lookOffsets[0];
                    }
                }
                if (Math.abs(cameraTargetX - (GameObject.player.pos[0] >> 8)) > 176) {
                    cameraTargetX = cx + (GameObject.player.pos[0] >> 8);
                } else if (GameObject.isMoving()) {
                    int target = cx + (GameObject.player.pos[0] >> 8);
                    cameraTargetX += (target - cameraTargetX) * speed / 8;
                }
                if (Math.abs(cameraTargetY - (GameObject.player.pos[1] >> 8)) > 196) {
                    cameraTargetY = cy + (GameObject.player.pos[1] >> 8);
                } else if (GameObject.isMoving()) {
                    int target = cy + (GameObject.player.pos[1] >> 8);
                    cameraTargetY += (target - cameraTargetY) * speed / 8;
                }
            }
        }
        if (GameObject.cameraFollowMode == 1 || curve) {
            cameraTargetX = (GameObject.hero.pos[0] >> 8) - 88;
            cameraTargetY = (GameObject.hero.pos[1] >> 8) - 98;
        }
        if (cameraTargetX < 0) {
            cameraTargetX = 0;
        } else if (cameraTargetX + 176 > mapWidth * 12) {
            cameraTargetX = mapWidth * 12 - 176;
        }
        if (cameraTargetY < 0) {
            cameraTargetY = 0;
        } else if (cameraTargetY + 196 > mapHeight * 12) {
            cameraTargetY = mapHeight * 12 - 196;
        }
    }

    /**
     * damp freezes the camera for this frame; otherwise the step comes from clampStep().
     */
    private static int scaledDelta(int delta, boolean damp) {
        if (damp) return 0;
        return clampStep(delta);
    }

    /**
     * Step size from distance: 20 px or more moves 9, 5 to 19 moves a quarter plus one (12 gives
     * 4), 2 to 4 moves 1, and 0 or 1 moves the whole gap. The sign of delta is kept.
     */
    private static int clampStep(int delta) {
        int sign;
        if (delta > 0) {
            sign = 1;
        } else if (delta == 0) {
            sign = 0;
        } else {
            sign = -1;
        }
        int absDelta;
        if ((absDelta = delta * sign) >= 20) {
            absDelta = 8 + 1;
        } else if (absDelta >= 5) {
            absDelta = absDelta * 25 / 100 + 1;
        } else if (absDelta > 1) {
            absDelta = 1;
        }
        return absDelta * sign;
    }

    /**
     * Keeps the view off an active blocker object. Its bounds are 8-bit fixed point, where 45056,
     * 56320, 28160 and 14848 are 176, 220, 110 and 58 px. A blocker wider than tall puts the view
     * below it when its top is in the upper half, else above it. A taller one puts the view to its
     * right when its left edge is within 58 px of the view's left, else to its left.
     */
    private static void clampToBlocker() {
        GameObject blocker;
        if (GameObject.blockerIndex > 0 && GameObject.objects[GameObject.blockerIndex] != null
                && GameObject.objects[GameObject.blockerIndex].active) {
            blocker = GameObject.objects[GameObject.blockerIndex];
            if (blocker.bounds[0] < (cameraX << 8) + 45056 && blocker.bounds[2] > (cameraX << 8) &&
                    blocker.bounds[1] < (cameraY << 8) + 56320 && blocker.bounds[3] > (cameraY << 8)) {
                if (blocker.bounds[2] - blocker.bounds[0] > blocker.bounds[3] - blocker.bounds[1]) {
                    if (blocker.bounds[1] < (cameraY << 8) + 28160) {
                        cameraY = blocker.bounds[3] >> 8;
                    } else {
                        cameraY = blocker.bounds[1] - 56320 >> 8;
                    }
                } else if (blocker.bounds[0] < (cameraX << 8) + 14848) {
                    cameraX = blocker.bounds[2] >> 8;
                } else {
                    cameraX = blocker.bounds[0] - 45056 >> 8;
                }
            }
        }
    }

    /**
     * smooth false jumps straight to the target. Otherwise each axis takes a clampStep() step, and
     * the shorter axis is scaled by the ratio of the gaps so the camera moves along a line.
     * Example: gaps 40 and 10 give steps 9 and 3, and 3 * 10 / 40 = 0 for y. Blocker and map
     * limits are applied last.
     */
    private static void moveCamera(boolean smooth, boolean damp) {
        if (!smooth) {
            cameraX = cameraTargetX;
            cameraY = cameraTargetY;
        } else {
            int dx = cameraTargetX - cameraX;
            int dy = cameraTargetY - cameraY;
            cameraDx = scaledDelta(dx, damp);
            cameraDy = scaledDelta(dy, damp);
            if (Math.abs(dx) > Math.abs(dy)) {
                cameraDy = cameraDy * Math.abs(dy) / Math.abs(dx);
            } else if (dy != 0) {
                cameraDx = cameraDx * Math.abs(dx) / Math.abs(dy);
            }
            cameraX += cameraDx;
            cameraY += cameraDy;
        }
        clampToBlocker();
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > mapWidth * 12 - 176) {
            cameraX = mapWidth * 12 - 176;
        }
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > mapHeight * 12 - 196) {
            cameraY = mapHeight * 12 - 196;
        }
    }

    /**
     * Runs the camera mode logic, then the shake, then publishes viewBounds and cullBounds for
     * object code in the same frame.
     */
    private static void updateCameraMode() {
        switch (cameraMode) {
            case 0:
                updateCameraTarget(false);
                moveCamera(true, (GameObject.speedLevel == 0));
                break;
            case 1:
                cameraTargetX = fromFixed(scrollTargetX);
                cameraTargetY = fromFixed(scrollTargetY);
                moveCamera(false, false);
                break;
            case 2:
                updateCameraPan();
                break;
            case 3:
                updateCameraTarget(true);
                moveCamera(true, false);
                // Mode 3 hands over to normal following once the camera is within 1 px of the
                // target on both axes.
                if (Math.abs(cameraTargetX - cameraX) <= 1 && Math.abs(cameraTargetY - cameraY) <= 1)
                    setCameraMode(0);
                break;
            default:
                break;
        }
        updateShake();
        viewBounds[0] = cameraX << 8;
        viewBounds[1] = cameraY << 8;
        viewBounds[2] = cameraX + 176 << 8;
        viewBounds[3] = cameraY + 196 << 8;

        cullBounds[0] = cameraX - 30 << 8;
        cullBounds[1] = cameraY - 30 << 8;
        cullBounds[2] = cameraX + 176 + 30 << 8;
        cullBounds[3] = cameraY + 220 + 30 << 8;
    }

    /**
     * Sets up a pan that centres (x, y) in the view over speed steps; the mode must be set to 2
     * separately. Steps are 16.16 fixed point rounded down to even. Example: 100 px over 10 steps
     * gives (100 << 16) / 10 / 2 << 1 = 655360, which is 10 px per step. speed 0 or less leaves
     * the pan unchanged.
     */
    public static void startCameraPan(int x, int y, int speed) {
        if (speed > 0) {
            panDeltaX = x - cameraX - 88;
            panDeltaY = y - cameraY - 98;
            panSteps = speed;
            panStepX = (panDeltaX << 16) / panSteps / 2 << 1;
            panStepY = (panDeltaY << 16) / panSteps / 2 << 1;
            panFixedX = cameraX << 16;
            panFixedY = cameraY << 16;
        }
    }

    private static void updateCameraPan() {
        if (panSteps > 0) {
            panFixedX += panStepX;
            panFixedY += panStepY;
            panSteps--;
        }
        // Whole pixels are the high 16 bits; the result is then clamped to the map and the
        // blocker.
        cameraX = (short) (panFixedX >> 16);
        cameraY = (short) (panFixedY >> 16);
        cameraX = (short) Math.min(mapWidth * 12 - 176, cameraX);
        cameraX = (short) Math.max(cameraX, 0);
        cameraY = (short) Math.min(mapHeight * 12 - 196, cameraY);
        cameraY = (short) Math.max(cameraY, 0);
        clampToBlocker();
    }

    /**
     * Loads a stage in chunks, one per frame, so the loading bar repaints between them.
     * transitionStep selects the chunk and advances: 0 tile sets from "/c", 4 objects and script
     * from "/b", 8 maps from "/a1".."/a3", 12 to 60 sprite data, 60 to 90 sprite images, 90
     * freeing buffers, 95 text and tile remapping, ending at 100.
     */
    private static void loadLevelStep(int stage) {
        System.gc();
        try {
            Thread.sleep(1L);
        } catch (Exception ex) {
        }
        // In the campaign, the stage and difficulty are saved as soon as loading starts, so
        // continue resumes at this stage.
        if (transitionStep == 0) {
            if (gameMode == 0) {
                savedStage = stageIndex;
                savedDifficulty = difficulty;
                saveProgress();
            }
            splashImage = null;
            openResource("/c", false);
            layerCount = 2;
            tileSets = new Sprite[layerCount];
            tileBytes = new byte[layerCount][];
            tileImages = new Image[layerCount][2];
            for (int i = 0; i < layerCount; i++) {
                tileSets[i] = new Sprite();
                int extraOffset = 0;
                if (i == 2)
                    extraOffset = 192;
                // Tile image and tile byte resources are stored as pairs per stage and layer:
                // entry stage*2+layer in tileImageEntries and tileByteEntries.
                tileSets[i].loadTiles(readResource(tileImageEntries[stage * 2 + i]), 0, extraOffset);
                tileSets[i].setPalette(bankTable[stage][i]);
                buildSpriteImages(tileSets[i], tileImages[i], false);
                tileSets[i].releaseData();
                // Reads go image then bytes for each layer, ascending in the streamed pack: stage
                // 0 reads entries 0, 1, 4, 5 and stage 2 reads 2, 3, 6, 7.
                tileBytes[i] = readResource(tileByteEntries[stage * 2 + i]);
            }
            closeResource();
            transitionStep += 4;
            return;
        }
        if (transitionStep == 4) {
            openResource("/b", false);
            levelData = readResource(stage * 2);
            scriptData = readResource(stage * 2 + 1);
            closeResource();
            transitionStep += 4;
            return;
        }
        if (transitionStep == 8) {
            tileMaps = new byte[layerCount][];
            tileModules = new short[layerCount][];
            tileCols = new int[layerCount];
            tileRows = new int[layerCount];
            tileCount = new int[layerCount];
            // Each layer reopens its stage's pack, so the forward-only reader can start again for
            // layer 1. Stages 0-1 use "/a1", 2-3 "/a2" and 4 "/a3". Example for stage 3: layer 0
            // uses entries 6 to 8 and layer 1 entries 9 to 11.
            openResource("/a", false);
            for (int i = 0; i < layerCount; i++) {
                int idx = bankOffsets[stage] + i * 3;
                if (stage < 2) {
                    openResource("/a1", false);
                } else if (stage < 4) {
                    openResource("/a2", false);
                } else {
                    openResource("/a3", false);
                }
                // Header layout: columns (LE16), rows (LE16), count byte, then count LE16 module
                // indices. The entries are read in ascending order because a streamed resource
                // cannot go back.
                byte[] hdr = readResource(idx);
                tileMaps[i] = readResource(idx + 1);
                tileCols[i] = readShortLE(hdr, 0);
                tileRows[i] = readShortLE(hdr, 2);
                tileCount[i] = tileCols[i] * tileRows[i];
                int len = hdr[4] & 0xFF;
                tileModules[i] = new short[len];
                int k = 0;
                for (int p = 5; k < len; p += 2) {
                    tileModules[i][k] = readShortLE(hdr, p);
                    k++;
                }
                if (i == 0) {
                    tileFlags = readResource(idx + 2);
                    continue;
                }
                byte[] flags = readResource(idx + 2);
                for (int j = 0; j < flags.length; j++) {
                    // Layer 1's flip bits are shifted into bits 2-3 of the same byte, the layout
                    // drawTile() reads with >> layer * 2.
                    tileFlags[j] = (byte) (tileFlags[j] | flags[j] << i * 2);
                }
            }
            closeResource();
            System.gc();
            mapWidth = tileCols[0];
            mapHeight = tileRows[0];
            // The sprite pack stays open across the next frames while sprites are read one per
            // frame.
            actorSprites = new Sprite[50];
            openResource("/spr", false);
            transitionStep += 4;
            loadIndex = 0;
            spriteIndex = 0;
            return;
        }
        if (transitionStep < 60) {
            loadSprite(spriteIds[loadIndex]);
            // Spreads the remaining progress to 60 evenly over the remaining sprites, ending
            // exactly at 60 because the last division is by 1. With 7 sprites, starting from 12:
            // 18, 25, 32, 39, 46, 53, 60.
            transitionStep += (60 - transitionStep) / (spriteIds.length - loadIndex++);
            return;
        }
        if (transitionStep < 90) {
            // Only sprites with flag 0x2 get images. The palette loop runs once, so only palette 0
            // is built.
            if ((actorSprites[spriteIds[spriteIndex]].flags & 0x2) != 0) {
                if (spriteFlags[spriteIndex] < 0) {
                    actorSprites[spriteIds[spriteIndex]].images = new Image[actorSprites[spriteIds[spriteIndex]].paletteCount][2];
                    for (int i = 0; i < 1; i++) {
                        actorSprites[spriteIds[spriteIndex]].setPalette(i);
                        buildSpriteImages(actorSprites[spriteIds[spriteIndex]], actorSprites[spriteIds[spriteIndex]].images[i],
                                (spriteFlags[spriteIndex] == -1));
                    }
                    actorSprites[spriteIds[spriteIndex]].releaseData();
                } else {
                    for (int i = 0; i < 1; i++) {
                        byte[] raw = readResource(spriteFlags[spriteIndex] + i);
                        actorSprites[spriteIds[spriteIndex]].images[i][0] = Image.createImage(raw, 0, raw.length);
                    }
                }
            }
            // Same spreading up to 90: from 60 with 7 sprites it gives 64, 68, 72, 76, 80, 85, 90.
            transitionStep += (90 - transitionStep) / (spriteIds.length - spriteIndex++);
            return;
        }
        // The PNG and shared sprite buffers are no longer needed and are released; writePng()
        // allocates again on its next use.
        if (transitionStep == 90) {
            closeResource();
            pngBuffer = null;
            Sprite.sharedBuffer = null;
            transitionStep += 5;
            return;
        }
        // remapTileBytes() must run once, after both layers' tile bytes and module indices are
        // loaded. composeCollision() depends on its result.
        if (transitionStep == 95) {
            loadTextTable(1);
            remapTileBytes();
            transitionStep += 5;
        }
    }

    /**
     * Puts the camera at the origin, creates the tile buffer and starts the level from its
     * beginning.
     */
    private void startLevel() {
        cameraX = 0;
        cameraY = 0;
        createBuffer();
        startGame(null);
        gameState = 3;
    }

    /**
     * Drops the map, tile and object data after a level, before the next load or the menu.
     */
    private static void unloadLevel() {
        clearSprites();
        clearLevelData();
        System.gc();
    }

    private static void clearSprites() {
        tileSets = null;
        tileBytes = null;
        tileModules = null;
        tileMaps = null;
        tileImages = null;
        tileCols = null;
        tileRows = null;
        tileCount = null;
        tileFlags = null;
        collisionMap = null;
        collisionTemp = null;
        mapWidth = 0;
        mapHeight = 0;
        spriteIndex = 0;
        stateSnapshot = null;
        bufferImage = null;
        bufferGfx = null;
    }

    /**
     * Frees the objects and the images of the loaded sprite slots; actorSprites must still be set
     * when this runs.
     */
    private static void clearLevelData() {
        GameObject.hero = null;
        GameObject.player = null;
        GameObject.objects = null;
        GameObject.clearLists();
        GameObject.releaseResources();
        for (int i = 0; i < spriteIds.length; i++) {
            actorSprites[spriteIds[i]].images[0] = null;
        }
        actorSprites = null;
        levelData = null;
        stateSnapshot = null;
        GameObject.target = null;
        GameObject.crosshair = null;
        GameObject.releaseGraphics();
    }

    /**
     * Parses levelData into the 400-slot object table. Each record is a count byte n, then n
     * signed LE16 fields: type, slot, x, y and n - 4 extra values, so n must be at least 4 and at
     * most 44; n = 6 takes 13 bytes. Type 100 records a path in GameObject.paths instead of an
     * object. 106 and 302 make kind 5, 107 kind 6, 103 kind 2 with variant 9, and other types use
     * their own value.
     */
    private static void loadObjects() {
        int i = 0;
        int pos = 0;
        int[] fields = new int[44];
        byte[] data = levelData;
        GameObject.objects = new GameObject[400];
        if (GameObject.paths == null)
            GameObject.paths = new int[255][];
        while (pos < data.length) {
            for (i = 0; i < 44; i++) {
                fields[i] = 0;
            }
            int n = data[pos++] & 0xFF;
            for (i = 0; i < n; i++) {
                fields[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
            }
            int type = fields[0];
            int slot = fields[1];
            int x = fields[2];
            int y = fields[3];
            int[] extra = new int[n - 4];
            for (i = 0; i < n - 4; i++)
                extra[i] = fields[i + 4];
            if (type == 0) {
                GameObject.objects[slot] = new GameObject(type, x, y, extra);
                // A type 0 record whose object has kind 1 is rebuilt as the player, and the camera
                // jumps to it.
                if (1 == GameObject.objects[slot].kind) {
                    GameObject.objects[slot] = new GameObject(type, x, y, extra);
                    GameObject.player = GameObject.objects[slot];
                    GameObject.objects[slot].initPlayer();
                    snapCamera();
                }
            } else if (type == 1) {
                GameObject.objects[slot] = new GameObject(type, x, y, extra);
            } else if (type == 202) {
                GameObject.objects[slot] = new GameObject(type, x, y, extra);
            } else if (type == 106) {
                GameObject.objects[slot] = new GameObject(5, x, y, extra);
            } else if (type == 302) {
                GameObject.objects[slot] = new GameObject(5, x, y, extra);
            } else if (type == 107) {
                GameObject.objects[slot] = new GameObject(6, x, y, extra);
            } else if (type == 100) {
                if (slot < GameObject.paths.length)
                    GameObject.paths[slot] = GameObject.createPath(x, y, extra);
            } else if (type == 103) {
                GameObject.objects[slot] = new GameObject(2, x, y, extra);
                GameObject.objects[slot].variant = 9;
            } else {
                GameObject.objects[slot] = new GameObject(type, x, y, extra);
            }
            if (GameObject.objects[slot] != null)
                GameObject.objects[slot].slot = slot;
        }
        // Paths are linked in a second pass, after every path record has been read.
        if (GameObject.objects != null) {
            for (int k = 0; k < GameObject.objects.length; k++) {
                if (GameObject.objects[k] != null && (GameObject.objects[k].kind == 100 || GameObject.objects[k].kind == 104)) {
                    GameObject.objects[k].linkPath();
                }
            }
        }
        if (effectObjects != null) {
            effectObjects[0] = new GameObject(5, 0, 0, 0, 0, 33);
            effectObjects[1] = new GameObject(5, 0, 0, 0, 0, 34);
            effectObjects[2] = new GameObject(5, 0, 0, 0, 0, 35);
            for (i = 0; i < 3; i++)
                effectObjects[i].active = false;
        }
        GameObject.spareObject = new GameObject(5, 0, 0, 0, 0, 0);
    }

    /**
     * The last two decimal digits choose the slot, and 100 to 199 are refused. Example: 205 gives
     * slot 5, while 150 gives null.
     */
    public static Sprite getSprite(int index) {
        if (index >= 0 && index % 100 < actorSprites.length && (index <= 99 || index >= 200)) {
            int slot = index % 100;
            return actorSprites[slot];
        }
        return null;
    }

    private static Sprite loadFontSprite(int index) {
        if (fontSprites[index] == null) {
            openResource("/font_spr", false);
            fontSprites[index] = new Sprite(index);
            fontSprites[index].load(readResource(index), 0);
            closeResource();
        }
        return fontSprites[index];
    }

    /**
     * Reads from whichever pack is open ("/spr" during level loading); indices must come in
     * ascending order for the streamed read.
     */
    private static void loadSprite(int index) {
        if (actorSprites[index] == null) {
            actorSprites[index] = new Sprite(index);
            actorSprites[index].load(readResource(index), 0);
        }
    }

    /**
     * Writes val in little-endian order and returns the next index, so calls can be chained.
     */
    private static int writeIntLE(byte[] buf, int idx, int val) {
        buf[idx++] = (byte) (val & 0xFF);
        buf[idx++] = (byte) (val >>> 8 & 0xFF);
        buf[idx++] = (byte) (val >>> 16 & 0xFF);
        buf[idx++] = (byte) (val >>> 24 & 0xFF);
        return idx;
    }

    /**
     * The result is signed: bytes 0xFF 0xFF give -1, which tileModules uses for empty tiles.
     */
    private static short readShortLE(byte[] src, int idx) {
        return (short) ((src[idx++] & 0xFF) | (src[idx] & 0xFF) << 8);
    }

    private static int readIntLE(byte[] src, int idx) {
        return (src[idx++] & 0xFF) | (src[idx++] & 0xFF) << 8 | (src[idx++] & 0xFF) << 16 | (src[idx] & 0xFF) << 24;
    }

    /**
     * Builds the collision byte of each cell: layer 0's tile byte ORed with layer 1's. Cells with
     * tile id 255 or a negative module add nothing. tileBytes must already be indexed by tile id,
     * which remapTileBytes() does.
     */
    private static void composeCollision() {
        collisionTemp = new byte[tileMaps[0].length];
        for (int i = 0; i < tileMaps[0].length; i++) {
            if ((tileMaps[0][i] & 0xFF) != 255 && tileModules[0][tileMaps[0][i] & 0xFF] >= 0) {
                collisionTemp[i] = tileBytes[0][tileMaps[0][i] & 0xFF];
            } else {
                collisionTemp[i] = 0;
            }
        }
        for (int i = 0; i < tileMaps[1].length; i++) {
            if ((tileMaps[1][i] & 0xFF) != 255 && tileModules[1][tileMaps[1][i] & 0xFF] >= 0)
                collisionTemp[i] = (byte) (collisionTemp[i] | tileBytes[1][tileMaps[1][i] & 0xFF]);
        }
        assignCollision();
    }

    private static void assignCollision() {
        collisionMap = collisionTemp;
    }

    /**
     * Turns tileBytes from a table indexed by module number into one indexed by tile id, through
     * tileModules. Entries it cannot map stay 0.
     */
    private static void remapTileBytes() {
        for (int i = 0; i < layerCount; i++) {
            byte[] old = tileBytes[i];
            tileBytes[i] = new byte[tileModules[i].length];
            for (int j = 0; j < tileModules[i].length; j++) {
                if (tileModules[i][j] >= 0) {
                    // A module index past the old table throws, and the entry keeps its 0.
                    try {
                        tileBytes[i][j] = old[tileModules[i][j]];
                    } catch (Exception e) {
                    }
                }
            }
        }
        System.gc();
    }

    /**
     * tile is a world cell index (row * mapWidth + col), recomputed with this layer's column
     * count. Tile id 255, a tile byte of 64, or a negative module index draws nothing.
     */
    private static void drawTile(Graphics g, int tile, int x, int y, int layer) {
        if (tile < 0)
            return;
        int u = tile % mapWidth;
        int v = tile / mapWidth;
        int idx;
        if ((idx = v * tileCols[layer] + u) < 0)
            return;
        int tileIdx;
        if ((tileIdx = tileMaps[layer][idx] & 0xFF) != 255 && tileBytes[layer][tileIdx] != 64 && tileImages[layer] != null) {
            if (tileModules[layer][tileIdx] < 0)
                return;
            int module = tileModules[layer][tileIdx];
            // Clipping to the 12x12 cell lets drawRegion pick one tile out of the packed tile
            // image.
            g.setClip(x, y, 12, 12);
            g.drawRegion(tileImages[layer][0], tileSets[layer].moduleX[module] & 0xFF, tileSets[layer].moduleY[module] & 0xFF,
                    12, 12, flipTable[tileFlags[idx] >> layer * 2 & 0x3], x, y, 20);
        }
    }

    private static void drawTileAllLayers(Graphics g, int tile, int x, int y) {
        if (tile < 0)
            return;
        for (int layer = 0; layer < layerCount; layer++)
            drawTile(g, tile, x, y, layer);
    }

    public static boolean isPathClear(int x1, int y1, int x2, int y2, int flags) {
        return tracePath(x1, y1, x2, y2, flags, null);
    }

    /**
     * Samples the segment every half tile or less: count = 2 * (longest axis in tiles) + 1.
     * Positions keep 12 fractional bits. The start point is not tested and the end point is.
     * Example: 60 px across gives 11 samples about 5.45 px apart. A sample whose cell has any of
     * flags ends the path.
     */
    public static boolean tracePath(int x1, int y1, int x2, int y2, int flags, int[] hit) {
        if (hit != null) {
            hit[0] = x1;
            hit[1] = y1;
        }
        int dx = x2 - x1;
        int dy = y2 - y1;
        int count = (Math.max(Math.abs(dx) / 12, Math.abs(dy) / 12) << 1) + 1;
        int sx = (dx << 12) / count;
        int sy = (dy << 12) / count;
        int px = x1 << 12;
        int py = y1 << 12;
        for (int i = 0; i < count; i++) {
            px += sx;
            py += sy;
            if (hasTileFlagAtPixel(px >> 12, py >> 12, flags)) {
                if (hit != null) {
                    hit[0] = px >> 12;
                    hit[1] = py >> 12;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Outside the map, any flag in 0xC (4 or 8) counts as set, so map edges block those checks;
     * other flags read as clear there.
     */
    public static boolean hasTileFlag(int tx, int ty, int flags) {
        if (tx >= 0 && tx < tileCols[0] && ty >= 0 && ty < tileRows[0]) {
            int idx = ty * tileCols[0] + tx;
            if ((collisionMap[idx] & flags) != 0)
                return true;
        } else if ((0xC & flags) != 0) {
            return true;
        }
        return false;
    }

    public static boolean hasTileFlagAtPixel(int x, int y, int flags) {
        return hasTileFlag(x / 12, y / 12, flags);
    }

    /**
     * Flag 8 marks a cell as blocking.
     */
    public static boolean isWalkable(int tx, int ty) {
        if (!hasTileFlag(tx, ty, 8))
            return true;
        return false;
    }

    /**
     * After this, the next buffer update redraws the whole visible area.
     */
    private static void invalidateCache() {
        cachedTileX = -1;
        cachedTileY = -1;
        lastViewX = -1;
        lastViewY = -1;
    }

    /**
     * 204 / 12 = 17 columns and 228 / 12 = 19 rows. The 176x196 view at any offset touches at most
     * 16 columns and 18 rows, so the buffer always holds the whole view plus a margin.
     */
    private static void createBuffer() {
        bufferImage = Image.createImage(204, 228);
        bufferGfx = bufferImage.getGraphics();
        bufferX = 0;
        bufferY = 0;
        bufferW = 176;
        bufferH = 196;
    }

    private static void updateBufferAt(int x, int y) {
        updateTileBuffer(x, y, null);
    }

    /**
     * Brings the wrapped buffer up to date for a view at world pixel (fx, fy). If the view stays
     * on the same tile, nothing is drawn. After invalidateCache() or setCameraPos(), or after a
     * jump of 17 columns or 19 rows, the whole 17x19 tile area is redrawn; otherwise only the
     * column and row strips on the side the view moved toward. When obj is set, it is drawn over
     * those areas instead of tiles and decorations.
     */
    static void updateTileBuffer(int fx, int fy, GameObject obj) {
        int tileX = fx / 12;
        int tileY = fy / 12;
        while (fx + 176 > viewLeft + 204) {
            viewLeft += 12;
        }
        while (fx < viewLeft && viewLeft > 0) {
            viewLeft -= 12;
        }
        while (fy + 196 > viewTop + 228) {
            viewTop += 12;
        }
        while (fy < viewTop && viewTop > 0) {
            viewTop -= 12;
        }
        int lastTx = lastViewX / 12;
        int lastTy = lastViewY / 12;
        if (tileX == cachedTileX && tileY == cachedTileY) {
            lastViewX = fx;
            lastViewY = fy;
            return;
        }
        if (cachedTileX == -1 && cachedTileY == -1 || Math.abs(tileX - lastTx) >= 17 || Math.abs(tileY - lastTy) >= 19) {
            redrawTileRect(tileX, tileY, tileX + 17, tileY + 19, obj);
        } else {
            // only the column and row strips that scrolled into view are redrawn
            int startX = fx >= lastViewX ? lastTx : tileX;
            int startY = fy >= lastViewY ? lastTy : tileY;
            int endX = tileX + lastTx - startX;
            int endY = tileY + lastTy - startY;
            int colFrom = lastViewX < fx ? startX + 17 : startX;
            int colTo = colFrom - startX + endX;
            if (colFrom == colTo) {
                if (fx > lastViewX) {
                    colFrom--;
                } else if (fx < lastViewX) {
                    colTo++;
                }
            }
            int colTop = lastViewY <= fy ? endY : startY;
            redrawTileRect(colFrom, colTop, colTo, colTop + 19, obj);
            int rowFrom = lastViewY < fy ? startY + 19 : startY;
            int rowTo = lastViewY < fy ? endY + 19 : endY;
            if (rowFrom == rowTo) {
                if (fy > lastViewY) {
                    rowFrom--;
                } else if (fy < lastViewY) {
                    rowTo++;
                }
            }
            redrawTileRect(endX, rowFrom, startX + 17, rowTo, obj);
        }
        cachedTileX = tileX;
        cachedTileY = tileY;
        lastViewX = fx;
        lastViewY = fy;
    }

    /**
     * Redraws tiles x1..x2-1 by y1..y2-1 (ends clipped to the map) into the wrapped buffer, then
     * the decorations that overlap them, or only obj when one is given. Tile (u, v) goes to (u *
     * 12 % 204, v * 12 % 228).
     */
    static void redrawTileRect(int x1, int y1, int x2, int y2, GameObject obj) {
        if (x2 > mapWidth)
            x2 = mapWidth;
        if (y2 > mapHeight)
            y2 = mapHeight;
        if (x1 != x2 && y1 != y2) {
            if (obj == null) {
                bufferGfx.setClip(0, 0, 204, 228);
                setClip(0, 0, 204, 228);
                for (int u = x1; u < x2; u++) {
                    int tileId = u + y1 * mapWidth;
                    int dstX = u * 12 % 204;
                    for (int v = y1; v < y2; v++) {
                        int dstY = v * 12 % 228;
                        drawTileAllLayers(bufferGfx, tileId, dstX, dstY);
                        tileId += mapWidth;
                    }
                }
            }
            int fx = x1 * 12;
            int fy = y1 * 12;
            int sx = fx % 204;
            int sw = (x2 - x1) * 12;
            // dx and dy are the world coordinates of the buffer origin for this piece, so
            // drawOnto() maps world to buffer by subtracting them. Example: x1 = 20 gives fx 240,
            // sx 36 and dx 204, so world x 250 lands at buffer x 46.
            int dx = fx - sx;
            // the buffer wraps around, so a rectangle may span up to two pieces per axis
            for (int col = 0; col < 2; col++) {
                int sy = fy % 228;
                int sh = (y2 - y1) * 12;
                int dy = fy - sy;
                for (int row = 0; row < 2; row++) {
                    setClip(sx, sy, sw, sh);
                    int[] box = new int[4];
                    box[0] = x1 * 12 << 8;
                    box[2] = x2 * 12 << 8;
                    box[1] = y1 * 12 << 8;
                    box[3] = y2 * 12 << 8;
                    if (obj == null) {
                        for (int i = 0; i < GameObject.decorCount; i++) {
                            if (GameObject.decors[i].visible && GameObject.overlaps(GameObject.decors[i].bounds, box))
                                GameObject.decors[i].drawOnto(bufferGfx, dx, dy);
                        }
                    } else {
                        obj.drawOnto(bufferGfx, dx, dy);
                    }
                    if (sy + sh <= 228) {
                        break;
                    }
                    dy += 228;
                    sh -= 228 - sy;
                    sy = 0;
                }
                if (sx + sw <= 204) {
                    return;
                }
                dx += 204;
                sw -= 204 - sx;
                sx = 0;
            }
        }
    }

    /**
     * Shows the wrapped buffer as one picture: the camera position modulo the buffer size splits
     * it into up to four pieces. Example: cameraX 250 gives u = 46, so buffer columns 46 to 203
     * fill screen x 0 to 157 and buffer columns from 0 fill screen x from 158.
     */
    private static void drawBufferTiles() {
        int u = cameraX % 204;
        int v = cameraY % 228;
        int w0 = 204 - u;
        int w1 = u;
        int h0 = 228 - v;
        int h1 = v;
        drawBufferRect(0, 0, w0, h0, -u, -v);
        drawBufferRect(w0, 0, w1, h0, w0, -v);
        drawBufferRect(0, h0, w0, h1, -u, h0);
        drawBufferRect(w0, h0, w1, h1, w0, h0);
    }

    private static void drawBufferRect(int x, int y, int w, int h, int ox, int oy) {
        drawClippedImage(gfx, bufferImage, bufferX, bufferY, bufferW, bufferH, x, y, w, h, ox, oy);
    }

    /**
     * Intersects the target rectangle with the (bx, by, bw, bh) area, clips to the result and
     * draws the whole image at (ox, oy); an empty intersection draws nothing.
     */
    private static void drawClippedImage(Graphics g, Image img, int bx, int by, int bw, int bh, int x, int y, int w, int h, int ox, int oy) {
        if (x < bx) {
            w = w - bx + x;
            x = bx;
        }
        if (y < by) {
            h = h - by + y;
            y = by;
        }
        if (x + w > bx + bw) {
            w = bx + bw - x;
        }
        if (y + h > by + bh) {
            h = by + bh - y;
        }
        if (w <= 0 || h <= 0) return;
        g.setClip(x, y, w, h);
        g.drawImage(img, ox, oy, 20);
    }

    /**
     * Script bytes: byte 0 is skipped, then come blocks of an LE16 length followed by a body, and
     * the loop walks past id blocks. Example: lengths 10 and 4 put script 1's body at 15 up to 19.
     * A negative id only marks scripts active and stops any scroll. The camera position becomes
     * the scroll start, so mode 1 does not jump.
     */
    static boolean startScript(int id) {
        scriptActive = true;
        if (id < 0) {
            scriptCursor = -1;
            scrollDeltaX = 0;
            scrollDeltaY = 0;
            scrollFrames = 0;
            return false;
        }
        scriptCursor = 0;
        scriptStart = 1;
        scriptEnd = readShortLE(scriptData, scriptStart);
        while (scriptCursor < id) {
            scriptCursor++;
            scriptStart += 2 + scriptEnd;
            scriptEnd = readShortLE(scriptData, scriptStart);
        }
        scriptStart += 2;
        scriptEnd += scriptStart;
        scriptPos = scriptStart;
        scriptSteps = 0;
        scriptWait = 0;
        scrollDeltaX = 0;
        scrollDeltaY = 0;
        scrollFrames = 0;
        scriptActors = new GameObject[150];
        scriptVars = new int[32];
        scrollTargetX = toFixed(cameraX);
        scrollTargetY = toFixed(cameraY);
        return true;
    }

    static void stopScript() {
        if (!scriptActive)
            return;
        scriptActive = false;
        scriptActors = null;
        scriptVars = null;
    }

    /**
     * Each frame it eases the scroll target, updates script actors that lack flag 0x20000000, then
     * executes commands until a wait, an unfinished animation, the end of the body or a jump to
     * another script. skipWaits ends a wait at once and ignores animation waits.
     */
    private static void runScript(boolean skipWaits) {
        if (scriptPos == scriptEnd && scriptWait == 0) {
            stopScript();
            return;
        }
        if (scrollFrames > 0) {
            // Each frame covers 1/scrollFrames of the remaining distance, a straight-line move:
            // from 0 toward 1000 over 4 frames gives 250, 500, 750, 1000.
            scrollTargetX = ((scrollFrames - 1) * scrollTargetX + scrollDeltaX) / scrollFrames;
            scrollTargetY = ((scrollFrames - 1) * scrollTargetY + scrollDeltaY) / scrollFrames;
            scrollFrames--;
        }
        for (int i = 0; i < 150; i++) {
            GameObject obj;
            if ((obj = scriptActors[i]) != null && (obj.flags & 0x20000000) == 0) {
                obj.update();
                obj.animate();
            }
        }
        do {
            if (scriptWait > 0) {
                scriptWait--;
                if (skipWaits) {
                    scriptWait = 0;
                    return;
                }
                return;
            }
            if (scriptPos >= scriptEnd)
                return;
            int commandStart = scriptPos;
            byte opcode = scriptData[scriptPos++];
            scriptSteps++;
            int slot;
            int value;
            int idx;
            short x;
            short y;
            int dur;
            int mask;
            switch (opcode) {
                // Opcode 29 has one operand byte, which is skipped.
                case 29:
                    scriptPos++;
                    break;
                // Spawns an actor: slot, one skipped byte, kind, x and y as LE16 pixels, and a
                // last byte passed to the constructor.
                case 21:
                    slot = scriptData[scriptPos++] & 0xFF;
                    scriptPos++;
                    int kind = scriptData[scriptPos++] & 0xFF;
                    x = readShortLE(scriptData, scriptPos);
                    scriptPos += 2;
                    y = readShortLE(scriptData, scriptPos);
                    scriptPos += 2;
                    idx = scriptData[scriptPos++] & 0xFF;
                    scriptActors[slot] = new GameObject(kind, x, y, idx);
                    break;
                // Positions are pixels in the script and 8-bit fixed point in objects.
                case 31:
                    slot = scriptData[scriptPos++] & 0xFF;
                    x = readShortLE(scriptData, scriptPos);
                    scriptPos += 2;
                    y = readShortLE(scriptData, scriptPos);
                    scriptPos += 2;
                    scriptActors[slot].targetX = x << 8;
                    scriptActors[slot].targetY = y << 8;
                    break;
                case 30:
                    slot = scriptData[scriptPos++] & 0xFF;
                    x = readShortLE(scriptData, scriptPos);
                    scriptPos += 2;
                    y = readShortLE(scriptData, scriptPos);
                    scriptPos += 2;
                    scriptActors[slot].pos[0] = x << 8;
                    scriptActors[slot].pos[1] = y << 8;
                    break;
                // Opcodes 23 and 24 set and clear flag bits given as an LE32 mask.
                case 23:
                    slot = scriptData[scriptPos++] & 0xFF;
                    mask = readIntLE(scriptData, scriptPos);
                    scriptPos += 4;
                    scriptActors[slot].flags |= mask;
                    break;
                case 24:
                    slot = scriptData[scriptPos++] & 0xFF;
                    mask = readIntLE(scriptData, scriptPos);
                    scriptPos += 4;
                    scriptActors[slot].flags &= ~mask;
                    break;
                case 26:
                    slot = scriptData[scriptPos++] & 0xFF;
                    value = scriptData[scriptPos++] & 0xFF;
                    scriptActors[slot].setAnimation(value);
                    break;
                // Plays the animation index plus a script variable; for example, value 2 with
                // scriptVars[idx] = 3 plays animation 5.
                case 27:
                    slot = scriptData[scriptPos++] & 0xFF;
                    value = scriptData[scriptPos++] & 0xFF;
                    idx = scriptData[scriptPos++] & 0xFF;
                    scriptActors[slot].setAnimation(value + scriptVars[idx]);
                    break;
                case 33:
                    slot = scriptData[scriptPos++] & 0xFF;
                    value = scriptData[scriptPos++] & 0xFF;
                    scriptActors[slot].facing = value;
                    break;
                // Stores a byte constant in a script variable.
                case 46:
                    value = scriptData[scriptPos++] & 0xFF;
                    idx = scriptData[scriptPos++] & 0xFF;
                    scriptVars[value] = idx;
                    break;
                case 41:
                    slot = scriptData[scriptPos++] & 0xFF;
                    // wait for the actor's animation before going on
                    if (!skipWaits && !scriptActors[slot].isAnimationDone()) {
                        // Rewinding to the opcode and undoing the step count makes the same
                        // command run again next frame.
                        scriptPos = commandStart;
                        scriptSteps--;
                        return;
                    }
                    break;
                // Scrolls to a target in pixels over dur frames; dur 0 moves the camera there at
                // once.
                case 11:
                    x = readShortLE(scriptData, scriptPos);
                    scriptPos += 2;
                    y = readShortLE(scriptData, scriptPos);
                    scriptPos += 2;
                    dur = scriptData[scriptPos++] & 0xFF;
                    scrollDeltaX = toFixed(x);
                    scrollDeltaY = toFixed(y);
                    if (dur == 0) {
                        scrollTargetX = scrollDeltaX;
                        scrollTargetY = scrollDeltaY;
                    }
                    scrollFrames = dur;
                    if (dur == 0)
                        setCameraPos(fromFixed(scrollTargetX), fromFixed(scrollTargetY));
                    break;
                // Jumps to another script, abandoning the rest of this one.
                case 44:
                    idx = scriptData[scriptPos++] & 0xFF;
                    startScript(idx);
                    return;
                case 43:
                    runScriptCommand(scriptData[scriptPos++] & 0xFF, scriptData[scriptPos++] & 0xFF);
                    break;
                case 22:
                    slot = scriptData[scriptPos++] & 0xFF;
                    scriptActors[slot] = null;
                    break;
                // The wait starts counting down on the next loop pass, so opcode 42 with 3 holds
                // execution for this frame and the next two.
                case 42:
                    scriptWait = scriptData[scriptPos++] & 0xFF;
                    break;
                // Unknown opcodes take no operands.
                default:
                    break;
            }
        } while (scriptPos != scriptEnd);
    }

    /**
     * Engine commands from opcode 43: kind 5 starts another script; 0 locks or unlocks controls
     * and shows or hides the player; 2 sets camera mode 3, 1 or 0; 3, 7 and 8 pass arg to
     * GameObject; 9 and 10 set muted; 11 and 13 play sound arg; 4, 6 and 12 do nothing.
     */
    private static void runScriptCommand(int kind, int arg) {
        if (kind == -1)
            return;
        if (kind == 5) {
            startScript(arg);
            return;
        }
        if (kind == 0) {
            switch (arg) {
                case 0:
                    GameObject.lockControls();
                    return;
                case 1:
                    GameObject.unlockControls();
                    return;
                case 2:
                    GameObject.player.flags = clearFlag(GameObject.player.flags, GameObject.HIDDEN);
                    return;
                case 3:
                    GameObject.player.flags = setFlag(GameObject.player.flags, GameObject.HIDDEN);
                    return;
                default:
                    return;
            }
        }
        if (kind == 2) {
            switch (arg) {
                case 0:
                    setCameraMode(3);
                    return;
                case 1:
                    setCameraMode(1);
                    return;
                case 2:
                    setCameraMode(0);
                    return;
                default:
                    return;
            }
        }
        if (kind == 3) {
            GameObject.runEvent(arg);
            return;
        }
        if (kind == 7) {
            GameObject.runCommand(arg);
            return;
        }
        if (kind == 8) {
            GameObject.runTrigger(arg);
            return;
        }
        if (kind == 4 || kind == 6)
            return;
        if (kind == 9) {
            muted = true;
            return;
        }
        if (kind == 10) {
            muted = false;
            return;
        }
        if (kind == 11) {
            playSound(arg);
            return;
        }
        if (kind == 12)
            return;
        if (kind == 13) {
            playSound(arg);
        }
    }

    /**
     * 8.8 fixed-point helpers: 512 * 384 >> 8 = 768 (2.0 times 1.5 is 3.0), and (256 << 8) / 512 =
     * 128 (1 / 2 = 0.5).
     */
    private static int mulFixed(int a, int b) {
        return a * b >> 8;
    }

    private static int divFixed(int a, int b) {
        return (a << 8) / b;
    }

    public static final int toFixed(int i) {
        return i << 8;
    }

    public static final int fromFixed(int i) {
        return i >> 8;
    }

    private static int toFixed16(int i) {
        return i << 16;
    }

    public static final int[] newVec2() {
        return new int[2];
    }

    public static final int[] makeVec2(int x, int y) {
        int[] v = newVec2();
        setVec2(v, x, y);
        return v;
    }

    private static void setVec2(int[] v, int x, int y) {
        v[0] = x;
        v[1] = y;
    }

    public static final void copyVec2(int[] dst, int[] src) {
        dst[0] = src[0];
        dst[1] = src[1];
    }

    /**
     * Returns a new vector and leaves the inputs unchanged.
     */
    public static final int[] subVec2(int[] a, int[] b) {
        int[] r = newVec2();
        r[0] = a[0] - b[0];
        r[1] = a[1] - b[1];
        return r;
    }

    public static final void scaleVec2(int k, int[] v) {
        v[0] = mulFixed(k, v[0]);
        v[1] = mulFixed(k, v[1]);
    }

    public static final int dotVec2(int[] a, int[] b) {
        return mulFixed(a[0], b[0]) + mulFixed(a[1], b[1]);
    }

    private static int vecLength(int[] v) {
        return approxLength(v[0], v[1]);
    }

    /**
     * Scales to length 256 using approxLength(); vectors shorter than 4 are left as they are, so a
     * near-zero length is never divided by.
     */
    public static final void normalizeVec2(int[] v) {
        int len;
        if ((len = approxLength(v[0], v[1])) < 4)
            return;
        v[0] = divFixed(v[0], len);
        v[1] = divFixed(v[1], len);
    }

    /**
     * Estimates the length without a square root as max + 0.3125 * min, computed as |a| + |b| -
     * min/2 - min/4 + min/16. Example: (768, 1024), that is (3, 4) * 256, gives 1264 against an
     * exact 1280.
     */
    public static int approxLength(int a, int b) {
        int absA = Math.abs(a);
        int absB = Math.abs(b);
        int min = Math.min(absA, absB);
        return absA + absB - (min >> 1) - (min >> 2) + (min >> 4);
    }

    /**
     * Swept box test, one axis slab at a time: box2 moves by vel against a fixed box1, both as
     * [x1, y1, x2, y2]. Returns the first contact as a fraction 0..256 of the move, 0 if they
     * already overlap, or -1 if they do not meet within the move. Example: box1 x 1000..2000, box2
     * x 0..500, vel (1000, 0), rows overlapping: entry is (500 << 16) / 1000 = 32768, returned as
     * 128, halfway.
     */
    public static int sweepBoxes(int[] box1, int[] box2, int[] vel) {
        long tmin = toFixed16(0);
        long tmax = toFixed16(1);
        if (vel[0] == 0) {
            if (box1[0] >= box2[2] || box1[2] <= box2[0])
                return -1;
        } else {
            long t1 = ((long) (box1[0] - box2[2]) << 16) / vel[0];
            long t2 = ((long) (box1[2] - box2[0]) << 16) / vel[0];
            if (t1 > t2) {
                long tmp = t1;
                t1 = t2;
                t2 = tmp;
            }
            if (t1 > tmin) {
                tmin = t1;
            }
            if (t2 < tmax) {
                tmax = t2;
            }
            if (tmin > tmax)
                return -1;
        }
        if (vel[1] == 0) {
            if (box1[1] >= box2[3] || box1[3] <= box2[1])
                return -1;
        } else {
            long t1 = ((long) (box1[1] - box2[3]) << 16) / vel[1];
            long t2 = ((long) (box1[3] - box2[1]) << 16) / vel[1];
            if (t1 > t2) {
                long tmp = t1;
                t1 = t2;
                t2 = tmp;
            }
            if (t1 > tmin) {
                tmin = t1;
            }
            if (t2 < tmax) {
                tmax = t2;
            }
            if (tmin > tmax)
                return -1;
        }
        return (int) (tmin >> 8);
    }

    public static final int directionFromOrigin(int[] v) {
        return directionBetween(v, zeroVec);
    }

    /**
     * Direction index of a relative to b. After normalising, a dot product above 237 with an axis
     * (within about 22°) gives that axis; otherwise the signs of the east and south products pick
     * a diagonal. Example: a - b = (100, 100) normalises to (195, 195) and gives 3.
     */
    public static int directionBetween(int[] a, int[] b) {
        int[] d = subVec2(a, b);
        normalizeVec2(d);
        int dotE = dotVec2(directions[2], d);
        int dotS = dotVec2(directions[4], d);
        int dotW = dotVec2(directions[6], d);
        int dotN = dotVec2(directions[0], d);
        if (dotE > 237)
            return 2;
        if (dotS > 237)
            return 4;
        if (dotW > 237)
            return 6;
        if (dotN > 237)
            return 0;
        if (dotE > 0 && dotS > 0)
            return 3;
        if (dotE > 0 && dotS < 0)
            return 1;
        if (dotE < 0 && dotS > 0)
            return 5;
        if (dotE < 0 && dotS < 0)
            return 7;
        return 2;
    }

    /**
     * Cardinal directions only, testing east, south, west and north in that order with threshold
     * 181. Because normalizeVec2() uses approxLength(), (100, 100) becomes (195, 195) and returns
     * 2; 2 is also the result when no test passes.
     */
    public static int directionCardinal(int[] a, int[] b) {
        int[] d = subVec2(a, b);
        normalizeVec2(d);
        int dotE = dotVec2(directions[2], d);
        int dotS = dotVec2(directions[4], d);
        int dotW = dotVec2(directions[6], d);
        int dotN = dotVec2(directions[0], d);
        if (dotE > 181)
            return 2;
        if (dotS > 181)
            return 4;
        if (dotW > 181)
            return 6;
        if (dotN > 181)
            return 0;
        return 2;
    }

    /**
     * Uses approxLength(), so the radius test is approximate.
     */
    public static boolean isWithin(int[] a, int[] b, int radius) {
        if (approxLength(a[0] - b[0], a[1] - b[1]) < radius)
            return true;
        return false;
    }

    /**
     * Converts degrees to sine times 256 by folding every angle into 0..90. Example: 30 gives 116
     * + 3 * 34 / 9 = 127, against 128 exactly.
     */
    private static int sinDegrees(int deg) {
        int mod;
        if ((mod = deg % 360) < 0)
            mod += 360;
        if (mod <= 90)
            return sinQuarter(mod);
        if (mod <= 180)
            return sinQuarter(180 - mod);
        if (mod <= 270)
            return -sinQuarter(mod - 180);
        return -sinQuarter(360 - mod);
    }

    private static int sinQuarter(int deg) {
        if (deg == 90)
            return sineTable[10];
        int i = deg / 9;
        int r = deg % 9;
        int slope = sineTable[i + 1] - sineTable[i];
        return sineTable[i] + r * slope / 9;
    }

    public static final boolean hasFlag(int f, int g) {
        if ((f & g) != 0) {
            return true;
        }
        return false;
    }

    public static final int setFlag(int f, int g) {
        return f | g;
    }

    public static final int clearFlag(int f, int g) {
        return f & ~g;
    }

    /**
     * Inclusive range: randomRange(-2, 2) gives one of five values.
     */
    public static final int randomRange(int from, int to) {
        return Math.abs(rng.nextInt()) % (to - from + 1) + from;
    }

    /**
     * A failed load leaves the image null; the boot screen skips a missing logo.
     */
    private static void loadTitleImages() {
        try {
            logoImage = Image.createImage("/logo.png");
            publisherImage = Image.createImage("/ubi.png");
            wbImage = Image.createImage("/wb.png");
        } catch (Exception ex) {
        }
    }

    /**
     * a is [x1, y1, x2, y2]; points on the edges count as inside.
     */
    public static boolean pointInRect(int[] a, int x, int y) {
        if (x < a[0])
            return false;
        if (x > a[2])
            return false;
        if (y < a[1])
            return false;
        if (y > a[3])
            return false;
        return true;
    }

    /**
     * Checkpoint layout: 0-1 hero position, 2 and 3 hero item counts 0 and 2 (-1 without items), 4
     * hero flags, 8 kills, 9 bonuses, then from index 10 two bits per object slot. 400 slots give
     * 10 + 25 + 1 = 36 ints.
     */
    public static void saveState() {
        stateSnapshot = new int[10 + GameObject.objects.length / 16 + 1];
        stateSnapshot[0] = GameObject.hero.pos[0];
        stateSnapshot[1] = GameObject.hero.pos[1];
        stateSnapshot[2] = -1;
        stateSnapshot[3] = -1;
        stateSnapshot[4] = GameObject.hero.flags;
        if (GameObject.hero.itemCounts != null) {
            stateSnapshot[2] = GameObject.hero.itemCounts[0];
            stateSnapshot[3] = GameObject.hero.itemCounts[2];
        }
        stateSnapshot[8] = kills;
        stateSnapshot[9] = bonusCount;
        // two bits per object: alive and active
        for (int i = 0; i < GameObject.objects.length; i++) {
            // Slot i uses word 10 + i / 16 at bit 2 * (i % 16); for example, slot 37 uses word 12,
            // bits 10 and 11.
            int idx = 10 + i / 16;
            int bit = i * 2 % 32;
            GameObject obj = GameObject.objects[i];
            if (obj == null) continue;
            if (obj.health != 0) {
                stateSnapshot[idx] |= 1 << bit;
            }
            if (obj.active) {
                stateSnapshot[idx] |= 0x2 << bit;
            }
        }
    }

    private static boolean hasSavedBit(int i, int b) {
        int idx = 10 + i / 16;
        int bit = i * 2 % 32;
        if ((stateSnapshot[idx] >> bit & b) != 0)
            return true;
        return false;
    }

    /**
     * Reloads every object from levelData. With a snapshot, it then puts the hero and counters
     * back, snaps the camera, removes objects not alive at the checkpoint and restores the active
     * flags, leaving kind 0 objects as loaded. Finally every active object is activated, and an
     * exception in one does not stop the rest.
     */
    private static void restoreState(int[] snapshot) {
        loadObjects();
        if (snapshot != null) {
            GameObject.hero.pos[0] = snapshot[0];
            GameObject.hero.pos[1] = snapshot[1];
            kills = snapshot[8];
            bonusCount = snapshot[9];
            if (snapshot[2] >= 0) {
                GameObject.hero.flags = stateSnapshot[4];
                GameObject.hero.addItem(snapshot[3], 2);
            }
            snapCamera();
            for (int i = 0; i < 400; i++) {
                if (GameObject.objects[i] == null || GameObject.objects[i].kind != 0) {
                    if (!hasSavedBit(i, 1)) {
                        GameObject.objects[i] = null;
                        continue;
                    }
                    GameObject.objects[i].active = hasSavedBit(i, 2);
                }
            }
        }
        for (int i = 0; i < 400; i++) {
            if (GameObject.objects[i] != null)
                try {
                    if (GameObject.objects[i].active)
                        GameObject.objects[i].activate();
                } catch (Exception ex) {
                }
        }
    }

    /**
     * The palette is set on the shared sprite before each draw.
     */
    public static final void drawSprite(Graphics g, int idx, int anim, int step, int x, int y, int palette, int transform) {
        actorSprites[idx].setPalette(palette);
        actorSprites[idx].drawFrame(g, anim, step, x, y, transform, 0, 0);
    }

    /**
     * Per-frame countdowns: cooldown stops at 0, and when noticeTimer runs out the notice text is
     * cleared.
     */
    private static void tickTimers() {
        GameObject.cooldown = (GameObject.cooldown > 0) ? --GameObject.cooldown : 0;
        if (--GameObject.noticeTimer <= 0) {
            GameObject.noticeTimer = 0;
            GameObject.noticeTitle = null;
            GameObject.noticeBody = null;
        }
    }

    /**
     * Turns the logged digits, minus the final '0' or '#', into inputBuffer and compares it with
     * entries of cheatCodes. Example: releasing 1, 3 then # gives "13", entry 2, which toggles
     * GameObject.godMode. Entry 7 adds an item to the player, entry 8 opens the stage results and
     * entry 9 unlocks every stage. Entry 9's buffer is not cleared, so it applies every frame
     * until the next entry.
     */
    private static void handleCheatCode() {
        int i;
        if (cheatReady) {
            inputBuffer = "";
            for (i = 0; i < keyLogIndex - 1; i++)
                inputBuffer = inputBuffer + Integer.toString(keyLog[i]);
            keyLogIndex = 0;
            cheatReady = false;
        }
        if (inputBuffer.equals(cheatCodes[2])) {
            if (GameObject.hero != null)
                GameObject.godMode = !GameObject.godMode;
            inputBuffer = "";
        }
        if (inputBuffer.equals(cheatCodes[7])) {
            if (GameObject.player != null)
                GameObject.player.addItem(1, 2);
            inputBuffer = "";
        }
        if (inputBuffer.equals(cheatCodes[8])) {
            openStageComplete();
            inputBuffer = "";
        }
        if (inputBuffer.equals(cheatCodes[9])) {
            maxStageReached = 4;
        }
    }

    /**
     * The title card counts transitionStep down from 220 in drawTransitionText(), and the menu
     * appears once it reaches 0 or below.
     */
    public static void openMissionFailed() {
        playSound(2);
        transitionStep = 220;
        changeState(4);
    }

    public static void openStageComplete() {
        playSound(1);
        transitionStep = 220;
        changeState(5);
    }

    private static int digitValue(int keyCode) {
        return keyCode - 48;
    }

    /**
     * Records the ids only; drawSoftkeys() paints them every frame.
     */
    private static void setSoftkeys(int left, int right) {
        if (softkeyLeftId == left && softkeyRightId == right) return;
        softkeyLeftId = left;
        softkeyRightId = right;
    }

    private static void drawSoftkeys(Graphics g) {
        if (textRenderer == null) return;
        textRenderer.setPalette(0);
        if (softkeyLeftId != -1)
            textRenderer.drawString(g, texts[softkeyLeftId], 1, 220, 36);
        if (softkeyRightId != -1)
            textRenderer.drawString(g, texts[softkeyRightId], 175, 220, 40);
    }

    /**
     * Returns which key group was pressed, first match winning: 1028 moves up, 2304 down, 4112 and
     * 8256 are left and right, 49184 is select, 65536 is back and 0 means none. Moves wrap around.
     * On the main menu without a save, index 0 is skipped: with 7 items, going up from 1 gives 6
     * and going down from 6 gives 1.
     */
    private static int readMenuInput(int length) {
        if (isKeyPressed(1028)) {
            menuCursor--;
            if (!hasSave && menuCursor == 0 &&
                    12 == gameState) {
                menuCursor--;
            }
            menuCursor = (menuCursor < 0) ? (length - 1) : (menuCursor % length);
            redrawMode = 3;
            return 1028;
        }
        if (isKeyPressed(2304)) {
            menuCursor++;
            if (!hasSave && menuCursor == 0)
                menuCursor++;
            menuCursor = (menuCursor < 0) ? (length - 1) : (menuCursor % length);
            if (!hasSave && menuCursor == 0 &&
                    12 == gameState)
                menuCursor = (menuCursor == 0) ? 1 : menuCursor;
            redrawMode = 3;
            return 2304;
        }
        if (isKeyPressed(4112)) {
            redrawMode = 3;
            return 4112;
        }
        if (isKeyPressed(8256)) {
            redrawMode = 3;
            return 8256;
        }
        if (isKeyPressed(49184)) {
            redrawMode = 3;
            return 49184;
        }
        if (isKeyPressed(65536)) {
            return 65536;
        }
        return 0;
    }

    /**
     * The stage menu lists unlocked stages only; select stores the stage and opens difficulty
     * selection.
     */
    private static void handleStageSelect() {
        switch (readMenuInput(maxStageReached + 1)) {
            case 49184:
                stageIndex = menuCursor;
                changeState(16);
                return;
            case 65536:
                changeState(12);
                return;
        }
    }

    /**
     * Frees the current level and loads the next one; after stage 4 the ending text is shown
     * instead.
     */
    private static void advanceStage() {
        unloadLevel();
        transitionStep = 0;
        if (++stageIndex >= 5) {
            changeState(22);
            return;
        }
        changeState(2);
    }

    /**
     * Switches screens: per-state setup runs first. Key state is then cleared, so the key that
     * caused the switch does nothing in the new state, previousState is kept and the paint-gap
     * timer is reset.
     */
    private static void changeState(int newState) {
        switch (newState) {
            case 1:
                redrawMode = 3;
                setSoftkeys(-1, -1);
                break;
            case 12:
                redrawMode = 3;
                setSoftkeys(22, -1);
                // The continue item can only be chosen with a save, so without one the cursor
                // starts on new game.
                hasSave = (savedStage != -1);
                menuCursor = hasSave ? 0 : 1;
                soundLabel = texts[6] + ": " + (soundEnabled ? texts[19] : texts[20]);
                if (returnToMenu) {
                    playSound(0);
                    returnToMenu = false;
                }
                if (gameMode == 0) {
                    saveProgress();
                }
                break;
            case 4:
                redrawMode = 3;
                menuCursor = 0;
                setSoftkeys(-1, -1);
                break;
            case 5:
                // State 5 is the stage results. In campaign mode it unlocks and saves the next
                // stage (capped at 4), keeps the best score per difficulty and stage, and writes the
                // record.
                int nextStage = 0;
                if (gameMode == 0) {
                    int savedIndex = stageIndex;
                    switch (stageIndex) {
                        case 0:
                            nextStage = 1;
                            stageIndex = 1;
                            break;
                        case 1:
                            nextStage = 2;
                            stageIndex = 2;
                            break;
                        case 2:
                            nextStage = 3;
                            stageIndex = 3;
                            break;
                        case 3:
                            nextStage = 4;
                            stageIndex = 4;
                            break;
                        case 4:
                            nextStage = 5;
                            stageIndex = 5;
                            break;
                        default:
                            break;
                    }
                    savedStage = stageIndex > 4 ? 4 : stageIndex;
                    stageIndex = savedIndex;
                    savedDifficulty = difficulty;
                }
                // Example: finishing stage 4 sets nextStage 5, which is capped to 4, so stage 4
                // stays saved and unlocked. In stage-select mode nextStage stays 0, so only the
                // best score is updated.
                if (nextStage > 4) {
                    nextStage = 4;
                }
                maxStageReached = (maxStageReached > nextStage) ? maxStageReached : nextStage;
                setSoftkeys(-1, -1);
                // stageIndex has been restored, so the score goes to the stage just played.
                if (bestScores[difficulty][stageIndex] < computeScore()) {
                    bestScores[difficulty][stageIndex] = (int) computeScore();
                }
                saveProgress();
                break;
            case 6:
                break;
            case 9:
                redrawMode = 3;
                setSoftkeys(22, 21);
                break;
            case 16:
                redrawMode = 3;
                setSoftkeys(22, 21);
                menuCursor = 0;
                break;
            case 21:
                setSoftkeys(16, 17);
                break;
            case 3:
                hudDirty = true;
                cachedHealth = -1;
                setSoftkeys(-1, -1);
                break;
            case 22:
                setSoftkeys(23, -1);
                texts[52] = textRenderer.wrapText(texts[52], 166);
                break;
            case -1:
                setSoftkeys(-1, -1);
                break;
            case 0:
                setSoftkeys(-1, -1);
                break;
            case 17:
                aboutText = textRenderer.wrapText(aboutText, 171);
                screenTitle = texts[8];
                setSoftkeys(-1, 21);
                Sprite.paginate(aboutText, 12);
                break;
            case 18:
            case 20:
                setSoftkeys(-1, 21);
                helpText = texts[32];
                screenTitle = texts[7];
                helpText = textRenderer.wrapText(helpText, 171);
                Sprite.paginate(helpText, 10);
                break;
            case 7:
                gameMode = 1;
                redrawMode = 3;
                setSoftkeys(22, 21);
                menuCursor = 0;
                break;
            case 10:
                redrawMode = 3;
                setSoftkeys(16, 17);
                break;
            case 11:
                redrawMode = 3;
                setSoftkeys(-1, -1);
                break;
            case 2:
                messageTimer = 0;
                redrawMode = 3;
                stopAllSounds();
                transitionStep = 0;
                loadTextTable(2);
                // Table 2 is loaded for the stage description, which is wrapped to 114 px for the
                // loading screen.
                stageLabel = textRenderer.wrapText(getText(stageIndex), 114);
                setSoftkeys(-1, -1);
                break;
            case 19:
                // About text: strings 0 to 10 of table 3 are joined, and the first '^' is replaced
                // by a space and the app's version property; without a '^', the character at index
                // 1 is replaced. Table 0 then supplies texts 0 to 60.
                loadTextTable(3);
                texts = getTextRange(0, 10);
                aboutText = "";
                for (int i = 0; i < 11; i++)
                    aboutText += texts[i];
                String appVersion = GloftTER4.instance.getAppProperty("MIDlet-Version");
                int pos = aboutText.indexOf("^");
                if (pos < 0)
                    pos = 1;
                if (pos >= aboutText.length() - 1)
                    pos = aboutText.length() - 2;
                aboutText = aboutText.substring(0, pos) + " " + appVersion + aboutText.substring(pos + 1);
                texts = null;
                loadTextTable(0);
                texts = getTextRange(0, 60);
                splashTime = System.currentTimeMillis();
                break;
            default:
                setSoftkeys(-1, -1);
                break;
        }
        clearKeys();
        previousState = gameState;
        gameState = newState;
        paintTime = prevPaintTime = System.currentTimeMillis();
    }

    private void drawDifficultyMenu(Graphics g) {
        drawBackground(g, 0);
        drawMenuItems(g, difficultyMenuItems, difficultyMenuItems.length, menuCursor, 88, 75, 23, 150);
    }

    /**
     * Select starts the chosen difficulty, 0 to 2, which picks the bestScores row and the max
     * health. Back returns to the previous screen, or to the main menu when that screen was a
     * confirmation.
     */
    private static void handleDifficultyMenu() {
        switch (readMenuInput(difficultyMenuItems.length)) {
            case 49184:
                difficulty = menuCursor;
                changeState(2);
                return;
            case 65536:
                if (21 == previousState)
                    previousState = 12;
                changeState(previousState);
                return;
        }
    }

    /**
     * ids 0 and 1 draw the splash image and higher ids a black screen; nothing is drawn while
     * splashImage is null.
     */
    private void drawBackground(Graphics g, int id) {
        if (id == 1) id = 0;
        drawBackgroundLayer(g, id, 0, 0, 176, 220);
    }

    private static void drawBackgroundLayer(Graphics g, int id, int x, int y, int w, int h) {
        if (splashImage == null) return;
        setClip(x, y, w, h);
        if (id > 1) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
            return;
        }
        g.drawImage(splashImage, 0, 0, 0);
    }

    private static void loadSplash() {
        try {
            splashImage = Image.createImage("/splash.png");
        } catch (Exception ex) {
        }
    }

    /**
     * Help always shows page 0 of helpText, centred on (88, 110).
     */
    private void drawHelpScreen(Graphics g, boolean background) {
        if (background) {
            drawBackground(g, 2);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
        }
        g.setClip(0, 0, 176, 220);
        drawTitle(g, screenTitle);
        textRenderer.setPalette(0);
        textRenderer.drawPage(gfx, helpText, 0, 88, 110, 3);
    }

    /**
     * Shows the current page with a "page/count" line and arrows at x 67-74 and 102-109 that point
     * to the pages before and after.
     */
    private void drawAboutScreen(Graphics g) {
        if (aboutText == null) return;
        drawBackground(g, 2);
        drawTitle(g, screenTitle);
        textRenderer.setLineSpacing(4);
        textRenderer.setPalette(0);
        textRenderer.drawPage(g, aboutText, Sprite.currentPage, 88, 25, 17);
        int page = Sprite.currentPage + 1;
        textRenderer.drawString(g, "" + page + "/" + Sprite.pageCount, 88, 220, 33);

        g.setClip(0, 0, 176, 220);
        g.setColor(16777215);
        if (page != 1)
            fillTriangle(g, 74, 205, 74, 211, 67, 208);
        if (page != Sprite.pageCount) {
            fillTriangle(g, 102, 205, 109, 208, 102, 211);
        }
    }

    /**
     * Left and right keys page through, stopping at the first and last page; back resets to page 0
     * and opens the main menu.
     */
    private static void handleAboutInput() {
        if (isKeyPressed(65536)) {
            changeState(12);
            Sprite.currentPage = 0;
        }
        if (Sprite.currentPage != 0 &&
                isKeyPressed(4112)) {
            Sprite.currentPage--;
        }
        if (Sprite.currentPage != Sprite.pageCount - 1 &&
                isKeyPressed(8256)) {
            Sprite.currentPage++;
        }
    }

    private static void handleCancelToMainMenu() {
        if (isKeyPressed(65536))
            changeState(12);
    }

    private static void handleCancelToPauseMenu() {
        if (isKeyPressed(65536))
            changeState(9);
    }

    private void drawMainMenu(Graphics g, int cursor) {
        drawMenuItems(g, mainMenuItems, mainMenuItems.length, cursor, 88, mainMenuY, 19, 143);
    }

    /**
     * x0 is the centre: each box spans height px starting at x0 - height / 2 (88 - 143 / 2 = 17 on
     * the main menu). y advances only for drawn items, and cursor is compared with the item's real
     * index. The sound entry shows soundLabel.
     */
    private void drawMenuItems(Graphics g, int[] items, int count, int cursor, int x0, int y0, int spacing, int height) {
        int y = y0;
        for (int i = 0; i < count; i++) {
            if (menuEnabled != null && i < menuEnabled.length &&
                    !menuEnabled[i])
                continue;
            // the continue entry is hidden on the main menu without a save
            if (12 == gameState && !hasSave &&
                    i == 0) {
                i++;
            }
            String txt = texts[items[i]].equals(texts[6]) ? soundLabel : texts[items[i]];
            drawMenuItem(g, txt, x0 - (height >> 1), y, height, cursor == i, false);
            y += spacing;
        }
    }

    /**
     * In scroll mode the label slides left 1 px per call inside an 85 px window and jumps from 88
     * - slideSpeed back to 88 + slideSpeed.
     */
    private void drawMenuItem(Graphics g, String txt, int x0, int y0, int h, boolean focus, boolean scroll) {
        drawItemFrame(g, x0, y0, h, focus);
        if (focus) {
            textRenderer.setPalette(1);
            g.setColor(16711680);
        } else {
            textRenderer.setPalette(0);
            g.setColor(12829635);
        }
        setClip(0, 0, 176, 220);
        if (scroll) {
            setClip(slideX, y0, 85, 50);
            textRenderer.drawString(g, txt, slideTargetX, y0 + 9, 17);
            --slideTargetX;
            if (slideTargetX < 88 - slideSpeed)
                slideTargetX = 88 + slideSpeed;
        } else {
            textRenderer.drawString(g, txt, x0 + (h >> 1), y0 + 11, 17);
        }
    }

    /**
     * Draws a 16 px tall outline with the corner pixels left out, which rounds the corners, and
     * fills it with a darker shade; it is red when focused.
     */
    private static void drawItemFrame(Graphics g, int x, int y, int w, boolean focus) {
        int color1 = focus ? 16711680 : 12829635;
        int color2 = focus ? 4657175 : 3552822;
        g.setColor(color1);
        g.setClip(x - 1, y - 1, w + 2, 18);
        g.drawLine(x, y + 1, x, y + 16 - 2);
        g.drawLine(x + 1, y, x + w - 2, y);
        g.drawLine(x + 1, y + 16 - 1, x + w - 2, y + 16 - 1);
        g.drawLine(x + w - 1, y + 1, x + w - 1, y + 16 - 2);
        g.setColor(color2);
        g.fillRect(x + 1, y + 1, w - 2, 14);
    }

    /**
     * Select dispatches on the cursor. Continue resumes the saved stage and difficulty, or opens
     * stage select when there is no save. New game asks for confirmation when a save exists. Sound
     * toggles playback and rebuilds the label, and exit asks for confirmation.
     */
    private static void handleMainMenu() {
        switch (readMenuInput(mainMenuItems.length)) {
            case 49184:
                switch (menuCursor) {
                    case 0:
                        gameMode = 0;
                        if (savedStage >= 0) {
                            stageIndex = savedStage;
                            difficulty = (savedDifficulty >= 0) ? savedDifficulty : 0;
                            changeState(2);
                            return;
                        }
                        changeState(7);
                        return;
                    case 1:
                        if (savedStage >= 0) {
                            setPendingAction(4);
                            return;
                        }
                        gameMode = 0;
                        changeState(16);
                        return;
                    case 2:
                        changeState(7);
                        return;
                    case 3:
                        clearKeys();
                        soundEnabled = !soundEnabled;
                        if (!soundEnabled) {
                            stopSound(currentSound);
                        } else {
                            playSound(0);
                        }
                        soundLabel = texts[6] + ": " + (soundEnabled ? texts[19] : texts[20]);
                        return;
                    case 4:
                        changeState(18);
                        return;
                    case 5:
                        changeState(17);
                        return;
                    case 6:
                        setPendingAction(3);
                        return;
                }
                return;
        }
    }

    /**
     * Resume and back both return to the state saved on pause. Restart, main menu and quit ask for
     * confirmation; help opens state 20, whose back key returns here.
     */
    private static void handlePauseMenu() {
        switch (readMenuInput(pauseMenuItems.length)) {
            case 49184:
                switch (menuCursor) {
                    case 0:
                        returnToSavedState();
                        return;
                    case 1:
                        setPendingAction(0);
                        return;
                    case 2:
                        clearKeys();
                        soundEnabled = !soundEnabled;
                        if (!soundEnabled) {
                            stopSound(currentSound);
                        } else {
                            playSound(3);
                        }
                        soundLabel = texts[6] + ": " + (soundEnabled ? texts[19] : texts[20]);
                        return;
                    case 3:
                        changeState(20);
                        return;
                    case 4:
                        setPendingAction(1);
                        return;
                    case 5:
                        setPendingAction(2);
                        return;
                }
                return;
            case 65536:
                returnToSavedState();
                return;
        }
    }

    /**
     * Draws the stage's stage-menu text with the platform font rather than textRenderer.
     */
    private static void drawStageTitle(Graphics g) {
        g.setColor(16711680);
        g.drawString(texts[stageMenuItems[stageIndex]], 176 / 2, 8, 17);
    }

    private static void clearScreen() {
        gfx.setClip(0, 0, 176, 220);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 176, 220);
    }

    private static void returnToSavedState() {
        menuCursor = 0;
        changeState(returnState);
    }

    /**
     * force opens the pause menu without a key press, as showNotify() does.
     */
    private static boolean handlePauseRequest(boolean force) {
        if (!isKeyPressed(65536) && !force)
            return false;
        menuCursor = 0;
        returnState = gameState;
        changeState(9);
        return true;
    }

    /**
     * Table layout: string count as LE32, then count LE32 end offsets relative to the string data
     * at 4 + count * 4, then UTF-8 strings. textOffsets[0] is that base, and string i runs from
     * textOffsets[i] to textOffsets[i + 1]. Example: 3 strings put the base at 16.
     */
    private static void loadTextTable(int type) {
        textOffsets = null;
        textData = null;
        openResource("/Game_text", false);
        textData = readResource(type);
        int count = (textData[3] & 255) << 24 | (textData[2] & 255) << 16 | (textData[1] & 255) << 8 | (textData[0] & 255);
        textOffsets = new short[count + 1];
        int pos = 4;
        int base = 4 + count * 4;
        textOffsets[0] = (short) base;
        for (int i = 0; i < count; i++) {
            textOffsets[i + 1] = (short) (base + ((textData[pos + 3] & 255) << 24 | (textData[pos + 2] & 255) << 16 | (textData[pos + 1] & 255) << 8 | (textData[pos] & 255)));
            pos += 4;
        }
        closeResource();
    }

    /**
     * Returns "" when there is no table, for an id out of range and for an empty string, and null
     * if decoding fails. Offsets are stored as shorts and masked with 0xFFFF when computing the
     * length.
     */
    private static String getText(int id) {
        if (textData == null) {
            return "";
        }
        if (id < 0 || id >= textOffsets.length - 1) {
            return "";
        }
        int len;
        if ((len = (textOffsets[id + 1] & 0xFFFF) - (textOffsets[id] & 0xFFFF)) == 0) {
            return "";
        }
        try {
            return new String(textData, textOffsets[id], len, "UTF-8");
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Both ends are inclusive: (0, 60) gives 61 strings.
     */
    private static String[] getTextRange(int start, int end) {
        String[] res = new String[end - start + 1];
        for (int id = start; id <= end; id++) {
            res[id - start] = getText(id);
        }
        return res;
    }

    /**
     * Keeps the clip even outside paint, when gfx is null.
     */
    private static void setClip(int x, int y, int w, int h) {
        if (gfx != null)
            gfx.setClip(x, y, w, h);
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }

    /**
     * Packs the sprite's modules into one 8-bit indexed picture as large as their bounding box,
     * encodes it as PNG with the current palette and creates dst[0]. With flip, each module is
     * mirrored in place and a second image goes to dst[1], with every module at the same position.
     * Example: a module at x 10 with width 8 needs a picture at least 18 wide.
     */
    private static void buildSpriteImages(Sprite spr, Image[] dst, boolean flip) {
        int x2;
        int y2;
        int maxX = 0;
        int maxY = 0;

        for (int i = 0; i < spr.moduleCount; i++) {
            x2 = (spr.moduleX[i] & 0xFF) + (spr.moduleWidth[i] & 0xFF);
            y2 = (spr.moduleY[i] & 0xFF) + (spr.moduleHeight[i] & 0xFF);
            maxX = (x2 > maxX) ? x2 : maxX;
            maxY = (y2 > maxY) ? y2 : maxY;
        }
        byte[] buf = new byte[maxX * maxY];

        for (int i = 0; i < spr.moduleCount; i++) {
            blitBytes(buf, spr.moduleData(i), spr.moduleX[i] & 0xFF, spr.moduleY[i] & 0xFF, maxX, 0, 0,
                    spr.moduleWidth[i] & 0xFF, spr.moduleHeight[i] & 0xFF);
        }
        pngPos = 0;
        writePng(spr.palettes[spr.currentPalette], false, buf, maxX, maxY, 0);
        dst[0] = Image.createImage(pngBuffer, 0, pngBuffer.length);
        if (!flip)
            return;
        for (int i = 0; i < spr.moduleCount; i++) {
            flipRows(buf, spr.moduleX[i] & 0xFF, spr.moduleY[i] & 0xFF, maxX, spr.moduleWidth[i] & 0xFF, spr.moduleHeight[i] & 0xFF);
        }
        pngPos = 0;
        writePng(spr.palettes[spr.currentPalette], false, buf, maxX, maxY, 0);
        dst[1] = Image.createImage(pngBuffer, 0, pngBuffer.length);
    }

    /**
     * Source rows are w bytes apart and destination rows dstStride bytes apart.
     */
    private static void blitBytes(byte[] dst, byte[] src, int dstX, int dstY, int dstStride, int srcX, int srcY, int w, int h) {
        for (int row = 0; row < h; row++) {
            System.arraycopy(src, srcX + (row + srcY) * w, dst, (dstY + row) * dstStride + dstX, w);
        }
    }

    /**
     * Mirrors a w x h rectangle left to right in place; the middle column of an odd width stays
     * where it is.
     */
    private static void flipRows(byte[] buf, int x, int y, int stride, int w, int h) {
        for (int row = 0; row < h; row++) {
            int base = (y + row) * stride + x;
            for (int col = 0; col < w >> 1; col++) {
                byte tmp = buf[base + col];
                buf[base + col] = buf[base + w - col - 1];
                buf[base + w - col - 1] = tmp;
            }
        }
    }

    // builds an indexed-colour PNG with stored (uncompressed) zlib data
    private static void writePng(int[] rgb, boolean trans, byte[] data, int w, int h, int flags) {
        // Each chunk is written as length, type, data and a CRC over type and data. flags bit 0
        // doubles the width and appends a mirrored copy of each row. With trans set, writing stops
        // after the palette and pngPos is restored.
        int saved = pngPos;
        pngPos = 0;
        if (pngBuffer == null)
            pngBuffer = new byte[32768];
        writeBE32(-1991225785);
        writeBE32(218765834);
        beginChunk(1229472850, 13);
        writeBE32(((flags & 0x1) != 0) ? (w << 1) : w);
        writeBE32(h);
        writeBE32(134414336);
        pngBuffer[pngPos++] = 0;
        writeBE32(crc32(pngBuffer, pngChunkStart, pngPos - pngChunkStart, 0));
        beginChunk(1347179589, rgb.length * 3);
        for (int i = 0; i < rgb.length; i++) {
            int c = rgb[i];
            pngBuffer[pngPos++] = (byte) ((c & 16711680) >>> 16);
            pngBuffer[pngPos++] = (byte) ((c & 65280) >>> 8);
            pngBuffer[pngPos++] = (byte) (c & 255);
        }
        writeBE32(crc32(pngBuffer, pngChunkStart, pngPos - pngChunkStart, 0));
        if (trans) {
            pngPos = saved;
            return;
        }
        beginChunk(1951551059, rgb.length);
        for (int i = 0; i < rgb.length; i++) {
            // One byte per palette entry from the top 8 bits of the colour, used as its alpha.
            pngBuffer[pngPos++] = (byte) ((rgb[i] & ~0xffffff) >> 24);
        }
        writeBE32(crc32(pngBuffer, pngChunkStart, pngPos - pngChunkStart, 0));
        // The data size is one filter byte plus one byte per pixel for each row. The chunk adds 11
        // bytes: 2 for the zlib header, 5 for the stored block header (final flag, length and its
        // complement) and 4 for the Adler-32.
        int sz = (((flags & 0x1) != 0) ? (w << 1) : w) * h + h;
        beginChunk(1229209940, sz + 11);
        pngBuffer[pngPos++] = 120;
        pngBuffer[pngPos++] = -38;
        pngBuffer[pngPos++] = 1;
        pngBuffer[pngPos++] = (byte) sz;
        pngBuffer[pngPos++] = (byte) (sz >>> 8);
        pngBuffer[pngPos++] = (byte) ~sz;
        pngBuffer[pngPos++] = (byte) (~sz >>> 8);
        int o = pngPos;

        for (int row = 0; row < h; row++) {
            int src = w * row;
            // Filter byte 0 leaves the row unfiltered.
            pngBuffer[pngPos++] = 0;
            System.arraycopy(data, src, pngBuffer, pngPos, w);
            pngPos += w;
            int mirrorIdx;
            if ((flags & 0x1) != 0) {
                mirrorIdx = w * (row + 1);
                for (int col = 0; col < w; col++) {
                    pngBuffer[pngPos++] = data[--mirrorIdx];
                }
            }
        }

        // The Adler-32 covers only the raw row bytes, and then the chunk CRC closes the data
        // chunk.
        writeBE32((int) adler32(1L, pngBuffer, o, sz));
        writeBE32(crc32(pngBuffer, pngChunkStart, pngPos - pngChunkStart, 0));
        // A zero-length closing chunk with its type and fixed CRC.
        writeBE32(0);
        writeBE32(1229278788);
        writeBE32(-1371381630);
    }

    /**
     * Table-driven CRC-32 over length bytes. crc 0 starts fresh, and the value is inverted on
     * entry and on exit. initCrcTable() must have run first.
     */
    private static int crc32(byte[] buf, int offset, int length, int crc) {
        int c = ~crc;
        while (true) {
            int remaining = length;
            length = remaining - 1;
            if (remaining == 0) {
                return ~c;
            }
            c = crcTable[(c ^ buf[offset++]) & 0xFF] ^ c >>> 8;
        }
    }

    /**
     * Adler-32 of c bytes from o, starting from s (1 for a new stream); both sums are kept modulo
     * 65521.
     */
    private static long adler32(long s, byte[] b, int o, int c) {
        long s1 = s & 65535L;
        long s2 = s >> 16 & 65535L;
        while (true) {
            int i = c;
            c--;
            if (i > 0) {
                s1 += (b[o++] & 0xFF);
                s2 += s1;
                s1 %= 65521L;
                s2 %= 65521L;
                continue;
            }
            break;
        }
        return s1 | s2 << 16;
    }

    /**
     * Builds the CRC-32 table. The ternaries emulate an unsigned shift: when c is negative, c >> 1
     * copies the sign bit and XOR with 0x80000000 clears it, giving c >>> 1.
     */
    private static void initCrcTable() {
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 0x1) != 0) {
                    c = -306674912 ^ (c >> 1 >= 0 ? c >> 1 : c >> 1 ^ 0x80000000);
                } else {
                    c = (c >> 1 >= 0) ? (c >> 1) : (c >> 1 ^ 0x80000000);
                }
            }
            crcTable[n] = c;
        }
    }

    private static void writeBE32(int value) {
        pngBuffer[pngPos++] = (byte) (value >> 24 & 0xFF);
        pngBuffer[pngPos++] = (byte) (value >> 16 & 0xFF);
        pngBuffer[pngPos++] = (byte) (value >> 8 & 0xFF);
        pngBuffer[pngPos++] = (byte) (value & 0xFF);
    }

    /**
     * A chunk's CRC covers its type and data but not its length, so pngChunkStart points just
     * after the length.
     */
    private static void beginChunk(int type, int length) {
        writeBE32(length);
        pngChunkStart = pngPos;
        writeBE32(type);
    }

    /**
     * changeState() runs first, so previousState is the screen the request came from and cancel
     * goes back there.
     */
    private static void setPendingAction(int action) {
        changeState(21);
        pendingAction = action;
    }

    /**
     * The right softkey cancels and returns to the previous screen. The left softkey carries out
     * pendingAction: 0 restarts the level without a checkpoint, 1 unloads it and opens the main
     * menu, 2 and 3 quit, and 4 erases the save and unlocked stages and opens difficulty select
     * for a new campaign.
     */
    private void handleConfirm() {
        if (isKeyPressed(65536)) {
            clearKeys();
            switch (pendingAction) {
                case 3:
                    menuCursor = 1;
                    break;
                case 4:
                    menuCursor = 1;
                    break;
                default:
                    break;
            }

            changeState(previousState);
            return;
        }
        if (isKeyPressed(32768)) {
            clearKeys();
            switch (pendingAction) {
                case 0:
                    stopAllSounds();
                    GameObject.checkpoint = null;
                    startGame(null);
                    stateSnapshot = null;
                    resetScore();
                    return;
                case 1:
                    unloadLevel();
                    transitionStep = 0;
                    menuCursor = 0;
                    returnToMenu = true;
                    loadSplash();
                    changeState(12);
                    return;
                case 2:
                    shutdown();
                    return;
                case 3:
                    shutdown();
                    return;
                case 4:
                    gameMode = 0;
                    stageIndex = 0;
                    savedStage = -1;
                    maxStageReached = 0;
                    loadSplash();
                    changeState(16);
                    break;
                default:
                    break;
            }
        }
    }

    private static void resetPlayStats() {
        playTime = 0L;
        kills = 0;
        bonusCount = 0;
        damageCount = 0;
        medalCount = 0;
    }

    /**
     * Play time and hits are kept.
     */
    private static void resetScore() {
        kills = 0;
        bonusCount = 0;
    }

    /**
     * mm:ss, capped at 59:59. Example: 125000 ms gives 02:05.
     */
    private static String formatPlayTime() {
        long t = (playTime < 0L) ? -playTime : playTime;
        long sec = t / 1000L % 60L;
        long min = t / 60000L;
        if (min > 59L) {
            min = 59L;
            sec = 59L;
        }
        return ((min < 10L) ? ("0" + min) : ("" + min)) + ":" + ((sec < 10L) ? ("0" + sec) : ("" + sec));
    }

    /**
     * Score = 50 per kill and 100 per bonus, both times difficulty, plus a time bonus of 5000
     * minus 10 per second (floor 0) and 500 minus 50 per hit (floor 0). Example: 120 s, 2 hits, 10
     * kills, 3 bonuses, difficulty 2 gives 1000 + 600 + 3800 + 400 = 5800.
     */
    private static long computeScore() {
        // Difficulty 0 earns no kill or bonus points, since both terms are multiplied by it.
        long time = (10L * (playTime / 1000L) > 5000L) ? 0L : (5000L - 10L * (playTime / 1000L));
        return 50 * kills * difficulty + 100 * bonusCount * difficulty
                + (time + (50 * damageCount > 500 ? 0 : 500 - 50 * damageCount));
    }

    /**
     * 5 for under 200 s, no hits and over 3 bonuses; 4 for under 250 s, under 3 hits and over 1
     * bonus; 3 for under 250 s and under 5 hits; 2 for up to 300 s and up to 10 hits; 1 otherwise.
     * Example: 180 s, 0 hits and 4 bonuses give 5.
     */
    private static int computeMedal() {
        if (playTime < 200000L && damageCount == 0 && bonusCount > 3) return 5;
        if (playTime < 250000L && damageCount < 3 && bonusCount > 1) return 4;
        if (playTime < 250000L && damageCount < 5) return 3;
        if (playTime <= 300000L && damageCount <= 10) {
            if (playTime > 300000L && damageCount > 10) return 1;
            return 2;
        }
        return 1;
    }

    /**
     * Medals are drawn right to left, 8 px apart, starting from x 162.
     */
    private static void drawResultsScreen(Graphics g) {
        setClip(0, 0, 176, 220);
        drawGradient(g, 100);
        medalCount = computeMedal();
        textRenderer.drawString(g, texts[34], 88, 25, 17);
        textRenderer.drawString(g, texts[38], 10, 50, 20);
        textRenderer.drawString(g, texts[39], 10, 65, 20);
        textRenderer.drawString(g, texts[40], 10, 80, 20);
        textRenderer.drawString(g, texts[45], 10, 95, 20);
        textRenderer.drawString(g, formatPlayTime(), 166, 50, 24);
        textRenderer.drawString(g, "" + kills, 166, 65, 24);
        textRenderer.drawString(g, "" + bonusCount, 166, 80, 24);
        textRenderer.drawString(g, "" + damageCount, 166, 95, 24);
        textRenderer.drawString(g, texts[41], 10, 115, 20);
        textRenderer.drawString(g, "" + computeScore(), 166, 115, 24);
        textRenderer.drawString(g, texts[42], 10, 130, 20);
        for (int i = 0; i < medalCount; i++) {
            actorSprites[5].drawFrame(g, 43, 0, 166 - 8 * i - 4, 128, 0, 0, 0);
        }
    }

    // fills a triangle by fanning lines
    private static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        // The vertex whose y lies between the other two is the apex; for a flat pair, it is the
        // odd vertex. The base line's slope is kept multiplied by 100. Example: the about screen's
        // (74,205), (74,211), (67,208) gives apex (67,208) and a vertical base, so lines run from
        // both base ends to each x from 67 to 74 on row 208.
        int apexX = 0;
        int apexY = 0;
        int baseX = 0;
        int baseY = 0;
        int rightX = 0;
        int rightY = 0;
        boolean flatPair = false;

        if (y1 == y2) {
            apexX = x3;
            apexY = y3;
            baseX = x1;
            baseY = y1;
            rightX = x2;
            rightY = y2;
            flatPair = true;
        } else if (y1 == y3) {
            apexX = x2;
            apexY = y2;
            baseX = x1;
            baseY = y1;
            rightX = x3;
            rightY = y3;
            flatPair = true;
        } else if (y2 == y3) {
            apexX = x1;
            apexY = y1;
            baseX = x2;
            baseY = y2;
            rightX = x3;
            rightY = y3;
            flatPair = true;
        } else if ((y1 > y2 && y1 < y3) || (y1 > y3 && y1 < y2)) {
            apexX = x1;
            apexY = y1;
            baseX = x2;
            baseY = y2;
            rightX = x3;
            rightY = y3;
        } else if ((y2 > y1 && y2 < y3) || (y2 > y3 && y2 < y1)) {
            apexX = x2;
            apexY = y2;
            baseX = x1;
            baseY = y1;
            rightX = x3;
            rightY = y3;
        } else if ((y3 > y1 && y3 < y2) || (y3 > y2 && y3 < y1)) {
            apexX = x3;
            apexY = y3;
            baseX = x1;
            baseY = y1;
            rightX = x2;
            rightY = y2;
        }
        int m = 0;
        int c = 0;
        boolean hasSlope = true;
        if (rightX - baseX != 0) {
            m = (rightY - baseY) * 100 / (rightX - baseX);
        } else {
            hasSlope = false;
        }
        if (hasSlope)
            c = baseY - m * baseX / 100;
        if (!flatPair) {
            int rowY = apexY;
            int endX = !hasSlope ? rightX : ((rowY - c) * 100 / m);
            int maxX = (apexX > endX) ? apexX : endX;
            int minX = (apexX < endX) ? apexX : endX;
            for (int x = minX; x <= maxX; x++) {
                int y = rowY;
                g.drawLine(baseX, baseY, x, y);
                g.drawLine(rightX, rightY, x, y);
            }
        } else {
            int maxX = (baseX > rightX) ? baseX : rightX;
            int minX = (baseX < rightX) ? baseX : rightX;
            for (int x = minX; x <= maxX; x++) {
                int y;
                if ((y = m * x / 100 + c) >= 0)
                    g.drawLine(apexX, apexY, x, y);
            }
        }
    }

    /**
     * Reads 8 MIDI blobs from "/sound" once; players are created only when a tune is played. Sound
     * starts enabled.
     */
    private static void loadSounds() {
        if (players != null)
            return;
        soundCount = 8;
        midiData = new byte[soundCount][];
        players = new Player[soundCount];
        openResource("/sound", false);
        for (int i = 0; i < soundCount; i++) {
            byte[] raw = readResource(i);
            midiData[i] = raw;
            players[i] = null;
        }
        System.gc();
        currentSound = -1;
        pendingSoundId = -1;
        soundLoopFlag = -1;
        soundEnabled = true;
    }

    /**
     * Creates and realizes a player for idx unless sound is off, idx is out of range or a player
     * already exists.
     */
    private static void createPlayer(byte[] midi, int idx) {
        if (!soundEnabled)
            return;
        if (idx >= soundCount || idx < 0)
            return;
        if (players[idx] != null)
            return;

        try {
            InputStream in = new ByteArrayInputStream(midi);
            players[idx] = Manager.createPlayer(in, "audio/midi");
            players[idx].realize();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void releasePlayer(int idx) {
        if (idx < 0 || idx >= soundCount || players == null)
            return;
        try {
            if (players[idx] != null) {
                players[idx].close();
                players[idx] = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * State 400 is Player.STARTED. A tune already playing is not restarted, and sound 7 is not
     * started over a playing sound 4. Switching tunes stops and closes the current player first,
     * so one player is open at a time.
     */
    private static void playSoundId(int idx, int loopFlag) {
        try {
            if (!soundEnabled)
                return;
            if (idx == 7 && currentSound == 4 && players[currentSound].getState() == 400)
                return;
            if (players[idx] == null || players[idx].getState() != 400) {
                if (currentSound != idx) {
                    stopSound(currentSound);
                    createPlayer(midiData[idx], idx);
                }
                players[idx].start();
                currentSound = idx;
                soundLoopFlag = loopFlag;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void playSound(int idx) {
        playSoundId(idx, 0);
    }

    /**
     * Stops and closes the player and forgets the current tune; a later play builds a new player.
     */
    private static void stopSound(int idx) {
        try {
            if (idx < 0 || idx >= soundCount || players[idx] == null)
                return;
            players[idx].stop();
            releasePlayer(idx);
            soundLoopFlag = -1;
            currentSound = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void stopAllSounds() {
        for (int i = 0; i < soundCount; i++) {
            if (players[i] != null)
                stopSound(i);
        }
    }

    /**
     * Remembers the tune only if it was playing, then stops it, so resumeSound() can restart it.
     */
    private static void pauseSound() {
        if (currentSound == -1)
            return;
        if (players[currentSound] == null)
            return;
        if (players[currentSound].getState() == 400) {
            pendingSoundId = currentSound;
            stopSound(currentSound);
        } else {
            pendingSoundId = -1;
        }
    }

    /**
     * Only tunes 0 to 2 are restarted.
     */
    private static void resumeSound() {
        if (pendingSoundId >= 0 && pendingSoundId <= 2) {
            playSoundId(pendingSoundId, soundLoopFlag);
            pendingSoundId = -1;
        }
    }
}
