/*
 * Exposes the three tables of url.db through a ContentProvider under the authority
 * com.example.feedprovider. Each data call passes its URI to getTable, which uses the static
 * UriMatcher to pick genre, channel or item and throws IllegalArgumentException on anything else.
 * The call then goes unchanged to the single writable database opened in onCreate. Selections,
 * projections and values pass straight through to SQLiteDatabase.
 */
package com.melvenia.simplefeed;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ItunesUrlProvider extends ContentProvider {
    public static final String CONTENT_GENRE_TYPE   = "vnd.android.cursor.item/genre";
    public static final String CONTENT_CHANNEL_TYPE = "vnd.android.cursor.item/channel";
    public static final String CONTENT_ITEM_TYPE    = "vnd.android.cursor.item/item";
    
    static final int GENRE      = 1;
    static final int CHANNEL    = 2;
    static final int ITEM       = 3;

    /**
     * The matcher registers only the paths genre, channel and item, so this iurll path matches
     * none of them and getTable or getType given it throw.
     */
    static final Uri CONTENT_URI = Uri.parse("content://com.example.feedprovider/iurll");

    private static final UriMatcher Matcher;
    static {
        Matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Paths are matched exactly with no id segment, so a URI such as .../genre/5 is unmatched.
        Matcher.addURI("com.example.feedprovider", "genre", GENRE);
        Matcher.addURI("com.example.feedprovider", "channel", CHANNEL);
        Matcher.addURI("com.example.feedprovider", "item", ITEM);
    }
    
    SQLiteDatabase mDB;
    
    @Override
    public boolean onCreate() {
        ItunesUrlDBHelper helper = new ItunesUrlDBHelper(getContext());
        // mDB is shared by every later call; the helper's onCreate builds the tables the first
        // time the file is opened.
        mDB = helper.getWritableDatabase();
        return true;
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every row of the table; the count of removed rows is returned.
        return mDB.delete(getTable(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        String type = null;
        switch (Matcher.match(uri)) {
        case GENRE :
            type = CONTENT_GENRE_TYPE;
            break;
        case CHANNEL :
            type = CONTENT_CHANNEL_TYPE;
            break;
        case ITEM :
            type = CONTENT_ITEM_TYPE;
            break;
        default :
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return type;
    }
    

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDB.insert(getTable(uri), null, values);
        // SQLiteDatabase.insert returns -1 on failure, so a failed insert yields the given URI
        // with /-1 appended.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection,
                        String selection, String[] selectionArgs,
                        String sortOrder) {
        return mDB.query(getTable(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return mDB.update(getTable(uri), values, selection, selectionArgs);
    }

    /**
     * The table of url.db that the URI names.
     */
    private static String getTable(Uri uri) {
        switch (Matcher.match(uri)) {
        case GENRE :
            return "genre";
        case CHANNEL :
            return "channel";
        case ITEM :
            return "item";
        // Every call throws for an unmatched URI, just as getType does.
        default :
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

}
