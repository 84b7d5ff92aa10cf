package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceAttributeSerializer;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;

import java.util.function.Consumer;

/**
 * Represents a timer in a Gateway or Client context. A timer has an arbitrary name and a delay, measured in
 * milliseconds, separating each run of the timer.
 * <p>
 * Timers can be <b>fixed delay</b>, which means the delay is measured between the completion of timer execution and
 * the next execution, or fixed rate, which means the timer should execute at a consistent rate from a start point.
 * <p>
 * Timers can also be configured to run independently of others, each on their own thread, or into a shared pool.
 */
public class TimerKey implements Comparable<TimerKey> {
    private String name;
    private long delay = 1000;
    private boolean fixedDelay = true;
    private boolean sharedThread = true;
    private boolean enabled = true;

    /** Bean constructor */
    public TimerKey() {
        this.name = "";
    }

    /**
     * Copy constructor for creating a new TimerKey instance from an existing.
     *
     * @param copy an old instance
     */
    public TimerKey(TimerKey copy) {
        this.name = copy.name;
        this.delay = copy.delay;
        this.fixedDelay = copy.fixedDelay;
        this.sharedThread = copy.sharedThread;
        this.enabled = copy.enabled;
    }

    /**
     * Equality and hash use only the name, case-sensitively. compareTo also weighs delay and
     * ignores case, so two keys can be equal yet compare nonzero, or compare zero yet be unequal;
     * sorted and hashed collections can therefore disagree.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TimerKey) {
            return this.name.equals(((TimerKey) obj).getName());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        // The delay prints with grouping separators, and the suffix appears only when the timer is
        // disabled.
        return String.format(
                "%s @%,dms %s",
                name,
                delay,
                enabled ? "" : "(" + BundleUtil.get().getString("words.disabled") + ")"
        );
    }

    @Override
    public int compareTo(TimerKey other) {
        // Orders by name ignoring case, with nulls allowed, then by delay.
        int nameCompare = TypeUtilities.NULL_SAFE_CASE_INSENSITIVE_ORDER.compare(this.name, other.name);
        if (nameCompare != 0) return nameCompare;
        return Long.compare(this.delay, other.getDelay());
    }

    public long getDelay() {
        return delay;
    }

    public boolean isFixedDelay() {
        return fixedDelay;
    }

    public String getName() {
        return name;
    }

    public boolean isSharedThread() {
        return sharedThread;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setFixedDelay(boolean fixedDelay) {
        this.fixedDelay = fixedDelay;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSharedThread(boolean sharedThread) {
        this.sharedThread = sharedThread;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public static class Serializer implements ResourceAttributeSerializer<TimerKey> {
        private static final String DELAY_KEY = "delay";
        private static final String FIXED_DELAY_KEY = "fixedDelay";
        private static final String SHARED_THREAD_KEY = "sharedThread";
        private static final String ENABLED_KEY = "enabled";

        @Override
        public Consumer<ResourceBuilder> encodeToResource(TimerKey key) {
            return builder -> {
                builder.putAttribute(DELAY_KEY, key.getDelay());
                builder.putAttribute(FIXED_DELAY_KEY, key.isFixedDelay());
                builder.putAttribute(SHARED_THREAD_KEY, key.isSharedThread());
                builder.putAttribute(ENABLED_KEY, key.isEnabled());
            };
        }

        @Override
        public TimerKey decodeFromResource(Resource resource) {
            // Attributes that are missing keep the bean defaults: 1000 ms delay, fixed delay,
            // shared thread and enabled. The name stays the empty string.
            TimerKey timerKey = new TimerKey();

            resource.getAttribute(DELAY_KEY)
                    .map(JsonElement::getAsLong)
                    .ifPresent(timerKey::setDelay);

            resource.getAttribute(FIXED_DELAY_KEY)
                    .map(JsonElement::getAsBoolean)
                    .ifPresent(timerKey::setFixedDelay);

            resource.getAttribute(SHARED_THREAD_KEY)
                    .map(JsonElement::getAsBoolean)
                    .ifPresent(timerKey::setSharedThread);

            resource.getAttribute(ENABLED_KEY)
                    .map(JsonElement::getAsBoolean)
                    .ifPresent(timerKey::setEnabled);

            return timerKey;
        }
    }

}
