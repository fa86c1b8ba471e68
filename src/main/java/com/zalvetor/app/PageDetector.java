/*
 * Finds a page-like shape in a packed RGB pixel buffer and returns its four corners, or null when
 * none is found. Corners come as x,y pairs normalized to 0..1, ordered top-left, top-right,
 * bottom-right, bottom-left. detect shrinks the image to a grid of at most 256 cells a side,
 * estimates the background from the image corners and marks differing cells. It keeps the largest
 * connected region and uses its diagonal extremes as coarse corners. refine fits a line to each
 * edge and intersects the lines; detect falls back to the coarse corners when that fails.
 */
package com.zalvetor.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class PageDetector {
    static float[] detect(int[] pixels, int width, int height) {
        if (pixels == null || width < 48 || height < 48 || pixels.length < width * height) return null;
        // Example: a 1000 by 600 image gives scale 4 and a grid of 250 by 150 cells.
        int scale = Math.max(1, (int) Math.ceil(Math.max(width, height) / 256.0));
        int columns = (width + scale - 1) / scale, rows = (height + scale - 1) / scale;
        if (columns * rows > 100_000) return null;
        float[] background = new float[3];
        int samples = 0;
        // Offsets 0, 3 and 6 on each axis give 9 samples per image corner, 36 in all, mirrored
        // inward from the right and bottom edges.
        for (int[] anchor : new int[][] {{0, 0}, {width - 1, 0}, {width - 1, height - 1}, {0, height - 1}}) {
            for (int y = 0; y < 8; y += 3) for (int x = 0; x < 8; x += 3) {
                int px = anchor[0] == 0 ? x : width - 1 - x;
                int py = anchor[1] == 0 ? y : height - 1 - y;
                int color = pixels[py * width + px];
                background[0] += color >> 16 & 255;
                background[1] += color >> 8 & 255;
                background[2] += color & 255;
                samples += 1;
            }
        }
        for (int channel = 0; channel < 3; channel += 1) background[channel] /= samples;
        float variance = 0f;
        for (int[] anchor : new int[][] {{0, 0}, {width - 1, 0}, {width - 1, height - 1}, {0, height - 1}}) {
            for (int y = 0; y < 8; y += 3) for (int x = 0; x < 8; x += 3) {
                int px = anchor[0] == 0 ? x : width - 1 - x;
                int py = anchor[1] == 0 ? y : height - 1 - y;
                int color = pixels[py * width + px];
                float r = (color >> 16 & 255) - background[0], g = (color >> 8 & 255) - background[1], b = (color & 255) - background[2];
                variance += r * r + g * g + b * b;
            }
        }
        // Example: an RMS spread of 10 gives 46, and a perfectly uniform background gives 28,
        // raised to 38. Comparing squared distances avoids a square root per cell.
        float tolerance = clamp((float) Math.sqrt(variance / samples) * 1.8f + 28f, 38f, 105f);
        boolean[] subject = new boolean[columns * rows];
        for (int y = 0; y < rows; y += 1) for (int x = 0; x < columns; x += 1) {
            // Each cell takes the top-left pixel of its block; the min calls keep the last,
            // partial block inside the image.
            int color = pixels[Math.min(height - 1, y * scale) * width + Math.min(width - 1, x * scale)];
            float r = (color >> 16 & 255) - background[0], g = (color >> 8 & 255) - background[1], b = (color & 255) - background[2];
            subject[y * columns + x] = r * r + g * g + b * b > tolerance * tolerance;
        }
        boolean[] visited = new boolean[subject.length];
        int[] queue = new int[subject.length];
        int[] largest = new int[0];
        // Breadth-first flood fill over 4-connected cells. The queue is reused from index 0 for
        // each region, so count is that region's size, and only the largest region is copied out.
        for (int start = 0; start < subject.length; start += 1) {
            if (!subject[start] || visited[start]) continue;
            int count = 0;
            queue[count++] = start;
            visited[start] = true;
            for (int cursor = 0; cursor < count; cursor += 1) {
                int index = queue[cursor], x = index % columns, y = index / columns;
                int[] next = {
                    x > 0 ? index - 1 : -1,
                    x + 1 < columns ? index + 1 : -1,
                    y > 0 ? index - columns : -1,
                    y + 1 < rows ? index + columns : -1,
                };
                for (int candidate : next) if (candidate >= 0 && subject[candidate] && !visited[candidate]) {
                    visited[candidate] = true;
                    queue[count++] = candidate;
                }
            }
            if (count > largest.length) largest = Arrays.copyOf(queue, count);
        }
        // For a 250 by 150 grid, the region must hold between 5,625 and 35,250 of the 37,500
        // cells.
        if (largest.length < subject.length * 0.15 || largest.length > subject.length * 0.94) return null;

        int[] cornerIndexes = new int[4];
        int topLeft = Integer.MAX_VALUE, topRight = Integer.MIN_VALUE, bottomLeft = Integer.MAX_VALUE, bottomRight = Integer.MIN_VALUE;
        // Top-left minimizes x+y, top-right maximizes x−y, bottom-right maximizes x+y and
        // bottom-left minimizes x−y. Strict comparisons keep the first cell in fill order on ties.
        for (int index : largest) {
            int x = index % columns, y = index / columns, sum = x + y, difference = x - y;
            if (sum < topLeft) { topLeft = sum; cornerIndexes[0] = index; }
            if (difference > topRight) { topRight = difference; cornerIndexes[1] = index; }
            if (sum > bottomRight) { bottomRight = sum; cornerIndexes[2] = index; }
            if (difference < bottomLeft) { bottomLeft = difference; cornerIndexes[3] = index; }
        }
        float[] corners = new float[8];
        for (int point = 0; point < 4; point += 1) {
            int index = cornerIndexes[point];
            corners[point * 2] = ((index % columns) + .5f) / columns;
            corners[point * 2 + 1] = ((index / columns) + .5f) / rows;
        }
        if (!valid(corners) || clipped(corners)) return null;
        float[] subpixel = refine(subject, columns, rows, largest, corners);
        return subpixel != null && valid(subpixel) && !clipped(subpixel) ? subpixel : corners;
    }

    /**
     * Returns null when an edge is too short, has too few supporting cells, or two lines are
     * nearly parallel or meet far from a coarse corner.
     */
    private static float[] refine(boolean[] subject, int columns, int rows, int[] region, float[] corners) {
        ArrayList<float[]> boundary = new ArrayList<>();
        for (int index : region) {
            int x = index % columns, y = index / columns;
            // A region cell is on the boundary when it lies on the grid border or has a
            // non-subject 4-neighbour. The border tests come first, so the neighbour lookups never
            // leave the array.
            if (x == 0 || y == 0 || x == columns - 1 || y == rows - 1
                || !subject[index - 1] || !subject[index + 1] || !subject[index - columns] || !subject[index + columns]) {
                boundary.add(new float[] {(x + .5f) / columns, (y + .5f) / rows});
            }
        }
        float[][] lines = new float[4][];
        for (int edge = 0; edge < 4; edge += 1) {
            int a = edge * 2, b = ((edge + 1) % 4) * 2;
            float dx = corners[b] - corners[a], dy = corners[b + 1] - corners[a + 1];
            float length = (float) Math.hypot(dx, dy);
            if (length < .15f) return null;
            ArrayList<float[]> pointsNearEdge = new ArrayList<>();
            for (float[] point : boundary) {
                float vx = point[0] - corners[a], vy = point[1] - corners[a + 1];
                float distance = Math.abs(vx * dy - vy * dx) / length;
                double along = (vx * dx + vy * dy) / (length * length);
                // Keeps points within 0.045 of edge i, which runs from corner i to corner i+1, and
                // between 8% and 92% along it, leaving out the corner areas where two edges mix.
                if (along > .08 && along < .92 && distance < .045) pointsNearEdge.add(point);
            }
            if (pointsNearEdge.size() < 12) return null;
            lines[edge] = line(pointsNearEdge);
        }
        float[] result = new float[8];
        for (int edge = 0; edge < 4; edge += 1) {
            // Corner i is where the edge ending there meets the edge starting there. The
            // determinant is the sine of the angle between the unit directions, so below 0.08,
            // about 4.6 degrees, the lines count as parallel.
            float[] first = lines[(edge + 3) % 4], second = lines[edge];
            float determinant = first[2] * second[3] - first[3] * second[2];
            if (Math.abs(determinant) < .08) return null;
            float offset = ((second[0] - first[0]) * second[3] - (second[1] - first[1]) * second[2]) / determinant;
            result[edge * 2] = first[0] + offset * first[2];
            result[edge * 2 + 1] = first[1] + offset * first[3];
            if (Math.hypot(result[edge * 2] - corners[edge * 2], result[edge * 2 + 1] - corners[edge * 2 + 1]) > .12) return null;
        }
        return result;
    }

    /**
     * Total least squares fit that returns the centroid and the unit direction of greatest spread.
     * For points on y = x, xx, yy and xy are equal, atan2 gives pi/2, and the direction is (0.707,
     * 0.707).
     */
    private static float[] line(List<float[]> points) {
        float centerX = 0f, centerY = 0f;
        for (float[] point : points) { centerX += point[0]; centerY += point[1]; }
        centerX /= points.size(); centerY /= points.size();
        float xx = 0f, yy = 0f, xy = 0f;
        for (float[] point : points) {
            float x = point[0] - centerX, y = point[1] - centerY;
            xx += x * x; yy += y * y; xy += x * y;
        }
        double angle = .5 * Math.atan2(2f * xy, xx - yy);
        return new float[] {centerX, centerY, (float) Math.cos(angle), (float) Math.sin(angle)};
    }

    /**
     * True when the shape is convex, with every turn of the same sign and no cross product under
     * 0.002, and its shoelace area is over 12% of the frame. The square (.2,.2), (.8,.2), (.8,.8),
     * (.2,.8) has area 0.36 and passes.
     */
    private static boolean valid(float[] corners) {
        float area = 0f;
        int previousSign = 0;
        for (int index = 0; index < 4; index += 1) {
            int a = index * 2, b = ((index + 1) % 4) * 2, c = ((index + 2) % 4) * 2;
            area += corners[a] * corners[b + 1] - corners[b] * corners[a + 1];
            float cross = (corners[b] - corners[a]) * (corners[c + 1] - corners[b + 1])
                - (corners[b + 1] - corners[a + 1]) * (corners[c] - corners[b]);
            if (Math.abs(cross) < .002f) return false;
            int sign = cross > 0f ? 1 : -1;
            if (previousSign != 0 && previousSign != sign) return false;
            previousSign = sign;
        }
        return Math.abs(area) / 2f > .12f;
    }

    /**
     * Any coordinate within 1.2% of the frame edge counts as touching the border.
     */
    private static boolean clipped(float[] corners) {
        for (float value : corners) if (value < .012f || value > .988f) return true;
        return false;
    }

    private static float clamp(float value, float min, float max) { return Math.max(min, Math.min(max, value)); }
}
