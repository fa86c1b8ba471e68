/*
 * Draws small outline icons chosen by a name string. The constructor sets up one shared stroke
 * paint in the given color and hides the view from accessibility. onDraw fits a square 24-unit
 * grid into the middle of the view, then the switch draws that name's shapes through the line, box
 * and poly helpers. A name with no matching case draws nothing.
 */
package com.zalvetor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

final class AppIcon extends View {
    private final String name;
    /**
     * One paint is shared by every helper; the stroke style makes every shape an outline, and the
     * rounded caps and joins soften line ends and corners.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by poly for each polyline; poly resets it before every use.
     */
    private final Path path = new Path();

    AppIcon(Context context, String name, int color) {
        super(context);
        this.name = name;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // This width is in grid units because the canvas is scaled before drawing: in a 48-pixel
        // view the scale is 2, so strokes come out about 4.2 pixels wide.
        paint.setStrokeWidth(2.1f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Screen readers skip this view.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    private void line(Canvas canvas, float x1, float y1, float x2, float y2) {
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    private void box(Canvas canvas, float x, float y, float right, float bottom, float radius) {
        // A new RectF is allocated on each call; the same radius is used on both axes.
        canvas.drawRoundRect(new RectF(x, y, right, bottom), radius, radius, paint);
    }

    // Draws an open polyline through the given x/y pairs.
    private void poly(Canvas canvas, float... values) {
        // The values must be x/y pairs, at least one pair and an even count; an odd count makes
        // values[i + 1] run past the end. Resetting drops the previous icon's segments.
        path.reset();
        path.moveTo(values[0], values[1]);
        for (int i = 2; i < values.length; i += 2) path.lineTo(values[i], values[i + 1]);
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The save count taken here is restored at the end so the translate and scale never leak
        // into later drawing on the same canvas.
        int save = canvas.save();
        // Icons are drawn on a centered 24x24 unit grid.
        float side = Math.min(getWidth(), getHeight());
        // A 100x60 view gives side 60, a shift of (20, 0) and a scale of 2.5, so the 24-unit grid
        // fills a centered 60x60 square.
        canvas.translate((getWidth() - side) / 2f, (getHeight() - side) / 2f);
        canvas.scale(side / 24f, side / 24f);
        // A null name throws here; any unmatched name falls through and draws nothing.
        switch (name) {
            case "workspace":
            case "apps":
                // Four 7-unit squares with a 3-unit gap: x = 0 spans 3 to 10 and x = 1 spans 13 to
                // 20, and the same for y.
                for (int x = 0; x < 2; x++) for (int y = 0; y < 2; y++) box(canvas, 3 + x * 10, 3 + y * 10, 10 + x * 10, 10 + y * 10, 1f);
                break;
            case "home":
                poly(canvas, 3, 11, 12, 3, 21, 11); poly(canvas, 5.5f, 10, 5.5f, 21, 18.5f, 21, 18.5f, 10);
                poly(canvas, 10, 21, 10, 15, 14, 15, 14, 21);
                break;
            case "scan":
                poly(canvas, 3, 9, 3, 4, 8, 4); poly(canvas, 16, 4, 21, 4, 21, 9); poly(canvas, 3, 15, 3, 20, 8, 20); poly(canvas, 16, 20, 21, 20, 21, 15);
                box(canvas, 7, 7, 17, 17, 1); line(canvas, 9, 11, 15, 11); line(canvas, 9, 14, 15, 14);
                break;
            case "search":
                // The handle starts at 15.5, just outside the circle, whose edge on that diagonal
                // is at about 10.5 + 4.6 = 15.1.
                canvas.drawCircle(10.5f, 10.5f, 6.5f, paint); line(canvas, 15.5f, 15.5f, 21, 21);
                break;
            case "documents":
                poly(canvas, 6, 2.5f, 15, 2.5f, 20, 7.5f, 20, 21, 6, 21, 6, 2.5f); poly(canvas, 15, 2.5f, 15, 7.5f, 20, 7.5f); line(canvas, 9, 12, 17, 12); line(canvas, 9, 16, 17, 16);
                break;
            case "tasks":
                box(canvas, 4, 4, 20, 21, 2); line(canvas, 8, 4, 8, 2.5f); line(canvas, 16, 4, 16, 2.5f); poly(canvas, 8, 13, 11, 16, 17, 10);
                break;
            case "upload":
                poly(canvas, 4, 16, 4, 21, 20, 21, 20, 16); poly(canvas, 12, 16, 12, 3, 7.5f, 7.5f); poly(canvas, 12, 3, 16.5f, 7.5f);
                break;
            case "update":
                // The arc starts at 45 degrees and sweeps 285 degrees clockwise, which leaves a
                // 75-degree gap that the arrowhead marks.
                canvas.drawArc(new RectF(4, 4, 20, 20), 45, 285, false, paint); poly(canvas, 18, 4, 20.5f, 9, 15.5f, 8.5f);
                break;
            case "notifications":
                poly(canvas, 5, 18, 7, 16, 7, 10, 7.5f, 7, 9.5f, 5, 12, 4, 14.5f, 5, 16.5f, 7, 17, 10, 17, 16, 19, 18, 5, 18);
                // The sweep runs clockwise from 0 to 180 degrees, which on a y-down canvas is the
                // lower half of the oval, drawn below the bell body.
                canvas.drawArc(new RectF(10, 19, 14, 22), 0, 180, false, paint);
                break;
            case "assistant":
                poly(canvas, 12, 2, 14, 9, 21, 12, 14, 14, 12, 21, 10, 14, 3, 12, 10, 9, 12, 2); line(canvas, 19, 2, 19, 5); line(canvas, 17.5f, 3.5f, 20.5f, 3.5f);
                break;
            case "email":
                box(canvas, 3, 5, 21, 19, 2); poly(canvas, 3, 7, 12, 13, 21, 7);
                break;
            case "menu":
                line(canvas, 4, 6, 20, 6); line(canvas, 4, 12, 20, 12); line(canvas, 4, 18, 20, 18);
                break;
            case "certificates":
                box(canvas, 4, 3, 20, 21, 2); canvas.drawCircle(12, 10, 3, paint); poly(canvas, 10.5f, 13, 9, 18, 12, 16.5f, 15, 18, 13.5f, 13);
                break;
            case "signout":
                poly(canvas, 11, 4, 5, 4, 5, 20, 11, 20); line(canvas, 9, 12, 21, 12); poly(canvas, 17, 8, 21, 12, 17, 16);
                break;
        }
        canvas.restoreToCount(save);
    }
}
