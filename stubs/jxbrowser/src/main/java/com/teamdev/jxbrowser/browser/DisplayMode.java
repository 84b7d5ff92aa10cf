// Stand-in for the public enum DisplayMode of the JxBrowser engine; its constants are those the
// engine's protocol enum (DisplayMode.java in 005_com) converts to and from.
package com.teamdev.jxbrowser.browser;

public enum DisplayMode {
    BROWSER,
    MINIMAL_UI,
    STANDALONE,
    FULLSCREEN
}
