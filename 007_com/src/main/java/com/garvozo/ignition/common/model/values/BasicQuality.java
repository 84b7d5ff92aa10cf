/*
 * Holds a quality as a name, an optional localized description and a severity level, and turns it
 * into a QualityCode. The conversion picks a code from the level and, for Bad, from a small set of
 * names matched ignoring case, then attaches the description or the full text form as the
 * diagnostic message.
 */
package com.garvozo.ignition.common.model.values;

import com.garvozo.ignition.common.i18n.LocalizedString;

import java.util.Locale;

/**
 * <strong>This class is deprecated.</strong>
 * QualityCode is a better concept as it provides more in depth details about the
 * problem. Instances of this class should be converted to QualityCodes.
 *
 * @deprecated Use QualityCode
 */
@Deprecated
public class BasicQuality implements Quality {

    private static final long serialVersionUID = 5985085454423222034L;

    private String id;
    private LocalizedString desc;
    private Level sev;

    /**
     * Leaves the name, description and level null, so the level must be set before getQualityCode
     * is called, because a switch on a null enum throws NullPointerException.
     */
    public BasicQuality() {}

    public BasicQuality(String id, Level severity) {
        this(id, (LocalizedString) null, severity);
    }

    public BasicQuality(String id, LocalizedString description, Level severity) {
        this.id = id;
        this.desc = description;
        this.sev = severity;
    }

    public BasicQuality(String id, String descKey, Level severity) {
        this(id, new LocalizedString(descKey), severity);
    }

    @Override
    public String getName() {
        return id;
    }

    @Override
    public LocalizedString getDescription() {
        return desc;
    }

    @Override
    public Level getLevel() {
        return sev;
    }

    @Override
    public boolean isGood() {
        return sev == Quality.Level.Good;
    }

    @Override
    public String toString() {
        return toString(Locale.getDefault());
    }

    @Override
    public String toString(Locale locale) {
        // With name "STALE" and no description this yields "[STALE]"; with a description the text
        // follows after one space.
        return String.format("[%s]%s", id, desc == null ? "" : " " + desc.toString(locale));
    }

    @Override
    public boolean is(Quality other) {
        if (other == null) return false;
        return (this == other) ||
            (this.getName().equalsIgnoreCase(other.getName()) &&
                    this.getLevel() == other.getLevel());
    }

    @Override
    public QualityCode getQualityCode() {
        QualityCode qualityCode;
        switch (getLevel()) {
            case Good:
                qualityCode = QualityCode.Good;
                break;
            case Bad:
                // Names are matched ignoring case, so "stale" also maps to Bad_Stale; any other
                // name falls through to plain Bad.
                if ("NOT_FOUND".equalsIgnoreCase(id)) {
                    qualityCode = QualityCode.Bad_NotFound;
                } else if ("ACCESS_DENIED".equalsIgnoreCase(id)) {
                    qualityCode = QualityCode.Bad_AccessDenied;
                } else if ("STALE".equalsIgnoreCase(id)) {
                    qualityCode = QualityCode.Bad_Stale;
                } else if ("CONFIG_ERROR".equalsIgnoreCase(id)) {
                    qualityCode = QualityCode.Error_Configuration;
                } else if ("NOT_CONNECTED".equalsIgnoreCase(id)) {
                    qualityCode = QualityCode.Bad_NotConnected;
                } else if ("OUT_OF_RANGE".equalsIgnoreCase(id)) {
                    qualityCode = QualityCode.Bad_OutOfRange;
                } else {
                    qualityCode = QualityCode.Bad;
                }
                // The Bad branch returns early, and its message is the description alone, without
                // the bracketed name; with no description the code has no message at all.
                return desc == null ? qualityCode : qualityCode.derive(desc.toString());
            case Unknown:
                qualityCode = QualityCode.Uncertain;
                break;
            default:
                qualityCode = QualityCode.Good;
        }
        // For the other levels the message is the full toString text when either field is set, so
        // a Good quality named "OK" with no description gives Good("[OK]").
        if (id == null && desc == null) {
            return qualityCode;
        } else {
            return qualityCode.derive(toString());
        }
    }

}
