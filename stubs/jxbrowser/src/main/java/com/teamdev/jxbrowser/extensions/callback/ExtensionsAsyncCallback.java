// Stand-in for the engine's asynchronous callbacks about extensions.
package com.teamdev.jxbrowser.extensions.callback;

import com.teamdev.jxbrowser.callback.AsyncCallback;

public interface ExtensionsAsyncCallback<P, A> extends AsyncCallback<P, A> {
}
