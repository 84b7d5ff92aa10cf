/*
 * Lifecycle states of a task. Scheduled is neither terminal nor current, and every other state
 * falls into exactly one of the two groups.
 */
package com.garvozo.ignition.gateway.tasks;

public enum TaskState {
    Scheduled
    , Running
    , Stopped
    , Suspended
    , Waiting
    , Cancelled
    , Completed
    ,Errored;

    public boolean isTerminal() {
        return this == Cancelled || this == Errored || this == Completed;
        // careful adding other States here
    }

    public boolean isCurrent() {
        return this == Running || this == Stopped || this == Suspended || this == Waiting;
    }
}
