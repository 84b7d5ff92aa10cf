/*
 * Three redundancy node roles whose display text comes from the bundle key "enums.noderole." plus
 * the lowercased constant name, such as "enums.noderole.backup".
 */
package com.garvozo.ignition.client.gateway_interface.enums.redundancy;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.Locale;

public enum NodeRole implements Localized {

	Independent, Backup, Master;

	@Override
	public String toString(Locale locale) {

		return BundleUtil.get().getStringLenient(locale,
				"enums.noderole." + name().toLowerCase());
	}

}
