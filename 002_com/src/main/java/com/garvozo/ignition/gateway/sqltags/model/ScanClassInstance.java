/*
 * Exposes the run statistics of one scan class execution: run counts, average and last durations,
 * delay and rate, database and OPC read and write counts, and last and next run times. It also
 * reports whether the instance is stale.
 */
package com.garvozo.ignition.gateway.sqltags.model;

import com.garvozo.ignition.common.sqltags.model.ScanClass;

import java.util.Date;

public interface ScanClassInstance {
    Integer getAvgExecDuration();
    
    String getDriverName();
    
    Integer getExecCount();
    
    Date getLastExec();
    
    Integer getLastExecDBReads();
    
    Integer getLastExecDBWrites();
    
    Integer getLastExecDelay();
    
    Integer getLastExecDuration();
    
    Integer getLastExecOPCReads();
    
    Integer getLastExecOPCWrites();
    
    Integer getLastExecRate();
    
    Date getNextExec();
    
    ScanClass getScanClass();
    
    boolean isStale();

    /**
     * Takes the statistics from another instance into this one.
     */
    void copyStats(ScanClassInstance instance);
}
