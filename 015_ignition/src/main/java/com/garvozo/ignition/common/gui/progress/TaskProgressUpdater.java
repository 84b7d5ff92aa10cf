/*
 * Wraps a ProgressListener and forwards each progress call, while keeping its own running count so
 * callers can step progress with increment.
 */
package com.garvozo.ignition.common.gui.progress;

import java.util.Objects;

public class TaskProgressUpdater implements TaskProgressListener {

    private int value = 0;

    private final ProgressListener listener;

    public TaskProgressUpdater(ProgressListener listener) {
        // A null listener is replaced by a dummy, so forwarding never needs a null check.
        this.listener = Objects.requireNonNullElseGet(listener, DummyTaskProgressListener::new);
    }

    public void increment() {
        listener.setProgress(++value);
    }

    @Override
    public boolean isCanceled() {
        // Reports canceled only if the wrapped listener is a TaskProgressListener that says so.
        return listener instanceof TaskProgressListener inner && inner.isCanceled();
    }

    @Override
    public void setProgressMax(int max) {
        listener.setProgressMax(max);
    }

    @Override
    public void setProgress(int val) {
        // Keeps the counter in step, so setProgress(5) followed by increment() sends 6.
        this.value = val;
        listener.setProgress(val);
    }

    @Override
    public void setNote(String note) {
        listener.setNote(note);
    }

    @Override
    public void setIndeterminate(boolean bool) {
        listener.setIndeterminate(bool);
    }
}
