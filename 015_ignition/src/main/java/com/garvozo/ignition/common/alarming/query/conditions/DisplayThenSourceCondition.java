package com.garvozo.ignition.common.alarming.query.conditions;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.alarming.query.Condition;

/**
 * a wrapper for passing both display and source path as argument list
 * and only test source if display is null or empty
 */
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
    // Only the first non-null, non-empty path is tested; later entries are ignored even if that
    // test fails.
    for (Path path : value)
      if (path != null && !path.toString().isEmpty())
        return condition.passes(path);
    // An empty array, or one holding only null or empty paths, never passes.
    return false;
  }

  @Override
  public String toString() {
    return condition.toString();
  }
}
