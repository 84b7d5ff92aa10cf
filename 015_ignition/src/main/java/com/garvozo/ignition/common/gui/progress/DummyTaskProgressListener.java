package com.garvozo.ignition.common.gui.progress;

/**
 * A progress listener that ignores all progress and is never canceled.
 */
public class DummyTaskProgressListener implements TaskProgressListener {

    @Override
    public boolean isCanceled() {
        // Always false, so a task that checks it never stops for cancellation.
        return false;
    }

    @Override
    public void setProgressMax(int max) {
    }

    @Override
    public void setProgress(int value) {
    }

    @Override
    public void setNote(String note) {
    }

    @Override
    public void setIndeterminate(boolean indeterminate) {
    }
}
