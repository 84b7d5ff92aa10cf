package com.garvozo.ignition.alarming.pipelines;

import com.garvozo.ignition.common.alarming.AlarmEvent;

import org.jspecify.annotations.NonNull;

public interface AlarmPipeline {

    void start();

    void stop();

    /**
     * Retirement is reported through the callback; pass NO_OP_CALLBACK when no notice is needed.
     */
    void retire(RetiredCallback callback);

    void evaluate(AlarmEvent event, TrackingContext tracking);

    @NonNull
    String getName();

    /**
     * A callback that should be notified whenever the pipeline has been retired.
     */
    interface RetiredCallback {

        /**
         * Shared stateless instance, so callers need not create their own empty callback.
         */
        RetiredCallback NO_OP_CALLBACK = new NoOpRetiredCallback();

        void notifyRetired();

        /**
         * The no op {@link RetiredCallback}.
         */
        class NoOpRetiredCallback implements RetiredCallback {

            @Override
            public void notifyRetired() {
                // no op
            }
        }
    }
}
