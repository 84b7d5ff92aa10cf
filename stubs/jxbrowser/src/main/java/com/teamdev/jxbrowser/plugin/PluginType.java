// Stand-in for the public enum PluginType of the JxBrowser engine; its constants are those the
// engine's protocol enum (PluginType.java in 005_com) converts to and from.
package com.teamdev.jxbrowser.plugin;

public enum PluginType {
    BROWSER_PLUGIN,
    BROWSER_INTERNAL_PLUGIN
}
