/*
 * Formats a dropped record count as a localized message for DroppedCountLabel, with the count as
 * the message argument; converting text back to a number throws UnsupportedOperationException.
 */
package com.garvozo.ignition.gateway.web.pages.status;

import com.garvozo.ignition.common.BundleUtil;

import org.apache.wicket.util.convert.IConverter;

class DroppedCountConverter implements IConverter {
    // The label whose locale is used for the message.
    final DroppedCountLabel label;
    DroppedCountConverter(DroppedCountLabel label) {
        this.label = label;
    }
    public java.lang.Object convertToObject(java.lang.String value, java.util.Locale locale) {
        throw new UnsupportedOperationException();
    }
    public java.lang.String convertToString(java.lang.Object value, java.util.Locale locale) {
        // The value must be an Integer, and DroppedCountLabel is shown only when it is positive.
        int dropCount = ((Integer)value).intValue();
        // The locale comes from the owning label, not from the locale argument.
        return BundleUtil.get().getStringLenient(label.getLocale(), "StoreAndForward.DataSinks.DroppedCount", new Object[] { Integer.valueOf(dropCount) });
    }
}
