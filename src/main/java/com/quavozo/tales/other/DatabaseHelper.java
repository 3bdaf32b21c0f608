/*
 * Stores stories and per-story download status in a local SQLite file with two tables. Callers go
 * through the helper's methods, which open the database as needed. addStory and downloadStatus
 * each insert one row and then close the connection. getCount counts the status rows recorded for
 * a story id. getAllStories reads every story row back into Story objects by column position. A
 * version bump drops both tables and recreates them empty.
 */
package com.quavozo.tales.other;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavozo.tales.Story;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "storytales.db";

    // Table names
    private static final String TABLE_STORIES = "download";
    /**
     * Holds the download status rows that downloadStatus inserts and that getCount counts.
     */
    private static final String TABLE_DOWNLOAD = "downloadTable";

    // Table column names
    private static final String ID = "id";
    /**
     * The declared order (id, story_id, story_name, story_price, story_language) puts these at
     * indexes 1 to 4, which getAllStories relies on.
     */
    private static final String KEY_ID = "story_id";
    private static final String KEY_NAME = "story_name";
    private static final String KEY_PRICE = "story_price";
    private static final String KEY_LANG = "story_language";
    private static final String TAG_ID = "id";
    private static final String TAG_STORY_ID = "story_id";
    private static final String TAG_STATUS = "status";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // story_language is given no type, so SQLite gives it no affinity and stores each value as
        // supplied.
        String CREATE_STORIES_TABLE = "CREATE TABLE IF NOT EXISTS "
                + TABLE_STORIES + "(" + ID
                + " INTEGER PRIMARY KEY,"
                + KEY_ID + " TEXT,"
                + KEY_NAME + " TEXT,"
                + KEY_PRICE + " TEXT,"
                + KEY_LANG + ")";
        db.execSQL(CREATE_STORIES_TABLE);
        // IF NOT EXISTS lets onUpgrade call onCreate again without failing on a table that
        // survived.
        String CREATE_DOWNLOAD_TABLE = "CREATE TABLE IF NOT EXISTS "
                + TABLE_DOWNLOAD + "(" + TAG_ID
                + " INTEGER PRIMARY KEY,"
                + TAG_STORY_ID + " TEXT,"
                + TAG_STATUS + " TEXT)";
        db.execSQL(CREATE_DOWNLOAD_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_STORIES);

        // Every stored story and status row is lost, because both tables are dropped before
        // onCreate rebuilds them empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOAD);

        // Create tables again
        onCreate(db);
    }

    // code to add a new story
    public void addStory(Story story) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // id is not put, so INTEGER PRIMARY KEY makes SQLite assign the next rowid.
        values.put(KEY_ID, story.getStId());
        values.put(KEY_NAME, story.getStTitle());
        values.put(KEY_PRICE, story.getStPrice());
        values.put(KEY_LANG, story.getStLanguage());

        // Inserting Row
        db.insert(TABLE_STORIES, null, values);
        // After close, the helper opens a fresh connection on the next get call.
        db.close(); // Closing database connection
    }

    /**
     * The result is the number of matching rows, or 0 when none match; the story id is bound to
     * the ? placeholder rather than spliced into the SQL.
     */
    public int getCount(String storyId) {
        int res;
        String countQuery = "SELECT * FROM "+ TABLE_DOWNLOAD + " WHERE " + TAG_STORY_ID +"=?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[]{storyId});
        res = cursor.getCount();
        cursor.close();
        return res;
    }

    /**
     * Each call inserts a new row and never updates an old one, so two calls for the same story
     * make getCount return 2.
     */
    public void downloadStatus(Download download){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(TAG_STORY_ID, download.getStoryId());
        values.put(TAG_STATUS, download.getDownloadStatus());

        db.insert(TABLE_DOWNLOAD, null, values);
        // Closing database connection
        db.close();
    }

    // code to get all stories in a list
    public List<Story> getAllStories() {
        List<Story> storyList = new ArrayList<Story>();
        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_STORIES;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Story story = new Story();
                // Index 0 is the auto id, so a row (5, tale003, name, price, eng) yields stId
                // tale003 and stLanguage eng.
                story.setStId(cursor.getString(1));
                story.setStTitle(cursor.getString(2));
                story.setStPrice(cursor.getString(3));
                story.setStLanguage(cursor.getString(4));
                // Adding story to list
                storyList.add(story);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // return story list
        return storyList;
    }

}
