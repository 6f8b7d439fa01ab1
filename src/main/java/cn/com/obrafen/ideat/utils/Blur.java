/*
 * Draws a view into a bitmap and softens it with a separable box blur. One pass averages along
 * rows and a second along columns, each run separately on all four 8-bit ARGB channels. The passes
 * swap between two arrays, so the result ends in the original array before going back into the
 * bitmap.
 */
package cn.com.obrafen.ideat.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class Blur {

    /**
     * The view's current drawing, blurred by a box of the given radius in both directions.
     */
    public static Bitmap blurView(Context context, View view, int radius) {
        // A view not yet laid out has zero size, and Bitmap.createBitmap rejects a zero side, so
        // each side is at least one pixel.
        int width = Math.max(view.getWidth(), 1);
        int height = Math.max(view.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] passed = new int[pixels.length];
        boxBlur(pixels, passed, width, height, 1, width, radius);
        // Columns are treated as lines here: length is the height, neighbouring pixels are width
        // apart, and columns start one apart.
        boxBlur(passed, pixels, height, width, width, 1, radius);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Averages each pixel with its neighbours along one direction: a line holds length pixels
     * step apart, and lines start lineStep apart.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int step, int lineStep, int radius) {
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int channel = 0; channel < 32; channel += 8) {
                int sum = 0;
                int count = 0;
                // This primes the window with pixels 0 to radius-1, and the first step below adds
                // pixel radius. With radius 2 and length 5, pixel 0 averages 3 values, pixel 2
                // averages 5 and pixel 4 averages 3.
                for (int i = 0; i < Math.min(radius, length); i++) {
                    sum += (in[start + i * step] >>> channel) & 0xff;
                    count++;
                }
                for (int i = 0; i < length; i++) {
                    int entering = i + radius;
                    int leaving = i - radius - 1;
                    if (entering < length) {
                        sum += (in[start + entering * step] >>> channel) & 0xff;
                        count++;
                    }
                    if (leaving >= 0) {
                        sum -= (in[start + leaving * step] >>> channel) & 0xff;
                        count--;
                    }
                    int index = start + i * step;
                    if (channel == 0) {
                        // Channel 0, the lowest byte, comes first, so the old value is cleared
                        // once before each byte is ORed in.
                        out[index] = 0;
                    }
                    out[index] |= (sum / count) << channel;
                }
            }
        }
    }
}
