/*
 * Pixel helpers on packed 32-bit ARGB ints: a horizontal box blur that writes its result
 * transposed, and a lookup-table contrast curve.
 */
package com.welsazo.filters;

public final class PixelOps {
    //
    // Box blur of rgb pixels.
    //
    public static void boxBlur(int[] rgb, int[] tmp, int w, int h, int radius) {
        int widthMinus1 = w - 1;
        int tableSize = 2 * radius + 1;
        // Replaces division with a lookup. A window sum of tableSize channel values is at most
        // 255*tableSize, which falls inside the table. For example, radius 2 gives tableSize 5,
        // and divide[1000] = 200.
        int divide[] = new int[256 * tableSize];

        for (int i = 0; i < 256 * tableSize; i++) {
            divide[i] = i / tableSize;
        }

        int inIndex = 0;

        for (int y = 0; y < h; y++) {
            // Output is transposed: pixel (x, y) lands at x*h + y. A second call with w and h
            // swapped therefore blurs the other axis.
            int outIndex = y;
            int ta = 0, tr = 0, tg = 0, tb = 0;

            for (int i = -radius; i <= radius; i++) {
                // Samples past either edge reuse the edge pixel.
                int rgbValue = rgb[inIndex + (i < 0 ? 0 : i > widthMinus1 ? widthMinus1 : i)];
                ta += (rgbValue >> 24) & 0xff;
                tr += (rgbValue >> 16) & 0xff;
                tg += (rgbValue >> 8) & 0xff;
                tb += rgbValue & 0xff;
            }

            for (int x = 0; x < w; x++) {
                tmp[outIndex] = divide[ta] << 24 | divide[tr] << 16
                        | divide[tg] << 8 | divide[tb];

                // Slides the window one step: adds the pixel entering at x+radius+1 and drops the
                // one leaving at x-radius, both clamped to the row.
                int i1 = x + radius + 1;
                if (i1 > widthMinus1)
                    i1 = widthMinus1;
                int i2 = x - radius;
                if (i2 < 0)
                    i2 = 0;
                int rgb1 = rgb[inIndex + i1];
                int rgb2 = rgb[inIndex + i2];

                ta += ((rgb1 >> 24) & 0xff) - ((rgb2 >> 24) & 0xff);
                // Masked differences are multiples of 65536, so the signed shift gives the exact
                // channel difference. Alpha is shifted before masking because masking with
                // 0xff000000 gives a negative int.
                tr += ((rgb1 & 0xff0000) - (rgb2 & 0xff0000)) >> 16;
                tg += ((rgb1 & 0xff00) - (rgb2 & 0xff00)) >> 8;
                tb += (rgb1 & 0xff) - (rgb2 & 0xff);
                outIndex += h;
            }

            inIndex += w;
        }
    }

    private static int clamp(int c) {
        if (c < 0)
            return 0;
        if (c > 255)
            return 255;
        return c;
    }

    /**
     * Build a table to implement a contrast curve.
     * 
     * @param contrast
     *            the amount of contrast
     * @param table
     *            a table to contain the curve
     */
    public static void buildCurveTable(float contrast, int table[]) {
        float a, b;

        // The lower half i*(1 + a + i*b) passes through 0 and 128, and the upper half mirrors it
        // up to 256, clamped to 255. Contrast 0 gives the identity; contrast 32 maps 64 to 41 and
        // 192 to 214. The table needs at least 256 entries.
        a = -(float) Math.sqrt(2) * contrast / 64;
        b = -a / 128;

        for (int i = 0; i <= 128; i++)
            table[i] = clamp((int) (i * (a + i * b + 1.0f) + 0.5f));

        for (int i = 129; i < 256; i++) {
            int n = i - 128;
            table[i] = clamp((int) (i - n * b * n - n * a));
        }
    }
}
