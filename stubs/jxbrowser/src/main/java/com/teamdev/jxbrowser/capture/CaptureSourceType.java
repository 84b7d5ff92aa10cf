// Stand-in for the public enum CaptureSourceType of the JxBrowser engine; its constants are those the
// engine's protocol enum (CaptureSourceType.java in 005_com) converts to and from.
package com.teamdev.jxbrowser.capture;

public enum CaptureSourceType {
    SCREEN,
    APPLICATION_WINDOW,
    BROWSER
}
