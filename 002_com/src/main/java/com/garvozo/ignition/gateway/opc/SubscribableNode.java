/*
 * A value holder that names its server node and subscription and receives updates through setValue
 * or setQuality.
 */
package com.garvozo.ignition.gateway.opc;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.Quality;

import java.io.Serializable;

public interface SubscribableNode extends Serializable {

    NodeSubscriptionDefinition getNodeSubscriptionDefinition();

    void setValue(QualifiedValue value);

    void setQuality(Quality quality);

    QualifiedValue getLastSubscriptionValue();
}
