// Stand-in for the engine's callbacks about network requests.
package com.teamdev.jxbrowser.net.callback;

import com.teamdev.jxbrowser.callback.Callback;

public interface NetworkCallback extends Callback {
}
