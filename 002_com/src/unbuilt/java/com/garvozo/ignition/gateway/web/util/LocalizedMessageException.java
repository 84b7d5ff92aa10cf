/*
 * An exception whose stored message is a bundle key, resolved in getMessage against the locale of
 * the current session. SRSession is checked first, then ClientReqSession, and the JVM default
 * locale is used if neither gives one.
 */
package com.garvozo.ignition.gateway.web.util;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.web.SRSession;

import java.util.Locale;

/**
 * An exception whose message is a bundle key, rendered in the
 * locale of the current session.
 */
public class LocalizedMessageException extends Exception {

	private Object[] args;

	public LocalizedMessageException(String message, Throwable cause, Object... args) {
		super(message, cause);
		this.args = args;
	}

	public LocalizedMessageException(String message, Object... args) {
		super(message);
		this.args = args;
	}
	
	/**
	 * This constructor leaves args null.
	 */
	public LocalizedMessageException(String message) {
		super(message);
	}
	
	@Override
	public String getMessage() {
		String key = super.getMessage();

		Locale locale = null;
		if (SRSession.exists()) {
			locale = SRSession.get().getLocale();
		} else if (ClientReqSession.exists()) {
			locale = ClientReqSession.get().getLocale();
		}
		if (locale == null) {
			locale = Locale.getDefault();
		}

		// Missing keys go through the lenient lookup, which applies no format arguments. Present
		// keys are formatted with args.
		if (!BundleUtil.get().isKeyPresent(key)) {
			return BundleUtil.get().getStringLenient(locale, key);
		} else {
			return BundleUtil.get().getString(locale, key, args);
		}
	}
	
}
