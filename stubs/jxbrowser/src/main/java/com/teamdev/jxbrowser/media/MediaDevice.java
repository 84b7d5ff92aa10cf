// Stand-in for the engine's media capture device (camera or microphone).
package com.teamdev.jxbrowser.media;

public interface MediaDevice {
}
