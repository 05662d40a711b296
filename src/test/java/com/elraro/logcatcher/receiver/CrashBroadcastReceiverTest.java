/*
 * Sends the crash broadcast within the app's package and expects the receiver to start
 * LogCatcherService with the crash's package and log path in a "crash" bundle, then starts that
 * service with the intent and calls immeditelySubmit.
 */
package com.elraro.logcatcher.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.elraro.logcatcher.service.LogCatcherService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CrashBroadcastReceiverTest {
    @Test
    public void crashBroadcastStartsLogCatcherServiceWithTheCrash() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.elraro.logcrash.catched").setPackage(app.getPackageName())
                .putExtra("package_name", "com.example.a").putExtra("log_file_path", "/data/crash/a.log"));
        // Broadcasts are delivered on the main looper, so it is run until idle before the started
        // service is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(LogCatcherService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.elraro.logcatcher", started.getAction());
        Bundle crash = started.getBundleExtra("crash");
        assertEquals("com.example.a", crash.getString("package_name"));
        assertEquals("/data/crash/a.log", crash.getString("log_file_path"));

        ServiceController<LogCatcherService> controller =
                Robolectric.buildService(LogCatcherService.class, started).create().startCommand(0, 1);
        controller.get().immeditelySubmit();
        // After immeditelySubmit the main looper still has queued work, which is the expected sign
        // that the submit was scheduled there rather than run at once.
        assertFalse(Shadows.shadowOf(Looper.getMainLooper()).isIdle());
        controller.destroy();
    }
}
