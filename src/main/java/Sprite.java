/*
 * Parses a packed sprite resource into palettes, module sizes, pixel data, frame part lists with
 * bounding boxes and animation tables, then draws modules, frames and bitmap text through MIDP
 * images cached per palette. load must run before anything else, since it builds every array the
 * other methods read and resets both image caches. Module and frame images are built on first draw
 * or ahead of time by prerender, and loadPaletteData rebuilds a palette's cached frames after
 * changing its colours. The text methods map characters to glyph modules through charMap, which
 * prepare points at the static sharedData. measureText reports block height through the static
 * textHeight, which drawText reads straight after calling it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Indexed-colour sprites: palettes, modules (rectangles of palette indexes), frames (modules
 * placed around an origin) and animations (frames with durations), and the bitmap fonts, whose
 * modules are glyphs. All values are little-endian. Layout of a sprite resource:
 * encoding byte (0: each byte above 127 repeats the next byte value-128 times, any other byte is
 * one index; 1: two 4-bit indexes a byte, high nibble first), palette count byte, 16-bit colours
 * per palette, the ARGB colours (32-bit), 16-bit module count, a width and height byte per
 * module, a 16-bit start in the pixel data per module, 16-bit pixel data length, the pixel data,
 * 16-bit frame count, per frame a part count byte and per part {16-bit module, 16-bit x, 16-bit
 * y, flags byte (1: mirrored)}, 16-bit animation count, per animation a step count byte, a signed
 * move byte (pixels a frame forward) and per step {16-bit frame, duration byte; 0 on the last
 * step holds it, any other value loops}.
 */
public final class Sprite
{
    /**
     * Static and shared by every sprite; prerender adds one to element 0 for each frame image it
     * renders.
     */
    public static int[] counters = new int[1];
    public static byte[] sharedData;
    /**
     * Static, so it holds the result of the most recent measureText call on any sprite.
     */
    public static int textHeight;

    /**
     * Always 16 slots, of which load fills only the first paletteCount; palette indexes used
     * anywhere must stay below 16 to match the image caches.
     */
    public int[][] palettes;
    public int paletteCount;
    /**
     * Palette read by moduleImage and renderFrame; prerender and loadPaletteData switch it for
     * their work and then restore it.
     */
    public int palette;
    public byte[] data;
    /**
     * Holds one entry per module, the start of that module's pixels in data.
     */
    public int[] frameOffsets;
    public int encoding;
    public int[] moduleWidths;
    public int[] moduleHeights;
    /**
     * Four shorts per part: module index, signed x, signed y, flags.
     */
    public short[][] frameParts;
    /**
     * frameX and frameY are the top-left of a frame's bounding box relative to its origin, and
     * frameWidths and frameHeights give its size.
     */
    public int[] frameX;
    public int[] frameY;
    public int[] frameWidths;
    public int[] frameHeights;
    public short[][] animFrames;
    public byte[][] animDurations;
    public byte[] animMoves;
    public byte[] charMap;
    /**
     * Indexed by palette; each frame array holds two images per frame, at 2*frame+facing.
     */
    private Image[][] moduleImages;
    private Image[][] frameImages;

    public final void load(final byte[] bytes, int pos) {
        // Any value other than 1 is decoded as run-length by decodeModule.
        this.encoding = bytes[pos++];
        this.paletteCount = bytes[pos++] & 0xFF;
        final int colours = readShort(bytes, pos);
        pos += 2;
        // A palette count above 16 makes this loop throw.
        this.palettes = new int[16][];
        for (int p = 0; p < this.paletteCount; ++p) {
            this.palettes[p] = new int[colours];
            for (int c = 0; c < colours; ++c) {
                this.palettes[p][c] = readInt(bytes, pos);
                pos += 4;
            }
        }
        final int modules = readShort(bytes, pos);
        pos += 2;
        this.moduleWidths = new int[modules];
        this.moduleHeights = new int[modules];
        this.frameOffsets = new int[modules];
        // All widths and heights come before all offsets, so these two loops cannot be merged.
        for (int m = 0; m < modules; ++m) {
            this.moduleWidths[m] = bytes[pos++] & 0xFF;
            this.moduleHeights[m] = bytes[pos++] & 0xFF;
        }
        for (int m = 0; m < modules; ++m) {
            this.frameOffsets[m] = readShort(bytes, pos);
            pos += 2;
        }
        final int length = readShort(bytes, pos);
        pos += 2;
        this.data = new byte[length];
        // Module offsets count from the start of this copy, not from the resource.
        System.arraycopy(bytes, pos, this.data, 0, length);
        pos += length;
        final int frames = readShort(bytes, pos);
        pos += 2;
        this.frameParts = new short[frames][];
        this.frameX = new int[frames];
        this.frameY = new int[frames];
        this.frameWidths = new int[frames];
        this.frameHeights = new int[frames];
        for (int f = 0; f < frames; ++f) {
            final int parts = bytes[pos++] & 0xFF;
            final short[] frame = new short[parts * 4];
            // These track the union of the part rectangles; with no parts all stay 0, the frame
            // has zero area and renderFrame returns null for it.
            int left = 0;
            int top = 0;
            int right = 0;
            int bottom = 0;
            for (int i = 0; i < parts; ++i) {
                final int module = readShort(bytes, pos);
                // Casting to short sign-extends, so stored bytes 0xFC 0xFF give -4.
                final int x = (short)readShort(bytes, pos + 2);
                final int y = (short)readShort(bytes, pos + 4);
                frame[4 * i] = (short)module;
                frame[4 * i + 1] = (short)x;
                frame[4 * i + 2] = (short)y;
                frame[4 * i + 3] = bytes[pos + 6];
                pos += 7;
                // Part 0 seeds the box. Example: parts at x -4 (width 8) and x 2 (width 10) give
                // left -4, right max(4, 12) = 12, width 16.
                if (i == 0 || x < left) {
                    left = x;
                }
                if (i == 0 || y < top) {
                    top = y;
                }
                // The module index must be below the module count or this throws.
                if (i == 0 || x + this.moduleWidths[module] > right) {
                    right = x + this.moduleWidths[module];
                }
                if (i == 0 || y + this.moduleHeights[module] > bottom) {
                    bottom = y + this.moduleHeights[module];
                }
            }
            this.frameParts[f] = frame;
            this.frameX[f] = left;
            this.frameY[f] = top;
            this.frameWidths[f] = right - left;
            this.frameHeights[f] = bottom - top;
        }
        final int anims = readShort(bytes, pos);
        pos += 2;
        this.animFrames = new short[anims][];
        this.animDurations = new byte[anims][];
        this.animMoves = new byte[anims];
        for (int a = 0; a < anims; ++a) {
            final int steps = bytes[pos++] & 0xFF;
            // Kept signed, so a negative value moves backwards.
            this.animMoves[a] = bytes[pos++];
            this.animFrames[a] = new short[steps];
            this.animDurations[a] = new byte[steps];
            for (int s = 0; s < steps; ++s) {
                this.animFrames[a][s] = (short)readShort(bytes, pos);
                this.animDurations[a][s] = bytes[pos + 2];
                pos += 3;
            }
        }
        // Discards any images cached from an earlier load.
        this.moduleImages = new Image[16][];
        this.frameImages = new Image[16][];
    }

    /**
     * Unsigned little-endian 16-bit value, 0 to 65535; bytes 0x34 0x12 give 0x1234.
     */
    private static final int readShort(final byte[] bytes, final int pos) {
        return (bytes[pos] & 0xFF) | (bytes[pos + 1] & 0xFF) << 8;
    }

    /**
     * Two little-endian halves; the top bit of the result lands in the int's sign bit.
     */
    private static final int readInt(final byte[] bytes, final int pos) {
        return readShort(bytes, pos) | readShort(bytes, pos + 2) << 16;
    }

    /**
     * The palette indexes of a module, row by row.
     */
    public final byte[] decodeModule(final int module) {
        final int size = this.moduleWidths[module] * this.moduleHeights[module];
        final byte[] pixels = new byte[size];
        int in = this.frameOffsets[module] & 0xFFFF;
        int out = 0;
        while (out < size) {
            // Each byte yields two indexes, high nibble first: 0x3A gives 3 then 10. On an odd
            // size the last low nibble is dropped.
            if (this.encoding == 1) {
                pixels[out++] = (byte)(this.data[in] >> 4 & 0xF);
                if (out < size) {
                    pixels[out++] = (byte)(this.data[in] & 0xF);
                }
                ++in;
                continue;
            }
            // Run-length path: bytes 0x85 0x07 give five pixels of index 7, while byte 0x05 gives
            // one pixel of index 5.
            int value = this.data[in++] & 0xFF;
            if (value > 127) {
                final byte repeated = this.data[in++];
                value -= 128;
                // A run is clipped at the module's size, so an overlong run never writes past the
                // pixel array.
                while (value-- > 0 && out < size) {
                    pixels[out++] = repeated;
                }
                continue;
            }
            pixels[out++] = (byte)value;
        }
        return pixels;
    }

    public final void prepare() {
        this.charMap = Sprite.sharedData;
    }

    private final Image moduleImage(final int module) {
        Image[] images = this.moduleImages[this.palette];
        // Each palette gets its own array of one slot per module, made on first use.
        if (images == null) {
            images = new Image[this.moduleWidths.length];
            this.moduleImages[this.palette] = images;
        }
        // Without pixel data this returns null, and drawModule then draws nothing.
        if (images[module] == null && this.data != null) {
            final byte[] pixels = this.decodeModule(module);
            final int[] colours = this.palettes[this.palette];
            final int[] rgb = new int[pixels.length];
            for (int i = 0; i < pixels.length; ++i) {
                rgb[i] = colours[pixels[i] & 0xFF];
            }
            // Alpha processing is on, so palette entries with zero alpha stay transparent.
            images[module] = Image.createRGBImage(rgb, this.moduleWidths[module], this.moduleHeights[module], true);
        }
        return images[module];
    }

    public final void drawModule(final Graphics g, final int module, final int x, final int y, final int flags) {
        final Image image = this.moduleImage(module);
        if (image != null) {
            // Transform 2 is MIDP's mirror transform and anchor 20 is TOP|LEFT, so x, y is the
            // module's top-left.
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), (flags & 1) != 0 ? 2 : 0, x, y, 20);
        }
    }

    /**
     * Composes frame in the current palette into one image, mirrored when facing is 1.
     */
    private final Image renderFrame(final int frame, final int facing) {
        final int width = this.frameWidths[frame];
        final int height = this.frameHeights[frame];
        if (width <= 0 || height <= 0) {
            return null;
        }
        // The buffer starts all zero, so uncovered pixels are fully transparent.
        final int[] rgb = new int[width * height];
        final int[] colours = this.palettes[this.palette];
        final short[] parts = this.frameParts[frame];
        for (int i = 0; i < parts.length; i += 4) {
            final int module = parts[i];
            final int w = this.moduleWidths[module];
            final int h = this.moduleHeights[module];
            final byte[] pixels = this.decodeModule(module);
            // A mirrored part reads its module's columns right to left.
            final boolean mirror = (parts[i + 3] & 1) != 0;
            for (int row = 0; row < h; ++row) {
                for (int col = 0; col < w; ++col) {
                    final int colour = colours[pixels[row * w + (mirror ? w - 1 - col : col)] & 0xFF];
                    // Only zero-alpha pixels are skipped; any other colour overwrites what earlier
                    // parts wrote, so later parts lie on top, without blending.
                    if ((colour & 0xFF000000) == 0) {
                        continue;
                    }
                    // Shifts into box space. Example: frameX -4, part x 2, column 0 gives 6.
                    int x = parts[i + 1] - this.frameX[frame] + col;
                    if (facing == 1) {
                        // Facing 1 flips the whole frame inside its box: with width 16, x 6
                        // becomes 9.
                        x = width - 1 - x;
                    }
                    rgb[(parts[i + 2] - this.frameY[frame] + row) * width + x] = colour;
                }
            }
        }
        return Image.createRGBImage(rgb, width, height, true);
    }

    /**
     * Draws frame with its origin at x, y; bit 1 of flags mirrors it. A facing that was not
     * prerendered is drawn from the other one mirrored.
     */
    public final void drawFrame(final Graphics g, final int frame, final int x, final int y, final int flags, final int unused1, final int unused2) {
        // A frame index out of range draws nothing.
        if (frame < 0 || frame >= this.frameParts.length) {
            return;
        }
        Image[] images = this.frameImages[this.palette];
        if (images == null) {
            images = new Image[2 * this.frameParts.length];
            this.frameImages[this.palette] = images;
        }
        // Only bit 0 of flags chooses the facing.
        final int facing = flags & 1;
        Image image = images[2 * frame + facing];
        int transform = 0;
        // If only the other facing is cached, that image is drawn with the mirror transform
        // instead of rendering a new one.
        if (image == null && images[2 * frame + 1 - facing] != null) {
            image = images[2 * frame + 1 - facing];
            transform = 2;
        }
        if (image == null) {
            if (this.data == null) {
                return;
            }
            // Renders the requested facing and caches it in its own slot.
            image = this.renderFrame(frame, facing);
            images[2 * frame + facing] = image;
            if (image == null) {
                return;
            }
        }
        // The box sits at x+frameX; flipped, it is mirrored about x. Example: x 100, frameX -4,
        // width 16 gives left 96 unflipped and 100+4-16 = 88 flipped.
        final int left = (facing == 1) ? (x - this.frameX[frame] - this.frameWidths[frame]) : (x + this.frameX[frame]);
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, left, y + this.frameY[frame], 20);
    }

    /**
     * Makes the images of frames firstFrame..lastFrame (-1: to the last) in palette; facings -1
     * makes both, 0 the unflipped one only.
     */
    public final void prerender(final int palette, final int firstFrame, int lastFrame, final int facings) {
        // A negative last frame means through the final frame.
        if (lastFrame < 0) {
            lastFrame = this.frameParts.length - 1;
        }
        // renderFrame reads this.palette, so it is switched here and restored after the loop.
        final int previous = this.palette;
        this.palette = palette;
        Image[] images = this.frameImages[palette];
        if (images == null) {
            images = new Image[2 * this.frameParts.length];
            this.frameImages[palette] = images;
        }
        for (int frame = firstFrame; frame <= lastFrame; ++frame) {
            for (int facing = 0; facing < 2; ++facing) {
                // facings 0 skips facing 1; any other value renders both.
                if (facing == 1 && facings == 0) {
                    continue;
                }
                // Overwrites any image already cached for this slot.
                images[2 * frame + facing] = this.renderFrame(frame, facing);
                ++Sprite.counters[0];
            }
        }
        this.palette = previous;
    }

    /**
     * Writes 32-bit ARGB colours into palettes[palette] from entry start and renders that
     * palette's prerendered frames again.
     */
    public final void loadPaletteData(final int palette, final int start, final byte[] colours) {
        // Stops at the end of the byte array or the palette, whichever comes first, and ignores a
        // trailing group under four bytes. Example: start 2 with 8 bytes sets entries 2 and 3.
        for (int i = 0; i + 3 < colours.length && start + i / 4 < this.palettes[palette].length; i += 4) {
            this.palettes[palette][start + i / 4] = readInt(colours, i);
        }
        // Dropping the module cache makes modules rebuild lazily in the new colours.
        this.moduleImages[palette] = null;
        final Image[] images = this.frameImages[palette];
        if (images == null) {
            return;
        }
        final int previous = this.palette;
        this.palette = palette;
        // Only frames already cached are rendered again; slot i is frame i/2, facing i%2.
        for (int i = 0; i < images.length; ++i) {
            if (images[i] != null) {
                images[i] = this.renderFrame(i / 2, i % 2);
            }
        }
        this.palette = previous;
    }

    /**
     * type 4: a grey copy of palette, alpha kept.
     */
    public static final int[] transformPalette(final int type, final int[] palette) {
        final int[] result = new int[palette.length];
        for (int i = 0; i < palette.length; ++i) {
            final int colour = palette[i];
            // Averages the three channels: 0xFF306090 gives (48+96+144)/3 = 96, so 0xFF606060.
            final int grey = ((colour >> 16 & 0xFF) + (colour >> 8 & 0xFF) + (colour & 0xFF)) / 3;
            result[i] = (colour & 0xFF000000) | grey << 16 | grey << 8 | grey;
        }
        return result;
    }

    private final int glyph(final char c) {
        // A missing map or a character past its end counts as no glyph.
        if (this.charMap == null || c >= this.charMap.length) {
            return -1;
        }
        final int module = this.charMap[c] & 0xFF;
        // Map value 255 marks a character with no glyph.
        return (module == 255) ? -1 : module;
    }

    private final int lineHeight() {
        // Module 0's height sets the line height for every glyph, plus 3 pixels of spacing.
        return this.moduleHeights[0] + 3;
    }

    private final int stringWidth(final String text) {
        int width = 0;
        for (int i = 0; i < text.length(); ++i) {
            final int module = this.glyph(text.charAt(i));
            // Each glyph adds its width plus a 1-pixel gap and an unmapped character adds 3; the
            // final gap is removed. Example: glyphs 5 and 4 wide give 6+5-1 = 10.
            width += (module < 0) ? 3 : (this.moduleWidths[module] + 1);
        }
        return (width > 0) ? (width - 1) : 0;
    }

    /**
     * Draws one line at an MIDP anchor (TOP 16, BOTTOM 32, VCENTER 2, LEFT 4, RIGHT 8, HCENTER 1).
     */
    public final void drawString(final Graphics g, final String text, int x, int y, final int anchor) {
        final int height = this.moduleHeights[0];
        // HCENTER is tested before RIGHT and VCENTER before BOTTOM; LEFT and TOP need no shift.
        if ((anchor & 1) != 0) {
            x -= this.stringWidth(text) / 2;
        }
        else if ((anchor & 8) != 0) {
            x -= this.stringWidth(text);
        }
        if ((anchor & 2) != 0) {
            y -= height / 2;
        }
        else if ((anchor & 32) != 0) {
            y -= height;
        }
        for (int i = 0; i < text.length(); ++i) {
            final int module = this.glyph(text.charAt(i));
            if (module < 0) {
                // Unmapped characters advance 3, as stringWidth counts them, so centring and right
                // alignment match what is drawn.
                x += 3;
                continue;
            }
            this.drawModule(g, module, x, y, 0);
            x += this.moduleWidths[module] + 1;
        }
    }

    /**
     * Sets textHeight to the height of text's lines as one block and returns its widest line.
     */
    public final int measureText(final String text) {
        int lines = 1;
        int widest = 0;
        int start = 0;
        // Running to length inclusive measures the last line, including an empty one after a
        // trailing newline.
        for (int i = 0; i <= text.length(); ++i) {
            if (i == text.length() || text.charAt(i) == '\n') {
                final int width = this.stringWidth(text.substring(start, i));
                if (width > widest) {
                    widest = width;
                }
                if (i < text.length()) {
                    ++lines;
                }
                start = i + 1;
            }
        }
        // Last line has no spacing below it: two lines of 8-pixel glyphs give 2*11-3 = 19.
        Sprite.textHeight = lines * this.lineHeight() - 3;
        return widest;
    }

    /**
     * Draws the lines of text (split at '\n') as one block at the anchor, each line aligned
     * horizontally by the anchor.
     */
    public final void drawText(final Graphics g, final String text, final int x, int y, final int anchor) {
        // Called for its side effect on textHeight, which the anchor shift below reads.
        this.measureText(text);
        if ((anchor & 2) != 0) {
            y -= Sprite.textHeight / 2;
        }
        else if ((anchor & 32) != 0) {
            y -= Sprite.textHeight;
        }
        // 13 keeps HCENTER, LEFT and RIGHT, and TOP is forced so each line is drawn from its own
        // top as y steps down.
        final int lineAnchor = (anchor & 13) | 16;
        int start = 0;
        for (int i = 0; i <= text.length(); ++i) {
            if (i == text.length() || text.charAt(i) == '\n') {
                this.drawString(g, text.substring(start, i), x, y, lineAnchor);
                // Lines step by the same height measureText used, so the block fills exactly
                // textHeight.
                y += this.lineHeight();
                start = i + 1;
            }
        }
    }
}
