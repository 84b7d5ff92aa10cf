/*
 * Carries a property value with a status state and message text. Equality and hash use only the
 * value, so contexts that differ only in state or text compare equal.
 */
package com.garvozo.ignition.designer.mvvm;

import java.util.Objects;

import org.jspecify.annotations.NonNull;

public record SubmissionContext<T>(T value, State state, @NonNull String stateText) {
    public enum State {
        DEFAULT,
        WARN,
        ERROR,
        INFO,
        RESET
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SubmissionContext<?> that = (SubmissionContext<?>) o;
        return Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }
}
