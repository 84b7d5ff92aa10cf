// Stand-in for the engine's protocol stub of a browser's settings: its calls go through the
// connection to the Chromium process (which, in the stand-in, fails them).
package com.teamdev.jxbrowser.browser.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.protobuf.Empty;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Message;
import com.teamdev.jxbrowser.internal.rpc.BrowserId;
import com.teamdev.jxbrowser.internal.rpc.transport.Connection;
import com.teamdev.jxbrowser.ui.Color;
import com.teamdev.jxbrowser.ui.FontSizeInPixels;

public final class BrowserSettingsStub {

    private static final String SERVICE = "BrowserSettings";

    private final Connection connection;

    public BrowserSettingsStub(Connection connection) {
        this.connection = connection;
    }

    private <T> T call(String method, Object request) {
        return connection.call(SERVICE, method, request);
    }

    public Message getDefaultEncoding(BrowserId request) { return call("getDefaultEncoding", request); }

    public Empty setDefaultEncoding(StringSetting request) { return call("setDefaultEncoding", request); }

    public Color getDefaultBackgroundColor(BrowserId request) { return call("getDefaultBackgroundColor", request); }

    public Empty setDefaultBackgroundColor(ColorSetting request) { return call("setDefaultBackgroundColor", request); }

    public Message isJavaScriptEnabled(BrowserId request) { return call("isJavaScriptEnabled", request); }

    public Empty setJavaScriptEnabled(BoolSetting request) { return call("setJavaScriptEnabled", request); }

    public Message isAllowLoadingImagesAutomatically(BrowserId request) { return call("isAllowLoadingImagesAutomatically", request); }

    public Empty setAllowLoadingImagesAutomatically(BoolSetting request) { return call("setAllowLoadingImagesAutomatically", request); }

    public Message isImagesEnabled(BrowserId request) { return call("isImagesEnabled", request); }

    public Empty setImagesEnabled(BoolSetting request) { return call("setImagesEnabled", request); }

    public Message isPluginsEnabled(BrowserId request) { return call("isPluginsEnabled", request); }

    public Empty setPluginsEnabled(BoolSetting request) { return call("setPluginsEnabled", request); }

    public Message isAllowScriptsToCloseWindows(BrowserId request) { return call("isAllowScriptsToCloseWindows", request); }

    public Empty setAllowScriptsToCloseWindows(BoolSetting request) { return call("setAllowScriptsToCloseWindows", request); }

    public Message isAllowJavaScriptAccessClipboard(BrowserId request) { return call("isAllowJavaScriptAccessClipboard", request); }

    public Empty setAllowJavaScriptAccessClipboard(BoolSetting request) { return call("setAllowJavaScriptAccessClipboard", request); }

    public Message isLocalStorageEnabled(BrowserId request) { return call("isLocalStorageEnabled", request); }

    public Empty setLocalStorageEnabled(BoolSetting request) { return call("setLocalStorageEnabled", request); }

    public Message isAllowRunningInsecureContent(BrowserId request) { return call("isAllowRunningInsecureContent", request); }

    public Empty setAllowRunningInsecureContent(BoolSetting request) { return call("setAllowRunningInsecureContent", request); }

    public Message getWebRtcIpHandlingPolicy(BrowserId request) { return call("getWebRtcIpHandlingPolicy", request); }

    public Empty setWebRtcIpHandlingPolicy(WebRtcIpHandlingPolicySetting request) { return call("setWebRtcIpHandlingPolicy", request); }

    public Message isHideScrollbars(BrowserId request) { return call("isHideScrollbars", request); }

    public Empty setHideScrollbars(BoolSetting request) { return call("setHideScrollbars", request); }

    public Message isCookieEnabled(BrowserId request) { return call("isCookieEnabled", request); }

    public Empty setCookieEnabled(BoolSetting request) { return call("setCookieEnabled", request); }

    public Message isBackgroundTransparent(BrowserId request) { return call("isBackgroundTransparent", request); }

    public Empty setTransparentBackground(BoolSetting request) { return call("setTransparentBackground", request); }

    public Message isOverscrollHistoryNavigationEnabled(BrowserId request) { return call("isOverscrollHistoryNavigationEnabled", request); }

    public Empty setOverscrollHistoryNavigationEnabled(BoolSetting request) { return call("setOverscrollHistoryNavigationEnabled", request); }

    public Empty setDefaultFontSize(DefaultFontSizeSetting request) { return call("setDefaultFontSize", request); }

    public FontSizeInPixels getDefaultFontSize(BrowserId request) { return call("getDefaultFontSize", request); }

    public Message getDisplayMode(BrowserId request) { return call("getDisplayMode", request); }

    public Empty setDisplayMode(DisplayModeSetting request) { return call("setDisplayMode", request); }
}
