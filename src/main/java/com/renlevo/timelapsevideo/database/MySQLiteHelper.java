/*
 * Keeps one row per video in a SQLite table named data, with the file name as primary key and a
 * text status beside it. Each method opens its own database handle and closes it before returning.
 * A record must exist through addData before updateData can change it, because updateData only
 * rewrites matching rows.
 */
package com.renlevo.timelapsevideo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Stores one record per uploaded video, keyed by its bare file name.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "TimelapseDB";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_DATA = "data";
    private static final String KEY_FILENAME = "filename";
    private static final String KEY_STATUS = "status";

    public MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The file name is the PRIMARY KEY, so a second row for the same name can't be stored.
        db.execSQL("CREATE TABLE " + TABLE_DATA + " (" + KEY_FILENAME + " TEXT PRIMARY KEY, " + KEY_STATUS + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change drops the table with every stored status and builds it empty again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DATA);
        onCreate(db);
    }

    public void addData(Data data) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_FILENAME, data.getFilename());
        values.put(KEY_STATUS, data.getStatus());
        // With a duplicate file name, SQLiteDatabase.insert returns -1 and leaves the existing row
        // unchanged, so this method can't change a status.
        db.insert(TABLE_DATA, null, values);
        db.close();
    }

    public ArrayList<Data> getAllData() {
        ArrayList<Data> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // No selection and no order are given, so rows come back in SQLite's own order. The
        // indexes 0 and 1 read below follow this projection.
        Cursor cursor = db.query(TABLE_DATA, new String[]{KEY_FILENAME, KEY_STATUS}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            list.add(new Data(cursor.getString(0), cursor.getString(1)));
        }
        cursor.close();
        db.close();
        return list;
    }

    public int updateData(Data data) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_STATUS, data.getStatus());
        // Only the status column is written. The result is 0 when no row has that file name.
        int rows = db.update(TABLE_DATA, values, KEY_FILENAME + " = ?", new String[]{data.getFilename()});
        db.close();
        return rows;
    }
}
