/*
 * Draws text from one glyph sheet image in one of two layouts. Mode 0 is a grid of equal cells
 * found by column and row. Mode 1 looks up each glyph's sheet x, sheet y and width in a metrics
 * table, and can tighten listed letter pairs with kerning. loadFontWithPalette builds a font from
 * a little-endian resource header. drawString and drawChars measure the text first when anchored
 * RIGHT or HCENTER, then call drawChar per character, which clips to the glyph box and draws the
 * whole sheet shifted under it. Characters the font lacks are measured and drawn by the fallback
 * font, when one is set.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    /**
     * 0 for the fixed grid, 1 for the metrics table. Any other value leaves charRange at 0, so no
     * character has a glyph and charWidth and drawChar defer to the fallback.
     */
    private int mode;
    private Image image;
    private int charHeight;
    private int charSpacing;
    /**
     * Used by charWidth and drawChar for any character outside this font's range; when null, such
     * characters have width 0 and are not drawn.
     */
    private BitmapFont fallback;
    private int cellWidth;
    private int columns;
    private boolean kerning;
    /**
     * One row per glyph index: [0] is the glyph's x in the sheet, [1] its y, [2] its width. The
     * loader fills it only for mode 1.
     */
    private int[][] glyphMetrics;
    /**
     * Glyph index 0 is firstChar; valid indices run from 0 to charRange - 1.
     */
    private char firstChar;
    private int charRange;

    BitmapFont(int type, Image image, int height, int spacing, char firstChar, int numChars, int cellWidth, int columns, int[][] metrics, boolean kerning) {
        this.mode = type;
        this.image = image;
        this.charHeight = height;
        this.charSpacing = spacing;
        if (this.mode == 0 || this.mode == 1) {
            this.firstChar = firstChar;
            this.charRange = numChars;
        }

        // Case 0 falls through into case 1, so a grid font also stores the metrics and kerning
        // arguments (null and false when built by the loader), while a metrics font keeps
        // cellWidth and columns at 0.
        switch(this.mode) {
            case 0:
                this.cellWidth = cellWidth;
                this.columns = columns;
            case 1:
                this.glyphMetrics = metrics;
                this.kerning = kerning;
            default:
        }
    }

    public final void setFallback(BitmapFont font) {
        this.fallback = font;
    }

    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        int len;
        if ((len = text.length()) == 0) {
            return;
        }

        // Only the horizontal anchor bits are resolved here; the whole anchor is still passed to
        // drawChar, which handles VCENTER and BOTTOM per glyph.
        int baseX = x;
        if ((anchor & Graphics.RIGHT) != 0) {
            baseX -= this.stringWidth(text);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            baseX -= this.stringWidth(text) >> 1;
        }

        int cx = baseX;
        switch(this.mode) {
            case 0:
                // Grid glyphs advance by a fixed stride with no kerning: with cellWidth 6 and
                // spacing 1, character i starts at baseX + 7i.
                int stride = this.cellWidth + this.charSpacing;

                for(int i = 0; i < len; ++i) {
                    this.drawChar(g, text.charAt(i), cx + i * stride, y, anchor);
                }
                break;
            case 1:
                char cur = 0;
                char prevChar = 0;
                // kernAdj is 0 for the first character and stays 0 when kerning is off; otherwise
                // it holds the adjustment for the pair ending at the current character.
                int kernAdj = 0;

                for(int i = 0; i < len; ++i) {
                    cur = text.charAt(i);
                    if (i > 0) {
                        prevChar = text.charAt(i - 1);
                        if (this.kerning) {
                            kernAdj = this.kerningAmount(prevChar, cur);
                        }
                    }

                    // The glyph is shifted by the kerning adjustment and the cursor advance
                    // includes it too, so later glyphs keep the tightened gap.
                    this.drawChar(g, cur, cx + kernAdj, y, anchor);
                    cx += this.charWidth(cur) + kernAdj + this.charSpacing;
                }
        }
    }

    public final void drawChars(Graphics g, char[] chars, int offset, int count, int x, int y, int anchor) {
        int len;
        // stop at the first NUL character
        for(len = 0; len < count && offset + len < chars.length && chars[offset + len] != 0; ++len) {
        }

        // count shrinks to the characters before the first NUL or the array end: {'H','i',0} with
        // offset 0 and count 10 draws two characters.
        if (len < count) {
            count = len;
        }

        int charCount = offset + count < chars.length ? count : chars.length - offset;
        int pos = offset >= 0 ? offset : 0;
        int baseX = x;
        int i;
        if ((anchor & Graphics.RIGHT) != 0) {
            baseX -= this.charsWidth(chars, pos, charCount);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            baseX -= this.charsWidth(chars, pos, charCount) >> 1;
        }

        x = baseX;
        switch(this.mode) {
            case 0:
                int stride = this.cellWidth + this.charSpacing;

                for(i = 0; i < charCount; ++i) {
                    this.drawChar(g, chars[pos++], x + i * stride, y, anchor);
                }
                break;
            case 1:
                char prevChar = 0;
                char cur = 0;
                int kernAdj = 0;
                int cx = x;

                for(i = 0; i < charCount; ++i) {
                    cur = chars[pos++];
                    if (i > 0) {
                        // pos has already moved past cur, so the previous character sits at pos -
                        // 2.
                        prevChar = chars[pos - 2];
                        if (this.kerning) {
                            kernAdj = this.kerningAmount(prevChar, cur);
                        }
                    }

                    this.drawChar(g, cur, cx + kernAdj, y, anchor);
                    cx += this.charWidth(cur) + kernAdj + this.charSpacing;
                }
        }
    }

    /**
     * Grid fonts return the cell width for every glyph and metrics fonts the stored width, without
     * spacing or kerning; a character with no glyph takes the fallback's width, or 0.
     */
    public final int charWidth(char ch) {
        if (this.hasGlyph(ch)) {
            switch(this.mode) {
                case 0:
                    return this.cellWidth;
                case 1:
                    return this.glyphMetrics[this.glyphIndex(ch)][2];
            }
        } else if (this.fallback != null) {
            return this.fallback.charWidth(ch);
        }

        return 0;
    }

    // Lowercase letters map onto uppercase glyphs when the font has none of its own
    private int glyphIndex(char ch) {
        int idx = ch - this.firstChar;
        // The remap applies only when the font starts at or below 'A' and ends before 'z'. With
        // firstChar ' ' (32) and charRange 64, 'a' (97) gives 65 - 32 = 33, the index of 'A'.
        if (ch >= 97 && ch <= 122 && this.firstChar <= 65 && this.firstChar + this.charRange < 122) {
            idx -= 32;
        }

        // -1 marks a character outside the font; hasGlyph relies on it.
        return idx >= 0 && idx < this.charRange ? idx : -1;
    }

    private boolean hasGlyph(char ch) {
        int idx = this.glyphIndex(ch);
        return idx != -1;
    }

    public final int stringWidth(String text) {
        int len;
        switch(this.mode) {
            case 0:
                if ((len = text.length()) == 0) {
                    return 0;
                }

                // Spacing falls only between glyphs, so the last one is taken back: three
                // characters with cellWidth 6 and spacing 1 measure 3 * 7 - 1 = 20.
                return len * (this.cellWidth + this.charSpacing) - this.charSpacing;
            case 1:
                if ((len = text.length()) == 0) {
                    return 0;
                }

                char prevChar = 0;
                char cur = 0;
                int kernAdj = 0;
                int width = 0;

                for(int i = 0; i < len; ++i) {
                    cur = text.charAt(i);
                    if (i > 0) {
                        prevChar = text.charAt(i - 1);
                        if (this.kerning) {
                            kernAdj = this.kerningAmount(prevChar, cur);
                        }
                    }

                    // This is the same sum drawString advances by, so anchored text lines up.
                    // Widths 5 and 4 with a -1 kern and spacing 1 give (5 + 1) + (4 - 1 + 1) - 1 =
                    // 9.
                    width += this.charWidth(cur) + kernAdj + this.charSpacing;
                }

                return width - this.charSpacing;
            default:
                return 0;
        }
    }

    /**
     * Does not stop at NUL characters and reads exactly count characters from offset; drawChars
     * passes it the already trimmed range.
     */
    public final int charsWidth(char[] chars, int offset, int count) {
        switch(this.mode) {
            case 0:
                if (count == 0) {
                    return 0;
                }

                return count * (this.cellWidth + this.charSpacing) - this.charSpacing;
            case 1:
                if (count == 0) {
                    return 0;
                }

                char prev = 0;
                char cur = 0;
                int kernAdj = 0;
                int sum = 0;

                for(int i = 0; i < count; ++i) {
                    cur = chars[offset++];
                    if (i > 0) {
                        prev = chars[offset - 2];
                        if (this.kerning) {
                            kernAdj = this.kerningAmount(prev, cur);
                        }
                    }

                    sum += this.charWidth(cur) + kernAdj + this.charSpacing;
                }

                return sum - this.charSpacing;
            default:
                return 0;
        }
    }

    private void drawChar(Graphics g, char ch, int x, int y, int anchor) {
        if (this.hasGlyph(ch)) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            // Vertical anchoring uses this font's height; TOP or no vertical bit leaves y as
            // given.
            if ((anchor & Graphics.VCENTER) != 0) {
                y -= this.charHeight >> 1;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                y -= this.charHeight;
            }

            // clip to the glyph cell and draw the sheet shifted under it
            g.clipRect(x, y, this.charWidth(ch), this.charHeight);
            // clipRect intersects with the existing clip, so a glyph wholly outside it leaves an
            // empty clip and is skipped. The caller's clip is restored on both paths.
            if (g.getClipWidth() > 0 && g.getClipHeight() > 0) {
                int charIdx;
                int col;
                int row;
                switch(this.mode) {
                    case 0:
                        if ((charIdx = this.glyphIndex(ch)) >= 0) {
                            // Grid position comes from the index: with 16 columns, index 35 is
                            // column 3, row 2, so the sheet is drawn 3 * cellWidth left and 2 *
                            // charHeight up.
                            col = charIdx % this.columns;
                            row = charIdx / this.columns;
                            g.drawImage(this.image, x - this.cellWidth * col, y - this.charHeight * row, Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                    case 1:
                        if ((charIdx = this.glyphIndex(ch)) >= 0) {
                            // The sheet is shifted by the glyph's stored sheet position so that
                            // glyph lands at (x, y).
                            g.drawImage(this.image, x - this.glyphMetrics[charIdx][0], y - this.glyphMetrics[charIdx][1], Graphics.TOP | Graphics.LEFT);
                        }
                }

                g.setClip(clipX, clipY, clipWidth, clipHeight);
            } else {
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        } else if (this.fallback != null) {
            // The fallback applies vertical anchoring with its own character height.
            this.fallback.drawChar(g, ch, x, y, anchor);
        }

    }

    public final int getCharHeight() {
        return this.charHeight;
    }

    public final int getCharSpacing() {
        return this.charSpacing;
    }

    /**
     * Returns a negative pixel adjustment for listed letter pairs, treating upper and lower case
     * alike. 'A' followed by 'V' gives -2, 'T' followed by '.' gives -1, and every unlisted pair
     * gives 0.
     */
    private int kerningAmount(char prev, char cur) {
        if (this.mode == 0) {
            return 0;
        }

        switch(prev) {
            case 'A':
            case 'L':
            case 'a':
            case 'l':
                switch(cur) {
                    case 'T':
                    case 'V':
                    case 'Y':
                    case 't':
                    case 'v':
                    case 'y':
                        return -2;
                    case 'W':
                    case 'w':
                        return -1;
                    default:
                        return 0;
                }
            case 'T':
            case 'V':
            case 'W':
            case 'Y':
            case 't':
            case 'v':
            case 'w':
            case 'y':
                switch(cur) {
                    case ',':
                    case '.':
                    case 'A':
                    case 'J':
                    case 'a':
                    case 'j':
                        return -1;
                    default:
                        return 0;
                }
            default:
                return 0;
        }
    }

    /**
     * The spacing argument is ignored: this always loads with spacing 1, no palette change and no
     * kerning.
     */
    public static BitmapFont loadFont(PaletteImageLoader loader, int fontId, int spacing) {
        // A palette whose first entry is 0 makes loadFontWithPalette use the image without
        // transformation.
        return loadFontWithPalette(loader, fontId, 1, new int[]{0,0,0,0}, false);
    }

    /**
     * The resource holds little-endian 16-bit values, except for one byte: image id, mode, char
     * height, then for modes 0 and 1 the first character (one byte) and char range. Mode 0 adds
     * cell width and column count; mode 1 adds three values per glyph (sheet x, sheet y, width).
     * Returns null on any other mode or on an IOException, which is printed to System.err.
     */
    public static BitmapFont loadFontWithPalette(PaletteImageLoader loader, int fontId, int spacing, int[] palette, boolean kerning) {
        try {
            InputStream in;
            // header values are little-endian 16-bit
            int imageId = (in = loader.openResourceStream(fontId)).read() & 0xFF | (in.read() & 0xFF) << 8;
            int mode = in.read() & 0xFF | (in.read() & 0xFF) << 8;
            int charHeight = in.read() & 0xFF | (in.read() & 0xFF) << 8;
            Image image;
            // A nonzero first palette entry selects the loader's transformed image.
            if (palette[0] == 0) {
                image = loader.loadImage(imageId);
            } else {
                image = loader.loadTransformedImage(imageId, palette);
            }

            BitmapFont font;
            if (mode == 0 || mode == 1) {
                char firstChar = (char)(in.read() & 0xFF);
                int charRange = in.read() & 0xFF | (in.read() & 0xFF) << 8;

                switch(mode) {
                    case 0:
                        int cellWidth = in.read() & 0xFF | (in.read() & 0xFF) << 8;
                        int columns = in.read() & 0xFF | (in.read() & 0xFF) << 8;
                        // Grid fonts never get metrics or kerning, whatever the kerning argument.
                        return new BitmapFont(0, image, charHeight, spacing, firstChar, charRange, cellWidth, columns, null, false);
                    case 1:
                        // Row i holds glyph firstChar + i, read in x, y, width order.
                        int[][] metrics = new int[charRange][3];

                        for(int i = 0; i < charRange; ++i) {
                            for(int j = 0; j < 3; ++j) {
                                int value = in.read() & 0xFF | (in.read() & 0xFF) << 8;
                                metrics[i][j] = value;
                            }
                        }

                        font = new BitmapFont(1, image, charHeight, spacing, firstChar, charRange, -1, -1, metrics, kerning);
                        break;
                    default:
                        return null;
                }

                return font;
            } else {
                return null;
            }
        } catch (IOException e) {
            System.err.println(e);
            return null;
        }
    }
}
