package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.Locale;

/**
 * An enum to represent severity levels. Ordinal values are used as the integer value of a severity.
 */
public enum AlertSeverity implements Localized
{
    //DO NOT REORDER, APPEND ONLY
	Low,
	Medium_Low,
	Medium,
	Medium_High,
	High;

	/**
     * Return the severity enum given an integer value.
     *
     * @param severity an int representing severity, 0 for Low up to 4 for High.
     * @return the enumerated severity for the int given.
     */
    public static AlertSeverity getAlertSeverity( Integer severity )
    {
        // Examples: null or -3 gives Low, 2 gives Medium, 9 gives High.
        AlertSeverity[] all = AlertSeverity.values();

        // clamp out-of-range values to the first or last severity
        if( severity == null || severity < 0 )
            return all[0];
        if( severity >= all.length )
            return all[all.length - 1];
        
        return all[ severity ];
    }

    /**
     * @return the ordinal value of this enumeration, which can be turned back into a severity using
     * {@link #getAlertSeverity(Integer)}.
     */
    public int getIntValue()
    {
        return this.ordinal();
    }

    public String toString( Locale locale )
    {
        // Looks up "enums.AlertSeverity." plus the constant name, so renaming a constant needs a
        // matching bundle entry.
        return BundleUtil.get().getStringLenient( locale, "enums.AlertSeverity." + name() );
    }
    
    /**
     * Uses the JVM default locale, so the text can differ from name().
     */
    public String toString()
    {
        return toString( Locale.getDefault() );
    }
}
