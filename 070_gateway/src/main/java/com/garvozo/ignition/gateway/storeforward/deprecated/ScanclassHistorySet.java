package com.garvozo.ignition.gateway.storeforward.deprecated;

import java.io.Serializable;
import java.util.Date;

/**
 * A cohesive set of HistoricalTagValue instances, intended to be conveyed to the
 * history system as one block.
 */
@Deprecated(since = "8.3.0")
public interface ScanclassHistorySet extends HistoricalDataList, RetryHistoricalData, Serializable {

    /**
     * The interface extends Serializable, so implementations must keep their state serializable.
     */
    String getSetName();

    int getExecRate();

    Date getExecutionTime();

    String getGatewayName();

    String getProviderName();
}
