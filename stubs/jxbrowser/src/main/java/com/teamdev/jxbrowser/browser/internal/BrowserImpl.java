// Stand-in for the engine's browser implementation. There is no Chromium renderer behind it: it
// has no frames, its navigation's requests fail (and say so), its images are blank; its callbacks,
// observers and settings are kept as given.
package com.teamdev.jxbrowser.browser.internal;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.BrowserSettings;
import com.teamdev.jxbrowser.browser.DevTools;
import com.teamdev.jxbrowser.browser.callback.BrowserCallback;
import com.teamdev.jxbrowser.browser.event.BrowserClosed;
import com.teamdev.jxbrowser.browser.event.BrowserEvent;
import com.teamdev.jxbrowser.engine.internal.EngineImpl;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.internal.CloseableImpl;
import com.teamdev.jxbrowser.internal.rpc.BrowserId;
import com.teamdev.jxbrowser.internal.rpc.ServiceConnectionImpl;
import com.teamdev.jxbrowser.internal.rpc.transport.Connection;
import com.teamdev.jxbrowser.logging.Logger;
import com.teamdev.jxbrowser.navigation.internal.NavigationImpl;
import com.teamdev.jxbrowser.profile.internal.ProfileImpl;
import com.teamdev.jxbrowser.ui.Bitmap;
import com.teamdev.jxbrowser.zoom.Zoom;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class BrowserImpl extends CloseableImpl implements Browser {

    private static final AtomicLong IDS = new AtomicLong();
    private static final Map<BrowserId, BrowserImpl> BROWSERS = new ConcurrentHashMap<>();

    private final BrowserId id;
    private final EngineImpl engine;
    private final ProfileImpl profile;
    private final ServiceConnectionImpl<Object> local;
    private final NavigationImpl navigation;
    private final BrowserSettingsImpl settings;
    private final BrowserWidget widget;
    private final BrowserDragAndDrop dragAndDrop = new BrowserDragAndDrop();
    private volatile boolean zoomEnabled = true;

    public BrowserImpl(EngineImpl engine, ProfileImpl profile) {
        this.id = BrowserId.newBuilder().setValue(IDS.incrementAndGet()).build();
        this.engine = engine;
        this.profile = profile;
        this.local = new ServiceConnectionImpl<>(id, engine.connection(), c -> new Object());
        this.navigation = new NavigationImpl(this);
        this.settings = new BrowserSettingsImpl(this);
        this.widget = new BrowserWidget(this);
        BROWSERS.put(id, this);
    }

    /**
     * @return the open browser of the id
     * @throws IllegalStateException if there is none
     */
    public static BrowserImpl of(BrowserId id) {
        BrowserImpl browser = BROWSERS.get(id);
        if (browser == null) {
            throw new IllegalStateException("No browser with id " + id.getValue());
        }
        return browser;
    }

    public BrowserId id() {
        return id;
    }

    public Connection connection() {
        return engine.connection();
    }

    public BrowserWidget widget() {
        return widget;
    }

    public BrowserDragAndDrop dragAndDrop() {
        return dragAndDrop;
    }

    @Override
    public EngineImpl engine() {
        return engine;
    }

    @Override
    public ProfileImpl profile() {
        return profile;
    }

    @Override
    public NavigationImpl navigation() {
        return navigation;
    }

    @Override
    public BrowserSettings settings() {
        return settings;
    }

    @Override
    public Zoom zoom() {
        return new Zoom() {
            @Override
            public void enable() {
                zoomEnabled = true;
            }

            @Override
            public void disable() {
                zoomEnabled = false;
            }

            @Override
            public boolean isEnabled() {
                return zoomEnabled;
            }
        };
    }

    @Override
    public DevTools devTools() {
        return new DevTools() {
            @Override
            public void show() {
                // In this stub, show() only logs a warning; in JxBrowser it opens the DevTools
                // window for this browser.
                Logger.warn("DevTools cannot be shown: the browser engine stand-in runs no Chromium process");
            }

            @Override
            public Optional<String> remoteDebuggingUrl() {
                // Always empty in this stub, while JxBrowser gives the DevTools URL when the
                // engine was started with a remote debugging port.
                return Optional.empty();
            }
        };
    }

    /**
     * @return empty: without a renderer no page is ever loaded
     */
    @Override
    public Optional<Frame> mainFrame() {
        checkNotClosed();
        // JxBrowser gives the main frame once a document is loaded; here it is empty on every call
        // that passes the closed check.
        return Optional.empty();
    }

    @Override
    public Bitmap favicon() {
        // JxBrowser gives the favicon of the loaded page; this stub always gives a blank bitmap.
        return Bitmap.blank();
    }

    @Override
    public Bitmap bitmap() {
        // JxBrowser gives an image of the page's current content; this stub always gives a blank
        // bitmap, whatever was navigated to.
        return Bitmap.blank();
    }

    @Override
    public <C extends BrowserCallback> C set(Class<C> callbackClass, C callback) {
        return local.set(callbackClass, callback);
    }

    @Override
    public <C extends BrowserCallback> Optional<C> get(Class<C> callbackClass) {
        return local.get(callbackClass);
    }

    @Override
    public <C extends BrowserCallback> C remove(Class<C> callbackClass) {
        return local.remove(callbackClass);
    }

    @Override
    public <E extends BrowserEvent> Subscription on(Class<E> eventClass, Observer<E> observer) {
        return local.on(eventClass, observer);
    }

    /**
     * Tells the observers that the browser is closed, then drops it.
     */
    @Override
    public void close() {
        if (isClosed()) {
            return;
        }
        super.close();
        BrowserClosed closed = () -> this;
        local.dispatch(closed);
        navigation.close();
        settings.close();
        local.close();
        BROWSERS.remove(id);
        engine.onBrowserClosed(this);
    }
}
