package com.garvozo.ignition.common.config;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.i18n.LocalizedString;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A descriptive property that can also carry a list of allowed values ({@link Option}s), a custom
 * editor for its values, and a base key used to localize the display of its values.
 */
public interface ConfigurationProperty<T> extends DescriptiveProperty<T> {

    /**
     * @return the options a value may be chosen from, or empty if the property takes free values.
     */
    Optional<List<Option<T>>> getOptions();

    /**
     * @return the descriptor of a custom editor for this property's values, if one is declared.
     */
    Optional<CustomEditorDescriptor> getCustomEditor();

    /**
     * @return the base key that value display keys are built on, if values are localized.
     */
    Optional<String> getValueDisplayBaseKey();

    /**
     * One allowed value of a property, with the name shown for it. Equality looks only at the
     * option value, so two options with different display names are equal.
     */
    final class Option<T> implements Serializable {
        private static final long serialVersionUID = 1L;

        private final T optionValue;
        private final LocalizedString optionDisplayName;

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

        @Override
        public boolean equals(Object obj) {
            // Only the value is compared, so an option built from a value and any display name
            // finds its match in an option list.
            return obj instanceof Option && Objects.equals(optionValue, ((Option<?>) obj).optionValue);
        }

        @Override
        public int hashCode() {
            // Uses the value alone to stay consistent with equals.
            return Objects.hashCode(optionValue);
        }

        @Override
        public String toString() {
            // Prints the value, not the display name.
            return TypeUtilities.toStringLocalized(optionValue);
        }
    }

    /**
     * Names the class of a custom editor for a property's values, and the version of that editor.
     */
    class CustomEditorDescriptor implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Stays null after the no-argument constructor until setClassName is called; equals and
         * hashCode accept null.
         */
        private String className;
        /**
         * Starts empty so toString adds no version suffix; a null set through setVersion also
         * prints without one.
         */
        private String version = "";

        public CustomEditorDescriptor() {
        }

        public CustomEditorDescriptor(String className) {
            this.className = className;
        }

        public CustomEditorDescriptor(String className, String version) {
            this.className = className;
            this.version = version;
        }

        public String getClassName() {
            return className;
        }

        public void setClassName(String className) {
            this.className = className;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof CustomEditorDescriptor)) {
                return false;
            }
            CustomEditorDescriptor that = (CustomEditorDescriptor) o;
            // An empty version and a null version are not equal here, though toString prints both
            // the same way.
            return Objects.equals(className, that.className) && Objects.equals(version, that.version);
        }

        @Override
        public int hashCode() {
            return Objects.hash(className, version);
        }

        @Override
        public String toString() {
            // Example: class name "Editor" with version "2" prints "Editor:2"; with an empty
            // version it prints just "Editor".
            return className + (version == null || version.isEmpty() ? "" : ":" + version);
        }
    }
}
