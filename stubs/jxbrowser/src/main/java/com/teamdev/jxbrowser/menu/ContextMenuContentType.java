// Stand-in for the public enum ContextMenuContentType of the JxBrowser engine; its constants are those the
// engine's protocol enum (ContextMenuContentType.java in 005_com) converts to and from.
package com.teamdev.jxbrowser.menu;

public enum ContextMenuContentType {
    CUSTOM,
    PAGE,
    FRAME,
    LINK,
    SMART_SELECTION,
    MEDIA_IMAGE,
    SEARCH_WEB_FOR_IMAGE,
    MEDIA_VIDEO,
    MEDIA_AUDIO,
    MEDIA_CANVAS,
    MEDIA_PLUGIN,
    MEDIA_FILE,
    EDITABLE,
    COPY,
    PARTIAL_TRANSLATE,
    SEARCH_PROVIDER,
    PRINT,
    ALL_EXTENSION,
    CURRENT_EXTENSION,
    DEVELOPER,
    DEVTOOLS_UNPACKED_EXT,
    PRINT_PREVIEW,
    EXISTING_LINK_TO_TEXT,
    AUTOFILL
}
