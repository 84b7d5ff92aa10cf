package com.garvozo.ignition.gateway.tags.evaluation.groups;

/**
 * A handle to a periodic task that has been registered into a group.  Handle should be
 * cancelled as soon as it is no longer necessary.
 */
public interface GroupTaskHandle {
    /**
     * Cancel the periodic work.
     */
    void cancel();

    /**
     * Notify the handle that it is leased or not.  May be ignored by the implementation.
     */
    void setLeased(boolean value);

}
