// Stand-in for the engine's events of a download.
package com.teamdev.jxbrowser.download.event;

public interface DownloadEvent {
}
