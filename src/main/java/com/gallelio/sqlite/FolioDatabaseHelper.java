/*
 * Opens the single SQLite file that holds the bookmark and highlight tables. getInstance hands out
 * one shared helper that is built on the application context.
 */
package com.gallelio.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The reader's database (bookmarks and highlights), one per application.
 */
public class FolioDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "folio_reader.db";
    private static FolioDatabaseHelper instance;
    private final Context context;

    private FolioDatabaseHelper(Context context) {
        // Schema version 1. Because onUpgrade is empty, raising this number changes no tables.
        super(context, DATABASE_NAME, null, 1);
        this.context = context;
    }

    public static synchronized FolioDatabaseHelper getInstance(Context context) {
        // The stored context is always an application context, so in practice the helper is
        // rebuilt only the first time.
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new FolioDatabaseHelper(context.getApplicationContext());
        return instance;
    }

    public SQLiteDatabase getMyWritableDatabase() {
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created.
        db.execSQL(FavoriteTable.SQL_CREATE);
        db.execSQL(HighLightTable.SQL_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
