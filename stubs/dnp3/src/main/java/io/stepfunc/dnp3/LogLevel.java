// Stand-in for io.stepfunc.dnp3.LogLevel of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

public enum LogLevel {
    ERROR,
    WARN,
    INFO,
    DEBUG,
    TRACE
}
