package com.tordevo.kookmetaanbiedingen.ui;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Blurs an image with a box blur of the given radius in pixels, first along the rows and then
 * along the columns.
 */
public class BlurTransformation implements Transformation {

    private final int radius;

    public BlurTransformation(int radius) {
        this.radius = radius;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();

        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);

        blurLines(pixels, buffer, height, width, 1, width);
        blurLines(buffer, pixels, width, height, width, 1);

        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        source.recycle();
        return blurred;
    }

    /**
     * Sets each pixel to the mean of the radius pixels on either side of it in its line, with a
     * running sum per channel. Beyond the ends the border pixel repeats. step is the index distance
     * between neighbours in a line, lineStep the distance between the starts of two lines.
     */
    private void blurLines(int[] in, int[] out, int lines, int length, int step, int lineStep) {
        int window = 2 * radius + 1;

        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;

            for (int i = -radius; i <= radius; i++) {
                int pixel = in[start + clamp(i, length) * step];
                a += pixel >>> 24;
                r += (pixel >> 16) & 0xFF;
                g += (pixel >> 8) & 0xFF;
                b += pixel & 0xFF;
            }

            for (int i = 0; i < length; i++) {
                out[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);

                int added = in[start + clamp(i + radius + 1, length) * step];
                int removed = in[start + clamp(i - radius, length) * step];
                a += (added >>> 24) - (removed >>> 24);
                r += ((added >> 16) & 0xFF) - ((removed >> 16) & 0xFF);
                g += ((added >> 8) & 0xFF) - ((removed >> 8) & 0xFF);
                b += (added & 0xFF) - (removed & 0xFF);
            }
        }
    }

    private static int clamp(int index, int length) {
        return Math.max(0, Math.min(index, length - 1));
    }

    @Override
    public String key() {
        return "blur(" + radius + ")";
    }
}
