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
		// The message is placed inside single quotes with backslashes and apostrophes
		// escaped, so the translation cannot end the string literal.
		String prefix = "var conf = confirm('" + escapeQuotes(replacementValue) + "'); " +
				"if (!conf) return false; ";

		String result = prefix;
		// The prompt runs before any existing handler, and cancelling returns false so that
		// handler never runs.
		if (currentValue != null) {
			result = result + currentValue;
		}

		return result;
	}

	private static String escapeQuotes(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

}
