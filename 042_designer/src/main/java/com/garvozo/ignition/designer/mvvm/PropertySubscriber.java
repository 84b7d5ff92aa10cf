/*
 * Adapts lambdas into a Flow subscriber that pulls one item at a time. onSubscribe requests one
 * item, and each onNext requests the next only after its callback has run. Each constructor sets
 * one kind of item callback: value-only or context-and-value. The optional subscription consumer
 * receives the subscription so the caller can cancel it later. Errors are logged, and completion
 * is logged at debug level.
 */
package com.garvozo.ignition.designer.mvvm;

import com.garvozo.ignition.common.util.LoggerEx;

import java.util.concurrent.Flow;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

public class PropertySubscriber<T> implements Flow.Subscriber<SubmissionContext<T>> {
    private Flow.Subscription subscription;
    private final LoggerEx logger = LoggerEx.newBuilder().build(PropertySubscriber.class);

    private final Consumer<Flow.Subscription> subscriptionConsumer;
    private final @Nullable Consumer<T> onNextConsumer;
    private final @Nullable BiConsumer<SubmissionContext<T>, T> onNextBiConsumer;

    public PropertySubscriber(Consumer<T> onNextConsumer) {
        subscriptionConsumer = null;
        this.onNextConsumer = onNextConsumer;
        onNextBiConsumer = null;
    }

    public PropertySubscriber(BiConsumer<SubmissionContext<T>, T> onNextConsumer) {
        subscriptionConsumer = null;
        this.onNextConsumer = null;
        this.onNextBiConsumer = onNextConsumer;
    }

    /**
     * Reachable only through create.
     */
    private PropertySubscriber(Consumer<Flow.Subscription> subscriptionConsumer, Consumer<T> onNextConsumer) {
        this.subscriptionConsumer = subscriptionConsumer;
        this.onNextConsumer = onNextConsumer;
        onNextBiConsumer = null;
    }

    public PropertySubscriber(Consumer<Flow.Subscription> subscriptionConsumer, BiConsumer<SubmissionContext<T>, T> onNextConsumer) {
        this.subscriptionConsumer = subscriptionConsumer;
        this.onNextConsumer = null;
        onNextBiConsumer = onNextConsumer;
    }

    @Override
    public void onSubscribe(Flow.Subscription subscription) {
        this.subscription = subscription;
        if (subscriptionConsumer != null) {
            subscriptionConsumer.accept(subscription);
        }
        // A demand of one keeps items flowing in order, since the next one is requested only after
        // the current one is handled.
        subscription.request(1L);
    }

    @Override
    public void onNext(SubmissionContext<T> value) {
        if (onNextConsumer != null) {
            onNextConsumer.accept(value.value());
        }
        if (onNextBiConsumer != null) {
            onNextBiConsumer.accept(value, value.value());
        }
        // onNext may run before onSubscribe has stored a subscription, and in that case no further
        // demand is requested here.
        if (subscription != null) {
            subscription.request(1L);
        }
    }

    @Override
    public void onError(Throwable throwable) {
        logger.error(throwable.getMessage(), throwable);
    }

    @Override
    public void onComplete() {
        logger.debug("Subscription is completed");
    }

    /**
     * Accepts a null subscription consumer, which onSubscribe then skips.
     */
    public static <T> PropertySubscriber<T> create(Consumer<Flow.Subscription> subscriptionConsumer, Consumer<T> processOnNextConsumer) {
        return new PropertySubscriber<>(subscriptionConsumer, processOnNextConsumer);
    }
}
