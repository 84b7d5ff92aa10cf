/*
 * A ResultNode that can be fed values one at a time and put into an error state with a quality
 * code.
 */
package com.garvozo.ignition.gateway.sqltags.history.query.columns;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

public interface ValueBasedResultNode extends ResultNode {

    void processValue(QualifiedValue value);

    void setErrored(QualityCode code);
}
