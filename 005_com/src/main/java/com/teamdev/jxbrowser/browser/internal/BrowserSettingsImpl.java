/*
 * Forwards each browser setting to the engine over an RPC connection bound to one browser; the
 * class keeps no setting values of its own. Getters send the browser id and unwrap the reply,
 * which is either a protobuf wrapper such as BoolValue or StringValue, or an RPC enum converted
 * with toPublic. Setters build a setting message carrying the browser id and the new value. Each
 * on/off setting is exposed as a pair of public methods that both delegate to one private setter.
 * Every method except browser() first calls checkNotClosed, inherited from CloseableImpl, and the
 * transparent background methods also check the rendering mode.
 */
package com.teamdev.jxbrowser.browser.internal;

import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkArgument;
import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkNotNull;
import static com.teamdev.jxbrowser.internal.string.StringPreconditions.checkNotNullEmptyOrBlank;
import static com.teamdev.jxbrowser.os.Environment.isLinux;
import static com.teamdev.jxbrowser.os.Environment.isWindows;
import static com.teamdev.jxbrowser.ui.internal.FontSizeTypes.cast;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.BrowserSettings;
import com.teamdev.jxbrowser.browser.DisplayMode;
import com.teamdev.jxbrowser.browser.UnsupportedRenderingModeException;
import com.teamdev.jxbrowser.browser.WebRtcIpHandlingPolicy;
import com.teamdev.jxbrowser.browser.internal.rpc.BoolSetting;
import com.teamdev.jxbrowser.browser.internal.rpc.BrowserSettingsStub;
import com.teamdev.jxbrowser.browser.internal.rpc.ColorSetting;
import com.teamdev.jxbrowser.browser.internal.rpc.DefaultFontSizeSetting;
import com.teamdev.jxbrowser.browser.internal.rpc.DisplayModeSetting;
import com.teamdev.jxbrowser.browser.internal.rpc.DisplayModeValue;
import com.teamdev.jxbrowser.browser.internal.rpc.StringSetting;
import com.teamdev.jxbrowser.browser.internal.rpc.WebRtcIpHandlingPolicySetting;
import com.teamdev.jxbrowser.browser.internal.rpc.WebRtcIpHandlingPolicyValue;
import com.teamdev.jxbrowser.deps.com.google.protobuf.BoolValue;
import com.teamdev.jxbrowser.deps.com.google.protobuf.StringValue;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.internal.CloseableImpl;
import com.teamdev.jxbrowser.internal.rpc.ServiceConnectionImpl;
import com.teamdev.jxbrowser.ui.Color;
import com.teamdev.jxbrowser.ui.FontSizeInPixels;

public final class BrowserSettingsImpl extends CloseableImpl implements BrowserSettings {

    private final BrowserImpl browser;

    /**
     * Every getter and setter sends one request through this connection; its stub is created with
     * BrowserSettingsStub::new.
     */
    private final ServiceConnectionImpl<BrowserSettingsStub> rpc;

    BrowserSettingsImpl(BrowserImpl browser) {
        super();
        checkNotNull(browser);
        this.browser = browser;
        // The connection is created with this browser's id and the engine's connection;
        // BrowserSettingsStub::new is passed as the factory for the stub that rpc.stub() returns
        // below.
        this.rpc = new ServiceConnectionImpl<>(browser.id(), browser.engine().connection(), BrowserSettingsStub::new);
    }

    @Override
    public Browser browser() {
        // Unlike every other method, it skips checkNotClosed.
        return browser;
    }

    @Override
    public String defaultEncoding() {
        checkNotClosed();
        // The reply is cast to StringValue and unwrapped with getValue; each Boolean getter below
        // follows the same cast and unwrap pattern with BoolValue.
        return ((StringValue) rpc.invoke(rpc.stub()::getDefaultEncoding, browser.id())).getValue();
    }

    @Override
    public void defaultEncoding(String defaultEncoding) {
        // The argument is checked before checkNotClosed here, while webRtcIpHandlingPolicy and
        // displayMode check in the opposite order.
        checkNotNullEmptyOrBlank(defaultEncoding);
        checkNotClosed();
        StringSetting request = StringSetting.newBuilder()
                .setBrowserId(browser.id())
                .setValue(defaultEncoding)
                .build();
        rpc.invoke(rpc.stub()::setDefaultEncoding, request);
    }

    @Override
    public Color defaultBackgroundColor() {
        checkNotClosed();
        // Unlike the Boolean getters, the reply is returned directly as the Color, with no
        // unwrapping.
        return rpc.invoke(rpc.stub()::getDefaultBackgroundColor, browser.id());
    }

    @Override
    public void defaultBackgroundColor(Color color) {
        checkNotNull(color);
        checkNotClosed();
        ColorSetting request = ColorSetting.newBuilder()
                .setBrowserId(browser.id())
                .setValue((com.teamdev.jxbrowser.ui.internal.rpc.Color) color)
                .build();
        rpc.invoke(rpc.stub()::setDefaultBackgroundColor, request);
    }

    @Override
    public boolean isJavaScriptEnabled() {
        checkNotClosed();
        return ((BoolValue) rpc.invoke(rpc.stub()::isJavaScriptEnabled, browser.id())).getValue();
    }

    /**
     * Used by both enableJavaScript and disableJavaScript. Each private Boolean setter below has
     * the same shape: a closed check, a BoolSetting holding the browser id and the value, then a
     * single RPC call.
     */
    private void setJavaScriptEnabled(boolean enabled) {
        checkNotClosed();
        BoolSetting request = BoolSetting.newBuilder()
                .setBrowserId(browser.id())
                .setValue(enabled)
                .build();
        rpc.invoke(rpc.stub()::setJavaScriptEnabled, request);
    }

    @Override
    public void enableJavaScript() {
        setJavaScriptEnabled(true);
    }

    @Override
    public void disableJavaScript() {
        setJavaScriptEnabled(false);
    }

    @Override
    public boolean isAllowLoadingImagesAutomatically() {
        checkNotClosed();
        return ((BoolValue) rpc.invoke(rpc.stub()::isAllowLoadingImagesAutomatically, browser.id())).getValue();
    }

    private void setAllowLoadingImagesAutomatically(boolean enabled) {
        checkNotClosed();
        BoolSetting request = BoolSetting.newBuilder()
                .setBrowserId(browser.id())
                .setValue(enabled)
                .build();
        rpc.invoke(rpc.stub()::setAllowLoadingImagesAutomatically, request);
    }

    @Override
    public void allowLoadingImagesAutomatically() {
        setAllowLoadingImagesAutomatically(true);
    }

    @Override
    public void disallowLoadingImagesAutomatically() {
        setAllowLoadingImagesAutomatically(false);
    }

    @Override
    public boolean isImagesEnabled() {
        checkNotClosed();
        return ((BoolValue) rpc.invoke(rpc.stub()::isImagesEnabled, browser.id())).getValue();
    }

    private void setImagesEnabled(boolean enabled) {
        checkNotClosed();
        BoolSetting request = BoolSetting.newBuilder()
                .setBrowserId(browser.id())
                .setValue(enabled)
                .build();
        rpc.invoke(rpc.stub()::setImagesEnabled, request);
    }

    @Override
    public void enableImages() {
        setImagesEnabled(true);
    }

    @Override
    public void disableImages() {
        setImagesEnabled(false);
    }

    @Override
    public boolean isPluginsEnabled() {
        checkNotClosed();
        return ((BoolValue) rpc.invoke(rpc.stub()::isPluginsEnabled, browser.id())).getValue();
    }

    private void setPluginsEnabled(boolean enabled) {
        checkNotClosed();
        BoolSetting request = BoolSetting.newBuilder()
                .setBrowserId(browser.id())
                .setValue(enabled)
                .build();
        rpc.invoke(rpc.stub()::setPluginsEnabled, request);
    }

    @Override
    public void enablePlugins() {
        setPluginsEnabled(true);
    }

    @Override
    public void disablePlugins() {
        setPluginsEnabled(false);
    }

    @Override
    public boolean isAllowScriptsToCloseWindows() {
        checkNotClosed();
        return ((BoolValue) rpc.invoke(rpc.stub()::isAllowScriptsToCloseWindows, browser.id())).getValue();
    }

    private void setAllowScriptsToCloseWindows(boolean allow) {
        checkNotClosed();
        BoolSetting request = BoolSetting.newBuilder()
                .setBrowserId(browser.id())
                .setValue(allow)
                .build();
        rpc.invoke(rpc.stub()::setAllowScriptsToCloseWindows, request);
    }

    @Override
    public void allowScriptsToCloseWindows() {
        setAllowScriptsToCloseWindows(true);
    }

    @Override
    public void disallowScriptsToCloseWindows() {
        setAllowScriptsToCloseWindows(false);
    }

    @Override
    public boolean isAllowJavaScriptAccessClipboard() {
        checkNotClosed();
        return ((BoolValue) rpc.invoke(rpc.stub()::isAllowJavaScriptAccessClipboard, browser.id())).getValue();
    }

    private void setAllowJavaScriptAccessClipboard(boolean allow) {
        checkNotClosed();
        BoolSetting request = BoolSetting.newBuilder()
                .setBrowserId(browser.id())
                .setValue(allow)
                .build();
        rpc.invoke(rpc.stub()::setAllowJavaScriptAccessClipboard, request);
    }

    @Override
    public void allowJavaScriptAccessClipboard() {
        setAllowJavaScriptAccessClipboard(true);
    }

    @Override
    public void disallowJavaScriptAccessClipboard() {
        setAllowJavaScriptAccessClipboard(false);
    }

    @Override
    public boolean isLocalStorageEnabled() {
        checkNotClosed();
        return ((BoolValue) rpc.invoke(rpc.stub()::isLocalStorageEnabled, browser.id())).getValue();
    }

    private void setLocalStorageEnabled(boolean enabled) {
        checkNotClosed();
        BoolSetting request = BoolSetting.newBuilder()
                .setBrowserId(browser.id())
                .setValue(enabled)
                .build();
        rpc.invoke(rpc.stub()::setLocalStorageEnabled, request);
    }

    @Override
    public void enableLocalStorage() {
        setLocalStorageEnabled(true);
    }

    @Override
    public void disableLocalStorage() {
        setLocalStorageEnabled(false);
    }

    @Override
    public boolean isAllowRunningInsecureContent() {
        checkNotClosed();
        return ((BoolValue) rpc.invoke(rpc.stub()::isAllowRunningInsecureContent, browser.id())).getValue();
    }

    private void setAllowRunningInsecureContent(boolean allow) {
        checkNotClosed();
        BoolSetting request = BoolSetting.newBuilder()
                .setBrowserId(browser.id())
                .setValue(allow)
                .build();
        rpc.invoke(rpc.stub()::setAllowRunningInsecureContent, request);
    }

    @Override
    public void allowRunningInsecureContent() {
        setAllowRunningInsecureContent(true);
    }

    @Override
    public void disallowRunningInsecureContent() {
        setAllowRunningInsecureContent(false);
    }

    @Override
    public WebRtcIpHandlingPolicy webRtcIpHandlingPolicy() {
        checkNotClosed();
        // The reply wrapper holds the RPC enum, and toPublic converts it to the public
        // WebRtcIpHandlingPolicy.
        return ((WebRtcIpHandlingPolicyValue) rpc.invoke(rpc.stub()::getWebRtcIpHandlingPolicy, browser.id()))
                .getValue()
                .toPublic();
    }

    @Override
    public void webRtcIpHandlingPolicy(WebRtcIpHandlingPolicy policy) {
        // Here the closed check runs before the null check, the reverse of
        // defaultEncoding(String).
        checkNotClosed();
        checkNotNull(policy);
        WebRtcIpHandlingPolicySetting request = WebRtcIpHandlingPolicySetting.newBuilder()
                .setBrowserId(browser.id())
                .setValue(com.teamdev.jxbrowser.browser.internal.rpc.WebRtcIpHandlingPolicy.fromPublic(policy))
                .build();
        rpc.invoke(rpc.stub()::setWebRtcIpHandlingPolicy, request);
    }

    @Override
    public void hideScrollbars() {
        // hideScrollbars and showScrollbars share setHideScrollbars, and scrollbarsHidden reads
        // the same flag through isHideScrollbars, so true there means the scrollbars are hidden.
        setHideScrollbars(true);
    }

    @Override
    public void showScrollbars() {
        setHideScrollbars(false);
    }

    @Override
    public boolean scrollbarsHidden() {
        checkNotClosed();
        return ((BoolValue) rpc.invoke(rpc.stub()::isHideScrollbars, browser.id())).getValue();
    }

    private void setHideScrollbars(boolean hide) {
        checkNotClosed();
        BoolSetting request = BoolSetting.newBuilder()
                .setBrowserId(browser.id())
                .setValue(hide)
                .build();
        rpc.invoke(rpc.stub()::setHideScrollbars, request);
    }

    @Override
    public void allowJavaScriptAccessCookies() {
        // The public cookie-access methods map onto the RPC calls setCookieEnabled and
        // isCookieEnabled, so isAllowJavaScriptAccessCookies reads back the flag written here.
        setEnableCookies(true);
    }

    @Override
    public void disallowJavaScriptAccessCookies() {
        setEnableCookies(false);
    }

    @Override
    public boolean isAllowJavaScriptAccessCookies() {
        checkNotClosed();
        return ((BoolValue) rpc.invoke(rpc.stub()::isCookieEnabled, browser.id())).getValue();
    }

    @Override
    public void enableTransparentBackground() {
        setTransparentBackgroundEnabled(true);
    }

    @Override
    public void disableTransparentBackground() {
        setTransparentBackgroundEnabled(false);
    }

    @Override
    public boolean isTransparentBackgroundEnabled() {
        checkNotClosed();
        // The rendering-mode check also applies to reading, so on Windows or Linux with hardware
        // acceleration even the getter throws.
        checkRenderingMode();
        return ((BoolValue) rpc.invoke(rpc.stub()::isBackgroundTransparent, browser.id())).getValue();
    }

    private void setTransparentBackgroundEnabled(boolean transparent) {
        checkNotClosed();
        // Runs before the request is built, so a rejected mode sends nothing to the engine.
        checkRenderingMode();
        BoolSetting request = BoolSetting
                .newBuilder()
                .setBrowserId(browser.id())
                .setValue(transparent)
                .build();
        rpc.invoke(rpc.stub()::setTransparentBackground, request);
    }

    private void checkRenderingMode() {
        // On Windows and Linux the transparent background settings are
        // rejected in the hardware-accelerated rendering mode.
        if (isWindows() || isLinux()) {
            RenderingMode renderingMode = browser.engine().options().renderingMode();
            // For example, on Windows with HARDWARE_ACCELERATED this throws
            // UnsupportedRenderingModeException carrying that mode; with any other mode, or on any
            // platform other than Windows and Linux, the method returns without effect.
            if (renderingMode == RenderingMode.HARDWARE_ACCELERATED) {
                throw new UnsupportedRenderingModeException(renderingMode);
            }
        }
    }

    /**
     * Backs both public cookie methods and sends the same generic BoolSetting as the other flags.
     */
    private void setEnableCookies(boolean enable) {
        checkNotClosed();
        BoolSetting request = BoolSetting.newBuilder()
                .setBrowserId(browser.id())
                .setValue(enable)
                .build();
        rpc.invoke(rpc.stub()::setCookieEnabled, request);
    }


    @Override
    public boolean isOverscrollHistoryNavigationEnabled() {
        checkNotClosed();
        return ((BoolValue) rpc.invoke(rpc.stub()::isOverscrollHistoryNavigationEnabled, browser.id())).getValue();
    }

    private void setOverscrollHistoryNavigationEnabled(boolean enabled) {
        checkNotClosed();
        BoolSetting request = BoolSetting.newBuilder()
                .setBrowserId(browser.id())
                .setValue(enabled)
                .build();
        rpc.invoke(rpc.stub()::setOverscrollHistoryNavigationEnabled, request);
    }

    @Override
    public void enableOverscrollHistoryNavigation() {
        setOverscrollHistoryNavigationEnabled(true);
    }

    @Override
    public void disableOverscrollHistoryNavigation() {
        setOverscrollHistoryNavigationEnabled(false);
    }

    @Override
    public void defaultFontSize(FontSizeInPixels fontSize) {
        checkNotClosed();
        // A null fontSize fails with NullPointerException at value() before this check. Otherwise
        // a size of 9 passes and a size of 8 throws IllegalArgumentException with this message; no
        // upper limit is checked here.
        checkArgument(fontSize.value() >= 9, "Default font size must not be less than 9.");
        DefaultFontSizeSetting request = DefaultFontSizeSetting.newBuilder()
                .setBrowserId(browser.id())
                .setValue(cast(fontSize))
                .build();
        rpc.invoke(rpc.stub()::setDefaultFontSize, request);
    }

    @Override
    public FontSizeInPixels defaultFontSize() {
        checkNotClosed();
        // As with the background color, the reply is returned directly as the font size, without
        // unwrapping.
        return rpc.invoke(rpc.stub()::getDefaultFontSize, browser.id());
    }

    @Override
    public DisplayMode displayMode() {
        checkNotClosed();
        // Follows the same unwrap-then-toPublic path as webRtcIpHandlingPolicy, with
        // DisplayModeValue holding the RPC DisplayMode.
        return ((DisplayModeValue) rpc.invoke(rpc.stub()::getDisplayMode, browser.id()))
                .getValue()
                .toPublic();
    }

    @Override
    public void displayMode(DisplayMode displayMode) {
        checkNotClosed();
        checkNotNull(displayMode);
        DisplayModeSetting request = DisplayModeSetting.newBuilder()
                .setBrowserId(browser.id())
                .setValue(com.teamdev.jxbrowser.browser.internal.rpc.DisplayMode.fromPublic(displayMode))
                .build();
        rpc.invoke(rpc.stub()::setDisplayMode, request);
    }
}
