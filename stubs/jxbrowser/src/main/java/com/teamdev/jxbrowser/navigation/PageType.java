// Stand-in for the public enum PageType of the JxBrowser engine; its constants are those the
// engine's protocol enum (PageType.java in 005_com) converts to and from.
package com.teamdev.jxbrowser.navigation;

public enum PageType {
    NORMAL,
    PAGE_TYPE_ERROR
}
