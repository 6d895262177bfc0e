package com.callalix.mcc.extended;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

/**
 * A signature pad: the finger draws black strokes on white. The signature comes out as a bitmap,
 * a Base64 PNG or a JPEG file.
 */
public class CaptureSignatureView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private float lastX, lastY;
    private boolean empty = true;

    public CaptureSignatureView(Context context) {
        this(context, null);
    }

    public CaptureSignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0)
            return;
        Bitmap old = bitmap;
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmapCanvas = new Canvas(bitmap);
        // A resize keeps what was already signed.
        if (old != null)
            bitmapCanvas.drawBitmap(old, 0, 0, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null)
            canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || bitmapCanvas == null)
            return false;
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a surrounding scroll view from taking the stroke.
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                path.reset();
                path.moveTo(x, y);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++)
                    lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                // A tap leaves a dot.
                if (x == lastX && y == lastY)
                    x += 0.5f;
                lineTo(x, y);
                bitmapCanvas.drawPath(path, paint);
                path.reset();
                empty = false;
                performClick();
                break;
            case MotionEvent.ACTION_CANCEL:
                path.reset();
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    private void lineTo(float x, float y) {
        path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
        lastX = x;
        lastY = y;
    }

    public void ClearCanvas() {
        path.reset();
        if (bitmap != null)
            bitmap.eraseColor(Color.WHITE);
        empty = true;
        invalidate();
    }

    public boolean isEpmty() {
        return empty;
    }

    /**
     * A copy of the signature; null before the view has a size.
     */
    public Bitmap getBitmap() {
        return bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /**
     * The signature as Base64 PNG (no line breaks); null when nothing was signed.
     */
    public String getBase64String() {
        Bitmap signature = getBitmap();
        if (empty || signature == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        signature.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Writes the signature as a JPEG into the app's pictures folder and returns the file's
     * path; empty when nothing was signed or the file could not be written.
     */
    public String saveBitmapOnDisk() {
        Bitmap signature = getBitmap();
        if (empty || signature == null)
            return "";
        File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null)
            dir = getContext().getFilesDir();
        File file = new File(dir, "signature_" + UUID.randomUUID() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            signature.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
