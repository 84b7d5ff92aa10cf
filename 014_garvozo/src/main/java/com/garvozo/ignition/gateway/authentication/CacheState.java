/*
 * Lists the lifecycle states of a cache and wraps a state in a Wrapper that can check itself
 * against an allowed set, throwing IllegalStateException with both the expected and actual states
 * when it is not in it.
 */
package com.garvozo.ignition.gateway.authentication;

import java.util.EnumSet;

import org.apache.commons.lang3.builder.ToStringBuilder;

enum CacheState {
    NEW, SCHEDULED, QUEUED, UPDATING, STOPPING, STOPPED;

    /**
     * SCHEDULED, QUEUED and UPDATING count as running; NEW, STOPPING and STOPPED do not.
     */
    private static final EnumSet<CacheState> RUNNING =
            EnumSet.of(SCHEDULED, QUEUED, UPDATING);

    static class Wrapper {

        final CacheState state;

        private Wrapper(CacheState state) {
            this.state = state;
        }

        private void check(EnumSet<CacheState> expectedStates) {
            if (!expectedStates.contains(state)) {
                String msg = String.format(
                        "Expected states: '%s', actual state: '%s'",
                        expectedStates, state);
                throw new IllegalStateException(msg);
            }
        }

        void check(CacheState expectedState, CacheState... otherExpectedStates) {
            EnumSet<CacheState> expectedStates =
                    EnumSet.of(expectedState, otherExpectedStates);
            check(expectedStates);
        }

        void checkRunning() {
            check(RUNNING);
        }

        @Override
        public String toString() {
            return new ToStringBuilder(this)
                    .append("state", state)
                    .build();
        }

    }

    /**
     * Each call creates a new Wrapper, so two entries into the same state still give distinct
     * objects; AbstractCache compares these by identity to detect superseded tasks.
     */
    Wrapper toWrapper() {
        return new Wrapper(this);
    }

}
