package com.garvozo.ignition.designer.event;

import com.google.common.eventbus.Subscribe;

import org.jspecify.annotations.Nullable;

public class TimeZoneChangeEvent {
    /**
     * Null means no timezone is chosen; listeners can receive this null, distinct from the two
     * named ids below.
     */
    public static final @Nullable String UNSET_TIMEZONE_ID = null;
    /**
     * These two ids are markers rather than ZoneId ids, so pass timeZoneId to ZoneId.of only after
     * ruling them and null out.
     */
    public static final String DESIGNER_TIMEZONE_ID = "Designer Timezone";
    public static final String GATEWAY_TIMEZONE_ID = "Gateway Timezone";

    public final @Nullable String timeZoneId;

    public TimeZoneChangeEvent(@Nullable String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    /**
     * An extra-convenient {@link Listener} that you can get some {@link Subscribe} glue from.
     */
    @FunctionalInterface
    public interface Listener {

        /**
         * Callback that executes when the timezone is changed.
         *
         * @param timeZoneId qualified timezone id. See {@link java.time.ZoneId#getId()}.
         * @see java.time.ZoneId#of(String)
         */
        void onTimeZoneChange(@Nullable String timeZoneId);

        /**
         * Guava's EventBus calls this overload, which unwraps the event to the single-string
         * callback, so implementers write just one method.
         */
        @Subscribe
        default void onTimeZoneChange(TimeZoneChangeEvent changeEvent) {
            onTimeZoneChange(changeEvent.timeZoneId);
        }
    }
}
