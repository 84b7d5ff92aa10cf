// Stand-in for the public enum UrlRequestStatus of the JxBrowser engine; its constants are those the
// engine's protocol enum (UrlRequestStatus.java in 005_com) converts to and from.
package com.teamdev.jxbrowser.net;

public enum UrlRequestStatus {
    URL_REQUEST_STATUS_SUCCESS,
    URL_REQUEST_STATUS_IO_PENDING,
    URL_REQUEST_STATUS_CANCELED,
    URL_REQUEST_STATUS_FAILED,
    UNKNOWN
}
