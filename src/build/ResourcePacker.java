/*
 * ResourcePacker: the build step that writes every binary resource GameCanvas reads from the
 * plain-text sources in src/data. One file, JDK classes only, run as
 *   java -Djava.awt.headless=true src/build/ResourcePacker.java src/data target/classes
 * Output: the containers /Game_text, /spr, /font_spr, /c, /b, /a, /a1, /a2, /a3 and /sound
 * (little-endian, read by GameCanvas.openResource()) and the blank images /logo.png, /ubi.png,
 * /wb.png, /splash.png.
 * Sources: texts.txt (text tables), sprites.txt (sprites 0..6), tiles.txt (tile sets),
 * stage1.txt .. stage5.txt (map, objects, paths, locked areas, intro script). The font is
 * rendered from the JDK's SansSerif 10; all other art and the sounds are placeholders.
 */
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Turns the text sources into the binary containers. Every helper appends little-endian fields to
 * a ByteArrayOutputStream, and any parse or range problem stops the whole build through fail()
 * with the source file and line.
 */
public class ResourcePacker {
    /**
     * Width limit for the module atlas rows; addModule wraps to a new row when a module would
     * cross it.
     */
    static final int ATLAS_WIDTH = 200;

    public static void main(String[] args) throws Exception {
        // Both directories have defaults, so the packer also runs with no arguments from the
        // project root.
        File src = new File(args.length > 0 ? args[0] : "src/data");
        File out = new File(args.length > 1 ? args[1] : "target/classes");
        out.mkdirs();
        // Each text table becomes one entry of the Game_text container, in table order.
        writeContainer(out, "Game_text", packTexts(read(src, "texts.txt")));
        writeContainer(out, "spr", packSprites(read(src, "sprites.txt")));
        List<byte[]> font = new ArrayList<>();
        // The font is a single sprite, so its container holds exactly one entry.
        font.add(packFont());
        writeContainer(out, "font_spr", font);
        writeContainer(out, "c", packTiles(read(src, "tiles.txt")));
        List<byte[]> b = new ArrayList<>();
        List<List<byte[]>> maps = new ArrayList<>();
        // Each stage adds two entries to b (objects, then script) and six map entries to its own
        // list, so stage s owns b entries 2(s-1) and 2s-1.
        for (int s = 1; s <= 5; s++) {
            List<byte[]> m = new ArrayList<>();
            packStage(read(src, "stage" + s + ".txt"), "stage" + s, b, m);
            maps.add(m);
        }
        writeContainer(out, "b", b);
        // GameCanvas.loadLevelStep() opens /a before the stage's own map file and reads nothing of it
        writeContainer(out, "a", new ArrayList<byte[]>());
        // Maps are grouped two stages per container: a1 and a2 hold twelve entries each (the first
        // stage at 0..5, the second at 6..11), and a3 holds the six of stage 5.
        writeContainer(out, "a1", concat(maps.get(0), maps.get(1)));
        writeContainer(out, "a2", concat(maps.get(2), maps.get(3)));
        writeContainer(out, "a3", maps.get(4));
        List<byte[]> sounds = new ArrayList<>();
        // Eight identical silent tracks fill the sound container.
        for (int i = 0; i < 8; i++)
            sounds.add(silentMidi());
        writeContainer(out, "sound", sounds);
        // The images are flat-colour pictures: three white 32x16 ones and a black 176x220 splash.
        writePng(out, "logo.png", 32, 16, 0xFFFFFF);
        writePng(out, "ubi.png", 32, 16, 0xFFFFFF);
        writePng(out, "wb.png", 32, 16, 0xFFFFFF);
        writePng(out, "splash.png", 176, 220, 0x000000);
        System.out.println("ResourcePacker: resources written to " + out);
    }

    // ---------------------------------------------------------------- helpers

    static List<String> read(File dir, String name) throws Exception {
        // The whole file is read into memory as UTF-8 lines; a missing source file ends the build
        // with the I/O exception.
        return Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8);
    }

    static List<byte[]> concat(List<byte[]> a, List<byte[]> b) {
        // Builds a new list, so neither stage list is changed when two are joined.
        List<byte[]> r = new ArrayList<>(a);
        r.addAll(b);
        return r;
    }

    static void fail(String where, String msg) {
        // Throws, so callers never continue past a failed check.
        throw new IllegalStateException(where + ": " + msg);
    }

    /** Strips a '#' comment and splits on whitespace. */
    static String[] tokens(String line) {
        // Everything after the first '#' is dropped, so sprites, tiles and scripts cannot use '#'
        // as data; map rows are read without this helper for that reason.
        int c = line.indexOf('#');
        if (c >= 0)
            line = line.substring(0, c);
        line = line.trim();
        // An empty or comment-only line gives zero tokens, and every caller skips it.
        return line.isEmpty() ? new String[0] : line.split("\\s+");
    }

    static void u8(ByteArrayOutputStream o, int v) {
        // Only the low 8 bits are kept, so -1 is written as 0xFF and 256 as 0.
        o.write(v & 0xFF);
    }

    static void u16(ByteArrayOutputStream o, int v) {
        // Low byte first: 0x1234 is written as 34 12, and -1 as FF FF.
        o.write(v & 0xFF);
        o.write((v >> 8) & 0xFF);
    }

    static void u32(ByteArrayOutputStream o, int v) {
        // Writes two little-endian halves, low half first: 0x12345678 becomes 78 56 34 12. The
        // unsigned shift keeps the top bits of a negative value such as an ARGB colour.
        u16(o, v);
        u16(o, v >>> 16);
    }

    /** u16 n+1, (n+1) u32 offsets from the end of the header, then the entries. */
    static void writeContainer(File dir, String name, List<byte[]> entries) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // The count is one more than the number of entries because the offset table has a leading
        // 0 and then one end offset per entry, so entry i spans offsets i to i+1.
        u16(o, entries.size() + 1);
        int off = 0;
        u32(o, 0);
        for (byte[] e : entries) {
            // Offsets are a running total of the lengths: entries of 3 and 5 bytes give the header
            // 3, 0, 3, 8, then the eight data bytes, with offsets counted from the first data
            // byte.
            off += e.length;
            u32(o, off);
        }
        for (byte[] e : entries)
            o.write(e);
        // The file is only opened once the whole content exists in memory.
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
            o.writeTo(f);
        }
    }

    static void writePng(File dir, String name, int w, int h, int rgb) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.setRGB(x, y, rgb);
        ImageIO.write(img, "png", new File(dir, name));
    }

    /** A valid one-track MIDI file holding only the end-of-track event. */
    static byte[] silentMidi() {
        // Standard MIDI layout: an MThd chunk of length 6 (format 0, one track, 96 ticks per
        // quarter note), then an MTrk chunk of length 4 holding delta 0 and the end-of-track meta
        // event FF 2F 00.
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
    }

    // ---------------------------------------------------------------- texts (read by GameCanvas.loadTextTable())

    /** texts.txt: "table K [COUNT]" headers, then "INDEX TEXT" lines; "\n" is a line break. */
    static List<byte[]> packTexts(List<String> lines) throws Exception {
        List<List<String>> tables = new ArrayList<>();
        List<String> cur = null;
        for (int n = 0; n < lines.size(); n++) {
            // Texts are not run through tokens(), so a '#' inside a text is kept; only a line that
            // starts with '#' is a comment.
            String line = lines.get(n).trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            // Splits at most once, so the text after the index keeps its inner spaces.
            String[] t = line.split("\\s+", 2);
            if (t[0].equals("table")) {
                String[] h = t[1].trim().split("\\s+");
                // Each table number must equal the number of tables read so far, so a gap or a
                // repeat stops the build.
                if (Integer.parseInt(h[0]) != tables.size())
                    fail("texts.txt:" + (n + 1), "tables must come in order 0, 1, 2, ...");
                cur = new ArrayList<>();
                tables.add(cur);
                // The optional COUNT pre-fills that many empty strings, so "table 2 10" yields ten
                // entries even if only index 3 is written.
                if (h.length > 1)
                    while (cur.size() < Integer.parseInt(h[1]))
                        cur.add("");
                continue;
            }
            if (cur == null)
                fail("texts.txt:" + (n + 1), "text before the first table header");
            int id = Integer.parseInt(t[0]);
            // Indices may come in any order. The table grows with empty strings up to the index,
            // and indices never listed stay empty.
            while (cur.size() <= id)
                cur.add("");
            // A slot that still holds an empty string counts as free, so only a second line with
            // text for the same index fails.
            if (!cur.get(id).isEmpty())
                fail("texts.txt:" + (n + 1), "index " + id + " given twice");
            // The two characters backslash and n become a real line break; an index with no text
            // stores an empty string.
            cur.set(id, t.length > 1 ? t[1].replace("\\n", "\n") : "");
        }
        List<byte[]> out = new ArrayList<>();
        for (int k = 0; k < tables.size(); k++) {
            List<String> tab = tables.get(k);
            ByteArrayOutputStream str = new ByteArrayOutputStream();
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            // Each table is a u32 count, then for each string the u32 end offset of its bytes
            // within the string area, then the UTF-8 bytes. For example, "Hi" and "" give 2, 2, 2,
            // then H and i.
            u32(o, tab.size());
            for (String s : tab) {
                str.write(s.getBytes(StandardCharsets.UTF_8));
                u32(o, str.size());
            }
            str.writeTo(o);
            // The limit covers the header and the strings together.
            if (o.size() >= 32768)
                fail("texts.txt", "table " + k + " is " + o.size() + " bytes; offsets are 16-bit, keep it under 32 KB");
            out.add(o.toByteArray());
        }
        return out;
    }

    // ---------------------------------------------------------------- sprites (read by Sprite.load())

    /** One sprite or tile set while it is being built. */
    static class Spr {
        /**
         * Label used in error messages, such as "sprite 3" or "font".
         */
        String where;
        List<int[]> palettes = new ArrayList<>();     // ARGB per entry
        List<String> moduleNames = new ArrayList<>();
        List<int[]> modules = new ArrayList<>();      // x, y, w, h
        /**
         * Holds palette indices, one byte per pixel, row by row, in the same order as modules.
         */
        List<byte[]> pixels = new ArrayList<>();
        List<int[]> frames = new ArrayList<>();       // module, dx, dy (null = unlisted)
        List<int[]> anims = new ArrayList<>();        // frame indices (null = unlisted)
        /**
         * Packing cursor of addModule: the next x and y in the atlas and the height of the tallest
         * module in the current row.
         */
        int packX, packY, rowH;
    }

    /** "- RRGGBB RRGGBB ..." with '-' a transparent entry (entry 0 must be transparent). */
    static int[] parsePalette(String[] t, int from, String where) {
        // Tokens before from are keywords and the rest are entries. "- FF0000" gives {0,
        // 0xFFFF0000}: '-' becomes 0 and each hex colour gets full alpha.
        int[] p = new int[t.length - from];
        for (int i = 0; i < p.length; i++) {
            String c = t[from + i];
            p[i] = c.equals("-") ? 0 : (0xFF000000 | Integer.parseInt(c, 16));
        }
        // Index 0 must be the transparent value 0. A colour written as 000000 gets alpha FF, so it
        // does not pass.
        if (p.length == 0 || p[0] != 0)
            fail(where, "palette entry 0 must be '-' (transparent)");
        return p;
    }

    /** Places a module in the next free spot of the atlas (rows, at most ATLAS_WIDTH wide). */
    static void addModule(Spr s, String name, int w, int h, byte[] px) {
        // Sizes are stored as single bytes, hence the 1..255 limit.
        if (w < 1 || h < 1 || w > 255 || h > 255)
            fail(s.where, "module " + name + " has a bad size");
        // Shelf packing: a module that would cross the width starts a new row below the tallest
        // module of the current row. With modules of 120x10 and 100x20, the second lands at 0,10.
        if (s.packX + w > ATLAS_WIDTH) {
            s.packX = 0;
            s.packY += s.rowH;
            s.rowH = 0;
        }
        // Positions are also single bytes, so the atlas may not reach past 255 in height.
        if (s.packY + h > 255)
            fail(s.where, "atlas taller than 255 px");
        s.moduleNames.add(name);
        s.modules.add(new int[] {s.packX, s.packY, w, h});
        s.pixels.add(px);
        s.packX += w;
        s.rowH = Math.max(s.rowH, h);
    }

    static byte[] rect(int w, int h, int fill, int border) {
        // Builds a w by h block of palette index fill; with border >= 0 the outer ring uses border
        // instead. A 3x3 rect with fill 1 and border 2 has only its centre at 1.
        byte[] px = new byte[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                px[y * w + x] = (byte) (edge && border >= 0 ? border : fill);
            }
        return px;
    }

    static <T> void setAt(List<T> list, int i, T v, String where, String what) {
        // Pads with nulls up to index i so entries can be listed in any order; null marks an entry
        // not given yet.
        while (list.size() <= i)
            list.add(null);
        // A second definition of the same index fails instead of replacing the first.
        if (list.get(i) != null)
            fail(where, what + " " + i + " given twice");
        list.set(i, v);
    }

    /**
     * sprites.txt: "sprite ID", "palette - RRGGBB ...", "module NAME W H FILL [BORDER]" (palette
     * indices), "frame INDEX MODULE DX DY" (DX/DY 'c' centres the module), "anim INDEX FRAME...".
     */
    static List<byte[]> packSprites(List<String> lines) {
        List<Spr> sprites = new ArrayList<>();
        Spr s = null;
        for (int n = 0; n < lines.size(); n++) {
            String[] t = tokens(lines.get(n));
            if (t.length == 0)
                continue;
            String where = "sprites.txt:" + (n + 1);
            if (t[0].equals("sprite")) {
                // Sprite IDs must run 0, 1, 2 in sequence, because a sprite's ID is its entry
                // number in the spr container.
                if (Integer.parseInt(t[1]) != sprites.size())
                    fail(where, "sprites must come in order 0, 1, 2, ...");
                s = new Spr();
                s.where = "sprite " + t[1];
                sprites.add(s);
            } else if (s == null) {
                fail(where, "no sprite header yet");
            } else if (t[0].equals("palette")) {
                s.palettes.add(parsePalette(t, 1, where));
            } else if (t[0].equals("module")) {
                int w = Integer.parseInt(t[2]), h = Integer.parseInt(t[3]);
                // Without a fifth argument, border is -1 and rect draws a plain block.
                int border = t.length > 5 ? Integer.parseInt(t[5]) : -1;
                addModule(s, t[1], w, h, rect(w, h, Integer.parseInt(t[4]), border));
            } else if (t[0].equals("frame")) {
                // Frames name their module, which must be defined above the frame line; if two
                // modules share a name, the first one is used.
                int m = s.moduleNames.indexOf(t[2]);
                if (m < 0)
                    fail(where, "unknown module " + t[2]);
                int[] r = s.modules.get(m);
                // 'c' puts the module's centre on the anchor: a 16x24 module gets dx -8 and dy
                // -12.
                int dx = t[3].equals("c") ? -(r[2] / 2) : Integer.parseInt(t[3]);
                int dy = t[4].equals("c") ? -(r[3] / 2) : Integer.parseInt(t[4]);
                setAt(s.frames, Integer.parseInt(t[1]), new int[] {m, dx, dy}, where, "frame");
            } else if (t[0].equals("anim")) {
                // Every token after the index is a frame number; encodeSprite checks them later.
                int[] f = new int[t.length - 2];
                for (int i = 0; i < f.length; i++)
                    f[i] = Integer.parseInt(t[i + 2]);
                setAt(s.anims, Integer.parseInt(t[1]), f, where, "anim");
            } else {
                fail(where, "unknown keyword " + t[0]);
            }
        }
        List<byte[]> out = new ArrayList<>();
        // Validation and encoding start only after the whole file is read, so frames and anims may
        // be given in either order.
        for (Spr sp : sprites)
            out.add(encodeSprite(sp));
        return out;
    }

    static void checkAtlas(Spr s) {
        // The atlas size is the farthest right and bottom edge over all placed modules.
        int w = 0, h = 0;
        for (int[] r : s.modules) {
            w = Math.max(w, r[0] + r[2]);
            h = Math.max(h, r[1] + r[3]);
        }
        int colours = s.palettes.get(0).length;
        // GameCanvas.writePng puts the whole PNG (w*h + h pixel bytes, PLTE 3 and tRNS 1 byte
        // per colour, 92 bytes of headers) into a 32768-byte buffer.
        if (w * h + h + 3 * colours + 100 > 32768 || w * h + h + 4 * colours + 92 > 32768)
            fail(s.where, "atlas " + w + "x" + h + " too large for GameCanvas' PNG buffer");
    }

    static byte[] encodeSprite(Spr s) {
        String where = s.where;
        if (s.palettes.isEmpty())
            fail(where, "no palette");
        // All palettes must have the same size, since the header stores a single colour count.
        int colours = s.palettes.get(0).length;
        for (int[] p : s.palettes)
            if (p.length != colours)
                fail(where, "palettes differ in size");
        // The colour count fits in one byte. Frames name their module by a byte index, which
        // allows at most 256 modules.
        if (colours > 255 || s.modules.size() > 256)
            fail(where, "too many colours or modules");
        // Pixel bytes are read unsigned and compared with the colour count, so index 200 in a
        // 16-colour palette fails.
        for (byte[] px : s.pixels)
            for (byte b : px)
                if ((b & 0xFF) >= colours)
                    fail(where, "colour index outside the palette");
        checkAtlas(s);
        // Gaps in the frame list are filled with frame 0, so an unlisted index still draws
        // something; a gap with no frame 0 stops the build.
        for (int i = 0; i < s.frames.size(); i++) {
            if (s.frames.get(i) == null) {
                if (s.frames.get(0) == null)
                    fail(where, "frame 0 missing");
                s.frames.set(i, s.frames.get(0));
            }
            int[] f = s.frames.get(i);
            // Offsets are stored as signed bytes.
            if (f[1] < -128 || f[1] > 127 || f[2] < -128 || f[2] > 127)
                fail(where, "frame " + i + " offset out of s8 range");
        }
        for (int i = 0; i < s.anims.size(); i++) {
            if (s.anims.get(i) == null) {
                if (s.anims.get(0) == null)
                    fail(where, "anim 0 missing");
                s.anims.set(i, s.anims.get(0));
            }
            // Frame numbers are checked after the gaps are filled, against the final frame count
            // and the byte limit.
            for (int f : s.anims.get(i))
                if (f < 0 || f >= s.frames.size() || f > 255)
                    fail(where, "anim " + i + " names a missing frame " + f);
            // An "anim" line with no frames gives a zero-length list, which fails here.
            if (s.anims.get(i).length < 1 || s.anims.get(i).length > 255)
                fail(where, "anim " + i + " needs 1..255 steps");
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Layout: version byte 2, palette count, colour count, each palette as u32 ARGB values,
        // u16 module count with x, y, w and h bytes each, all pixel bytes, u16 frame count with
        // module, dx and dy bytes each, then u16 anim count with a length byte and frame bytes
        // each.
        u8(o, 0x02);
        u8(o, s.palettes.size());
        u8(o, colours);
        for (int[] p : s.palettes)
            for (int c : p)
                u32(o, c);
        u16(o, s.modules.size());
        for (int[] r : s.modules) {
            u8(o, r[0]);
            u8(o, r[1]);
            u8(o, r[2]);
            u8(o, r[3]);
        }
        // Pixels follow in module order with no length per module; each block's size is that
        // module's w times h.
        for (byte[] px : s.pixels)
            o.write(px, 0, px.length);
        u16(o, s.frames.size());
        for (int[] f : s.frames) {
            u8(o, f[0]);
            // Negative offsets go through u8 as two's complement bytes, so -8 becomes 0xF8.
            u8(o, f[1]);
            u8(o, f[2]);
        }
        u16(o, s.anims.size());
        for (int[] a : s.anims) {
            u8(o, a.length);
            for (int f : a)
                u8(o, f);
        }
        return o.toByteArray();
    }

    /** Glyphs ' '..'~' of SansSerif 10 (no anti-aliasing), module k = character 32 + k. */
    static byte[] packFont() {
        Spr s = new Spr();
        s.where = "font";
        // Two palettes of two entries each, both with transparent index 0: one white and one red.
        s.palettes.add(new int[] {0, 0xFFFFFFFF});
        s.palettes.add(new int[] {0, 0xFFFF0000});
        // The 1x1 image is only used to get a Graphics2D for the font metrics.
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D pg = probe.createGraphics();
        Font font = new Font("SansSerif", Font.PLAIN, 10);
        FontMetrics fm = pg.getFontMetrics(font);
        // All glyphs share one height: ascent plus descent.
        int h = fm.getAscent() + fm.getDescent();
        for (char c = ' '; c <= '~'; c++) {
            // One extra column leaves a gap between glyphs drawn side by side.
            int w = fm.charWidth(c) + 1;
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            // Anti-aliasing and fractional metrics are off, so glyph edges are hard and the alpha
            // threshold below gives clean pixels.
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
            g.setFont(font);
            g.setColor(java.awt.Color.WHITE);
            // Drawn at the ascent, so the baseline sits on the same row in every glyph.
            g.drawString(String.valueOf(c), 0, fm.getAscent());
            g.dispose();
            byte[] px = new byte[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    px[y * w + x] = (byte) ((img.getRGB(x, y) >>> 24) >= 128 ? 1 : 0);
            // The 95 glyphs fill several atlas rows of at most ATLAS_WIDTH pixels.
            addModule(s, String.valueOf(c), w, h, px);
        }
        pg.dispose();
        // No frames or anims are defined for the font, so both counts are written as 0.
        return encodeSprite(s);
    }

    // ---------------------------------------------------------------- tiles (read by Sprite.loadTiles())

    /**
     * tiles.txt: "tileset ENTRY" (0, 2, 4 or 6; the collision bytes become entry ENTRY+1),
     * "palette - RRGGBB ...", "tile NAME FILL COLLISION [BORDER]" (12x12, palette indices).
     */
    static List<byte[]> packTiles(List<String> lines) {
        // Holds four tile sets at entries 0, 2, 4 and 6, each followed by its collision bytes.
        byte[][] entries = new byte[8][];
        int entry = -1;
        List<int[]> palettes = new ArrayList<>();
        List<byte[]> tiles = new ArrayList<>();
        ByteArrayOutputStream coll = new ByteArrayOutputStream();
        // The loop runs one step past the last line and feeds a made-up "end" token, so the last
        // tile set is flushed by the same code as one closed by the next "tileset" header.
        for (int n = 0; n <= lines.size(); n++) {
            String[] t = n < lines.size() ? tokens(lines.get(n)) : new String[] {"end"};
            if (t.length == 0)
                continue;
            String where = "tiles.txt:" + (n + 1);
            if (t[0].equals("tileset") || t[0].equals("end")) {
                // entry stays -1 until the first header, so nothing is flushed before it.
                if (entry >= 0) {
                    if (palettes.isEmpty() || tiles.isEmpty())
                        fail(where, "tile set " + entry + " needs a palette and tiles");
                    ByteArrayOutputStream o = new ByteArrayOutputStream();
                    u8(o, 0x02);
                    u8(o, palettes.size());
                    // The header matches a sprite's version, palette count and colour count, but
                    // is followed by a u16 tile count and the raw 12x12 pixel blocks, with no
                    // module table.
                    u8(o, palettes.get(0).length);
                    for (int[] p : palettes)
                        for (int c : p)
                            u32(o, c);
                    u16(o, tiles.size());
                    for (byte[] px : tiles)
                        o.write(px, 0, px.length);
                    // The size estimate lays tiles out 16 per row: 20 tiles give 16 columns and 2
                    // rows, which is 192x24 pixels.
                    int cols = Math.min(tiles.size(), 16), rows = (tiles.size() + 15) / 16;
                    if (cols * 12 * rows * 12 + rows * 12 + 4 * palettes.get(0).length + 100 > 32768)
                        fail(where, "tile set " + entry + " too large for GameCanvas' PNG buffer");
                    entries[entry] = o.toByteArray();
                    // Holds one collision byte per tile, in tile order.
                    entries[entry + 1] = coll.toByteArray();
                }
                // A literal "end" line in tiles.txt also stops reading there, after the current
                // set is flushed.
                if (t[0].equals("end"))
                    break;
                entry = Integer.parseInt(t[1]);
                // Only even entries up to 6 are allowed, each once, because the odd entry after
                // each one takes its collision bytes.
                if (entry < 0 || entry > 6 || entry % 2 != 0 || entries[entry] != null)
                    fail(where, "tileset entry must be a new one of 0, 2, 4, 6");
                palettes = new ArrayList<>();
                tiles = new ArrayList<>();
                coll = new ByteArrayOutputStream();
            } else if (entry < 0) {
                fail(where, "no tileset header yet");
            } else if (t[0].equals("palette")) {
                palettes.add(parsePalette(t, 1, where));
            } else if (t[0].equals("tile")) {
                int fill = Integer.parseInt(t[2]);
                int border = t.length > 4 ? Integer.parseInt(t[4]) : -1;
                // Colours are checked against the first palette, which the tile line requires to
                // exist.
                if (palettes.isEmpty() || fill >= palettes.get(0).length || border >= palettes.get(0).length)
                    fail(where, "tile colour outside the palette");
                tiles.add(rect(12, 12, fill, border));
                // The third token after the keyword is the collision value, written as one byte
                // per tile.
                u8(coll, Integer.parseInt(t[3]));
            } else {
                fail(where, "unknown keyword " + t[0]);
            }
        }
        List<byte[]> out = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            // All four sets must be present. The message names the even entry even when the gap is
            // found at its odd partner.
            if (entries[i] == null)
                fail("tiles.txt", "tile set entry " + (i & ~1) + " missing");
            out.add(entries[i]);
        }
        return out;
    }

    // ---------------------------------------------------------------- stages (read by GameCanvas.loadLevelStep())

    /** Object letters: type, then the extras that GameCanvas.loadObjects() reads. */
    static int[] letter(char c) {
        // For type 0 the first value after the type is the object kind, as GameObject reads it:
        // 'R' is kind 100 with health 3 on path 0.
        switch (c) {
            case 'P': return new int[] {0, 1};
            case 'S': return new int[] {0, 2, 3};
            case 'R': return new int[] {0, 100, 3, 0};
            case 'T': return new int[] {103, 6};
            case 'c': return new int[] {106, 1, 2};
            case 'o': return new int[] {302, 2, -1};
            case 'k': return new int[] {107, 0, 1};
            case 'g': return new int[] {107, 1, 1};
            case 'm': return new int[] {107, 2, 1};
            case 'a': return new int[] {107, 3, 20};
            case 'b': return new int[] {107, 4, 1};
            case 'C': return new int[] {3};
            case 'X': return new int[] {4};
            default: return null;
        }
    }

    static void record(ByteArrayOutputStream o, int type, int slot, int x, int y, int[] extras, int from) {
        // The field count covers type, slot, x and y plus the extras from index from on, so 'R'
        // gives 4 + 3 = 7.
        int n = 4 + extras.length - from;
        if (n > 44)
            fail("objects", "record with more than 44 fields");
        u8(o, n);
        // Every field after the count is a u16, so a negative extra such as the -1 of 'o' is
        // written as FF FF.
        u16(o, type);
        u16(o, slot);
        u16(o, x);
        u16(o, y);
        for (int i = from; i < extras.length; i++)
            u16(o, extras[i]);
    }

    static int centre(int cell) {
        // Gives the centre pixel of a 12 px cell: cell 3 gives 42.
        return cell * 12 + 6;
    }

    /**
     * stageN.txt: "map" then rows ('#' wall, '.' floor, ',' floor variant, object letters on
     * floor) up to "end"; "path ID x y x y ..." and "area x y w h" in cells; "script" then byte
     * tokens (decimal, "wN" = s16 N, '#' comments) up to "end" (one script, the intro).
     * Adds the objects and scripts entries to b and the six map entries to maps.
     */
    static void packStage(List<String> lines, String name, List<byte[]> b, List<byte[]> maps) throws Exception {
        List<String> rows = new ArrayList<>();
        List<int[]> paths = new ArrayList<>();
        List<int[]> areas = new ArrayList<>();
        ByteArrayOutputStream script = null;
        for (int n = 0; n < lines.size(); n++) {
            String where = name + ".txt:" + (n + 1);
            String[] t = tokens(lines.get(n));
            if (t.length == 0)
                continue;
            if (t[0].equals("map")) {
                // Map rows are read raw, not through tokens(), so '#' walls survive; only
                // surrounding spaces are trimmed.
                while (++n < lines.size() && !lines.get(n).trim().equals("end"))
                    rows.add(lines.get(n).trim());
                // If no "end" line comes before the end of the file, n reaches lines.size().
                if (n >= lines.size())
                    fail(where, "map block without end");
            } else if (t[0].equals("path")) {
                int[] p = new int[t.length - 1];
                for (int i = 0; i < p.length; i++)
                    p[i] = Integer.parseInt(t[i + 1]);
                // p holds the id followed by x y pairs, so a valid path has an odd length of at
                // least 5: one id and two points.
                if (p.length < 5 || p.length % 2 == 0)
                    fail(where, "path needs an id and at least two x y points");
                paths.add(p);
            } else if (t[0].equals("area")) {
                if (t.length != 5)
                    fail(where, "area x y w h");
                areas.add(new int[] {Integer.parseInt(t[1]), Integer.parseInt(t[2]),
                        Integer.parseInt(t[3]), Integer.parseInt(t[4])});
            } else if (t[0].equals("script")) {
                if (script != null)
                    fail(where, "only one script block");
                script = new ByteArrayOutputStream();
                // Script lines are tokenised, so '#' starts a comment here too; a line holding
                // only "end" closes the block.
                for (n++; n < lines.size(); n++) {
                    String[] st = tokens(lines.get(n));
                    if (st.length == 1 && st[0].equals("end"))
                        break;
                    for (String tok : st) {
                        // A "w" token is a little-endian word: "w-1" writes FF FF and "w300"
                        // writes 2C 01.
                        if (tok.startsWith("w")) {
                            int v = Integer.parseInt(tok.substring(1));
                            if (v < -32768 || v > 32767)
                                fail(name + ".txt:" + (n + 1), "word out of range " + tok);
                            u16(script, v);
                        } else {
                            int v = Integer.parseInt(tok);
                            // Bytes accept -128..255, because u8 keeps only the low 8 bits: -1 and
                            // 255 both become 0xFF.
                            if (v < -128 || v > 255)
                                fail(name + ".txt:" + (n + 1), "byte out of range " + tok);
                            u8(script, v);
                        }
                    }
                }
            } else {
                fail(where, "unknown keyword " + t[0]);
            }
        }
        int rowCount = rows.size();
        // The first row sets the width, and every other row must match it.
        int cols = rowCount > 0 ? rows.get(0).length() : 0;
        if (cols < 15 || rowCount < 17)
            fail(name, "map must be at least 15 x 17 cells");
        ByteArrayOutputStream obj = new ByteArrayOutputStream();
        byte[] tiles = new byte[cols * rowCount];
        // Slots are numbered from 1 in reading order: object letters row by row, then areas.
        int slot = 1;
        for (int y = 0; y < rowCount; y++) {
            String r = rows.get(y);
            if (r.length() != cols)
                fail(name, "map row " + y + " is " + r.length() + " wide, not " + cols);
            for (int x = 0; x < cols; x++) {
                char c = r.charAt(x);
                int[] l = letter(c);
                // Tile id 1 is wall, 2 the floor variant and 0 floor; an object letter stands on
                // plain floor.
                if (c == '#')
                    tiles[y * cols + x] = 1;
                else if (c == ',')
                    tiles[y * cols + x] = 2;
                else if (c == '.' || l != null)
                    tiles[y * cols + x] = 0;
                else
                    fail(name, "unknown map character '" + c + "' at " + x + "," + y);
                // Every edge cell must be '#', so no letter may sit on the edge.
                if ((y == 0 || x == 0 || y == rowCount - 1 || x == cols - 1) && c != '#')
                    fail(name, "the map border must be wall at " + x + "," + y);
                if (l != null)
                    record(obj, l[0], slot++, centre(x), centre(y), l, 1);
            }
        }
        for (int[] a : areas) {
            // Every covered cell must lie inside the map and must not be wall; the floor variant
            // is allowed.
            for (int y = a[1]; y < a[1] + a[3]; y++)
                for (int x = a[0]; x < a[0] + a[2]; x++)
                    if (x < 0 || y < 0 || x >= cols || y >= rowCount || tiles[y * cols + x] == 1)
                        fail(name, "area cell " + x + "," + y + " is not floor");
            // An area stores its top-left pixel and its size in pixels: "area 2 3 4 5" gives 24,
            // 36 with extras 48 and 60.
            record(obj, 7, slot++, a[0] * 12, a[1] * 12, new int[] {a[2] * 12, a[3] * 12}, 0);
        }
        for (int[] p : paths) {
            // The extras are the cell centres of every coordinate after the first point, so "path
            // 7 1 1 1 5" records 18, 18 with extras 18 and 66.
            int[] extra = new int[p.length - 3];
            for (int i = 3; i < p.length; i++)
                extra[i - 3] = centre(p[i]);
            for (int i = 1; i < p.length; i += 2)
                if (p[i] < 0 || p[i + 1] < 0 || p[i] >= cols || p[i + 1] >= rowCount
                        || tiles[p[i + 1] * cols + p[i]] == 1)
                    fail(name, "path " + p[0] + " point " + p[i] + "," + p[i + 1] + " is not floor");
            // A path record uses its own id as its slot, not the running counter.
            record(obj, 100, p[0], centre(p[1]), centre(p[2]), extra, 0);
        }
        // slot is one past the last number handed out, so 400 means 399 letters and areas.
        if (slot > 400)
            fail(name, "more than 399 objects");
        b.add(obj.toByteArray());
        // A stage must have a script, and an empty script block fails too.
        if (script == null || script.size() == 0)
            fail(name, "no script");
        ByteArrayOutputStream sc = new ByteArrayOutputStream();
        // The script entry is a byte 1, then the u16 byte length, then the script bytes.
        u8(sc, 1);
        u16(sc, script.size());
        script.writeTo(sc);
        b.add(sc.toByteArray());
        // layer 0: tile ids 0..2 drawn with modules 0..2; layer 1: one tile id that draws nothing
        ByteArrayOutputStream h0 = new ByteArrayOutputStream();
        // The layer 0 header holds width, height, a count of 3 and three u16 values. It is
        // followed by the tile bytes and a zeroed array of the same size.
        u16(h0, cols);
        u16(h0, rowCount);
        u8(h0, 3);
        u16(h0, 0);
        u16(h0, 1);
        u16(h0, 2);
        maps.add(h0.toByteArray());
        maps.add(tiles);
        maps.add(new byte[cols * rowCount]);
        ByteArrayOutputStream h1 = new ByteArrayOutputStream();
        u16(h1, cols);
        u16(h1, rowCount);
        u8(h1, 1);
        // The single value -1 is written as FF FF. The two data arrays that follow are all zero.
        u16(h1, -1);
        maps.add(h1.toByteArray());
        // Each stage thus adds six map entries: a header and two arrays for each of the two
        // layers.
        maps.add(new byte[cols * rowCount]);
        maps.add(new byte[cols * rowCount]);
    }
}
