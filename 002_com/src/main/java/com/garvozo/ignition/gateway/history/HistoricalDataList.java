package com.garvozo.ignition.gateway.history;

import java.util.List;

/**
 * A list interface that also contains all of the additional information from {@link HistoricalData}
 */
public interface HistoricalDataList extends List<HistoricalTagValue>, HistoricalData {

}
