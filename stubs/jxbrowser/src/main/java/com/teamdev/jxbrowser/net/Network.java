// Stand-in for the engine's network: the callbacks the application gives for its requests.
package com.teamdev.jxbrowser.net;

import com.teamdev.jxbrowser.net.callback.NetworkCallback;

public interface Network {

    /**
     * @return the callback of the type set before, or null
     */
    <C extends NetworkCallback> C set(Class<C> callbackClass, C callback);
}
