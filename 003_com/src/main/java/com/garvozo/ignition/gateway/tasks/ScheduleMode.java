package com.garvozo.ignition.gateway.tasks;

/**
 * The constant names are persisted through GatewayTaskRecord.MODE, so renaming one breaks stored
 * records.
 */
public enum ScheduleMode {
    //schedule is ignored
    Immediate,
    //schedule is an absolute ms timestamp
    AtTime,
    //schedule delay to run after
    AtDelay,
    //schedule is a CRON simple expression
    Scheduled,
    //schedule is meaningless
    OnDemand
}
