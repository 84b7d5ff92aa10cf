// Stand-in for io.stepfunc.dnp3.ResponseFunction of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

public enum ResponseFunction {
    RESPONSE,
    UNSOLICITED_RESPONSE
}
