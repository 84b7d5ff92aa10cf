/*
 * Contract for turning a list of indexed inputs into a list of indexed outputs.
 */
package com.garvozo.ignition.common.util;

import java.util.List;

public interface Executor<I, O> {
	     public List<IndexedValue<O>> execute(List<IndexedValue<I>> iItmes);
}
