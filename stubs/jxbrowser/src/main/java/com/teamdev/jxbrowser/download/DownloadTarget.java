// Stand-in for the engine's description of what a download fetches.
package com.teamdev.jxbrowser.download;

public interface DownloadTarget {

    String suggestedFileName();
}
