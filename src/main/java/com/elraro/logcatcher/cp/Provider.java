/*
 * Exposes the app log, crash log and anchor log tables to other components through content URIs,
 * routing each URI to one of two SQLite helpers. App and crash inserts keep row ids below 4096: an
 * id outside 1 to 4095 empties the whole table and restarts its counter. A crash insert first
 * looks up an existing row with the same message MD5 through this provider's own query, and if it
 * finds one, bumps that row's count through its own update instead of adding a row. Inserts
 * flagged realtime start the log submission service for an immediate send, and creating the
 * provider starts it for a non-immediate one.
 */
package com.elraro.logcatcher.cp;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.skyworth.framework.skysdk.logger.ServerLogInfo;
import com.skyworth.framework.skysdk.util.SkyJSONUtil;
import com.elraro.logcatcher.define.LogCatcherDef;

import java.util.HashMap;

public class Provider extends ContentProvider {

	private static final String AUTHORITY = "com.elraro.logcatcher.ProviderAuth";

	/**
	 * Match codes from the URI table below; query, insert, delete and update each accept only a
	 * subset and throw IllegalArgumentException for the rest.
	 */
	private static final int APPLOG_INSERT = 1;
	private static final int CRASHLOG_INSERT = 2;
	private static final int APPLOG_ITEM = 3;
	private static final int CRASHLOG_ITEM = 4;
	private static final int CRASHLOG_CHECKMD5 = 5;
	private static final int ANCHORLOG_INSERT = 6;
	private static final int ANCHORLOG_ITEM = 7;
	private static final int ANCHORLOG_CHECKSUB = 8;

	private LogSqliteHelper dbloghelper;
	private AnchorSqliteHelper anchorsqlhelper;

	private static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, "apploginfo", APPLOG_INSERT);
        uriMatcher.addURI(AUTHORITY, "crashloginfo", CRASHLOG_INSERT);
		uriMatcher.addURI(AUTHORITY, "apploginfo/#", APPLOG_ITEM);
        uriMatcher.addURI(AUTHORITY, "crashloginfo/#", CRASHLOG_ITEM);
        uriMatcher.addURI(AUTHORITY, "crashcheckmd5/*", CRASHLOG_CHECKMD5);
        uriMatcher.addURI(AUTHORITY, "anchorloginfo", ANCHORLOG_INSERT);
        uriMatcher.addURI(AUTHORITY, "anchorloginfo/#", ANCHORLOG_ITEM);
		uriMatcher.addURI(AUTHORITY, "anchorlogchecksub/*", ANCHORLOG_CHECKSUB);
        // The bare path with no segment also maps to ANCHORLOG_CHECKSUB, so query and update must
        // check the segment count themselves before reading segment 1.
        uriMatcher.addURI(AUTHORITY, "anchorlogchecksub", ANCHORLOG_CHECKSUB);
	}

	// Bind arguments of the fixed where part come first, then the caller's selection arguments.
	private static String[] joinArgs(String[] whereArgs, String[] selectionArgs) {
		// When the caller has no arguments, the fixed array is returned as is; otherwise, for
		// example, {"abc"} with {"1","2"} yields {"abc","1","2"}, matching a where text whose
		// fixed placeholders come first.
		if (selectionArgs == null || selectionArgs.length == 0)
			return whereArgs;
		String[] args = new String[whereArgs.length + selectionArgs.length];
		System.arraycopy(whereArgs, 0, args, 0, whereArgs.length);
		System.arraycopy(selectionArgs, 0, args, whereArgs.length, selectionArgs.length);
		return args;
	}

	@Override
	public boolean onCreate() {
		// The two helpers own separate files, logs.db and anchorlogs.db, so no query or update can
		// join anchor rows with app or crash rows.
		dbloghelper = new LogSqliteHelper(getContext(), "logs.db");
		anchorsqlhelper = new AnchorSqliteHelper(getContext(), "anchorlogs.db");
		// The service for SUBMITLOG_ACTION is limited to this package and is told not to submit
		// immediately.
		Intent intent = new Intent().setAction(LogCatcherDef.SUBMITLOG_ACTION).setPackage(getContext().getPackageName());
		intent.putExtra(LogCatcherDef.ACTION_IMMEDITALLY_KEY, false);
		getContext().startService(intent);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor;
		String whereclause = null;
		// Reads use the writable database, which also creates or upgrades logs.db on first use.
		SQLiteDatabase db = dbloghelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
		case APPLOG_ITEM:
			// Segment 1 is the issubmit value and is written into the SQL text itself, so
			// apploginfo/0 gives "applogs.issubmit=0".
			String appissubmit = uri.getPathSegments().get(1);
			whereclause = "applogs.issubmit=" + appissubmit;
			// The caller's selection is appended after "and" without parentheses, and its
			// selectionArgs are passed unchanged because the fixed part has no placeholders.
			if (selection != null && !"".equals(selection.trim()))
				whereclause += " and " + selection;
			// The caller's sortOrder is ignored; rows always come back newest id first.
			cursor = db.query("applogs", projection, whereclause, selectionArgs, null, null, "_id desc");
			break;
		case CRASHLOG_ITEM:
            String crashissubmit = uri.getPathSegments().get(1);
            whereclause = "crashlogs.issubmit=" + crashissubmit;
            if (selection != null && !"".equals(selection.trim()))
                whereclause += " and " + selection;
            cursor = db.query("crashlogs", projection, whereclause, selectionArgs, null, null, "_id desc");
            break;
        case CRASHLOG_CHECKMD5:
            String crashcheckmd5 = uri.getPathSegments().get(1);
            // Unlike the issubmit cases, the MD5 is bound as a parameter, and joinArgs places it
            // first to fill this first placeholder.
            whereclause = "crashlogs.logmsgmd5=?";
            if (selection != null && !"".equals(selection.trim()))
                whereclause += " and " + selection;
            cursor = db.query("crashlogs", projection, whereclause,
                    joinArgs(new String[] {crashcheckmd5}, selectionArgs), null, null, "_id desc");
            break;
		case ANCHORLOG_CHECKSUB:
			SQLiteDatabase anchordb = anchorsqlhelper.getWritableDatabase();
			// Needed because "anchorlogchecksub" with no segment also reaches this case.
			if (uri.getPathSegments().size() < 2)
				throw new IllegalArgumentException("this is Unknown Uri：" + uri);
			// Segment 1 must be a JSON object whose anchorkey and pkgkey entries select the row;
			// pkgkey is matched against the name column.
			String anchorcomposekey = uri.getPathSegments().get(1);
			HashMap<String, String> composevalues =
					SkyJSONUtil.getInstance().parse(anchorcomposekey, HashMap.class);
			String anchorkey = composevalues.get("anchorkey");
			String pkgname = composevalues.get("pkgkey");

			whereclause = "anchorlogs.anchorkey=? and anchorlogs.name=?";
			if (selection != null && !"".equals(selection.trim()))
				whereclause += " and " + selection;
			cursor = anchordb.query("anchorlogs", projection, whereclause,
					joinArgs(new String[] {String.valueOf(anchorkey), String.valueOf(pkgname)}, selectionArgs),
					null, null, "_id desc");
			break;
		default:
			throw new IllegalArgumentException("this is Unknown Uri：" + uri);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		// Every accepted URI, whether it names a list or a single item, reports the same directory
		// MIME type.
		switch (uriMatcher.match(uri)) {
		case APPLOG_INSERT:
		case CRASHLOG_INSERT:
		case APPLOG_ITEM:
        case CRASHLOG_ITEM:
		case CRASHLOG_CHECKMD5:
		case ANCHORLOG_INSERT:
		case ANCHORLOG_ITEM:
		case ANCHORLOG_CHECKSUB:
			return "vnd.android.cursor.dir/vnd.provider.log";
		default:
			throw new IllegalArgumentException("Unknown URI" + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri updateuri;
		long rowId;
		switch (uriMatcher.match(uri)) {
		case APPLOG_INSERT:
			SQLiteDatabase db = dbloghelper.getWritableDatabase();
			rowId = db.insert("applogs", null, values);
			// Only ids 1 to 4095 are kept; insert returns -1 on failure, so a failed insert also
			// falls through to the truncate path below.
			if (rowId > 0 && rowId < 4096) {
				updateuri = ContentUris.withAppendedId(ServerLogInfo.APPLOGINSERTURI, rowId);
				getContext().getContentResolver().notifyChange(updateuri, null);
				// values must contain realtime, because the Integer is unboxed here; any positive
				// value asks the service to submit at once.
				if (values.getAsInteger("realtime") > 0) {
					Intent intent = new Intent().setAction(LogCatcherDef.SUBMITLOG_ACTION).setPackage(getContext().getPackageName());
					intent.putExtra(LogCatcherDef.ACTION_IMMEDITALLY_KEY, true);
					getContext().startService(intent);
				}
				return updateuri;
			}
			// Deleting everything includes the row just inserted; the returned URI still carries
			// the old id, for example 4096 or -1.
			dbloghelper.truncateAppTable();
			updateuri = ContentUris.withAppendedId(ServerLogInfo.APPLOGINSERTURI, rowId);
			getContext().getContentResolver().notifyChange(updateuri, null);
			if (values.getAsInteger("realtime") > 0) {
				Intent intent = new Intent().setAction(LogCatcherDef.SUBMITLOG_ACTION).setPackage(getContext().getPackageName());
				intent.putExtra(LogCatcherDef.ACTION_IMMEDITALLY_KEY, true);
				getContext().startService(intent);
			}
			return updateuri;
        case CRASHLOG_INSERT:
            SQLiteDatabase crashdb = dbloghelper.getWritableDatabase();

            // The MD5 names the crash message; a second crash with the same MD5 updates the
            // existing row instead of inserting a new one.
            String crashmd5 = values.getAsString("logmsgmd5");
            Uri md5checkuri = Uri.withAppendedPath(ServerLogInfo.CRASHCHECKMD5URI, crashmd5);
            // Column order matters: the code below reads _id at index 0 and logmsgcnt at index 10.
            String [] PROJECTION = new String[] {"_id",
                    "issubmit",
                    "realtime",
                    "name",
                    "productid",
                    "logtype",
                    "logtypename",
                    "loglevel",
                    "logmessage",
                    "logmsgmd5",
                    "logmsgcnt"};
            // Goes through this provider's own query, so the CRASHCHECKMD5 case binds the MD5 and
            // returns matches newest first.
            Cursor md5cursor = this.query(md5checkuri, PROJECTION, null, null, null);
            if(md5cursor != null && md5cursor.moveToFirst()) {
                if(md5cursor.getCount() > 0) {
                    md5cursor.moveToPosition(0);
                    // Only the newest matching row is updated; older rows with the same MD5 are
                    // left as they are.
                    int id = md5cursor.getInt(0);
                    int logcnt = md5cursor.getInt(10);

                    ContentValues updatevalues = new ContentValues();
                    // Resetting issubmit to 0 marks the merged crash as unsent again, and a count
                    // of 3 becomes 4; the other incoming values are not written.
                    updatevalues.put("issubmit", 0);
                    updatevalues.put("logmsgcnt", logcnt + 1);

                    updateuri = ContentUris.withAppendedId(ServerLogInfo.CRASHLOGCONTENTURI, id);
                    // update accepts crash rows only through the crashloginfo/# pattern, so this
                    // URI has to resolve to that item case or update throws.
                    this.update(updateuri, updatevalues, null, null);
                    getContext().getContentResolver().notifyChange(updateuri, null);
                    if (values.getAsInteger("realtime") > 0) {
                        Intent intent = new Intent().setAction(LogCatcherDef.SUBMITLOG_ACTION).setPackage(getContext().getPackageName());
                        intent.putExtra(LogCatcherDef.ACTION_IMMEDITALLY_KEY, true);
                        getContext().startService(intent);
                    }
                    md5cursor.close();
                    return updateuri;
                }
            }
            // Reached when no row shares the MD5; the cursor is closed before a fresh row is
            // inserted.
            if(md5cursor != null) {
                try {
                    md5cursor.close();
                } catch (Exception e) {
                }
            }


            rowId = crashdb.insert("crashlogs", null, values);
            // Same 1 to 4095 window as app logs, applied to the crash table.
            if (rowId > 0 && rowId < 4096) {
                updateuri = ContentUris.withAppendedId(ServerLogInfo.CRASHLOGINSERTURI, rowId);
                getContext().getContentResolver().notifyChange(updateuri, null);
                if (values.getAsInteger("realtime") > 0) {
                    Intent intent = new Intent().setAction(LogCatcherDef.SUBMITLOG_ACTION).setPackage(getContext().getPackageName());
                    intent.putExtra(LogCatcherDef.ACTION_IMMEDITALLY_KEY, true);
                    getContext().startService(intent);
                }
                return updateuri;
            }
            // Clears all crash rows and restarts crash ids at 1, which also removes the merge
            // targets for earlier MD5s.
            dbloghelper.truncateCrashTable();
            updateuri = ContentUris.withAppendedId(ServerLogInfo.CRASHLOGINSERTURI, rowId);
            getContext().getContentResolver().notifyChange(updateuri, null);
            if (values.getAsInteger("realtime") > 0) {
                Intent intent = new Intent().setAction(LogCatcherDef.SUBMITLOG_ACTION).setPackage(getContext().getPackageName());
                intent.putExtra(LogCatcherDef.ACTION_IMMEDITALLY_KEY, true);
                getContext().startService(intent);
            }
            return updateuri;
		case ANCHORLOG_INSERT:
			SQLiteDatabase anchordb = anchorsqlhelper.getWritableDatabase();
			// Anchor inserts have no id window, no change notification and no service start; a
			// failed insert returns a URI ending in -1.
			long insertid = anchordb.insert("anchorlogs", null, values);
			updateuri = ContentUris.withAppendedId(ServerLogInfo.ANCHORLOGINSERTURI, insertid);
			return updateuri;
		default:
			throw new IllegalArgumentException("Unknown URI" + uri);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Only single app or crash rows can be deleted; anchor URIs and list URIs throw.
		SQLiteDatabase db = dbloghelper.getWritableDatabase();
		int count;
		String id;
		ContentResolver resolver = getContext().getContentResolver();
		switch (uriMatcher.match(uri)) {
		case APPLOG_ITEM:
			id = uri.getPathSegments().get(1);
			// The id from the path is placed directly in the SQL, and the caller's selection is
			// wrapped in parentheses so its own "or" cannot widen the match.
			count = db.delete("applogs", "_id=" + id + (!TextUtils.isEmpty(selection) ? " and (" + selection + ")" : ""), selectionArgs);
			break;
        case CRASHLOG_ITEM:
            id = uri.getPathSegments().get(1);
            count = db.delete("crashlogs", "_id=" + id + (!TextUtils.isEmpty(selection) ? " and (" + selection + ")" : ""), selectionArgs);
            break;
		default:
			throw new IllegalArgumentException("this is Unknown Uri：" + uri);
		}
		// Observers of the caller's URI are notified even when count is 0.
		resolver.notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// The log database is opened on every call, including calls that end up updating only the
		// anchor database.
		SQLiteDatabase db = dbloghelper.getWritableDatabase();
		int count;
		String id;
		ContentResolver resolver = getContext().getContentResolver();
		switch (uriMatcher.match(uri)) {
		case APPLOG_ITEM:
			id = uri.getPathSegments().get(1);
			count = db.update("applogs", values, "_id=" + id + (!TextUtils.isEmpty(selection) ? " and (" + selection + ")" : ""), selectionArgs);
			break;
        case CRASHLOG_ITEM:
            id = uri.getPathSegments().get(1);
            count = db.update("crashlogs", values, "_id=" + id + (!TextUtils.isEmpty(selection) ? " and (" + selection + ")" : ""), selectionArgs);
            break;
		case ANCHORLOG_CHECKSUB:
			SQLiteDatabase anchordb = anchorsqlhelper.getWritableDatabase();
			// Same guard as in query: the bare anchorlogchecksub path carries no JSON segment.
			if (uri.getPathSegments().size() < 2)
				throw new IllegalArgumentException("this is Unknown Uri：" + uri);
			String composekey = uri.getPathSegments().get(1);
			HashMap<String, String> composevalues =
					SkyJSONUtil.getInstance().parse(composekey, HashMap.class);
			String anchorkey = composevalues.get("anchorkey");
			String pkgname = composevalues.get("pkgkey");

			// Every anchor row with this key and name is updated, not only the newest, and here
			// the caller's selection is appended without parentheses.
			String whereclause = "anchorlogs.anchorkey=? and anchorlogs.name=?";
			if (selection != null && !"".equals(selection.trim()))
				whereclause += " and " + selection;
			count = anchordb.update("anchorlogs", values, whereclause,
					joinArgs(new String[] {String.valueOf(anchorkey), String.valueOf(pkgname)}, selectionArgs));
			break;
		default:
			throw new IllegalArgumentException("this is Unknown Uri：" + uri);
		}
		// Notification goes to the URI the caller passed, so the crash merge in insert also sends
		// its own notify for the same URI.
		resolver.notifyChange(uri, null);
		return count;
	}
}
