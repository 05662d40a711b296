/*
 * Defines and opens the SQLite file for app and crash logs, with one table for each. Both tables
 * share the submit flag, realtime flag, name, product, type and level columns. A version change in
 * either direction drops both tables and recreates them empty. The two truncate methods let the
 * content provider clear a table and restart its ids at 1 when ids grow past the range it accepts.
 */
package com.elraro.logcatcher.cp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LogSqliteHelper extends SQLiteOpenHelper {

	public LogSqliteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public LogSqliteHelper(Context context, String name, int verson) {
		this(context, name, null, verson);
	}

	public LogSqliteHelper(Context context, String name) {
		// Without an explicit version the database opens at 53, independent of the anchor
		// database's version.
		this(context, name, 53);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table applogs(_id INTEGER PRIMARY KEY AUTOINCREMENT, issubmit int(1), realtime int(1), name varchar(128), productid varchar(128),"
                + " logtype varchar(20), logtypename varchar(128), loglevel int(4), logmessage varchar(4096))");
        // Crash rows add a message MD5 and a count so that the provider can merge repeats of the
        // same crash into one row.
        db.execSQL("create table crashlogs(_id INTEGER PRIMARY KEY AUTOINCREMENT, issubmit int(1), realtime int(1), name varchar(128), productid varchar(128),"
                + " logtype varchar(20), logtypename varchar(128), loglevel int(4), logmessage varchar(4096), logmsgmd5 varchar(128), logmsgcnt int(16))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Both tables are dropped together, so a version change loses app logs as well as crash
		// logs.
		db.execSQL("drop table if exists applogs");
        db.execSQL("drop table if exists crashlogs");
		onCreate(db);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists applogs");
        db.execSQL("drop table if exists crashlogs");
		onCreate(db);
	}

	public void truncateAppTable() {
		// The delete empties the table but leaves the AUTOINCREMENT counter in sqlite_sequence at
		// its old maximum.
		this.getWritableDatabase().execSQL("delete from applogs");
		// Setting seq to 0 makes the next insert get _id 1 again; without it, ids after 4095 would
		// keep climbing, and every later insert would again fall outside the range the provider
		// accepts.
		this.getWritableDatabase().execSQL("update sqlite_sequence set seq=0 where name='applogs'");
	}

    public void truncateCrashTable() {
        this.getWritableDatabase().execSQL("delete from crashlogs");
		// Same reset as for applogs: after it, the next crash row is given _id 1.
		this.getWritableDatabase().execSQL("update sqlite_sequence set seq=0 where name='crashlogs'");
	}

}
