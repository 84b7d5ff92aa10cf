/*
 * Flattens one piece of historical data into a stream of its leaf elements, so callers can handle
 * single values and nested transactions the same way.
 */
package com.garvozo.ignition.gateway.history;

import java.util.stream.Stream;

public class HistoricalDataUtil
{

    public static Stream<HistoricalData> expand(HistoricalData data)
    {
        // A null input gives an empty stream, so null children inside a transaction drop out of
        // the flatMap.
        if (data == null)
        {
            return Stream.empty();
        }

        // Transactions are expanded recursively into their individual data elements.
        if (data instanceof DataTransaction) {
            DataTransaction transaction = (DataTransaction)data;
            return transaction.getData().stream().flatMap(HistoricalDataUtil::expand);
        }
        return Stream.of(data);
    }
}
