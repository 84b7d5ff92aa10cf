// Stand-in for io.stepfunc.dnp3.DecodeLevel of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

/** How much of each protocol layer the stack logs. */
public final class DecodeLevel {
    public AppDecodeLevel application = AppDecodeLevel.NOTHING;
    public PhysDecodeLevel physical = PhysDecodeLevel.NOTHING;

    public DecodeLevel withApplication(AppDecodeLevel value) {
        this.application = value;
        return this;
    }

    public DecodeLevel withPhysical(PhysDecodeLevel value) {
        this.physical = value;
        return this;
    }
}
