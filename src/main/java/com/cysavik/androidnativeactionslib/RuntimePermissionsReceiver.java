/*
 * Receives the '0'/'1' string from RuntimePermissions, one character per requested permission.
 */
package com.cysavik.androidnativeactionslib;

public interface RuntimePermissionsReceiver
{
    void OnPermissionResult(String result);
}
