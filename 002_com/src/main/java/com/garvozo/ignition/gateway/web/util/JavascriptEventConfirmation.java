package com.garvozo.ignition.gateway.web.util;

import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import org.apache.wicket.AttributeModifier;

public class JavascriptEventConfirmation extends AttributeModifier {

	public JavascriptEventConfirmation(String event, String confirmMessageKey) {
		// The message is looked up leniently, so a missing key still yields text instead of
		// failing.
		super(event, true, new LenientResourceModel(confirmMessageKey));
	}

	@Override
	protected String newValue(String currentValue, String replacementValue) {
		// The message is placed inside single quotes unescaped, so an apostrophe in the
		// translation ends the string literal.
		String prefix = "var conf = confirm('" + replacementValue + "'); " +
				"if (!conf) return false; ";

		String result = prefix;
		// The prompt runs before any existing handler, and cancelling returns false so that
		// handler never runs.
		if (currentValue != null) {
			result = result + currentValue;
		}

		return result;
	}

}
