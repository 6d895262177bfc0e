package com.callalix.mcc.extended;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.UUID;

/**
 * A damage mark on a vehicle diagram. Positions are in the diagram's own pixels, the space of
 * the server's mark vectors; MarkerView maps them to the screen. The public fields are the JSON
 * keys marks are saved and restored with.
 */
public abstract class SymbolMarker {

    static final int SELECTION_COLOR = 0xFF2196F3;

    public int markerType;
    public int startX;
    public int startY;
    public int color;
    /**
     * The diagram's display scale (screen px per diagram px) when the mark was made.
     */
    public Float scaleFactor;
    /**
     * Size of the symbol on screen in px: radius of a point symbol, width of a line.
     */
    public int radious;
    public boolean isEditable = true;
    public boolean isSelected;
    public String id;

    SymbolMarker(int startX, int startY, int markerType, int color, Float scaleFactor) {
        this.startX = startX;
        this.startY = startY;
        this.markerType = markerType;
        this.color = color;
        this.scaleFactor = scaleFactor;
        this.id = UUID.randomUUID().toString();
    }

    public String getId() {
        return id;
    }

    public boolean isEditable() {
        return isEditable;
    }

    /**
     * Draws the mark for a diagram shown at the given scale and offset.
     */
    abstract void draw(Canvas canvas, Paint paint, float scale, float dx, float dy);

    /**
     * Distance in screen px from a touch point to the drawn symbol (0 inside it).
     */
    abstract float distanceTo(float x, float y, float scale, float dx, float dy);

    static void drawSelection(Canvas canvas, Paint paint, float cx, float cy, float r) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(2, r / 4));
        paint.setColor(SELECTION_COLOR);
        canvas.drawCircle(cx, cy, r * 1.5f, paint);
    }
}
