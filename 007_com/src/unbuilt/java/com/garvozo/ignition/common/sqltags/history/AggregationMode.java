/*
 * Lists the built-in aggregates, each with a fixed int id returned by getId, its enum name as its
 * name, and an empty description. valueOfCaseInsensitive resolves names through a lower-case map
 * that is built the first time it is needed.
 */
package com.garvozo.ignition.common.sqltags.history;

import java.util.HashMap;
import java.util.Map;

/**
 * The built-in aggregation modes.
 */
public enum AggregationMode implements Aggregate {
	Average(4),
	/**
	 * Ids written as 0x81... have the high bit set, so they are negative ints.
	 */
	MinMax(0x81000000),
	LastValue(0x00000000),
	SimpleAverage(3),
	Sum(2),
	Minimum(8),
	Maximum(10),
	DurationOn(0x81000001),
	DurationOff(0x81000010),
	CountOn(0x81000011),
	CountOff(0x81000100),
	Count(5),
	Range(0x81000101),
	Variance(0x81000110),
	StdDev(0x81000111),
	PctGood(0x81001000),
	PctBad(0x81001001);
	int id;

	AggregationMode(int id) {
		this.id = id;
	}

	private static Map<String,AggregationMode> lookupTable = null;
	/**
	 * Looks up an aggregation mode by name, ignoring case.
	 * @throws IllegalArgumentException if no mode has the given name.
	 */
	public static AggregationMode valueOfCaseInsensitive(String name) {
		// Locking on the class guards both building and reading the lazy table, so concurrent
		// first calls cannot fill it at the same time.
		synchronized(AggregationMode.class) {
			if(lookupTable == null) {
				lookupTable = new HashMap<String,AggregationMode>();
				for(AggregationMode v : AggregationMode.values()) {
					lookupTable.put(v.name().toLowerCase(), v);
				}
			}
			// For example, "MINMAX" and "minmax" both resolve to MinMax. A null name falls through
			// to the IllegalArgumentException instead of a NullPointerException.
			AggregationMode ret = name == null ? null : lookupTable.get(name.toLowerCase());
			if(ret == null) {
				throw new IllegalArgumentException(String.format("AggregationMode '%s' does not exist.",name));
			}
			return ret;
		}
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getName() {
        return name();
    }

	@Override
	public String getDesc() {
		return "";
	}
}
