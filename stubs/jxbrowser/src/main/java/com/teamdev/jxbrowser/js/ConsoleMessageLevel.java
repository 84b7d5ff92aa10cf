// Stand-in for the public enum ConsoleMessageLevel of the JxBrowser engine; its constants are those the
// engine's protocol enum (ConsoleMessageLevel.java in 005_com) converts to and from.
package com.teamdev.jxbrowser.js;

public enum ConsoleMessageLevel {
    DEBUG,
    LOG,
    WARNING,
    LEVEL_ERROR,
    VERBOSE
}
