// Stand-in for io.stepfunc.dnp3.Classes of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

/** Class 0 (static data) and the event classes 1, 2 and 3. */
public final class Classes {
    public final boolean class0;
    public final EventClasses events;

    public Classes(boolean class0, boolean class1, boolean class2, boolean class3) {
        this.class0 = class0;
        this.events = new EventClasses(class1, class2, class3);
    }

    public static Classes all() {
        return new Classes(true, true, true, true);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Classes c && c.class0 == class0 && c.events.equals(events);
    }

    @Override
    public int hashCode() {
        return events.hashCode() * 2 + (class0 ? 1 : 0);
    }

    @Override
    public String toString() {
        return "Classes(class0=" + class0 + ", class1=" + events.class1 + ", class2=" + events.class2
            + ", class3=" + events.class3 + ")";
    }
}
