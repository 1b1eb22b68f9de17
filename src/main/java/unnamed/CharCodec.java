package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Shared device layer: screens and images, bitmap fonts and text drawing, the one-byte (Latin-1)
 * char codec and the per-language string tables.
 *
 * Font data (.rff), little-endian 16-bit values: mode, char height, then one byte first char and
 * the char count; mode 0 goes on with cell width and columns (a grid, row-major from the first
 * char), mode 1 with count rows of sheet x, sheet y and advance width.
 *
 * Strings: /hdr holds the language count in its first byte. Chunk c of language l is the resource
 * /lang{l}_{c}: a big-endian 16-bit count, then that many modified UTF-8 strings; string i is text
 * id i, and text 0 of chunk 1 is the language's own name.
 */
public final class CharCodec {

    /**
     * The running MIDlet, for the Display calls.
     */
    public static MIDlet midlet;

    /**
     * Font bound by bindFont and canvas set by bindCanvas; text calls use both.
     */
    private static BitmapFont font;
    private static Canvas2 target;

    private static byte[] header;
    private static int language = -1;
    private static CompactString[] texts = new CompactString[0];

    public static void initCodec(MIDlet m) {
        midlet = m;
    }

    public static Canvas2 createScreen() {
        return new CanvasGraphics();
    }

    public static Object decodeImage(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    public static GameImage createImage(String path) throws IOException {
        GameImage image = new GameImage();
        image.setImage(Image.createImage(path));
        return image;
    }

    public static GameImage createImage(int width, int height) {
        GameImage image = new GameImage();
        image.setImage(Image.createImage(width, height));
        return image;
    }

    /**
     * Builds a font from its sheet image and .rff data; glyphs are one pixel apart.
     */
    public static Object createFont(Object image, byte[] rff) {
        // Header layout: mode at 0, char height at 2, first char as one byte at 4, and the count
        // at 5 (not aligned to 2 bytes). Mode 0 then has cell width at 7 and columns at 9.
        int mode = word(rff, 0);
        int charHeight = word(rff, 2);
        char firstChar = (char) (rff[4] & 0xFF);
        int count = word(rff, 5);
        if (mode == 0) {
            return new BitmapFont(0, (Image) image, charHeight, 1, firstChar, count, word(rff, 7), word(rff, 9), null, false);
        }
        int[][] metrics = new int[count][3];
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 3; j++) {
                // In mode 1, row i starts at 7 + 6*i and value j sits 2*j further on. For example,
                // row 2, value 1 is at 7 + (2*3 + 1)*2 = 21.
                metrics[i][j] = word(rff, 7 + (i * 3 + j) * 2);
            }
        }
        return new BitmapFont(1, (Image) image, charHeight, 1, firstChar, count, -1, -1, metrics, false);
    }

    private static int word(byte[] data, int at) {
        // Little-endian: the bytes 0x34, 0x12 give 0x1234. Both bytes must lie inside data.
        return data[at] & 0xFF | (data[at + 1] & 0xFF) << 8;
    }

    public static void bindFont(Object f) {
        font = (BitmapFont) f;
    }

    public static void bindCanvas(Canvas2 c) {
        target = c;
    }

    public static int charHeight() {
        return font.getCharHeight();
    }

    public static int stringWidth(CompactString s) {
        return font.stringWidth(s.toString());
    }

    public static void drawText(CompactString s, int x, int y, int anchor) {
        font.drawString(((CanvasGraphics) target).graphics, s.toString(), x, y, anchor);
    }

    /**
     * One-byte strings hold Latin-1, so a byte code is its own char.
     */
    public static short decodeChar(short c) {
        return c;
    }

    public static short encodeChar(short c) {
        // Chars above 0xFF have no one-byte code, so they are stored as '?'.
        return c > 0xFF ? (short) '?' : c;
    }

    public static int countLanguages(byte[] hdr) {
        // The header is kept for selectLanguage, so countLanguages must run first.
        header = hdr;
        return hdr[0] & 0xFF;
    }

    /**
     * Returns the saved language if it exists, else -1 (none chosen yet).
     */
    public static int selectLanguage(int saved) {
        return saved >= 0 && saved < (header[0] & 0xFF) ? saved : -1;
    }

    public static void applyLanguage(int lang) {
        language = lang;
    }

    public static int getLanguage() {
        return language;
    }

    /**
     * Loads a strings chunk of the current language (language 0 while none is chosen) into the
     * table getText reads; a chunk the suite does not hold leaves the table as it is.
     */
    public static void loadChunk(int chunk) throws IOException {
        // While no language is chosen (-1), the language 0 resources are read.
        CompactString[] table = readChunk(language < 0 ? 0 : language, chunk);
        if (table != null) {
            texts = table;
        }
    }

    public static void setLanguage(int lang) {
        applyLanguage(lang);
        try {
            // Chunk 1 is loaded on every switch. On an IOException the old table stays, and the
            // error is only printed.
            loadChunk(1);
        } catch (IOException e) {
            System.out.println("Exception in setLanguage: " + e);
        }
    }

    public static CompactString getText(int id, Object unused) {
        // Before any chunk loads, the table is empty, so any id throws; an id outside the chunk
        // throws too.
        return texts[id];
    }

    public static CompactString getLanguageName(int lang, int id, Object unused) {
        try {
            // This reads the chunk afresh and leaves texts alone. A missing chunk (null) or a bad
            // id lands in the catch and gives "".
            return readChunk(lang, 1)[id];
        } catch (Exception e) {
            return new CompactString("");
        }
    }

    private static CompactString[] readChunk(int lang, int chunk) throws IOException {
        // A null here is taken to mean the chunk does not exist.
        byte[] data = App.loadResource("/lang" + lang + "_" + chunk);
        if (data == null) {
            return null;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // The count is unsigned, 0..65535. Each readUTF takes a 2-byte length and then modified
        // UTF-8.
        CompactString[] table = new CompactString[in.readUnsignedShort()];
        for (int i = 0; i < table.length; i++) {
            table[i] = new CompactString(in.readUTF());
        }
        return table;
    }
}
