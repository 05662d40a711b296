/*
 * Defines and opens the SQLite file for anchor log records, which holds the single anchorlogs
 * table. Each anchor row stores a key, a name, start and end times, an extra text field and a
 * needsubmit flag. Any change of schema version, up or down, discards every stored row and
 * rebuilds the table.
 */
package com.elraro.logcatcher.cp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AnchorSqliteHelper extends SQLiteOpenHelper {

	public AnchorSqliteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public AnchorSqliteHelper(Context context, String name, int verson) {
		this(context, name, null, verson);
	}

	public AnchorSqliteHelper(Context context, String name) {
		// With no version given, the database opens at 51; moving to any other number sends
		// SQLiteOpenHelper into onUpgrade or onDowngrade.
		this(context, name, 51);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Times are kept as text, not numbers, so any comparison on them sorts as strings.
		db.execSQL("create table anchorlogs(_id INTEGER PRIMARY KEY AUTOINCREMENT, anchorkey varchar(128), endtime varchar(128), extrastring varchar(4096), needsubmit int(1), name varchar(128), starttime varchar(128))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Nothing is migrated: all anchor rows are lost whenever the version changes.
		db.execSQL("drop table if exists anchorlogs");
		onCreate(db);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists anchorlogs");
		onCreate(db);
	}

}
