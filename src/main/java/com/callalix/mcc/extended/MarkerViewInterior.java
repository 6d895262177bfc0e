package com.callalix.mcc.extended;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The interior diagram; marks from the server are shown fixed (they cannot be removed here).
 */
public class MarkerViewInterior extends MarkerView {

    public MarkerViewInterior(Context context) {
        super(context);
    }

    public MarkerViewInterior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addmark(int startX, int startY, int endX, int endY, int markerType, String id) {
        addmark(startX, startY, endX, endY, markerType, id, false);
    }
}
