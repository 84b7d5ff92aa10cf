/*
 * Process-wide holder and base type for client translation lookups. An implementation registers
 * itself through set, and callers fetch it through get; both methods are synchronized on the
 * class. fireProperty notifies listeners registered for a property name, always on the Swing event
 * dispatch thread. The event carries no data, so listeners read the new state back through the
 * abstract lookup methods.
 */
package com.garvozo.ignition.client.model;

import com.garvozo.ignition.common.i18n.translation.TranslationMap;
import com.garvozo.ignition.common.i18n.translation.TranslationPackage;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collection;
import java.util.Locale;

import javax.swing.SwingUtilities;

public abstract class ClientLocalizationManager implements TranslationPackage {

    /**
     * Property names for addPropertyChangeListener and fireProperty.
     */
    public static final String EVENT_AVAILABLE_LOCALES = "availableLocales";
    public static final String EVENT_TRANSLATIONS = "translations";

    protected static ClientLocalizationManager _instance;

    /**
     * Returns null until set has been called. The cast is unchecked, so asking for the wrong
     * subtype fails at the caller's assignment.
     */
    public static synchronized <T extends ClientLocalizationManager> T get() {
        return (T) _instance;
    }

    protected static synchronized void set(ClientLocalizationManager mgr) {
        _instance = mgr;
    }

    private PropertyChangeSupport propSupport;

    protected ClientLocalizationManager() {
        propSupport = new PropertyChangeSupport(this);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        propSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        propSupport.removePropertyChangeListener(propertyName, listener);
    }

    protected void fireProperty(String name) {
        // Fires immediately when already on the event dispatch thread; otherwise it is queued
        // there, so listeners always run on that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            firePropertyImpl(name);
        } else {
            SwingUtilities.invokeLater(() -> firePropertyImpl(name));
        }
    }

    private void firePropertyImpl(String name) {
        // false and true always differ, so the event always fires.
        propSupport.firePropertyChange(name, false, true);
    }

    public abstract boolean isTranslationEnabled();

    public abstract Collection<Locale> getAvailableLocales();

    public abstract String get(Locale l, String key);

    public abstract String getString(String key);

    public abstract String getStrict(String key);

    public abstract String getStrict(Locale l, String key);

    public abstract String getStringForBundleKey(String translationBundle);

    public abstract TranslationMap getTranslationsFor(String translationBundle);

    public abstract Locale getCurrentLocale();

    public abstract void setCurrentLocale(Locale locale);

    public abstract Locale getPreviewLocale();

    public abstract void addLocaleListener(LocaleListener listener);

    public abstract void removeLocaleListener(LocaleListener listener);

    public abstract void resetLocale();

}
