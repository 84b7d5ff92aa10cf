// Stand-in for the public enum MediaDeviceType of the JxBrowser engine; its constants are those the
// engine's protocol enum (MediaDeviceType.java in 005_com) converts to and from.
package com.teamdev.jxbrowser.media;

public enum MediaDeviceType {
    UNKNOWN,
    AUDIO_DEVICE,
    VIDEO_DEVICE
}
