/*
 * Runs LogAnchorService against the real provider and waits in real time for its periodic work to
 * change anchor rows. command sends start or end intents for one package and drains the main
 * looper, row reads needsubmit and endtime through the anchor check URI, and waitFor polls until a
 * condition holds. The first test shows running anchors keep moving their end time until ended;
 * the second shows a run that fails on a missing table does not stop later ones.
 */
package com.elraro.logcatcher.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.elraro.logcatcher.cp.AnchorSqliteHelper;
import com.elraro.logcatcher.cp.ProviderTest;
import com.skyworth.framework.skysdk.logger.ServerLogInfo;
import com.skyworth.framework.skysdk.util.SkyJSONUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LogAnchorServiceTest {
    private static final String PKG = "com.example.player";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Built per test and destroyed in stop, so the service's own timing does not run into the next
     * test.
     */
    private ServiceController<LogAnchorService> controller;

    @After
    public void stop() {
        if (controller != null)
            controller.destroy();
    }

    private void command(String action, String anchorkey) {
        controller.withIntent(new Intent(action).putExtra("pkgname", PKG).putExtra("anchorkey", anchorkey))
                .startCommand(0, 1);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** needsubmit and endtime of the anchor row, endtime 0 while it has none. */
    private long[] row(String anchorkey) {
        String path = SkyJSONUtil.getInstance().compile(Map.of("anchorkey", anchorkey, "pkgkey", PKG));
        try (Cursor cursor = resolver.query(ServerLogInfo.ANCHORLOGCHECKNOSUBMITURI.buildUpon().appendPath(path).build(),
                new String[] {"needsubmit", "endtime"}, null, null, null)) {
            cursor.moveToFirst();
            return new long[] {cursor.getLong(0), cursor.getLong(1)};
        }
    }

    /**
     * The service's updates come on its own timing, not the main looper, so this polls every 100
     * ms in real time and fails after 8 s.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + 8_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("not within 8 s", System.nanoTime() < end);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void runningAnchorsMoveTheirEndTimeUntilEnded() {
        for (String key : new String[] {"play", "load"})
            resolver.insert(ServerLogInfo.ANCHORLOGINSERTURI, ProviderTest.anchor(key, PKG));
        // Lists PKG as a running process so the service sees the anchor's package as alive.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(PKG, 42, new String[] {PKG});
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));

        controller = Robolectric.buildService(LogAnchorService.class).create();
        command("com.skyworth.log.anchorstart", "play");
        command("com.skyworth.log.anchorstart", "load");
        // Both anchors get an end time, then play's end time is expected to grow past the first
        // value, showing it is updated again and again while running.
        waitFor(() -> row("play")[1] > 0 && row("load")[1] > 0);
        long firstEnd = row("play")[1];
        waitFor(() -> row("play")[1] > firstEnd);

        // Ending load sets its needsubmit to 0 while play, still running, keeps 1.
        command("com.skyworth.log.anchorend", "load");
        waitFor(() -> row("load")[0] == 0);
        assertEquals(1, row("play")[0]);
    }

    @Test
    public void anchorsAreStillProcessedAfterAFailedEndUpdate() throws Exception {
        AnchorSqliteHelper helper = new AnchorSqliteHelper(app, "anchorlogs.db");
        SQLiteDatabase db = helper.getWritableDatabase();
        // Drops the anchor table under the provider so the service's first run meets an error.
        db.execSQL("drop table anchorlogs");
        controller = Robolectric.buildService(LogAnchorService.class).create();
        command("com.skyworth.log.anchorend", "play");
        Thread.sleep(5000); // the first run, 3 s after creation, fails on the missing table

        // Recreates the table on the same open database, so the insert and later runs work again.
        helper.onCreate(db);
        resolver.insert(ServerLogInfo.ANCHORLOGINSERTURI, ProviderTest.anchor("play", PKG));
        command("com.skyworth.log.anchorend", "play");
        waitFor(() -> row("play")[0] == 0);
    }
}
