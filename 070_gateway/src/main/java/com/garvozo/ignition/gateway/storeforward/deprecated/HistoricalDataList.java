package com.garvozo.ignition.gateway.storeforward.deprecated;

import java.util.List;

/**
 * A list of HistoricalTagValues that is itself HistoricalData.
 */
@Deprecated(since = "8.3.0")
public interface HistoricalDataList extends List<HistoricalTagValue>, HistoricalData {

}
