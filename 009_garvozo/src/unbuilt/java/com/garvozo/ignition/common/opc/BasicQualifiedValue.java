/*
 * Deprecated subclass that adds no state or behavior. Each of its four constructors passes its
 * arguments straight to the matching constructor of the model.values BasicQualifiedValue, so
 * instances act exactly like that parent.
 */
package com.garvozo.ignition.common.opc;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.Quality;

import java.util.Date;

/**
 * basic QualifiedValue implementation
 *
 * @deprecated use {@link com.garvozo.ignition.common.model.values.BasicQualifiedValue} instead.
 */
@Deprecated
public class BasicQualifiedValue extends com.garvozo.ignition.common.model.values.BasicQualifiedValue {


    @Deprecated
    public BasicQualifiedValue() {
        super();
    }


    @Deprecated
    public BasicQualifiedValue(Object value, Quality quality, Date timeStamp) {
        super(value, quality, timeStamp);
    }


    @Deprecated
    public BasicQualifiedValue(Object value, Quality quality) {
        super(value, quality);
    }


    @Deprecated
    public BasicQualifiedValue(QualifiedValue copy) {
        super(copy);
    }
}
