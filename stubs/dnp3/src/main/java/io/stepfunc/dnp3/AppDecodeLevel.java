// Stand-in for io.stepfunc.dnp3.AppDecodeLevel of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

public enum AppDecodeLevel {
    NOTHING,
    HEADER,
    OBJECT_HEADERS,
    OBJECT_VALUES
}
