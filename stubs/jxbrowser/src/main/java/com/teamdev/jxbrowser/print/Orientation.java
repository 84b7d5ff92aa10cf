// Stand-in for the public enum Orientation of the JxBrowser engine; its constants are those the
// engine's protocol enum (Orientation.java in 005_com) converts to and from.
package com.teamdev.jxbrowser.print;

public enum Orientation {
    LANDSCAPE,
    PORTRAIT
}
