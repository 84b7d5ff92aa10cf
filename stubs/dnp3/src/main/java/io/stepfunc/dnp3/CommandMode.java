// Stand-in for io.stepfunc.dnp3.CommandMode of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

public enum CommandMode {
    DIRECT_OPERATE,
    SELECT_BEFORE_OPERATE
}
