/*
 * Emails users of a roster when alarms in a configured priority band become active. On startup a
 * listener is registered with the alarm manager at the root path. Each in-range active event
 * either runs an EmailTask at once or, when consolidation is enabled, goes into a
 * ThrottlingAggregator that later hands a batch of events to one EmailTask. Each task rebuilds the
 * shared session from the named SMTP email profile and checks the server only when status is not
 * RUNNING. It then sends one MIME message whose subject and body are expressions evaluated against
 * the events. The session and status fields are instance state that every task reads and
 * overwrites.
 */
package com.garvozo.ignition.alarming.notification.email;

import com.garvozo.ignition.alarming.AlarmNotificationGatewayHook;
import com.garvozo.ignition.alarming.common.notification.NotificationProfileProperty;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfile;
import com.garvozo.ignition.alarming.notification.NotificationContext;
import com.garvozo.ignition.alarming.roster.RosterManager;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmListener;
import com.garvozo.ignition.common.expressions.parsing.StringParser;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ThrottlingAggregator;
import com.garvozo.ignition.gateway.mail.EmailProfile;
import com.garvozo.ignition.gateway.mail.SmtpEmailProfile;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ProfileStatus;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;

class OneWayNotificationProfile implements AlarmNotificationProfile {

    private final GatewayContext context;

    private final String name;
    private final OneWayNotificationProfileConfig config;

    /**
     * Null when consolidation is disabled; the listener's onActive tests this to choose between
     * batching and sending at once.
     */
    final ThrottlingAggregator<AlarmEvent> aggregator;

    /**
     * Replaced by the constructor of every EmailTask, and null when no SMTP email profile
     * resolves, which makes run skip sending.
     */
    private Session session;
    private final AlarmListener listener = new EmailOnActiveListener();
    private final LoggerEx log;
    /**
     * Volatile because tasks can run on aggregator callbacks as well as on the listener's thread.
     * Validation runs only while this is not RUNNING, so after an ERRORED result each later task
     * probes the server again until one succeeds.
     */
    private volatile ProfileStatus status = ProfileStatus.UNKNOWN;

    OneWayNotificationProfile(GatewayContext context, String name, OneWayNotificationProfileConfig config) {
        this.context = context;
        this.config = config;
        this.name = name;

        // Each log line carries the profile name in its MDC, and the logger name ends with the
        // simple class name, giving "alarm.Notification.OneWayNotificationProfile".
        log = LoggerEx.newBuilder()
            .mdcContext("alarm-notification-profile", this.name)
            .build("alarm.Notification." + getClass().getSimpleName());

        OneWayNotificationProfileConfig.Consolidation consolidation = config.getConsolidation();
        if (consolidation.isConsolidationEnabled()) {
            // Configured seconds are turned into milliseconds; for example, a delay of 30 and a
            // frequency of 60 become 30000 and 60000.
            aggregator = new ThrottlingAggregator<>(
                consolidation.getDelaySeconds() * 1000,
                consolidation.getFrequencySeconds() * 1000,
                events -> {
                    // The task is caught here so that a failing batch is only logged and is not
                    // thrown back into the aggregator.
                    try {
                        EmailTask emailTask = new EmailTask(events);
                        emailTask.run();
                    } catch (Exception t) {
                        log.error("Uncaught Throwable running EmailTask.", t);
                    }
                }
            );
        } else {
            aggregator = null;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getProfileType() {
        return OneWayNotificationProfileExtensionPoint.TYPE_ID;
    }

    @Override
    public ProfileStatus getStatus() {
        return status;
    }

    @Override
    public void sendNotification(NotificationContext notificationContext) {

    }

    @Override
    public Collection<NotificationProfileProperty<?>> getProperties() {
        return Collections.emptyList();
    }

    @Override
    public Collection<ContactType> getSupportedContactTypes() {
        return Collections.singletonList(ContactType.EMAIL);
    }

    @Override
    public void onStartup() {
        // Status becomes RUNNING without contacting the mail server, so the first task skips
        // validation and any connection problem appears only as a send error.
        context.getAlarmManager().addListener(QualifiedPath.parseSafe("/"), listener);
        status = ProfileStatus.RUNNING;
    }

    @Override
    public void onShutdown() {
        // Removal needs the same path and the same listener instance that onStartup registered,
        // which is why the listener is a final field.
        context.getAlarmManager().removeListener(QualifiedPath.parseSafe("/"), listener);
    }

    /**
     * Copies each connection and authentication setting of the SMTP profile into an EmailSession,
     * and returns null when the profile is missing or does not support SMTP. TLS protocols are
     * joined with single spaces, so ["TLSv1.2", "TLSv1.3"] becomes "TLSv1.2 TLSv1.3", and the
     * connection timeout is reused as the SSL timeout.
     */
    private Session createSession() {

        Optional<? extends SmtpEmailProfile> optSmtpEmailProfile = getSmtpEmailProfile();
        if (optSmtpEmailProfile.isPresent()) {
            SmtpEmailProfile smtpEmailProfile = optSmtpEmailProfile.get();
            SmtpEmailProfile.ConnectionSettings connectionSettings = smtpEmailProfile.getConnectionSettings();
            SmtpEmailProfile.AuthenticationSettings authenticationSettings = smtpEmailProfile.getAuthenticationSettings();
            SmtpEmailProfile.AuthCredential authCredential = smtpEmailProfile.getAuthCredential();
            Authenticator authenticator = new SmtpEmailProfileAuthenticator(smtpEmailProfile);

            return EmailSession.newBuilder()
                .username(authCredential.getUsername())
                .hostname(connectionSettings.getHostname())
                .port(connectionSettings.getPort())
                .timeout(connectionSettings.getTimeout())
                .useSsl(connectionSettings.isTlsEnabled())
                .sslTimeout(connectionSettings.getTimeout())
                .useStartTls(connectionSettings.isStartTlsEnabled())
                .sslProtocols(String.join(" ", connectionSettings.getTlsProtocols()))
                .authRequired(authenticationSettings.isEnabled())
                .authMechanisms(authenticationSettings.getMechanisms())
                .authenticator(authenticator)
                .debug(connectionSettings.isDebugEnabled())
                .build();
        }

        return null;
    }

    /**
     * Probes the server by opening and closing an smtp transport. It authenticates with the
     * profile's password only when the username is not blank, and otherwise connects without
     * credentials. A missing profile, a null session or any exception sets ERRORED, and the return
     * value is whether status ended up RUNNING.
     */
    private boolean validateSession() {
        try {
            Optional<? extends SmtpEmailProfile> optSmtpEmailProfile = getSmtpEmailProfile();
            if(optSmtpEmailProfile.isEmpty() || session == null) {
                status = ProfileStatus.ERRORED;
            } else {
                SmtpEmailProfile smtpEmailProfile = optSmtpEmailProfile.get();

                Transport transport = session.getTransport("smtp");
                SmtpEmailProfile.AuthCredential authCredential = smtpEmailProfile.getAuthCredential();
                String username = authCredential.getUsername();

                if (StringUtils.isNotBlank(username)) {
                    String password = authCredential.getPassword();
                    transport.connect(username, password);
                } else {
                    transport.connect();
                }
                transport.close();
                status = ProfileStatus.RUNNING;
            }
        } catch (Exception e) {
            log.errorf("Error establishing connection to mail server.", e);
            status = ProfileStatus.ERRORED;
        }

        return status == ProfileStatus.RUNNING;
        
    }

    /**
     * Looks the profile up by the configured name. It returns empty both when no profile has that
     * name and when the profile has no SMTP form, logging each case through the once-per-minute
     * helper.
     */
    private Optional<? extends SmtpEmailProfile> getSmtpEmailProfile() {
        String name = config.getSettings().getEmailProfile();
        Optional<? extends EmailProfile> optEmailProfile = context.getEmailProfileManager().getProfile(name);

        if(optEmailProfile.isEmpty()) {
            LogUtil.logOncePerMinute(
                log,
                Level.WARN,
                Level.DEBUG,
                String.format("Email profile named '%s' does not exist", name)
            );

            return Optional.empty();
        }

        EmailProfile emailProfile = optEmailProfile.get();
        Optional<? extends SmtpEmailProfile> optSmtpEmailProfile = emailProfile.getAsSmtpEmailProfile();
        if(optSmtpEmailProfile.isEmpty())  {
            LogUtil.logOncePerMinute(
                log,
                Level.WARN,
                Level.DEBUG,
                String.format("Email profile named '%s' does not support SMTP", name)
            );
        }

        return optSmtpEmailProfile;
    }

    /**
     * Returns an empty array for a blank roster name or when any lookup step throws, and run then
     * logs and sends nothing. All users are checked against their schedules at the same instant,
     * now. Only EMAIL contact entries are used, and values that InternetAddress rejects are mapped
     * to null and then dropped.
     */
    private Address[] getUserEmails(String rosterName) {
        if (StringUtils.isNotBlank(rosterName)) {
            try {
                long now = System.currentTimeMillis();
                RosterManager rosterManager = ((AlarmNotificationGatewayHook) context.getModule("com.garvozo.alarm-notification")).getRosterManager();

                return rosterManager.getRoster(rosterName).stream()
                    .filter(u -> context.getScheduleManager().checkSchedule(u.getOrDefault(User.Schedule), now))
                    .flatMap(u -> u.getContactInfo().stream()
                        .filter(ci -> ContactType.EMAIL.getContactType().equals(ci.getContactType()))
                        .map(ci -> {
                            try {
                                return new InternetAddress(ci.getValue());
                            } catch (AddressException ae) {
                                return null;
                            }
                        })
                        .filter(Objects::nonNull)
                    )
                    .toArray(Address[]::new);
            } catch (Exception e) {
                log.error("Error retrieving user emails: ", e);
            }
        }

        return new Address[0];
    }

    /**
     * Builds and sends one email for a list of events: a single event on the direct path, or a
     * whole batch from the aggregator.
     */
    private class EmailTask implements Runnable {

        private final ExpressionEvaluator evaluator;

        List<AlarmEvent> events;

        EmailTask(List<AlarmEvent> events) {
            this.events = events;
            StringParser sp = new StringParser();
            sp.setAllowsReferenceEscape(true);
            evaluator = new ExpressionEvaluator(context, sp);

            // Creating the session per task means changes to the email profile take effect on the
            // next alarm. It also overwrites the session that any task still running may read.
            session = createSession();
        }

        @Override
        public void run() {

            // The null check comes first. A RUNNING status short-circuits the call, so
            // validateSession runs only after startup has not yet set RUNNING or after an earlier
            // failure.
            if (session != null && (status == ProfileStatus.RUNNING || validateSession())) {
                try {
                    String rosterName = config.getRosterName();
                    Address[] emails = getUserEmails(rosterName);

                    if (emails.length > 0) {
                        MimeMessage message = new MimeMessage(session);

                        // A blank configured sender falls back to the session's mail.smtp.user
                        // property.
                        String from = StringUtils.defaultIfBlank(config.getAdvanced().getFromAddress(), session.getProperty("mail.smtp.user"));
                        message.setFrom(from);
                        // All recipients share one TO header, so each can see the others'
                        // addresses.
                        message.setRecipients(Message.RecipientType.TO, emails);
                        message.setSubject(getSubject(events), "UTF-8");
                        message.setSentDate(new Date());
                        String content = getMessage(events);
                        // The MIME type is chosen from the evaluated text, not from the template.
                        message.setContent(content, getMimeType(content));
                        Transport.send(message);
                    } else {
                        log.debug("The email message will not be sent, no valid user emails found.");
                    }

                } catch (Exception e) {
                    log.error("Error sending notification email: ", e);
                }

            } else {
                log.error("The email message will not be sent, the connection cannot be validated.");
            }
        }

        /**
         * A custom subject is read from the first event only. Any batch of more than one event
         * uses the default subject: three events whose custom subject is "Pump" still get the
         * bundle default.
         */
        private String getSubject(List<AlarmEvent> events) {
            String subject = events.get(0).get(EmailProperties.CUSTOM_SUBJECT);
            boolean throttled = events.size() > 1;
            if(throttled || StringUtils.isBlank(subject)) {
                subject = BundleUtil.i18n("EmailNotification.properties.Subject.DefaultValue");
            }
            return evaluate(subject, events);
        }

        /**
         * Follows the same rule as getSubject, except that a batch uses the separate
         * throttled-message default so that the body can describe several events.
         */
        private String getMessage(List<AlarmEvent> events) {
            String message = events.get(0).get(EmailProperties.CUSTOM_MESSAGE);
            boolean throttled = events.size() > 1;
            if(throttled || StringUtils.isBlank(message)) {
                message = BundleUtil.i18n(throttled
                    ? "EmailNotification.properties.ThrottledMessage.DefaultValue"
                    : "EmailNotification.properties.Message.DefaultValue"
                );
            }
            return evaluate(message, events);
        }

        /**
         * Only a leading "<html>", in any letter case, selects HTML. Leading whitespace or a null
         * content gives plain text.
         */
        private String getMimeType(String content) {
            if(StringUtils.startsWithIgnoreCase(content, "<html>")) {
                return "text/html; charset=utf-8";
            } else {
                return "text/plain; charset=utf-8";
            }
        }

        /**
         * If evaluation fails, the raw expression text is returned so the email is still sent,
         * only unevaluated.
         */
        private String evaluate(String expressionString, List<AlarmEvent> events) {
            try {
                return evaluator.evaluate(expressionString, events);
            } catch (Exception e) {
                log.error(String.format("Error parsing expression \"%s\".", expressionString), e);
            }
            return expressionString;
        }
    }

    /**
     * Only activation sends mail; clear and acknowledge events are received but ignored.
     */
    private class EmailOnActiveListener implements AlarmListener {

        public void onActive(AlarmEvent evt) {
            OneWayNotificationProfileConfig.Criteria criteria = config.getCriteria();
            int min = criteria.getMinPriority().getIntValue();
            int max = criteria.getMaxPriority().getIntValue();
            int priority = evt.getPriority().getIntValue();

            // The bounds are put in order before comparing, and both ends are inclusive. For
            // example, min 3 and max 1 give the range 1 to 3, so priority 2 passes and priority 4
            // does not.
            if (priority >= Math.min(min, max) && priority <= Math.max(min, max)) {
                if (aggregator != null) {
                    aggregator.processItem(evt);
                } else {
                    try {
                        // Without consolidation the email is sent on the thread that delivered the
                        // alarm event, and failures are logged here.
                        new EmailTask(Collections.singletonList(evt)).run();
                    } catch (Exception t) {
                        log.error("Uncaught Throwable running EmailTask.", t);
                    }
                }
            }
        }

        public void onClear(AlarmEvent evt) {

        }

        public void onAcknowledge(AlarmEvent evt) {

        }
    }

}
