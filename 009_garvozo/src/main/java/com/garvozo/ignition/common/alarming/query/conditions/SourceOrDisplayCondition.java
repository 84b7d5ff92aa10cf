/*
 * Passes an array of paths when at least one non-null entry satisfies the wrapped path condition;
 * its text form is that condition's.
 */
package com.garvozo.ignition.common.alarming.query.conditions;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.alarming.query.Condition;

public class SourceOrDisplayCondition implements Condition<Path[]> {
    PathCondition<Path> condition;

    public SourceOrDisplayCondition(PathCondition<Path> condition) {
        this.condition = condition;
    }

    public PathCondition<Path> getPathCondition() {
        return condition;
    }

    @Override
    public boolean passes(Path[] value) {
        // Null entries are skipped, so an empty or all-null array fails; the scan stops at the
        // first match.
        for (int i = 0; i < value.length; i++) {
            if (value[i] != null && condition.passes(value[i])) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return condition.toString();
    }
}
