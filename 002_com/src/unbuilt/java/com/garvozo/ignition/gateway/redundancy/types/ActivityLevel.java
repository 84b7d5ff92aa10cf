package com.garvozo.ignition.gateway.redundancy.types;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.Locale;

/**
 * The ActivityLevel represents how "active" this node is.  This can be a
 * bit confusing as it ranges from Cold to Hot which are opposites, but
 * the idea is based on how active the node in terms of network activity, not
 * logic executions.
 * 
 * NODES IN STANDBY ARE EITHER Cold or Warm
 */

public enum ActivityLevel implements Localized {
	/**
	 * Declaration order matters: isWarm compares ordinals, so reordering or inserting constants
	 * changes which levels count as warm.
	 */
	Undecided,    /* This node doesn't know what it is yet. Gotta ask the remote */
	Cold,         /* Minimal activity: only network comms with remote peer + stuff like executeOnce task */
	Warm,         /* Warm mode: periodic DB writes, connected device state updates, notifies */
	Hot,          /* The full breadth of activity: all executions, continuous write-back */
	Active;       /* WE ARE THE MASTER - do everything */
	
	
	/**
	 * Active counts as hot too, so a master passes this check.
	 */
	public boolean isHot() {
		return (this == Hot) || (this == Active);
	}
	
	/**
	 * True for Warm, Hot and Active; false for Undecided and Cold.
	 */
	public boolean isWarm() {
		return ordinal() > Cold.ordinal();
	}

	public String toString(Locale locale) {
		return BundleUtil.get().getStringLenient(locale, "enums.activitylevel." + name().toLowerCase());
	}
}
