package com.elraro.logcatcher.cp;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;

import com.skyworth.framework.skysdk.logger.ServerLogInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static ContentValues appLog(String name, int realtime) {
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

    @Test
    public void appLogInsertedThroughTheManifestsProviderComesBack() {
        resolver.insert(ServerLogInfo.APPLOGINSERTURI, appLog("com.example.a", 0));
        try (Cursor cursor = resolver.query(ContentUris.withAppendedId(ServerLogInfo.APPLOGCONTENTURI, 0),
                new String[] {"name", "realtime"}, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("com.example.a", cursor.getString(0));
        }
    }
}
