// Stand-in for the public enum PermissionType of the JxBrowser engine; its constants are those the
// engine's protocol enum (PermissionType.java in 005_com) converts to and from.
package com.teamdev.jxbrowser.permission;

public enum PermissionType {
    UNKNOWN,
    MIDI_SYSEX,
    NOTIFICATIONS,
    GEOLOCATION,
    PROTECTED_MEDIA_IDENTIFIER,
    MIDI,
    DURABLE_STORAGE,
    AUDIO_CAPTURE,
    VIDEO_CAPTURE,
    BACKGROUND_SYNC,
    SENSORS,
    CLIPBOARD_READ_WRITE,
    CLIPBOARD_SANITIZED_WRITE,
    LOCAL_FONTS,
    WAKE_LOCK_SCREEN,
    WAKE_LOCK_SYSTEM,
    LOCAL_NETWORK_ACCESS
}
