/*
 * Provides shared loggers for the alarming subsystem, each a LoggerEx built around one log4j
 * category. Classes use these static fields instead of looking up categories themselves. The names
 * form a dotted hierarchy under "Alarming", so a level set on a parent category such as
 * "Alarming.Execution" also applies to its children unless a child sets its own.
 */
package com.garvozo.ignition.gateway.alarming;

import com.garvozo.ignition.common.util.LoggerEx;

import org.apache.log4j.LogManager;

public class AlarmLoggers {
    /**
     * This is the top of the hierarchy, and every other category here starts with "Alarming.", so
     * setting a level on this category reaches all of them.
     */
    public static final LoggerEx Root = new LoggerEx(LogManager.getLogger("Alarming"));

    public static final LoggerEx Manager = new LoggerEx(LogManager.getLogger("Alarming.Manager"));
    public static final LoggerEx Legacy  = new LoggerEx(LogManager.getLogger("Alarming.LegacyAdapter"));

    public static final LoggerEx Redundancy        = new LoggerEx(LogManager.getLogger("Alarming.Redundancy"));
    public static final LoggerEx StateModel        = new LoggerEx(LogManager.getLogger("Alarming.StateModel"));
    /**
     * This query category sits under "Alarming.StateModel", so it follows the state-model level
     * unless it is configured on its own.
     */
    public static final LoggerEx StateModelQuery   = new LoggerEx(LogManager.getLogger("Alarming.StateModel.Query"));
    public static final LoggerEx Shelf             = new LoggerEx(LogManager.getLogger("Alarming.Shelving.ShelfManager"));
    public static final LoggerEx Journal           = new LoggerEx(LogManager.getLogger("Alarming.JournalManager"));
    public static final LoggerEx JournalQuery      = new LoggerEx(LogManager.getLogger("Alarming.Journal.Query"));

    public static final LoggerEx AlarmExec                = new LoggerEx(LogManager.getLogger("Alarming.Execution"));
    public static final LoggerEx AlarmExec_BoundProperties = new LoggerEx(LogManager.getLogger("Alarming.Execution.BoundProperties"));
    public static final LoggerEx AlarmExec_Deadbands       = new LoggerEx(LogManager.getLogger("Alarming.Execution.Deadbands"));
}
