package com.garvozo.ignition.common.alarming;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.Locale;

/**
 * Enumerated type that represents the set of possible alarm states.
 * The state value holds the acknowledged flag in bit 0 and the active flag in bit 1.
 *
 */
public enum AlarmState implements Localized {

	/**
	 * Bit 0 holds acknowledged and bit 1 holds active, so ActiveAcked is 2|1 = 3.
	 */
	ClearUnacked(0),
	ClearAcked(1),
	ActiveUnacked(2), 
	ActiveAcked(3);

	int state;

	AlarmState(int state) {
		this.state = state;
	}
	

    public boolean isAcked() {
    	return (state & 1) > 0;
    }
    
    public boolean isActive() {
    	return (state & 2) > 0;
    }
	
    /**
     * An ack keeps the active bit and sets the ack bit, and an already acked state is returned
     * unchanged.
     */
    public AlarmState acknowledge() {
    	if (isAcked()) 
    		return this;
    	else if (this == ClearUnacked)
    		return ClearAcked;
    	else 
    		return ActiveAcked;
    }
    
	@SuppressWarnings("rawtypes")
	public boolean isEquivilent(Object o) {
		// Compares an Integer by the state bits, so 3 is equivalent to ActiveAcked; any other type
		// yields false.
		if (o == null || !(o instanceof AlarmState || o instanceof Integer))
			return false;
		
		if (o instanceof AlarmState)
			return o == this;
		else {
			return TypeUtilities.toInteger(o).equals(state);
		}
	}
	
	/**
	 * The first argument means cleared, which is the opposite of the active bit.
	 */
	public static AlarmState get(boolean clear, boolean ack) {

		if (clear) {
			return ack ? ClearAcked : ClearUnacked;
		}
		else {
			return ack ? ActiveAcked : ActiveUnacked;
		}			

	}

	/**
	 * Applicable {@link Localized} method.
	 *
	 * @return the internationalized String for this enum constant.
	 */
	public String toString() {
		return toString(Locale.getDefault());
	}

	/**
	 * Overwritten {@link Localized} method.
	 *
	 * @return the internationalized String for this enum constant.
	 */
	public String toString(Locale locale) {
		return BundleUtil.___2(locale, "enums.AlarmState." + name());
	}
}
