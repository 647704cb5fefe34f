/*
 * Added by RuntimePermissions.RequestPermission when a required permission is missing: it asks the
 * system for the permissions under the argument RTP_Permissions, reports the CheckPermission string
 * for them to permissionReceiver once the system answers, and then removes itself.
 */
package com.cysavik.androidnativeactionslib;

import android.app.Fragment;
import android.os.Bundle;

public class RuntimePermissionsFragment extends Fragment
{
    private static final int PERMISSIONS_REQUEST_CODE = 1;

    RuntimePermissionsReceiver permissionReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestPermissions(getArguments().getStringArray("RTP_Permissions"), PERMISSIONS_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        permissionReceiver.OnPermissionResult(RuntimePermissions.CheckPermission(getArguments().getStringArray("RTP_Permissions"), getActivity()));
        getFragmentManager().beginTransaction().remove(this).commit();
    }
}
