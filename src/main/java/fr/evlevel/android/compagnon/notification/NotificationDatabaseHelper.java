/*
 * Keeps pending programme reminders in a SQLite table, one row per programme id.
 * addProgramNotification stores a programme with its channel's uuid and number, replacing any
 * earlier row for the same id. NotificationReceiver deletes the row with removeProgramNotification
 * once it has posted the reminder.
 */
package fr.evlevel.android.compagnon.notification;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fr.evlevel.android.fbxosapi.entity.TVBouquetChannel;
import fr.evlevel.android.fbxosapi.entity.TVProgram;

/**
 * The programme reminders still to come, one row per programme. A row is removed once its
 * reminder has been shown.
 */
public class NotificationDatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "notifications.db";
    public static final int DATABASE_VERSION = 1;
    public static final String TABLE_PROGRAMS = "program_notifications";

    public NotificationDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // program_id is the primary key, so CONFLICT_REPLACE in addProgramNotification deletes the
        // older row for that programme before inserting the new one. The table is made the first
        // time getWritableDatabase opens a new database file.
        db.execSQL("CREATE TABLE " + TABLE_PROGRAMS + " (program_id TEXT PRIMARY KEY, title TEXT, "
                + "channel_uuid TEXT, channel_number INTEGER, start INTEGER, duration INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A second reminder for the same programme replaces the first.
     */
    public void addProgramNotification(TVProgram program, TVBouquetChannel channel) {
        ContentValues values = new ContentValues();
        values.put("program_id", program.id);
        values.put("title", program.title);
        values.put("channel_uuid", channel.uuid);
        values.put("channel_number", channel.number);
        values.put("start", program.date);
        values.put("duration", program.duration);
        getWritableDatabase().insertWithOnConflict(TABLE_PROGRAMS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void removeProgramNotification(String programId) {
        // Deleting an id that has no row changes nothing.
        getWritableDatabase().delete(TABLE_PROGRAMS, "program_id = ?", new String[]{programId});
    }
}
