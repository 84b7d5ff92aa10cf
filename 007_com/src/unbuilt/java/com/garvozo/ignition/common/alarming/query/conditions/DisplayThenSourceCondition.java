/*
 * Applies a path condition to the first usable path in an array, so later paths are tested only
 * when the earlier ones are null or empty.
 */
package com.garvozo.ignition.common.alarming.query.conditions;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.alarming.query.Condition;

public class DisplayThenSourceCondition implements Condition<Path[]> {

    PathCondition<Path> condition;

    public DisplayThenSourceCondition(PathCondition<Path> condition) {
        this.condition = condition;
    }

    public PathCondition<Path> getPathCondition() {
        return condition;
    }

    @Override
    public boolean passes(Path[] value) {
        // Only the first non-empty path decides the result, and if every path is null or blank the
        // condition fails.
        for (Path path : value) {
            if (path == null || path.toString().length() == 0)
                continue;
            return condition.passes(path);
        }
        return false;
    }

    @Override
    public String toString() {
        return condition.toString();
    }
}
