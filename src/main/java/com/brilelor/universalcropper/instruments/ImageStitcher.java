package com.brilelor.universalcropper.instruments;

import android.graphics.Bitmap;

import java.util.Arrays;
import java.util.List;

/**
 * Joins the parts of a scrolling screenshot, all of one width, top to bottom. The top rows of a
 * part that repeat the bottom rows of what came before are kept once.
 */
public class ImageStitcher {

    public static Bitmap stitch(List<Bitmap> parts) {
        int width = parts.get(0).getWidth();
        int[] pixels = new int[0];
        int height = 0;
        for (Bitmap part : parts) {
            int partHeight = part.getHeight();
            int[] next = new int[width * partHeight];
            part.getPixels(next, 0, width, 0, 0, width, partHeight);
            int overlap = largestOverlap(pixels, height, next, partHeight, width);
            int[] joined = Arrays.copyOf(pixels, (height + partHeight - overlap) * width);
            System.arraycopy(next, overlap * width, joined, height * width, (partHeight - overlap) * width);
            pixels = joined;
            height += partHeight - overlap;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * The largest k such that the first k rows of next equal the last k rows of pixels.
     */
    private static int largestOverlap(int[] pixels, int height, int[] next, int nextHeight, int width) {
        for (int k = Math.min(height, nextHeight); k > 0; k--) {
            int start = (height - k) * width;
            int i = 0;
            while (i < k * width && pixels[start + i] == next[i])
                i++;
            if (i == k * width)
                return k;
        }
        return 0;
    }
}
