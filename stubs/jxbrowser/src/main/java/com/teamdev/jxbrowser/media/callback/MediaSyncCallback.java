// Stand-in for the engine's synchronous callbacks about media devices.
package com.teamdev.jxbrowser.media.callback;

import com.teamdev.jxbrowser.callback.SyncCallback;

public interface MediaSyncCallback<P, R> extends MediaCallback, SyncCallback<P, R> {
}
