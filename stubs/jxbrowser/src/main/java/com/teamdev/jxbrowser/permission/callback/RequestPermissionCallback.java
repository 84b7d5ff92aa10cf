// Stand-in for the engine's callback of a web page asking for a permission: grant or deny it.
package com.teamdev.jxbrowser.permission.callback;

import com.teamdev.jxbrowser.callback.AsyncCallback;
import com.teamdev.jxbrowser.permission.PermissionType;

public interface RequestPermissionCallback
        extends PermissionCallback, AsyncCallback<RequestPermissionCallback.Params, RequestPermissionCallback.Action> {

    interface Params {

        PermissionType permissionType();
    }

    interface Action {

        void grant();

        void deny();
    }
}
