/*
 * Lays out child widgets as rows of cells inside a Screen. The constructor fixes the row count,
 * setRow sizes a row and its cells, and addCell fills them. onUpdate, also run by onShow, measures
 * the cells, gives each auto row its tallest cell and shares the remaining height among fixed rows
 * by size. It does the same across each row's columns by weight, places each cell in its slot and
 * lays out nested Screens again. draw paints cells clipped to the table, while onHide and onIdle
 * pass through to nested Screens.
 */
package unnamed;

public class TableLayout extends Screen {
private  Widget[][]      cells;

/**
 * Per cell: a weight of zero or more takes that share of the spare width, while a negative weight
 * keeps the cell's own width and so needs a cell in that column.
 */
public   int[][]         weights;
/**
 * ALIGN_HORIZ or ALIGN_VERT centres the cell in its slot on that axis and keeps its size; without
 * the bit, the cell is stretched to fill the slot. SPAN sets both bits.
 */
private  int[][]         flags;
/**
 * Per row: a size of zero or more is a share of the spare height, and a negative size means the
 * tallest cell's height; rows of size 0 are not drawn.
 */
public   int[]           rowSizes;
private  int             rowCount;
/**
 * draw swaps each cell's bounds for scratchBounds, which holds absolute clipped coordinates, and
 * restores savedBounds afterwards, even on an exception.
 */
private  Rect            savedBounds;

private  Rect            scratchBounds = new Rect (0, 0, 0, 0);

static     final int  
         ALIGN_VERT = 0x02,
       ALIGN_HORIZ = 0x01,
              SPAN = 0x03;

     public TableLayout (int rowCount, String title) {
     super (title);

     this.allocateRows (rowCount);
     }

     public TableLayout (int rowCount) {
     this.allocateRows (rowCount);
     }

    private void allocateRows (int rowCount) {
    this.rowCount   = rowCount;
    this.cells      = new Widget[rowCount][];
    this.weights    = new int   [rowCount][];
    this.flags      = new int   [rowCount][];
    this.rowSizes   = new int   [rowCount];
    }

/**
 * Must be called for a row before addCell; it replaces the row's cells, sets every weight to 1 and
 * every flag to 0.
 */
public final void setRow (int index, int cellCount, int size) {
    this.rowSizes [index]   = size;
    this.weights  [index]   = new int[cellCount];

    for (int t = 0; t < cellCount; t++) {
    this.weights[index][t] = 1;
    }

    this.flags    [index]   = new int   [cellCount];
    this.cells    [index]   = new Widget[cellCount];
    }

    public final void addCell (int row, int col, Widget cell, int weight, int flags) {
    this.weights[row][col] = weight;
    this.flags[row][col] = flags;
    this.cells[row][col] = cell;
    }

    /**
     * Sets flags to SPAN, both alignment bits, so the cell is centred both ways at its own size.
     */
    public final void setCellStyle (int row, int col, int weight, int span) {
    this.weights[row][col] = weight;
    this.flags[row][col] = SPAN;
    }

    public void onShow () {
    this.onUpdate ();
    }

    public final void onHide () {
    for (int t = 0; t < this.rowCount; t++) {
        if (this.cells[t] != null) {
        for (int i = 0; i < this.cells[t].length; i++) {
            Widget cell;
            
            if ((cell = this.cells[t][i]) instanceof Screen) {
            Screen screen = (Screen)cell;
            
            screen.onHide ();
            }
        }
        }
    }
    }

    public void onUpdate () {
    try {
    resize: {
        int totalRowMinSize = 0;

	// Sum of the sizes of fixed rows, used as the divisor when sharing spare height.
	for (int t = 0; t < this.rowCount; t++) {
	    if (this.rowSizes[t] >= 0)
		totalRowMinSize += this.rowSizes[t];
	}

	int[] rowY    = new int[this.rowCount];
	int[] rowSize = new int[this.rowCount];

	int currSize = 0;
	int tbl_h = this.bounds.height;

	for (int r = 0; r < this.rowCount; r++) {
	    int sizeY = 0;

	    if (this.cells[r] == null) {
	    } else {
	    for (int i = 0; i < this.cells[r].length; i++) { // CALC SIZES
		if (this.cells[r][i] == null)
			continue;

            try {
            // Each cell is updated first so its height is current; a cell that fails is skipped.
            this.cells[r][i].update ();
            sizeY = sizeY > this.cells[r][i].bounds.height ? sizeY : this.cells[r][i].bounds.height;
            } catch (Exception e) {}
	    }
	    }

	    if (this.rowSizes[r] < 0) {
	    currSize += sizeY;
	    }
	}

	int space = tbl_h - currSize;

	// With nothing to share, the table height shrinks to the auto rows' total and the divisor
	// becomes 1 to avoid dividing by zero; fixed rows then get no height.
	if (space == 0 || totalRowMinSize == 0) {
	    space         = 0;
	    this.bounds.height = (short)currSize;
	    totalRowMinSize    =        1;
	}

	int calcedOffset    = 0;
	int calcedTotalSize = 0;

	for (int r = 0; r < this.rowCount; r++) { // POSITION Y
	    // Positions come from cumulative sums, so rounding errors never build up. Height 100 with
	    // rows sized 1, auto (tallest 20) and 3 gives space 80, rows at 0, 20 and 40, and heights
	    // 20, 20 and 60.
	    rowY    [r] = calcedOffset + ((calcedTotalSize * space) / totalRowMinSize);

	    if (this.rowSizes[r] >= 0) {
		calcedTotalSize += this.rowSizes[r];
	    } else {
	    int szmax = 0;

	    if (this.cells[r] == null) {
	    } else {
	    for (int i = 0; i < this.cells[r].length; i++) {
		if (this.cells[r][i] == null)
		    continue;
		
		szmax = szmax > this.cells[r][i].bounds.height ? szmax : this.cells[r][i].bounds.height;
	    }
	    }

	    calcedOffset += szmax;
	    }

	    rowSize[r] = (calcedOffset + ((calcedTotalSize * space) / totalRowMinSize)) - rowY[r];
	}

	int tableWidth = 0;

	for (int r = 0; r < this.rowCount; r++) {
	    if (this.weights[r] == null)
		continue;

	    int totalColMinSize = 0;
	    int totalColWidth   = 0;

	    for (int t = 0; t < this.weights[r].length; t++) {
		if (this.weights[r][t] >= 0) {
		    totalColMinSize += this.weights[r][t];
		} else {
		    totalColWidth += this.cells[r][t].bounds.width;
		}
	    }

	    int space_w = this.bounds.width - totalColWidth;

	    // With no spare width, the row keeps its fixed widths, and tableWidth tracks the widest
	    // such row.
	    if (space_w == 0 || totalColMinSize == 0 ) {
		space_w       = 0;
		totalColMinSize       = 1;

		tableWidth = tableWidth > totalColWidth ? tableWidth : totalColWidth;
	    } else {
		tableWidth = this.bounds.width;
	    }

            try {
	    int calcedOffsetX    = 0;
	    int calcedTotalSizeX = 0;

	    for (int t = 0; t < this.weights[r].length; t++) {
            Widget cell;

		if ((cell = this.cells[r][t]) == null) {
		    // An empty cell still takes its weight share, leaving a gap.
		    calcedTotalSizeX += this.weights[r][t];
		    continue;
		}

	    // Columns use the same cumulative scheme: width 100 with weights 1 and 1 gives slots from
	    // 0 to 50 and from 50 to 100.
	    int x1 = calcedTotalSizeX * space_w / totalColMinSize + calcedOffsetX;
	    int y1 = rowY[r];

	    if (this.weights[r][t] >= 0) {
		calcedTotalSizeX += this.weights[r][t];
	    } else {
		calcedOffsetX += cell.bounds.width;
	    }

	    int x2 = calcedTotalSizeX * space_w / totalColMinSize + calcedOffsetX;

	    int slotWidth = x2 - x1;
	    int slotHeight = rowSize[r];

	    if ((this.flags[r][t] & ALIGN_VERT) != 0) {
		
	    if ((slotHeight - cell.bounds.height) > 0) {
		cell.bounds.y = (short)(y1 + (slotHeight - cell.bounds.height) / 2);
	    } else {
		cell.bounds.y = (short)(y1);
	    }

	    } else {
		cell.bounds.y      = (short)y1;
		cell.bounds.height = (short)slotHeight;
	    }

	    if ((this.flags[r][t] & ALIGN_HORIZ) != 0) {

	    if ((slotWidth - cell.bounds.width) > 0) {
		cell.bounds.x = (short)(x1 + (slotWidth - cell.bounds.width) / 2);
	    } else {
		cell.bounds.x = (short)(x1);
	    }

	    } else {
		cell.bounds.x		   = (short)x1;
		cell.bounds.width = (short)slotWidth;
	    }
        
		if (cell instanceof Screen) {
		Screen screen = (Screen)cell;
		
		// A nested screen is laid out again once its bounds are set.
		screen.onUpdate       ();
		}
	    }
            } catch (Exception e) {
            }
	}

	// tableWidth holds the widest fixed-width row, or the full width when any row had spare space.
	if (tableWidth != 0)
	    this.bounds.width = (short)tableWidth;
    }
    } catch (Exception e) {
    }
    }

    public final void draw (Canvas2 g) {
	for (int r = 0; r < this.rowCount; r++) {
	    if (this.cells[r] == null || this.rowSizes[r] == 0)
		continue;

	    for (int t = 0; t < this.cells[r].length; t++) {
		Widget cell = this.cells[r][t];

		try {
		if (cell != null) {
		this.savedBounds = cell.bounds;
		
		// Cell bounds are relative to the table. Only the right and bottom edges are clipped, and
		// a cell with nothing left inside is not drawn.
		this.scratchBounds.x      = (short)(this.bounds.x + cell.bounds.x);
		this.scratchBounds.y      = (short)(this.bounds.y + cell.bounds.y);

		// clip the cell to the table's own bounds
		this.scratchBounds.width  = (short)(((this.scratchBounds.x + cell.bounds.width) < (this.bounds.x + this.bounds.width) ?
						      (this.scratchBounds.x + cell.bounds.width) : (this.bounds.x + this.bounds.width)) - (this.scratchBounds.x));

		this.scratchBounds.height = (short)(((this.scratchBounds.y + cell.bounds.height) < (this.bounds.y + this.bounds.height) ?
						      (this.scratchBounds.y + cell.bounds.height) : (this.bounds.y + this.bounds.height)) - (this.scratchBounds.y));

		if (this.scratchBounds.width > 0 && this.scratchBounds.height > 0) {
		cell.bounds = this.scratchBounds;

		cell.draw (g);
		}

		cell.bounds = this.savedBounds;
		}
		} catch (Exception e) {
		    cell.bounds = this.savedBounds;
		    e.printStackTrace ();
		}
	    }
	}
    }

    /**
     * Forwards only to nested Screens, in row order.
     */
    public void onIdle () {
    for (int t = 0; t < this.rowCount; t++) {
        if (this.cells[t] != null) {
        for (int i = 0; i < this.cells[t].length; i++) {
            Widget cell;
            
            if ((cell = this.cells[t][i]) != null) {
	    if (cell instanceof Screen) {
            Screen screen = (Screen)cell;
        
            screen.onIdle ();
	    }
            }
        }
        }
    }
    }
}
