package com.garvozo.ignition.gateway.redundancy.types;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.Locale;

/**
 * There are three gateway redundancy roles that may be used:
 * Backup
 * Master
 * Independent
 * 
 * If the mode is set to Master or Independent, then the gateway acts as master.
 * 
 */

public enum NodeRole implements Localized {
	Independent,    /* A free-running gateway with no redundant configuration */
	Backup,         /* A gateway that will remain dormant until its peer goes down */
	Master;         /* A gateway that, in all circumstances, is expected to run as the primary */
	
	/**
	 * Only Backup returns false, so any role added later would act as master unless this changes.
	 */
	public boolean actsAsMaster() {
		return this != Backup ? true : false;
	}

	public String toString(Locale locale) {
		return BundleUtil.get().getStringLenient(locale, "enums.noderole." + name().toLowerCase());
	}
}
