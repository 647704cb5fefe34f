/*
 * Drives getCysavikToken against CysavikAppStub to pin down its two paths and each error code. A
 * token already stored encrypted in AccountManager is decrypted with no service binding; otherwise
 * the library binds to the Cysavik service and waits for its reply message. Binding and message
 * delivery run on the main looper, so each request idles it. tearDown calls CleanUpCysavikConnect
 * so that a connection left by one test can't refuse the next test's request.
 */
package com.cysavik.androidnativeactionslib;

import android.app.Application;

import com.cysavik.CysavikAppStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CysavikTokenTest {

    /**
     * Records each callback as a line such as "onSuccess token-of-ann", so whole runs can be
     * compared as lists.
     */
    private static PluginCallback recorder(final List<String> into) {
        return new PluginCallback() {
            public void onSuccess(String result) { into.add("onSuccess " + result); }
            public void onError(String error) { into.add("onError " + error); }
            public void CameraPermissionAlertPositive() { }
            public void CameraPermissionAlertNegative() { }
            public void CameraPermissionGranted() { }
            public void CameraPermissionDenied() { }
        };
    }

    private final List<String> results = new ArrayList<>();
    private final PluginCallback callback = recorder(results);

    private Application app;
    private CysavikAppStub cysavik;

    @Before
    public void setUp() {
        results.clear();
        app = RuntimeEnvironment.getApplication();
        // Each test starts with com.cysavik installed and its service bindable, but with no
        // account signed in.
        cysavik = new CysavikAppStub(app);
    }

    @After
    public void tearDown() {
        AndroidNativeActions.getInstance().CleanUpCysavikConnect();
    }

    /**
     * Clears results first so the list holds only this request's callbacks; it returns that same
     * list, so later idling can still add to it, as the SILENT case relies on.
     */
    private List<String> request() {
        results.clear();
        AndroidNativeActions.getInstance().getCysavikToken(app, callback);
        ShadowLooper.idleMainLooper();
        return results;
    }

    @Test
    public void accountTokenIsDecryptedWithoutBinding() {
        cysavik.signIn("ann", "token-of-ann", true);
        assertEquals(Arrays.asList("onSuccess token-of-ann"), request());
        // The account path never binds: no service connection is made at all.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void serviceTokenComesBackAndASecondRequestMeanwhileIsRefused() {
        cysavik.signIn("bob", "token-of-bob", false);
        List<String> second = new ArrayList<>();
        AndroidNativeActions.getInstance().getCysavikToken(app, callback);
        // The second call comes before the looper runs, while the first is still pending, so it is
        // refused with SERVICE_NOT_WORKING and the first still gets its token.
        AndroidNativeActions.getInstance().getCysavikToken(app, recorder(second));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("onError SERVICE_NOT_WORKING"), second);
        assertEquals(Arrays.asList("onSuccess token-of-bob"), results);
        // After a successful reply the library unregisters, so the service holds no client.
        assertNull(cysavik.client);
    }

    @Test
    public void eachFailureGivesItsCode() {
        // With no account, the service has no token and answers MSG_NOT_REGISTERED.
        assertEquals(Arrays.asList("onError CYSAVIK_IS_NOT_REGISTERED"), request());
        // Clean-up between cases, or the next request would be refused while the previous
        // connection remains.
        AndroidNativeActions.getInstance().CleanUpCysavikConnect();

        cysavik.signIn("bob", "token-of-bob", false);
        cysavik.mode = CysavikAppStub.Mode.OFFLINE;
        assertEquals(Arrays.asList("onError NETWORK_ERROR"), request());
        AndroidNativeActions.getInstance().CleanUpCysavikConnect();

        cysavik.mode = CysavikAppStub.Mode.FAILING;
        assertEquals(Arrays.asList("onError UNEXPECTED_ERROR"), request());
        AndroidNativeActions.getInstance().CleanUpCysavikConnect();

        cysavik.mode = CysavikAppStub.Mode.SILENT;
        assertTrue(request().isEmpty());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // SILENT sends no reply, so nothing arrives at first; advancing the clock five seconds
        // brings UNEXPECTED_ERROR, so a timeout fires within that span.
        assertEquals(Arrays.asList("onError UNEXPECTED_ERROR"), results);
        AndroidNativeActions.getInstance().CleanUpCysavikConnect();

        // Binding now fails outright, which is reported as SERVICE_CONNECTING_ERROR.
        shadowOf(app).declareComponentUnbindable(CysavikAppStub.SERVICE);
        assertEquals(Arrays.asList("onError SERVICE_CONNECTING_ERROR"), request());
    }

    @Test
    public void cleanUpUnbindsAndLetsTheNextRequestStart() {
        cysavik.signIn("bob", "token-of-bob", false);
        cysavik.mode = CysavikAppStub.Mode.SILENT;
        assertTrue(request().isEmpty());
        assertNotNull(cysavik.client);

        AndroidNativeActions.getInstance().CleanUpCysavikConnect();
        ShadowLooper.idleMainLooper();
        assertNull(cysavik.client);
        // Clean-up both unregisters the waiting client and unbinds exactly one service connection.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        cysavik.mode = CysavikAppStub.Mode.ONLINE;
        // After clean-up a new request starts and succeeds.
        assertEquals(Arrays.asList("onSuccess token-of-bob"), request());
    }
}
