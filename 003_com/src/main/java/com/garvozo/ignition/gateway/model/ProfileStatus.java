/*
 * Describes a profile's health as a state, a localized message and optional error details, with
 * shared instances for common cases. Getters fill gaps: a null state reads as Unknown, and a
 * missing message comes from the state's default key.
 */
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.i18n.LocalizedString;

import java.io.Serializable;

/**
 * A profile's state together with a localized message and optional error details.
 */
public class ProfileStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final ProfileStatus RUNNING = new ProfileStatus(State.Good,new LocalizedString("words.running"));
	public static final ProfileStatus STARTING = new ProfileStatus(State.Unknown,new LocalizedString("words.starting"));
	/**
	 * ERRORED and UNKNOWN carry no message, so getMessage derives one from their state's key.
	 */
	public static final ProfileStatus ERRORED = new ProfileStatus(State.Errored);
	public static final ProfileStatus UNKNOWN = new ProfileStatus(State.Unknown);
	public static final ProfileStatus DISABLED = new ProfileStatus(State.Unknown,new LocalizedString("words.disabled"));
	public static final ProfileStatus DEMO_EXPIRED = new ProfileStatus(State.Unknown,new LocalizedString("phrase.demoexpired"));

	public enum State {
		Unknown("words.unknown"),
		Good("words.ok"),
		Errored("words.error");

		/**
		 * Holds a message key, not display text; getMessage wraps it in a LocalizedString.
		 */
		private String defaultMsg;

		State( String msgKey ) { defaultMsg = msgKey; }

		public String defaultMessageKey() { return defaultMsg; }
	}


	private State state;
	private LocalizedString msg;
	private String errorDetails;



	private ProfileStatus(State state) {
		this.state = state;
	}
	public ProfileStatus(State state, LocalizedString message) {
		this.state = state;
		this.msg = message;
	}

	public ProfileStatus(State state, LocalizedString message, String errorDetails) {
		this.state = state;
		this.msg = message;
		this.errorDetails = errorDetails;
	}


	public State getState() {
		// A null state, e.g. from new ProfileStatus(null, m), is reported as Unknown.
		return state == null ? State.Unknown : state;
	}

	public LocalizedString getMessage() {
		// When no message was given, a new LocalizedString is built on each call, e.g. ERRORED
		// yields key "words.error".
		return msg == null ? new LocalizedString(getState().defaultMessageKey()) : msg;
	}


	/**
	 * Null unless the three-argument constructor supplied it.
	 */
	public String getErrorDetails() {
		return errorDetails;
	}

}
