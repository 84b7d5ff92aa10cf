package com.garvozo.ignition.gateway.storeforward.transaction;

import com.garvozo.ignition.gateway.storeforward.data.PersistentData;

import java.util.List;

/**
 * Represents a collection of transactions. This can be used for high-level insight into common operations for all contained transactions.
 */
public interface TransactionSet<T extends PersistentData> {
    /**
     * Get the total amount of data contained in all transactions. If data within this set of transactions is unable to
     * be counted, then this method should return <code>-1</code>.
     *
     * @return overall count or <code>-1</code> if unable to count the data
     */
    int getDataCount();

    /**
     * Retrieve a list of all transactions active for this set
     *
     * @return list of all transactions
     */
    List<ForwardTransaction<T>> getTransactions();

}
