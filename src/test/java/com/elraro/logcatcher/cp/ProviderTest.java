/*
 * Drives the app's content provider through the application's ContentResolver under Robolectric,
 * covering app logs, crash logs counted by digest, anchor rows addressed by a JSON path segment,
 * an anchor database left at another version, and refused URIs. The static builders appLog,
 * crashLog and anchor make rows that the service tests reuse, and strings reads one column of any
 * query into a list. Before each test forgetProviderStart reaches the provider once and then
 * clears the recorded service starts, so start assertions see only the test's own inserts.
 */
package com.elraro.logcatcher.cp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;

import com.elraro.logcatcher.service.LogCatcherService;
import com.skyworth.framework.skysdk.logger.ServerLogInfo;
import com.skyworth.framework.skysdk.util.SkyJSONUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final ShadowApplication shadowApp = Shadows.shadowOf(app);

    @Before
    public void forgetProviderStart() {
        // Resolving a type makes the resolver reach the provider before the test body runs, so any
        // service started on that first contact is recorded first and then cleared by the next
        // line.
        resolver.getType(ServerLogInfo.APPLOGINSERTURI);
        shadowApp.clearStartedServices();
    }

    /**
     * Builds an unsubmitted app log row; realtime 1 is the value the start test uses to ask for an
     * upload, and productid "pid." + name is what LogCatcherServiceTest expects back as the
     * uploaded "pkg".
     */
    public static ContentValues appLog(String name, int realtime) {
        ContentValues values = new ContentValues();
        values.put("issubmit", 0);
        values.put("realtime", realtime);
        values.put("name", name);
        values.put("productid", "pid." + name);
        values.put("logtype", "event");
        values.put("logtypename", "open");
        values.put("loglevel", 1);
        values.put("logmessage", "{\"k\":\"v\"}");
        return values;
    }

    /**
     * Starts from an app log row and adds a digest with count 1, so a second insert of the same
     * digest is expected to read "2".
     */
    public static ContentValues crashLog(String md5, String logmessage) {
        ContentValues values = appLog("com.example.crash", 0);
        values.put("logmessage", logmessage);
        values.put("logmsgmd5", md5);
        values.put("logmsgcnt", 1);
        return values;
    }

    /**
     * Anchor row waiting to be submitted, with starttime stored as text; endtime is left unset, so
     * it reads null until an update sets it.
     */
    public static ContentValues anchor(String key, String pkg) {
        ContentValues values = new ContentValues();
        values.put("anchorkey", key);
        values.put("name", pkg);
        values.put("needsubmit", 1);
        values.put("starttime", "1000");
        return values;
    }

    /**
     * The check URI's last segment is the JSON text compiled from both keys; the last test shows
     * the same URI without that segment is refused.
     */
    static Uri anchorUri(String key, String pkg) {
        HashMap<String, String> path = new HashMap<String, String>();
        path.put("anchorkey", key);
        path.put("pkgkey", pkg);
        return Uri.withAppendedPath(ServerLogInfo.ANCHORLOGCHECKNOSUBMITURI, SkyJSONUtil.getInstance().compile(path));
    }

    /**
     * A null cursor would fail here with NullPointerException; try-with-resources closes the
     * cursor even when an assertion in a caller never runs.
     */
    private List<String> strings(Uri uri, String column, String selection, String... args) {
        List<String> list = new ArrayList<String>();
        try (Cursor cursor = resolver.query(uri, new String[] {column}, selection, args, null)) {
            while (cursor.moveToNext())
                list.add(cursor.getString(0));
        }
        return list;
    }

    /**
     * On the log content URIs the appended number is read two ways: for a query it picks the
     * issubmit state (0 unsubmitted, 1 submitted), for update and delete it is the row id.
     */
    private static Uri item(Uri table, long id) {
        return ContentUris.withAppendedId(table, id);
    }

    @Test
    public void appLogsFromTheManifestsProviderAreListedByStateNewestFirstAndEditedOneByOne() {
        long a = ContentUris.parseId(resolver.insert(ServerLogInfo.APPLOGINSERTURI, appLog("a", 0)));
        long b = ContentUris.parseId(resolver.insert(ServerLogInfo.APPLOGINSERTURI, appLog("b", 0)));
        resolver.insert(ServerLogInfo.APPLOGINSERTURI, appLog("c", 0));
        Uri unsubmitted = item(ServerLogInfo.APPLOGCONTENTURI, 0);
        // Rows come back newest first: inserted a, b, c, listed c, b, a.
        assertEquals(List.of("c", "b", "a"), strings(unsubmitted, "name", null));
        assertEquals(List.of("b"), strings(unsubmitted, "name", "name=?", "b"));

        ContentValues submitted = new ContentValues();
        submitted.put("issubmit", 1);
        // Updating row b by id moves it from state 0 to state 1, so it leaves the unsubmitted list
        // and appears in the submitted one.
        assertEquals(1, resolver.update(item(ServerLogInfo.APPLOGCONTENTURI, b), submitted, null, null));
        assertEquals(List.of("c", "a"), strings(unsubmitted, "name", null));
        assertEquals(List.of("b"), strings(item(ServerLogInfo.APPLOGCONTENTURI, 1), "name", null));

        assertEquals(1, resolver.delete(item(ServerLogInfo.APPLOGCONTENTURI, a), null, null));
        assertEquals(List.of("c"), strings(unsubmitted, "name", null));
    }

    @Test
    public void realtimeAppLogAsksLogCatcherServiceForAnUpload() {
        resolver.insert(ServerLogInfo.APPLOGINSERTURI, appLog("quiet", 0));
        assertNull(shadowApp.getNextStartedService());

        resolver.insert(ServerLogInfo.APPLOGINSERTURI, appLog("urgent", 1));
        Intent intent = shadowApp.getNextStartedService();
        assertEquals("com.skyworth.log.submit", intent.getAction());
        assertTrue(intent.getBooleanExtra("subimmediately", false));
        ResolveInfo service = app.getPackageManager().resolveService(intent, 0);
        assertEquals(LogCatcherService.class.getName(), service.serviceInfo.name);
    }

    @Test
    public void crashLogWithAKnownDigestIsCountedNotAdded() {
        // The first md5a row is marked submitted before the same digest is inserted again, so the
        // expected count 2 and issubmit 0 show the old row was counted up and put back to
        // unsubmitted instead of a third row being added.
        long first = ContentUris.parseId(resolver.insert(ServerLogInfo.CRASHLOGINSERTURI, crashLog("md5a", "{}")));
        resolver.insert(ServerLogInfo.CRASHLOGINSERTURI, crashLog("md5b", "{}"));
        ContentValues submitted = new ContentValues();
        submitted.put("issubmit", 1);
        resolver.update(item(ServerLogInfo.CRASHLOGCONTENTURI, first), submitted, null, null);

        resolver.insert(ServerLogInfo.CRASHLOGINSERTURI, crashLog("md5a", "{}"));
        Uri digest = Uri.withAppendedPath(ServerLogInfo.CRASHCHECKMD5URI, "md5a");
        assertEquals(List.of("2"), strings(digest, "logmsgcnt", null));
        assertEquals(List.of("0"), strings(digest, "issubmit", null));
        assertEquals(List.of("md5b", "md5a"), strings(item(ServerLogInfo.CRASHLOGCONTENTURI, 0), "logmsgmd5", null));

        // Deleting by the first row's id removes the digest's only row, leaving md5b alone.
        assertEquals(1, resolver.delete(item(ServerLogInfo.CRASHLOGCONTENTURI, first), null, null));
        assertEquals(List.of(), strings(digest, "_id", null));
        assertEquals(List.of("md5b"), strings(item(ServerLogInfo.CRASHLOGCONTENTURI, 0), "logmsgmd5", null));
    }

    @Test
    public void anchorRowsAreFoundAndUpdatedByKeyAndPackage() {
        resolver.insert(ServerLogInfo.ANCHORLOGINSERTURI, anchor("k1", "p1"));
        resolver.insert(ServerLogInfo.ANCHORLOGINSERTURI, anchor("k1", "p2"));
        resolver.insert(ServerLogInfo.ANCHORLOGINSERTURI, anchor("k2", "p1"));
        assertEquals(List.of("p1"), strings(anchorUri("k1", "p1"), "name", null));

        ContentValues ended = new ContentValues();
        ended.put("endtime", "2000");
        assertEquals(1, resolver.update(anchorUri("k1", "p1"), ended, null, null));
        assertEquals(List.of("2000"), strings(anchorUri("k1", "p1"), "endtime", null));
        assertNull(strings(anchorUri("k1", "p2"), "endtime", null).get(0));
        assertNull(strings(anchorUri("k2", "p1"), "endtime", null).get(0));
    }

    @Test
    public void anchorDatabaseOfANewerVersionIsMadeAnew() {
        // Leaves anchorlogs.db stamped with version 52 before the provider opens it; the insert
        // and query after it pass only if the provider can still use the file.
        AnchorSqliteHelper newer = new AnchorSqliteHelper(app, "anchorlogs.db", 52);
        newer.getWritableDatabase();
        newer.close();
        resolver.insert(ServerLogInfo.ANCHORLOGINSERTURI, anchor("k1", "p1"));
        assertEquals(List.of("p1"), strings(anchorUri("k1", "p1"), "name", null));
    }

    @Test
    public void unknownUriAndAnchorCheckWithoutItsKeyAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> resolver.query(
                Uri.parse("content://com.elraro.logcatcher.ProviderAuth/nolog"), null, null, null, null));
        assertThrows(IllegalArgumentException.class,
                () -> resolver.query(ServerLogInfo.ANCHORLOGCHECKNOSUBMITURI, null, null, null, null));
        assertThrows(IllegalArgumentException.class,
                () -> resolver.update(ServerLogInfo.ANCHORLOGCHECKNOSUBMITURI, anchor("k1", "p1"), null, null));
    }
}
