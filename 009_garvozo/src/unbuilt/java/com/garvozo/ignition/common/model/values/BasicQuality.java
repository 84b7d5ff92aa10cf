/*
 * Stores an id, an optional LocalizedString description and a Level, with no setters after
 * construction. isGood is true only at Level.Good. The is method treats two qualities as the same
 * when their names match ignoring case and their levels match; descriptions are not compared.
 */
package com.garvozo.ignition.common.model.values;

import com.garvozo.ignition.common.i18n.LocalizedString;

import java.util.Locale;

/**
 * General enough implementation for a Quality instance that supports:
 * A display name, a localized description, and a Severity level indication.
 */
public class BasicQuality implements Quality {

    private String id;
    private LocalizedString desc;
    private Level sev;

    private BasicQuality() { }

    public BasicQuality(String id, Level severity) {
        // The cast selects the LocalizedString constructor, because a bare null would match both
        // the String and the LocalizedString overloads.
        this(id, (LocalizedString)null, severity);
    }

    public BasicQuality(String id, LocalizedString description, Level severity) {
        this.id = id;
        desc = description;
        sev = severity;
    }

    public BasicQuality(String id, String descKey, Level severity) {
        this(id, new LocalizedString(descKey), severity);
    }

    public String getName() {
        return id;
    }

    public LocalizedString getDescription() {
        return desc;
    }

    public Level getLevel() {
        return sev;
    }

    public boolean isGood() {
        return sev == Level.Good;
    }

    @Override
    public String toString() {
        return toString(Locale.getDefault());
    }

    public String toString(Locale locale) {
        // Leaves out the description when none is set, so GOOD prints as "[GOOD]" while STALE
        // prints "[STALE]" followed by a space and its localized text.
        return String.format("[%s]%s", id, desc == null ? "" : " " + desc.toString(locale));
    }

    @Override
    public boolean is(Quality other) {
        if (other == null) {
            return false;
        }
        else if (this == other) {
            return true;
        }
        else {
            // Because case is ignored, a Bad quality named "stale" matches CommonQualities.STALE.
            // A quality with the same name but a different level does not match.
            return getName().equalsIgnoreCase(other.getName()) && getLevel() == other.getLevel();
        }
    }
}
