/*
 * Turns an availability value into localized display text and only converts toward strings;
 * reading text back throws UnsupportedOperationException.
 */
package com.garvozo.ignition.gateway.web.pages.status;

import com.garvozo.ignition.common.BundleUtil;

import org.apache.wicket.util.convert.IConverter;

class AvailableLabelConverter implements IConverter {
    public java.lang.Object convertToObject(java.lang.String value, java.util.Locale locale) {
		throw new UnsupportedOperationException();
    }
    public java.lang.String convertToString(java.lang.Object value, java.util.Locale locale) {
        // Only Boolean.TRUE gives the "available" word; false, null or any non-Boolean value falls
        // through to "unavailable".
        if (Boolean.TRUE.equals(value)) {
            return BundleUtil.get().getString(locale, "words.available");
        } else {
            return BundleUtil.get().getString(locale, "words.unavailable");
        }
    }
}
