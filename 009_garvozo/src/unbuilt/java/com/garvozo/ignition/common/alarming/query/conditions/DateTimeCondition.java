/*
 * Tests a date against one bound or a start-end range. The notIn flag flips the test to the
 * opposite side, and inclusive decides whether a date equal to a bound matches.
 */
package com.garvozo.ignition.common.alarming.query.conditions;

import com.garvozo.ignition.common.alarming.query.Condition;

import java.util.Date;

public class DateTimeCondition implements Condition<Date> {

    private Date start, end;

    private boolean notIn = false, inclusive = true;

    public DateTimeCondition(Date value, boolean greaterThan) {
        this(value, greaterThan, true);
    }

    public DateTimeCondition(Date value, boolean greaterThan, boolean inclusive) {
        this.start = value;
        // With one bound, greaterThan true matches dates at or after start, and false matches
        // dates at or before it (when inclusive).
        this.notIn = !greaterThan;
        this.inclusive = inclusive;
    }

    public DateTimeCondition(Date start, Date end) {
        this(start, end, false, true);
    }

    public DateTimeCondition(Date start, Date end, boolean notIn, boolean inclusive) {
        this.start = start;
        this.end = end;

        this.notIn = notIn;
        this.inclusive = inclusive;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }


    public boolean isNotIn() {
        return notIn;
    }

    public boolean isInclusive() {
        return inclusive;
    }

    @Override
    public boolean passes(Date value) {

        int cmp = start.compareTo(value);
        if (notIn) {
            cmp = 0 - cmp;
        }

        boolean match = inclusive ? (cmp <= 0) : (cmp < 0);

        // The end bound is checked only when a range's first test is inconclusive: in range, a
        // failed start test is final; out of range, a date before start already passes.
        if (end == null || (!match && !notIn) || (match && notIn)) {
            return match;
        }

        cmp = end.compareTo(value);
        if (notIn) {
            cmp = 0 - cmp;
        }
        // Example, range 10 to 20 inclusive: 15 passes normally and fails with notIn, while 25
        // fails normally and passes with notIn.
        match = inclusive ? (cmp >= 0) : (cmp > 0);

        return match;

    }

    @Override
    public String toString() {
        if (end == null) {
            return String.format("%s%s %s", notIn ? ">" : "<", inclusive ? "=" : "", start);
        } else {
            return String.format("between %s and %s, %s", start, end, inclusive ? "inclusive" : "exclusive");
        }
    }
}
