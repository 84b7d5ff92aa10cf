/*
 * Carries out one browser's navigation by turning each call into an RPC on a NavigationStub
 * connection bound to the browser's id and its engine's connection. Loads, back, forward, stop,
 * reload and go-to-entry are sent through invokeAsync and their replies are not read. Queries and
 * the ...AndWait loads use invoke and read the reply. Most commands and queries call
 * checkNotClosed, and close shuts the RPC connection before the base close. Navigation events and
 * callbacks are registered and dispatched through the same connection object.
 */
package com.teamdev.jxbrowser.navigation.internal;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.internal.BrowserImpl;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.internal.CloseableImpl;
import com.teamdev.jxbrowser.internal.rpc.ServiceConnectionImpl;
import com.teamdev.jxbrowser.internal.string.StringPreconditions;
import com.teamdev.jxbrowser.navigation.LoadUrlParams;
import com.teamdev.jxbrowser.navigation.Navigation;
import com.teamdev.jxbrowser.navigation.NavigationEntry;
import com.teamdev.jxbrowser.navigation.NavigationException;
import com.teamdev.jxbrowser.navigation.TimeoutException;
import com.teamdev.jxbrowser.navigation.callback.NavigationCallback;
import com.teamdev.jxbrowser.navigation.event.NavigationEvent;
import com.teamdev.jxbrowser.navigation.internal.rpc.Index;
import com.teamdev.jxbrowser.navigation.internal.rpc.LoadRequest;
import com.teamdev.jxbrowser.navigation.internal.rpc.LoadResponse;
import com.teamdev.jxbrowser.navigation.internal.rpc.NavigationStub;
import com.teamdev.jxbrowser.navigation.internal.rpc.ReloadRequest;
import com.teamdev.jxbrowser.net.NetError;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Optional;

import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkArgument;
import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkNotNull;
import static com.teamdev.jxbrowser.navigation.Navigation.defaultTimeout;
import static com.teamdev.jxbrowser.navigation.internal.rpc.LoadRequest.cast;
import static java.lang.String.format;

/**
 * Provides web content navigation capabilities for {@link BrowserImpl}.
 */
public final class NavigationImpl extends CloseableImpl implements Navigation {

    /**
     * Prefix of data URL designating that its content is HTML.
     */
    private static final String DATA_URL_PREFIX =
            "data:text/html;charset=utf-8;base64,";

    private final BrowserImpl browser;
    /**
     * Owned by this object and used for every call, event and callback here; it is created in the
     * constructor and closed only in close.
     */
    private final ServiceConnectionImpl<NavigationStub> rpc;

    public NavigationImpl(BrowserImpl browser) {
        checkNotNull(browser);
        this.browser = browser;
        // The connection is keyed by the browser's id on its engine's connection, and
        // NavigationStub::new builds the stub that rpc.stub() returns.
        rpc = new ServiceConnectionImpl<>(
                browser.id(),
                browser.engine()
                       .connection(),
                NavigationStub::new
        );
    }

    @Override
    public void close() {
        // Closes the RPC connection first, then marks this object closed through CloseableImpl.
        rpc.close();
        super.close();
    }

    @Override
    public Browser browser() {
        return browser;
    }

    @Override
    public void loadUrl(String url) {
        // The URL check runs before the closed check, so a blank URL throws
        // IllegalArgumentException-style failures even on a closed instance.
        StringPreconditions.checkNotNullEmptyOrBlank(url);
        checkNotClosed();
        loadUrl(LoadUrlParams.newBuilder(url).build());
    }

    @Override
    public void loadUrl(LoadUrlParams params) {
        checkNotNull(params);
        checkNotClosed();

        // cast turns the public params into a LoadRequest; the browser id is overwritten and the
        // default timeout is sent even though this call does not wait for the result.
        LoadRequest request =
                cast(params).toBuilder()
                            .setBrowserId(browser.id())
                            .setTimeoutInSeconds(defaultTimeout().toSeconds())
                            .build();
        // The LoadResponse is not read, so load errors and timeouts are not reported to the
        // caller.
        rpc.invokeAsync(rpc.stub()::load, request);
    }

    @Override
    public void loadUrlAndWait(String url) {
        loadUrlAndWait(url, defaultTimeout());
    }

    @Override
    public void loadUrlAndWait(String url, Duration timeout) {
        StringPreconditions.checkNotNullEmptyOrBlank(url);
        // Rejects zero and negative durations; a null timeout fails on isNegative with
        // NullPointerException.
        checkArgument(!timeout.isNegative() && !timeout.isZero());
        checkNotClosed();

        loadUrlAndWait(LoadUrlParams.newBuilder(url)
                                    .build(), timeout);
    }

    @Override
    public void loadUrlAndWait(LoadUrlParams params) {
        loadUrlAndWait(params, defaultTimeout());
    }

    @Override
    public void loadUrlAndWait(LoadUrlParams params, Duration timeout) {
        checkNotNull(params);
        // This check uses whole seconds, so a timeout under one second truncates to 0 and is
        // rejected, e.g. 500 ms.
        checkArgument(timeout.toSeconds() > 0);
        checkNotClosed();

        // A network error becomes NavigationException carrying the NetError; a timeout is thrown
        // as TimeoutException from loadAndWait itself.
        loadAndWait(params, timeout).ifPresent(netError -> {
            throw new NavigationException("Failed to load resource: " + netError, netError);
        });
    }

    @Override
    public void loadHtml(String html) {
        checkNotNull(html);
        checkNotClosed();

        // UTF-8 bytes match the charset in DATA_URL_PREFIX, and Base64 keeps any character valid
        // in the URL, e.g. "<p>" becomes "data:text/html;charset=utf-8;base64,PHA+".
        String encodedHtml =
                Base64.getEncoder()
                      .encodeToString(html.getBytes(StandardCharsets.UTF_8));
        // Goes through loadUrl(String), so it does not wait; empty HTML still gives the non-blank
        // prefix and passes the URL check.
        loadUrl(DATA_URL_PREFIX + encodedHtml);
    }

    @Override
    public boolean isLoading() {
        checkNotClosed();
        // invoke blocks and returns a wrapper whose getValue() holds the boolean answer.
        return rpc.invoke(rpc.stub()::isLoading, browser.id())
                  .getValue();
    }

    @Override
    public void goBack() {
        checkNotClosed();
        rpc.invokeAsync(rpc.stub()::goBack, browser.id());
    }

    @Override
    public boolean canGoBack() {
        checkNotClosed();
        return rpc.invoke(rpc.stub()::canGoBack, browser.id())
                  .getValue();
    }

    @Override
    public void goForward() {
        checkNotClosed();
        rpc.invokeAsync(rpc.stub()::goForward, browser.id());
    }

    @Override
    public boolean canGoForward() {
        checkNotClosed();
        return rpc.invoke(rpc.stub()::canGoForward, browser.id())
                  .getValue();
    }

    @Override
    public void stop() {
        checkNotClosed();
        rpc.invokeAsync(rpc.stub()::stop, browser.id());
    }

    @Override
    public void reload() {
        checkNotClosed();

        // The four reload variants differ only in the ignore-cache and check-for-repost flags, and
        // flags left unset are sent as false.
        ReloadRequest request =
                ReloadRequest.newBuilder()
                             .setBrowserId(browser.id())
                             .build();
        rpc.invokeAsync(rpc.stub()::reload, request);
    }

    @Override
    public void reloadAndCheckForRepost() {
        checkNotClosed();

        ReloadRequest request =
                ReloadRequest.newBuilder()
                             .setBrowserId(browser.id())
                             .setCheckForRepost(true)
                             .build();
        rpc.invokeAsync(rpc.stub()::reload, request);
    }

    @Override
    public void reloadIgnoringCache() {
        checkNotClosed();

        ReloadRequest request =
                ReloadRequest.newBuilder()
                             .setBrowserId(browser.id())
                             .setIgnoreCache(true)
                             .build();
        rpc.invokeAsync(rpc.stub()::reload, request);
    }

    @Override
    public void reloadIgnoringCacheAndCheckForRepost() {
        checkNotClosed();

        ReloadRequest request =
                ReloadRequest.newBuilder()
                             .setBrowserId(browser.id())
                             .setIgnoreCache(true)
                             .setCheckForRepost(true)
                             .build();
        rpc.invokeAsync(rpc.stub()::reload, request);
    }

    @Override
    public void goToIndex(int index) {
        // The bounds check makes a blocking entryCount RPC before the closed check runs, and
        // entryCount performs its own closed check.
        checkArgument(index >= 0 && index < entryCount());
        checkNotClosed();

        Index request =
                Index.newBuilder()
                     .setBrowserId(browser.id())
                     .setValue(index)
                     .build();
        rpc.invokeAsync(rpc.stub()::goToEntry, request);
    }

    @Override
    public int entryCount() {
        checkNotClosed();
        return rpc.invoke(rpc.stub()::getSize, browser.id())
                  .getValue();
    }

    @Override
    public int currentEntryIndex() {
        checkNotClosed();
        return rpc.invoke(rpc.stub()::getCurrentIndex, browser.id())
                  .getValue();
    }

    @Override
    public NavigationEntry entryAtIndex(int index) {
        checkArgument(index >= 0 && index < entryCount());
        checkNotClosed();

        Index request =
                Index.newBuilder()
                     .setBrowserId(browser.id())
                     .setValue(index)
                     .build();
        // The reply type is itself the NavigationEntry, so it is returned without unwrapping.
        return rpc.invoke(rpc.stub()::getEntry, request);
    }

    @Override
    public boolean removeEntryAtIndex(int index) {
        // Up to two extra RPCs; because && short-circuits, currentEntryIndex is not queried for an
        // out-of-range index, and the current entry can never be removed.
        checkArgument(index >= 0
                              && index < entryCount()
                              && index != currentEntryIndex());
        checkNotClosed();

        Index request =
                Index.newBuilder()
                     .setBrowserId(browser.id())
                     .setValue(index)
                     .build();
        return rpc.invoke(rpc.stub()::removeEntry, request)
                  .getValue();
    }

    /**
     * Sends the caller's timeout in whole seconds and blocks on the reply. The error is checked
     * before the timeout flag, so a reply with both yields the NetError rather than a
     * TimeoutException.
     */
    private Optional<NetError> loadAndWait(LoadUrlParams params, Duration timeout) {
        checkNotNull(params);
        checkNotNull(timeout);
        checkNotClosed();

        LoadRequest request =
                cast(params).toBuilder()
                            .setBrowserId(browser.id())
                            .setTimeoutInSeconds(timeout.toSeconds())
                            .build();

        LoadResponse response = rpc.invoke(rpc.stub()::load, request);
        if (response.hasError()) {
            return Optional.of(response.getError()
                                       .toPublic());
        }
        if (response.hasTimedOut()) {
            // The message reports whole seconds, e.g. a 90 s timeout gives "within 90 seconds".
            throw new TimeoutException(
                    format("Failed to complete the navigation within %d seconds.", timeout.toSeconds())
            );
        }
        return Optional.empty();
    }

    /**
     * Not part of Navigation; it hands the event to observers registered through on() and does not
     * check whether this object is closed.
     */
    public <E extends NavigationEvent> void notifyObservers(E event) {
        checkNotNull(event);
        rpc.dispatch(event);
    }

    @Override
    public <E extends NavigationEvent> Subscription on(Class<E> eventClass,
                                                       Observer<E> observer) {
        // The event and callback methods delegate to rpc without a closed check.
        return rpc.on(eventClass, observer);
    }

    @Override
    public <C extends NavigationCallback> C set(Class<C> callbackClass, C callback) {
        return rpc.set(callbackClass, callback);
    }

    @Override
    public <C extends NavigationCallback> Optional<C> get(Class<C> callbackClass) {
        return rpc.get(callbackClass);
    }

    @Override
    public <C extends NavigationCallback> C remove(Class<C> callbackClass) {
        return rpc.remove(callbackClass);
    }
}
