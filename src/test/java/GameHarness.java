import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts GloftTER4 in a headless MicroEmulator (records in memory), then holds the game thread
 * (GameCanvas.paused) so that each frame is one paint() called by the test.
 */
public abstract class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameCanvas canvas;

    static Image screen;

    /** Runs before the game reads its records: set it from a @ClassRule, which runs before @BeforeClass. */
    static Runnable beforeRecords;

    /** Every state the game has been in, in order, e.g. " 0 19 10". */
    static String statesPassed = "";

    @BeforeClass
    public static void startGame() throws Exception {
        System.setProperty("java.awt.headless", "true");
        EmulatorContext ctx = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common emulator = new Common(ctx);
        emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                "GloftTER4", "--propertiesjad", "target/GloftTER4.jad")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        emulator.initMIDlet(true);
        for (int i = 0; i < 100 && canvas == null; i++) {
            Thread.sleep(50);
            canvas = (GameCanvas) Display.getDisplay(GloftTER4.instance).getCurrent();
        }
        screen = Image.createImage(176, 220);
        Thread.sleep(300);
        GameCanvas.paused = true;
        Thread.sleep(300);
        if (beforeRecords != null) {
            beforeRecords.run();
        }
        untilState(10, 400);
    }

    /** One frame. */
    static void frame() {
        GameCanvas.paused = true;
        canvas.paint(screen.getGraphics());
        if (!statesPassed.endsWith(" " + GameCanvas.gameState))
            statesPassed += " " + GameCanvas.gameState;
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++)
            frame();
    }

    /** Frames until gameState is state, 50 ms apart (the splash screens run on the clock). */
    static void untilState(int state, int max) throws Exception {
        for (int i = 0; i < max && GameCanvas.gameState != state; i++) {
            frame();
            Thread.sleep(50);
        }
        org.junit.Assert.assertEquals(state, GameCanvas.gameState);
    }

    /** A key pressed for one frame. */
    static void press(int keyCode) {
        hold(keyCode, 1);
    }

    static void hold(int keyCode, int n) {
        canvas.keyPressed(keyCode);
        frames(n);
        canvas.keyReleased(keyCode);
        frame();
    }

    /** Keys typed on the keypad, e.g. "013" for a cheat ended by 0. */
    static void type(String digits) {
        for (int i = 0; i < digits.length(); i++)
            press(digits.charAt(i));
    }

    /** From "Enable sound?" (answered No) to the main menu. */
    static void toMainMenu() throws Exception {
        press(SOFT_RIGHT);
        org.junit.Assert.assertEquals(11, GameCanvas.gameState);
        press('5');
        org.junit.Assert.assertEquals(12, GameCanvas.gameState);
    }

    /** Main menu item by its row on screen (Continue counts only when shown), then select. */
    static void menuSelect(int index) {
        for (int i = 0; i < 8 && GameCanvas.menuCursor != index; i++)
            press(DOWN);
        press(SOFT_LEFT);
    }

    /** Frames until the stage is loaded and its intro has run, controls back in the player's hands. */
    static void playStage(int stage) throws Exception {
        untilState(3, 200);
        for (int i = 0; i < 600 && (GameCanvas.scriptActive || GameCanvas.transitionStep > 0); i++)
            frame();
        frames(2);
    }

    /** New game on the chosen difficulty from the main menu, played into stage 1. */
    static void newGame(int difficulty) throws Exception {
        menuSelect(1);
        org.junit.Assert.assertEquals(16, GameCanvas.gameState);
        for (int i = 0; i < difficulty; i++)
            press(DOWN);
        press(SOFT_LEFT);
        playStage(0);
    }

    /** Pause menu, Restart, Yes: the stage starts over and its intro runs. */
    static void restartStage() throws Exception {
        press(SOFT_RIGHT);
        press(DOWN);
        press(FIRE);
        press(SOFT_LEFT);
        playStage(GameCanvas.stageIndex);
    }

    /** The first object of this kind in the stage. */
    static GameObject find(int kind) {
        for (int i = 0; i < GameObject.objects.length; i++) {
            if (GameObject.objects[i] != null && GameObject.objects[i].kind == kind)
                return GameObject.objects[i];
        }
        return null;
    }

    /** Puts the object's centre on pixel (x, y). */
    static void moveTo(GameObject obj, int x, int y) {
        obj.pos[0] = x << 8;
        obj.pos[1] = y << 8;
        frame();
    }

    /** Pixels of this colour in the rectangle (read at once: more than 3 s between frames pauses the game). */
    static int count(int x0, int y0, int w, int h, int color) {
        int[] rgb = new int[w * h];
        screen.getRGB(rgb, 0, w, x0, y0, w, h);
        int n = 0;
        for (int i = 0; i < rgb.length; i++)
            n += (rgb[i] & 0xFFFFFF) == color ? 1 : 0;
        return n;
    }

    /** The results, once the "Mission complete" card is over. */
    static void results() {
        org.junit.Assert.assertEquals(5, GameCanvas.gameState);
        org.junit.Assert.assertTrue(GameCanvas.transitionStep > 0);
        while (GameCanvas.transitionStep > 0)
            frame();
        frame();
    }

    /** Pause menu item i, selected. */
    static void pauseItem(int i) {
        while (GameCanvas.menuCursor != i)
            press(DOWN);
        press(FIRE);
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
