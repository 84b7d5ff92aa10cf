// Stand-in for io.stepfunc.dnp3.HeaderInfo of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

/** Describes the object header that a set of points came in. */
public final class HeaderInfo {
    public final Variation variation;
    public final boolean isEvent;

    public HeaderInfo(Variation variation, boolean isEvent) {
        this.variation = variation;
        this.isEvent = isEvent;
    }

    @Override
    public String toString() {
        return "HeaderInfo(variation=" + variation + ", isEvent=" + isEvent + ")";
    }
}
