package com.melvinia.android.medicalsensors;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Remembers the checksums of the readings seen from each sensor, so that a reading sent again is
 * flagged as a duplicate.
 */
public class MedicalSensorsDatabase extends SQLiteOpenHelper {

    /**
     * The file name and version pick the on-device database; onCreate runs only when no database
     * file exists yet.
     */
    private static final String NAME = "medicalsensors.db";
    private static final int VERSION = 1;

    public MedicalSensorsDatabase(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite key stores each address and checksum pair once; the same checksum from
        // another sensor is a separate row.
        db.execSQL("CREATE TABLE readings (address TEXT NOT NULL, checksum TEXT NOT NULL,"
                + " PRIMARY KEY (address, checksum))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns true when this sensor's reading with this checksum was seen before; otherwise
     * records it and returns false.
     */
    public synchronized boolean lookupReading(String bluetoothAddress, String checksum) {
        // Writable even for the lookup, since a miss inserts right after; synchronized keeps the
        // check and the insert together for callers sharing this helper.
        SQLiteDatabase db = getWritableDatabase();
        try (Cursor c = db.rawQuery("SELECT 1 FROM readings WHERE address = ? AND checksum = ?",
                new String[] {bluetoothAddress, checksum})) {
            if (c.moveToFirst()) {
                return true;
            }
        }
        ContentValues values = new ContentValues();
        values.put("address", bluetoothAddress);
        values.put("checksum", checksum);
        // insert returns -1 instead of throwing when the row can't be added, so the answer is
        // false either way.
        db.insert("readings", null, values);
        return false;
    }
}
