// Stand-in for io.stepfunc.dnp3.TimeSyncMode of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

/** The time synchronization procedure: LAN (record current time) or non-LAN (delay measurement). */
public enum TimeSyncMode {
    LAN,
    NON_LAN
}
