package com.garvozo.ignition.gateway.tags.evaluation;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.QualifiedValueListener;

/**
 * The idea here is that some actor must be responsible for producing values in an order-preserving manner... (well, without reordering) The write() method is preserved since it shares the exact same nature of a value producing queue, and in most value engines the write and update are probably tightly bound in terms of ordering under this more formal arrangement.
 *
 */
public interface ValueGeneratingActor extends TagActor, WriteProcessor {

    /**
     * Value generators always land in VALUE (position 0), the first stage of the pipeline.
     */
    @Override
    default ActorClassification actorClassification() {
        return ActorClassification.VALUE;
    }

    void setListener(QualifiedValueListener listener);

    void setLeased(boolean leased);

    @Override
    default QualifiedValue processValue(QualifiedValue base) {
        // Returns null because producers emit values through the listener rather than transforming
        // one passed in.
        return null;
    }
}
