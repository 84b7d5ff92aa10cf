package com.garvozo.ignition.gateway.storeforward.transaction;

import com.garvozo.ignition.gateway.storeforward.data.PersistentData;

import java.util.List;

/**
 * A transaction represents some data that is in transit under some mechanism to be communicated or otherwise consumed
 * on some device external to the store and forward module.
 */
public interface ForwardTransaction<T extends PersistentData> {
    /**
     * @return the data that was or will be forwarded in this transaction
     */
    List<T> getData();
    /**
     * Indicate to the transaction that processing has succeeded. The transaction's state will determine how it
     * acknowledges or removes data that was forwarded.
     *
     * @return remaining persisted data count or <code>-1</code> if the persisted count is unknown
     */
    int onComplete();

    /**
     * Indicate to the transaction that processing has failed. The transaction's state will determine how it reverts any
     * preparation it did to begin the forwarding request.
     *
     * @return remaining persisted data count or <code>-1</code> if the persisted count is unknown
     */
    int onFailure(Exception e);
}
