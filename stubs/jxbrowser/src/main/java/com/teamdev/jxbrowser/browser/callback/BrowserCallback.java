// Stand-in for the engine's browser callbacks.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.callback.Callback;

/**
 * A callback set on a browser.
 */
public interface BrowserCallback extends Callback {
}
