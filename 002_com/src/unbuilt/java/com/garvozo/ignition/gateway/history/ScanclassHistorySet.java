/*
 * A list of historical tag values carrying a set name, execution rate and execution time.
 */
package com.garvozo.ignition.gateway.history;

import java.io.Serializable;
import java.util.Date;

public interface ScanclassHistorySet extends HistoricalDataList, Serializable {

    public String getSetName();

    public int getExecRate();

    public Date getExecutionTime();

}
