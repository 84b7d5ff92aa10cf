package com.teamdev.jxbrowser.internal.ui;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.common.collect.ImmutableMap;
import com.teamdev.jxbrowser.ui.KeyCode;

import java.util.Map;

/**
 * Encapsulates a mapping between toolkit's native key codes and {@link KeyCode}.
 *
 * @param <K> the type of the toolkit's native key used by this converter
 */
public final class ToolkitKeyCodes<K extends ToolkitKey<?, ?>> {

    private final ImmutableMap<K, KeyCode> matches;

    private ToolkitKeyCodes(Map<K, KeyCode> matches) {
        Preconditions.checkNotNull(matches);
        // Copies the map so later changes to the caller's map cannot alter the lookups.
        this.matches = ImmutableMap.copyOf(matches);
    }

    /**
     * Creates a new {@code ToolkitKeyCodes.Builder}.
     */
    public static <K extends ToolkitKey<?, ?>> Builder<K> newBuilder() {
        return new Builder<>();
    }

    public KeyCode toKeyCode(K toolkitKey) {
        // Keys with no mapping become KeyCode.UNKNOWN instead of null.
        return matches.getOrDefault(toolkitKey, KeyCode.UNKNOWN);
    }

    /**
     * A helper class to construct new {@code ToolkitKeyCodes} instances.
     */
    public static class Builder<K extends ToolkitKey<?, ?>> {

        protected ImmutableMap.Builder<K, KeyCode> matches;

        private Builder() {
            matches = ImmutableMap.builder();
        }

        /**
         * Adds a new mapping to this builder.
         *
         * @param toolkitKey a toolkit's key code
         * @param keyCode    a corresponding {@link KeyCode}
         * @return this instance for chaining
         */
        public Builder<K> add(K toolkitKey, KeyCode keyCode) {
            // Adding the same toolkit key twice makes build() throw, since ImmutableMap rejects
            // duplicate keys.
            matches.put(toolkitKey, keyCode);
            return this;
        }

        public ToolkitKeyCodes<K> build() {
            return new ToolkitKeyCodes<>(matches.build());
        }
    }
}
