/*
 * Loads sprite tables from a binary .idx index and shares decoded PNG images among every
 * registered bank. The constructor parses the index into named Sprite entries, optionally loading
 * each frame's image at once. loadImage first searches all registered banks for an already loaded
 * image of the same name before decoding a new one. Banks stay in a static list until dispose,
 * release and load drop or restore each sprite's images, and printResidentImages estimates image
 * memory across the registered banks.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ImageBank {

    /* Sprites by name. */
    private Hashtable frames = new Hashtable();
    /* Properties for image set. */
    private byte flags;
    /* Last image loaded while preloading, reused by consecutive frames on the same file. */
    private static GameImage lastImage = null;
    /**
     * Name of the file behind lastImage; it is compared only while lastImage is non-null.
     */
    private static String lastImageName;
    /**
     * Holds every constructed bank until its dispose call; loadImage and printResidentImages
     * search this list.
     */
    private static Vector instances = new Vector();
    /**
     * Characters taken from each frame's extra code when bank flag 0x01 is set; each constructor
     * clears it, so it holds only codes read since the latest construction.
     */
    private static String text;
    /**
     * Byte estimate summed by printResidentImages and reset at the start of each call.
     */
    private static int videoMemory = 0;

    /**
     * Creates an instance of Image bank from the resource given through
     * constructor
     *
     * @param resource   the .idx to load
     * @param preloadAll whether or not to load all images
     */
    public ImageBank(String resource, boolean preloadAll) {

        text = "";
        InputStream in;
        // A missing .idx leaves the bank empty but still registered, so getFrame returns null for
        // any name.
        if ((in = getClass().getResourceAsStream(resource + ".idx")) != null) {
            readIndex(resource, in, preloadAll);
        }
        instances.addElement(this);
        App.collectGarbage();
    }

    /**
     * Reads data from the binary .idx file
     *
     * @param resource   The ID to be loaded
     * @param in         The InputStream instance, used to open the file and hand it
     *                   to the DataInputStream
     * @param preloadAll Whether or not to load all images to memory directly
     */
    private void readIndex(String resource, InputStream in, boolean preloadAll) {

        DataInputStream din = new DataInputStream(in);
        App.logMemory("ImageSet.loadImageSetBinary() Start");
        int i, framesRead;
        int totalFrames, imageCount;
        short frameCount;
        // The resource must have one leading character and a dot after the name: "/menu.a" gives
        // "menu", which prefixes every frame's PNG name. Without a dot the substring call throws
        // before parsing starts.
        String identifier = resource.substring(1, resource.indexOf("."));
        String pngfile;
        try {
            // Header layout: this first short is read and then overwritten, followed by the bank
            // flags, the image count given to every sprite, and the total frame count of the first
            // section.
            frameCount = din.readShort();

            flags = din.readByte();

            imageCount = din.readShort();
            totalFrames = din.readShort();
            // the counter advances once per frame read, not once per sprite
            for (framesRead = 0; framesRead < totalFrames; ) {
                // totalFrames is the sum of the sprites' frame counts: with 5, records of 2 and 3
                // frames are read, then the loop ends.
                frameCount = din.readShort();
                String spriteName = din.readUTF();
                Sprite sprite;

                sprite = new Sprite();

                // A repeated sprite name replaces the earlier sprite in the table.
                frames.put(spriteName, sprite);
                // Bank flags go to every sprite, so bank bit 0x02 decides whether trim values are
                // kept.
                sprite.init(flags, frameCount, imageCount);

                for (i = 0; i < frameCount; i++) {
                    pngfile = null;
                    byte frameFlags = din.readByte();
                    short ch = -1;

                    // The high nibble of each frame byte picks the image file, zero-padded to two
                    // digits. A nibble of 3 gives id_03.png.
                    if (((frameFlags >> 4 & 0xF)) > 9) {
                        pngfile = (identifier + "_" + (frameFlags >> 4 & 0xF) + (".png"));
                    } else {
                        pngfile = (identifier + "_0" + (frameFlags >> 4 & 0xF) + (".png"));
                    }

                    // addName ignores a file already listed, so frames on the same file share one
                    // names slot.
                    sprite.addName(pngfile);

                    if (sprite.imageIndex != null) {
                        // Only sprites spanning several images keep a per-frame image index
                        sprite.imageIndex[i] = (byte) sprite.indexOfName(pngfile);
                    }

                    short src_x = 0, src_y = 0, src_w = 0, src_h = 0;
                    int trim_x = 0, trim_y = 0, trim_l = 0, trim_t = 0;

                    if ((frameFlags & 0x04) != 0) {
                        // compact frame: byte sized width and height, three skipped shorts
                        src_w = din.readByte();
                        src_h = din.readByte();

                        for (int l = 0; l != 3; l++) {
                            din.readShort();
                        }

                    } else {
                        src_x = din.readShort();
                        src_y = din.readShort();
                        src_w = din.readShort();
                        src_h = din.readShort();
                    }

                    // Frame bit 0x01 adds horizontal trim values and bit 0x02 vertical ones; each
                    // field is read only when its bit is set, so the stream stays aligned only
                    // while these checks follow the file's field order.
                    if ((frameFlags & 0x01) != 0) {
                        trim_x = din.readShort();

                        trim_l = din.readShort();
                    }
                    if ((frameFlags & 0x02) != 0) {
                        trim_y = din.readShort();
                        trim_t = din.readShort();
                    }

                    // Bank bit 0x01 adds one short per frame, appended to text below as a char.
                    if ((flags & 0x01) != 0) {
                        ch = din.readShort();
                    }

                    // Trim values are stored only when the sprite was initialised with bit 0x02;
                    // otherwise only the four source values are kept.
                    sprite.setFrame(i, src_x, src_y, src_w, src_h,
                            trim_x, trim_y, trim_l, trim_t
                    );

                    // Preload memory
                    if (preloadAll) {
                        // Single-image sprites have no imageIndex and always use slot 0.
                        byte index = sprite.imageIndex != null ? sprite.imageIndex[i] : 0;
                        if (sprite.images[index] == null) {
                            String name = (String) sprite.names.elementAt(index);
                            // Consecutive frames on the same file reuse lastImage instead of
                            // searching all banks again; lastImage is static, so reuse also spans
                            // banks read one after another. A failed load leaves it null, so the
                            // next frame tries again.
                            if (lastImage == null || lastImageName.compareTo(name) != 0) {
                                lastImage = null;
                                lastImage = loadImage("/" + name);
                                lastImageName = name;
                            }
                            sprite.images[index] = lastImage;
                        }
                    }

                    if ((flags & 0x01) != 0) {
                        text += (char) ch;
                    }
                    framesRead++;
                }

            }

            // Bank bit 0x04 appends a second section with four source shorts per frame, no trim
            // and one image slot; these sprites get no file names, so load leaves that slot empty.
            if ((4 & flags) != 0) {
                totalFrames = din.readShort();
                // the counter advances once per frame read, not once per group
                for (framesRead = 0; framesRead < totalFrames; ) {
                    frameCount = din.readShort();
                    String spriteName = din.readUTF();
                    Sprite sprite;

                    sprite = new Sprite();
                    frames.put(spriteName, sprite);
                    sprite.init((byte) 0, frameCount, (byte) 1);
                    for (int l = 0; l < frameCount; l++) {
                        sprite.setFrame(l, din.readShort(), // src_x
                                din.readShort(), din.readShort(), // src_w
                                din.readShort(), 0,
                                0, 0, 0
                        );
                        framesRead++;
                    }
                }
            }
            // Reached only when every read succeeded; an IOException stops parsing and keeps the
            // sprites added so far in the table.
            din.close();
        } catch (java.io.IOException e) {
        }

        App.logMemory("ImageSet.loadImageSetBinary() End");
    }

    /**
     * Unregistering stops loadImage from sharing this bank's images and printResidentImages from
     * counting them; the sprites keep their images.
     */
    public final void dispose() {
        instances.removeElement(this);
    }

    /**
     * Names carry a leading "/" because Sprite names are stored without it. The search runs in
     * bank registration order, then sprite table order, then name index, and returns the first
     * loaded match, so repeated requests share one GameImage. Returns null when the PNG cannot be
     * read.
     */
    public static GameImage loadImage(String name) {

        int i;
        GameImage image = null;

        // look for an already loaded copy first...
        for (i = 0; i < instances.size(); i++) {
            final ImageBank bank = (ImageBank) instances.elementAt(i);
            Enumeration e = bank.frames.elements();
            while (e.hasMoreElements()) {
                final Sprite frame = (Sprite) e.nextElement();
                for (int j = 0; j < frame.names.size(); j++) {
                    String imageName = (String) frame.names.elementAt(j);
                    if (frame.images[j] != null) {
                        if (name.equals("/" + imageName)) {
                            image = frame.images[j];
                            break;
                        }
                    }
                }

                // Each break leaves only its own loop, so the match is tested again at every
                // level.
                if (image != null) {
                    break;
                }
            }

            if (image != null) {
                break;
            }
        }
        if (image != null) {
            return image;
        }

        // Couldn't find it, create it.
        App.collectGarbage();

        App.logMemory("ImageSet.loadImage() pre CreateImage");
        try {
            System.out.println("Loading PNG " + name);
            image = CharCodec.createImage(name);
            App.logMemory("ImageSet.loadImage() post CreateImage");
            return image;
        } catch (IOException e) {
            System.out.println("** Failed loading PNG " + name + " **");
            return null;
        }
    }

    /**
     * Returns null for a name absent from both sections.
     */
    public final Sprite getFrame(String name) {

        // try to find it
        return (Sprite) frames.get(name);
    }

    /**
     * Drops each sprite's references; an image also held by another bank, by lastImage or by a
     * caller stays in memory.
     */
    public final void release() {
        Enumeration e = frames.elements();
        while (e.hasMoreElements()) {
            Sprite s = (Sprite) e.nextElement();
            s.releaseImages();
        }

    }

    /**
     * Restores missing images through loadImage, which reuses a copy still loaded by any
     * registered bank before decoding the file.
     */
    public final void load() {
        Enumeration e = frames.elements();
        while (e.hasMoreElements()) {
            Sprite s = (Sprite) e.nextElement();
            s.loadImages();
        }
    }

    public static void printResidentImages() {
        System.out.println(
                "\n-----------------------------------------------------------\n\n"
                        + "printResidentImagesGlobal():");
        videoMemory = 0;
        for (int i = 0; i < instances.size(); i++) {
            ImageBank bank = (ImageBank) instances.elementAt(i);
            Enumeration e = bank.frames.elements();
            // Keying by GameImage counts an image shared by several sprites of one bank once; a
            // copy shared with another bank is counted again for that bank.
            Hashtable tempHash = new Hashtable();
            while (e.hasMoreElements()) {
                Sprite s = (Sprite) e.nextElement();
                for (int j = 0; j < s.names.size(); j++) {
                    if (s.images[j] != null) {
                        tempHash.put(s.images[j], s.names.elementAt(j));
                    }
                }
            }
            Enumeration names = tempHash.elements();
            Enumeration keys = tempHash.keys();
            // names and keys are walked in step; the pairing relies on both enumerations visiting
            // the unchanged table in the same order.
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                GameImage image = (GameImage) keys.nextElement();
                // Assumes 4 bytes per pixel: a 64x32 image gives 8192 bytes, printed as 8kb;
                // integer division prints images under 1024 bytes as 0kb.
                int mem = 4 * image.getWidth() * image.getHeight(); // 32 bit
                videoMemory += mem;
                int kb = mem / 1024;
                System.out.println("Image: " + name + " " + image.getWidth() + "x" + image.getHeight() + "="
                        + kb + "kb, loaded at: " + image);
            }
        }
        int total = videoMemory / 1024;
        System.out.println("Total Video Memory Used: " + total + "kb");
        System.out.println(
                "\n-----------------------------------------------------------\n\n");
    }
}
