/*
 * Holds the damage marks drawn over a vehicle diagram and turns touches into new, selected or
 * dragged marks. scale, offsetX and offsetY fit the diagram into the view with its aspect ratio
 * kept and centre it. onDraw and onTouchEvent both use them, so marks stay in diagram pixels while
 * drawing and hit testing happen in screen pixels. pendingType, set by addSymbolOntouch, decides
 * what a touch on bare diagram creates. drawingLine holds a scratch while a finger drags its end.
 */
package com.callalix.mcc.extended;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.callalix.mcc.Interfaces.SymbolStateListener;

import java.util.ArrayList;

/**
 * A vehicle diagram with damage marks. The diagram bitmap is fitted into the view and the marks
 * are kept in its pixels (without a bitmap, the view's own pixels). After addSymbolOntouch(type)
 * a touch places a mark of that type (a scratch is drawn by dragging); touching a mark selects
 * it instead. The listener hears of marks the user adds, selects and removes.
 */
public class MarkerView extends View {

    /**
     * Kept in drawing order: later marks are drawn on top and are hit-tested first.
     */
    protected final ArrayList<SymbolMarker> markers = new ArrayList<SymbolMarker>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Read once and used to turn dp sizes and the 8 dp touch slop into px.
     */
    private final float density;
    private Bitmap diagram;
    /**
     * Type for the next touch on bare diagram; 0 means a touch only selects a mark or clears the
     * selection.
     */
    private int pendingType;
    /**
     * The scratch being dragged; it is non-null only from the ACTION_DOWN that started it until
     * ACTION_UP or ACTION_CANCEL.
     */
    private LineMarker drawingLine;
    private SymbolStateListener symbolStateListener;

    public MarkerView(Context context) {
        this(context, null);
    }

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
    }

    public void setSymbolStateListener(SymbolStateListener listener) {
        symbolStateListener = listener;
    }

    /**
     * Shows this diagram instead of the view's background.
     */
    public void updateBackgroundBitmap(Bitmap bitmap) {
        diagram = bitmap;
        setBackground(null);
        invalidate();
    }

    /**
     * The next touches on the diagram add marks of this type.
     */
    public void addSymbolOntouch(int markerType) {
        pendingType = markerType;
    }

    /**
     * Shows marks again (e.g. after the screen was recreated); a mark with the same id is replaced.
     */
    public void addSymbols(ArrayList<SymbolMarker> symbols) {
        for (SymbolMarker marker : symbols) {
            // Null entries are skipped; putMarker gives a restored mark with no size the current
            // size for its type.
            if (marker != null)
                putMarker(marker);
        }
        invalidate();
    }

    /**
     * Adds a mark from the server (position in diagram pixels); the listener is not told.
     */
    public void addmark(int startX, int startY, int endX, int endY, int markerType, String id, boolean isEditable) {
        // createMarker stores the current scale() as scaleFactor and the type's size; the
        // generated UUID is then overwritten by the server id.
        SymbolMarker marker = createMarker(startX, startY, endX, endY, markerType);
        marker.id = id;
        marker.isEditable = isEditable;
        putMarker(marker);
        invalidate();
    }

    public SymbolMarker getSelectedMarker() {
        for (SymbolMarker marker : markers) {
            if (marker.isSelected)
                return marker;
        }
        return null;
    }

    public void removeSelectedMarker() {
        SymbolMarker marker = getSelectedMarker();
        // Only editable marks can be removed; with no selection or a fixed mark nothing happens
        // and the listener is not called.
        if (marker == null || !marker.isEditable)
            return;
        markers.remove(marker);
        invalidate();
        if (symbolStateListener != null)
            symbolStateListener.onRemoved(marker);
    }

    /**
     * A mark coordinate as the server keeps it: diagram pixels, inside the diagram.
     */
    public int getScaledX(int x) {
        // Clamps into [0, width] of the diagram, or of the view when there is no diagram, and
        // returns the value unchanged while that size is 0. Example: with an 800 px wide diagram,
        // -5 becomes 0 and 900 becomes 800.
        return clamp(x, diagram != null ? diagram.getWidth() : getWidth());
    }

    public int getScaledY(int y) {
        return clamp(y, diagram != null ? diagram.getHeight() : getHeight());
    }

    private static int clamp(int value, int size) {
        return size <= 0 ? value : Math.max(0, Math.min(value, size));
    }

    private float scale() {
        // Without a diagram or before layout, diagram and screen pixels coincide, which also
        // avoids dividing by zero.
        if (diagram == null || getWidth() == 0 || getHeight() == 0)
            return 1f;
        // The smaller ratio fits the whole diagram inside the view. Example: a 1080x900 view and
        // an 800x600 diagram give min(1.35, 1.5) = 1.35.
        return Math.min((float) getWidth() / diagram.getWidth(), (float) getHeight() / diagram.getHeight());
    }

    private float offsetX() {
        return diagram == null ? 0 : (getWidth() - diagram.getWidth() * scale()) / 2;
    }

    /**
     * Splits the leftover space equally on both sides: with the numbers above, offsetY = (900 -
     * 600 * 1.35) / 2 = 45 and offsetX = 0.
     */
    private float offsetY() {
        return diagram == null ? 0 : (getHeight() - diagram.getHeight() * scale()) / 2;
    }

    private SymbolMarker createMarker(int startX, int startY, int endX, int endY, int markerType) {
        SymbolMarker marker;
        // Types 1 and 2 are dents, 2 being the large one; every other type becomes a LineMarker,
        // which draws 3 and 4 as scratches and the rest as point symbols.
        if (markerType == 1 || markerType == 2)
            marker = new CircleMarker(startX, startY, markerType, colorOf(markerType), scale(), markerType == 2);
        else
            marker = new LineMarker(startX, startY, endX, endY, markerType, colorOf(markerType), scale());
        // radious is in screen px and does not change when the diagram is later shown at another
        // scale.
        marker.radious = sizeOf(markerType);
        return marker;
    }

    private void putMarker(SymbolMarker marker) {
        if (marker.radious <= 0)
            marker.radious = sizeOf(marker.markerType);
        // Matches by id; a stored mark with a null id never matches, so the new mark is appended
        // after it.
        for (int i = 0; i < markers.size(); i++) {
            if (markers.get(i).id != null && markers.get(i).id.equals(marker.id)) {
                markers.set(i, marker);
                return;
            }
        }
        markers.add(marker);
    }

    private static int colorOf(int markerType) {
        switch (markerType) {
            case 1:
            case 2:
                return Color.RED;
            case 3:
            case 4:
                return Color.BLUE;
            case 6:
                return 0xFFFF8C00;
            case 7:
                return 0xFF8B4513;
            default:
                return Color.MAGENTA;
        }
    }

    /**
     * On-screen size in px: dent radius, scratch width, or point symbol radius.
     */
    private int sizeOf(int markerType) {
        int dp;
        switch (markerType) {
            case 1:
                dp = 7;
                break;
            case 2:
                dp = 12;
                break;
            case 3:
                dp = 3;
                break;
            case 4:
                dp = 6;
                break;
            default:
                dp = 10;
        }
        // Example: a large dent (12 dp) on a density 2.0 screen gets radious 24 px.
        return Math.round(dp * density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float s = scale();
        float dx = offsetX();
        float dy = offsetY();
        // The diagram is stretched into the rectangle given by the scale and offsets, then marks
        // are drawn over it in list order.
        if (diagram != null)
            canvas.drawBitmap(diagram, null, new RectF(dx, dy, dx + diagram.getWidth() * s, dy + diagram.getHeight() * s), bitmapPaint);
        for (SymbolMarker marker : markers)
            marker.draw(canvas, paint, s, dx, dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        float s = scale();
        float dx = offsetX();
        float dy = offsetY();
        // The touch is converted back to diagram pixels. Example with scale 1.35 and offsetY 45: a
        // touch at y = 180 gives round(135 / 1.35) = 100.
        int x = Math.round((event.getX() - dx) / s);
        int y = Math.round((event.getY() - dy) / s);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                // selectMarkerAt runs first on every down and also clears the selection when
                // nothing is hit. A mark is created only if no mark was hit, a type is pending,
                // and clamping leaves the point unchanged, meaning it lies inside the diagram.
                if (!selectMarkerAt(event.getX(), event.getY(), s, dx, dy) && pendingType != 0
                        && getScaledX(x) == x && getScaledY(y) == y) {
                    SymbolMarker marker = createMarker(x, y, x, y, pendingType);
                    // A scratch starts with both ends at the touch point. It goes into markers so
                    // it is drawn while dragged, but the listener hears of it only on ACTION_UP.
                    if (LineMarker.isLineType(pendingType)) {
                        drawingLine = (LineMarker) marker;
                        drawingLine.selectedPoint = 2;
                        markers.add(marker);
                    } else {
                        addNewMarker(marker);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag that is not drawing a scratch is consumed without a redraw.
                if (drawingLine == null)
                    return true;
                // The end is clamped so a scratch stays inside the diagram even when the finger
                // leaves it.
                drawingLine.endX = getScaledX(x);
                drawingLine.endY = getScaledY(y);
                break;
            case MotionEvent.ACTION_UP:
                if (drawingLine != null) {
                    LineMarker line = drawingLine;
                    drawingLine = null;
                    line.selectedPoint = 0;
                    // The line is taken out and, if long enough, re-added through addNewMarker, so
                    // it ends up last, selected and reported. Example: a small scratch with
                    // radious 6 px needs a drag of at least 12 screen px.
                    markers.remove(line);
                    // A tap without a drag draws no scratch.
                    if (Math.hypot(line.endX - line.startX, line.endY - line.startY) * s >= line.radious * 2)
                        addNewMarker(line);
                }
                // performClick lets click listeners and accessibility services see the touch as a
                // click.
                performClick();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag leaves no scratch and nothing is reported.
                if (drawingLine != null)
                    markers.remove(drawingLine);
                drawingLine = null;
                break;
            default:
                // Other actions, such as extra pointers, are consumed without a redraw.
                return true;
        }
        invalidate();
        return true;
    }

    private void addNewMarker(SymbolMarker marker) {
        // Only one mark is selected at a time; the new mark takes the selection.
        for (SymbolMarker m : markers)
            m.isSelected = false;
        marker.isSelected = true;
        markers.add(marker);
        if (symbolStateListener != null)
            symbolStateListener.onSymbolAdded(marker);
    }

    /**
     * Selects the topmost mark under the touch, which ends placing marks; a touch beside every
     * mark clears the selection and returns false.
     */
    private boolean selectMarkerAt(float x, float y, float s, float dx, float dy) {
        SymbolMarker hit = null;
        // Walks from the end so the mark drawn on top wins, and stops at the first mark within 8
        // dp of the touch.
        for (int i = markers.size() - 1; i >= 0 && hit == null; i--) {
            if (markers.get(i).distanceTo(x, y, s, dx, dy) <= 8 * density)
                hit = markers.get(i);
        }
        // Every mark but the hit one is unselected; with no hit, all marks end up unselected.
        for (SymbolMarker m : markers)
            m.isSelected = m == hit;
        if (hit != null) {
            // After a selection, a touch on bare diagram adds nothing until addSymbolOntouch is
            // called again.
            pendingType = 0;
            if (symbolStateListener != null)
                symbolStateListener.onSymbolSelected(hit);
        }
        return hit != null;
    }
}
