/*
 * Loads packed little-endian tile tables from streams and draws groups of layered tiles cut from
 * shared images. loadTileInfo fills the per-tile source rectangles, and loadTileData fills one
 * flat list of groups, layers and placed tiles; both must run before the image, drawing or lookup
 * methods. loadImages and releaseImages keep per-slot reference counts over two image caches,
 * chosen by the alternate flag. Drawing clips each tile to its own rectangle inside the caller's
 * clip, and the getters find a layer by skipping earlier layers' variable-length records.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{

	// Constants

	private static final int IMAGE_SLOTS = 101;
	/**
	 * loadTileData reads exactly this many groups, and releaseAll walks the same number.
	 */
	private static final int GROUP_COUNT = 167;
	/**
	 * loadTileInfo reads this many 5-short records, 2970 bytes in all.
	 */
	private static final int TILE_INFO_RECS = 297;
	/**
	 * Each loader makes a single read into a buffer of this size, so a table's data must fit
	 * within it.
	 */
	private static final int READ_BUFFER_SIZE = 18432;

	// Per group: layer count, then per layer: time, tile count and (tileRef, dx, dy) for each tile
	private short tileData[];
	// Per tile: image index, source x, source y, width, height
	private short tileInfo[][];
	/**
	 * Index into tileData of each group's layer count.
	 */
	private short groupOffsets[];

	/**
	 * An image slot holds a loaded image, and imageRefs counts the tile uses loadImages has added
	 * for it; the image is dropped when the count reaches 0.
	 */
	private Image images[];
	private int imageRefs[];

	/**
	 * Second cache with its own counts, filled instead of the first while useAlt is set.
	 */
	private Image altImages[];
	private int altRefs[];

	/**
	 * Selects which cache loadImages fills; newAnimator also receives it.
	 */
	private boolean useAlt;

	/**
	 * When non-null this takes precedence over tint in loadImages, and only images loaded
	 * afterwards are affected.
	 */
	private int palette[];
	/**
	 * Only tint[0] is tested: a nonzero value selects the tint path in loadImages.
	 */
	private int tint[] = { 0, 0, 0, 0 };

	public TileMap()
	{

		this.images = new Image[IMAGE_SLOTS];
		this.imageRefs = new int[IMAGE_SLOTS];

		this.altImages = new Image[IMAGE_SLOTS];
		this.altRefs = new int[IMAGE_SLOTS];

		this.useAlt = false;

		// Both caches start empty; loadImages treats a count of 0 or below as not loaded.
		for (int i = 0; i < IMAGE_SLOTS; i++)
		{
			this.imageRefs[i] = 0;
			this.altRefs[i] = 0;
		}

	}

	public final boolean loadTileInfo(InputStream inStream)
	{
		try
		{
			byte buffer[] = new byte[READ_BUFFER_SIZE];
			inStream.read(buffer);

			// Allocated only after the read succeeds, so an IOException leaves any earlier table
			// in place.
			this.tileInfo = new short[TILE_INFO_RECS][5];
			int pos = 0;
			for (int i = 0; i < TILE_INFO_RECS; i++)
			{
				// Each value is two bytes, low byte first, so bytes 0x34, 0x12 give 0x1234; the
				// short cast turns values above 32767 negative.
				this.tileInfo[i][0] = (short) ((buffer[pos] & 0xff) | (buffer[pos + 1] & 0xff) << 8);
				pos+=2;
				this.tileInfo[i][1] = (short) ((buffer[pos] & 0xff) | (buffer[pos + 1] & 0xff) << 8);
				pos+=2;
				this.tileInfo[i][2] = (short) ((buffer[pos] & 0xff) | (buffer[pos + 1] & 0xff) << 8);
				pos+=2;
				this.tileInfo[i][3] = (short) ((buffer[pos] & 0xff) | (buffer[pos + 1] & 0xff) << 8);
				pos+=2;
				this.tileInfo[i][4] = (short) ((buffer[pos] & 0xff) | (buffer[pos + 1] & 0xff) << 8);
				pos+=2;
			}

			return true;
		}
		catch (IOException e)
		{
			return false;
		}

	}

	public final boolean loadTileData(InputStream inStream)
	{
		try
		{
			int bytesRead;
			byte buffer[] = new byte[READ_BUFFER_SIZE];
			bytesRead = inStream.read(buffer);

			// Layout per group: layer count, then for each layer its time, its tile count and one
			// (tileRef, dx, dy) triple per tile. A group with two layers of 1 and 2 tiles takes 1
			// + (2+3) + (2+6) = 14 shorts.
			this.groupOffsets = new short[GROUP_COUNT];
			Vector shorts = new Vector(bytesRead);
			int pos = 0;
			for (int i = 0; i < GROUP_COUNT; i++)
			{
				// Recorded before the layer count is appended, so tileData[groupOffsets[g]] is
				// always group g's layer count.
				this.groupOffsets[i] = (short) shorts.size();

				short layers = (short) ((buffer[pos] & 0xff) | (buffer[pos + 1] & 0xff) << 8);
				shorts.addElement(new Short(layers));
				pos+=2;

				for (int j = 0; j < layers; j++)
				{
					int time = (buffer[pos] & 0xff) | (buffer[pos + 1] & 0xff) << 8;
					shorts.addElement(new Short((short) time));
					pos+=2;

					short tiles = (short) ((buffer[pos] & 0xff) | (buffer[pos + 1] & 0xff) << 8);
					shorts.addElement(new Short(tiles));
					pos+=2;

					for (int k = 0; k < tiles; k++)
					{
						int tileRef = (buffer[pos] & 0xff) | (buffer[pos + 1] & 0xff) << 8;
						shorts.addElement(new Short((short) tileRef));
						pos+=2;

						int dx = (buffer[pos] & 0xff) | (buffer[pos + 1] & 0xff) << 8;
						shorts.addElement(new Short((short) dx));
						pos+=2;

						int dy = (buffer[pos] & 0xff) | (buffer[pos + 1] & 0xff) << 8;
						shorts.addElement(new Short((short) dy));
						pos+=2;
					}
				}
			}

			// The Vector of Short objects is copied into a plain short array, so the getters can
			// index it directly.
			this.tileData = new short[shorts.size()];
			for (int i = 0; i < this.tileData.length; i++)
			{
				this.tileData[i] = (Short) shorts.elementAt(i);
			}

			return true;
		}
		catch (IOException e)
		{
			return false;
		}

	}

	public final boolean loadImages(PaletteImageLoader imageLoader, int group)
	{
		if (group < 0 || group >= this.groupOffsets.length)
		{
			return false;
		}
		// The layer count bounds this loop; a group with no layers loads nothing but still returns
		// true.
		for (int i = 0; i < this.tileData[this.groupOffsets[group]]; i++)
		{
			for (int j = 0; j < getLayerTileCount(group, i); j++)
			{
				short imageSlot;
				// A tileRef outside tileInfo gives -1 and is skipped.
				if ((imageSlot = getTileImage(getTileRef(group, i, j))) > -1)
				{
					Image imageCache[];
					int cacheRefs[];
					if (this.useAlt)
					{
						imageCache = this.altImages;
						cacheRefs = this.altRefs;
					}
					else
					{
						imageCache = this.images;
						cacheRefs = this.imageRefs;
					}
					// An image is loaded only on the first use of its slot. Every tile that uses
					// the slot adds one count, so three tiles sharing a slot add 3.
					if (cacheRefs[imageSlot] <= 0)
					{
						if (this.palette != null)
						{
							// Load order: palette first, then a nonzero tint, else the plain
							// image.
							imageCache[imageSlot] = imageLoader.loadImageWithTransformLookup(PaletteImageLoader.imageIds[imageSlot], this.palette, this.tint);
						}
						else if (this.tint != null && this.tint[0] != 0)
						{
							imageCache[imageSlot] = imageLoader.loadTransformedImage(PaletteImageLoader.imageIds[imageSlot], this.tint);
						}
						else
						{
							imageCache[imageSlot] = imageLoader.loadImage(PaletteImageLoader.imageIds[imageSlot]);
						}
					}
					cacheRefs[imageSlot]++;
				}
			}
		}
		return true;
	}

	public final boolean releaseImages(int group)
	{
		if (group < 0 || group >= this.groupOffsets.length)
		{
			return false;
		}
		// Both caches are decremented whatever useAlt is, so each slot's count goes down once per
		// tile, just as loadImages raised it once per tile.
		for (int i = 0; i < this.tileData[this.groupOffsets[group]]; i++)
		{
			for (int j = 0; j < getLayerTileCount(group, i); j++)
			{
				short imageSlot = getTileImage(getTileRef(group, i, j));
				if (imageSlot > -1 && this.imageRefs[imageSlot] > 0)
				{
					this.imageRefs[imageSlot]--;
					if (this.imageRefs[imageSlot] <= 0)
					{
						this.images[imageSlot] = null;
					}
				}
				if (imageSlot > -1 && this.altRefs[imageSlot] > 0)
				{
					this.altRefs[imageSlot]--;
					if (this.altRefs[imageSlot] <= 0)
					{
						this.altImages[imageSlot] = null;
					}
				}
			}
		}
		return true;
	}

	public final void releaseAll()
	{
		for (int i = 0; i < GROUP_COUNT; i++)
		{
			releaseImages(i);
		}
		// Any counts left after releasing every group are forced to zero and their images dropped.
		for (int i = 0; i < this.imageRefs.length; i++)
		{
			if (this.imageRefs[i] > 0)
			{
				this.imageRefs[i] = 0;
				this.images[i] = null;
			}
			if (this.altRefs[i] > 0)
			{
				this.altRefs[i] = 0;
				this.altImages[i] = null;
			}
		}
	}

	public final Animator newAnimator()
	{
		return new Animator(this, this.useAlt);
	}

	public final void draw(Graphics g, int group, int layer, int x, int y, boolean flip, boolean useAltImageCache)
	{
		// Forwards with flip forced to false and applyClip true, so the flip argument has no
		// effect here.
		drawTiles(g, group, layer, x, y, false, useAltImageCache, true);
	}
	
	public final void drawTiles(Graphics g, int group, int layer, int x, int y, boolean flip, boolean useAltImageCache, boolean applyClip)
	{
		try
		{
			// The caller's clip is saved, narrowed for each tile, then restored after the loop.
			int cx = g.getClipX();
			int cy = g.getClipY();
			int cw = g.getClipWidth();
			int ch = g.getClipHeight();
			short tileCount = getLayerTileCount(group, layer);
			for (int i = 0; i < tileCount; i++)
			{
				short tileRef = getTileRef(group, layer, i);
				short imageRef = getTileImage(tileRef);
				// The whole image is drawn offset so the tile's source rectangle lands at (x+dx,
				// y+dy). Example: x 100, srcX 40, dx 5 gives tx 65, so image column 40 falls at
				// 105, the left edge of the clip set just below.
				int tx = x - getTileSrcX(tileRef) + getTileDx(group, layer, i);
				int ty = y - getTileSrcY(tileRef) + getTileDy(group, layer, i);
				// A flipped tile is mirrored about x: its right edge is anchored at x - dx.
				int flipX = x - getTileDx(group, layer, i);
				int flipY = y + getTileDy(group, layer, i);
				
				if (!flip)
				{
					g.setClip(x + getTileDx(group, layer, i), y + getTileDy(group, layer, i), getTileWidth(tileRef), getTileHeight(tileRef));
				}
				Image img;
				if (useAltImageCache && this.altImages[imageRef] != null)
				{
					img = this.altImages[imageRef];
				}
				else
				{
					// If useAltImageCache is set but that slot is empty, the main cache is used.
					img = this.images[imageRef];
				}
				if (applyClip)
				{
					// Graphics.clipRect intersects, so the tile's clip is cut down to the caller's
					// saved clip.
					g.clipRect(cx, cy, cw, ch);
				}
				if (!flip)
				{
					// Anchor 20 is TOP|LEFT; 24 below is TOP|RIGHT, and transform 2 is the MIDP
					// mirror transform.
					g.drawImage(img, tx, ty, 20);
				}
				else
				{
					g.drawRegion(img, getTileSrcX(tileRef), getTileSrcY(tileRef), getTileWidth(tileRef), getTileHeight(tileRef), 2, flipX, flipY, 24);
				}
			}
			g.setClip(cx, cy, cw, ch);
		}
		catch (Exception e)
		{
			// An exception ends the loop before the restore, so the remaining tiles are not drawn
			// and the narrowed clip stays in place.
			e.printStackTrace();
		}
	}
	
	
	public final short getLayerCount(int group)
	{
		if (group < 0 || group >= this.groupOffsets.length)
		{
			return -1;
		}
		return this.tileData[this.groupOffsets[group]];
	}

	public final short getLayerTime(int group, int layer)
	{
		if (group < 0 || group >= this.groupOffsets.length)
		{
			return -1;
		}
		if (layer < 0 || layer >= this.tileData[this.groupOffsets[group]])
		{
			return -1;
		}
		// Each layer takes 2 + 3 * tiles shorts (time, count, then triples), and this pointer starts
		// at the time, so the count is at off + 1.
		int off = this.groupOffsets[group] + 1;
		for (int i = 0; i < layer; i++)
		{
			off += (2 + this.tileData[off + 1] * 3);
		}
		return this.tileData[off];
	}

	private short getLayerTileCount(int group, int layer)
	{
		if (group < 0 || group >= this.groupOffsets.length)
		{
			return -1;
		}
		if (layer < 0 || layer >= this.tileData[this.groupOffsets[group]])
		{
			// -1 for a bad group or layer makes callers' tile loops run zero times.
			return -1;
		}
		// This pointer starts at the count rather than the time, so each step reads the count at
		// off itself.
		int off = this.groupOffsets[group] + 1 + 1;
		for (int i = 0; i < layer; i++)
		{
			off += (2 + this.tileData[off] * 3);
		}
		return this.tileData[off];
	}

	private short getTileRef(int group, int layer, int tile)
	{
		if (group < 0 || group >= this.groupOffsets.length)
		{
			return -1;
		}
		if (layer < 0 || layer >= this.tileData[this.groupOffsets[group]])
		{
			return -1;
		}
		int off = this.groupOffsets[group] + 1 + 1;
		for (int i = 0; i < layer; i++)
		{
			off += (2 + this.tileData[off] * 3);
		}
		// tile must be below the layer's count; a larger value reads into the next layer's
		// records.
		return this.tileData[off + 1 + tile * 3];
	}

	private short getTileDx(int group, int layer, int tile)
	{
		if (group < 0 || group >= this.groupOffsets.length)
		{
			return -1;
		}
		if (layer < 0 || layer >= this.tileData[this.groupOffsets[group]])
		{
			return -1;
		}
		int off = this.groupOffsets[group] + 1 + 1;
		for (int i = 0; i < layer; i++)
		{
			off += (2 + this.tileData[off] * 3);
		}
		return this.tileData[off + 2 + tile * 3];
	}

	private short getTileDy(int group, int layer, int tile)
	{
		if (group < 0 || group >= this.groupOffsets.length)
		{
			return -1;
		}
		if (layer < 0 || layer >= this.tileData[this.groupOffsets[group]])
		{
			return -1;
		}
		int off = this.groupOffsets[group] + 1 + 1;
		for (int i = 0; i < layer; i++)
		{
			off += (2 + this.tileData[off] * 3);
		}
		return this.tileData[off + 3 + tile * 3];
	}

	private short getTileImage(int tileRef)
	{
		if (tileRef < 0 || tileRef >= this.tileInfo.length)
		{
			// -1 marks no image; loadImages and releaseImages skip that slot.
			return -1;
		}
		return this.tileInfo[tileRef][0];
	}

	private short getTileSrcX(int tileRef)
	{
		if (tileRef < 0 || tileRef >= this.tileInfo.length)
		{
			return -1;
		}
		return this.tileInfo[tileRef][1];
	}

	private short getTileSrcY(int tileRef)
	{
		if (tileRef < 0 || tileRef >= this.tileInfo.length)
		{
			return -1;
		}
		return this.tileInfo[tileRef][2];
	}

	private short getTileWidth(int tileRef)
	{
		if (tileRef < 0 || tileRef >= this.tileInfo.length)
		{
			return -1;
		}
		return this.tileInfo[tileRef][3];
	}

	private short getTileHeight(int tileRef)
	{
		if (tileRef < 0 || tileRef >= this.tileInfo.length)
		{
			return -1;
		}
		return this.tileInfo[tileRef][4];
	}
	
	
	public final int getWidth(int group, int layer)
	{
		// Measures layer 0 whatever layer is passed: the span from the smallest dx to the largest
		// dx + width. Example: tiles at dx 0 width 16 and dx 10 width 20 give 30 - 0 = 30. An
		// empty layer or a bad group gives -9999 - 9999 = -19998.
		short min = 9999;
		int max = -9999;
		int tileCount = getLayerTileCount(group, 0);
		for (int i = 0; i < tileCount; i++)
		{
			short tileRef = getTileRef(group, 0, i);

			int right = getTileDx(group, 0, i) + getTileWidth(tileRef);
			if (getTileDx(group, 0, i) < min)
			{
				min = getTileDx(group, 0, i);
			}
			if (right > max)
			{
				max = right;
			}
		}
		return max - min;
	}

	public final int getHeight(int group, int layer)
	{
		// The same calculation down the y axis, from the smallest dy to the largest dy + height.
		short min = 9999;
		int max = -9999;
		int tileCount = getLayerTileCount(group, 0);
		for (int i = 0; i < tileCount; i++)
		{
			short tileRef = getTileRef(group, 0, i);

			int bottom = getTileDy(group, 0, i) + getTileHeight(tileRef);
			if (getTileDy(group, 0, i) < min)
			{
				min = getTileDy(group, 0, i);
			}
			if (bottom > max)
			{
				max = bottom;
			}
		}
		return max - min;
	}
	
	
	public final void setAlternate(boolean use)
	{
		// Takes effect for images loaded afterwards and for animators created afterwards.
		this.useAlt = use;
	}

	public final void resetTint()
	{
		// An all-zero tint sends loadImages to the palette or plain path.
		this.tint[0] = 0;
		this.tint[1] = 0;
		this.tint[2] = 0;
		this.tint[3] = 0;
	}
	
	public final void setPalette(int palette[])
	{
		this.palette = palette;
	}

	public final void clearPalette()
	{
		this.palette = null;
	}
	
	public final int indexOfTile(int imageId)
	{
		int index = -1;
		// Returns the first tile record whose image slot maps through imageIds to imageId, or -1
		// if none does.
		for (int i = 0; i < this.tileInfo.length; i++)
		{
			if (PaletteImageLoader.imageIds[this.tileInfo[i][0]] == imageId)
			{
				index = i;
				break;
			}
		}
		return index;
	}
	
	public final int countMatchingTiles(int imageId)
	{
		int count = 0;
		for (int i = 0; i < this.tileInfo.length; i++)
		{
			if (PaletteImageLoader.imageIds[this.tileInfo[i][0]] == imageId)
			{
				count++;
			}
		}
		return count;
	}
	
	public final void copyTiles(int dstIndex, int srcIndex, int count)
	{
		// Copies forward in increasing index. If the ranges overlap with dstIndex above srcIndex,
		// later records read values that were already copied. Image reference counts are not
		// adjusted.
		for (int i = 0; i < count; i++)
		{
			this.tileInfo[dstIndex + i][0] = this.tileInfo[srcIndex + i][0];
			this.tileInfo[dstIndex + i][1] = this.tileInfo[srcIndex + i][1];
			this.tileInfo[dstIndex + i][2] = this.tileInfo[srcIndex + i][2];
			this.tileInfo[dstIndex + i][3] = this.tileInfo[srcIndex + i][3];
			this.tileInfo[dstIndex + i][4] = this.tileInfo[srcIndex + i][4];
		}
	}

}
