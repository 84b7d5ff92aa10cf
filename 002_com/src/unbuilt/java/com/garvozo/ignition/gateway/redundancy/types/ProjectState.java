package com.garvozo.ignition.gateway.redundancy.types;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.Locale;

/**
 * The state of the project on this node relative to its peer.
 * 
 */

public enum ProjectState implements Localized {
	Unknown,        /* project state is unknown */
	Incompatible,   /* the remote side's project is incompatible */
	OutOfDate,      /* project is out of date */
	Good;           /* project is good */

	/**
	 * The key is the prefix plus the lowercased name, e.g. OutOfDate looks up
	 * "enums.redundancy.projectstate.outofdate".
	 */
	public String toString(Locale locale) {
		return BundleUtil.get().getStringLenient(locale, "enums.redundancy.projectstate." + name().toLowerCase());
	}
}
