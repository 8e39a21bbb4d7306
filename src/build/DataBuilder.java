/*
 * Turns the text sources under a source directory into packed binary resources and writes them as
 * indexed data files. Each generator (fonts, sprites, texts, music, sine, levels) reads its files
 * through lines and puts byte arrays into the shared resources map under keys of the form
 * name.index; write then packs indexes 0 to count-1 of one file name into a single file. Every
 * generator has to run before any write, since write throws on the first missing key, and source
 * has to be set first because lines resolves names against it. Multi-byte numbers go through the
 * little-endian helpers short16 and int32, except in the MIDI data, which is big-endian.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes the game's data files (/d1, /d2, /s0, /s1sk, /s1bk, /s1lm, /s2, /l0a, /l0b) from the
 * readable sources in src/data. Run by the build: java DataBuilder.java SOURCE_DIR OUTPUT_DIR.
 * A data file is a 16-bit little-endian count, then that many 32-bit offsets from the end of
 * that table, the last one marking the end; it holds count-1 resources.
 */
public final class DataBuilder
{
    /**
     * Directory that lines resolves every source name against; main sets it from the first
     * argument.
     */
    static File source;
    /**
     * Resources waiting to be written, keyed as name.index; a later put with the same key replaces
     * the earlier bytes.
     */
    static Map<String, byte[]> resources = new HashMap<>();

    public static void main(final String[] args) throws IOException {
        source = new File(args[0]);
        final File out = new File(args[1]);
        out.mkdirs();
        fonts();
        sprites();
        texts();
        music();
        sine();
        levels();
        // The counts must match what the generators put: d1 takes 0..4 (fonts give 0, 3 and 4), d2
        // takes 0..10 (sine 0, texts 1..5, tunes 0..4 as 6..10), l0a six groups of 12 levels and
        // l0b four; every other index must be named by a sprite or colours line of sprites.txt.
        write(out, "d1", 5);
        write(out, "s0", 4);
        write(out, "s2", 26);
        write(out, "d2", 11);
        write(out, "s1sk", 1);
        write(out, "s1bk", 1);
        write(out, "s1lm", 1);
        write(out, "l0a", 72);
        write(out, "l0b", 48);
    }

    static List<String> lines(final String name) throws IOException {
        final List<String> result = new ArrayList<>();
        for (final String line : Files.readAllLines(new File(source, name).toPath(), StandardCharsets.UTF_8)) {
            // A line starting with "# " is a comment unless its third character is '.' or '#', so
            // rows beginning "# ." or "# #" survive; lines are not trimmed first, so an indented
            // "# " line also survives.
            final boolean comment = line.startsWith("# ") && !line.startsWith("# .") && !line.startsWith("# #");
            // Blank and whitespace-only lines are dropped from every source, so no format can
            // depend on an empty line.
            if (!comment && !line.trim().isEmpty()) {
                result.add(line);
            }
        }
        return result;
    }

    /**
     * Packs resources name.0 to name.(count-1) as one file: the 16-bit value count+1, then count+1
     * offsets, each the body size before that resource is appended, so offset i is where resource
     * i starts and the last is the body's total length. For two resources of 3 and 5 bytes the
     * file is 3, then 0, 3, 8, then the 8 body bytes. The file is built in memory and opened only
     * after every resource has been found.
     */
    static void write(final File dir, final String name, final int count) throws IOException {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        final ByteArrayOutputStream file = new ByteArrayOutputStream();
        short16(file, count + 1);
        for (int i = 0; i <= count; ++i) {
            int32(file, body.size());
            if (i < count) {
                final byte[] data = resources.get(name + "." + i);
                if (data == null) {
                    throw new IllegalStateException("missing resource " + name + "." + i);
                }
                body.write(data);
            }
        }
        body.writeTo(file);
        try (FileOutputStream stream = new FileOutputStream(new File(dir, name))) {
            file.writeTo(stream);
        }
    }

    /**
     * Writes the low 16 bits, low byte first; a negative value such as -1 comes out as FF FF, and
     * anything above 0xFFFF loses its upper bits.
     */
    static void short16(final ByteArrayOutputStream out, final int value) {
        out.write(value & 0xFF);
        out.write(value >> 8 & 0xFF);
    }

    /**
     * Four bytes, least significant first; the arithmetic shift keeps negative values right, so
     * 0x80000000 becomes 00 00 00 80.
     */
    static void int32(final ByteArrayOutputStream out, final int value) {
        short16(out, value);
        short16(out, value >> 16);
    }

    // ---- sprites ----

    static final class SpriteSource
    {
        /**
         * 1 selects two 4-bit indexes per byte in module; any other value selects the run-length
         * form.
         */
        int encoding;
        /**
         * Colour lists as built by palette, so entry 0 is always zero; bytes pads the shorter ones
         * with zeros to the longest.
         */
        List<int[]> palettes = new ArrayList<>();
        /**
         * Width and height of each module, index-aligned with pixels; both are written as single
         * bytes.
         */
        List<int[]> modules = new ArrayList<>();
        List<byte[]> pixels = new ArrayList<>();
        /**
         * Flat groups of four numbers per part; bytes writes the first three as 16-bit values and
         * the fourth as a byte.
         */
        List<int[]> frames = new ArrayList<>();
        /**
         * Step lists by animation id; several ids share one array when an anim line lists them
         * together. Slot 0 is a byte, then pairs of a 16-bit value and a byte.
         */
        Map<Integer, int[]> anims = new TreeMap<>();

        /**
         * Serialises in a fixed order: encoding, palette count, colours per palette, every palette
         * at that length, module sizes, a pixel offset table one entry longer than the module
         * list, the pixel data, frames, then animations.
         */
        byte[] bytes() {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(this.encoding);
            out.write(this.palettes.size());
            int colours = 0;
            for (final int[] palette : this.palettes) {
                colours = Math.max(colours, palette.length);
            }
            short16(out, colours);
            for (final int[] palette : this.palettes) {
                for (int i = 0; i < colours; ++i) {
                    int32(out, (i < palette.length) ? palette[i] : 0);
                }
            }
            short16(out, this.modules.size());
            for (final int[] module : this.modules) {
                out.write(module[0]);
                out.write(module[1]);
            }
            // Offsets are 16-bit and relative to the start of the pixel data; the closing entry
            // gives the last module's end, so the pixel data must stay under 65536 bytes.
            int offset = 0;
            for (final byte[] data : this.pixels) {
                short16(out, offset);
                offset += data.length;
            }
            short16(out, offset);
            for (final byte[] data : this.pixels) {
                out.write(data, 0, data.length);
            }
            short16(out, this.frames.size());
            for (final int[] frame : this.frames) {
                // Part count as one byte, four numbers per part.
                out.write(frame.length / 4);
                for (int i = 0; i < frame.length; i += 4) {
                    short16(out, frame[i]);
                    short16(out, frame[i + 1]);
                    short16(out, frame[i + 2]);
                    out.write(frame[i + 3]);
                }
            }
            // Ids need not be contiguous: count is the highest id plus one, and each missing id
            // below it is written as a copy of id 0, so id 0 has to exist whenever there is a gap.
            // With ids 0 and 2, count is 3 and slot 1 repeats slot 0.
            final int count = this.anims.isEmpty() ? 0 : this.anims.keySet().stream().mapToInt(Integer::intValue).max().getAsInt() + 1;
            short16(out, count);
            for (int a = 0; a < count; ++a) {
                final int[] anim = this.anims.getOrDefault(a, this.anims.get(0));
                // Step count, (length-1)/2, then the leading byte, then the steps.
                out.write((anim.length - 1) / 2);
                out.write(anim[0]);
                for (int i = 1; i < anim.length; i += 2) {
                    short16(out, anim[i]);
                    out.write(anim[i + 1]);
                }
            }
            return out.toByteArray();
        }

        /**
         * Records the size and appends the encoded indexes to pixels, so modules and pixels stay
         * index-aligned.
         */
        void module(final int width, final int height, final int[] indexes) {
            this.modules.add(new int[] { width, height });
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (this.encoding == 1) {
                for (int i = 0; i < indexes.length; i += 2) {
                    // The first index of each pair goes in the high nibble; an odd count pads the
                    // last low nibble with 0, so 3, 5, 7 becomes 0x35, 0x70.
                    out.write(indexes[i] << 4 | ((i + 1 < indexes.length) ? indexes[i + 1] : 0));
                }
            }
            else {
                // A run of up to 127 equal indexes, or a single index above 127, is preceded by
                // the byte 128+run, while a lone index of 127 or less is written bare. As a
                // literal above 127 never appears without that prefix, a reader can tell prefixes
                // from indexes: 4, 4, 4, 9 becomes 131, 4, 9 and a lone 200 becomes 129, 200.
                for (int i = 0; i < indexes.length;) {
                    int run = 1;
                    while (i + run < indexes.length && indexes[i + run] == indexes[i] && run < 127) {
                        ++run;
                    }
                    if (run > 1 || indexes[i] > 127) {
                        out.write(128 + run);
                    }
                    out.write(indexes[i]);
                    i += run;
                }
            }
            this.pixels.add(out.toByteArray());
        }
    }

    /**
     * Parses hex colours from words[from] on into slots 1 onward with the top byte set to FF; slot
     * 0 stays 0, so the result is one longer than the words used. Words ffffff and 000000 from 0
     * give 0, 0xFFFFFFFF, 0xFF000000.
     */
    static int[] palette(final String[] words, final int from) {
        final int[] palette = new int[words.length - from + 1];
        for (int i = from; i < words.length; ++i) {
            palette[i - from + 1] = 0xFF000000 | Integer.parseInt(words[i], 16);
        }
        return palette;
    }

    /**
     * sprites.txt: see the comment at its top.
     */
    static void sprites() throws IOException {
        // The sprite being built and its key; each sprite line stores the previous one and the
        // last is stored after the loop, so every line but colours needs a sprite line before it,
        // and the file needs at least one.
        SpriteSource sprite = null;
        String name = null;
        for (final String line : lines("sprites.txt")) {
            final String[] w = line.trim().split("\\s+");
            switch (w[0]) {
                case "sprite":
                    if (sprite != null) {
                        resources.put(name, sprite.bytes());
                    }
                    sprite = new SpriteSource();
                    name = w[1];
                    break;
                case "encoding":
                    sprite.encoding = Integer.parseInt(w[1]);
                    break;
                case "palette":
                    sprite.palettes.add(palette(w, 1));
                    break;
                case "module": {
                    final int width = Integer.parseInt(w[1]);
                    final int height = Integer.parseInt(w[2]);
                    final int[] indexes = new int[width * height];
                    // One index fills the whole module.
                    java.util.Arrays.fill(indexes, Integer.parseInt(w[3]));
                    sprite.module(width, height, indexes);
                    break;
                }
                case "tile": {
                    // A 16 by 16 tile: cells on rows 7 and 15, on column 15 in the upper half and
                    // on column 7 in the lower half take the second index, the rest the first.
                    // Cell x 15, y 3 and cell x 7, y 10 are border; x 7, y 3 is not.
                    final int[] indexes = new int[256];
                    for (int i = 0; i < 256; ++i) {
                        final int x = i % 16;
                        final int y = i / 16;
                        final boolean border = y == 15 || y == 7 || (y < 7 ? x == 15 : x == 7);
                        indexes[i] = Integer.parseInt(w[border ? 2 : 1]);
                    }
                    sprite.module(16, 16, indexes);
                    break;
                }
                case "frame": {
                    // Each word is a:b:c with an optional fourth part that defaults to 0.
                    final int[] frame = new int[4 * (w.length - 1)];
                    for (int i = 1; i < w.length; ++i) {
                        final String[] part = w[i].split(":");
                        frame[4 * i - 4] = Integer.parseInt(part[0]);
                        frame[4 * i - 3] = Integer.parseInt(part[1]);
                        frame[4 * i - 2] = Integer.parseInt(part[2]);
                        frame[4 * i - 1] = (part.length > 3) ? Integer.parseInt(part[3]) : 0;
                    }
                    sprite.frames.add(frame);
                    break;
                }
                case "anim": {
                    // The line is anim IDS B then steps s:n: B keeps only its low byte in slot 0,
                    // and word i lands in slots 2i-5 and 2i-4, so the first step (i = 3) fills
                    // slots 1 and 2.
                    final int[] anim = new int[1 + 2 * (w.length - 3)];
                    anim[0] = Integer.parseInt(w[2]) & 0xFF;
                    for (int i = 3; i < w.length; ++i) {
                        final String[] step = w[i].split(":");
                        anim[2 * i - 5] = Integer.parseInt(step[0]);
                        anim[2 * i - 4] = Integer.parseInt(step[1]);
                    }
                    // Every id in the comma list receives the same array.
                    for (final String id : w[1].split(",")) {
                        sprite.anims.put(Integer.parseInt(id), anim);
                    }
                    break;
                }
                case "colours": {
                    final ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // A bare list of 32-bit colours under its own key; palette(w, 2) puts a zero
                    // entry first.
                    for (final int colour : palette(w, 2)) {
                        int32(out, colour);
                    }
                    resources.put(w[1], out.toByteArray());
                    break;
                }
                default:
                    throw new IllegalStateException("sprites.txt: " + line);
            }
        }
        resources.put(name, sprite.bytes());
    }

    /**
     * The small font (/d1 resource 3) and the large one with a drop shadow (resource 4), and the
     * character map (resource 0) both use.
     */
    static void fonts() throws IOException {
        // Character code to glyph number; 255 marks a character with no glyph, so glyph numbers
        // must stay below 255.
        final byte[] map = new byte[256];
        java.util.Arrays.fill(map, (byte)255);
        final SpriteSource small = new SpriteSource();
        final SpriteSource large = new SpriteSource();
        // Each small palette is 0, the colour, then black, and each large one 0, the colour, then
        // a dark shadow colour; ink uses index 1 and the shadow index 2.
        final String[] smallColours = { "ffffff", "a0a0a0", "ffe060", "e0c8a0" };
        for (final String colour : smallColours) {
            small.palettes.add(palette(new String[] { colour, "000000" }, 0));
        }
        final String[] largeColours = { "ffffff", "ffd040", "ff8040", "e0e0e0", "ffe060", "ff9020", "ffc040", "707070", "e8d8b0", "ffff80", "ff8000", "80ff80", "ffd040", "80e0ff" };
        for (final String colour : largeColours) {
            large.palettes.add(palette(new String[] { colour, "301808" }, 0));
        }
        // Glyph numbers follow the line order of font.txt and each line adds one module to both
        // fonts, so module i of each font is glyph i.
        int glyph = 0;
        for (final String line : lines("font.txt")) {
            // A line is the character itself, then up to 8 whitespace-separated rows where '#' is
            // ink and any other character is blank; the character code must be below 256.
            final char c = line.charAt(0);
            final String[] rows = line.substring(1).trim().split("\\s+");
            // Width is the furthest '#' in any row plus one, never below 1; row "#.#" gives 3.
            int width = 1;
            for (final String row : rows) {
                width = Math.max(width, row.lastIndexOf('#') + 1);
            }
            final int[] ink = new int[width * 8];
            // The large glyph is one pixel wider and taller to make room for a shadow offset down
            // and right by one.
            final int[] shadowed = new int[(width + 1) * 9];
            // A line with only the character yields an empty first row, so that glyph stays blank
            // at width 1.
            for (int y = 0; y < rows.length && !rows[0].isEmpty(); ++y) {
                for (int x = 0; x < width; ++x) {
                    if (x < rows[y].length() && rows[y].charAt(x) == '#') {
                        ink[y * width + x] = 1;
                        shadowed[(y + 1) * (width + 1) + x + 1] = 2;
                    }
                }
            }
            // Ink goes in after the whole shadow so it covers shadow pixels wherever a stroke
            // overlaps the shadow of another.
            for (int y = 0; y < 8; ++y) {
                for (int x = 0; x < width; ++x) {
                    if (ink[y * width + x] == 1) {
                        shadowed[y * (width + 1) + x] = 1;
                    }
                }
            }
            small.module(width, 8, ink);
            large.module(width + 1, 9, shadowed);
            map[c] = (byte)glyph++;
        }
        resources.put("d1.0", map);
        resources.put("d1.3", small.bytes());
        resources.put("d1.4", large.bytes());
    }

    // ---- texts ----

    static byte[][] table(final List<String> lines) {
        final TreeMap<Integer, String> texts = new TreeMap<>();
        for (final String line : lines) {
            final int space = line.indexOf(' ');
            final String text = (space < 0) ? "" : line.substring(space + 1);
            texts.put(Integer.parseInt((space < 0) ? line.trim() : line.substring(0, space)), text.replace("\\n", "\n"));
        }
        final int count = texts.isEmpty() ? 0 : texts.lastKey() + 1;
        final ByteArrayOutputStream index = new ByteArrayOutputStream();
        final ByteArrayOutputStream text = new ByteArrayOutputStream();
        short16(index, count);
        for (int i = 0; i < count; ++i) {
            final byte[] bytes = texts.getOrDefault(i, "").getBytes(StandardCharsets.UTF_8);
            text.write(bytes, 0, bytes.length);
            short16(index, text.size());
        }
        return new byte[][] { index.toByteArray(), text.toByteArray() };
    }

    static void texts() throws IOException {
        final byte[][] menu = table(lines("text0.txt"));
        resources.put("d2.1", menu[0]);
        resources.put("d2.2", menu[1]);
        final byte[][] game = table(lines("text1.txt"));
        resources.put("d2.3", game[0]);
        resources.put("d2.4", game[1]);
        // Tile flags by back-tile type: 1 solid, 2 ledge, 4 deadly.
        resources.put("d2.5", new byte[] { 1, 3, 4, 0, 0, 4 });
    }

    /**
     * 181 16-bit values, round(256 sin a) for a from 0 to 180 degrees: 30 gives 128 and 90 gives
     * 256.
     */
    static void sine() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int angle = 0; angle <= 180; ++angle) {
            short16(out, (int)Math.round(256 * Math.sin(Math.toRadians(angle))));
        }
        resources.put("d2.0", out.toByteArray());
    }

    /**
     * music.txt: a tune a line: its number, tempo (beats a minute), General MIDI program, then
     * notes such as C4/4 (name, octave, sixteenths) or R/2 for a rest. Written as format-0 MIDI.
     */
    static void music() throws IOException {
        for (final String line : lines("music.txt")) {
            final String[] w = line.trim().split("\\s+");
            final ByteArrayOutputStream track = new ByteArrayOutputStream();
            // Microseconds per beat: 120 beats a minute gives 500000.
            final int tempo = 60000000 / Integer.parseInt(w[1]);
            // Delta 0 and a set-tempo meta event with three big-endian bytes, then delta 0 and a
            // program change on channel 0.
            track.write(new byte[] { 0, (byte)0xFF, 0x51, 3, (byte)(tempo >> 16), (byte)(tempo >> 8), (byte)tempo, 0, (byte)0xC0, (byte)Integer.parseInt(w[2]) }, 0, 10);
            int wait = 0;
            for (int i = 3; i < w.length; ++i) {
                final String[] note = w[i].split("/");
                // 24 ticks a sixteenth, matching the 96 ticks a beat set in the header.
                final int ticks = 24 * Integer.parseInt(note[1]);
                if (note[0].equals("R")) {
                    // Rests only lengthen the delta before the next note, or before the end of
                    // track.
                    wait += ticks;
                    continue;
                }
                // MIDI key: 12 * (octave + 1) plus the letter's place in the spaced string (C 0, D
                // 2, E 4, F 5, G 7, A 9, B 11), plus 1 for a sharp; C4 is 60 and F#3 is 54. The
                // octave is the last character, so it has one digit.
                final int key = 12 * (note[0].charAt(note[0].length() - 1) - '0' + 1) + "C D EF G A B".indexOf(note[0].charAt(0)) + (note[0].contains("#") ? 1 : 0);
                delta(track, wait);
                track.write(new byte[] { (byte)0x90, (byte)key, 100 }, 0, 3);
                delta(track, ticks);
                track.write(new byte[] { (byte)0x80, (byte)key, 0 }, 0, 3);
                wait = 0;
            }
            delta(track, wait);
            track.write(new byte[] { (byte)0xFF, 0x2F, 0 }, 0, 3);
            final ByteArrayOutputStream midi = new ByteArrayOutputStream();
            // Header chunk of length 6: format 0, one track, 96 ticks a quarter note; then the
            // track chunk id, whose big-endian length follows.
            midi.write(new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k' }, 0, 18);
            final int size = track.size();
            midi.write(new byte[] { (byte)(size >> 24), (byte)(size >> 16), (byte)(size >> 8), (byte)size }, 0, 4);
            track.writeTo(midi);
            // Tune number N becomes d2.(6+N).
            resources.put("d2." + (6 + Integer.parseInt(w[0])), midi.toByteArray());
        }
    }

    /**
     * A variable-length delta of one or two bytes: values of 128 and over put their upper bits
     * first with the continuation bit set, which covers 0 to 16383. 384 gives 0x83, 0x00.
     */
    static void delta(final ByteArrayOutputStream out, final int ticks) {
        if (ticks >= 128) {
            out.write(0x80 | ticks >> 7);
        }
        out.write(ticks & 0x7F);
    }

    // ---- levels ----

    static final String TILES = "#=^|D~";

    /** Entry kinds of the spawn list by name, and which arguments are tiles (t), tile widths (w) or plain (v). */
    static final String[][] ENTRIES = {
        { "player", "0", "v" }, { "enemy", "1", "vvv" }, { "decor", "4", "vv" }, { "spikes", "5", "vv" },
        { "gate", "6", "v" }, { "blade", "7", "vv" }, { "bar", "8", "" }, { "platform", "9", "wwv" },
        { "camzone", "10", "wwtt" }, { "trigger", "11", "wwvv" }, { "checkpoint", "12", "v" },
        { "item", "13", "v" }, { "potion", "14", "v" }, { "target", "15", "v" }, { "hintstone", "16", "vv" },
        { "group", "17", "v" } };

    /**
     * Each entry is a name, its opcode byte, and one letter per argument: b a byte, s 16 bits, i
     * 32 bits.
     */
    static final String[] OPCODES = { "pan 11 ssb", "actor 21 bbbssb", "remove 22 b", "setflags 23 bi", "clearflags 24 bi",
        "queue 25 bbb", "anim 26 bb", "animvar 27 bbb", "stop 29 b", "move 30 bss", "animid 33 bb", "waitanim 41 b",
        "wait 42 b", "cmd 43 bb", "var 46 bb" };

    /**
     * Pairs of run length (1..127) and value, with no literal form: 0, 0, 0, 5 becomes 3, 0, 1, 5.
     */
    static byte[] rle(final byte[] cells) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < cells.length;) {
            int run = 1;
            while (i + run < cells.length && cells[i + run] == cells[i] && run < 127) {
                ++run;
            }
            out.write(run);
            out.write(cells[i]);
            i += run;
        }
        return out.toByteArray();
    }

    /**
     * Width and height as single bytes, the number of values as a byte, then each value as 16
     * bits, so -1 is written FF FF.
     */
    static byte[] header(final int width, final int height, final int[] values) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(width);
        out.write(height);
        out.write(values.length);
        for (final int value : values) {
            short16(out, value);
        }
        return out.toByteArray();
    }

    /**
     * levels/NN.txt: a "skin" line (the background module), then sections "map", "actors",
     * "script" and "texts", each closed by "end" (texts by the end of the file).
     */
    static void levels() throws IOException {
        // Sources are levels/00.txt to levels/11.txt.
        for (int level = 0; level < 12; ++level) {
            final List<String> lines = lines("levels/" + ((level < 10) ? "0" : "") + level + ".txt");
            final List<String> map = new ArrayList<>();
            final ByteArrayOutputStream spawn = new ByteArrayOutputStream();
            final ByteArrayOutputStream script = new ByteArrayOutputStream();
            ByteArrayOutputStream segment = null;
            // The script starts with one zero byte, followed by each segment as a 16-bit length
            // and its opcodes.
            script.write(0);
            final List<String> texts = new ArrayList<>();
            int skin = 0;
            String section = "";
            for (final String line : lines) {
                final String[] w = line.trim().split("\\s+");
                // Outside a section the first word opens one; skin is taken at once and leaves no
                // section open, so the next line opens a section. Inside a section only end closes
                // it.
                if (section.isEmpty() || w[0].equals("end")) {
                    section = w[0].equals("end") ? "" : w[0];
                    if (w[0].equals("skin")) {
                        skin = Integer.parseInt(w[1]);
                        section = "";
                    }
                    continue;
                }
                switch (section) {
                    case "map":
                        map.add(line.trim());
                        break;
                    case "actors":
                        spawnEntry(spawn, w);
                        break;
                    case "script":
                        if (w[0].equals("segment")) {
                            // A segment line closes the previous segment; since segment starts
                            // null, opcode lines must come after a segment line.
                            if (segment != null) {
                                short16(script, segment.size());
                                segment.writeTo(script);
                            }
                            segment = new ByteArrayOutputStream();
                        }
                        else {
                            opcode(segment, w);
                        }
                        break;
                    case "texts":
                        texts.add(line.trim());
                        break;
                }
            }
            // The last segment is flushed here, as nothing else closes it.
            if (segment != null) {
                short16(script, segment.size());
                segment.writeTo(script);
            }
            // The first row fixes the width; every later row must be at least that long, and both
            // sizes must fit a byte.
            final int width = map.get(0).length();
            final int height = map.size();
            final byte[] back = new byte[width * height];
            for (int y = 0; y < height; ++y) {
                for (int x = 0; x < width; ++x) {
                    back[y * width + x] = (byte)(TILES.indexOf(map.get(y).charAt(x)) + 1);
                }
            }
            // Each l0a group holds 12 levels, so level L's resource in group g is l0a.(12g+L): the
            // skin header, a zeroed layer, a header of the map size with the list -1..5, the
            // back-tile layer, a header holding 0, and another zeroed layer.
            resources.put("l0a." + level, header(0, 0, new int[] { skin }));
            resources.put("l0a." + (12 + level), rle(new byte[width * height]));
            resources.put("l0a." + (24 + level), header(width, height, new int[] { -1, 0, 1, 2, 3, 4, 5 }));
            resources.put("l0a." + (36 + level), rle(back));
            resources.put("l0a." + (48 + level), header(0, 0, new int[] { 0 }));
            resources.put("l0a." + (60 + level), rle(new byte[width * height]));
            // l0b groups in order: spawn list, script, text index, text body.
            resources.put("l0b." + level, spawn.toByteArray());
            resources.put("l0b." + (12 + level), script.toByteArray());
            final byte[][] table = table(texts);
            resources.put("l0b." + (24 + level), table[0]);
            resources.put("l0b." + (36 + level), table[1]);
        }
    }

    /**
     * An actor line: a name, its column and row, then its arguments. Actors stand on the bottom
     * of their cell's middle; zones (camzone, trigger) start at their cell's top left and take
     * their width and height in tiles.
     */
    static void spawnEntry(final ByteArrayOutputStream out, final String[] w) {
        // The first value is the entry's kind number, then a position: zones use the cell's
        // top-left pixel, others col*16+8 and row*16+16. Arguments follow by letter: w times 16, t
        // times 16 plus 8, v as given. The record is a byte count, then 16-bit values; "enemy 3 5
        // a b c" gives 1, 56, 96, a, b, c and "camzone 2 4 3 2 10 5" gives 10, 32, 64, 48, 32,
        // 168, 88.
        for (final String[] entry : ENTRIES) {
            if (!entry[0].equals(w[0])) {
                continue;
            }
            // platform also starts with ww but is placed like an actor.
            final boolean zone = entry[2].startsWith("ww") && !w[0].equals("platform");
            final int col = Integer.parseInt(w[1]);
            final int row = Integer.parseInt(w[2]);
            final List<Integer> values = new ArrayList<>();
            values.add(Integer.parseInt(entry[1]));
            values.add(zone ? col * 16 : col * 16 + 8);
            values.add(zone ? row * 16 : row * 16 + 16);
            for (int i = 0; i < entry[2].length(); ++i) {
                final int value = Integer.parseInt(w[3 + i]);
                final char type = entry[2].charAt(i);
                values.add((type == 'w') ? value * 16 : (type == 't') ? value * 16 + 8 : value);
            }
            out.write(values.size());
            for (final int value : values) {
                short16(out, value);
            }
            return;
        }
        throw new IllegalStateException("unknown actor " + w[0]);
    }

    /**
     * Writes the opcode byte, then each argument at its width, reading numbers with Long.decode,
     * so hex (0x...), signed and unsigned 32-bit values parse, and a leading 0 reads as octal. b
     * and s keep the low 8 or 16 bits; "setflags 2 0x80000000" gives 23, 2, 00 00 00 80. Missing
     * arguments throw; extra words are ignored.
     */
    static void opcode(final ByteArrayOutputStream out, final String[] w) {
        for (final String op : OPCODES) {
            final String[] spec = op.split(" ");
            if (!spec[0].equals(w[0])) {
                continue;
            }
            out.write(Integer.parseInt(spec[1]));
            final String args = (spec.length > 2) ? spec[2] : "";
            for (int i = 0; i < args.length(); ++i) {
                final long value = Long.decode(w[1 + i]);
                if (args.charAt(i) == 'b') {
                    out.write((int)value);
                }
                else if (args.charAt(i) == 's') {
                    short16(out, (int)value);
                }
                else {
                    int32(out, (int)value);
                }
            }
            return;
        }
        throw new IllegalStateException("unknown opcode " + w[0]);
    }
}
