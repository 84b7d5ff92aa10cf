/*
 * A list of forward transactions that also reports its total data count.
 */
package com.garvozo.ignition.gateway.history;

import java.util.List;

public interface TransactionSet extends List<ForwardTransaction> {
    int getDataCount();
}
