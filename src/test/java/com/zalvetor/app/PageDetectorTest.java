/*
 * Checks PageDetector.detect on int pixel frames built in memory: frame() paints a quadrilateral
 * of PAGE on DESK. Each test passes that array with its width and height, then compares the
 * returned corner fractions or expects null. The first test expects the corners back in the order
 * they were drawn, each within 0.03. The second expects null for a frame with no desk, a page
 * touching the border, a small page, or a tiny frame.
 */
package com.zalvetor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** PageDetector on frames drawn here: a light quadrilateral page on a darker desk. */
public class PageDetectorTest {
    private static final int DESK = 0x303540, PAGE = 0xEEEEEE;

    /** Fills the quad given as x,y fractions (clockwise from top-left) on a width x height desk. */
    private static int[] frame(int width, int height, float... quad) {
        // Row-major layout: pixel (x, y) is at y * width + x, matching the width and height that
        // detect is given.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            boolean inside = true;
            for (int i = 0; i < 4; i++) {
                // (i + 1) % 4 wraps the fourth edge back to the first corner.
                float ax = quad[i * 2] * width, ay = quad[i * 2 + 1] * height, bx = quad[(i + 1) % 4 * 2] * width, by = quad[(i + 1) % 4 * 2 + 1] * height;
                // Cross product of edge a→b with a→pixel. With y pointing down, a clockwise quad
                // keeps inside points at zero or above, so a negative value on any edge marks the
                // pixel as desk.
                if ((bx - ax) * (y - ay) - (by - ay) * (x - ax) < 0) inside = false;
            }
            pixels[y * width + x] = inside ? PAGE : DESK;
        }
        return pixels;
    }

    @Test public void aTiltedPageIsFoundWithItsCornersInOrder() {
        float[] quad = {.22f, .12f, .80f, .18f, .74f, .90f, .16f, .84f};
        float[] corners = PageDetector.detect(frame(320, 240, quad), 320, 240);
        assertNotNull(corners);
        // At 320x240 a tolerance of 0.03 is about 9.6 px across and 7.2 px down.
        assertArrayEquals(quad, corners, .03f);
    }

    @Test public void noPageAnEdgeTouchingPageOrASmallRegionGiveNull() {
        // Identical corners make every cross product zero, so every pixel is PAGE and there is no
        // desk at all.
        assertNull(PageDetector.detect(frame(320, 240, .5f, .5f, .5f, .5f, .5f, .5f, .5f, .5f), 320, 240));
        // The top edge lies on y = 0, so the page touches the frame border.
        assertNull(PageDetector.detect(frame(320, 240, .30f, 0f, .95f, 0f, .95f, .80f, .30f, .80f), 320, 240));
        // The page covers 20% by 20%, which is 4% of the frame.
        assertNull(PageDetector.detect(frame(320, 240, .40f, .40f, .60f, .40f, .60f, .60f, .40f, .60f), 320, 240));
        // The proportions would pass in a large frame; only the 40x40 size differs.
        assertNull(PageDetector.detect(frame(40, 40, .2f, .2f, .8f, .2f, .8f, .8f, .2f, .8f), 40, 40));
    }
}
