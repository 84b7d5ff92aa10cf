package com.garvozo.ignition.common.search;

import java.util.HashMap;
import java.util.Map;

/**
 * All conditions must pass, one per field. The HashMap leaves evaluation order unspecified, and
 * evaluation stops at the first failing condition.
 */
public abstract class AbstractFilter<T> implements Filter<T> {
	Map<Field<T, ?, ?>, Condition<?>> conditions = new HashMap<>();
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public boolean passes(T value) {
		if (conditions.isEmpty())   // no conditions, then pass everything
			return true;
		
		for (Map.Entry<Field<T, ?, ?>, Condition<?>> e : conditions.entrySet()) {
			Object val = e.getKey().getValueFor(value);
			
			// The raw cast holds only because and() pairs each field with a condition of that
			// field's value type.
			if (!((Condition) e.getValue()).passes(val)) {
				logCondition(e.getValue(), val, false);
				
				return false;
			} else {
				logCondition(e.getValue(), val, true);
			}
		}
		return true;
	}
	
	@Override
	public boolean hasConditionFor(Field<T, ?, ?> field) {
		return conditions.containsKey(field);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <V, C extends Condition<V>> C getConditionFor(Field<T, V, C> field) { return (C)conditions.get(field); }
	
	@SuppressWarnings("unchecked")
	public <F extends AbstractFilter<T>, V, C extends Condition<V>> F and(Field<T, V, C> field, C condition) {
		// A second condition for the same field replaces the first.
		conditions.put(field, condition);
		
		// The caller picks F; if F doesn't match the real class, a ClassCastException is thrown
		// where the result is assigned.
		return (F)this;
	}

  /**
   * This exists for debugging purposes - it is called every time a condition is evaluated against a value.
   * If you put a breakpoint in here during debugging, you will be able to look at the condition and value being
   * evaluated every time one or more conditions are evaluated in the filter
   */
  protected void logCondition(Condition<?> c, Object value, boolean passed) {

	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		
		b.append("(");
			for (Map.Entry<Field<T, ?, ?>, Condition<?>> e : conditions.entrySet())
				b.append(e.getKey()).append(":").append(e.getValue()).append(" , ");
			if (!conditions.isEmpty())
				b.setLength(b.length() - 1);
		b.append(")");
		
		return b.toString();
	}
}
