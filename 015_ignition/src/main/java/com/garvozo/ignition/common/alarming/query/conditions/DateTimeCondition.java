package com.garvozo.ignition.common.alarming.query.conditions;

import com.garvozo.ignition.common.alarming.query.Condition;

import java.util.Date;

import org.jspecify.annotations.Nullable;

public class DateTimeCondition implements Condition<Date> {

    //start of condition, if end is not null, this is start of range
    private final Date start;
    //end of condition range, can be null
    private Date end;
    //inverse of start condition if end is null,
    //if end is not null this is whether the value must fall outside the range
    private boolean notIn = false;
    //whether comparisons against start and end are inclusive
    private boolean inclusive = true;

    /**
     * Single-value form: no end, inclusive by default.
     */
    public DateTimeCondition(Date value, boolean greaterThan) {
        this(value, greaterThan, true);
    }

    /**
     * greaterThan false sets notIn, which turns the start test into "value is before start".
     */
    public DateTimeCondition(Date value, boolean greaterThan, boolean inclusive) {
        this.start = value;
        this.notIn = !greaterThan;
        this.inclusive = inclusive;
    }

    /**
     * Range form: inside the range, inclusive at both ends.
     */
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

    public @Nullable Date getEnd() {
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
        // A negative cmp means value is after start; with notIn the sign is flipped so the same
        // test below means value is before start.
        int cmp = start.compareTo(value);
        if (notIn) cmp = 0-cmp;
        //value comes after start
        boolean match = inclusive?(cmp <= 0):(cmp < 0);
        //condition not a range, or the result is already decided by the start check
        if (end == null || (!match && !notIn) || (match && notIn)) return match;
        // Reached when value is inside the lower bound for a plain range, or outside it for a
        // notIn range.
        cmp = end.compareTo(value);
        if (notIn) cmp = 0-cmp;
        //value comes before end
        match = inclusive?(cmp >= 0):(cmp > 0);
        return match;
    }

    @Override
    public String toString() {
        if (end == null) {
            // Prints as ">=" when notIn is set and "<=" otherwise, followed by start.
            return String.format("%s%s %s", notIn?">":"<", inclusive?"=":"", start);
        } else {
            return String.format("between %s and %s, %s", start, end, inclusive?"inclusive":"exclusive");
        }
    }
}
