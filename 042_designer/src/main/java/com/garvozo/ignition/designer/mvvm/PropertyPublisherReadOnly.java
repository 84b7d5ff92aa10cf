/*
 * Exposes a property's subscription and last values without any way to submit or dispose.
 */
package com.garvozo.ignition.designer.mvvm;

import java.util.concurrent.Flow;

import org.jspecify.annotations.Nullable;

public interface PropertyPublisherReadOnly<T> {
    void subscribe(Flow.Subscriber<? super SubmissionContext<T>> subscriber);

    @Nullable
    T lastEmission();

    SubmissionContext<T> lastSubmissionContext();
}
