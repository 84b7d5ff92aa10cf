package com.garvozo.ignition.common.i18n;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Pending changes to the regional settings: settings added or modified, by locale, and locales
 * whose settings are removed. A locale is either modified or removed, never both.
 */
public class RegionalSettingsDiff implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Insertion order. A modified locale that is added again keeps its first position, while one
     * that was removed and then added again moves to the end.
     */
    private final Map<Locale, RegionalSettings> modified = new LinkedHashMap<>();
    private final Set<Locale> removed = new LinkedHashSet<>();

    /**
     * Records the settings for their locale, replacing earlier changes to it.
     */
    public synchronized void add(RegionalSettings settings) {
        // Clearing the removal first keeps a locale in at most one of the two collections.
        removed.remove(settings.getLocale());
        modified.put(settings.getLocale(), settings);
    }

    /**
     * Records that the locale's settings are removed, dropping any modification of them.
     */
    public synchronized void remove(Locale locale) {
        modified.remove(locale);
        removed.add(locale);
    }

    /**
     * @return the modified settings for the locale, or null if this diff does not modify it.
     */
    public synchronized RegionalSettings get(Locale locale) {
        return modified.get(locale);
    }

    public synchronized boolean isModified(Locale locale) {
        return modified.containsKey(locale);
    }

    public synchronized boolean isRemoved(Locale locale) {
        return removed.contains(locale);
    }

    public synchronized Collection<RegionalSettings> getModified() {
        // The view reads the live map without locking. Iterating it while another thread changes
        // this diff needs synchronizing on the diff.
        return Collections.unmodifiableCollection(modified.values());
    }

    public synchronized Collection<Locale> getRemoved() {
        return Collections.unmodifiableSet(removed);
    }

    public synchronized boolean hasChanges() {
        return !modified.isEmpty() || !removed.isEmpty();
    }

    @Override
    public synchronized String toString() {
        return "RegionalSettingsDiff[modified=" + modified.keySet() + ", removed=" + removed + "]";
    }
}
