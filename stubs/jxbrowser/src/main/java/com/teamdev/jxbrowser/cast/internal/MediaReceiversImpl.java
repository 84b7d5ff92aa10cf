// Stand-in for the engine's list of the media receivers a profile has discovered. The engine adds
// a receiver when Chromium reports one; the stand-in runs no Chromium process, so the list stays
// empty unless receivers are added to it.
package com.teamdev.jxbrowser.cast.internal;

import com.teamdev.jxbrowser.cast.MediaReceiver;
import com.teamdev.jxbrowser.internal.rpc.MediaReceiverId;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

public final class MediaReceiversImpl {

    private static final long AWAIT_SECONDS = 30;

    private final List<MediaReceiverImpl> receivers = new ArrayList<>();

    public synchronized void add(MediaReceiverImpl receiver) {
        receivers.add(receiver);
        notifyAll();
    }

    public synchronized Optional<MediaReceiver> byId(MediaReceiverId id) {
        return receivers.stream()
                .filter(receiver -> receiver.id().equals(id))
                .map(MediaReceiver.class::cast)
                .findFirst();
    }

    /**
     * Waits up to 30 seconds for a receiver that matches.
     *
     * @throws IllegalStateException when none has been discovered by then
     */
    public synchronized MediaReceiver await(Predicate<MediaReceiver> predicate) {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(AWAIT_SECONDS);
        while (true) {
            for (MediaReceiverImpl receiver : receivers) {
                if (predicate.test(receiver)) {
                    return receiver;
                }
            }
            long left = deadline - System.nanoTime();
            if (left <= 0) {
                throw new IllegalStateException("No such media receiver has been discovered");
            }
            try {
                TimeUnit.NANOSECONDS.timedWait(this, left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while waiting for a media receiver", e);
            }
        }
    }

    public synchronized void removeReceiver(MediaReceiverId id) {
        receivers.removeIf(receiver -> {
            if (receiver.id().equals(id)) {
                receiver.close();
                return true;
            }
            return false;
        });
    }
}
