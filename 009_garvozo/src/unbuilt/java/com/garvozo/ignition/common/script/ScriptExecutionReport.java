/*
 * Immutable, serializable record of one script run, holding its start and end times, an error
 * message and a description, all fixed at construction.
 */
package com.garvozo.ignition.common.script;

import java.io.Serializable;

public class ScriptExecutionReport implements Serializable
{
    private final long startTime;
    private final long endTime;
    private final String errorMessage;
    private final String description;

    /**
     * Stores each argument as given, so errorMessage and description keep whatever the caller
     * passes, null included.
     */
    public ScriptExecutionReport(long startTime, long endTime, String errorMessage, String description)
    {
        this.startTime = startTime;
        this.endTime = endTime;
        this.errorMessage = errorMessage;
        this.description = description;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public long getEndTime()
    {
        return endTime;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public String getDescription()
    {
        return description;
    }
}
