/*
 * Holds a fixed tree of named alarm loggers as static constants: one root logger built under the
 * name "alarm", with sub-loggers derived from it or from another sub-logger, such as Query under
 * StateModel.
 */
package com.garvozo.ignition.common.alarming;

import com.garvozo.ignition.common.util.LoggerEx;

@SuppressWarnings("WeakerAccess")
public final class AlarmLoggers
{

    /**
     * Static fields initialize in textual order, so each parent must stay declared above the
     * sub-loggers created from it; moving a parent below them is an illegal forward reference and
     * won't compile.
     */
    public static final LoggerEx Root = LoggerEx.newBuilder().build("alarm");
    public static final LoggerEx Manager = Root.createSubLogger("Manager");
    public static final LoggerEx Legacy = Root.createSubLogger("LegacyAdapter");
    public static final LoggerEx Notification= Root.createSubLogger("Notification");

    public static final LoggerEx StateModel = Root.createSubLogger("StateModel");
    public static final LoggerEx StateModelQuery = StateModel.createSubLogger("Query");
    
    public static final LoggerEx Journal = Root.createSubLogger("Journal");
    public static final LoggerEx JournalManager = Journal.createSubLogger("Manager");
    public static final LoggerEx JournalQuery = Journal.createSubLogger("Query");
    

    public static final LoggerEx AlarmExec = Root.createSubLogger("Execution");
    public static final LoggerEx AlarmExecBoundProperties = AlarmExec.createSubLogger("BoundProperties");
    public static final LoggerEx AlarmExecDeadbands = AlarmExec.createSubLogger("Deadbands");

    
    private AlarmLoggers() { }

}
