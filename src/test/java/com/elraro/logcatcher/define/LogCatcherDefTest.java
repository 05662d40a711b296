/*
 * Checks LogCatcherDef's static getters against Java system properties: a found value is kept even
 * when the property changes, an empty one is looked up again, and a version with non-digit parts
 * gives 0. forget runs before and after each test, clearing properties and cached fields so
 * nothing carries over.
 */
package com.elraro.logcatcher.define;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogCatcherDefTest {
    @Before
    @After
    public void forget() {
        System.clearProperty("tc.MAC");
        System.clearProperty("tc.VER");
        System.clearProperty("skyuser.session");
        LogCatcherDef.mac = LogCatcherDef.type = LogCatcherDef.uid = "";
        LogCatcherDef.vercode = 0;
        LogCatcherDef.userapi = null;
    }

    @Test
    public void gettersKeepAFoundValueAndAskAgainWhileEmpty() {
        System.setProperty("tc.MAC", "mac-1");
        assertEquals("mac-1", LogCatcherDef.getMac(null));
        System.setProperty("tc.MAC", "mac-2");
        assertEquals("mac-1", LogCatcherDef.getMac(null));

        assertEquals("", LogCatcherDef.getTvType(null));
        assertEquals("", LogCatcherDef.getUserId(null));
        System.setProperty("skyuser.session", "user-1");
        // The empty user id from before was not kept, so setting the property now is seen.
        assertEquals("user-1", LogCatcherDef.getUserId(null));
    }

    @Test
    public void versionThatIsNotDigitsAndDotsGivesZero() {
        System.setProperty("tc.VER", "5.26.beta");
        assertEquals(0, LogCatcherDef.getCoocaaOSVerLong(null));
    }
}
