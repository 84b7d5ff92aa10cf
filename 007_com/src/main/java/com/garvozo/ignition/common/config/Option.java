/*
 * Represents a user-facing choice as a value paired with an optional localized label, and renders
 * it as text for a given locale. The default toString picks the label first, then a Localized
 * value, then a generic conversion of the value; RawOption has no label, so it always takes the
 * fallback path.
 */
package com.garvozo.ignition.common.config;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.i18n.Localized;
import com.garvozo.ignition.common.i18n.LocalizedString;

import java.io.Serializable;
import java.util.Locale;

/**
 * An Option is basically an item in a list, one which is intended to be presented to a user.
 */
public interface Option<T> extends Serializable, Localized {

    T getValue();

    LocalizedString getDisplayValue();

    /**
     * Yields null when both the label and the value are null.
     */
    public default String toString(Locale locale) {
        String ret = null;
        LocalizedString ls = getDisplayValue();
        if (ls == null) {
            T v = getValue();
            if (v != null) {
                if (v instanceof Localized) {
                    ret = ((Localized) v).toString(locale);
                } else {
                    ret = TypeUtilities.toString(v);
                }
            }
        } else {
            ret = ls.toString(locale);
        }
        return ret;
    }

    class RawOption<T> implements Option<T> {
        private static final long serialVersionUID = 1L;

        T value;

        public RawOption(T value) {
            this.value = value;
        }

        @Override
        public T getValue() {
            return value;
        }

        @Override
        public LocalizedString getDisplayValue() {
            return null;
        }
    }
}
