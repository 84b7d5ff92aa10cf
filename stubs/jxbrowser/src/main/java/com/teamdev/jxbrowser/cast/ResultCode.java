// Stand-in for the public enum ResultCode of the JxBrowser engine; its constants are those the
// engine's protocol enum (ResultCode.java in 005_com) converts to and from.
package com.teamdev.jxbrowser.cast;

public enum ResultCode {
    UNKNOWN_ERROR,
    OK,
    TIMED_OUT,
    CAST_SESSION_NOT_FOUND,
    RECEIVER_NOT_FOUND,
    INVALID_ORIGIN,
    NO_SUPPORTED_PROVIDER,
    CANCELLED,
    CAST_SESSION_ALREADY_EXISTS,
    DESKTOP_PICKER_FAILED,
    CAST_SESSION_ALREADY_TERMINATED,
    REDUNDANT_REQUEST,
    USER_NOT_ALLOWED,
    NOTIFICATION_DISABLED
}
