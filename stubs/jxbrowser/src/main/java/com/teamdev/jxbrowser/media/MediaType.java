// Stand-in for the public enum MediaType of the JxBrowser engine; its constants are those the
// engine's protocol enum (MediaType.java in 005_com) converts to and from.
package com.teamdev.jxbrowser.media;

public enum MediaType {
    NONE,
    IMAGE,
    VIDEO,
    AUDIO,
    CANVAS,
    FILE,
    PLUGIN
}
