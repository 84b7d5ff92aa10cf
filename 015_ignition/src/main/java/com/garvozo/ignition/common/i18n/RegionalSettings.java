package com.garvozo.ignition.common.i18n;

import java.io.Serializable;
import java.util.Locale;

/**
 * The number and date/time formats used for one locale. The date and time formats are patterns in
 * the letters of {@link java.text.SimpleDateFormat}.
 */
public interface RegionalSettings extends Serializable {

    /**
     * RegionalSettingsDiff keys its changes by this locale.
     */
    Locale getLocale();

    /**
     * The separators are strings, not chars.
     */
    String getGroupingSeparator();

    String getDecimalSeparator();

    String getExponentSeparator();

    String getLongDateFormat();

    String getShortDateFormat();

    String getLongTimeFormat();

    String getShortTimeFormat();
}
