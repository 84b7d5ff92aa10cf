// Stand-in for the public enum MediaStreamType of the JxBrowser engine; its constants are those the
// engine's protocol enum (MediaStreamType.java in 005_com) converts to and from.
package com.teamdev.jxbrowser.browser;

public enum MediaStreamType {
    AUDIO,
    VIDEO
}
