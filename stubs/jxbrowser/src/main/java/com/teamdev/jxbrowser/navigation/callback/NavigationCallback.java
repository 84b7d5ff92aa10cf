// Stand-in for the engine's navigation callbacks.
package com.teamdev.jxbrowser.navigation.callback;

import com.teamdev.jxbrowser.callback.Callback;

/**
 * A callback set on a browser's navigation.
 */
public interface NavigationCallback extends Callback {
}
