package com.callalix.mcc.extended;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * A scratch (types 3 and 4) is a line from start to end. The other types that are not dents
 * (6 crack, 7 stain) are point symbols at start, and their end is not used.
 */
public class LineMarker extends SymbolMarker {

    public int endX;
    public int endY;
    /**
     * The end that follows the finger while the line is drawn: 0 none, 1 start, 2 end.
     */
    public int selectedPoint;

    public LineMarker(int startX, int startY, int endX, int endY, int markerType, int color, Float scaleFactor) {
        super(startX, startY, markerType, color, scaleFactor);
        this.endX = endX;
        this.endY = endY;
    }

    public static boolean isLineType(int markerType) {
        return markerType == 3 || markerType == 4;
    }

    @Override
    void draw(Canvas canvas, Paint paint, float scale, float dx, float dy) {
        float x1 = startX * scale + dx;
        float y1 = startY * scale + dy;
        paint.setColor(color);
        if (isLineType(markerType)) {
            float x2 = endX * scale + dx;
            float y2 = endY * scale + dy;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(radious);
            canvas.drawLine(x1, y1, x2, y2, paint);
            if (isSelected) {
                drawSelection(canvas, paint, x1, y1, radious * 2);
                drawSelection(canvas, paint, x2, y2, radious * 2);
            }
            return;
        }
        float r = radious;
        if (markerType == 7) {
            // stain: a soft blot
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(140, Color.red(color), Color.green(color), Color.blue(color)));
            canvas.drawCircle(x1, y1, r, paint);
            canvas.drawCircle(x1 + r * 0.6f, y1 - r * 0.4f, r * 0.5f, paint);
            canvas.drawCircle(x1 - r * 0.5f, y1 + r * 0.5f, r * 0.4f, paint);
        } else {
            // crack (and any other point type): a zigzag across the point
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(2, r / 4));
            float[] pts = {x1 - r, y1 - r, x1 - r / 3, y1 + r / 3, x1 - r / 3, y1 + r / 3, x1 + r / 3, y1 - r / 3,
                    x1 + r / 3, y1 - r / 3, x1 + r, y1 + r};
            canvas.drawLines(pts, paint);
        }
        if (isSelected)
            drawSelection(canvas, paint, x1, y1, r);
    }

    @Override
    float distanceTo(float x, float y, float scale, float dx, float dy) {
        float x1 = startX * scale + dx;
        float y1 = startY * scale + dy;
        if (!isLineType(markerType))
            return Math.max(0, (float) Math.hypot(x - x1, y - y1) - radious);
        float x2 = endX * scale + dx;
        float y2 = endY * scale + dy;
        float lx = x2 - x1;
        float ly = y2 - y1;
        float len2 = lx * lx + ly * ly;
        float t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - x1) * lx + (y - y1) * ly) / len2));
        float d = (float) Math.hypot(x - (x1 + t * lx), y - (y1 + t * ly)) - radious / 2f;
        return Math.max(0, d);
    }
}
