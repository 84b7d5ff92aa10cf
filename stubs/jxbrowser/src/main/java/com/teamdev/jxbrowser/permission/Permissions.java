// Stand-in for the engine's permissions: the callbacks the application gives for the permission
// requests of web pages.
package com.teamdev.jxbrowser.permission;

import com.teamdev.jxbrowser.permission.callback.PermissionCallback;

public interface Permissions {

    /**
     * @return the callback of the type set before, or null
     */
    <C extends PermissionCallback> C set(Class<C> callbackClass, C callback);
}
