/*
 * Holds a locale with its number separators and its long and short date and time patterns as plain
 * mutable fields. createFor fills every field from the JDK's locale data; otherwise a caller sets
 * them one by one, and any of them may stay null. Equality compares against any RegionalSettings
 * through its getters, while the hash is computed from this object's own fields.
 */
package com.garvozo.ignition.common.i18n;

import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Objects;

/**
 * A plain, editable {@link RegionalSettings}.
 */
public class BasicRegionalSettings implements RegionalSettings {

    private static final long serialVersionUID = 1L;

    /**
     * No field is checked or required; a value is whatever the last setter call stored.
     */
    private Locale locale;
    private String groupingSeparator;
    private String decimalSeparator;
    private String exponentSeparator;
    private String longDateFormat;
    private String shortDateFormat;
    private String longTimeFormat;
    private String shortTimeFormat;

    /**
     * Leaves every field null; createFor starts from a locale's defaults instead.
     */
    public BasicRegionalSettings() {
    }

    /**
     * @return the settings that Java itself uses for the locale: its number symbols and its long
     * and short date and time patterns.
     */
    public static BasicRegionalSettings createFor(Locale locale) {
        BasicRegionalSettings ret = new BasicRegionalSettings();
        ret.setLocale(locale);

        // The symbols are single characters, kept here as strings: for Locale.US the grouping
        // separator is "," and the decimal separator ".", and for Locale.GERMANY it is the other
        // way round.
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale);
        ret.setGroupingSeparator(String.valueOf(symbols.getGroupingSeparator()));
        ret.setDecimalSeparator(String.valueOf(symbols.getDecimalSeparator()));
        ret.setExponentSeparator(symbols.getExponentSeparator());

        // The DateFormat factories return formatters rather than pattern text, so each one is
        // reduced to its pattern by the helper below.
        ret.setLongDateFormat(pattern(DateFormat.getDateInstance(DateFormat.LONG, locale)));
        ret.setShortDateFormat(pattern(DateFormat.getDateInstance(DateFormat.SHORT, locale)));
        ret.setLongTimeFormat(pattern(DateFormat.getTimeInstance(DateFormat.LONG, locale)));
        ret.setShortTimeFormat(pattern(DateFormat.getTimeInstance(DateFormat.SHORT, locale)));
        return ret;
    }

    private static String pattern(DateFormat format) {
        // Only a SimpleDateFormat exposes a pattern; any other DateFormat leaves that format null
        // rather than failing.
        return format instanceof SimpleDateFormat sdf ? sdf.toPattern() : null;
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    @Override
    public String getGroupingSeparator() {
        return groupingSeparator;
    }

    public void setGroupingSeparator(String groupingSeparator) {
        this.groupingSeparator = groupingSeparator;
    }

    @Override
    public String getDecimalSeparator() {
        return decimalSeparator;
    }

    public void setDecimalSeparator(String decimalSeparator) {
        this.decimalSeparator = decimalSeparator;
    }

    @Override
    public String getExponentSeparator() {
        return exponentSeparator;
    }

    public void setExponentSeparator(String exponentSeparator) {
        this.exponentSeparator = exponentSeparator;
    }

    @Override
    public String getLongDateFormat() {
        return longDateFormat;
    }

    public void setLongDateFormat(String longDateFormat) {
        this.longDateFormat = longDateFormat;
    }

    @Override
    public String getShortDateFormat() {
        return shortDateFormat;
    }

    public void setShortDateFormat(String shortDateFormat) {
        this.shortDateFormat = shortDateFormat;
    }

    @Override
    public String getLongTimeFormat() {
        return longTimeFormat;
    }

    public void setLongTimeFormat(String longTimeFormat) {
        this.longTimeFormat = longTimeFormat;
    }

    @Override
    public String getShortTimeFormat() {
        return shortTimeFormat;
    }

    public void setShortTimeFormat(String shortTimeFormat) {
        this.shortTimeFormat = shortTimeFormat;
    }

    /**
     * Equal to any {@link RegionalSettings} with the same locale and formats.
     */
    @Override
    public boolean equals(Object o) {
        // The other object is read through its getters, so this can equal another RegionalSettings
        // implementation; fields are compared with Objects.equals, so a null field matches only a
        // null value.
        return this == o || (o instanceof RegionalSettings that
            && Objects.equals(locale, that.getLocale())
            && Objects.equals(groupingSeparator, that.getGroupingSeparator())
            && Objects.equals(decimalSeparator, that.getDecimalSeparator())
            && Objects.equals(exponentSeparator, that.getExponentSeparator())
            && Objects.equals(longDateFormat, that.getLongDateFormat())
            && Objects.equals(shortDateFormat, that.getShortDateFormat())
            && Objects.equals(longTimeFormat, that.getLongTimeFormat())
            && Objects.equals(shortTimeFormat, that.getShortTimeFormat()));
    }

    @Override
    public int hashCode() {
        // Hashes the same eight values that equals compares, so two equal BasicRegionalSettings
        // hash alike.
        return Objects.hash(locale, groupingSeparator, decimalSeparator, exponentSeparator,
            longDateFormat, shortDateFormat, longTimeFormat, shortTimeFormat);
    }

    @Override
    public String toString() {
        // Only the locale is shown, so two instances with different separators or formats print
        // the same.
        return "RegionalSettings[" + locale + "]";
    }
}
