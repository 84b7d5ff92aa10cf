/*
 * Defines the shared loggers for alarm code as static constants. They form a tree under a root
 * named "alarm", with child loggers for each area and grandchildren for state model queries,
 * journal parts and execution details.
 */
package com.garvozo.ignition.common.alarming;

import com.garvozo.ignition.common.util.LoggerEx;

public final class AlarmLoggers {

    /**
     * A private constructor keeps the holder from being instantiated; only the static loggers are
     * used.
     */
    private AlarmLoggers() {}

    public static final LoggerEx Root = LoggerEx.newBuilder().build("alarm");


    public static final LoggerEx Manager = Root.createSubLogger("Manager");

    public static final LoggerEx Legacy = Root.createSubLogger("LegacyAdapter");


    public static final LoggerEx Notification = Root.createSubLogger("Notification");

    public static final LoggerEx Redundancy = Root.createSubLogger("Redundancy");


    public static final LoggerEx StateModel = Root.createSubLogger("StateModel");

    /**
     * Built from StateModel rather than Root, so it sits one level below that logger.
     */
    public static final LoggerEx StateModelQuery = StateModel.createSubLogger("Query");


    public static final LoggerEx Journal = Root.createSubLogger("Journal");

    public static final LoggerEx JournalManager = Journal.createSubLogger("Manager");

    public static final LoggerEx JournalQuery = Journal.createSubLogger("Query");


    public static final LoggerEx AlarmExec = Root.createSubLogger("Execution");

    public static final LoggerEx AlarmExecBoundProperties = AlarmExec.createSubLogger("BoundProperties");

    public static final LoggerEx AlarmExecDeadbands = AlarmExec.createSubLogger("Deadbands");

}
