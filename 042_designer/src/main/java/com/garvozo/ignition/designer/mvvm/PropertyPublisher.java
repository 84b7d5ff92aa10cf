/*
 * Holds an observable property value and pushes each change, wrapped in a SubmissionContext with a
 * state and message, to Flow subscribers. Every submit path ends in submitInternalMain, which
 * records the context as the last one and then hands it to a SubmissionPublisher. The publisher's
 * executor is Runnable::run, so delivery runs on the submitting thread. A new subscriber is
 * immediately replayed the last context. The status submissions keep the last value and change
 * only state and text. The stash methods save a context so its value can be submitted again later.
 */
package com.garvozo.ignition.designer.mvvm;

import com.garvozo.ignition.client.util.gui.Disposable;

import java.util.concurrent.Flow;
import java.util.concurrent.SubmissionPublisher;

import org.jspecify.annotations.Nullable;

public class PropertyPublisher<T> implements Flow.Publisher<SubmissionContext<T>>, Disposable {
    private final boolean allowNulls;
    private PropertyPublisherReadOnly<T> readOnly;
    private SubmissionContext<T> currentStash;
    private final SubmissionPublisher<SubmissionContext<T>> publisher;
    /**
     * Seeded in the constructor with the initial value in the DEFAULT state, so lastEmission
     * returns the initial value before any submit.
     */
    private SubmissionContext<T> lastSubmissionContext;

    public enum Mode {
        UNSPECIFIED,
        ALLOW_NULL,
        NO_NULLS
    }

    public PropertyPublisher(T initialValue) {
        this(initialValue, Mode.UNSPECIFIED);
    }

    public PropertyPublisher(T initialValue, Mode mode) {
        lastSubmissionContext = wrap(initialValue, SubmissionContext.State.DEFAULT, "");

        // The direct executor makes subscriber callbacks run synchronously inside submit, with the
        // library's default per-subscriber buffer size.
        publisher = new SubmissionPublisher<>(Runnable::run, Flow.defaultBufferSize());

        // With UNSPECIFIED, nulls are allowed only when the initial value is null. For example, a
        // publisher created with "x" rejects submit(null), while one created with null accepts it.
        allowNulls = switch (mode) {
            case UNSPECIFIED -> initialValue == null;
            case ALLOW_NULL -> true;
            default -> false;
        };
    }

    /**
     * Submits a new value. Note that subscribers could choose to filter/drop items,
     * so any emission may not reach a subscriber.
     * @param value The new emitted value
     * @return The number of items currently buffered
     */
    public int submit(@Nullable T value) {
        if (!allowNulls && value == null) {
            throw new IllegalArgumentException("Nulls are not allowed");
        }
        // Returns the publisher's estimate of the items still buffered for the slowest subscriber.
        return submitInternal(value);
    }

    public void stashExisting() {
        currentStash = lastSubmissionContext;
    }

    public void unstashExisting() {
        if (currentStash != null) {
            this.submit(currentStash.value());
            // Cleared only after the resubmit, so a rejected null leaves the stash in place.
            clearStash();
        }
    }

    public void unstashDistinct() {
        if (currentStash != null) {
            submitDistinct(currentStash.value());
            clearStash();
        }
    }

    public void clearStash() {
        currentStash = null;
    }

    public boolean submitDistinct(@Nullable T value) {
        if (isDistinct(value)) {
            this.submit(value);
            return true;
        } else {
            return false;
        }
    }

    public boolean submitDistinctWithPrompt(T value, String promptText) {
        if (isDistinct(value)) {
            // A changed value is sent together with the prompt. An unchanged value still gets the
            // prompt, attached to the last value.
            this.submitInternal(value, SubmissionContext.State.DEFAULT, promptText);
            return true;
        } else {
            submitPrompt(promptText);
            return false;
        }
    }

    private boolean isDistinct(T value) {
        T lastEmission = lastEmission();
        // Reference equality also covers two nulls. For example, with last "a" and value null, the
        // code reaches !"a".equals(null), so the value is distinct.
        if (lastEmission == value) {
            return false;
        } else if (lastEmission == null) {
            return true;
        } else {
            return !lastEmission.equals(value);
        }
    }

    /**
     * Best used when a component in the stack (like a filter that drops non-matching elements)
     * may potentially not pass along an equivalent value
     */
    public void resubmit() {
        // Skips the distinct check on purpose, so even an unchanged value is emitted again. The
        // null rule still applies.
        submit(lastEmission());
    }

    public void submitWarning(String warnMessage) {
        submitInternal(SubmissionContext.State.WARN, warnMessage);
    }

    public int submitInfo(String infoMessage) {
        return submitInternal(SubmissionContext.State.INFO, infoMessage);
    }

    public void submitLoading(T t) {
        // Carries the given value rather than the last one, in the INFO state with fixed text.
        submitInternal(t, SubmissionContext.State.INFO, "Loading...");
    }

    public void submitReset() {
        submitInternal(SubmissionContext.State.RESET, "");
    }

    public void submitPrompt(String promptText) {
        submitInternal(lastEmission(), SubmissionContext.State.DEFAULT, promptText);
    }

    private int submitInternal(T value) {
        return submitInternal(value, SubmissionContext.State.DEFAULT, "");
    }

    private int submitInternal(SubmissionContext.State state, String stateText) {
        // Reuses the last value. Because SubmissionContext equality looks only at the value, these
        // contexts compare equal to the previous one.
        return submitInternal(lastEmission(), state, stateText);
    }

    protected int submitInternal(T value, SubmissionContext.State state, String stateText) {
        return submitInternalMain(wrap(value, state, stateText));
    }

    private int submitInternalMain(SubmissionContext<T> context) {
        lastSubmissionContext = context;
        return publisher.submit(context);
    }

    @Override
    public void subscribe(Flow.Subscriber<? super SubmissionContext<T>> subscriber) {
        publisher.subscribe(subscriber);
        // Called directly on the caller's thread, outside the publisher's demand accounting.
        if (lastSubmissionContext != null) {
            subscriber.onNext(lastSubmissionContext);
        }
    }

    private SubmissionContext<T> wrap(T value, SubmissionContext.State state, String stateText) {
        return new SubmissionContext<>(value, state, stateText);
    }

    public T lastEmission() {
        if (lastSubmissionContext == null) {
            return null;
        }
        return lastSubmissionContext.value();
    }

    public PropertyPublisherReadOnly<T> readOnly() {
        // Created lazily and cached, so every caller shares the same view that forwards to this
        // publisher.
        if (readOnly == null) {
            readOnly = createReadOnly();
        }

        return readOnly;
    }

    private PropertyPublisherReadOnly<T> createReadOnly() {
        return new PropertyPublisherReadOnly<>() {
            @Override
            public void subscribe(Flow.Subscriber<? super SubmissionContext<T>> subscriber) {
                PropertyPublisher.this.subscribe(subscriber);
            }

            @Override
            public T lastEmission() {
                return PropertyPublisher.this.lastEmission();
            }

            @Override
            public SubmissionContext<T> lastSubmissionContext() {
                // Reads the live field on each call, so the result reflects later submissions.
                return lastSubmissionContext;
            }
        };
    }

    @Override
    public void dispose() {
        // Closing sends onComplete to subscribers, and any later submit fails with an
        // IllegalStateException.
        publisher.close();
    }
}
