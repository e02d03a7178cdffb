/*
 * Creates and versions the SQLite file url.db at schema version 1, holding three tables, channel,
 * genre and item, each with an autoincrementing _id plus text title and url; genre and item also
 * carry a text id column.
 */
package com.melvenia.simplefeed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class ItunesUrlDBHelper extends SQLiteOpenHelper {

    public ItunesUrlDBHelper(Context context){
        super(context, "url.db", null, 1);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE channel ("
                + " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " title TEXT,"
                + " url TEXT"
                + ");");
        
        db.execSQL("CREATE TABLE genre ("
                + " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " title TEXT,"
                + " url TEXT,"
                + " id TEXT"
                + ");");
        
        db.execSQL("CREATE TABLE item ("
                + " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " title TEXT,"
                + " url TEXT,"
                + " id TEXT"
                + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Raising the version passed to super drops all three tables and recreates them empty, so
        // every stored row is lost.
        db.execSQL("DROP TABLE IF EXISTS channel");
        db.execSQL("DROP TABLE IF EXISTS genre");
        db.execSQL("DROP TABLE IF EXISTS item");
        onCreate(db);
    }

}
