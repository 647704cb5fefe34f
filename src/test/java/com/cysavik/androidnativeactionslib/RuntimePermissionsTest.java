/*
 * Pins down RuntimePermissions' result string and request flow. CheckPermission gives one '0' or
 * '1' per name, in order. RequestPermission either reports at once or adds a fragment that asks
 * the system, and the required string chooses which missing permissions count.
 */
package com.cysavik.androidnativeactionslib;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RuntimePermissionsTest {

    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private final List<String> results = new ArrayList<>();
    private final RuntimePermissionsReceiver receiver = new RuntimePermissionsReceiver() {
        public void OnPermissionResult(String result) { results.add(result); }
    };
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void checkPermissionGivesOneCharacterPerEntryInOrder() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Only RECORD_AUDIO is granted, so CAMERA, the first name, gives '0' and the result is
        // "01".
        assertEquals("01", RuntimePermissions.CheckPermission(PERMISSIONS, activity));
    }

    @Test
    public void requestReportsAtOnceWhenNothingRequiredIsMissing() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Required "10" marks only CAMERA; it is granted, so "10" is reported at once with no
        // fragment and no system request, although RECORD_AUDIO is missing.
        RuntimePermissions.RequestPermission(PERMISSIONS, activity, receiver, "10");
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("10"), results);
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void requestAsksTheSystemAndReportsItsAnswer() {
        // Required "11" with nothing granted adds the fragment, whose request shows up as an
        // activity started for a result; no result is reported yet.
        RuntimePermissions.RequestPermission(PERMISSIONS, activity, receiver, "11");
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue(results.isEmpty());

        // The fragment rechecks the application's grants instead of reading grantResults, so
        // CAMERA is granted here to give "10".
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("10"), results);
        // Having reported, the fragment has removed itself.
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }
}
