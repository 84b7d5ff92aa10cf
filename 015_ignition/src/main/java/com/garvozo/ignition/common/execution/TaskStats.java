package com.garvozo.ignition.common.execution;

import com.garvozo.ignition.common.StatMetric;

import java.util.Date;

/**
 * Run statistics of a recurring task registered with an execution manager.
 */
public interface TaskStats {

    /**
     * The name given at registration; BasicExecutionEngine keys names per owner, so registering
     * the same owner and name again replaces the earlier task.
     */
    String getTaskName();

    /**
     * @return the statistics of the task's runs (count, durations, throughput)
     */
    StatMetric getStatMetric();

    /**
     * @return when the last run started, or null if the task has not run yet
     */
    Date getLastRun();

    /**
     * @return how long the last run took, in milliseconds
     */
    long getLastRunDuration();

    /**
     * @return when the next run is due, or null if none is planned
     */
    Date getNextRun();

    /**
     * @return the delay between runs, in milliseconds
     */
    long getDelay();

    /**
     * @return true while a run is in progress
     */
    boolean isRunning();

    /**
     * @return what the last failing run threw, or null if the last run succeeded
     */
    Throwable getProblem();

    /**
     * @return how many runs have failed
     */
    int getProblemCount();
}
