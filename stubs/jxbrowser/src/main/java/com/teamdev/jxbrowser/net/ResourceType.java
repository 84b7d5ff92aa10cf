// Stand-in for the public enum ResourceType of the JxBrowser engine; its constants are those the
// engine's protocol enum (ResourceType.java in 005_com) converts to and from.
package com.teamdev.jxbrowser.net;

public enum ResourceType {
    MAIN_FRAME,
    SUB_FRAME,
    STYLESHEET,
    SCRIPT,
    IMAGE,
    FONT_RESOURCE,
    SUB_RESOURCE,
    OBJECT,
    MEDIA,
    WORKER,
    SHARED_WORKER,
    PREFETCH,
    FAVICON,
    XHR,
    PING,
    SERVICE_WORKER,
    CSP_REPORT,
    PLUGIN_RESOURCE,
    PRELOAD_MAIN_FRAME,
    PRELOAD_SUB_FRAME,
    JSON
}
