/*
 * Maps integer keys to scan class execution records and reports the smallest fastest rate found
 * among them.
 */
package com.garvozo.ignition.gateway.sqltags.history.query;

import java.util.HashMap;

@SuppressWarnings("serial")
public class SCExecMap extends HashMap<Integer, SCExecRecord> {
	public static final int EXEMPT_SC_RATE = Integer.MAX_VALUE;
	
	public int getFastestRate() {
		// An empty map, or records with no segments, leave this at Integer.MAX_VALUE, the same
		// value as EXEMPT_SC_RATE.
		int rate = Integer.MAX_VALUE;
		
		for(SCExecRecord sce : values()) {
			int r = sce.getFastestRate();
			if(r < rate) {
				rate = r;
			}
		}
		
		return rate;
	}
}
