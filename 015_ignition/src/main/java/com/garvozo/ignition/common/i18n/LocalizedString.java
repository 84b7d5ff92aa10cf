package com.garvozo.ignition.common.i18n;

import com.google.common.base.Objects;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * A string that can be changed to different languages.
 *
 * The key is always used for display, if it's present in the bundle. Otherwise, the default value is used.
 *
 */
public class LocalizedString implements Localized, Serializable, Comparable<LocalizedString> {

    /**
     * Changing this breaks reading of instances serialized earlier.
     */
    private static final long serialVersionUID = 1;

    // Nullable
    private String key;

    private String defaultVal;

    // Nullable
    private Object[] params;

    public LocalizedString() {
    }

    public LocalizedString(String key, Object... params) {
        this(Locale.getDefault(), key, params);
    }

    public LocalizedString(Locale defaultLocale, String key, Object... params) {
        this.key = key;
        // The default text is resolved once, at construction, in the given locale; later bundle
        // changes do not update it.
        this.defaultVal = StringUtils.isBlank(key) ? "" : BundleUtil.get().getStringLenient(defaultLocale, key, params);
        this.params = params;
    }

    /**
     * Creates a LocalizedString with a default value that's never replaced by a translated version, even if the key
     * matches an entry in a bundle.
     */
    public static LocalizedString createRaw(String stringVal) {
        // Key stays null, so toString(Locale) always returns the raw value.
        LocalizedString ret = new LocalizedString();
        ret.defaultVal = stringVal;
        return ret;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return toString(Locale.getDefault());
    }

    @Override
    public int compareTo(LocalizedString other) {
        // Compares text in the default locale, so sort order can change with the JVM locale.
        return TypeUtilities.NULL_SAFE_CASE_INSENSITIVE_ORDER.compare(toString(), other.toString());
    }

    @Override
    public String toString(Locale locale) {
        if (key == null) {
            return defaultVal;
        }

        // A key missing from the bundle falls back to the default text captured at construction.
        if (BundleUtil.get().isKeyPresent(key)) {
            return BundleUtil.get().getString(locale, key, params);
        }

        return defaultVal;
    }

    public String getDefaultVal() {
        return defaultVal;
    }

    public void setDefaultVal(String defaultVal) {
        this.defaultVal = defaultVal;
    }

    public Object[] getParams() {
        return params;
    }

    public void setParams(Object[] params) {
        this.params = params;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof LocalizedString that) {
            return java.util.Objects.equals(key, that.key) &&
                java.util.Objects.equals(defaultVal, that.defaultVal) &&
                Arrays.deepEquals(params, that.params);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // params hashed by content to stay consistent with equals
        return Objects.hashCode(key, defaultVal, Arrays.deepHashCode(params));
    }

}
