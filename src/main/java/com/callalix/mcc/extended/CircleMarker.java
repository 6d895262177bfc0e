/*
 * Draws a dent as a translucent filled disc with an opaque outline in the mark's colour, and
 * measures how far a touch lies from that disc. draw and distanceTo map the diagram-pixel point to
 * the screen with the same scale and offset and share centerY, so the area that can be touched
 * matches the drawn circle.
 */
package com.callalix.mcc.extended;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * A dent: a circle on a point, large or small.
 */
public class CircleMarker extends SymbolMarker {

    public boolean isLarge;
    /**
     * Where the circle sits on its point, as a fraction of its height from the top: 0.5 centres it.
     */
    public Float anchor = 0.5f;

    public CircleMarker(int startX, int startY, int markerType, int color, Float scaleFactor, boolean isLarge) {
        super(startX, startY, markerType, color, scaleFactor);
        this.isLarge = isLarge;
    }

    private float centerY(float scale, float dy) {
        // The centre moves by (0.5 - anchor) times the diameter: with radious 20 and anchor 0 it
        // moves 20 px down, so the circle's top touches the point. A null anchor falls back to
        // centred.
        return startY * scale + dy + (0.5f - (anchor == null ? 0.5f : anchor)) * 2 * radious;
    }

    @Override
    void draw(Canvas canvas, Paint paint, float scale, float dx, float dy) {
        float cx = startX * scale + dx;
        float cy = centerY(scale, dy);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(96, Color.red(color), Color.green(color), Color.blue(color)));
        canvas.drawCircle(cx, cy, radious, paint);
        paint.setStyle(Paint.Style.STROKE);
        // Example: radious 24 gives a 6 px outline for a large dent and max(2, 4.8) = 4.8 px for a
        // small one.
        paint.setStrokeWidth(isLarge ? Math.max(3, radious / 4f) : Math.max(2, radious / 5f));
        paint.setColor(color);
        canvas.drawCircle(cx, cy, radious, paint);
        if (isSelected)
            drawSelection(canvas, paint, cx, cy, radious);
    }

    @Override
    float distanceTo(float x, float y, float scale, float dx, float dy) {
        // Subtracting radious makes every point inside the circle come out at 0 once clamped, so a
        // touch anywhere on the disc counts as a hit.
        float d = (float) Math.hypot(x - (startX * scale + dx), y - centerY(scale, dy)) - radious;
        return Math.max(0, d);
    }
}
