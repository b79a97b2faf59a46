/*
 * Opens the SQLite database file named after a book id with ".db" appended, at version 1, and
 * creates the book-search table in it when the file is first made.
 */
package com.gallelio.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BookSearchDatabaseHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;


    public BookSearchDatabaseHelper(Context context, String bookId) {
        super(context, bookId + ".db", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(BookSearchTable.SQL_CREATE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
