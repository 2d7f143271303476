import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holder of one sprite: the data in animation, plus a small player for one animation at a
 * fixed position.
 */
public final class Sprite {

    ChunkImage animation;
    // Player state; loopsLeft -1 loops forever, 0 holds the last entry.
    int anim, entry, tick, loopsLeft, x, y;

    Sprite() {
    }

    /** Parses a sprite blob at off; palette 0, player reset. */
    void load(byte[] d, int off) throws Exception {
        animation = new ChunkImage(d, off);
        anim = entry = tick = x = y = 0;
        loopsLeft = -1;
    }

    /** Modules are cut from img from now on; palettes and raw data are dropped. */
    void setImage(Image img) {
        if (img == null) {
            return;
        }
        ChunkImage c = animation;
        c.sheet = img;
        // With rawData null, buildFrame returns at once from now on.
        c.rawData = null;
        c.images = null;
        // Clamp the rectangles to the image; an empty one is not drawn
        int[] m = c.mods;
        for (int i = 0; i < m.length; i += 4) {
            // The width is clamped to what is left of the image right of the module. For example,
            // image width 100 and module x 90, width 20 gives 10; x 120 gives 0.
            m[i + 2] = Math.max(0, Math.min(m[i + 2], img.getWidth() - m[i]));
            m[i + 3] = Math.max(0, Math.min(m[i + 3], img.getHeight() - m[i + 1]));
        }
    }

    /** Builds the palette images of every module used by frame. */
    void buildFrame(int palette, int frame) {
        if (animation.rawData == null) {
            return;
        }
        // The double modulo keeps a negative frame in range, since Java's % keeps the sign of the
        // dividend. For example, frame -1 with 5 parts gives (-1 % 5 + 5) % 5 = 4.
        int[] p = animation.parts[(frame % animation.parts.length + animation.parts.length) % animation.parts.length];
        for (int i = 0; i < p.length; i += 4) {
            // mods holds four ints per module, so the module count is mods.length / 4; an index
            // past it wraps around.
            int m = p[i] % (animation.mods.length / 4);
            animation.buildImages(palette, m, m, -1);
        }
    }

    void draw(Graphics g, int frame, int x, int y) {
        animation.drawFrame(g, frame, x, y, 0);
    }

    /** Line layout of s; the third argument is not used. */
    short[] wrapText(String s, int maxW, int unused) {
        return animation.wrap(s, maxW);
    }

    /** Starts anim from its first entry; loops -1 = forever, n > 0 = n times then hold. */
    void setAnimation(int anim, int loops) {
        this.anim = anim;
        entry = tick = 0;
        // A count of 0 would mean "already held", so 0 plays once like 1.
        loopsLeft = loops == 0 ? 1 : loops;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void render() {
        animation.drawAnimFrame(GameCanvas.screenGraphics, anim, entry, x, y, 0);
    }

    void advance(int ticks) {
        if (anim < 0 || anim >= animation.anims.length || loopsLeft == 0) {
            return;
        }
        int[] s = animation.anims[anim];
        tick += ticks;
        // Entries are pairs whose second int is a duration. One call can step over several
        // entries: durations 3,3 and 7 ticks from 0 end on entry 0 with tick 1.
        while (tick >= s[entry * 2 + 1]) {
            tick -= s[entry * 2 + 1];
            if (++entry * 2 >= s.length) {
                // -1 is never decremented, so it loops forever.
                if (loopsLeft > 0 && --loopsLeft == 0) {
                    // Played out: hold the last entry
                    entry = s.length / 2 - 1;
                    tick = 0;
                    return;
                }
                entry = 0;
            }
        }
    }
}
