/*
 * Emails roster members whenever an alarm becomes active with a priority inside the configured
 * range; sendNotification does nothing, so mail goes out only from the alarm listener. The
 * listener registered in onStartup filters by priority and feeds events into a
 * ThrottlingAggregator, whose callback wraps each delivered list in an EmailTask. Each task
 * rebuilds the shared mail session from the stored SMTP settings, checks status, resolves
 * recipients from the roster and sends one message for the whole list. The session and status
 * fields are shared by the listener, the tasks and getStatus.
 */
package com.garvozo.ignition.alarming.notification.email;

import com.garvozo.ignition.alarming.AlarmNotificationGatewayHook;
import com.garvozo.ignition.alarming.common.notification.NotificationProfileProperty;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfile;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileRecord;
import com.garvozo.ignition.alarming.notification.NotificationContext;
import com.garvozo.ignition.alarming.roster.RosterManager;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmListener;
import com.garvozo.ignition.common.expressions.parsing.StringParser;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ThrottlingAggregator;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.smtp.SmtpSettings;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang3.StringUtils;

import fenmevik.dataset.SQuery;

class OneWayNotificationProfile implements AlarmNotificationProfile {
    private final GatewayContext context;
    private final AlarmNotificationProfileRecord profileRecord;
    private final OneWayNotificationSettingsRecord settingsRecord;
    private ThrottlingAggregator<AlarmEvent> aggregator;
    /**
     * Replaced by every EmailTask constructor, and null whenever the SMTP settings could not be
     * loaded.
     */
    private Session session;

    private AlarmListener listener = new EmailOnActiveListener();

    private final LoggerEx log;
    /**
     * Volatile so a status written while sending is seen by getStatus callers on other threads; it
     * stays UNKNOWN until onStartup.
     */
    private volatile ProfileStatus status = ProfileStatus.UNKNOWN;

    OneWayNotificationProfile(GatewayContext context,
                              AlarmNotificationProfileRecord profileRecord,
                              OneWayNotificationSettingsRecord settingsRecord) {
        this.context = context;
        this.profileRecord = profileRecord;
        this.settingsRecord = settingsRecord;
        String profileName = profileRecord.getName();

        // Configure the logger with an MDC context containing this profile's name.
        this.log = LoggerEx.newBuilder()
                .mdcContext("alarm-notification-profile", profileName)
                .build("alarm.Notification.OneWayNotificationProfile");

        // The callback receives a list of events; a list of more than one makes getSubject and
        // getMessage switch to the default throttled texts. Catching Throwable keeps a failed send
        // from escaping into the aggregator.
        aggregator = new ThrottlingAggregator<>(
                1000L,
                5000L,
                events -> {
                    try {
                        EmailTask emailTask = new EmailTask(events);
                        emailTask.run();
                    } catch (Throwable t) {
                        log.error("Uncaught Throwable running EmailTask.", t);
                    }
                }
        );
    }

    @Override
    public String getName() {
        return profileRecord.getName();
    }

    @Override
    public ProfileStatus getStatus() {
        return status;
    }

    @Override
    public void sendNotification(NotificationContext notificationContext) {
        // No-op in this profile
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
        // Registering at the root path "/" subscribes to alarms from every path. Status becomes
        // RUNNING without contacting the mail server, so tasks skip validateSession while it stays
        // RUNNING.
        context.getAlarmManager()
                .addListener(QualifiedPath.parseSafe("/"), listener);

        status = ProfileStatus.RUNNING;
    }

    @Override
    public void onShutdown() {
        context.getAlarmManager()
                .removeListener(QualifiedPath.parseSafe("/"), listener);
    }

    /**
     * Builds a mail session from the SMTP settings referenced by the settings record, requiring
     * authentication only when the stored username is non-blank; returns null when those settings
     * can't be loaded.
     */
    private Session createSession() {
        SmtpSettings smtp = getSmtpProfile(settingsRecord);
        if (smtp != null) {
            return EmailSession.newBuilder()
                    .hostname(smtp.getHostname())
                    .port(smtp.getPort())
                    .timeout(smtp.getSmtpTimeout())
                    .useSsl(smtp.isUseSSLport())
                    .sslTimeout(smtp.getSmtpTimeout())
                    .useStartTls(smtp.isStartTlsEnabled())
                    .sslProtocols(smtp.getSslProtocols())
                    .authRequired(StringUtils.isNotBlank(smtp.getUsername()))
                    .username(smtp.getUsername())
                    .password(smtp.getPassword())
                    .debug(smtp.isDebugModeEnabled())
                    .build();
        }
        return null;
    }

    /**
     * Tests the session by opening and closing a real SMTP connection, passing credentials only
     * when a username is set. Missing settings or session, or any exception, leaves status ERRORED
     * and returns false; success sets RUNNING and returns true.
     */
    private boolean validateSession() {
        try {
            SmtpSettings smtp = getSmtpProfile(settingsRecord);
            if (smtp != null && session != null) {
                Transport transport = session.getTransport("smtp");
                if (StringUtils.isNotBlank(smtp.getUsername())) {
                    transport.connect(smtp.getUsername(), smtp.getPassword());
                } else {
                    transport.connect();
                }
                transport.close();
                status = ProfileStatus.RUNNING;
            } else {
                status = ProfileStatus.ERRORED;
            }
        } catch (Exception e) {
            log.errorf("Error establishing connection to mail server.", e);
            status = ProfileStatus.ERRORED;
        }
        return status == ProfileStatus.RUNNING;
    }

    /**
     * Reads the SmtpSettings row whose id is stored in the settings record, from that record's
     * dataset; any failure is logged and yields null, which createSession and validateSession
     * treat as no SMTP settings.
     */
    private SmtpSettings getSmtpProfile(OneWayNotificationSettingsRecord settings) {
        SmtpSettings smtp = null;
        try (PersistenceSession s = context.getPersistenceInterface()
                .getSession(settings.getDataSet())) {
            Long profileId = settings.getSmtpProfileId();
            SQuery<SmtpSettings> q = new SQuery<>(SmtpSettings.META)
                    .eq(SmtpSettings.Id, profileId);
            smtp = s.queryOne(q);
        } catch (Exception ignored) {
            log.error("Error fetching smtp profile.");
        }
        return smtp;
    }

    /**
     * Returns an empty array for a blank or null roster name, or when anything in the lookup
     * throws. Otherwise it keeps users whose schedule is active now, takes each one's EMAIL
     * contact entries and parses them. A value that InternetAddress rejects becomes null and is
     * dropped, so a user with one good and one malformed address contributes one recipient.
     */
    private Address[] getUserEmails(String rosterName) {
        if (StringUtils.isNotBlank(rosterName)) {
            try {
                // Read once so every user's schedule is checked against the same instant.
                long now = System.currentTimeMillis();
                RosterManager rosterManager = ((AlarmNotificationGatewayHook) context.getModule("com.garvozo.alarm-notification"))
                        .getRosterManager();
                return rosterManager.getRoster(rosterName).stream()
                        .filter(u -> context.getScheduleManager()
                                .checkSchedule(u.getOrDefault(User.Schedule), now))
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
                        ).toArray(Address[]::new);
            } catch (Exception e) {
                log.error("Error retrieving user emails: ", e);
            }
        }
        return new Address[0];
    }

    private class EmailOnActiveListener implements AlarmListener {
        @Override
        public void onActive(AlarmEvent evt) {

            // check priority range
            int min = settingsRecord.getMinPriority().getIntValue();
            int max = settingsRecord.getMaxPriority().getIntValue();
            int priority = evt.getPriority().getIntValue();
            // Min and max are ordered before comparing, so a swapped configuration still works:
            // min 3 and max 1 accept priorities 1, 2 and 3.
            if (priority >= Math.min(min, max) && priority <= Math.max(min, max)) {
                // If the event matches priority criteria, forward for possible throttling/notification.
                aggregator.processItem(evt);
            }
        }
        @Override
        public void onClear(AlarmEvent evt) {
            // ignore
        }
        @Override
        public void onAcknowledge(AlarmEvent evt) {
            // ignore
        }
    }

    /**
     * Built by the aggregator callback for one batch; its constructor also creates a fresh
     * evaluator and overwrites the shared session.
     */
    private class EmailTask implements Runnable {
        private final ExpressionEvaluator evaluator;
        List<AlarmEvent> events;

        EmailTask(List<AlarmEvent> events) {
            this.events = events;
            StringParser sp = new StringParser();
            sp.setAllowsReferenceEscape(true);
            evaluator = new ExpressionEvaluator(context, sp);
            // Recreating the session here picks up SMTP setting changes for every batch; it may
            // become null, which run then reports as a connection that cannot be validated.
            session = createSession();
        }

        @Override
        public void run() {
            // A null session skips everything, and because of short-circuit evaluation
            // validateSession runs only when status is not already RUNNING.
            if (session != null && (status == ProfileStatus.RUNNING || validateSession())) {
                try {
                    String rosterName;
                    // getRosterName resolves the roster reference with a record lookup, done while
                    // a persistence session on the settings dataset is open.
                    try (PersistenceSession s = context.getPersistenceInterface().getSession(settingsRecord.getDataSet())) {
                        rosterName = settingsRecord.getRosterName();
                    }
                    Address[] emails = getUserEmails(rosterName);
                    // An empty roster, no users on an active schedule or no parseable addresses
                    // all end here with only a debug log.
                    if (emails.length > 0) {
                        MimeMessage message = new MimeMessage(session);
                        message.setFrom(session.getProperty("mail.smtp.user"));
                        message.setRecipients(Message.RecipientType.TO, emails);
                        message.setSubject(getSubject(events), "UTF-8");
                        message.setSentDate(new Date());

                        String content = getMessage(events);
                        // The MIME type is chosen from the evaluated text, so an expression that
                        // produces "<html>..." is sent as HTML.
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
         * Needs a non-empty list, since it reads the first event. That event's custom subject is
         * used only for a batch of one; a larger batch, or a blank custom subject, falls back to
         * the bundle default, and the result is evaluated against the whole list.
         */
        private String getSubject(List<AlarmEvent> events) {
            String subject = (String) events.get(0).get(EmailProperties.CUSTOM_SUBJECT);
            boolean throttled = events.size() > 1;
            if (throttled || StringUtils.isBlank(subject)) {
                subject = BundleUtil.i18n("EmailNotification.properties.Subject.DefaultValue");
            }
            return evaluate(subject, events);
        }

        /**
         * A batch of several always gets the throttled default message, even when the first event
         * carries a custom one; a single event with a blank custom message gets the plain default.
         */
        private String getMessage(List<AlarmEvent> events) {
            String message = (String) events.get(0).get(EmailProperties.CUSTOM_MESSAGE);
            boolean throttled = events.size() > 1;
            if (throttled || StringUtils.isBlank(message)) {
                message = BundleUtil.i18n(throttled ?
                        "EmailNotification.properties.ThrottledMessage.DefaultValue" :
                        "EmailNotification.properties.Message.DefaultValue");
            }
            return evaluate(message, events);
        }

        /**
         * The check ignores case but must match at the very start, so "<HTML>" counts as HTML
         * while " <html>" with a leading space is sent as plain text.
         */
        private String getMimeType(String content) {
            if (StringUtils.startsWithIgnoreCase(content, "<html>")) {
                return "text/html; charset=utf-8";
            }
            return "text/plain; charset=utf-8";
        }

        /**
         * On any evaluation error the raw expression text is logged and returned, so the email
         * still goes out with the unevaluated template.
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

}
