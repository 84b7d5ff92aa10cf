// Stand-in for the public enum DocumentPosition of the JxBrowser engine; its constants are those the
// engine's protocol enum (DocumentPosition.java in 005_com) converts to and from.
package com.teamdev.jxbrowser.dom;

public enum DocumentPosition {
    DISCONNECTED,
    PRECEDING,
    FOLLOWING,
    CONTAINS,
    CONTAINED_BY,
    IMPLEMENTATION_SPECIFIC
}
