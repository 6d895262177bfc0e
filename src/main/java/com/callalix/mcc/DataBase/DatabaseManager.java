package com.callalix.mcc.DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.callalix.mcc.Models.MarkImage;
import com.callalix.mcc.Models.VehicleLocation;
import com.google.gson.Gson;
import com.talsatix.crs.Models.Country;

import java.util.ArrayList;

/**
 * Local store of the images waiting for upload (with their sync status: 0 waiting, 1 done), the
 * branches (vehicle locations) and the country list.
 */
public class DatabaseManager extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "mcc.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_IMAGES = "mark_images";
    private static final String TABLE_LOCATIONS = "vehicle_locations";
    private static final String TABLE_COUNTRIES = "countries";

    private static DatabaseManager instance;

    private final Context appContext;
    private final Gson gson = new Gson();

    public static synchronized DatabaseManager getInstance(Context context) {
        if (instance == null || instance.appContext != context.getApplicationContext())
            instance = new DatabaseManager(context.getApplicationContext());
        return instance;
    }

    private DatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        appContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_IMAGES + " (id INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT, image_path TEXT, data TEXT, sync_status INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE " + TABLE_LOCATIONS + " (id TEXT PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_COUNTRIES + " (id INTEGER, name TEXT, code TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_IMAGES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATIONS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_COUNTRIES);
        onCreate(db);
    }

    /**
     * Queues the images for upload with status 0. Each row keeps the whole image as JSON.
     */
    public synchronized void addMarkImage(ArrayList<MarkImage> images) {
        if (images == null)
            return;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (MarkImage image : images) {
                ContentValues values = new ContentValues();
                values.put("guid", image.getGuid());
                values.put("image_path", image.getImagePath());
                values.put("data", gson.toJson(image));
                values.put("sync_status", 0);
                db.insert(TABLE_IMAGES, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The images come back with their row id, which updateImageStatusByID takes.
     */
    public synchronized ArrayList<MarkImage> getImagesBySyncStatus(int status) {
        ArrayList<MarkImage> images = new ArrayList<MarkImage>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT id, data FROM " + TABLE_IMAGES + " WHERE sync_status = ? ORDER BY id",
                new String[]{String.valueOf(status)});
        try {
            while (cursor.moveToNext()) {
                MarkImage image = gson.fromJson(cursor.getString(1), MarkImage.class);
                image.setId(cursor.getInt(0));
                images.add(image);
            }
        } finally {
            cursor.close();
        }
        return images;
    }

    public synchronized void updateImageStatusByID(int id, int status) {
        ContentValues values = new ContentValues();
        values.put("sync_status", status);
        getWritableDatabase().update(TABLE_IMAGES, values, "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Replaces the stored branches with the given list.
     */
    public synchronized void addVehicleLocations(ArrayList<VehicleLocation> locations) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_LOCATIONS, null, null);
            if (locations != null) {
                for (VehicleLocation location : locations) {
                    ContentValues values = new ContentValues();
                    values.put("id", location.getId());
                    values.put("name", location.getName());
                    db.insertWithOnConflict(TABLE_LOCATIONS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Never null; empty when no branch is stored.
     */
    public synchronized ArrayList<VehicleLocation> getVehiclLocations() {
        ArrayList<VehicleLocation> locations = new ArrayList<VehicleLocation>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT id, name FROM " + TABLE_LOCATIONS + " ORDER BY rowid", null);
        try {
            while (cursor.moveToNext())
                locations.add(new VehicleLocation(cursor.getString(0), cursor.getString(1)));
        } finally {
            cursor.close();
        }
        return locations;
    }

    /**
     * Null when no branch has this id.
     */
    public synchronized VehicleLocation getLocationByID(String id) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT id, name FROM " + TABLE_LOCATIONS + " WHERE id = ?", new String[]{id});
        try {
            return cursor.moveToFirst() ? new VehicleLocation(cursor.getString(0), cursor.getString(1)) : null;
        } finally {
            cursor.close();
        }
    }

    public synchronized void deleteAllCountries() {
        getWritableDatabase().delete(TABLE_COUNTRIES, null, null);
    }

    public synchronized void addCountries(ArrayList<Country> countries) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Country country : countries) {
                ContentValues values = new ContentValues();
                values.put("id", country.getId());
                values.put("name", country.getName());
                values.put("code", country.getCode());
                db.insert(TABLE_COUNTRIES, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The countries whose name starts with the prefix (any case), by name; all of them for an
     * empty or null prefix.
     */
    public synchronized ArrayList<Country> getCountries(String namePrefix) {
        ArrayList<Country> countries = new ArrayList<Country>();
        String prefix = namePrefix == null ? "" : namePrefix.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        Cursor cursor = getReadableDatabase().rawQuery("SELECT id, name, code FROM " + TABLE_COUNTRIES
                + " WHERE name LIKE ? ESCAPE '\\' ORDER BY name", new String[]{prefix + "%"});
        try {
            while (cursor.moveToNext()) {
                Country country = new Country();
                country.setId(cursor.isNull(0) ? null : cursor.getInt(0));
                country.setName(cursor.getString(1));
                country.setCode(cursor.getString(2));
                countries.add(country);
            }
        } finally {
            cursor.close();
        }
        return countries;
    }
}
