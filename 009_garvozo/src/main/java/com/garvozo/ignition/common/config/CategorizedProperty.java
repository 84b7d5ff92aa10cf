/*
 * Defines a property whose values come from a fixed list of options, and the Option type that
 * pairs a value with its localized display name. Options compare and hash only by their value, so
 * the display name never affects equality or lookups.
 */
package com.garvozo.ignition.common.config;

import com.google.common.base.Objects;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.i18n.LocalizedString;

import java.io.Serializable;
import java.util.List;

/**
 * A property whose possible values are derived from a list
 */
public interface CategorizedProperty<T> extends DescriptiveProperty<T> {

    public List<Option<T>> getOptions();

    public static final class Option<T> implements Serializable {

        final T optionValue;
        final LocalizedString optionDisplayName;

        public Option(T optionValue, LocalizedString optionDisplayName) {
            this.optionValue = optionValue;
            this.optionDisplayName = optionDisplayName;
        }

        public T getOptionValue() {
            return optionValue;
        }

        public LocalizedString getOptionDisplayName() {
            return optionDisplayName;
        }

        /**
         * Two options with the same value but different display names are equal, so a set of
         * options keeps only one of them.
         */
        @Override
        public boolean equals(Object obj) {
            // hashCode is derived from the option value as well.
            return obj instanceof Option && Objects.equal(optionValue, ((Option<?>) obj).optionValue);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(optionValue);
        }

        @Override
        public String toString() {
            // Renders the option value, not its display name.
            return TypeUtilities.toStringLocalized(optionValue);
        }

    }

}
