// Stand-in for io.stepfunc.dnp3.EventClasses of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

/** A set of the event classes 1, 2 and 3. */
public final class EventClasses {
    public final boolean class1;
    public final boolean class2;
    public final boolean class3;

    public EventClasses(boolean class1, boolean class2, boolean class3) {
        this.class1 = class1;
        this.class2 = class2;
        this.class3 = class3;
    }

    public static EventClasses all() {
        return new EventClasses(true, true, true);
    }

    public static EventClasses none() {
        return new EventClasses(false, false, false);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EventClasses e && e.class1 == class1 && e.class2 == class2 && e.class3 == class3;
    }

    @Override
    public int hashCode() {
        return (class1 ? 1 : 0) | (class2 ? 2 : 0) | (class3 ? 4 : 0);
    }

    @Override
    public String toString() {
        return "EventClasses(class1=" + class1 + ", class2=" + class2 + ", class3=" + class3 + ")";
    }
}
