package com.garvozo.ignition.common.sqltags.model;

import java.util.Date;

/**
 * Execution statistics of a scan class.
 */
public interface ScanClassStats {

    /**
     * @return The number of times the scan class has executed.
     */
    public Integer getExecCount();

    /**
     * @return The average duration of a scan class execution.
     */
    public Integer getAvgExecDuration();

    /**
     * @return the name of the driver for this scan class
     */
    public String getDriverName();

    /**
     * @return the duration of the last execution
     */
    public Integer getLastExecDuration();

    /**
     * @return the date of the last execution
     */
    public Date getLastExec();

    /**
     * @return the date of the next execution
     */
    public Date getNextExec();

    /**
     * @return the delay of the last execution
     */
    public Integer getLastExecDelay();

    /**
     * @return the number of database reads for the last execution
     */
    public Integer getLastExecDBReads();

    /**
     * @return the number of database writes for the last execution
     */
    public Integer getLastExecDBWrites();

    /**
     * @return the number of OPC server reads for the last execution
     */
    public Integer getLastExecOPCReads();

    /**
     * @return the number of OPC server writes for the last execution
     */
    public Integer getLastExecOPCWrites();

    /**
     * Every statistic here is a boxed Integer or a Date. Unboxing a null Integer into an int
     * throws NullPointerException, so callers should check first.
     */
    public Integer getLastExecRate();
}
