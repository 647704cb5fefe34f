/*
 * Receives string results and error codes from AndroidNativeActions, plus four argument-less
 * camera-permission events.
 */
package com.cysavik.androidnativeactionslib;

public interface PluginCallback {
    void onSuccess (String result);
    void onError (String error);

    void CameraPermissionAlertPositive ();
    void CameraPermissionAlertNegative ();
    void CameraPermissionGranted ();
    void CameraPermissionDenied ();
}
