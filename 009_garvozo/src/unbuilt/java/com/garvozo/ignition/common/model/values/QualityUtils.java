/*
 * Builds qualities and qualified values from existing qualities. derive keeps a base quality's
 * name and level but swaps its description. makeInternalError puts an exception message onto
 * INTERNAL_ERROR as raw text, and valueFrom pairs a quality with a null value.
 */
package com.garvozo.ignition.common.model.values;

import com.garvozo.ignition.common.i18n.LocalizedString;

public class QualityUtils {

    /* Factory methods */

    public static Quality derive(Quality base, LocalizedString description) {
        return new BasicQuality(base.getName(), description, base.getLevel());
    }

    public static Quality derive(Quality base, String descKey, Object... descParams) {
        return derive(base, new LocalizedString(descKey, descParams));
    }

    public static Quality makeInternalError(Exception e) {
        return derive(CommonQualities.INTERNAL_ERROR, LocalizedString.createRaw(e.getMessage()));
    }

    public static QualifiedValue valueFrom(Quality badQuality) {
        return new BasicQualifiedValue(null, badQuality);
    }
}
