package com.garvozo.ignition.gateway.storeforward.transaction;

import com.garvozo.ignition.gateway.storeforward.data.PersistentData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.NonNull;

/**
 * A collection of transactions
 */
public class BasicTransactionSet<T extends PersistentData> implements TransactionSet<T> {
    /**
     * This list also serves as the lock for computing and resetting the cached count.
     */
    private final List<ForwardTransaction<T>> transactions = new ArrayList<>();
    private int cachedCount = -1;

    @Override
    public List<ForwardTransaction<T>> getTransactions() {
        return transactions;
    }

    @Override
    public int getDataCount() {
        synchronized(transactions) {
            // A value of -1 marks the cache as stale. The sum covers getDataCount() of every item
            // in every transaction, for example items counting 3 and 2 give 5, and it is kept
            // until a transaction is added.
            if (cachedCount < 0) {
                cachedCount = 0;
                cachedCount = transactions.stream()
                        .flatMap(transaction -> transaction.getData().stream())
                        .mapToInt(PersistentData::getDataCount)
                        .sum();
            }
            return cachedCount;
        }
    }

    public void addTransaction(ForwardTransaction<T> transaction) {
        synchronized(transactions) {
            this.transactions.add(transaction);
            // Marks the count stale under the lock, so a sum being computed cannot overwrite it
            // and the next getDataCount() includes the added transaction.
            resetCachedCount();
        }
    }

    public void addTransactions(@NonNull Collection<? extends ForwardTransaction<T>> transactions) {
        synchronized (this.transactions) {
            this.transactions.addAll(transactions);
            resetCachedCount();
        }
    }

    private void resetCachedCount() {
        cachedCount = -1;
    }
}
