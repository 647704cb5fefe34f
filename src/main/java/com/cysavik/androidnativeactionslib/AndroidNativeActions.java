/*
 * Singleton bridge that checks whether a package is installed, fetches an auth token through one
 * CysavikConnect, opens this app's system settings page and shows two-button alerts. The token
 * result reaches a PluginCallback as success text or as an error-code string. The single instance
 * is built eagerly, so its CysavikConnect is created once and shared by every token request until
 * CleanUpCysavikConnect destroys it. The camera alert passes through ShowAlert into createDialog,
 * and its positive button leads to goToAppSettings.
 */
package com.cysavik.androidnativeactionslib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.cysavik.androidnativeactionslib.cysavik_connect.CysavikConnect;

public class AndroidNativeActions {

    private static final String LOGTAG = "CLASHAR";
    public static final int CAMERA_PERMISSION_CODE = 1;
    private Activity unityActivity;

    public static AndroidNativeActions getInstance() {
        return ourInstance;
    }

    /**
     * Created when the class loads, so getInstance never returns null and the constructor runs
     * exactly once.
     */
    private static final AndroidNativeActions ourInstance = new AndroidNativeActions();
    /**
     * The callback of the latest getCysavikToken call; each request's listener answers the
     * callback that its own call was given.
     */
    private PluginCallback unityCallback;
    private Context unityContext;
    private CysavikConnect mCysavikConnect;

    private AndroidNativeActions() {
        mCysavikConnect = new CysavikConnect();
        Log.i(LOGTAG, "Created AndroidNativeActions");
    }

    public boolean isCysavikInstalled(Context context) {
        return isAppInstalled(context, "com.cysavik");
    }

    /**
     * getApplicationInfo serves only as a lookup here: NameNotFoundException means the package is
     * absent, and any normal return means it is present.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The token arrives asynchronously through the listener, and each outcome becomes one
     * onSuccess or onError call on the callback given with it.
     */
    public void getCysavikToken(Context context, PluginCallback callback) {
        unityCallback = callback;
        // While the connection reports isWorking, the request is refused with SERVICE_NOT_WORKING
        // and no new token request starts.
        if (mCysavikConnect.isWorking()) {
            unityCallback.onError("SERVICE_NOT_WORKING");
            return;
        }
        mCysavikConnect.getCysavikAuthToken(new CysavikConnect.OnCysavikAuthTokenReceivedListener() {
            @Override
            public void onCysavikAuthTokenReceived(String authToken) {
                Log.i("CysavikConnect", "Cysavik authToken received = " + authToken);
                callback.onSuccess(authToken.toString());
            }

            @Override
            public void onCysavikAuthTokenError(CysavikConnect.CysavikAuthTokenError cysavikAuthTokenError) {
                // Each listed enum value is forwarded as a string equal to its own name, so the
                // receiver can match on plain text.
                switch (cysavikAuthTokenError) {
                case UNEXPECTED_ERROR:
                    Log.i("CysavikConnect", "Unexpected error happened");
                    callback.onError("UNEXPECTED_ERROR");
                    break;
                case NETWORK_ERROR:
                    Log.i("CysavikConnect", "Network error happened");
                    callback.onError("NETWORK_ERROR");
                    break;
                case CYSAVIK_IS_NOT_REGISTERED:
                    Log.i("CysavikConnect", "Cysavik is not registered");
                    callback.onError("CYSAVIK_IS_NOT_REGISTERED");
                    break;
                case SERVICE_CONNECTING_ERROR:
                    Log.i("CysavikConnect", "Service connecting error happened. It seems like an old version");
                    callback.onError("SERVICE_CONNECTING_ERROR");
                    break;
                // Any unlisted error value produces no callback, so the caller gets no reply for
                // that request.
                default:
                    break;
                }
            }
        }, context);
    }

    /**
     * Releases the connection created in the constructor, which every later getCysavikToken call
     * on this singleton still uses.
     */
    public void CleanUpCysavikConnect() {
        mCysavikConnect.destroy();
    }

    /**
     * Targets this app's own package page; FLAG_ACTIVITY_NEW_TASK makes the settings screen start
     * as a new task.
     */
    public static void goToAppSettings(Activity context) {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.i(LOGTAG, "GOING TO APP SETTING HERE");
        context.startActivity(intent);
    }

    /**
     * A null activity only writes a log line; otherwise Settings calls goToAppSettings, and Cancel
     * has a null listener, so it only dismisses the dialog.
     */
    public void showCameraAccessAlert(final Activity activity) {
        if (activity == null) {
            Log.i("DSADSAGHJGDHSAGHDLSDLJSHLDSDSD", "--------------------------------");
        }
        else {
            Log.i("DSADSAGHJGDHSAGHDLSDLJSHLDSDSD", "----------------------------------");
            ShowAlert(activity, "No access to the camera", "Camera permission is needed to play our game.",
                    "Settings", "Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            goToAppSettings(activity);
                        }
                    }, null);
        }
    }

    /**
     * The dialog is shown immediately after it is built.
     */
    public void ShowAlert(Activity activity, String title, String message,
                          String positiveButtonLabel, String negativeButtonLabel,
                          DialogInterface.OnClickListener positiveButtonListener,
                          DialogInterface.OnClickListener negativeButtonListener
    ) {
        createDialog(activity, title, message, positiveButtonLabel, negativeButtonLabel, positiveButtonListener, negativeButtonListener).show();
    }

    public Dialog createDialog(Activity activity, String title, String message,
                               String positiveButtonLabel, String negativeButtonLabel,
                               final DialogInterface.OnClickListener positiveButtonListener,
                               DialogInterface.OnClickListener negativeButtonListener
    ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message)
                .setTitle(title)
                .setPositiveButton(positiveButtonLabel, positiveButtonListener)
                .setNegativeButton(negativeButtonLabel, negativeButtonListener);
        // create only builds the dialog, so callers of createDialog must call show themselves.
        return builder.create();
    }
}
