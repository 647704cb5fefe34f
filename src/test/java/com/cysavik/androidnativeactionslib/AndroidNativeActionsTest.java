/*
 * Checks the helpers of AndroidNativeActions that do not involve tokens: package detection, the
 * app settings Intent and the alert dialogs, down to what each button starts. Each test gets a
 * fresh resumed Activity from setUp and reads the activities it started through its shadow.
 */
package com.cysavik.androidnativeactionslib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.cysavik.CysavikAppStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AndroidNativeActionsTest {

    private final AndroidNativeActions actions = AndroidNativeActions.getInstance();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The two settings callers are told apart only by FLAG_ACTIVITY_NEW_TASK; both must target
     * this app's own package with a package: URI.
     */
    private void assertSettingsPage(Intent intent, boolean newTask) {
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals(Uri.fromParts("package", activity.getPackageName(), null), intent.getData());
        assertEquals(newTask, (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void installedOnlyOnceThePackageIsThere() {
        // No com.cysavik package exists until a CysavikAppStub is built, because constructing one
        // installs it.
        assertFalse(actions.isCysavikInstalled(activity));
        new CysavikAppStub(activity.getApplication());
        assertTrue(actions.isCysavikInstalled(activity));
        assertTrue(AndroidNativeActions.isAppInstalled(activity, "com.cysavik"));
        // The whole name has to match, so a name that merely starts with com.cysavik gives false.
        assertFalse(AndroidNativeActions.isAppInstalled(activity, "com.cysavik.absent"));
    }

    @Test
    public void settingsPageOpensForThisApp() {
        AndroidNativeActions.goToAppSettings(activity);
        assertSettingsPage(shadowOf(activity).getNextStartedActivity(), true);
        RuntimePermissions.OpenSettings(activity);
        // OpenSettings starts the same page as goToAppSettings, but without
        // FLAG_ACTIVITY_NEW_TASK.
        assertSettingsPage(shadowOf(activity).getNextStartedActivity(), false);
    }

    @Test
    public void alertsShowTheirTextAndRunTheirButtons() {
        // With a null activity no dialog is shown and no exception is raised.
        actions.showCameraAccessAlert(null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        final List<Integer> clicks = new ArrayList<>();
        actions.ShowAlert(activity, "Title", "Message", "Yes", "No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { clicks.add(which); }
        }, null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(alert).getTitle());
        assertEquals("Message", shadowOf(alert).getMessage());
        assertEquals("Yes", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals("No", alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Button clicks reach their listener through the main looper, so it is idled before the
        // clicks are counted.
        ShadowLooper.idleMainLooper();
        assertEquals(1, clicks.size());

        actions.showCameraAccessAlert(activity);
        alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No access to the camera", shadowOf(alert).getTitle());
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(alert.isShowing());
        // The negative button of the camera alert only dismisses it and starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        actions.showCameraAccessAlert(activity);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button of the camera alert opens the app settings page as a new task.
        assertSettingsPage(shadowOf(activity).getNextStartedActivity(), true);
    }
}
