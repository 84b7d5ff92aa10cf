// Stand-in for io.stepfunc.dnp3.DoubleBit of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

public enum DoubleBit {
    INTERMEDIATE,
    DETERMINED_OFF,
    DETERMINED_ON,
    INDETERMINATE
}
