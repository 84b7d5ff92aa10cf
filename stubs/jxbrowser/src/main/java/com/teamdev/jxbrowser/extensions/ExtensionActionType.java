// Stand-in for the public enum ExtensionActionType of the JxBrowser engine; its constants are those the
// engine's protocol enum (ExtensionActionType.java in 005_com) converts to and from.
package com.teamdev.jxbrowser.extensions;

public enum ExtensionActionType {
    PAGE,
    BROWSER,
    ACTION
}
