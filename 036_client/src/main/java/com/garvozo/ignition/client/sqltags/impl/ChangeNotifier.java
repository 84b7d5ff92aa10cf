/*
 * Delivers one TagChangeEvent to a sequence of listeners on the AWT event dispatch thread. A
 * caller builds it with the event and an iterator over the listeners, then calls start. The
 * iterator is consumed as listeners are notified, so a second run finds it exhausted and notifies
 * no one.
 */
package com.garvozo.ignition.client.sqltags.impl;

import com.garvozo.ignition.common.tags.model.event.InvalidListenerException;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;

import java.awt.EventQueue;
import java.util.Iterator;

public class ChangeNotifier implements Runnable {

    TagChangeEvent event;
    Iterator<? extends TagChangeListener> toNotify;

    public ChangeNotifier(TagChangeEvent event, Iterator<? extends TagChangeListener> toNotify) {
        this.event = event;
        this.toNotify = toNotify;
    }

    public void run() {

        // A listener that throws InvalidListenerException is passed over and the loop moves on;
        // any other exception ends the loop and leaves later listeners unnotified.
        while (toNotify.hasNext()) {
            TagChangeListener l = toNotify.next();
            try {
                l.tagChanged(event);
            }
            catch (InvalidListenerException e) {
                // Invalid listeners are skipped.
            }
        }
    }

    public void start() {

        // Runs at once when already on the dispatch thread; otherwise it is queued with
        // invokeLater and start returns before any listener is called.
        if (EventQueue.isDispatchThread()) {
            run();
        }
        else {
            EventQueue.invokeLater(this);
        }
    }

    @Override
    public String toString() {

        return "ChangeNotifier[" + event.getTagPath().toStringFull() + "]";
    }
}
