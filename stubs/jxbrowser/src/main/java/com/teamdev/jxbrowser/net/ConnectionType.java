// Stand-in for the public enum ConnectionType of the JxBrowser engine; its constants are those the
// engine's protocol enum (ConnectionType.java in 005_com) converts to and from.
package com.teamdev.jxbrowser.net;

public enum ConnectionType {
    TYPE_2G,
    TYPE_3G,
    TYPE_4G,
    TYPE_5G,
    TYPE_BLUETOOTH,
    TYPE_ETHERNET,
    TYPE_NONE,
    TYPE_UNKNOWN,
    TYPE_WIFI
}
