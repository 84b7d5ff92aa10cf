/*
 * Static helpers that attach descriptions to QualityCode and legacy Quality values, turn an
 * exception into an error code, and wrap a code in a value with no payload.
 */
package com.garvozo.ignition.common.model.values;

import com.garvozo.ignition.common.i18n.LocalizedString;

public class QualityUtils {

    public static QualityCode derive(QualityCode base, LocalizedString description) {
        return base.derive(description.toString());
    }

    public static QualityCode derive(QualityCode base, String descKey, Object... descParams) {
        return base.derive(new LocalizedString(descKey, descParams).toString());
    }

    /**
     * Builds a new BasicQuality that keeps the base's name and level and replaces its description.
     */
    public static Quality derive(Quality base, LocalizedString description) {
        return new BasicQuality(base.getName(), description, base.getLevel());
    }

    public static Quality derive(Quality base, String descKey, Object... descParams) {
        return derive(base, new LocalizedString(descKey, descParams));
    }

    public static QualityCode makeInternalError(Exception e) {
        // A null or blank exception message leaves the code with no message, so the result equals
        // Error_Exception.
        return QualityCode.Error_Exception.derive(e.getMessage());
    }

    public static QualifiedValue valueFrom(QualityCode badQuality) {
        return new BasicQualifiedValue(null, badQuality);
    }

}
