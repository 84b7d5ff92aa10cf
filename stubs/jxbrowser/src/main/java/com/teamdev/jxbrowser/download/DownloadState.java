// Stand-in for the public enum DownloadState of the JxBrowser engine; its constants are those the
// engine's protocol enum (DownloadState.java in 005_com) converts to and from.
package com.teamdev.jxbrowser.download;

public enum DownloadState {
    IN_PROGRESS,
    COMPLETE,
    CANCELLED,
    INTERRUPTED
}
