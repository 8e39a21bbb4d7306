/*
 * Checks, through the game started by Phone, the byte layout of the save record, how resource
 * containers are opened and read, how text tables slice UTF-8, and how Sprite decodes, mirrors,
 * caches, recolours and places text. The save and resource tests reach PopwwGame's fields and
 * methods by their names as strings; Strings and Sprite are called directly. Each sprite test
 * builds its own Sprite with sprite(), then reads pixels back with row() from the 12x6 black image
 * made by blank(). Static state, such as Sprite.sharedData or a loaded resource file, carries from
 * one test to the next.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Array;
import java.nio.file.Files;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the menus rest on: the save record, the resource container, the text tables and the
 * sprites. The game runs in the emulator; Sprite and Strings are also used directly.
 */
public class RulesTest
{
    @BeforeClass
    public static void startPhone() throws Exception {
        // Runs once for the class, so every test below shares this one started game.
        Phone.start(Files.createTempDirectory("phone").toFile());
    }

    @Test
    public void saveRecordKeepsItsLayoutAndClampsTheUnlocks() throws Exception {
        // Values set before the save: a cap of 99 and zero unlocked levels lie outside the range
        // the game keeps, and the asserts below expect them as 15 and 1.
        Phone.set("PopwwGame", "musicOn", true);
        Phone.set("PopwwGame", "subtitlesOn", false);
        Phone.set("PopwwGame", "unlockCap", 99);
        Phone.set("PopwwGame", "unlockedLevels", 0);
        Phone.set("PopwwGame", "bestTotal", 70000);
        // Score 9 is set to 12345 so it can be found in the record at offsets 60 and 61.
        Array.setInt(Phone.get("PopwwGame", "bestScores"), 9, 12345);
        // With true the call saves: the record keeps the values as set, while the in-memory cap
        // and unlock count are corrected afterwards.
        Phone.call("PopwwGame", "saveLoadRecord", true);
        assertEquals(15, Phone.integer("unlockCap"));
        assertEquals(1, Phone.integer("unlockedLevels"));
        // Reads the first record of the store named POPWW straight from the record store, not
        // through the game.
        final RecordStore store = RecordStore.openRecordStore("POPWW", false);
        final byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        assertEquals(65, record.length);
        // The first two bytes read 1 and 0, matching music on and subtitles off.
        assertArrayEquals(new byte[] { 1, 0 }, new byte[] { record[0], record[1] });
        assertEquals("written as it was, clamped in memory", 99, record[8]);
        assertEquals(0, record[22]);
        // 70000 is 0x011170, stored little-endian over three bytes as 0x70, 0x11, 0x01.
        assertEquals(70000, (record[17] & 0xFF) | (record[18] & 0xFF) << 8 | (record[19] & 0xFF) << 16);
        // 12345 is 0x3039: byte 60 holds 0x39 and byte 61 holds 0x30.
        assertEquals(12345, (record[60] & 0xFF) | (record[61] & 0xFF) << 8);
        // Spoils the in-memory values so the load below has to bring them back from the record.
        Phone.set("PopwwGame", "musicOn", false);
        Phone.set("PopwwGame", "unlockCap", 7);
        Array.setInt(Phone.get("PopwwGame", "bestScores"), 9, 0);
        // With false the call loads: music and score 9 come back, and the cap read back as 99 is
        // corrected to 15 once more.
        Phone.call("PopwwGame", "saveLoadRecord", false);
        assertEquals(true, Phone.get("PopwwGame", "musicOn"));
        assertEquals("clamped again after the load", 15, Phone.integer("unlockCap"));
        assertEquals(1, Phone.integer("unlockedLevels"));
        assertEquals(12345, Array.getInt(Phone.get("PopwwGame", "bestScores"), 9));
    }

    @Test
    public void resourceFilesHoldCountLessOneResourcesReadWholeOrStreamed() throws Exception {
        // A missing path gives false rather than an exception.
        assertEquals(false, Phone.call("PopwwGame", "loadResourceFile", "/missing", true));
        assertEquals(true, Phone.call("PopwwGame", "loadResourceFile", "/d2", true));
        // Twelve resources are counted, yet index 11 below gives null, so only indices 0 to 10
        // carry data.
        assertEquals(12, Phone.integer("resourceCount"));
        assertEquals(362, ((byte[])Phone.call("PopwwGame", "readResource", 0, false)).length);
        assertNull(Phone.call("PopwwGame", "readResource", 11, false));
        // Loaded with true, resource 3 read with true gives bytes equal to the plain read.
        Phone.call("PopwwGame", "loadResourceFile", "/s0", true);
        final byte[] whole = (byte[])Phone.call("PopwwGame", "readResource", 3, false);
        assertArrayEquals("a copy of the preloaded bytes", whole, (byte[])Phone.call("PopwwGame", "readResource", 3, true));
        // Reopened with false, resource 3 must still read the same bytes as while the file was
        // preloaded.
        Phone.call("PopwwGame", "loadResourceFile", "/s0", false);
        assertArrayEquals("streamed from its offset", whole, (byte[])Phone.call("PopwwGame", "readResource", 3, false));
        Phone.call("PopwwGame", "clearResources");
    }

    @Test
    public void textTablesCutUtf8AtTheirEndOffsetsAndNeverReturnNull() throws Exception {
        final byte[] text = "Back\u00a9 2004".getBytes("UTF-8");
        // Four little-endian shorts, 3 then 4, 4 and 11: entry 0 is bytes 0 to 4, entry 1 is empty
        // between 4 and 4, and entry 2 is bytes 4 to 11.
        Strings.load(3, new byte[] { 3, 0, 4, 0, 4, 0, (byte)text.length, 0 }, text);
        assertEquals("Back", Strings.get(3, 0));
        assertEquals("", Strings.get(3, 1));
        assertEquals("\u00a9 2004", Strings.get(3, 2));
        // Past the last entry, and below after unload, get gives an empty string rather than null.
        assertEquals("", Strings.get(3, 3));
        Strings.unload(3);
        assertEquals("", Strings.get(3, 0));
        // Phone.text reads a table of the running game, here table 0, entry 32.
        assertEquals("Select", Phone.text(0, 32));
    }

    /**
     * A sprite of one palette {transparent, red}, modules: 0 a 4x2 run-length block, 1 a 2x2
     * 4-bit block; frame 0 places module 0 with its left edge on the origin.
     */
    static Sprite sprite(final int encoding, final byte[] pixels, final int w, final int h) {
        // Only the encoding at byte 0, the module width and height at 14 and 15 and the pixel
        // count at 18 vary; the count is one byte with a 0 after it, so pixel data must stay under
        // 256 bytes.
        final byte[] head = { (byte)encoding, 1, 2, 0, 0, 0, 0, 0, 0, 0, (byte)0xFF, (byte)0xFF, 1, 0, (byte)w, (byte)h, 0, 0, (byte)pixels.length, 0 };
        // The tail follows the pixels directly, so where it starts depends on the pixel count in
        // the head.
        final byte[] tail = { 1, 0, 1, 0, 0, 0, 0, (byte)0xFE, (byte)0xFF, 0, 0, 0 };
        final byte[] all = new byte[head.length + pixels.length + tail.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(pixels, 0, all, head.length, pixels.length);
        System.arraycopy(tail, 0, all, head.length + pixels.length, tail.length);
        final Sprite sprite = new Sprite();
        sprite.load(all, 0);
        return sprite;
    }

    @Test
    public void modulesDecodeRunsAndNibbles() {
        // Run-length: 0x83 then 1 gives three pixels of index 1, the lone 0 one transparent pixel,
        // 0x82 then 1 two more, so the 3x2 rows read 1 1 1 and 0 1 1.
        assertArrayEquals(new byte[] { 1, 1, 1, 0, 1, 1 }, sprite(0, new byte[] { (byte)0x83, 1, 0, (byte)0x82, 1 }, 3, 2).decodeModule(0));
        // Four-bit: each byte holds two pixels with the high nibble first, so 0x10 gives 1 then 0
        // and 0x01 gives 0 then 1.
        assertArrayEquals(new byte[] { 1, 0, 0, 1 }, sprite(1, new byte[] { 0x10, 0x01 }, 2, 2).decodeModule(0));
    }

    /**
     * One row of ARGB values, for checking single pixels.
     */
    static int[] row(final Image image, final int y) {
        final int[] pixels = new int[image.getWidth()];
        image.getRGB(pixels, 0, pixels.length, 0, y, pixels.length, 1);
        return pixels;
    }

    /**
     * Filled opaque black, so an untouched pixel reads 0xFF000000 and one drawn in the palette's
     * red reads 0xFFFF0000.
     */
    static Image blank() {
        final Image image = Image.createImage(12, 6);
        final Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 12, 6);
        return image;
    }

    @Test
    public void framesMirrorAroundTheOriginAndSurviveDroppingTheirData() {
        // One 4x2 module all of index 1: 0x88 then 1 is a single run of eight.
        final Sprite sprite = sprite(0, new byte[] { (byte)0x88, 1 }, 4, 2);
        Image image = blank();
        // Frame 0 at (6, 2) with a facing argument of 1: red at x 3 and black at x 6 show the
        // module drawn left of the origin.
        sprite.drawFrame(image.getGraphics(), 0, 6, 2, 1, 0, 0);
        assertEquals("mirrored: left of the origin", 0xFFFF0000, row(image, 1)[3]);
        assertEquals(0xFF000000, row(image, 1)[6]);
        // counters[0] grows by one for each prerendered image, as the assert after prerender
        // shows.
        final int made = Sprite.counters[0];
        sprite.prerender(0, 0, -1, 0);
        assertEquals(made + 1, Sprite.counters[0]);
        // With the raw data and palettes dropped, drawing has to come from the prerendered image,
        // and the facing that was not prerendered is drawn by mirroring it.
        sprite.data = null;
        sprite.palettes = null;
        image = blank();
        sprite.drawFrame(image.getGraphics(), 0, 6, 2, 1, 0, 0);
        assertEquals("the facing not made is the other one mirrored", 0xFFFF0000, row(image, 1)[2]);
        image = blank();
        // Facing 0 puts the module right of the origin, so x 9 falls within 6 to 9.
        sprite.drawFrame(image.getGraphics(), 0, 6, 2, 0, 0, 0);
        assertEquals(0xFFFF0000, row(image, 1)[9]);
    }

    @Test
    public void palettesTurnGreyAndReloadRendersAgain() {
        // With 4 each colour becomes the mean of its channels and keeps its alpha: (0xA0 + 0x50 +
        // 0) / 3 = 0x50 and (0xFF + 0 + 0) / 3 = 0x55.
        assertArrayEquals(new int[] { 0x00505050, 0xFF555555 }, Sprite.transformPalette(4, new int[] { 0x00A05000, 0xFFFF0000 }));
        final Sprite sprite = sprite(0, new byte[] { (byte)0x88, 1 }, 4, 2);
        sprite.prerender(0, 0, -1, -1);
        // New palette bytes after the prerender must show in the next draw, so loading a palette
        // renders the frames again from the new colours.
        sprite.loadPaletteData(0, 1, new byte[] { (byte)0xFF, 0, 0, (byte)0xFF });
        final Image image = blank();
        sprite.drawFrame(image.getGraphics(), 0, 0, 2, 0, 0, 0);
        assertEquals(0xFF0000FF, row(image, 1)[1]);
    }

    @Test
    public void textIsPlacedByItsAnchorAndMeasuredAsABlock() throws Exception {
        // Only the byte at the index of 'A' is 0 and all others are -1, so A draws frame 0;
        // sharedData is static and stays set for later tests.
        Sprite.sharedData = new byte[256];
        java.util.Arrays.fill(Sprite.sharedData, (byte)-1);
        Sprite.sharedData['A'] = 0;
        final Sprite font = sprite(0, new byte[] { (byte)0x88, 1 }, 4, 2);
        font.prepare();
        // The widest line, AA, is two 4-pixel glyphs and a 1-pixel gap: 4 + 1 + 4 = 9.
        assertEquals("two glyphs and a gap", 9, font.measureText("AA\nA"));
        // measureText leaves the block height in the static textHeight: 2 + 3 + 2 = 7.
        assertEquals("two lines of 2 with 3 between", 7, Sprite.textHeight);
        Image image = blank();
        // Anchor 40 is Graphics.BOTTOM | Graphics.RIGHT (32 + 8): the glyph ends at x 11 and y 5,
        // just inside the point (12, 6).
        font.drawString(image.getGraphics(), "A", 12, 6, 40);
        assertEquals("bottom right", 0xFFFF0000, row(image, 5)[11]);
        assertEquals(0xFF000000, row(image, 3)[11]);
        image = blank();
        // Anchor 17 is TOP | HCENTER: AA is 9 wide, so centred on x 6 it starts at 6 - 9 / 2 = 2,
        // leaving x 1 black.
        font.drawString(image.getGraphics(), "AA", 6, 0, 17);
        assertEquals("top centre", 0xFFFF0000, row(image, 0)[2]);
        assertEquals(0xFF000000, row(image, 0)[1]);
        image = blank();
        // Anchor 3 is HCENTER | VCENTER: the 4x7 block centred on (6, 3) starts at x 6 - 2 = 4 and
        // y 3 - 7 / 2 = 0, so its second line starts at y 5.
        font.drawText(image.getGraphics(), "A\nA", 6, 3, 3);
        assertEquals("the block centred", 0xFFFF0000, row(image, 0)[4]);
        assertEquals(0xFFFF0000, row(image, 5)[4]);
    }
}
