package com.callalix.mcc.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Util {

    private static final long MINUTE = 60 * 1000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

    public static void LogD(String tag, String message) {
        Log.d(tag, "" + message);
    }

    public static void LogE(String tag, String message) {
        Log.e(tag, "" + message);
    }

    /**
     * Upper-case ISO 3166 code of the SIM, else of the network, else of the device locale.
     */
    public static String countryISO(Context context) {
        String iso = null;
        TelephonyManager tm = context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            iso = tm.getSimCountryIso();
            if (TextUtils.isEmpty(iso)) {
                iso = tm.getNetworkCountryIso();
            }
        }
        if (TextUtils.isEmpty(iso)) {
            iso = Locale.getDefault().getCountry();
        }
        return iso == null ? "" : iso.toUpperCase(Locale.US);
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void hideKeyboard(Context context) {
        if (!(context instanceof Activity)) {
            return;
        }
        View view = ((Activity) context).getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * A server date (UTC "yyyy-MM-dd'T'HH:mm:ss", anything after the seconds ignored) shown in local
     * time, or a plain "yyyy-MM-dd" date, in the given pattern. Unreadable text comes back as it is.
     */
    public static String getDatetime(String date, String format) {
        if (date == null || date.isEmpty()) {
            return "";
        }
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            in.setTimeZone(TimeZone.getTimeZone("UTC"));
            return getStringFromDate(in.parse(date), format);
        } catch (ParseException e) {
            try {
                return getStringFromDate(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date), format);
            } catch (ParseException ex) {
                return date;
            }
        }
    }

    public static String getStringFromDate(Date date, String format) {
        return new SimpleDateFormat(format, Locale.US).format(date);
    }

    /**
     * Whole days from the first date to the second (negative if the second is earlier).
     */
    public static int getDateDiffInDays(Date from, Date to) {
        return (int) ((to.getTime() - from.getTime()) / DAY);
    }

    /**
     * The hours left over after the whole days of getDateDiffInDays.
     */
    public static int getDateDiffInHour(Date from, Date to) {
        return (int) ((to.getTime() - from.getTime()) % DAY / HOUR);
    }

    /**
     * Days between two dates written in the given pattern; unreadable dates give 0.
     */
    public static int getDateDiffInDays(String from, String to, String format, boolean absolute) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            int days = getDateDiffInDays(sdf.parse(from), sdf.parse(to));
            return absolute ? Math.abs(days) : days;
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Minutes from the first time to the second, each written "h:mm a" (the time pickers) or
     * "HH:mm"; unreadable times give 0.
     */
    public static int getDayDiffInMin(String from, String to) {
        try {
            return (int) ((readTime(to) - readTime(from)) / MINUTE);
        } catch (ParseException e) {
            return 0;
        }
    }

    private static long readTime(String time) throws ParseException {
        SimpleDateFormat twelveHour = new SimpleDateFormat("h:mm a");
        twelveHour.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return twelveHour.parse(time).getTime();
        } catch (ParseException e) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return sdf.parse(time).getTime();
        }
    }

    public static File createImageFile() throws IOException {
        return createImageFile(new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()));
    }

    /**
     * A new empty JPEG file named after the suffix in the app's picture folder on external storage.
     */
    public static File createImageFile(String suffix) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "mCC");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        return File.createTempFile("JPEG_" + suffix + "_", ".jpg", dir);
    }

    public static void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Starts the camera writing into a new image file and returns that file's path, or null if no
     * file could be made.
     */
    public static String dispatchTakePictureIntent(Context context, int requestCode) {
        try {
            File photo = createImageFile();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
            ((Activity) context).startActivityForResult(intent, requestCode);
            return photo.getAbsolutePath();
        } catch (IOException e) {
            LogE("Util", "dispatchTakePictureIntent: " + e.getMessage());
            return null;
        }
    }

    /**
     * The image at the path scaled to fit within width by height, keeping its aspect ratio.
     */
    public static Bitmap getScaledBitmap(int width, int height, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min(1f, Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight()));
        if (scale >= 1f) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * Writes the bitmap as a JPEG to the path and returns its file Uri, or null on failure.
     */
    public static Uri saveScaledBitmap(Bitmap bitmap, String path) {
        File file = new File(path);
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                return null;
            }
            return Uri.fromFile(file);
        } catch (IOException e) {
            LogE("Util", "saveScaledBitmap: " + e.getMessage());
            return null;
        }
    }
}
