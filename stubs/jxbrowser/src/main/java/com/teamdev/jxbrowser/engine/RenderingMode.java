// Stand-in for the public enum RenderingMode of the JxBrowser engine; its constants are those the
// engine's protocol enum (RenderingMode.java in 005_com) converts to and from.
package com.teamdev.jxbrowser.engine;

public enum RenderingMode {
    HARDWARE_ACCELERATED,
    OFF_SCREEN
}
