// Stand-in for the engine's event of a download that has been canceled.
package com.teamdev.jxbrowser.download.event;

public interface DownloadCanceled extends DownloadEvent {
}
