// Stand-in for the engine's callbacks about permission requests.
package com.teamdev.jxbrowser.permission.callback;

import com.teamdev.jxbrowser.callback.Callback;

public interface PermissionCallback extends Callback {
}
