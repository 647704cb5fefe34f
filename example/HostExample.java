/*
 * Plays the Unity game's part under Robolectric, the Android host here: it builds the game's
 * Activity, installs the Cysavik stand-in of stubs/ (signing in a user with the token of -Dtoken=,
 * if one is given), starts each job the way the game does and prints each result as the game's
 * callbacks receive it. -Dpermissions= takes comma-separated permission names, all required.
 */
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.cysavik.CysavikAppStub;
import com.cysavik.androidnativeactionslib.AndroidNativeActions;
import com.cysavik.androidnativeactionslib.PluginCallback;
import com.cysavik.androidnativeactionslib.RuntimePermissions;
import com.cysavik.androidnativeactionslib.RuntimePermissionsReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs under RobolectricTestRunner, so Activity, AccountManager, bound services and the main
 * looper are all served by Robolectric's shadows inside the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Constructing CysavikAppStub installs the com.cysavik package and registers its service
        // binder, so it must come before isCysavikInstalled and the token request, or both see no
        // Cysavik app.
        CysavikAppStub cysavik = new CysavikAppStub(activity.getApplication());
        String token = System.getProperty("token", "");
        // With storeToken false no token goes into AccountManager, so the token can only come back
        // from the bound service; with no -Dtoken= the request ends in onError, as
        // CysavikTokenTest shows with CYSAVIK_IS_NOT_REGISTERED.
        if (!token.isEmpty()) cysavik.signIn("player", token, false);

        AndroidNativeActions actions = AndroidNativeActions.getInstance();
        System.out.println("isCysavikInstalled: " + actions.isCysavikInstalled(activity));
        actions.getCysavikToken(activity, new PluginCallback() {
            public void onSuccess(String result) { System.out.println("onSuccess(\"" + result + "\")"); }
            public void onError(String error) { System.out.println("onError(\"" + error + "\")"); }
            public void CameraPermissionAlertPositive() { }
            public void CameraPermissionAlertNegative() { }
            public void CameraPermissionGranted() { }
            public void CameraPermissionDenied() { }
        });
        // Binding and the service's replies run on the paused main looper, so nothing is printed
        // until it is idled.
        ShadowLooper.idleMainLooper();
        // Unbinds from the service so that a later token request can start again, as
        // CysavikTokenTest's clean-up test shows.
        actions.CleanUpCysavikConnect();

        // Names are split on commas without trimming, so "a, b" keeps a leading space in the
        // second name.
        String[] permissions = System.getProperty("permissions",
                "android.permission.CAMERA,android.permission.RECORD_AUDIO").split(",");
        System.out.println("CheckPermission: " + RuntimePermissions.CheckPermission(permissions, activity));
        RuntimePermissions.RequestPermission(permissions, activity, new RuntimePermissionsReceiver() {
            public void OnPermissionResult(String result) { System.out.println("OnPermissionResult: " + result); }
        }, new String(new char[permissions.length]).replace('\0', '1'));
        // Idling lets the fragment be added and ask the system, which Robolectric records as an
        // activity started for a result.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Null when nothing required was missing; the receiver has then already printed its
        // result.
        if (request != null) {
            // The system's dialog: the first permission is granted, the rest are denied.
            int[] grantResults = new int[permissions.length];
            Arrays.fill(grantResults, PackageManager.PERMISSION_DENIED);
            grantResults[0] = PackageManager.PERMISSION_GRANTED;
            // The fragment rechecks the application's grants and ignores grantResults, so the
            // grant is made here too; with the default names the receiver prints "10".
            shadowOf(activity.getApplication()).grantPermissions(permissions[0]);
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grantResults));
            // Delivers the fragment's onRequestPermissionsResult and then its own removal.
            ShadowLooper.idleMainLooper();
        }

        actions.showCameraAccessAlert(activity);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button opens this app's details page in Settings, so the action is
        // ACTION_APPLICATION_DETAILS_SETTINGS and the data is a package: URI of this app.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        System.out.println("Settings opened: " + settings.getAction() + " " + settings.getData());
    }
}
