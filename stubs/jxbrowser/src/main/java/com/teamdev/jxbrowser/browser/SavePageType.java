// Stand-in for the public enum SavePageType of the JxBrowser engine; its constants are those the
// engine's protocol enum (SavePageType.java in 005_com) converts to and from.
package com.teamdev.jxbrowser.browser;

public enum SavePageType {
    ONLY_HTML,
    COMPLETE_HTML,
    MHTML
}
