/*
 * Four redundancy project states, each localized through the key "enums.redundancy.projectstate."
 * plus its lowercased name, so OutOfDate reads "enums.redundancy.projectstate.outofdate".
 */
package com.garvozo.ignition.client.gateway_interface.enums.redundancy;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.Locale;

public enum ProjectState implements Localized {

	Unknown, Incompatible, OutOfDate, Good;

	@Override
	public String toString(Locale locale) {

		return BundleUtil.get().getStringLenient(locale,
				"enums.redundancy.projectstate." + name().toLowerCase());
	}

}
