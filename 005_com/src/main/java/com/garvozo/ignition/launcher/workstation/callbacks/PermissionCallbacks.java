/*
 * Answers each browser permission request immediately through the callback's tell object: local
 * network access is granted and every other permission type is denied.
 */
package com.garvozo.ignition.launcher.workstation.callbacks;

import com.teamdev.jxbrowser.permission.PermissionType;
import com.teamdev.jxbrowser.permission.Permissions;
import com.teamdev.jxbrowser.permission.callback.RequestPermissionCallback;

public final class PermissionCallbacks {

    public static void apply(Permissions permissions) {
        permissions.set(RequestPermissionCallback.class, (params, tell) -> {
            if (params.permissionType() == PermissionType.LOCAL_NETWORK_ACCESS) {
                tell.grant();
            } else {
                tell.deny();
            }
        });
    }

    private PermissionCallbacks() {
    }
}
