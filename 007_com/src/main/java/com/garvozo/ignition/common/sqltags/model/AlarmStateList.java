/*
 * A list of AlarmState entries whose copy constructor fills the new list with each source
 * element's clone().
 */
package com.garvozo.ignition.common.sqltags.model;

import java.util.ArrayList;

public class AlarmStateList extends ArrayList<AlarmState> {
	
	public AlarmStateList() {
		super();
	}
	
	public AlarmStateList(AlarmStateList copy) {
		for (int i = 0; i < copy.size(); i++) {
			this.add(copy.get(i).clone());
		}
	}
}
