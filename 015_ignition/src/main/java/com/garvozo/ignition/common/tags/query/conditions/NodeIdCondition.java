/*
 * Matches a node id string against a list of comparisons, each pairing a stored node id with a
 * comparison operator, and passes when any comparison passes; an empty list never passes.
 */
package com.garvozo.ignition.common.tags.query.conditions;

import com.garvozo.ignition.common.ComparisonOperator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Filters based on the NodeId of the TagQueryTarget
 */
public class NodeIdCondition implements com.garvozo.ignition.common.alarming.query.Condition<String>,
        Serializable {

    private final List<Condition> conditions = new LinkedList<>();

    public List<Condition> getConditions() {
        // Returns a copy, so callers cannot change the list through it.
        return new ArrayList<>(conditions);
    }

    public void add(String nodeId, ComparisonOperator op) {
        conditions.add(new Condition(nodeId, op));
    }

    @Override
    public boolean passes(String value) {
        for (Condition condition : conditions) {
            if (condition.passes(value)) {
                return true;
            }
        }
        return false;
    }

    public static class Condition implements Serializable {
        public final String nodeId;
        public final ComparisonOperator op;
        private Condition(String nodeId, ComparisonOperator op) {
            this.nodeId = nodeId;
            this.op = op;
        }

        boolean passes(String nodeId) {
            // Operators that cannot evaluate strings make the comparison fail rather than throw.
            // The stored id is passed as the first operand and the tested id as the second.
            if (op.canEvaluateStrings()){
                return op.evaluate(this.nodeId, nodeId);
            } else {
                return false;
            }
        }
    }
}
