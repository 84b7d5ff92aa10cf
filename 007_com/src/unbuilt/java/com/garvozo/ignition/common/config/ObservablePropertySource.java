/*
 * Lets callers subscribe to changes of one property, or of all properties through ALL_PROP.
 * ObservablePropertyChangeSupport maps each property to a copy-on-write listener list in a
 * concurrent map; notify calls the property's listeners, then the ALL_PROP listeners.
 */
package com.garvozo.ignition.common.config;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.python.google.common.collect.Maps;

public interface ObservablePropertySource extends PropertyValueSource {

    /**
     * Key for subscriptions to all properties; a null property in subscribe or unsubscribe maps to
     * it.
     */
    Property<Object> ALL_PROP = new BasicProperty<>("_all_", Object.class);

    public void subscribe(Property<?> prop, PropertyInteractionListener listener);

    public void unsubscribe(Property<?> prop, PropertyInteractionListener listener);

    
    public static interface PropertyInteractionListener {
    	public void propertyChanged(Property<?> prop);
    }
    
    public static class ObservablePropertyChangeSupport {
    	
        private Map<Property<?>, List<PropertyInteractionListener>> listeners;

        public ObservablePropertyChangeSupport() {
            listeners = Maps.newConcurrentMap();
        }

        public void subscribe(Property<?> prop, PropertyInteractionListener listener) {
            // Holds the same lock as unsubscribe, so an add cannot land in a list that unsubscribe
            // is dropping as empty.
            synchronized (this) {
                listeners.computeIfAbsent(prop == null ? ALL_PROP : prop, p -> new CopyOnWriteArrayList<>()).add(listener);
            }
        }

        public void unsubscribe(Property<?> prop, PropertyInteractionListener listener) {
            synchronized (this) {
                prop = prop == null ? ALL_PROP : prop;
                List<PropertyInteractionListener> l = listeners.get(prop);
                if (l != null) {
                    l.remove(listener);
                    // Empty lists are removed, so the map keeps only properties that still have
                    // listeners.
                    if (l.isEmpty()) {
                        listeners.remove(prop);
                    }
                }
            }
        }

        /**
         * Not synchronized; the copy-on-write lists let iteration run while others subscribe. A
         * listener registered for both p and ALL_PROP is called twice.
         */
        public void notify(Property<?> p) {
            notify(listeners.get(p), p);
            notify(listeners.get(ALL_PROP), p);
        }

        protected void notify(List<PropertyInteractionListener> l, Property<?> p) {
            if (l != null) {
                l.forEach(pl -> pl.propertyChanged(p));
            }
        }
    }
}
