/*
 * Selects which bounds a value must stay within and flags values outside them. checkBounds
 * converts the value to double and asks isOk, which tests only the sides this mode names.
 */
package com.garvozo.ignition.common.sqltags.model.types;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

public enum ClampMode {
	No_Clamp(0),
    Clamp_Low(1),
    Clamp_High(2),
    Clamp_Both(3);

    int intVal;

    ClampMode(int val) {
        this.intVal = val;
    }

    public int getIntValue() {
        return this.intVal;
    }

    /**
     * An out-of-range reading keeps its value and timestamp but gets Bad_OutOfRange quality; null
     * or empty input is returned as is.
     */
    public QualifiedValue checkBounds(QualifiedValue qv, double low, double high) {
        if (qv != null && qv.getValue() != null) {
            double value = TypeUtilities.toDouble(qv.getValue());
            if (!isOk(value, low, high))
                return new BasicQualifiedValue(qv.getValue(), QualityCode.Bad_OutOfRange, qv.getTimestamp());
        }
        return qv;
    }

    /**
     * Clamp_Both with low 0 and high 10: 12 passes the low test, then fails the high one. No_Clamp
     * always passes.
     */
    private boolean isOk(double value, double low, double high) {
        boolean isOK = true;
        if (this == Clamp_Low || this == Clamp_Both)
            isOK = (value >= low);
        if (this == Clamp_High || this == Clamp_Both)
            isOK = (isOK && value <= high);
        return isOK;
    }

    public static ClampMode getTypeForValue(int val) {
        ClampMode[] allTypes = values();
        if (val >= 0 && val < allTypes.length)
            return allTypes[val];
        return null;
    }
}
