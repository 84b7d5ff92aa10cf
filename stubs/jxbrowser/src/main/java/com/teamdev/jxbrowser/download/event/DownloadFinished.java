// Stand-in for the engine's event of a download that has completed.
package com.teamdev.jxbrowser.download.event;

public interface DownloadFinished extends DownloadEvent {
}
