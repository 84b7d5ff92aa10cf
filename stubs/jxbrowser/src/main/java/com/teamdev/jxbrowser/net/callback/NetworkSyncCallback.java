// Stand-in for the engine's synchronous callbacks about network requests.
package com.teamdev.jxbrowser.net.callback;

import com.teamdev.jxbrowser.callback.SyncCallback;

public interface NetworkSyncCallback<P, R> extends NetworkCallback, SyncCallback<P, R> {
}
