// Stand-in for the engine's event of a download that has been interrupted.
package com.teamdev.jxbrowser.download.event;

public interface DownloadInterrupted extends DownloadEvent {
}
