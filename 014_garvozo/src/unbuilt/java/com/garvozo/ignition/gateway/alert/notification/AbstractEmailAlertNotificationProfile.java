/*
 * Sends alert notifications as plain-text email through JavaMail and leaves subclasses to supply
 * the recipients through getAddresses. receiveAlert decides whether an alert warrants an email and
 * builds its subject and body, generating them when the alert carries none. sendEmail then hands
 * an EmailTask to the ExecutionManager created in the constructor, so the SMTP work runs off the
 * caller's thread. The task reads the profile's server, port, SSL and auth fields when it runs,
 * and logs any failure instead of throwing it.
 */
package com.garvozo.ignition.gateway.alert.notification;

import com.garvozo.ignition.common.alert.AlertMessage;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public abstract class AbstractEmailAlertNotificationProfile extends AlertNotificationProfile {
	/**
	 * Hour-and-minute pattern for generated bodies; in an English locale a 15:05 timestamp formats
	 * as '3:05 PM'.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("h:mm a");

	protected GatewayContext context;

	protected Logger logger;

	/**
	 * Connection settings fixed at construction; EmailTask.run reads them on the executor thread
	 * for every email.
	 */
	protected String mailServer, fromAddress, username, password;
	protected boolean useAuth, useSsl, sendClear, sendInitial;
	protected int port;
	protected boolean enabled;

	private ExecutionManager exec;

	public AbstractEmailAlertNotificationProfile(GatewayContext context, boolean isEnabled,
	                                             String mailServer, int port, String fromAddres,
	                                             boolean useAuth, String username, String password,
	                                             boolean useSsl, boolean sendClear, boolean sendInitial) {
		this.context = context;

		this.enabled = isEnabled;

		this.mailServer = mailServer;
		this.port = port;
		this.fromAddress = fromAddres;

		this.useAuth = useAuth;
		this.username = username;
		this.password = password;

		this.useSsl = useSsl;
		this.sendClear = sendClear;
		this.sendInitial = sendInitial;

		// Each profile gets its own execution manager under this name, and sendEmail schedules
		// every EmailTask on it.
		exec = context.createExecutionManager("gateway-alert-notification-email", 2);
	}

	protected GatewayContext getGatewayContext() {
		return context;
	}

	protected Logger getLogger() {
		// The logger is created lazily because its name includes getName(); the lock on this
		// profile serialises that first creation.
		synchronized(this) {
			if ( logger == null ) {
				logger = Logger.getLogger("Alerting.Notification." + getName());
			}
		}
		return logger;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * This is the "To:" for the email message. This should return a fully expanded email
	 * address (including the domain).
	 */
	protected abstract List<String> getAddresses(AlertMessage alert);

	/**
	 * Returns the alert's subject, or a generated one if the alert has none.
	 */
	protected String getSubject(AlertMessage alert, boolean active) {
		//If the subject doesn't exist in the message, create one.
		if (StringUtils.isBlank(alert.getMessageSubject())) {
			// The generated subject is the path plus the state, e.g. path 'Tanks/Level' gives
			// 'Tanks/Level active' or 'Tanks/Level clear'.
			StringBuilder sb = new StringBuilder();
			sb.append(alert.getPath()).append(" ");
			sb.append(active ? "active" : "clear");

			return sb.toString();
		} else {
			return alert.getMessageSubject();
		}
	}

	protected String getBody(AlertMessage alert, boolean active) {
		// Only a null message triggers generation; unlike the subject check, an empty or blank
		// message is sent as it is.
		if (alert.getMessage() == null) {
			StringBuilder sb = new StringBuilder();
			sb.append("Alert ");
			sb.append(active ? "active" : "clear").append(" ");
			// A missing timestamp falls back to the current time, so a generated body reads like
			// 'Alert active 3:05 PM - Tanks/Level High 97'.
			sb.append(DATE_FORMAT.format(alert.getTimestamp() == null ? new Date() : alert.getTimestamp())).append(" - ");
			sb.append(alert.getPath()).append(" ");
			sb.append(alert.getStateName()).append(" ");
			sb.append(alert.getValue());

			return sb.toString();
		} else {
			return alert.getMessage();
		}
	}

	/**
	 * Checks run in a fixed order: null, deregister and update messages are dropped first,
	 * register messages pass only when sendInitial is set, then cleared inactive alerts that
	 * suppress their clear message are dropped. An alert that is active is sent as active even if
	 * it is also cleared; a cleared alert that is not active is sent only when sendClear is set,
	 * and anything else sends nothing.
	 */
	@Override
	public void receiveAlert(AlertMessage alert) throws Exception {
		if (alert == null || alert.isDeregister() || alert.isUpdate()) {
			return;
		}

		if (alert.isRegister() && !sendInitial) {
			return;
		}

		// Cleared, inactive alerts that suppress their clear message are not sent.
		if (alert.suppressClearMessage() && alert.isCleared() && !alert.isActive()) {
			if(getLogger().isTraceEnabled()) {
				getLogger().trace("Profile \"" + getName() + "\" ignoring initial register for alert: " + alert);
			}
			return;
		}

		if (getLogger().isTraceEnabled()) {
			getLogger().trace("Profile \"" + getName() + "\" received alert: " + alert);
		}

		// Recipients come from the subclass; a null or empty list only produces a debug log.
		List<String> addrs = getAddresses(alert);
		if (addrs != null && addrs.size() > 0) {
			if (alert.isActive()) {
				sendEmail(addrs, getSubject(alert, true), getBody(alert,true));
			} else if (alert.isCleared() && sendClear) {
				sendEmail(addrs, getSubject(alert, false), getBody(alert, false));
			}
		}
		else {
			if (getLogger().isDebugEnabled()) {
				getLogger().debug(String.format("Not emailing alert '%s', no addresses found for message.", alert.getPath()));
			}
		}
	}

	/**
	 * Returns once the task is scheduled, and delivery happens later on the executor; scheduling
	 * errors are logged rather than rethrown, so callers never see mail failures.
	 */
	public void sendEmail(List<String> addresses, String subject, String message) {
		try {
			EmailTask task = new EmailTask(addresses, subject, message);

			if ( getLogger().isDebugEnabled() ) {
				getLogger().debug("Scheduling email of message [" + task.toString() + "]");
			}
			exec.executeOnce(task );
		}
		catch (Exception e) {
			getLogger().error("Error scheduling email.",e);
		}
	}

	/**
	 * Hands the profile's username and password to JavaMail when the session needs SMTP
	 * authentication.
	 */
	private class SmtpAuthenticator extends Authenticator {

		private final String username,password;

		public SmtpAuthenticator(String username, String password) {
			this.username = username;
			this.password = password;
		}

		public PasswordAuthentication getPasswordAuthentication() {
			return new PasswordAuthentication(username, password);
		}
	}

	/**
	 * Holds one email's recipients, subject and text, and sends it when run on the profile's
	 * executor.
	 */
	private class EmailTask implements Runnable {

		List<String> addresses;
		String subject, message;
		/**
		 * Captured when sendEmail builds the task, so the elapsed time logged after sending
		 * includes the time spent waiting in the queue.
		 */
		final long start = System.currentTimeMillis();

		public EmailTask(List<String> addresses, String subject, String message) {
			this.addresses = addresses;
			this.subject = subject;
			this.message = message;

		}

		@Override
		public void run() {
			// E-mail alert
			try {
				// Properties and Session are rebuilt for every email from the profile fields as
				// they stand at run time.
				Properties props = new Properties();
				props.put("mail.smtp.host", mailServer);
				props.put("mail.smtp.port", Integer.toString(port));

				// With SSL the connection goes through an SSLSocketFactory on the same port, and
				// fallback is disabled so the session does not drop back to a plain socket.
				if ( useSsl ) {
					props.put("mail.smtp.socketFactory.port", Integer.toString(port));
					props.put("mail.smtp.socketFactory.class",
							"javax.net.ssl.SSLSocketFactory");
					props.put("mail.smtp.socketFactory.fallback", "false");

					// comma-separated protocol list from the system property, space-separated for JavaMail
					String protocols = System.getProperty("mail.smtp.ssl.protocols", "TLSv1.2");
					// The comma-separated system property is turned into JavaMail's
					// space-separated form, e.g. 'TLSv1.2,TLSv1.3' becomes 'TLSv1.2 TLSv1.3'; an
					// unset property gives 'TLSv1.2'.
					props.put("mail.smtp.ssl.protocols", String.join(" ", protocols.split(",")));
				}

				Session session = null;
				// With auth on, the session gets its credentials from SmtpAuthenticator; otherwise
				// auth is set to false explicitly.
				if ( useAuth ) {
					props.put("mail.smtp.auth", "true");
					Authenticator auth = new SmtpAuthenticator(username, password);
					session = Session.getInstance(props, auth);
				}
				else {
					props.put("mail.smtp.auth", "false");
					session = Session.getInstance(props);
				}

				session.setDebug(false);

				Message msg = new MimeMessage(session);

				InternetAddress addressFrom = new InternetAddress(fromAddress);
				msg.setFrom(addressFrom);

				// Each address is parsed separately, so one malformed address is logged at debug
				// level and skipped instead of failing the whole message.
				List<InternetAddress> toAddresses = new ArrayList<InternetAddress>();
				if(this.addresses != null) {
					for(String address : this.addresses) {
						try {
							InternetAddress intaddr = new InternetAddress(address);
							toAddresses.add(intaddr);
						} catch(Exception ex) {
							getLogger().debug("Email address '" + address + "' is invalid", ex);
						}
					}
				}

				// The message is sent only if at least one address parsed; if none did, the email
				// is dropped with a debug log.
				if (toAddresses != null && toAddresses.size() > 0) {
					InternetAddress[] addressTo = toAddresses.toArray(new InternetAddress[toAddresses.size()]);
					msg.setRecipients(Message.RecipientType.TO, addressTo);

					msg.setSubject(subject);
					msg.setContent(message,"text/plain");
					msg.setSentDate(new Date());

					Transport.send(msg);
					if (getLogger().isDebugEnabled()) {
						// This toString is EmailTask's own, so the log shows the subject, the body
						// and the recipients.
						getLogger().debug(String.format("Alert message sent after %d ms. Message: [%s]", System.currentTimeMillis() - start, toString()));
					}
				} else {
					getLogger().debug("No email addresses specified or the email addresses are not valid for message [" + toString() + "]");
				}
			} catch (Exception ex) {
				// Any failure, such as a bad from address or an SMTP error, is logged here and the
				// email is not retried.
				getLogger().error("Error sending email alert notification for message [" + toString() + "]", ex);
			}
		}

		@Override
		public String toString() {
			return String.format("Subject: \"%s\" Message: \"%s\" To: (%s)", subject, message, addresses.toString());
		}
	}
}
