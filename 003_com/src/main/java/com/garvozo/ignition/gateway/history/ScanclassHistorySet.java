package com.garvozo.ignition.gateway.history;

import java.io.Serializable;
import java.util.Date;

/**
 * A cohesive set of HistoricalTagValue instances, intended to be conveyed to the
 * history system as one block.
 */
public interface ScanclassHistorySet extends HistoricalDataList, RetryHistoricalData, Serializable {

    /**
     * TagHistoryFlavor writes the name, rate, execution time, gateway and provider as attributes
     * of the scanclassset element.
     */
    public String getSetName();

    public int getExecRate();

    public Date getExecutionTime();

    public String getGatewayName();

    public String getProviderName();
}
