/*
 * Describes one tag group execution's batch of historical tag values: a retryable
 * store-and-forward list carrying the group name, rate, execution time, gateway and provider.
 */
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.gateway.storeforward.data.RetryPersistentData;

import java.util.Date;
import java.util.List;

public interface TagGroupHistorySet extends List<HistoricalTagValue>, RetryPersistentData, TagHistoryData {

    String getTagGroupName();

    int getExecutionRate();

    Date getExecutionTime();

    String getGatewayName();

    String getProviderName();

}
