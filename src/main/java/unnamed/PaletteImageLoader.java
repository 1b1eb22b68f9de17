package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Opens the numbered resources under one root and holds the boxer tables. A recolour spec is four
 * ints {shift, red, green, blue}: each colour value shifted left by shift is added to every opaque
 * pixel; a first entry of 0 leaves the image as it is.
 */
public final class PaletteImageLoader {

    public static final String[][] boxerNames = {
            {"Rex", "Thunder"}, {"Ivan", "Steel"}, {"Marco", "Bull"}, {"Leon", "Storm"}, {"Sam", "Granite"},
            {"Otis", "Blaze"}, {"Hugo", "Tank"}, {"Nico", "Viper"}, {"Dale", "Rocket"}, {"Abe", "Hammer"},
            {"Gus", "Bear"}, {"Eli", "Cobra"}, {"Ray", "Falcon"}, {"Tom", "Anvil"}, {"Jack", "Mule"},
            {"Lou", "Badger"}, {"Ned", "Ox"}, {"Cal", "Fox"}, {"Bo", "Mouse"}, {"Tim", "Rookie"}};

    // HEA and STA (x10), STR, SPE, RES; index 0 is the champion
    public static final int[][] boxerStats = new int[20][5];

    // attack, guard, dodge, counter, feint, retreat chances in percent
    public static final int[][] fighterTraits = new int[20][6];

    // per strike item: contact frames, own cost, damage, reach, stance, heavy, lunge rate and
    // frames, back-step flag and frames, special, heavy reaction, knock-down; contact allows 16 units
    // beyond the reach, and the tutorial coach attacks from up to 80 units, so his punches reach 65 or more
    public static final int[][] strikeItems = {
            {1, 2, 3, 16, 66, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {1, 2, 3, 16, 66, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {1, 2, 3, 18, 66, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {1, 2, 3, 18, 66, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {1, 2, 4, 20, 66, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {1, 2, 4, 20, 66, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {1, 2, 4, 22, 66, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {1, 2, 4, 22, 66, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {2, 3, 8, 40, 68, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1},
            {2, 3, 8, 40, 68, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1},
            {2, 3, 8, 40, 68, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1},
            {2, 3, 8, 40, 68, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1},
            {4, 5, 15, 70, 72, 0, 1, 1638, 2, 4, 1, 6, 7, 1, 1, 1},
            {4, 5, 15, 70, 72, 1, 1, 1638, 2, 4, 1, 6, 7, 1, 1, 1}};

    // image slot -> image resource id
    public static final int[] imageIds = new int[101];

    private String root;

    static {
        for (int i = 0; i < 20; ++i) {
            int level = 19 - i;
            // level runs 19..0, so index 0 gets 965 HEA/STA and 87 in the rest, and index 19 gets
            // 300 and 30.
            boxerStats[i] = new int[]{300 + 35 * level, 300 + 35 * level, 30 + 3 * level, 30 + 3 * level, 30 + 3 * level};
            for (int j = 0; j < 6; ++j) {
                // Every trait is 68% for index 0, down to 30% for index 19.
                fighterTraits[i][j] = 30 + 2 * level;
            }
        }
        for (int i = 0; i < imageIds.length; ++i) {
            // Slot i maps to resource id 1000 + i.
            imageIds[i] = 1000 + i;
        }
    }

    public PaletteImageLoader(String root) {
        this.root = root;
    }

    public static int getBoxerCount() {
        return boxerNames.length;
    }

    // the whole resource in one stream, so a single read gets all of it; null when missing
    public final InputStream openResourceStream(int id) {
        try {
            // The path is root followed by the number. A missing resource gives a null stream,
            // which throws below and returns null.
            InputStream in = this.getClass().getResourceAsStream(this.root + id);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at the end of the stream.
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            // If reading throws, the stream is not closed.
            in.close();
            return new ByteArrayInputStream(bytes.toByteArray());
        } catch (Exception e) {
            return null;
        }
    }

    public final Image loadImage(int id) {
        try {
            return Image.createImage(this.root + id);
        } catch (Exception e) {
            return null;
        }
    }

    public final Image loadTransformedImage(int id, int[] spec) {
        Image image = this.loadImage(id);
        // A shift of 0 skips the recolour entirely, whatever the colour values are.
        if (image == null || spec == null || spec[0] == 0) {
            return image;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int[] argb = new int[width * height];
        image.getRGB(argb, 0, width, 0, 0, width, height);
        for (int i = 0; i < argb.length; ++i) {
            // Any non-zero alpha counts as opaque. Alpha is kept, and fully transparent pixels
            // stay as they are.
            if ((argb[i] & 0xff000000) != 0) {
                int pixel = argb[i] & 0xff000000;
                for (int c = 0; c < 3; ++c) {
                    int shift = 16 - 8 * c;
                    // Take spec {4, 1, 0, -1}: red gets +16 and blue -16, so 0xFF806040 becomes
                    // 0xFF906030. Each channel is clamped to 0..255.
                    int value = (argb[i] >> shift & 0xff) + (spec[c + 1] << spec[0]);
                    pixel |= (value < 0 ? 0 : value > 255 ? 255 : value) << shift;
                }
                argb[i] = pixel;
            }
        }
        return Image.createRGBImage(argb, width, height, true);
    }

    // table holds records {imageId, spec0..spec3}; the record naming this image wins over spec
    public final Image loadImageWithTransformLookup(int id, int[] table, int[] spec) {
        // Records are 5 ints, and a trailing partial record is ignored. The first record naming id
        // wins.
        for (int i = 0; i + 4 < table.length; i += 5) {
            if (table[i] == id) {
                return this.loadTransformedImage(id, new int[]{table[i + 1], table[i + 2], table[i + 3], table[i + 4]});
            }
        }
        return this.loadTransformedImage(id, spec);
    }
}
