/*
 * Lays out a sequence of widgets, words and sprite frames, like running text. appendText splits
 * text into one label per word and records forced line breaks. onUpdate flows the items into lines
 * no wider than the area, applies the alignment flags and measures the content. draw paints only
 * the items visible after the vertical scroll. Layout must run after items change, since
 * appendText clears laidOut and draw shows nothing until onUpdate sets it; scroll moves the
 * content within limits that onUpdate computes.
 */
package unnamed;

import java.util.Vector;

public final class TextArea extends Screen
{
    public Vector items;
    /**
     * Item indices, as Integer, at which a new line must start whatever width is left.
     */
    private Vector lineBreaks;
    /**
     * Bit flags, checked in this order of precedence: 0x1 centres lines, 0x4 spreads items (with
     * 0x10 reaching both edges), 0x200 right-aligns; 0x2 centres vertically, 0x8 spreads lines
     * (with 0x20) or centres. 0x80 fits the width to the content and 0x100 fits the height. A
     * value of 0 leaves items at their flow positions.
     */
    public int alignment;
    /**
     * -1 means each line is as tall as its tallest item.
     */
    public int fixedLineHeight;


    /**
     * Set when the last word ended in a newline, so the next word appended, even in a later
     * appendText call, starts a new line.
     */
    private boolean newLinePending;
    public Rect contentBounds;
    private int scrollOffset;
    /**
     * Whole-pixel vertical shift applied when drawing, derived from scrollPos.
     */
    public int scrollY;

    private boolean laidOut;
    private int scrollPos;

    private static CompactString space;
    private static CompactString newlineText;

    private Rect savedBounds;
    private Rect tempBounds;

    static {
        TextArea.space = new CompactString(" ");
        TextArea.newlineText = new CompactString("\n");
    }

    public TextArea() {
        super();
        this.lineBreaks = new Vector();
        this.alignment = 0;
        this.fixedLineHeight = -1;
        this.newLinePending = false;
        this.contentBounds = new Rect(0, 0, 0, 0);
        this.scrollOffset = 0;
        this.scrollY = 0;
        this.laidOut = true;
        this.scrollPos = 0;
        this.tempBounds = new Rect(0, 0, 0, 0);
        this.items = new Vector();
    }

    private void addItem(final Widget widget) {
        this.items.addElement(widget);
    }

    public final void append(final Sprite sprite, final int index) {
        if (sprite != null) {
            this.addItem(new FrameSprite(sprite, index));
        }
    }

    /**
     * Empties the area; onHide calls this, so text must be appended again after the screen is
     * hidden.
     */
    public final void reset() {
        this.newLinePending = false;
        this.items.removeAllElements();
        this.lineBreaks.removeAllElements();
        this.contentBounds.height = 0;
        this.laidOut = false;
    }

    @Override
    public final void onShow() {
        this.onUpdate();
    }

    @Override
    public final void onHide() {
        this.reset();
    }

    /**
     * Linear search of lineBreaks; it runs for every item in both layout passes.
     */
    private boolean isLineBreak(final int index) {
        for (int i = 0; i < this.lineBreaks.size(); ++i) {
            final Integer breakIndex;
            if ((breakIndex = (Integer)this.lineBreaks.elementAt(i)).intValue() == index) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onUpdate() {
        this.laidOut = false;
        this.scrollOffset = 0;
        this.scrollY = 0;
        this.scrollPos = 0;
        final int size = this.items.size();
        for (int i = 0; i < size; ++i) {
            ((Widget)this.items.elementAt(i)).update();
        }
        int lineWidth = 0;
        int lineY = 0;
        int lineCount = 0;
        final Vector lineWidths = new Vector();
        final Vector lineCounts = new Vector();
        int maxWidth = 0;
        // With 0x80 the flow uses the full screen width, and the width shrinks to the widest line
        // further down.
        if ((this.alignment & 0x80) != 0x0) {
            super.bounds.width = (short)GameView.screenWidth;
        }
        short lineHeight = 0;
        // flow the items into lines, wrapping at the width or at forced breaks
        for (int i = 0; i < size; ++i) {
            final Rect itemBounds = ((Widget)this.items.elementAt(i)).bounds;
            // lineCount > 0 keeps at least one item per line, so an item wider than the area sits
            // alone rather than leaving an empty line. Example: width 100 and items of width 40,
            // 40 and 30 give lines of width 80 and 30.
            if (lineCount > 0 && lineWidth + itemBounds.width > super.bounds.width || this.isLineBreak(i)) {
                lineY += ((this.fixedLineHeight == -1) ? lineHeight : this.fixedLineHeight);
                maxWidth = ((maxWidth > lineWidth) ? maxWidth : lineWidth);
                lineWidths.addElement(new Integer(lineWidth));
                lineCounts.addElement(new Integer(lineCount));
                lineWidth = 0;
                lineCount = 0;
                lineHeight = 0;
            }
            lineHeight = ((lineHeight > itemBounds.height) ? lineHeight : itemBounds.height);
            itemBounds.x = (short)lineWidth;
            itemBounds.y = (short)lineY;
            lineWidth += itemBounds.width;
            ++lineCount;
        }
        // The last line is closed here, since the loop only closes a line when the next one
        // starts.
        final int contentHeight = lineY + ((this.fixedLineHeight == -1) ? lineHeight : this.fixedLineHeight);
        final int contentWidth = (maxWidth > lineWidth) ? maxWidth : lineWidth;
        lineWidths.addElement(new Integer(lineWidth));
        lineCounts.addElement(new Integer(lineCount));
        if ((this.alignment & 0x80) != 0x0) {
            super.bounds.width = (short)contentWidth;
        }
        // The second pass shifts items inside their lines; the line index advances whenever the y
        // set above changes or a break is recorded, matching the entries in lineWidths.
        if (this.alignment != 0) {
            int line = 0;
            final int lineTotal = lineWidths.size();
            int count = ((Integer)lineCounts.elementAt(0)).intValue();
            int width = ((Integer)lineWidths.elementAt(0)).intValue();
            int indexInLine = 0;
            short currentY = 0;
            short rowHeight = 0;
            for (int i = 0; i < size; ++i) {
                final Rect itemBounds = ((Widget)this.items.elementAt(i)).bounds;
                if (currentY != itemBounds.y || this.isLineBreak(i)) {
                    currentY = itemBounds.y;
                    indexInLine = 0;
                    ++line;
                    width = ((Integer)lineWidths.elementAt(line)).intValue();
                    count = ((Integer)lineCounts.elementAt(line)).intValue();
                    rowHeight = 0;
                }
                rowHeight = ((rowHeight > itemBounds.height) ? rowHeight : itemBounds.height);
                if ((this.alignment & 0x1) != 0x0) {
                    // Centring adds half the spare width: a width of 100 and a line of 80 move
                    // every item 10 to the right.
                    itemBounds.x += (super.bounds.width - width) / 2;
                }
                else if ((this.alignment & 0x4) != 0x0) {
                    if ((this.alignment & 0x10) != 0x0) {
                        if (count > 1) {
                            // With 0x10 the spare width is shared so the first item stays left and
                            // the last reaches the right edge: a spare of 20 and three items add
                            // 0, 10 and 20. A single item is centred instead.
                            itemBounds.x += (super.bounds.width - width) * indexInLine / (count - 1);
                        }
                        else {
                            itemBounds.x += (super.bounds.width - width) / 2;
                        }
                    }
                    else {
                        // Without 0x10 the spare is split into count + 2 parts: a spare of 20 and
                        // three items add 4, 8 and 12.
                        itemBounds.x += (super.bounds.width - width) * (indexInLine + 1) / (count + 2);
                    }
                }
                else if ((this.alignment & 0x200) != 0x0) {
                    itemBounds.x += super.bounds.width - width;
                }
                if ((this.alignment & 0x2) != 0x0) {
                    final int offset;
                    // 0x2 only moves content down when it is shorter than the area.
                    if ((offset = (super.bounds.height - contentHeight) / 2) > 0) {
                        itemBounds.y += offset;
                    }
                }
                else if ((this.alignment & 0x8) != 0x0) {
                    if ((this.alignment & 0x20) != 0x0) {
                        if (lineTotal > 1) {
                            // Lines are spread so the first stays at the top and the last reaches
                            // the bottom; a single line is not moved.
                            itemBounds.y += (super.bounds.height - contentHeight) * line / (lineTotal - 1);
                        }
                    }
                    else {
                        // Unlike 0x2, this centring also applies a negative shift when the content
                        // is taller than the area.
                        itemBounds.y += (super.bounds.height - contentHeight) / 2;
                    }
                }
                // Items shorter than the fixed line height are centred in it by half the
                // difference.
                if (this.fixedLineHeight != -1 && this.fixedLineHeight > itemBounds.height) {
                    itemBounds.y += this.fixedLineHeight - itemBounds.height >> 1;
                }
                if (this.fixedLineHeight == -1 && rowHeight > itemBounds.height) {
                    itemBounds.y += rowHeight - itemBounds.height >> 1;
                }
                ++indexInLine;
            }
        }
        this.contentBounds.x = 0;
        // The content top follows the 0x2 centring offset and is never negative; scroll uses it as
        // its upper limit.
        this.contentBounds.y = (short)(((this.alignment & 0x2) != 0x0) ? ((super.bounds.height - contentHeight) / 2) : 0);
        this.contentBounds.y = ((0 > this.contentBounds.y) ? 0 : this.contentBounds.y);
        this.contentBounds.width = super.bounds.width;
        this.contentBounds.height = (short)contentHeight;
        if ((this.alignment & 0x100) != 0x0) {
            super.bounds.height = this.contentBounds.height;
        }
        // The layout is finished here; render draws nothing until then.
        this.laidOut = true;
    }

    public final void appendText(final AnimSprite font, final CompactString text) {
        this.laidOut = false;
        int end = 0;

        // split the text into words at spaces and newlines
        while (end < text.length()) {
            if (this.newLinePending) {
                final int size = this.items.size();
                this.lineBreaks.addElement(new Integer(size));
                this.newLinePending = false;
            }
            final int start = end;
            // indexOf results are incremented so each end points just past its separator; a result
            // of 0 after the increment is taken as not found.
            int spaceEnd = text.indexOf(TextArea.space, start);
            ++spaceEnd;
            int newlineEnd = text.indexOf(TextArea.newlineText, start);
            ++newlineEnd;
            // The nearer separator wins, and a word keeps its trailing space but drops its
            // newline. Example: "ab cd\nef" yields "ab ", "cd" and "ef", with a line break
            // recorded before index 2.
            if (spaceEnd > 0 && (spaceEnd < newlineEnd || newlineEnd == 0)) {
                end = spaceEnd;
            }
            else if (newlineEnd > 0) {
                end = newlineEnd;
                this.newLinePending = true;
            }
            else {
                end = text.length();
            }
            CompactString word = TextArea.space;
            if (start < end) {
                word = text.substring(start, this.newLinePending ? (end - 1) : end);
            }
            this.addItem(new LabelWidget(font, word));
        }
    }

    @Override
    public final void draw(final Canvas2 canvas) {
        if (!this.laidOut) {
            return;
        }
        GameView.pushClip(super.bounds);
        for (int i = 0; i < this.items.size(); ++i) {
            final Widget widget;
            // Only items overlapping the area once scrollY is applied are drawn.
            if ((widget = (Widget)this.items.elementAt(i)).bounds.x + widget.bounds.width > 0 && widget.bounds.x < super.bounds.width && widget.bounds.y + widget.bounds.height + this.scrollY > 0 && widget.bounds.y + this.scrollY < super.bounds.height) {
                if (!this.laidOut) {
                    break;
                }
                // The item's relative bounds are replaced by shared absolute, clipped bounds
                // during its draw and then restored, so the layout survives drawing.
                this.savedBounds = widget.bounds;
                this.tempBounds.x = (short)(super.bounds.x + widget.bounds.x);
                this.tempBounds.y = (short)(super.bounds.y + widget.bounds.y + this.scrollY);
                this.tempBounds.width = (short)(((this.tempBounds.x + widget.bounds.width < super.bounds.x + super.bounds.width) ? (this.tempBounds.x + widget.bounds.width) : (super.bounds.x + super.bounds.width)) - this.tempBounds.x);
                this.tempBounds.height = (short)(((this.tempBounds.y + widget.bounds.height < super.bounds.y + super.bounds.height) ? (this.tempBounds.y + widget.bounds.height) : (super.bounds.y + super.bounds.height)) - this.tempBounds.y);
                widget.bounds = this.tempBounds;
                widget.draw(canvas);
                widget.bounds = this.savedBounds;
            }
        }
        GameView.popClip();
    }

    @Override
    public final void onIdle() {
    }

    // scrollPos is in 16.16 fixed point; clamped between the content's limits
    public final boolean scroll(final int delta) {
        // The upper limit is -contentBounds.y and the lower one is minus the content's overflow
        // past the area, or 0. Example: content 300 high in an area 200 high with top 0 lets
        // scrollPos run from -100 << 16 up to 0.
        final int previous = this.scrollPos;
        final int maxOffset = -this.contentBounds.y;
        final int overflow = this.contentBounds.height - super.bounds.height;
        final int minOffset = -((0 > overflow) ? 0 : overflow);
        this.scrollPos = ((this.scrollPos + delta < ((minOffset < 0) ? (-(-minOffset << 16)) : (minOffset << 16))) ? ((minOffset < 0) ? (-(-minOffset << 16)) : (minOffset << 16)) : ((this.scrollPos + delta > ((maxOffset < 0) ? (-(-maxOffset << 16)) : (maxOffset << 16))) ? ((maxOffset < 0) ? (-(-maxOffset << 16)) : (maxOffset << 16)) : (this.scrollPos + delta)));
        // Negating around the shift truncates toward zero, so -1.5 becomes -1 rather than -2.
        this.scrollY = ((this.scrollPos < 0) ? (-(-this.scrollPos >> 16)) : (this.scrollPos >> 16));
        // False only when a nonzero delta was fully blocked at a limit; a zero delta reports true.
        if (previous == this.scrollPos && delta != 0) {
            return false;
        }
        return true;
    }
}
