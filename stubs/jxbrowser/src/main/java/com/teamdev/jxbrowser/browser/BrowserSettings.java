// Stand-in for the engine's per-browser settings (implemented by BrowserSettingsImpl in 005_com).
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.ui.Color;
import com.teamdev.jxbrowser.ui.FontSizeInPixels;

/**
 * The settings of one browser.
 */
public interface BrowserSettings {

    Browser browser();

    String defaultEncoding();

    void defaultEncoding(String defaultEncoding);

    Color defaultBackgroundColor();

    void defaultBackgroundColor(Color color);

    boolean isJavaScriptEnabled();

    void enableJavaScript();

    void disableJavaScript();

    boolean isAllowLoadingImagesAutomatically();

    void allowLoadingImagesAutomatically();

    void disallowLoadingImagesAutomatically();

    boolean isImagesEnabled();

    void enableImages();

    void disableImages();

    boolean isPluginsEnabled();

    void enablePlugins();

    void disablePlugins();

    boolean isAllowScriptsToCloseWindows();

    void allowScriptsToCloseWindows();

    void disallowScriptsToCloseWindows();

    boolean isAllowJavaScriptAccessClipboard();

    void allowJavaScriptAccessClipboard();

    void disallowJavaScriptAccessClipboard();

    boolean isLocalStorageEnabled();

    void enableLocalStorage();

    void disableLocalStorage();

    boolean isAllowRunningInsecureContent();

    void allowRunningInsecureContent();

    void disallowRunningInsecureContent();

    WebRtcIpHandlingPolicy webRtcIpHandlingPolicy();

    void webRtcIpHandlingPolicy(WebRtcIpHandlingPolicy policy);

    void hideScrollbars();

    void showScrollbars();

    boolean scrollbarsHidden();

    void allowJavaScriptAccessCookies();

    void disallowJavaScriptAccessCookies();

    boolean isAllowJavaScriptAccessCookies();

    void enableTransparentBackground();

    void disableTransparentBackground();

    boolean isTransparentBackgroundEnabled();

    boolean isOverscrollHistoryNavigationEnabled();

    void enableOverscrollHistoryNavigation();

    void disableOverscrollHistoryNavigation();

    void defaultFontSize(FontSizeInPixels fontSize);

    FontSizeInPixels defaultFontSize();

    DisplayMode displayMode();

    void displayMode(DisplayMode displayMode);

}
