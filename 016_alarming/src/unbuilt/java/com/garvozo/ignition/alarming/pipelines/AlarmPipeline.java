/*
 * Contract for one named alarm pipeline: it is started and stopped, evaluates events under a root
 * tracking context, and reports the end of retirement through a RetiredCallback.
 */
package com.garvozo.ignition.alarming.pipelines;

import com.garvozo.ignition.common.alarming.AlarmEvent;

import javax.annotation.Nonnull;

public interface AlarmPipeline {

    void start();

    void stop();

    void retire(RetiredCallback callback);

    void evaluate(AlarmEvent event, TrackingContext trackingContextRoot);

    @Nonnull
    String getName();

    interface RetiredCallback {
        void notifyRetired();

        /**
         * Shared callback for callers that need no retirement notice; its notifyRetired does
         * nothing.
         */
        static RetiredCallback NO_OP_CALLBACK = new NoOpRetiredCallback();

        static class NoOpRetiredCallback implements RetiredCallback {
            @Override
            public void notifyRetired() {

            }
        }
    }
}
