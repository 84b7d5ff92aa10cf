/*
 * Minimal contract for a tag node: it has one subscription slot and a lease flag, and its reads
 * and writes are asynchronous and report through a CompletableFuture.
 */
package com.garvozo.ignition.gateway.tags.evaluation.nodes;

import com.garvozo.ignition.common.SubIndex;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.gateway.tags.subscriptions.NodeSubscription;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * A leaf node.
 */
public interface Node {


    /**
     * @param subscription Subscription to set
     */
    void setSubscription(NodeSubscription subscription);


    void setLeased(boolean value);

    /**
     * Unless overridden, a write is refused by completing the future at once with Bad_Unsupported,
     * and the value is ignored.
     */
    default void write(CompletableFuture<QualityCode> cf, SecurityContext security, Object value, Optional<SubIndex> subIndex) {
        cf.complete(QualityCode.Bad_Unsupported);
    }

    /**
     * Unless overridden, a read completes at once with a derived UNSUPPORTED value.
     */
    default void read(CompletableFuture<QualifiedValue> cf, SecurityContext security, Optional<SubIndex> subIndex) {
        cf.complete(QualifiedValue.UNSUPPORTED.derive());
    }
}
