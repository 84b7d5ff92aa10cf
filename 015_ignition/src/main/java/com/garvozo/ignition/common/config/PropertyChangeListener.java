package com.garvozo.ignition.common.config;

/**
 * Listener for changes to the value of a {@link Property}, notified by {@link PropertyChangeSupport}.
 */
@FunctionalInterface
public interface PropertyChangeListener {

    void propertyChange(PropertyChangeEvent event);

    /**
     * Describes one change: the property that changed, and its value before and after.
     */
    class PropertyChangeEvent {
        private final Property<?> property;
        private final Object oldValue;
        private final Object newValue;

        /**
         * Either value may be null, such as a property with no binding before or after the change;
         * nothing here checks them.
         */
        public PropertyChangeEvent(Property<?> property, Object oldValue, Object newValue) {
            this.property = property;
            this.oldValue = oldValue;
            this.newValue = newValue;
        }

        public Property<?> getProperty() {
            return property;
        }

        public Object getOldValue() {
            return oldValue;
        }

        public Object getNewValue() {
            return newValue;
        }

        @Override
        public String toString() {
            // Null values print as "null".
            return String.format("PropertyChangeEvent[%s: %s -> %s]", property, oldValue, newValue);
        }
    }
}
