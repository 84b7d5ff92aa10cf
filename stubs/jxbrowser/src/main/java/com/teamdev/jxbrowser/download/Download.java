// Stand-in for the engine's file download.
package com.teamdev.jxbrowser.download;

import com.teamdev.jxbrowser.download.event.DownloadEvent;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;

/**
 * Declares only target() and on(), unlike JxBrowser's Download, which can also be canceled.
 */
public interface Download {

    DownloadTarget target();

    <E extends DownloadEvent> Subscription on(Class<E> eventClass, Observer<E> observer);
}
