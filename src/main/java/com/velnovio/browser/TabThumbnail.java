/*
 * Captures a WebView's current drawing into a small bitmap for the tab switcher. capture reads the
 * view's size and asks fitSize for output dimensions within 360 by 240. It then draws the view
 * through a scaled Canvas, returning null whenever there is nothing usable to draw or the drawing
 * throws.
 */
package com.velnovio.browser;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.webkit.WebView;

/**
 * Thumbnails for the tab switcher.
 *
 * A bitmap of a WebView's drawn page, scaled to fit within
 * {@link #MAX_WIDTH} x {@link #MAX_HEIGHT} and stored as RGB_565.
 */
public final class TabThumbnail {

    private TabThumbnail() {
    }

    public static final int MAX_WIDTH = 360;
    public static final int MAX_HEIGHT = 240;

    /** Scale (sw x sh) to fit inside (maxW x maxH), preserving aspect ratio. Never upscales. */
    public static int[] fitSize(int sw, int sh, int maxW, int maxH) {
        if (sw <= 0 || sh <= 0 || maxW <= 0 || maxH <= 0) {
            return new int[]{0, 0};
        }
        // For example, a 1080x1920 view gives scales 0.333 and 0.125, so 0.125 wins and the result
        // is 135x240. A 200x100 view keeps its size because the scale is capped at 1.
        double scale = Math.min(1.0,
                Math.min((double) maxW / sw, (double) maxH / sh));
        // Rounding can reach zero on extreme aspect ratios, so each side is kept at least 1 pixel.
        int w = Math.max(1, (int) Math.round(sw * scale));
        int h = Math.max(1, (int) Math.round(sh * scale));
        return new int[]{w, h};
    }

    /** Capture {@link WebView} into a bounded thumbnail, or null if unusable. */
    public static Bitmap capture(WebView view) {
        if (view == null) {
            return null;
        }
        int sw = view.getWidth();
        int sh = view.getHeight();
        int[] size = fitSize(sw, sh, MAX_WIDTH, MAX_HEIGHT);
        // A view not yet laid out reports zero width or height, which fitSize turns into 0x0, so
        // this returns null.
        if (size[0] <= 0 || size[1] <= 0) {
            return null;
        }
        try {
            Bitmap bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            // One factor taken from the width is used for both axes, matching the
            // aspect-preserving scale fitSize chose.
            float scale = (float) size[0] / sw;
            canvas.scale(scale, scale);
            view.draw(canvas);
            return bitmap;
        } catch (Exception ignored) {
            // Capture failed - no thumbnail.
            return null;
        }
    }
}
