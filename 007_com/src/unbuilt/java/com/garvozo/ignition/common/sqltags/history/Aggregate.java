/*
 * Declares the id, name and description every history aggregate exposes, plus reserved id
 * constants and the set of classes allowed for serialization.
 */
package com.garvozo.ignition.common.sqltags.history;

import com.google.common.collect.ImmutableSet;

import java.io.Serializable;
import java.util.Set;

/**
 * An aggregation that can be applied to history queries.
 */
public interface Aggregate extends Serializable {
	/**
	 * These hex literals have the high bit set, so as Java ints they are negative.
	 */
	public static final int CUSTOM_RESERVED_ID = 0x80000000;
    public static final int AD_HOC_PYTHON_ID = 0x90000000;
	public static final int PYTHON_LIB_ID = AD_HOC_PYTHON_ID + 1;

	public static Set<Class<?>> SERIALIZATION_WHITELIST = ImmutableSet.of(Aggregate.class, AggregateInfo.class, AdHocPythonAggregate.class, AggregationMode.class);


	int getId();
    String getName();
	String getDesc();

}
