// Stand-in for io.stepfunc.dnp3.Nothing of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

/** The value of a task that completes with no result. */
public final class Nothing {
    public static final Nothing INSTANCE = new Nothing();

    private Nothing() {
    }

    @Override
    public String toString() {
        return "Nothing";
    }
}
