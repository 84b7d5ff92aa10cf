package com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.model;

import com.garvozo.ignition.common.BundleUtil;

import org.jspecify.annotations.Nullable;

/**
 * One row of the wizard's reference table: a {name} reference of the base instance name, the kind
 * of pattern that fills it in, and the range of values it takes. The reference is null while the
 * row has no complete range.
 */
public class ReferenceEntry {

    /**
     * The text inside the braces, without the braces.
     */
    private String name;
    private PatternType patternType;
    /**
     * Null until the row has a complete range.
     */
    private @Nullable Reference reference;

    public ReferenceEntry(String name, PatternType patternType, @Nullable Reference reference) {
        this.name = name;
        this.patternType = patternType;
        this.reference = reference;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PatternType getPatternType() {
        return patternType;
    }

    public void setPatternType(PatternType patternType) {
        this.patternType = patternType;
    }

    public @Nullable Reference getReference() {
        return reference;
    }

    public void setReference(@Nullable Reference reference) {
        this.reference = reference;
    }

    /**
     * How a reference's values are made, each with the range a new row of that kind starts with.
     */
    public enum PatternType {
        /**
         * Numbers 1 to 10, at least one digit.
         */
        NUMERIC("UDTInstanceWizard.Labels.PatternType.Numeric") {
            @Override
            public Reference getDefaultValue() {
                return new Reference.NumericRange(1, 10, 1, "0");
            }
        },
        /**
         * Letters A to Z.
         */
        ALPHA_UPPER("UDTInstanceWizard.Labels.PatternType.AlphaUpper") {
            @Override
            public Reference getDefaultValue() {
                return Reference.AlphabeticalRange.uppercase("A", "Z");
            }
        },
        /**
         * Letters a to z.
         */
        ALPHA_LOWER("UDTInstanceWizard.Labels.PatternType.AlphaLower") {
            @Override
            public Reference getDefaultValue() {
                return Reference.AlphabeticalRange.lowercase("a", "z");
            }
        };

        /**
         * A resource bundle key, not display text; toString looks it up.
         */
        private final String patternKey;

        PatternType(String patternKey) {
            this.patternKey = patternKey;
        }

        /**
         * A new range of this kind; each call returns the same values.
         */
        public abstract Reference getDefaultValue();

        /**
         * The drop-down and the cell renderer show this text; it is looked up on every call, so it
         * follows the current locale.
         */
        @Override
        public String toString() {
            return BundleUtil.i18n(patternKey);
        }
    }
}
