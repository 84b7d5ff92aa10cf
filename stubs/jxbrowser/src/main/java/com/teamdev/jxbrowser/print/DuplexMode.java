// Stand-in for the public enum DuplexMode of the JxBrowser engine; its constants are those the
// engine's protocol enum (DuplexMode.java in 005_com) converts to and from.
package com.teamdev.jxbrowser.print;

public enum DuplexMode {
    UNKNOWN,
    SIMPLEX,
    LONG_EDGE,
    SHORT_EDGE
}
