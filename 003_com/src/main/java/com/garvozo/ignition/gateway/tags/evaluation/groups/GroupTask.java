package com.garvozo.ignition.gateway.tags.evaluation.groups;

/**
 * A regularly scheduled periodic task.  Registered via a GroupTaskHandle
 */
public interface GroupTask {
    /**
     * Notify the implementor that they have been 'scheduled', after which they should
     * do something.  But not too long.
     */
    void scheduleTaskEvaluation();
}
