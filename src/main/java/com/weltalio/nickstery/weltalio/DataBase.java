/*
 * Stores tracks the user has favorited or downloaded in one SQLite table through a
 * SQLiteOpenHelper. insertTrack adds rows, deleteTrack and unFavoriteTrack clear one flag or drop
 * rows depending on the other flag, getAudio and getIds list tracks by flag, and isFavorite,
 * isDownloaded and getDownloadedUrl look up one id. Every lookup matches on AUDIO_ID and any
 * matching row counts, so a track can have several rows and every update or delete touches all of
 * them.
 */
package com.weltalio.nickstery.weltalio;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;

/**
 * One table, named like the database ("weltalio"), holds both favorites and downloads. Each track row
 * carries a FAVORITE flag and a DOWNLOADED flag.
 */
public class DataBase extends SQLiteOpenHelper implements BaseColumns {

    public static final String AUDIO_ID = "AUDIO_ID";
    public static final String TRACK_NAME = "TRACK_NAME";
    public static final String KBS = "KBS";
    public static final String DOWNLOADED = "DOWNLOADED";
    public static final String URL = "URL";
    public static final String FAVORITE = "FAVORITE";
    public static final String AUTHOR = "AUTHOR";
    public static final String DURATION = "DURATION";
    public static final String LYRICS_ID = "LYRICS_ID";
    public static final String LYRICS = "LYRICS";
    /**
     * Serves as the table name in every query; the database file name comes from the constructor's
     * name argument.
     */
    public static final String DATABASE_NAME = "weltalio";

    /**
     * Assigned only in onCreate; the other methods open their handles through getWritableDatabase
     * or getReadableDatabase.
     */
    SQLiteDatabase database;

    /**
     * The flag columns have TEXT affinity, so a number written to DOWNLOADED is stored as text:
     * deleteTrack's 0 becomes '0', and DOWNLOADED = 1 compares as DOWNLOADED = '1'. LYRICS_ID has
     * INTEGER affinity, so numeric text is stored as an integer and getString returns it as text
     * again.
     */
    private static final String DATABASE_CREATE_SCRIPT = "create table "
            + DATABASE_NAME + " (" + BaseColumns._ID
            + " integer primary key autoincrement, " + AUDIO_ID + " text, " + TRACK_NAME + " text, " + AUTHOR + " text, " + DURATION + " text, " + LYRICS_ID + " integer, " + LYRICS + " text, " + FAVORITE +" text, " + KBS + " text, " + URL + " text, "+ DOWNLOADED +" text);";

    public DataBase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }
    public DataBase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Runs only when the database has no schema yet, and creates the single table.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        database = db;
        db.execSQL(DATABASE_CREATE_SCRIPT);
    }

    /**
     * Any version change drops the table and recreates it empty, losing every stored favorite and
     * download.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("MYMSG", "Обновляемся с версии " + oldVersion
                + " на версию " + newVersion);
        db.execSQL("DROP TABLE IF EXISTS '" + DATABASE_NAME + "'");
        onCreate(db);
    }

    /**
     * Flags are stored as the text "0" or "1", and a track without lyrics stores a NULL lyrics_id.
     * Any exception, including one from a null argument other than audio_id or lyrics_id, leaves
     * the table unchanged and reports nothing.
     */
    public void insertTrack(String audio_id, String author, String track_name, String duration, String lyrics_id, String favorite, String lyrics, String url, String downloaded) {
        // Every text argument except audio_id has apostrophes swapped for spaces before binding,
        // so "Rock 'n' Roll" is stored as "Rock  n  Roll"; KBS is never written, so rows read back
        // get the "320 kbs" default.
        SQLiteDatabase sqdb = getWritableDatabase();
        try {
            String insertQuery = "INSERT INTO "+ DATABASE_NAME
                    + " (" + AUDIO_ID +", " + AUTHOR + ", " + TRACK_NAME + ", " + DURATION + ", " + LYRICS_ID + ", " + FAVORITE + ", " + LYRICS + ", " + URL + ", " + DOWNLOADED +") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);";
            sqdb.execSQL(insertQuery, new Object[] {
                    audio_id,
                    author.replace("'", " "),
                    track_name.replace("'", " "),
                    duration.replace("'", " "),
                    lyrics_id == null ? null : lyrics_id.replace("'", " "),
                    favorite.replace("'", " "),
                    lyrics.replace("'", " "),
                    url.replace("'", " "),
                    downloaded.replace("'", " ")});
        } catch (Exception ignored) {

        }
    }

    /**
     * If any row of the id is a favorite, every row of the id stays with DOWNLOADED set to 0;
     * otherwise all rows of the id are deleted. String.valueOf turns a null id into the text
     * "null".
     */
    public void deleteTrack(String audio_id) {
        SQLiteDatabase sqdb = getWritableDatabase();
        String query;
        if (isFavorite(audio_id)) {
            query = "UPDATE "+DATABASE_NAME + " SET " + DOWNLOADED + " = 0" + " WHERE " + AUDIO_ID + " = ?";
        } else {
            query = "DELETE FROM "+DATABASE_NAME + " WHERE " + AUDIO_ID + " = ?";
        }
        sqdb.execSQL(query, new Object[] {String.valueOf(audio_id)});
    }

    /**
     * A download keeps its rows with only the FAVORITE flag cleared, while a track that is not
     * downloaded is deleted. Either way this applies to every row with the id.
     */
    public void unFavoriteTrack(String audio_id) {
        SQLiteDatabase sqdb = getWritableDatabase();
        String query;
        if (isDownloaded(audio_id)) {
            query = "UPDATE "+DATABASE_NAME + " SET " + FAVORITE + " = '0'" + " WHERE " + AUDIO_ID + " = ?";
        } else {
            query = "DELETE FROM "+DATABASE_NAME + " WHERE " + AUDIO_ID + " = ?";
        }
        sqdb.execSQL(query, new Object[] {String.valueOf(audio_id)});
    }

    /**
     * Type 0 selects rows with DOWNLOADED = 1 and any other type rows with FAVORITE = '1'; with no
     * ORDER BY, row order is left to SQLite, and no match gives an empty list.
     */
    public ArrayList<AudioListItem> getAudio(int type) {
        ArrayList<AudioListItem> audioList = new ArrayList<>();

        SQLiteDatabase sqdb = getReadableDatabase();
        String selectQuery = "SELECT * FROM " + DATABASE_NAME + " WHERE ";
        if (type == 0) {
            selectQuery += DOWNLOADED + " = 1";
        } else {
            selectQuery += FAVORITE + " = " + "'1'";
        }
        Cursor cursor = sqdb.rawQuery(selectQuery,null);
        if (cursor.getCount() > 0) {
            // The cursor starts before the first row, so the first moveToNext lands on row one.
            while (cursor.moveToNext()) {
                audioList.add(new AudioListItem(
                        cursor.getString(cursor.getColumnIndex(AUTHOR)),
                        cursor.getString(cursor.getColumnIndex(KBS)),
                        cursor.getString(cursor.getColumnIndex(TRACK_NAME)),
                        cursor.getString(cursor.getColumnIndex(DURATION)),
                        cursor.getString(cursor.getColumnIndex(AUDIO_ID)),
                        cursor.getString(cursor.getColumnIndex(URL)),
                        cursor.getString(cursor.getColumnIndex(LYRICS_ID))));
            }
        }
        cursor.close();
        return audioList;
    }

    /**
     * Ids come one per matching row, so a track stored in several matching rows appears more than
     * once.
     */
    public ArrayList<String> getIds(int type) {
        ArrayList<String> list = new ArrayList<>();
        ArrayList<AudioListItem> audio = getAudio(type);
        for (AudioListItem item : audio) {
            list.add(item.id);
        }
        return list;
    }

    /**
     * True when at least one row of the id has FAVORITE '1'.
     */
    public boolean isFavorite(String audio_id) {
        SQLiteDatabase sqdb = getReadableDatabase();
        String selectQuery = "SELECT * FROM " + DATABASE_NAME + " WHERE " + FAVORITE + " = " + "'1'" + " AND " + AUDIO_ID + " = ?";
        Cursor cursor = sqdb.rawQuery(selectQuery, new String[] {String.valueOf(audio_id)});
        boolean found = cursor.getCount() > 0;
        cursor.close();
        return found;
    }

    /**
     * Same check against DOWNLOADED, whose stored '1' the literal 1 matches through TEXT affinity.
     */
    public boolean isDownloaded(String audio_id) {
        SQLiteDatabase sqdb = getReadableDatabase();
        String selectQuery = "SELECT * FROM " + DATABASE_NAME + " WHERE " + DOWNLOADED + " = " + "1" + " AND " + AUDIO_ID + " = ?";
        Cursor cursor = sqdb.rawQuery(selectQuery, new String[] {String.valueOf(audio_id)});
        boolean found = cursor.getCount() > 0;
        cursor.close();
        return found;
    }
    /**
     * Returns the first downloaded row of the id, or an AudioListItem with every field null when
     * there is none, which is why the adapter tests the id for null.
     */
    public AudioListItem  getDownloadedUrl(String audio_id) {
        AudioListItem audioList = new AudioListItem();
        SQLiteDatabase sqdb = getReadableDatabase();
        String selectQuery = "SELECT * FROM " + DATABASE_NAME + " WHERE " + DOWNLOADED + " = " + "1" + " AND " + AUDIO_ID + " = ?";
        Log.i("FAVORITE", "ID = " + audio_id);
        Cursor cursor = sqdb.rawQuery(selectQuery, new String[] {String.valueOf(audio_id)});
        if (cursor.getCount() > 0) {
            Log.i("FAVORITE", "FOUND!");
                cursor.moveToFirst();
            audioList = new AudioListItem(
                        cursor.getString(cursor.getColumnIndex(AUTHOR)),
                        cursor.getString(cursor.getColumnIndex(KBS)),
                        cursor.getString(cursor.getColumnIndex(TRACK_NAME)),
                        cursor.getString(cursor.getColumnIndex(DURATION)),
                        cursor.getString(cursor.getColumnIndex(AUDIO_ID)),
                        cursor.getString(cursor.getColumnIndex(URL)),
                        cursor.getString(cursor.getColumnIndex(LYRICS_ID)));

        }
        cursor.close();
        return audioList;
    }
}
