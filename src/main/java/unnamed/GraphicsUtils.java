/*
 * Canvas drawing helpers: a hatch pattern, a 16.16 fixed-point colour blend, and gradients built
 * by drawing one blended line per pixel step.
 */
package unnamed;

public final class GraphicsUtils {

    public static void fillRegion(Canvas2 graphics, int x1, int y1, int x2, int y2,
            int x3, int y3) {
        graphics.fillShape(x1, y1, x2, y2, x3, y3);
    }



    // Draws diagonal hatch lines over the area from the origin
    public static final void drawHatching(Canvas2 graphics, int x, int y,
            int color, int width, int height) {
        // Clears the area and sets the shared Sprite.needsClear flag before drawing lines two
        // pixels apart.
        graphics.clearRect(0, 0, width, height);
        Sprite.needsClear = true;
        int lineX = 0;
        int lineY = 0;
        graphics.setColor(0x000000);
        while (lineX < width) {
            graphics.fillRect(lineX, 0, lineX + width, width);
            lineX += 2;
        }

        while (lineY < height) {
            graphics.fillRect(0, lineY, height, lineY + height);
            lineY += 2;
        }
    }

    // Blend between two colors with a 16.16 fixed-point amount
    public static final int blendColor(int amount, int startColor, int endColor) {
        // Splits both colours into 8-bit channels; the end channels become signed differences from
        // -255 to 255.
        int sr = (startColor >> 16) & 0xFF;
        int sg = (startColor >> 8) & 0xFF;
        int sb = startColor & 0xFF;

        int er = ((endColor >> 16) & 0xFF) - sr;
        int eg = ((endColor >> 8) & 0xFF) - sg;
        int eb = (endColor & 0xFF) - sb;

        // Fixed-point multiply, then back to integer rounding toward zero
        int mr = ((((er << 16) ^ amount) & 0x8000000) != 0) ? -(int) ((long) -(er << 16) * amount >> 16)
                : (int) ((long) (er << 16) * amount >> 16);
        // Each difference is scaled by amount, truncated toward zero and then added: amount 0x8000
        // (one half) from 0x000000 to 0xFF0000 gives red 127, so the result is 0x7F0000.
        sr += mr < 0 ? -(-mr >> 16) : mr >> 16;
        int mg = ((((eg << 16) ^ amount) & 0x8000000) != 0) ? -(int) ((long) -(eg << 16) * amount >> 16)
                : (int) ((long) (eg << 16) * amount >> 16);
        sg += mg < 0 ? -(-mg >> 16) : mg >> 16;
        int mb = ((((eb << 16) ^ amount) & 0x8000000) != 0) ? -(int) ((long) -(eb << 16) * amount >> 16)
                : (int) ((long) (eb << 16) * amount >> 16);
        sb += mb < 0 ? -(-mb >> 16) : mb >> 16;

        // Each channel is masked back to 8 bits, so any alpha in the inputs is dropped.
        return ((sr & 0xFF) << 16) | ((sg & 0xFF) << 8) | (sb & 0xFF);
    }

    // Draw a smooth gradient between two colors
    public static void drawGradient(Canvas2 graphics, int x, int y, int width,
            int height, int startColor, int endColor, int gradientType) {
        if (gradientType == 0) {
            // Horizontal gradient
            for (int i = 0; i < width; i++) {
                // amount is i / width in 16.16: width 4 and i 1 give 0x4000; a width of 0 skips
                // the loop, so there is no division by zero.
                int amount = (int) ((((long) (i << 16)) << 16) / (width << 16));
                int blendedColor = blendColor(amount, startColor, endColor);

                graphics.setColor(blendedColor);
                // Each step covers a one-pixel-wide column at x + i; the vertical branch does the
                // same with rows.
                graphics.clipRect(x + i, y, 1, height);
            }
        } else {
            // Vertical gradient
            for (int i = 0; i < height; i++) {
                int amount = (int) ((((long) (i << 16)) << 16) / (height << 16));

                int blendedColor = blendColor(amount, startColor, endColor);

                graphics.setColor(blendedColor);
                graphics.clipRect(x, y + i, width, 1);
            }
        }
    }
}
