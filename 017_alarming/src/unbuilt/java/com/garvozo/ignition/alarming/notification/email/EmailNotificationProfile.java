/*
 * Sends alarm notifications as email through JavaMail SMTP sessions, and can add acknowledgment
 * routes: a web link served by the gateway, a code line that is read back from a POP3 inbox, or
 * both. The constructor builds the SMTP session from either a shared SMTP profile or this
 * profile's own settings. When POP3 two-way is enabled, it also registers a periodic inbox poll,
 * and it always creates a one-thread executor. sendNotification queues an EmailTask on that
 * executor. The task rebuilds the session when an SMTP profile is used and revalidates the
 * connection whenever the shared status is not RUNNING. It then evaluates the subject and body
 * expressions, resolves the user's addresses and sends the message. After a send failure it
 * schedules a new task with one fewer remaining attempt, and each outcome writes one audit record
 * per alarm event.
 */
package com.garvozo.ignition.alarming.notification.email;

import com.garvozo.ignition.alarming.common.notification.NotificationProfileProperty;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfile;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileRecord;
import com.garvozo.ignition.alarming.notification.NotificationContext;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertySetBuilder;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.expressions.parsing.StringParser;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.smtp.SmtpSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import javax.annotation.Nullable;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Level;
import org.slf4j.MDC;

import fenmevik.dataset.SQuery;

public class EmailNotificationProfile implements AlarmNotificationProfile {

    /**
     * With zero core threads, a maximum of one and an unbounded queue, the pool never runs more
     * than one worker, so queued notifications are sent one at a time in submission order; the
     * idle worker exits after KEEP_ALIVE_TIME (10000 ms).
     */
    private static final int CORE_POOL_SIZE = 0;
    private static final int MAX_POOL_SIZE = 1;
    private static final long KEEP_ALIVE_TIME = 10000L;

    /**
     * The same task name is passed to register in the constructor and to unRegister in onShutdown,
     * so both must keep using this constant.
     */
    private static final String POP3_POLL_TASK_NAME = "pop3-poll";

    private final LoggerEx log;

    /**
     * Replaced by createSmtpSession at the start of every task run when an SMTP profile is used;
     * MimeMessage construction and validateSession read whatever session is current.
     */
    private Session emailSession;

    /**
     * Set only when POP3 two-way is enabled at construction; otherwise it stays null, and
     * buildAndMaybeSendMessage only touches it under the same setting.
     */
    private Pop3AckManager pop3AckManager;
    private Session pop3Session;
    /**
     * Compared with the UUID parsed from POP3 replies so that codes meant for another system are
     * ignored.
     */
    private UUID systemId;

    private final ThreadPoolExecutor executor;
    private final GatewayContext context;

    private final AlarmNotificationProfileRecord profileRecord;
    private final EmailNotificationSettingsRecord settingsRecord;

    private String auditProfile;
    private String profileName;
    private boolean isUseSmtpProfile;

    /**
     * Volatile because executor threads write it while getStatus may read it from other threads;
     * it starts as UNKNOWN, so a task run before onStartup validates the connection first.
     */
    private volatile ProfileStatus status = ProfileStatus.UNKNOWN;
    /**
     * Read by the executor thread when the queued task runs, not when it is submitted, and reset
     * to null after each task.
     */
    private Map<String, String> contextMap;

    public EmailNotificationProfile(GatewayContext context,
                                    AlarmNotificationProfileRecord profileRecord,
                                    EmailNotificationSettingsRecord settingsRecord) {
        this.context = context;
        this.profileRecord = profileRecord;
        profileName = profileRecord.getName();
        this.settingsRecord = settingsRecord;
        log = LoggerEx.newBuilder()
            .mdcContext("alarm-notification-profile", profileName)
            .build("alarm.Notification.EmailNotificationProfile");

        // The hostname and port fields are read once here, so the identification object keeps the
        // values the settings held at construction.
        log.setIdentObject(new Object() {
            final String hostname = EmailNotificationProfile.this.settingsRecord.getHostname();
            final int port = EmailNotificationProfile.this.settingsRecord.getPort();
        });

        // Also sets isUseSmtpProfile as a side effect, which EmailTask.run reads to decide whether
        // to rebuild the session.
        emailSession = createSmtpSession();

        if (settingsRecord.isPop3TwoWayEnabled()) {
            pop3Session = createPop3Session();
            pop3AckManager = new Pop3AckManager(context, profileName);

            // Polls the inbox at the configured POP3 polling interval, narrowed to int, until
            // onShutdown unregisters the task under the same names.
            context.getExecutionManager().register(
                profileName,
                POP3_POLL_TASK_NAME,
                this::pollPop3Server,
                (int) settingsRecord.getPop3PollingInterval());

        }

        executor = new ThreadPoolExecutor(
            CORE_POOL_SIZE,
            MAX_POOL_SIZE,
            KEEP_ALIVE_TIME,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(),
            TPC.newThreadFactory(String.format("alarm-notification-email-profile[%s]", profileName), "Alarms"));

        // A persistence session is opened on the settings record's data set around reading the
        // audit profile name; if that fails, auditProfile stays null and audit() skips every
        // record. Errors while closing are ignored.
        PersistenceSession sess = null;
        try {
            sess = context.getPersistenceInterface().getSession(settingsRecord.getDataSet());
            auditProfile = settingsRecord.getAuditProfileName();
        } catch (Exception e) {
            log.error("Error retrieving audit profile name.", e);
        } finally {
            if (sess != null) {
                try {
                    sess.close();
                } catch (Exception ignore) {
                }
            }
        }

        // May be null; in that case sysId.equals(systemId) is always false in pollPop3Server, so
        // only replies whose system id could not be parsed are accepted.
        systemId = getSystemId();
    }

    @Override
    public String getName() {
        return profileRecord.getName();
    }

    /**
     * Authentication is used when either the username or the password is non-blank, and
     * EmailAuthenticator supplies exactly those values; both timeouts are 10000 ms.
     */
    private Session createPop3Session() {
        String username = settingsRecord.getPop3Username();
        String password = settingsRecord.getPop3Password();
        boolean authRequired = StringUtils.isNotBlank(username) || StringUtils.isNotBlank(password);

        Properties properties = new Properties();

        properties.put("mail.pop3.user", username);
        properties.put("mail.pop3.host", settingsRecord.getPop3Hostname());
        properties.put("mail.pop3.port", settingsRecord.getPop3Port());
        properties.put("mail.pop3.ssl.enable", settingsRecord.isPop3SslEnabled());
        properties.put("mail.pop3.connectiontimeout", 10000);
        properties.put("mail.pop3.timeout", 10000);

        return authRequired ?
            Session.getInstance(properties, new EmailAuthenticator(username, password)) :
            Session.getInstance(properties);
    }

    /**
     * Synchronized so that overlapping poll runs cannot read and delete from the inbox at the same
     * time; the session is recreated lazily if it is null.
     */
    private synchronized void pollPop3Server() {
        if (pop3Session == null) {
            pop3Session = createPop3Session();
        }

        try {
            Store store = pop3Session.getStore("pop3");

            try {
                store.connect(
                    settingsRecord.getPop3Username(),
                    settingsRecord.getPop3Password());

                Folder inbox = store.getFolder("INBOX");

                boolean deleteMessages = settingsRecord.isPop3DeletingMessages();
                // Read-write access is requested only when replies will be deleted; in read-only
                // mode, setting the DELETED flag is never attempted.
                inbox.open(deleteMessages ? Folder.READ_WRITE : Folder.READ_ONLY);

                // For each message, the first sender address and the code found in the body are
                // handed to pop3AckManager. A message is marked for deletion only when that
                // manager reports the code as acknowledged, so unmatched mail stays in the inbox.
                for (Message message : inbox.getMessages()) {
                    Address[] from = message.getFrom();
                    String content = contentToString(message);

                    Pair<UUID, String> ackPair = parseSystemAndAckId(content);

                    if (ackPair != null) {
                        UUID sysId = ackPair.getLeft();

                        if (sysId == null || sysId.equals(systemId)) {
                            // A message with no From header passes an empty string as the sender,
                            // e.g. from == null gives "".
                            String email = from == null ? "" : Arrays.stream(from)
                                .findFirst()
                                .map(this::getEmail)
                                .orElse("");

                            boolean acked = pop3AckManager.acknowledgeCode(email, ackPair.getRight());

                            if (deleteMessages && acked) {
                                message.setFlag(Flags.Flag.DELETED, true);
                            }
                        }
                    }
                }

                if (deleteMessages) {
                    // Closing with expunge true removes the messages flagged DELETED during the
                    // loop above.
                    inbox.close(true);
                }
            } finally {
                store.close();
            }
        } catch (NoSuchProviderException e) {
            log.errorf("Error getting POP3 store: %s", e.getMessage(), e);
        } catch (MessagingException | IOException e) {
            log.debugf("Error fetching messages from inbox: %s", e.getMessage(), e);
        }
    }

    /**
     * Top-level text/plain is returned as is and multipart content is flattened; any other
     * top-level type, such as text/html, yields an empty string, so no code is found.
     */
    private String contentToString(Message message) throws MessagingException, IOException {
        String result = "";
        if (message.isMimeType("text/plain")) {
            result = message.getContent().toString();
        } else if (message.isMimeType("multipart/*")) {
            MimeMultipart mimeMultipart = (MimeMultipart) message.getContent();
            result = getTextFromMimeMultipart(mimeMultipart);
        }
        return result;
    }

    /**
     * Walks the parts in order, recursing into nested multiparts; the first text/plain or
     * text/html part at a level is appended after a newline and ends that level's loop. For
     * example, mixed[alternative[plain, html], plain attachment] gives "\n" plus the first plain
     * text from the nested part, then the outer loop goes on and appends "\n" plus the attachment
     * text.
     */
    private String getTextFromMimeMultipart(MimeMultipart mimeMultipart) throws MessagingException, IOException {
        StringBuilder result = new StringBuilder();
        int count = mimeMultipart.getCount();
        for (int i = 0; i < count; i++) {
            BodyPart bodyPart = mimeMultipart.getBodyPart(i);

            if (bodyPart.isMimeType("text/plain") || bodyPart.isMimeType("text/html")) {
                result.append("\n");
                result.append(bodyPart.getContent());
                break;
            } else if (bodyPart.getContent() instanceof MimeMultipart) {
                MimeMultipart content = (MimeMultipart) bodyPart.getContent();
                result.append(getTextFromMimeMultipart(content));
            }
        }
        return result.toString();
    }

    /**
     * Only the first match of Pop3AckManager.EMAIL_BODY_PATTERN is used, and only when it has
     * exactly two groups. Group 1 that is not a valid UUID becomes a null system id, while the
     * code in group 2 is still kept; no match returns null.
     */
    private Pair<UUID, String> parseSystemAndAckId(String content) {
        Pair<UUID, String> ackPair = null;
        Matcher match = Pop3AckManager.EMAIL_BODY_PATTERN.matcher(content);
        if (match.find() && match.groupCount() == 2) {
            UUID sysId = null;
            try {
                sysId = UUID.fromString(match.group(1));
            } catch (Exception ignore) {
            }

            ackPair = Pair.of(sysId, match.group(2));
        }

        return ackPair;
    }

    /**
     * For an InternetAddress, only the bare address is returned, without the personal name; other
     * address types fall back to toString.
     */
    private String getEmail(Address address) {
        if (address instanceof InternetAddress) {
            return ((InternetAddress) address).getAddress();
        }

        return address.toString();
    }

    /**
     * Starts from defaults, then takes every value either from the SMTP profile named by id or
     * from this profile's settings. When the SMTP profile is selected but missing, the defaults
     * remain: host "", port 25, timeout 10000 and auth required with a blank username and
     * password, which logs three warnings. With an SMTP profile, authentication is required only
     * when its username is non-blank, and only that path sets sslProtocols. The timeout is also
     * used as the SSL timeout.
     */
    private Session createSmtpSession() {
        // Default values
        String hostName = "";
        int port = 25;
        int timeout = 10000;
        boolean useSsl = false;
        boolean useStartTls = false;
        String sslProtocols = "";
        String userName = "";
        String password = "";
        boolean isDebug = false;
        boolean authRequired = true;

        // Setting up SMTP settings
        isUseSmtpProfile = settingsRecord.isUseSmtpProfile();
        if (isUseSmtpProfile) {
            log.trace("Creating email session with SMTP profile.");
            SmtpSettings rec = getSmtpSettings();
            if (rec == null) {
                log.warnf("Email notification profile '%s' is set to use a system SMTP profile, " +
                        "but the profile is not defined or does not exist.", profileName);
            } else {
                hostName = StringUtils.defaultString(rec.getHostname());
                port = rec.getPort();
                timeout = (int) rec.getSmtpTimeout();
                useSsl = rec.isUseSSLport();
                useStartTls = rec.isStartTlsEnabled();
                sslProtocols = rec.getSslProtocols();
                userName = rec.getUsername();
                password = rec.getPassword();

                if (StringUtils.isBlank(userName)) {
                    authRequired = false;
                }

                isDebug = rec.isDebugModeEnabled();
            }
        } else {
            log.trace("Creating email session using alarm profile settings.");
            hostName = StringUtils.defaultString(settingsRecord.getHostname());
            port = settingsRecord.getPort();
            timeout = (int) settingsRecord.getSmtpTimeout();
            useSsl = settingsRecord.isSslEnabled();
            useStartTls = settingsRecord.isStartTlsEnabled();
            userName = settingsRecord.getUsername();
            password = settingsRecord.getPasswordE();
            authRequired = settingsRecord.isAuthenticationRequired();
            isDebug = settingsRecord.isDebugModeEnabled();
        }

        // Debug output
        log.debugf("Email settings: hostname = %s, port = %s, timeout = %d, useSsl = %s, " +
                "useStartTls = %s, userName = %s, password exists = %s, authRequired = %s",
            hostName, port, timeout, useSsl, useStartTls, userName, StringUtils.isNotBlank(password), authRequired);

        // Setting/Log warnings for potentially invalid information
        if (StringUtils.isBlank(hostName)) {
            // Each warning is rate-limited to once per minute because this method runs again on
            // every task when an SMTP profile is in use.
            LogUtil.logOncePerMinute(log, Level.WARN,
                "In email notification profile " + getName() + " hostname is blank.");
        }

        if (authRequired) {
            if (StringUtils.isBlank(userName)) {
                LogUtil.logOncePerMinute(log, Level.WARN,
                    "In email notification profile " + getName() + " user name is blank.");
            }

            if (StringUtils.isBlank(password)) {
                LogUtil.logOncePerMinute(log, Level.WARN,
                    "In email notification profile " + getName() + " password is blank.");
            }
        }

        if (timeout <= 0) {
            LogUtil.logOncePerMinute(log, Level.WARN,
                "In email notification profile " + getName() + " timeout is invalid.");
        }

        if (port <= 0) {
            LogUtil.logOncePerMinute(log, Level.WARN,
                "In email notification profile " + getName() + " port is invalid.");
        }

        return EmailSession.newBuilder()
            .hostname(hostName)
            .port(port)
            .timeout(timeout)
            .useSsl(useSsl)
            .sslTimeout(timeout)
            .useStartTls(useStartTls)
            .sslProtocols(sslProtocols)
            .authRequired(authRequired)
            .username(userName)
            .password(password)
            .debug(isDebug)
            .build();
    }

    /**
     * Looks up the SMTP settings row whose id equals the configured profile id; any exception is
     * logged and null is returned, and callers treat null as a missing profile.
     */
    private SmtpSettings getSmtpSettings() {
        SmtpSettings rec = null;
        try (PersistenceSession sess = context.getPersistenceInterface().getSession()) {
            Long profileId = settingsRecord.getSmtpProfileId();
            rec = (SmtpSettings) sess.queryOne(
                new SQuery(SmtpSettings.META).eq(SmtpSettings.Id, profileId));
        } catch (Exception e) {
            log.error("Error retrieving SMTP profile name.", e);
        }

        return rec;
    }

    /**
     * Opens and immediately closes an SMTP transport to check that the server is reachable with
     * the configured credentials. Any exception is logged and yields false, which run() turns into
     * ERRORED.
     */
    private boolean validateSession() {
        try {
            Transport transport = emailSession.getTransport("smtp");
            if (settingsRecord.isAuthenticationRequired()) {
                if (isUseSmtpProfile) {
                    SmtpSettings rec = getSmtpSettings();
                    if (rec != null) {
                        transport.connect(rec.getUsername(), rec.getPassword());
                    }
                } else {
                    transport.connect(settingsRecord.getUsername(), settingsRecord.getPasswordE());
                }
            } else {
                transport.connect();
            }

            transport.close();

            return true;
        } catch (Exception e) {
            log.errorf("Error establishing connection to mail server.", e);
        }

        return false;
    }

    @Override
    public ProfileStatus getStatus() {
        return status;
    }

    @Override
    public void onStartup() {
        // Marks the profile RUNNING without contacting the server, so the first task skips
        // validation unless a previous send has set ERRORED.
        status = ProfileStatus.RUNNING;
    }

    @Override
    public void onShutdown() {
        // Only the POP3 poll is unregistered here, using the same profile and task names as the
        // constructor.
        if (settingsRecord.isPop3TwoWayEnabled()) {
            context.getExecutionManager().unRegister(profileName, POP3_POLL_TASK_NAME);
        }
    }

    @Override
    public void setContextMap(Map<String, String> contextMap) {
        this.contextMap = contextMap;
    }

    /**
     * The lambda reads contextMap when it runs on the executor thread and applies it to the MDC,
     * or clears the MDC when it is null. Exceptions escaping EmailTask are reported as a failed
     * notification with the exception message, and the finally block resets the shared map so it
     * applies to one task only.
     */
    @Override
    public void sendNotification(final NotificationContext notificationContext) {
        executor.execute(() -> {
            if (contextMap != null) {
                MDC.setContextMap(contextMap);
            } else {
                MDC.clear();
            }
            try {
                // Negative retry counts are clamped, e.g. -3 becomes 0, which means one attempt
                // and no retries.
                int retryCount = Math.max(0, notificationContext.getNonNull(EmailProperties.RETRY_COUNT, 0));
                EmailTask emailTask = new EmailTask(notificationContext, retryCount);
                emailTask.setContextMap(contextMap);
                emailTask.run();
            } catch (Exception e) {
                log.error("Uncaught error running EmailTask.", e);
                notificationContext.notificationFailed(LocalizedString.createRaw(e.getMessage()));
            } finally {
                if (contextMap != null) {
                    contextMap = null;
                    MDC.clear();
                }
            }
        });
    }

    /**
     * Lists the notification properties this profile reads from the context; CUSTOM_SUBJECT and
     * CUSTOM_MESSAGE are read from the alarm event in run() instead.
     */
    @Override
    public Collection<NotificationProfileProperty<?>> getProperties() {
        List<NotificationProfileProperty<?>> properties = new ArrayList<>();
        properties.add(EmailProperties.FROM_ADDRESS);
        properties.add(EmailProperties.SUBJECT);
        properties.add(EmailProperties.MESSAGE);
        properties.add(EmailProperties.THROTTLED_MESSAGE);
        properties.add(EmailProperties.RECIPIENT_TYPE);
        properties.add(EmailProperties.SEND_ACK);
        properties.add(EmailProperties.TEST_MODE);
        properties.add(EmailProperties.RETRY_COUNT);
        properties.add(EmailProperties.RETRY_DELAY);
        return properties;
    }

    @Override
    public Collection<ContactType> getSupportedContactTypes() {
        // getAddresses filters the user's contact info down to this type.
        return List.of(ContactType.EMAIL);
    }

    /**
     * Reads the SystemUID system property and parses it as a UUID; a missing value returns null,
     * and a parse error is logged and also returns null.
     */
    private UUID getSystemId() {
        UUID sysId = null;
        try {
            String id = context.getSystemProperties().getString(SystemPropertiesRecord.SystemUID);
            if (id != null) {
                sysId = UUID.fromString(id);
            }
        } catch (Exception e) {
            log.error("Error retrieving system id.", e);
        }

        return sysId;
    }

    /**
     * Maps the RECIPIENT_TYPE property value to JavaMail recipient types; valueOf needs the exact
     * uppercase name.
     */
    private enum RecipientType {
        TO(Message.RecipientType.TO),
        CC(Message.RecipientType.CC),
        BCC(Message.RecipientType.BCC);

        private final Message.RecipientType type;

        RecipientType(Message.RecipientType internalType) {
            this.type = internalType;
        }
    }

    /**
     * Performs one delivery attempt for one NotificationContext; remainingAttempts counts the
     * retries still allowed, and a retry is a new EmailTask rather than a rerun of this one.
     */
    private class EmailTask implements Runnable {

        private final ExpressionEvaluator evaluator;
        private final List<AlarmEvent> alarmEvents;
        private final NotificationContext notificationContext;
        private final int remainingAttempts;
        private Map<String, String> contextMap = null;

        public EmailTask(NotificationContext notificationContext, int remainingAttempts) {
            this.notificationContext = notificationContext;
            this.alarmEvents = notificationContext.getAlarmEvents();
            this.remainingAttempts = remainingAttempts;

            StringParser sp = new StringParser();
            sp.setAllowsReferenceEscape(true);

            // Each task gets its own parser, with reference escapes allowed, and its own
            // evaluator, so no parsing state is shared between tasks.
            this.evaluator = new ExpressionEvaluator(context, sp);
        }

        /**
         * Used for retries so that a task run later by the execution manager restores the same
         * diagnostic context.
         */
        public EmailTask(NotificationContext notificationContext, int remainingAttempts, Map<String, String> contextMap) {
            this(notificationContext, remainingAttempts);
            this.contextMap = contextMap;
        }

        /**
         * Also applies the map to the MDC of the calling thread right away, before run() applies
         * it again.
         */
        public void setContextMap(@Nullable Map<String, String> contextMap) {
            this.contextMap = contextMap;
            if (contextMap != null) {
                MDC.setContextMap(contextMap);
            }
        }

        @Override
        public void run() {
            if (contextMap != null) {
                MDC.setContextMap(contextMap);
            }

            // The session is rebuilt on every run so that edits to the shared SMTP profile take
            // effect without recreating this notification profile.
            if (isUseSmtpProfile) {
                log.trace("Using SMTP profile, rechecking profile info.");
                emailSession = createSmtpSession();
            }

            // For example, after a failed send has set ERRORED, the next task validates first: on
            // success the status returns to RUNNING and sending continues, otherwise the
            // notification fails without any attempt to send.
            if (status != ProfileStatus.RUNNING) {
                status = validateSession() ? ProfileStatus.RUNNING : ProfileStatus.ERRORED;
                if (status != ProfileStatus.RUNNING) {
                    String message = "The email message will not be sent, the connection cannot be validated.";
                    log.debug(message);
                    notificationContext.notificationFailed(LocalizedString.createRaw(message));
                    return;
                }
            }

            // Invoked when a recipient acknowledges through the web link; it records the
            // acknowledging user's path and any non-blank notes, then acknowledges the listed
            // event ids through the alarm manager.
            final EmailAckManager.EmailResponseCallback callback = (ackUser, notes, acknowledgedIds) -> {
                PropertySet associatedData =
                    new PropertySetBuilder()
                        .set(CommonAlarmProperties.AckUser, ackUser.getPath())
                        .build();

                if (StringUtils.isNotBlank(notes)) {
                    associatedData.set(CommonAlarmProperties.AckNotes, notes);
                }

                EventData ackData = new EventData(associatedData);
                context.getAlarmManager().acknowledge(acknowledgedIds, ackData);
            };

            boolean testMode = false;
            boolean messageSent = false;
            User user = null;
            try {
                // The first event supplies the custom subject and message. More than one event
                // means a throttled batch, so the per-event custom text is ignored and the
                // profile-level SUBJECT and THROTTLED_MESSAGE are used; for example, three events
                // select THROTTLED_MESSAGE.
                AlarmEvent event = notificationContext.getAlarmEvents().get(0);
                boolean isThrottled = notificationContext.getAlarmEvents().size() > 1;

                String subject;
                String customSubject = event.get(EmailProperties.CUSTOM_SUBJECT);
                if (isThrottled || StringUtils.isBlank(customSubject)) {
                    subject = evaluate(notificationContext.getOrDefault(EmailProperties.SUBJECT));
                } else {
                    subject = evaluate(customSubject);
                }

                String body;
                String customMessage = event.get(EmailProperties.CUSTOM_MESSAGE);
                if (isThrottled || StringUtils.isBlank(customMessage)) {
                    String message = (isThrottled
                        ? notificationContext.getOrDefault(EmailProperties.THROTTLED_MESSAGE)
                        : notificationContext.getOrDefault(EmailProperties.MESSAGE));
                    body = evaluate(message);
                } else {
                    body = evaluate(customMessage);
                }

                user = notificationContext.getUser();
                Address[] addresses = getAddresses(user);

                RecipientType recipientType;

                // An unrecognised value such as "to" or "Reply" throws IllegalArgumentException
                // and falls back to TO.
                try {
                    String type = notificationContext.getNonNull(EmailProperties.RECIPIENT_TYPE, "TO");
                    recipientType = RecipientType.valueOf(type);
                } catch (IllegalArgumentException ignored) {
                    recipientType = RecipientType.TO;
                }

                // Defaults to true when unset, so unless test mode is turned off the email is only
                // logged and the notification is reported done.
                testMode = notificationContext.getNonNull(EmailProperties.TEST_MODE, true);

                if (testMode) {
                    log.infof(
                        "THIS PROFILE IS RUNNING IN TEST MODE. The following email WOULD have been sent:\n%s: %s\nSubject: %s\nMessage: %s",
                        (Object) recipientType.type, Arrays.toString(addresses), subject, body);
                    notificationContext.notificationDone();
                    // This return leaves before both the audit and the context-map cleanup at the
                    // end of run().
                    return; // we're done.
                }

                messageSent = buildAndMaybeSendMessage(callback, user, subject, body, addresses, recipientType);
                status = ProfileStatus.RUNNING;
            } catch (Exception ex) {
                status = ProfileStatus.ERRORED;
                log.error("Error sending email notification.", ex);
                notificationContext.notificationFailed(LocalizedString.createRaw(ex.getMessage()));
            }

            // Audited once per run outside test mode; an attempt that fails and schedules a retry
            // is audited as a failure, and the retry audits again.
            if (!testMode) {
                audit(messageSent, "email sent", user);
            }

            if (contextMap != null) {
                contextMap = null;
                MDC.clear();
            }
        }

        /**
         * The from address is required, and the InternetAddress constructor rejects malformed
         * values; both problems propagate to run(). Once construction of the MIME message begins,
         * any failure is logged here, reported as "Error building message." and returned as false.
         */
        private boolean buildAndMaybeSendMessage(EmailAckManager.EmailResponseCallback callback, User user, String subject, String body,
                                                 Address[] addresses, RecipientType recipientType) throws Exception {

            boolean messageSent = false;

            String from = notificationContext.getOrDefault(EmailProperties.FROM_ADDRESS);
            if (StringUtils.isBlank(from)) {
                throw new Exception("No 'from' address has been specified for the message.");
            }

            InternetAddress fromAddress = new InternetAddress(from);

            // Defaults to true, so the web acknowledgment link is added whenever web two-way is
            // enabled, unless the property is set to false.
            Boolean sendAck = notificationContext.getNonNull(EmailProperties.SEND_ACK, true);

            try {
                MimeMessage message = new MimeMessage(emailSession);
                message.setFrom(fromAddress);
                message.setRecipients(recipientType.type, addresses);
                message.setSubject(subject, "UTF-8");
                message.setSentDate(new Date());

                StringBuilder messageContent = new StringBuilder();
                messageContent.append(body);

                // The POP3 block registers the events under a code and appends it after two
                // platform line separators in the form that parseSystemAndAckId later matches,
                // followed by the optional custom POP3 text.
                if (settingsRecord.isPop3TwoWayEnabled()) {
                    String alarmCode = pop3AckManager.registerEvents(user, alarmEvents);

                    messageContent.append(System.getProperty("line.separator"));
                    messageContent.append(System.getProperty("line.separator"));
                    messageContent.append(Pop3AckManager.messageWith(systemId, alarmCode));

                    if (StringUtils.isNotBlank(settingsRecord.getPop3CustomMessage())) {
                        messageContent.append(System.getProperty("line.separator"));
                        messageContent.append(settingsRecord.getPop3CustomMessage());
                    }
                }

                if (settingsRecord.isTwoWayEnabled() && sendAck) {
                    String callbackId = EmailAckManager.get().registerEvents(user, alarmEvents, callback);

                    messageContent.append(System.getProperty("line.separator"));
                    messageContent.append(System.getProperty("line.separator"));
                    String http = settingsRecord.isHttpsLinkEnabled() ? "https" : "http";
                    messageContent.append(String.format(
                        "%s://%s/web/ack/%s", http,
                        settingsRecord.getGatewayAddress(), callbackId));
                }

                String mimeType;
                // Only the evaluated body is checked, case-insensitively, for a leading "<html>";
                // for example "<HTML><b>x</b>" selects HTML, while " <html>" with a leading space
                // selects plain text. The appended acknowledgment text is sent in the same format.
                if (body != null && body.toLowerCase().startsWith("<html>")) {
                    log.tracef("Setting mimeType to HTML");
                    mimeType = "text/html; charset=utf-8";
                } else {
                    log.tracef("Setting mimeType to plain text");
                    mimeType = "text/plain; charset=utf-8";
                }
                message.setContent(messageContent.toString(), mimeType);
                messageSent = sendMessage(user, subject, body, message);
            } catch (Exception e) {
                log.error("Error building message.", e);
                notificationContext.notificationFailed(LocalizedString.createRaw("Error building message."));
            }

            return messageSent;
        }

        /**
         * Transport.send uses the session the message was built with. Success reports the
         * notification done; only a MessagingException leads to a retry or to failure.
         */
        private boolean sendMessage(User user, String subject, String body, MimeMessage message) {
            boolean messageSent = false;
            try {
                Transport.send(message);
                log.debugf("Sending email to user '%s'.\nSubject: %s\nMessage: %s", notificationContext.getUser(),
                    subject, body);
                messageSent = true;
                notificationContext.notificationDone();
            } catch (MessagingException e) {
                log.error(String.format("Error sending message to user '%s'. Remaining retries=%d", user.getPath(),
                    remainingAttempts), e);
                // For example, RETRY_COUNT 2 with RETRY_DELAY 30 gives attempts at 0 s, 30 s and
                // 60 s after each preceding failure, and the third failure reports the
                // notification failed; retries run on the execution manager, not on this profile's
                // executor.
                if (remainingAttempts > 0) {
                    int delay = Math.max(0, notificationContext.getNonNull(EmailProperties.RETRY_DELAY, 0));
                    log.debugf("Notification attempt failed, trying again in %d seconds.", delay);
                    context.getExecutionManager().executeOnce(
                        new EmailTask(notificationContext, remainingAttempts - 1, contextMap),
                        TimeUnit.SECONDS.toMillis(delay));
                } else {
                    notificationContext.notificationFailed(LocalizedString.createRaw("Error sending message."));
                }
            }
            return messageSent;
        }

        /**
         * Skipped when no audit profile name is set, and also skipped when the named profile is
         * not found. One record is written per alarm event, with the target being the event source
         * extended by "evt" and the event id. A success records SUCCESS with the good-quality
         * code, and a failure records FAILURE with 0. Errors are logged and never fail the
         * notification.
         */
        private void audit(boolean success, String eventDesc, User user) {
            if (StringUtils.isBlank(auditProfile)) {
                return;
            }

            try {
                AuditProfile p = context.getAuditManager().getProfile(auditProfile);
                if (p != null) {
                    AuditContext auditContext = context.getAuditManager().getAuditContext().orElseGet(AuditContext.UNKNOWN);

                    String qualifiedPath = auditContext.getPath()
                        .extend("notificationProfile", profileName)
                        .toString();

                    for (AlarmEvent event : alarmEvents) {
                        p.audit(auditContext.toRecordBuilder()
                            .setAction(eventDesc)
                            .setActionTarget(event.getSource().extend("evt", event.getId().toString()).toString())
                            .setActionValue(success ? "SUCCESS" : "FAILURE")
                            .setActor(user.getPath().toString())
                            .setOriginatingSystem(qualifiedPath)
                            .setStatusCode(success ? DataQuality.GOOD_DATA.getIntValue() : 0)
                            .build());
                    }
                }
            } catch (Exception e) {
                log.error("Error auditing email event.", e);
            }
        }

        /**
         * Keeps only EMAIL contacts and drops values that InternetAddress rejects, logging a
         * warning for each; for example, two contacts with one malformed address yield one
         * address. An empty result throws, which run() reports as a failure.
         */
        private Address[] getAddresses(User user) throws Exception {
            Address[] addresses = user.getContactInfo().stream()
                .filter(contactInfo -> ContactType.EMAIL.getContactType().equals(contactInfo.getContactType()))
                .map((ContactInfo contactInfo) -> {
                    try {
                        return new InternetAddress(contactInfo.getValue());
                    } catch (AddressException e) {
                        log.warn("Invalid email address: " + contactInfo.getValue());
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .toArray(Address[]::new);

            if (addresses.length == 0) {
                throw new Exception(String.format("User '%s' has no valid email addresses assigned.", user));
            }

            return addresses;
        }

        /**
         * Evaluates against every event in the notification; on an evaluation error the raw
         * expression text is returned, so the email still goes out with the unevaluated text.
         */
        private String evaluate(String expressionString) {
            try {
                return evaluator.evaluate(expressionString, alarmEvents);
            } catch (Exception e) {
                log.error(String.format("Error parsing expression \"%s\".", expressionString), e);
                return expressionString;
            }
        }
    }

    /**
     * Returns the same fixed credentials whenever the JavaMail session asks for authentication;
     * createPop3Session uses the two-argument constructor.
     */
    private static class EmailAuthenticator extends Authenticator {

        private final String username;
        private final String password;

        public EmailAuthenticator(EmailNotificationSettingsRecord settings) {
            username = settings.getUsername();
            password = settings.getPasswordE();
        }

        public EmailAuthenticator(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(username, password);
        }
    }

    /**
     * Pairs a profile name with a username; both fields are fixed at construction.
     */
    private class ProfileUser {

        private final String profileName;
        private final String username;

        private ProfileUser(String profileName, String username) {

            this.profileName = profileName;
            this.username = username;
        }
    }
}
