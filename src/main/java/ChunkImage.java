import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite data, renderer and bitmap font. Modules are rectangles of an indexed sheet, frames are
 * lists of placed modules, animations are lists of (frame, ticks).
 */
public final class ChunkImage {

    /** Scratch ARGB buffer for createRGBImage; a temporary array is used when it is too small. */
    static int[] sharedBuffer;
    /** When startIndex >= 0, drawString and drawPlain draw only the characters in [startIndex, endIndex). */
    static int startIndex = -1;
    /**
     * A negative endIndex means up to the end of the string; startIndex alone turns the clipping
     * on.
     */
    static int endIndex = -1;
    /** Flip flags (bit0 = X, bit1 = Y) to MIDP transforms: NONE, MIRROR, MIRROR_ROT180, ROT180. */
    static final int[] transforms = {0, 2, 1, 3};
    /**
     * Static, so measure() results are shared by every ChunkImage and the latest call wins.
     */
    private static int lastW, lastH;
    /**
     * Shared scratch for charWidth(); every width lookup overwrites it.
     */
    private static final int[] box = new int[4];

    /** Number of palettes. */
    int paletteCount;
    /** Indexed pixels, null once released or for external sheets. */
    Object rawData;
    int lineHeight, lineSpacing, charSpacing;

    // Blob data
    int mode, sheetW, colors, palette;
    int[] argb;         // paletteCount * colors
    int[] mods;         // x, y, w, h per module
    int[][] parts;      // per frame: module, dx, dy, flags per part
    int[][] anims;      // per animation: frame, ticks per entry
    Image[][] images;   // [palette][module]
    Image sheet;        // set by Sprite.setImage
    private short[] fontMap;
    private int spaceAdvance;

    /**
     * Reads big-endian data from off to the end of d; a short blob ends in an EOFException.
     */
    ChunkImage(byte[] d, int off) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(d, off, d.length - off));
        // The version byte is read past and not checked.
        in.readUnsignedByte(); // version 1
        mode = in.readUnsignedByte();
        sheetW = in.readUnsignedShort();
        int sheetH = in.readUnsignedShort();
        paletteCount = in.readUnsignedByte();
        colors = in.readUnsignedByte();
        // Palette p owns argb[p * colors .. p * colors + colors - 1].
        argb = new int[paletteCount * colors];
        for (int i = 0; i < argb.length; ++i) {
            argb[i] = in.readInt();
        }
        int n = in.readUnsignedShort();
        mods = new int[n * 4];
        for (int i = 0; i < mods.length; ++i) {
            mods[i] = in.readUnsignedShort();
        }
        parts = new int[in.readUnsignedShort()][];
        for (int f = 0; f < parts.length; ++f) {
            // The part count is one unsigned byte, so a frame holds at most 255 parts.
            int[] p = parts[f] = new int[in.readUnsignedByte() * 4];
            for (int i = 0; i < p.length; i += 4) {
                p[i] = in.readUnsignedShort();
                // Offsets are signed, so parts can sit left of or above the frame origin.
                p[i + 1] = in.readShort();
                p[i + 2] = in.readShort();
                p[i + 3] = in.readUnsignedByte();
            }
        }
        anims = new int[in.readUnsignedShort()][];
        for (int a = 0; a < anims.length; ++a) {
            int[] s = anims[a] = new int[in.readUnsignedShort() * 2];
            for (int i = 0; i < s.length; i += 2) {
                s[i] = in.readUnsignedShort();
                s[i + 1] = in.readUnsignedByte();
            }
        }
        // 0 = one index for the whole sheet, 1 = W*H indices, 2 = no pixels (external image)
        if (mode < 2) {
            // Mode 0 keeps a single byte that every pixel of every module uses.
            byte[] px = new byte[mode == 0 ? 1 : sheetW * sheetH];
            in.readFully(px);
            rawData = px;
        }
        // Filled lazily by buildImages(), one slot per palette and module.
        images = new Image[paletteCount][n];
    }

    /**
     * Java's % keeps the sign, so negatives are shifted up: wrapIndex(-1, 5) = 4. n must not be 0.
     */
    private static int wrapIndex(int i, int n) {
        i %= n;
        return i < 0 ? i + n : i;
    }

    // =========================================================================
    //  PALETTES
    // =========================================================================

    void setPalette(int p) {
        // An out-of-range palette falls back to palette 0.
        palette = p < 0 || p >= paletteCount ? 0 : p;
    }

    /** Builds the images of modules firstMod..lastMod (-1 = last) for palette pal. */
    void buildImages(int pal, int firstMod, int lastMod, int srcPal) {
        byte[] raw = (byte[]) rawData;
        // After releaseRaw(), or for mode 2, no images can be built.
        if (raw == null) {
            return;
        }
        if (pal < 0 || pal >= paletteCount) {
            pal = 0;
        }
        // srcPal takes the colours from another palette but stores the images under pal; with
        // colors 16 and srcPal 2, base is 32.
        int base = (srcPal < 0 || srcPal >= paletteCount ? pal : srcPal) * colors;
        if (lastMod < 0) {
            lastMod = mods.length / 4 - 1;
        }
        for (int m = firstMod; m <= lastMod; ++m) {
            int x = mods[m * 4], y = mods[m * 4 + 1], w = mods[m * 4 + 2], h = mods[m * 4 + 3];
            // The shared buffer is reused only when it holds w * h pixels; otherwise each module
            // gets a new array.
            int[] buf = sharedBuffer != null && sharedBuffer.length >= w * h ? sharedBuffer : new int[w * h];
            for (int j = 0; j < h; ++j) {
                for (int i = 0; i < w; ++i) {
                    // In mode 0, k is always 0, so the whole module is one colour.
                    int k = mode == 0 ? 0 : (y + j) * sheetW + x + i;
                    // Indices past the raw data become colors, which the next line turns
                    // transparent.
                    int c = k < raw.length ? raw[k] & 0xFF : colors;
                    // out-of-range index is transparent
                    buf[j * w + i] = c < colors ? argb[base + c] : 0;
                }
            }
            // processAlpha is true, so the alpha bytes of the palette are honoured.
            images[pal][m] = Image.createRGBImage(buf, w, h, true);
        }
    }

    /** Drops the indexed pixels; images already built are kept. */
    void releaseRaw() {
        rawData = null;
    }

    // =========================================================================
    //  GEOMETRY AND DRAWING
    // =========================================================================

    /** Draws module m with its top-left corner at (x, y). */
    void drawModule(Graphics g, int m, int x, int y, int flags) {
        m = wrapIndex(m, mods.length / 4);
        int w = mods[m * 4 + 2], h = mods[m * 4 + 3];
        // Empty modules draw nothing, and no zero-sized RGB image is created.
        if (w <= 0 || h <= 0) {
            return;
        }
        if (sheet != null) {
            // A sheet takes precedence over the palette images, so the palette is ignored. Anchor
            // 20 is TOP | LEFT.
            g.drawRegion(sheet, mods[m * 4], mods[m * 4 + 1], w, h, transforms[flags & 3], x, y, 20);
            return;
        }
        // Missing image: build it now while the raw data is there, else skip
        if (images[palette][m] == null) {
            // Builds only this module; once the raw data is released, the module is not drawn.
            buildImages(palette, m, m, -1);
        }
        if (images[palette][m] != null) {
            g.drawRegion(images[palette][m], 0, 0, w, h, transforms[flags & 3], x, y, 20);
        }
    }

    /**
     * Flags are ignored. r gets left, top, right, bottom, with right and bottom exclusive.
     */
    void getModuleBounds(int[] r, int m, int x, int y, int flags) {
        m = wrapIndex(m, mods.length / 4);
        r[0] = x;
        r[1] = y;
        r[2] = x + mods[m * 4 + 2];
        r[3] = y + mods[m * 4 + 3];
    }

    /** Draws every part of frame f relative to (x, y); flags bit0 = flip X, bit1 = flip Y. */
    void drawFrame(Graphics g, int f, int x, int y, int flags) {
        int[] p = parts[wrapIndex(f, parts.length)];
        for (int i = 0; i < p.length; i += 4) {
            int m = wrapIndex(p[i], mods.length / 4);
            // A flip mirrors the part around x: dx 10, width 6 and x 100 give 84, covering 84..90
            // instead of 110..116.
            int px = (flags & 1) != 0 ? x - p[i + 1] - mods[m * 4 + 2] : x + p[i + 1];
            int py = (flags & 2) != 0 ? y - p[i + 2] - mods[m * 4 + 3] : y + p[i + 2];
            // XOR lets a frame flip undo a part that is already flipped.
            drawModule(g, m, px, py, p[i + 3] ^ flags);
        }
    }

    /** Left, top, right, bottom of frame f after flips, offset by (x, y). */
    void getFrameBounds(int[] r, int f, int x, int y, int flags) {
        int[] p = parts[wrapIndex(f, parts.length)];
        // A frame with no parts leaves these start values in r.
        r[0] = r[1] = Integer.MAX_VALUE;
        r[2] = r[3] = Integer.MIN_VALUE;
        for (int i = 0; i < p.length; i += 4) {
            int m = wrapIndex(p[i], mods.length / 4);
            int w = mods[m * 4 + 2], h = mods[m * 4 + 3];
            int px = (flags & 1) != 0 ? x - p[i + 1] - w : x + p[i + 1];
            int py = (flags & 2) != 0 ? y - p[i + 2] - h : y + p[i + 2];
            r[0] = Math.min(r[0], px);
            r[1] = Math.min(r[1], py);
            r[2] = Math.max(r[2], px + w);
            r[3] = Math.max(r[3], py + h);
        }
    }

    /** Length of animation anim, 1 for an unknown one. */
    int frameCount(int anim) {
        // An unknown animation reports length 1.
        return anim < 0 || anim >= anims.length ? 1 : anims[anim].length / 2;
    }

    /** Frame stored at entry i of animation anim. */
    int sequenceFrame(int anim, int i) {
        if (anim < 0 || anim >= anims.length) {
            return 0;
        }
        // The entry index wraps, so a running counter can be passed straight in.
        return anims[anim][wrapIndex(i, anims[anim].length / 2) * 2];
    }

    void drawAnimFrame(Graphics g, int anim, int i, int x, int y, int flags) {
        // An unknown animation draws nothing, although sequenceFrame() would return 0.
        if (anim >= 0 && anim < anims.length) {
            drawFrame(g, sequenceFrame(anim, i), x, y, flags);
        }
    }

    // =========================================================================
    //  FONT
    // =========================================================================

    /** Map: lineHeight, lineSpacing, charSpacing, spaceAdvance, firstChar, count, glyph frames. */
    void setFontData(short[] map) {
        // The array is kept by reference for glyph lookup, but the metrics are copied now.
        fontMap = map;
        lineHeight = map[0];
        lineSpacing = map[1];
        charSpacing = map[2];
        spaceAdvance = map[3];
    }

    /** Glyph frame of c, or -1. */
    private int glyph(char c) {
        // Characters below firstChar give a negative i and so no glyph.
        int i = c - fontMap[4];
        return i >= 0 && i < fontMap[5] ? fontMap[6 + i] : -1;
    }

    private int charWidth(char c) {
        int f = glyph(c);
        if (f < 0) {
            // Unmapped characters advance by spaceAdvance; a line break has no width.
            return c == '\n' ? 0 : spaceAdvance;
        }
        getFrameBounds(box, f, 0, 0, 0);
        return box[2] - box[0];
    }

    /** Width of s[a, b) without trailing spaces and line breaks, and without a trailing gap. */
    private int width(String s, int a, int b) {
        while (b > a && (s.charAt(b - 1) == ' ' || s.charAt(b - 1) == '\n')) {
            --b;
        }
        int w = 0;
        for (int i = a; i < b; ++i) {
            w += charWidth(s.charAt(i)) + charSpacing;
        }
        // Three glyphs of width 5 with charSpacing 1 sum to 18; dropping the last gap gives 17.
        return b > a ? w - charSpacing : 0;
    }

    /** Draws s[a, b) from (x, y); line breaks are skipped. */
    private void drawChars(Graphics g, String s, int a, int b, int x, int y) {
        for (int i = a; i < b; ++i) {
            char c = s.charAt(i);
            if (c == '\n') {
                continue;
            }
            int f = glyph(c);
            if (f >= 0) {
                drawFrame(g, f, x, y, 0);
            }
            // Characters without a glyph still advance the pen.
            x += charWidth(c) + charSpacing;
        }
    }

    private int blockHeight(int lines) {
        // Three lines of height 10 with spacing 2 give 34.
        return lines * lineHeight + (lines - 1) * lineSpacing;
    }

    private static int alignX(int x, int w, int anchor) {
        // Bits 1 and 8 are HCENTER and RIGHT of Graphics; anything else counts as left.
        return (anchor & 1) != 0 ? x - w / 2 : (anchor & 8) != 0 ? x - w : x;
    }

    private static int alignY(int y, int h, int anchor) {
        // Bits 2 and 32 are VCENTER and BOTTOM; TOP and BASELINE both count as top.
        return (anchor & 2) != 0 ? y - h / 2 : (anchor & 32) != 0 ? y - h : y;
    }

    /** Draws s line by line ('\n' breaks), honouring startIndex/endIndex. */
    void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (startIndex >= 0) {
            // Limits are clipped to the length: startIndex 3 and endIndex 20 on 10 characters keep
            // 3..10.
            s = s.substring(Math.min(startIndex, s.length()), endIndex < 0 ? s.length() : Math.min(endIndex, s.length()));
        }
        int lines = 1;
        for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1)) {
            ++lines;
        }
        y = alignY(y, blockHeight(lines), anchor);
        // a may equal the length, so a trailing '\n' or an empty string still yields one last
        // empty line, matching the count above.
        for (int a = 0; a <= s.length(); y += lineHeight + lineSpacing) {
            int b = s.indexOf('\n', a);
            if (b < 0) {
                b = s.length();
            }
            drawChars(g, s, a, b, alignX(x, width(s, a, b), anchor), y);
            a = b + 1;
        }
    }

    void drawPlain(Graphics g, String s, int x, int y, int anchor) {
        drawString(g, s, x, y, anchor);
    }

    /**
     * Greedy line layout: {n, end0, width0, end1, width1, ...}. Lines are contiguous, the
     * separator stays at the end of its line, and the last end is s.length(). Always a new array.
     */
    short[] wrap(String s, int maxW) {
        int len = s.length();
        // At most len + 1 lines are produced (for example all line breaks), so 2 * len + 4 slots
        // are enough.
        int[] tmp = new int[2 * len + 4];
        int n = 0;
        for (int pos = 0;;) {
            int end = len, brk = -1, run = 0;
            boolean forced = false;
            for (int i = pos; i < len; ++i) {
                char c = s.charAt(i);
                // The line break stays on its line, and forced makes a string that ends with '\n'
                // produce one more, empty, line.
                if (c == '\n') {
                    end = i + 1;
                    forced = true;
                    break;
                }
                run += charWidth(c) + charSpacing;
                if (c == ' ') {
                    // The break point is after the space, so the space stays at the end of the
                    // earlier line.
                    brk = i + 1;
                } else if (run - charSpacing > maxW) {
                    // break at the last space, else split the word (one character at least)
                    end = brk > pos ? brk : Math.max(i, pos + 1);
                    break;
                }
            }
            tmp[2 * n] = end;
            // The stored width leaves out trailing spaces and line breaks.
            tmp[2 * n + 1] = width(s, pos, end);
            ++n;
            if (end >= len && !forced) {
                break;
            }
            pos = end;
        }
        short[] r = new short[2 * n + 1];
        r[0] = (short) n;
        for (int i = 0; i < 2 * n; ++i) {
            // Ends and widths are stored as shorts, so they hold only up to 32767.
            r[i + 1] = (short) tmp[i];
        }
        return r;
    }

    /** Draws lines firstLine .. firstLine+maxLines-1 (maxLines < 0: all) of a wrap() layout. */
    void drawWrapped(Graphics g, String s, short[] lay, int x, int y, int firstLine, int maxLines, int anchor) {
        int n = lay[0];
        int last = maxLines < 0 ? n : Math.min(n, firstLine + maxLines);
        if (firstLine >= n || last <= firstLine) {
            return;
        }
        y = alignY(y, blockHeight(last - firstLine), anchor);
        for (int i = Math.max(firstLine, 0); i < last; ++i) {
            // Line i starts at the end of line i - 1 (lay[2i - 1]); its end is lay[2i + 1] and its
            // width lay[2i + 2].
            int a = i == 0 ? 0 : lay[2 * i - 1];
            drawChars(g, s, a, lay[2 * i + 1], alignX(x, lay[2 * i + 2], anchor),
                    y + (i - firstLine) * (lineHeight + lineSpacing));
        }
    }

    /** Sets lastWidth (widest line) and lastHeight (block height) for s. */
    void measure(String s) {
        int lines = 0, w = 0;
        // Lines are counted as in drawString(), so a trailing '\n' adds one line.
        for (int a = 0; a <= s.length(); ++lines) {
            int b = s.indexOf('\n', a);
            if (b < 0) {
                b = s.length();
            }
            w = Math.max(w, width(s, a, b));
            a = b + 1;
        }
        lastW = w;
        lastH = blockHeight(lines);
    }

    static int lastWidth() {
        return lastW;
    }

    static int lastHeight() {
        return lastH;
    }
}
