/**
 * The text tables. A table is two resources: an index (a 16-bit little-endian count, then that
 * many 16-bit little-endian end offsets) and the UTF-8 text the offsets cut into strings.
 */
public final class Strings
{
    /**
     * One slot per table id; a slot is null until load and again after unload.
     */
    public static String[][] tables = new String[4][];

    public static final void load(final int table, final byte[] index, final byte[] text) {
        final int count = (index[0] & 0xFF) | (index[1] & 0xFF) << 8;
        final String[] strings = new String[count];
        int start = 0;
        for (int i = 0; i < count; ++i) {
            // Offsets are cumulative ends, so string i is text[previous end, end). Index bytes 02
            // 00 05 00 09 00 give two strings, text bytes 0..5 and 5..9.
            final int end = (index[2 + 2 * i] & 0xFF) | (index[3 + 2 * i] & 0xFF) << 8;
            try {
                // An end offset below start or beyond the text throws here, and that entry becomes
                // "".
                strings[i] = new String(text, start, end - start, "UTF-8");
            }
            catch (Exception ex) {
                strings[i] = "";
            }
            start = end;
        }
        Strings.tables[table] = strings;
    }

    public static final String get(final int table, final int id) {
        final String[] strings = Strings.tables[table];
        // An unloaded table or an out-of-range id reads as "", never as null or an exception.
        if (strings == null || id < 0 || id >= strings.length) {
            return "";
        }
        return strings[id];
    }

    public static final void unload(final int table) {
        Strings.tables[table] = null;
    }
}
