/*
 * Checks log output through Robolectric's ShadowLog: reading a stored token writes an INFO line
 * under the tag CysavikConnect, and Logging.d writes only when its boolean argument is true.
 */
package com.cysavik.androidnativeactionslib;

import android.util.Log;

import com.cysavik.CysavikAppStub;
import com.cysavik.androidnativeactionslib.cysavik_connect.CysavikConnect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    @Test
    public void callersWriteToTheLogAndConditionalVariantsOnlyWhenAsked() {
        // storeToken true puts the encrypted token into AccountManager, so the lookup takes that
        // path, and its first log line is the peek.
        new CysavikAppStub(RuntimeEnvironment.getApplication()).signIn("ann", "token-of-ann", true);
        new CysavikConnect().getCysavikAuthToken(new CysavikConnect.OnCysavikAuthTokenReceivedListener() {
            public void onCysavikAuthTokenReceived(String token) { }
            public void onCysavikAuthTokenError(CysavikConnect.CysavikAuthTokenError error) { }
        }, RuntimeEnvironment.getApplication());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CysavikConnect");
        assertEquals(Log.INFO, logs.get(0).type);
        assertEquals("getAuthTokenFromAccountManager() encryptedAuthToken peeked", logs.get(0).msg);

        // With the flag false nothing is written under the tag.
        Logging.d("LoggingTest", false, "skipped");
        assertTrue(ShadowLog.getLogsForTag("LoggingTest").isEmpty());
        Logging.d("LoggingTest", true, "written");
        assertEquals(1, ShadowLog.getLogsForTag("LoggingTest").size());
    }
}
