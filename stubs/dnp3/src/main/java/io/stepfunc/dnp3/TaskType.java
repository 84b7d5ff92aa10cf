// Stand-in for io.stepfunc.dnp3.TaskType of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

public enum TaskType {
    USER_READ,
    PERIODIC_POLL,
    STARTUP_INTEGRITY,
    AUTO_EVENT_SCAN,
    COMMAND,
    CLEAR_RESTART_BIT,
    ENABLE_UNSOLICITED,
    DISABLE_UNSOLICITED,
    TIME_SYNC,
    RESTART,
    LINK_STATUS
}
