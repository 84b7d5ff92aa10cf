/*
 * Historical data that carries several HistoricalData items as one unit.
 */
package com.garvozo.ignition.gateway.storeforward.deprecated;

import java.util.List;

@Deprecated(since = "8.3.0")
public interface DataTransaction extends HistoricalData {

    List<HistoricalData> getData();
}
