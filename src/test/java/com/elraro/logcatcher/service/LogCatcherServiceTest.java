/*
 * Runs LogCatcherService against a local LogServer on a free port and checks what it posts and
 * which rows it deletes or marks. Settings come from system properties set in startLogServer, with
 * LogCatcherDef's cached fields cleared so they are read fresh; stopLogServer destroys the
 * service, stops the server and clears the properties. Uploads run on submitLogThreadPool, so each
 * test shuts it down and waits before asserting. The tests cover a realtime upload started by the
 * provider, a periodic pass, crash summaries and stacks, a failing crash query, a refusing server,
 * no network, and how server URLs are joined.
 */
package com.elraro.logcatcher.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.elraro.logcatcher.cp.LogSqliteHelper;
import com.elraro.logcatcher.cp.ProviderTest;
import com.elraro.logcatcher.define.LogCatcherDef;
import com.elraro.logserver.LogServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.skyworth.framework.skysdk.logger.ServerLogInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LogCatcherServiceTest {
    /**
     * Paired by index with the values in startLogServer; per the assertions, tc.TYPE's value ends
     * up as the record's device model and tc.MODEL's as its chip.
     */
    private static final String[] SETTINGS = {"CURRENT_LOGGER_SERVER", "skyuser.session", "tc.MAC", "tc.TYPE",
            "tc.MODEL", "tc.TIANCIVER", "tc.Bar_Code", "tc.VER"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private LogServer server;
    private ServiceController<LogCatcherService> controller;

    @Before
    public void startLogServer() throws Exception {
        // Port 0 picks a free port, and a null stream keeps the server from printing what it
        // receives.
        server = new LogServer(0, null);
        String[] values = {"127.0.0.1:" + server.getPort(), "session-1", "00:11:22", "model-1", "chip-1",
                "tc-9", "bar-7", "5.26.1"};
        for (int i = 0; i < SETTINGS.length; i++)
            System.setProperty(SETTINGS[i], values[i]);
        // The getters keep a found value, so the cache is emptied for them to read this test's
        // properties.
        LogCatcherDef.mac = LogCatcherDef.type = LogCatcherDef.chip = "";
        LogCatcherDef.sysversion = LogCatcherDef.barcode = LogCatcherDef.ver = "";
        LogCatcherDef.vercode = 0;
    }

    @After
    public void stopLogServer() {
        if (controller != null)
            controller.destroy();
        server.stop();
        for (String setting : SETTINGS)
            System.clearProperty(setting);
    }

    private Uri insertAppLog(String name, int issubmit, int realtime) {
        ContentValues values = ProviderTest.appLog(name, realtime);
        values.put("issubmit", issubmit);
        return resolver.insert(ServerLogInfo.APPLOGINSERTURI, values);
    }

    /**
     * The crash message is JSON carrying the package and the crash text, from which the new-digest
     * stack "pkg\n crashmsg" is expected.
     */
    private void insertCrashLog(String md5, String pkg, String crashmsg) {
        resolver.insert(ServerLogInfo.CRASHLOGINSERTURI,
                ProviderTest.crashLog(md5, "{\"ext_pkgname\":\"" + pkg + "\",\"crashmsg\":\"" + crashmsg + "\"}"));
    }

    /**
     * The appended number picks the issubmit state, not a row id.
     */
    private List<String> rows(Uri table, int issubmit, String column) {
        List<String> list = new ArrayList<String>();
        try (Cursor cursor = resolver.query(ContentUris.withAppendedId(table, issubmit), new String[] {column},
                null, null, null)) {
            while (cursor.moveToNext())
                list.add(cursor.getString(0));
        }
        return list;
    }

    private LogCatcherService create() {
        controller = Robolectric.buildService(LogCatcherService.class).create();
        return controller.get();
    }

    private static void awaitUploads(LogCatcherService service) throws InterruptedException {
        // Shutdown lets queued uploads finish but refuses new ones, so it is called only after
        // every submit; a pool still busy after 10 s fails the test.
        service.submitLogThreadPool.shutdown();
        assertTrue(service.submitLogThreadPool.awaitTermination(10, TimeUnit.SECONDS));
    }

    /**
     * Parsing lets records be compared as JSON objects, independent of key order and spacing.
     */
    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    public void realtimeRowIsUploadedOnTheProvidersRequestAndThenDeleted() throws Exception {
        insertAppLog("quiet", 0, 0);
        insertAppLog("done", 1, 1);
        // Clears earlier starts so the next started service is the one asked for by the urgent
        // row.
        Shadows.shadowOf(app).clearStartedServices();
        insertAppLog("urgent", 0, 1);
        LogCatcherService service = create();
        // Hands the service exactly the intent the provider started, then drains the main looper
        // so the command reaches the pool.
        controller.withIntent(Shadows.shadowOf(app).getNextStartedService()).startCommand(0, 1);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        awaitUploads(service);

        assertEquals(1, server.getRecords().size());
        JsonObject record = json(server.getRecords().get(0));
        assertEquals("pid.urgent", record.get("pkg").getAsString());
        assertEquals("session-1", record.get("uid").getAsString());
        assertEquals("00:11:22", record.get("did").getAsString());
        assertEquals(json("{\"model\":\"model-1\",\"chip\":\"chip-1\",\"tc_version\":\"tc-9\",\"barcode\":\"bar-7\"}"),
                record.get("device"));
        assertEquals("Android", record.get("os").getAsString());
        assertEquals("5.26.1", record.get("ver").getAsString());
        // The version text with its dots dropped: 5.26.1 becomes 5261.
        assertEquals(5261, record.get("vercode").getAsLong());
        assertEquals(1, record.get("level").getAsInt());
        assertEquals("event", record.get("type").getAsString());
        assertEquals("open", record.get("name").getAsString());
        assertEquals(json("{\"k\":\"v\"}"), record.get("data"));
        // Only the uploaded row is deleted: the unsubmitted non-realtime row and the already
        // submitted row stay as they were.
        assertEquals(List.of("quiet"), rows(ServerLogInfo.APPLOGCONTENTURI, 0, "name"));
        assertEquals(List.of("done"), rows(ServerLogInfo.APPLOGCONTENTURI, 1, "name"));
    }

    @Test
    public void periodicPassUploadsEveryUnsubmittedRow() throws Exception {
        insertAppLog("a", 0, 0);
        insertAppLog("b", 0, 1);
        insertAppLog("c", 1, 0);
        LogCatcherService service = create();
        // With false both unsubmitted rows are sent whatever their realtime value, while the
        // submitted row c stays; no crash rows exist, so the crash pass adds nothing.
        service.submitAppLogContent(false);
        service.submitCrashLogContent(false);
        awaitUploads(service);

        assertEquals(2, server.getRecords().size());
        assertEquals(List.of(), rows(ServerLogInfo.APPLOGCONTENTURI, 0, "name"));
        assertEquals(List.of("c"), rows(ServerLogInfo.APPLOGCONTENTURI, 1, "name"));
    }

    @Test
    public void crashRowsGoToAddErrorAndNewDigestsSendTheirStack() throws Exception {
        // The server answers "0" for a digest it already holds and "1" otherwise, so only md5-new
        // is expected to have its stack sent.
        server.getStacks().put("md5-known", "old stack");
        insertCrashLog("md5-new", "com.example.a", "NullPointerException");
        insertCrashLog("md5-known", "com.example.b", "again");
        LogCatcherService service = create();
        service.submitCrashLogContent(false);
        awaitUploads(service);

        assertEquals(2, server.getErrors().size());
        JsonObject summary = json(server.getErrors().get(0));
        assertEquals(1, summary.get("num").getAsInt());
        assertEquals("model-1", summary.get("model").getAsString());
        assertEquals("tc-9", summary.get("version").getAsString());
        assertEquals("chip-1", summary.get("chip").getAsString());
        assertEquals("00:11:22", summary.get("mac").getAsString());
        assertEquals("com.example.a\n NullPointerException", server.getStacks().get("md5-new"));
        assertEquals("old stack", server.getStacks().get("md5-known"));
        // Both crash rows are expected to be marked submitted with their counts reset to 0.
        assertEquals(List.of(), rows(ServerLogInfo.CRASHLOGCONTENTURI, 0, "_id"));
        assertEquals(List.of("0", "0"), rows(ServerLogInfo.CRASHLOGCONTENTURI, 1, "logmsgcnt"));
    }

    @Test
    public void failingCrashQueryLeavesNothingToSubmit() throws Exception {
        // Dropping the crash table makes the service's query fail; the test expects it to post
        // nothing and not throw.
        new LogSqliteHelper(app, "logs.db").getWritableDatabase().execSQL("drop table crashlogs");
        LogCatcherService service = create();
        service.submitCrashLogContent(false);
        awaitUploads(service);
        assertEquals(List.of(), server.getErrors());
    }

    @Test
    public void rowsStayWhenTheServerRefusesOrTheNetworkIsDown() throws Exception {
        // A base URL with an extra path makes every post miss the server's three paths and get
        // 404, so row a must stay.
        System.setProperty("CURRENT_LOGGER_SERVER", "http://127.0.0.1:" + server.getPort() + "/missing");
        insertAppLog("a", 0, 0);
        LogCatcherService service = create();
        service.submitAppLogContent(false);
        awaitUploads(service);
        assertEquals(List.of("a"), rows(ServerLogInfo.APPLOGCONTENTURI, 0, "name"));

        controller.destroy();
        // Restores the working address so only the missing network can stop the upload.
        System.setProperty("CURRENT_LOGGER_SERVER", "127.0.0.1:" + server.getPort());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the connectivity check reports not connected.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        LogCatcherService offline = create();
        Shadows.shadowOf(app).clearStartedServices();
        insertAppLog("b", 0, 1);
        controller.withIntent(Shadows.shadowOf(app).getNextStartedService()).startCommand(0, 1);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        awaitUploads(offline);
        assertEquals(List.of(), server.getRecords());
        // Nothing was posted and both unsubmitted rows remain, newest first.
        assertEquals(List.of("b", "a"), rows(ServerLogInfo.APPLOGCONTENTURI, 0, "name"));
    }

    @Test
    public void serverUrlsJoinTheSettingAndThePathWithOneSlash() {
        LogCatcherService service = create();
        System.setProperty("CURRENT_LOGGER_SERVER", "logs.test:8080/");
        assertEquals("http://logs.test:8080/logaccesshttp-newmq/rest/shine/log", service.generalServerUrl());
        System.setProperty("CURRENT_LOGGER_SERVER", "http://logs.test");
        assertEquals("http://logs.test/logaccesshttp/rest/errorinfo/addError/", service.generalExceptionUrl());
        System.clearProperty("CURRENT_LOGGER_SERVER");
        assertEquals("http://log.example/logaccesshttp/rest/errorinfo/addErrorInfo/", service.generalExceptionInfoUrl());
    }
}
