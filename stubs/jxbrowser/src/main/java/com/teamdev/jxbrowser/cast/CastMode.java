// Stand-in for the public enum CastMode of the JxBrowser engine; its constants are those the
// engine's protocol enum (CastMode.java in 005_com) converts to and from.
package com.teamdev.jxbrowser.cast;

public enum CastMode {
    PRESENTATION,
    BROWSER,
    SCREEN,
    REMOTE_PLAYBACK
}
