/*
 * Adds a cancel query, a default no-op complete(), and a shared NO_OP instance.
 */
package com.garvozo.ignition.common.gui.progress;

public interface TaskProgressListener extends ProgressListener {
    boolean isCanceled();

    default void complete() {
    }

    TaskProgressListener NO_OP = new DummyTaskProgressListener();
}
