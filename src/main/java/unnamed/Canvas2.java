/*
 * Declares the drawing surface that every widget paints through: a settable target, a current
 * colour, clip queries, and rectangle, shape, sprite and image primitives that take integer
 * coordinates.
 */
package unnamed;

public interface Canvas2 {
void setTarget  (Object o);
void fillRect   (int x1, int y1, int x2, int y2);
void drawRect   (int x, int y, int width, int height);
void drawSprite (GameImage img, int imgX, int imgY, int width, int height, int transform, int x, int y, int anchor);
void fillTriangle   (int x, int y, int width, int height, int arcWidth, int arcHeight);
void clipRect       (int x, int y, int w, int h);
void drawShape      (int x, int y, int width, int height, int arcWidth, int arcHeight);
void fillShape      (int x1, int y1, int x2, int y2, int x3, int y3);
int  getColor       ();
int  getClipX       ();
int  getClipY       ();
int  getClipWidth   ();
int  getClipHeight  ();
void clearRect      (int x, int y, int w, int h);
/**
 * Callers in this code pass colours packed into one int, such as 0x00ffffff and 0xF30A5D.
 */
void setColor       (int aRGBint);
void setClip        (int x, int y);
void drawImageAt    (GameImage i, int tx, int ty, int flags);
}
