package com.garvozo.ignition.gateway.mail;

import java.util.Collection;
import java.util.List;

/**
 * An email profile extending the base {@link EmailProfile}, additionally for those that provide SMTP-specific
 * configuration settings.
 */
public interface SmtpEmailProfile extends EmailProfile {

	/**
	 * Contains state building SMTP session mail properties and other connectivity-oriented configuration.
	 */
	ConnectionSettings getConnectionSettings();

	/**
	 * Authentication settings for the SMTP implementation. It does not specifically contain SMTP-specific values,
	 * but it's callers that apply those.
	 *
	 * @return authentication settings
	 */
	AuthenticationSettings getAuthenticationSettings();

	/**
	 * The referenced auth credential.
	 *
	 * @return the auth credential
	 */
	AuthCredential getAuthCredential();

	/**
	 * Context for SMTP mail session connectivity settings used in building up mail properties.
	 */
	interface ConnectionSettings {
		/**
		 * Host name of the SMTP server that the mail session connects to.
		 */
		String getHostname();

		/**
		 * @return the server port
		 */
		int getPort();

		/**
		 * @return true if TLS is enabled for the connection
		 */
		boolean isTlsEnabled();

		/**
		 * @return true if STARTTLS is to be used
		 */
		boolean isStartTlsEnabled();

		/**
		 * Whitelist of TLS protocols.
		 *
		 * @return collection of TLS protocol names for SSL and STARTTLS
		 */
		Collection<String> getTlsProtocols();

		/**
		 * @return socket connection timeout
		 */
		long getTimeout();

		/**
		 * @return true to enable debugging
		 */
		boolean isDebugEnabled();
	}


	/**
	 * Controls whether the SMTP connection authenticates and which AUTH mechanisms it may use.
	 */
	interface AuthenticationSettings {
		/**
		 * `true` if the referenced `AuthCredential` should be used to authenticate the connection. `false` if
		 * no username/password should be retrieved from storage and the AUTH protocols defined should be ignored.
		 *
		 * @return whether authentication is enabled
		 */
		boolean isEnabled();

		/**
		 * @return List of allowed AUTH mechanisms (authentication types)
		 */
		List<String> getMechanisms();
	}


	/**
	 * Username and password pair supplied when authentication is enabled.
	 */
	interface AuthCredential {
		String getUsername();

		String getPassword();
	}
}
