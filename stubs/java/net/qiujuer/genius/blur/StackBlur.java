// Stand-in for Genius-Android's StackBlur (not served by any registry): only the members this app calls, in plain Java.
package net.qiujuer.genius.blur;

import android.graphics.Bitmap;

/**
 * Blurs with two passes of a box filter across and two down, which comes close to a Gaussian.
 */
public class StackBlur {

    /**
     * @param canReuseInBitmap true to blur the given (mutable) bitmap in place, false to blur a
     *                         copy
     */
    public static Bitmap blurNatively(Bitmap original, int radius, boolean canReuseInBitmap) {
        Bitmap bitmap = canReuseInBitmap ? original : original.copy(Bitmap.Config.ARGB_8888, true);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int boxRadius = Math.max(1, radius / 2);
        int[] line = new int[Math.max(width, height)];
        for (int pass = 0; pass < 2; pass++) {
            for (int y = 0; y < height; y++) {
                boxBlur(pixels, y * width, 1, width, boxRadius, line);
            }
            for (int x = 0; x < width; x++) {
                boxBlur(pixels, x, width, height, boxRadius, line);
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Averages each of the count pixels at start, start + step, ... over radius neighbours on
     * either side, repeating the edge pixels past the ends.
     */
    private static void boxBlur(int[] pixels, int start, int step, int count, int radius, int[] line) {
        for (int i = 0; i < count; i++) {
            line[i] = pixels[start + i * step];
        }
        int window = 2 * radius + 1;
        int a = 0, r = 0, g = 0, b = 0;
        for (int i = -radius; i <= radius; i++) {
            int c = line[Math.min(count - 1, Math.max(0, i))];
            a += c >>> 24;
            r += (c >> 16) & 0xFF;
            g += (c >> 8) & 0xFF;
            b += c & 0xFF;
        }
        for (int i = 0; i < count; i++) {
            pixels[start + i * step] = (a / window) << 24 | (r / window) << 16 | (g / window) << 8 | b / window;
            int out = line[Math.max(0, i - radius)];
            int in = line[Math.min(count - 1, i + radius + 1)];
            a += (in >>> 24) - (out >>> 24);
            r += ((in >> 16) & 0xFF) - ((out >> 16) & 0xFF);
            g += ((in >> 8) & 0xFF) - ((out >> 8) & 0xFF);
            b += (in & 0xFF) - (out & 0xFF);
        }
    }
}
