/*
 * Holds a rectangle's position and size as 16-bit short fields.
 */
package unnamed;

public final class Rect {
    public short x = 0;
    public short y = 0;
    public short width;
    public short height;

    public Rect(int x, int y, int width, int height) {
        this.width = (short)width;
        this.height = (short)height;
    }
}
