// Stand-in for the engine's browser: made by BrowserImpl, which has no Chromium renderer behind
// it, so it loads and shows nothing.
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.browser.callback.BrowserCallback;
import com.teamdev.jxbrowser.browser.event.BrowserEvent;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.Navigation;
import com.teamdev.jxbrowser.profile.Profile;
import com.teamdev.jxbrowser.ui.Bitmap;
import com.teamdev.jxbrowser.zoom.Zoom;

import java.util.Optional;

/**
 * A web browser: one page, its navigation and its frames.
 */
public interface Browser extends AutoCloseable {

    Engine engine();

    Profile profile();

    Navigation navigation();

    BrowserSettings settings();

    Zoom zoom();

    DevTools devTools();

    /**
     * @return the page's main frame, empty while no page is loaded
     */
    Optional<Frame> mainFrame();

    Bitmap favicon();

    /**
     * @return an image of what the browser shows
     */
    Bitmap bitmap();

    <C extends BrowserCallback> C set(Class<C> callbackClass, C callback);

    <C extends BrowserCallback> Optional<C> get(Class<C> callbackClass);

    <C extends BrowserCallback> C remove(Class<C> callbackClass);

    <E extends BrowserEvent> Subscription on(Class<E> eventClass, Observer<E> observer);

    boolean isClosed();

    @Override
    void close();
}
