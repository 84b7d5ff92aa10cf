// Stand-in for the engine (the Chromium process behind browsers): made by EngineImpl, which checks
// the licence key and starts no Chromium process.
package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.engine.event.EngineEvent;
import com.teamdev.jxbrowser.engine.internal.EngineImpl;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.net.Network;
import com.teamdev.jxbrowser.permission.Permissions;

/**
 * The browser engine: it makes browsers and holds what they share.
 */
public interface Engine extends AutoCloseable {

    /**
     * @throws LicenseException if the options carry no valid licence key
     */
    static Engine newInstance(EngineOptions options) {
        return EngineImpl.newInstance(options);
    }

    EngineOptions options();

    Browser newBrowser();

    Network network();

    Permissions permissions();

    Widevine widevine();

    <E extends EngineEvent> Subscription on(Class<E> eventClass, Observer<E> observer);

    boolean isClosed();

    @Override
    void close();
}
