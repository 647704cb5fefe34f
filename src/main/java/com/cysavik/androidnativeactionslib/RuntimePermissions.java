/*
 * Reports which permissions in a list the app holds, as a string of '0' and '1' with one character
 * per entry, in list order. Below API 23, an entry counts as held when the manifest requests it;
 * from API 23 on, checkSelfPermission decides. RequestPermission checks first and reports through
 * the receiver at once. If a required entry is missing, it instead adds a
 * RuntimePermissionsFragment that carries the receiver and the permission array.
 */
package com.cysavik.androidnativeactionslib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;

public class RuntimePermissions
{
    /**
     * No FLAG_ACTIVITY_NEW_TASK is set, unlike goToAppSettings, so a non-Activity context cannot
     * start this page.
     */
    public static void OpenSettings(Context context)
    {
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(uri);
        context.startActivity(intent);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static String CheckPermission(String[] permissions, Context context)
    {
        String result = "";

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            // Every entry starts at 0, so entries absent from the manifest stay 0, and all of them
            // stay 0 if the package lookup fails.
            ArrayList<Integer> granted = new ArrayList<>(permissions.length);
            for (int i = 0; i < permissions.length; i++)
            {
                granted.add(0);
            }

            try
            {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
                String[] requested = info.requestedPermissions;

                if (requested != null)
                {
                    // count holds the list entries not yet matched, so the scan can stop once all
                    // are found. A duplicate list entry always matches its first copy, leaving the
                    // later copy 0 and count above zero.
                    int count = permissions.length;

                    for (String request : requested)
                    {
                        int index = 0;
                        for (index = 0; index < permissions.length; index++)
                        {
                            if (permissions[index].equals(request)) break;
                        }

                        if (index < permissions.length)
                        {
                            granted.set(index, 1);

                            count -= 1;
                            if (count <= 0) break;
                        }
                    }
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {

            }

            // Example: for the list CAMERA, RECORD_AUDIO with only CAMERA in the manifest, the
            // result is "10".
            for (int i = 0; i < granted.size(); i++)
            {
                result += granted.get(i);
            }
        }
        else
        {
            for (int i = 0; i < permissions.length; i++)
            {
                result += (context.checkSelfPermission(permissions[i]) == PackageManager.PERMISSION_GRANTED) ? '1' : '0';
            }
        }

        return result;
    }

    public static void RequestPermission (String[] permissions, Context context, RuntimePermissionsReceiver receiver, String config)
    {
        String checkResult = CheckPermission(permissions, context);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            receiver.OnPermissionResult(checkResult);
        }
        else
        {
            // config runs parallel to permissions: '0' marks an entry optional and any other
            // character marks it required. Both config and checkResult must be at least
            // permissions.length long, or charAt throws.
            boolean hasMissingRequired = false;

            for (int i = 0; i < permissions.length; i++)
            {
                // Example: checkResult "01" with config "10" leaves entry 0 missing and required,
                // so the fragment path runs; with config "01" the result "01" is reported
                // directly.
                if (checkResult.charAt(i) == '0' && config.charAt(i) != '0')
                {
                    hasMissingRequired = true;
                    break;
                }
            }

            if (!hasMissingRequired)
            {
                receiver.OnPermissionResult(checkResult);
            }
            else
            {
                // The permission array goes in under the key RTP_Permissions, while the receiver
                // is set directly on the fragment's field.
                Bundle arguments = new Bundle();
                arguments.putStringArray("RTP_Permissions", permissions);

                RuntimePermissionsFragment fragment = new RuntimePermissionsFragment();
                fragment.permissionReceiver = receiver;
                // The fragment is added with container id 0, so it gets no view, and this path
                // needs context to be an Activity for the cast.
                fragment.setArguments(arguments);

                ((Activity)context).getFragmentManager().beginTransaction().add(0, fragment).commit();
            }
        }
    }
}
