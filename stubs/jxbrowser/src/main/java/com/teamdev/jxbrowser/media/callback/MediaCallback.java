// Stand-in for the engine's callbacks about media devices.
package com.teamdev.jxbrowser.media.callback;

import com.teamdev.jxbrowser.callback.Callback;

public interface MediaCallback extends Callback {
}
