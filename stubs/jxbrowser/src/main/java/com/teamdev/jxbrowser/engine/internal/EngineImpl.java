// Stand-in for the engine's implementation. It checks the licence key as the engine does, through
// LicenseExceptionFactory (005_com), and starts no Chromium process: the stand-in holds no vendor
// key to verify a licence's signature with, so every licence key is refused, and a missing one is
// reported as such.
package com.teamdev.jxbrowser.engine.internal;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.internal.BrowserImpl;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.Widevine;
import com.teamdev.jxbrowser.engine.WidevineActivationStatus;
import com.teamdev.jxbrowser.engine.event.EngineClosed;
import com.teamdev.jxbrowser.engine.event.EngineEvent;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.internal.CloseableImpl;
import com.teamdev.jxbrowser.internal.licensing.LicenseVerificationStatus;
import com.teamdev.jxbrowser.internal.rpc.EngineId;
import com.teamdev.jxbrowser.internal.rpc.ServiceConnectionImpl;
import com.teamdev.jxbrowser.internal.rpc.transport.Connection;
import com.teamdev.jxbrowser.net.Network;
import com.teamdev.jxbrowser.net.internal.NetworkImpl;
import com.teamdev.jxbrowser.permission.Permissions;
import com.teamdev.jxbrowser.permission.internal.PermissionsImpl;
import com.teamdev.jxbrowser.profile.internal.ProfileImpl;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class EngineImpl extends CloseableImpl implements Engine {

    private static final AtomicLong IDS = new AtomicLong();

    private final EngineId id;
    private final EngineOptions options;
    private final Connection connection;
    private final ServiceConnectionImpl<Object> events;
    private final NetworkImpl network;
    private final PermissionsImpl permissions;
    private final ProfileImpl profile;
    private final List<BrowserImpl> browsers = new CopyOnWriteArrayList<>();

    private EngineImpl(EngineOptions options) {
        this.id = EngineId.newBuilder().setValue(IDS.incrementAndGet()).build();
        this.options = options;
        this.connection = new Connection("engine " + id.getValue());
        this.events = new ServiceConnectionImpl<>(id, connection, c -> new Object());
        this.network = new NetworkImpl();
        this.permissions = new PermissionsImpl();
        this.profile = new ProfileImpl(this);
    }

    /**
     * Checks the licence key and makes the engine.
     *
     * @throws com.teamdev.jxbrowser.engine.LicenseException if the key is missing or cannot be
     *                                                       verified
     */
    public static EngineImpl newInstance(EngineOptions options) {
        LicenseVerificationStatus status = verifyLicense(options.licenseKey().orElse(null));
        if (status != LicenseVerificationStatus.VALID) {
            throw LicenseExceptionFactory.create(status);
        }
        return new EngineImpl(options);
    }

    private static LicenseVerificationStatus verifyLicense(String licenseKey) {
        if (licenseKey == null || licenseKey.isBlank()) {
            return LicenseVerificationStatus.NO_LICENSE;
        }
        // A licence key is signed by the engine's vendor; the stand-in has no key to check the
        // signature with, so it cannot accept any.
        return LicenseVerificationStatus.INVALID_SIGNATURE;
    }

    public EngineId id() {
        return id;
    }

    public Connection connection() {
        return connection;
    }

    public ProfileImpl profile() {
        return profile;
    }

    @Override
    public EngineOptions options() {
        return options;
    }

    @Override
    public Browser newBrowser() {
        checkNotClosed();
        BrowserImpl browser = new BrowserImpl(this, profile);
        browsers.add(browser);
        return browser;
    }

    @Override
    public Network network() {
        return network;
    }

    @Override
    public Permissions permissions() {
        return permissions;
    }

    @Override
    public Widevine widevine() {
        // Always completes with NOT_SUPPORTED in this stub, whatever the options, unlike
        // JxBrowser, where activation can succeed.
        return () -> CompletableFuture.completedFuture(WidevineActivationStatus.NOT_SUPPORTED);
    }

    @Override
    public <E extends EngineEvent> Subscription on(Class<E> eventClass, Observer<E> observer) {
        return events.on(eventClass, observer);
    }

    public void onBrowserClosed(BrowserImpl browser) {
        browsers.remove(browser);
    }

    /**
     * Closes the engine's browsers, then tells the observers that the engine is closed.
     */
    @Override
    public void close() {
        if (isClosed()) {
            return;
        }
        for (BrowserImpl browser : List.copyOf(browsers)) {
            browser.close();
        }
        super.close();
        EngineClosed closed = () -> this;
        events.dispatch(closed);
        events.close();
    }
}
