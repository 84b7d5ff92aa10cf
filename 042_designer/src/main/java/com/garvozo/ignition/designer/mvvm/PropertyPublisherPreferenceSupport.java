/*
 * Binds a boolean property to a java.util.prefs entry in the user node for the given class's
 * package. On install, the stored value, with the property's current value as the fallback, is
 * submitted only if it differs. A subscriber then writes and flushes each emission back to that
 * node. Flush failures are logged and never thrown to the submitter.
 */
package com.garvozo.ignition.designer.mvvm;

import com.garvozo.ignition.common.util.LoggerEx;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class PropertyPublisherPreferenceSupport {

    /**
     * Not intended to be instantiated as a utility class, with just static helpers where necessary
     */
    private PropertyPublisherPreferenceSupport() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    public static void install(Class<?> clazz, String key, PropertyPublisher<Boolean> property) {
        var preferences = Preferences.userNodeForPackage(clazz);
        var logger = LoggerEx.newBuilder().build(PropertyPublisherPreferenceSupport.class);

        property.submitDistinct(preferences.getBoolean(key, property.lastEmission()));
        // Subscribing replays the current value at once, so the entry is written as part of
        // install.
        property.subscribe(PropertySubscriber.create(null, it -> {
            preferences.putBoolean(key, it);
            try {
                preferences.flush();
            }
            catch (BackingStoreException ex) {
                logger.error("Unable to write value for key: %s class: %s".formatted(key, clazz), ex);
            }
        }));
    }
}
