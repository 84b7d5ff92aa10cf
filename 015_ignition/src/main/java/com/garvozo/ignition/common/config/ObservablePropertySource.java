package com.garvozo.ignition.common.config;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p>Designates a PropertyValueSource that can be subscribed to allow listeners to be alerted when a property
 * gets interacted with.
 *
 */
public interface ObservablePropertySource extends PropertyValueSource {

	// Used to represent 'ALL'
	Property<Object> ALL_PROP = new BasicProperty<>("_all_", Object.class);

	/**
	 * Subscribes to the activity on the provided property.
	 *
	 * <p>If the property is subscribed to via the ALL_PROP, then activity on any property will be notified.
	 *
	 * @param property      The property to listen to activity on.
	 * @param listener      The listener to alert of activity on the property.
	 */
	void subscribe(Property<?> property, PropertyInteractionListener listener);

	/**
	 * Un-subscribes the listener from property activity.
	 *
	 * @param property       The target property (supports ALL_PROP)
	 * @param listener  The listener object to unsubscribe.
	 */
	void unsubscribe(Property<?> property, PropertyInteractionListener listener);

	/**
	 * Callback for activity on a property; receives the specific property that changed, even when
	 * the subscription was made through ALL_PROP.
	 */
	interface PropertyInteractionListener {
		void propertyChanged(Property<?> property);
	}

	/**
	 * Listener registry for ObservablePropertySource implementations. Subscribe and unsubscribe
	 * are serialized on this object, while notify reads without locking; the copy-on-write lists
	 * let notification iterate a snapshot while listeners are added or removed.
	 */
	class ObservablePropertyChangeSupport {

		private Map<Property<?>, List<ObservablePropertySource.PropertyInteractionListener>> listeners = Maps.newConcurrentMap();

		public void subscribe(Property<?> prop, ObservablePropertySource.PropertyInteractionListener listener) {
			synchronized (this) {
				// A null property is stored under ALL_PROP, so subscribing with null means
				// listening to every property. Adding the same listener twice stores it twice and
				// it is then called twice per change.
				listeners.computeIfAbsent((prop == null) ? ALL_PROP : prop, (p) -> new CopyOnWriteArrayList<>()).add(listener);
			}
		}

		/**
		 * Unsubscribes the listener from changes of the given property. A null property means ALL_PROP.
		 *
		 * @param prop     the property to stop listening to
		 * @param listener the listener to remove
		 */
		public void unsubscribe(Property<?> prop, ObservablePropertySource.PropertyInteractionListener listener) {
			synchronized (this) {
				if (prop == null) {
					prop = ALL_PROP;
				}
				List<ObservablePropertySource.PropertyInteractionListener> l = listeners.get(prop);
				if (l != null) {
					// Remove the matching listener. If several listeners are equals(), only the first is removed.
					l.remove(listener);
					if (l.isEmpty()) {
						// Drops the empty list so the map does not keep keys for properties nobody
						// listens to.
						listeners.remove(prop);
					}
				}
			}
		}

		/**
		 * Specific listeners are called before ALL_PROP listeners. A listener subscribed both ways
		 * is called twice. Passing ALL_PROP itself notifies the ALL_PROP list twice.
		 */
		public void notify(Property<?> property) {
			notify(listeners.get(property), property);
			notify(listeners.get(ALL_PROP), property);
		}

		protected void notify(List<ObservablePropertySource.PropertyInteractionListener> l, Property<?> property) {
			if (l != null) {
				// A listener that throws stops the remaining listeners in this list and the
				// ALL_PROP pass from running.
				l.forEach(pl -> pl.propertyChanged(property));
			}
		}
	}
}
