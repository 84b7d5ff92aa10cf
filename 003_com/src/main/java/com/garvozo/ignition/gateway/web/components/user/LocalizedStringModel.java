/*
 * Read-only Wicket model that renders a LocalizedString in the current session's locale, resolving
 * it on every getObject so a locale change shows on the next render.
 */
package com.garvozo.ignition.gateway.web.components.user;

import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.gateway.web.IgnitionSession;

import org.apache.wicket.model.AbstractReadOnlyModel;

public class LocalizedStringModel extends AbstractReadOnlyModel<String>
{
	LocalizedString string;
	
	LocalizedStringModel(LocalizedString string) {
		this.string = string;
	}
	
	public String getObject() {
		return string.toString(IgnitionSession.get().getLocale());
	}
}
