import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite, tile set and bitmap font. Modules are rectangles of an atlas image (built by GameCanvas
 * from the module pixels, palette 0 only); a frame is one module drawn at an offset; an animation
 * is a list of frames. In a font, module k is the glyph of character 32 + k.
 */
public final class Sprite {
    /** Module pixels, shared by every sprite; moduleData() grows it, GameCanvas drops it. */
    static byte[] sharedBuffer;

    /** Set by paginate(): page count (at least 1), page shown, and lines per page. */
    static int pageCount;
    static int currentPage;
    private static int pageLines;

    /** Read cursor of load() and loadTiles(). */
    private static byte[] in;
    private static int at;

    int flags;
    int paletteCount;
    int currentPalette;
    int moduleCount;

    /** paletteCount × colours ARGB; alpha 0 is transparent. */
    int[][] palettes;

    /** Module rectangles in the atlas, read with & 0xFF. */
    byte[] moduleX;
    byte[] moduleY;
    byte[] moduleWidth;
    byte[] moduleHeight;

    /** [palette][0] is the atlas; GameCanvas fills it. */
    Image[][] images;

    /** Animation → frame indices. */
    byte[][] animFrames;

    /** Frame → module and its offset. */
    private byte[] frameModule;
    private byte[] frameX;
    private byte[] frameY;

    /** The loaded resource and where each module's pixels start in it, until releaseData(). */
    private byte[] data;
    private int[] dataOffset;

    /** Extra pixels between two text lines. */
    private int lineSpacing;

    Sprite() {
    }

    Sprite(int id) {
    }

    /** Reads a sprite resource (u8 flags, palettes, modules, pixels, frames, animations). */
    void load(byte[] data, int offset) {
        readHeader(data, offset);
        moduleCount = u16();
        allocModules();
        for (int i = 0; i < moduleCount; i++) {
            moduleX[i] = (byte) u8();
            moduleY[i] = (byte) u8();
            moduleWidth[i] = (byte) u8();
            moduleHeight[i] = (byte) u8();
        }
        for (int i = 0; i < moduleCount; i++) {
            dataOffset[i] = at;
            at += (moduleWidth[i] & 0xFF) * (moduleHeight[i] & 0xFF);
        }
        int frameCount = u16();
        frameModule = new byte[frameCount];
        frameX = new byte[frameCount];
        frameY = new byte[frameCount];
        for (int i = 0; i < frameCount; i++) {
            frameModule[i] = (byte) u8();
            frameX[i] = (byte) u8();
            frameY[i] = (byte) u8();
        }
        animFrames = new byte[u16()][];
        for (int i = 0; i < animFrames.length; i++) {
            animFrames[i] = new byte[u8()];
            for (int j = 0; j < animFrames[i].length; j++)
                animFrames[i][j] = (byte) u8();
        }
        in = null;
    }

    /**
     * Reads a tile set: the same header, u16 tileCount, then 144 pixels per 12×12 tile. Tile k
     * sits at ((k % 16) * 12, (k / 16) * 12 + extraOffset) in the atlas.
     */
    void loadTiles(byte[] data, int offset, int extraOffset) {
        readHeader(data, offset);
        moduleCount = u16();
        allocModules();
        for (int i = 0; i < moduleCount; i++) {
            moduleX[i] = (byte) (i % 16 * 12);
            moduleY[i] = (byte) (i / 16 * 12 + extraOffset);
            moduleWidth[i] = 12;
            moduleHeight[i] = 12;
            dataOffset[i] = at + i * 144;
        }
        in = null;
    }

    /** u8 flags, u8 paletteCount, u8 colours, then the palettes as u32 ARGB. */
    private void readHeader(byte[] data, int offset) {
        this.data = data;
        in = data;
        at = offset;
        flags = u8();
        paletteCount = u8();
        int colours = u8();
        palettes = new int[paletteCount][colours];
        for (int p = 0; p < paletteCount; p++) {
            for (int c = 0; c < colours; c++)
                palettes[p][c] = u16() | u16() << 16; // u32 ARGB
        }
    }

    private void allocModules() {
        moduleX = new byte[moduleCount];
        moduleY = new byte[moduleCount];
        moduleWidth = new byte[moduleCount];
        moduleHeight = new byte[moduleCount];
        dataOffset = new int[moduleCount];
    }

    private static int u8() {
        return in[at++] & 0xFF;
    }

    // little-endian: the low byte is read first
    private static int u16() {
        return u8() | u8() << 8;
    }

    /** Copies module i's w*h pixels (row by row) into sharedBuffer and returns it. */
    byte[] moduleData(int i) {
        int size = (moduleWidth[i] & 0xFF) * (moduleHeight[i] & 0xFF);
        if (sharedBuffer == null || sharedBuffer.length < size)
            sharedBuffer = new byte[size];
        System.arraycopy(data, dataOffset[i], sharedBuffer, 0, size);
        return sharedBuffer;
    }

    /** Drops the pixel data once the images are built; geometry, frames and palettes stay. */
    void releaseData() {
        data = null;
        dataOffset = null;
    }

    void setPalette(int p) {
        currentPalette = p;
    }

    /** The atlas of the current palette, or of palette 0 where that one was not built. */
    private Image image() {
        if (images == null)
            return null;
        if (currentPalette < images.length && images[currentPalette] != null && images[currentPalette][0] != null)
            return images[currentPalette][0];
        return (images[0] != null) ? images[0][0] : null;
    }

    /**
     * Draws one module with its top-left corner at (x, y), cut to the clip that GameCanvas
     * recorded with its setClip() (clipX, clipY, clipW, clipH), whatever clip g has; mirror
     * flips it horizontally.
     */
    private void drawModule(Graphics g, Image img, int m, int x, int y, boolean mirror) {
        int w = moduleWidth[m] & 0xFF;
        int h = moduleHeight[m] & 0xFF;
        int x1 = Math.max(x, GameCanvas.clipX);
        int y1 = Math.max(y, GameCanvas.clipY);
        int x2 = Math.min(x + w, GameCanvas.clipX + GameCanvas.clipW);
        int y2 = Math.min(y + h, GameCanvas.clipY + GameCanvas.clipH);
        if (x1 >= x2 || y1 >= y2)
            return;
        g.setClip(x1, y1, x2 - x1, y2 - y1);
        // javax.microedition.lcdui.game.Sprite.TRANS_MIRROR is 2, TRANS_NONE 0
        g.drawRegion(img, moduleX[m] & 0xFF, moduleY[m] & 0xFF, w, h,
                mirror ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a frame at (x + ox + dx, y + oy + dy). Transform 2 (TRANS_MIRROR) mirrors the module
     * and its offset: it lands at x + ox - dx - w.
     */
    void drawFrameAt(Graphics g, int frame, int x, int y, int transform, int ox, int oy) {
        Image img = image();
        if (img == null)
            return;
        int m = frameModule[frame] & 0xFF;
        boolean mirror = transform == 2;
        int dx = mirror ? -frameX[frame] - (moduleWidth[m] & 0xFF) : frameX[frame];
        drawModule(g, img, m, x + ox + dx, y + oy + frameY[frame], mirror);
    }

    /** Draws step (modulo the step count) of an animation. */
    void drawFrame(Graphics g, int anim, int step, int x, int y, int transform, int ox, int oy) {
        byte[] frames = animFrames[anim];
        drawFrameAt(g, frames[step % frames.length] & 0xFF, x, y, transform, ox, oy);
    }

    /** Module of a character; anything outside ' '..'~' is '?'. */
    private static int glyph(char c) {
        return (c < ' ' || c > '~') ? '?' - ' ' : c - ' ';
    }

    /** Glyph widths include the 1 px gap after each character. */
    int stringWidth(String s) {
        return width(s, 0, s.length());
    }

    private int width(String s, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++)
            w += moduleWidth[glyph(s.charAt(i))] & 0xFF;
        return w;
    }

    /** Line height becomes glyph height + spacing. */
    void setLineSpacing(int spacing) {
        lineSpacing = spacing;
    }

    /** Draws one line; anchor as Graphics. */
    void drawString(Graphics g, String s, int x, int y, int anchor) {
        Image img = image();
        if (img == null)
            return;
        drawLine(g, img, s, 0, s.length(), x, top(y, moduleHeight[0] & 0xFF, anchor), anchor);
    }

    /**
     * Greedy word wrap: a line that would pass width breaks at its last space (the space becomes
     * '\n'), or before the character when it has no space. Existing breaks stay and lines that
     * fit are left alone, so wrapping twice changes nothing.
     */
    String wrapText(String s, int width) {
        StringBuffer out = new StringBuffer(s);
        int start = 0;
        int space = -1;
        int w = 0;
        for (int i = 0; i < out.length(); i++) {
            char c = out.charAt(i);
            if (c == '\n') {
                start = i + 1;
                space = -1;
                w = 0;
                continue;
            }
            w += moduleWidth[glyph(c)] & 0xFF;
            // a glyph wider than the whole line still gets a line of its own
            if (w <= width || i == start) {
                if (c == ' ')
                    space = i;
                continue;
            }
            if (c != ' ' && space >= 0)
                i = space;
            if (out.charAt(i) == ' ')
                out.setCharAt(i, '\n');
            else
                out.insert(i, '\n');
            // the next pass reads the new '\n' and starts the next line after it
            i--;
        }
        return out.toString();
    }

    /** Draws every '\n'-separated line; VCENTER and BOTTOM place the whole block. */
    void drawWrapped(Graphics g, String s, int x, int y, int anchor) {
        drawLines(g, s, 0, Integer.MAX_VALUE, x, y, anchor);
    }

    /** Splits a wrapped text into pages of linesPerPage lines; back to page 0. */
    static void paginate(String s, int linesPerPage) {
        pageLines = linesPerPage;
        pageCount = (lineCount(s) + linesPerPage - 1) / linesPerPage;
        if (pageCount < 1)
            pageCount = 1;
        currentPage = 0;
    }

    /** Draws the lines of one page (as set by paginate), placed as drawWrapped does. */
    void drawPage(Graphics g, String s, int page, int x, int y, int anchor) {
        drawLines(g, s, page * pageLines, pageLines, x, y, anchor);
    }

    private static int lineCount(String s) {
        int n = 1;
        for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1))
            n++;
        return n;
    }

    /**
     * Draws up to count lines of s from line first on. The block is placed at y by the vertical
     * anchor, each line at x by the horizontal one.
     */
    private void drawLines(Graphics g, String s, int first, int count, int x, int y, int anchor) {
        Image img = image();
        int lines = lineCount(s) - first;
        if (img == null || lines <= 0)
            return;
        if (lines > count)
            lines = count;
        int step = (moduleHeight[0] & 0xFF) + lineSpacing;
        y = top(y, lines * step - lineSpacing, anchor);
        int start = 0;
        for (int i = 0; i < first; i++)
            start = s.indexOf('\n', start) + 1;
        for (int i = 0; i < lines; i++, y += step) {
            int end = s.indexOf('\n', start);
            if (end < 0)
                end = s.length();
            drawLine(g, img, s, start, end, x, y, anchor);
            start = end + 1;
        }
    }

    /**
     * Top of a block of the given height placed at y by the vertical anchor. GameCanvas gives TOP
     * positions as the first line's baseline (a menu item's text at its frame's top + 11), which
     * sits at three quarters of the glyph height.
     */
    private int top(int y, int height, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0)
            return y - height / 2;
        if ((anchor & Graphics.BOTTOM) != 0)
            return y - height;
        return y - ((moduleHeight[0] & 0xFF) * 3 + 3) / 4;
    }

    /** Draws characters from..to - 1 with their top at y, placed at x by the horizontal anchor. */
    private void drawLine(Graphics g, Image img, String s, int from, int to, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0)
            x -= width(s, from, to) / 2;
        else if ((anchor & Graphics.RIGHT) != 0)
            x -= width(s, from, to);
        for (int i = from; i < to; i++) {
            int m = glyph(s.charAt(i));
            drawModule(g, img, m, x, y, false);
            x += moduleWidth[m] & 0xFF;
        }
    }
}
