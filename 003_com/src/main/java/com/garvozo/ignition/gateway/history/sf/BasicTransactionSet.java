/*
 * Lists forward transactions and caches the total data count of their payloads. Each add or addAll
 * marks that cached total stale, and it is recomputed on the next read.
 */
package com.garvozo.ignition.gateway.history.sf;

import com.garvozo.ignition.gateway.history.ForwardTransaction;
import com.garvozo.ignition.gateway.history.HistoricalData;
import com.garvozo.ignition.gateway.history.TransactionSet;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Represents a basic transaction set of forward transactions.
 */
@SuppressWarnings("serial")
public class BasicTransactionSet extends ArrayList<ForwardTransaction> implements TransactionSet {

    /**
     * A value of -1 marks the total as stale; 0 or more is a computed sum.
     */
    private int cnt = -1;

    @Override
    public int getDataCount() {
        synchronized (this) {
            // The total is recomputed only when stale, and null payloads are skipped. For example,
            // payloads with counts 2, null and 4 give 6.
            if (cnt < 0) {
                cnt = 0;
                for (ForwardTransaction t : this) {
                    HistoricalData data = t.getData();
                    if (data != null) {
                        cnt += data.getDataCount();
                    }
                }
            }
        }
        return cnt;
    }

    @Override
    public boolean add(ForwardTransaction o) {
        cnt = -1;
        return super.add(o);
    }

    @Override
    public boolean addAll(Collection<? extends ForwardTransaction> c) {
        cnt = -1;
        return super.addAll(c);
    }

}
