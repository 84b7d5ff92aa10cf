/*
 * Sends alarm notifications by email on a single worker thread and can read POP3 replies to
 * acknowledge alarms. Each sendNotification call queues an EmailTask. The task evaluates the
 * subject and body expressions against the notification's alarm events and resolves the user's
 * email addresses. It then builds a MIME message with any acknowledgement code or link, sends it
 * through the shared SMTP session, schedules retries on failure and audits the result. When POP3
 * two-way mode is on, onStartup registers a periodic inbox poll that passes reply codes to
 * Pop3AckManager, and onShutdown removes it. The volatile status field moves between UNKNOWN or
 * DISABLED, RUNNING and ERRORED as startup, validation and sends succeed or fail.
 */
package com.garvozo.ignition.alarming.notification.email;

import com.garvozo.ignition.alarming.common.notification.NotificationProfileProperty;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfile;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileConfig;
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
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.mail.EmailProfile;
import com.garvozo.ignition.gateway.mail.SmtpEmailProfile;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.secrets.Secret;
import com.garvozo.ignition.gateway.secrets.SecretConfig;
import com.garvozo.ignition.gateway.secrets.SecretException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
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
import org.jspecify.annotations.Nullable;
import org.slf4j.MDC;

/**
 * There is one instance per configured profile resource, and it owns its executor, SMTP session
 * and optional POP3 state.
 */
public class EmailNotificationProfile implements AlarmNotificationProfile {

    /**
     * A core size of zero and a maximum of one over an unbounded queue means the queue never
     * fills, so at most one worker thread exists and notifications run one after another in
     * submission order. After KEEP_ALIVE_TIME idle, the thread ends, and the next notification
     * starts a new one.
     */
    private static final int CORE_POOL_SIZE = 0;
    private static final int MAX_POOL_SIZE = 1;
    private static final long KEEP_ALIVE_TIME = 10000;  // Amount of time (ms) to keep threads alive after they've run out of tasks.
    /**
     * The poll task is registered and unregistered under this key together with the profile name,
     * so both calls must use the same pair.
     */
    private static final String POP3_POLL_TASK_NAME = "pop3-poll";

    private final LoggerEx log;
    private final UUID systemId;
    private final ThreadPoolExecutor executor;  // This should only operate with one thread.
    private final GatewayContext context;
    private final String auditProfile;
    private final EmailNotificationProfileConfig config;
    private final String name;

    /**
     * It is volatile because getStatus may read it from any thread, while onStartup and EmailTask
     * on the worker thread write it.
     */
    private volatile ProfileStatus status = ProfileStatus.UNKNOWN;
    /**
     * EmailTask.run reassigns it before each send when a named SMTP profile is used.
     * validateSession and buildAndMaybeSendMessage read whatever value is current.
     */
    private Session emailSession;
    /**
     * It is set only as a side effect of createSmtpSession, so it is meaningful only after the
     * constructor's first call to that method.
     */
    private boolean isUseSmtpProfile;

    /**
     * It holds the logging context applied on the worker thread. sendNotification's task sets it
     * to null in its finally block after running.
     */
    private Map<String, String> contextMap;

    // Pop3 objects
    private Pop3AckManager pop3AckManager;
    /**
     * onStartup creates it when POP3 two-way mode is enabled, and pollPop3Server creates it if it
     * is still null.
     */
    private Session pop3Session;

    /**
     * The constructor reads only settings. It builds the SMTP session and the idle executor, so no
     * network connection or thread is started until a notification arrives.
     */
    public EmailNotificationProfile(GatewayContext context,
                                    DecodedResource<ExtensionPointConfig<AlarmNotificationProfileConfig, ?>> resource,
                                    EmailNotificationProfileConfig config) {

        this.context = context;
        this.config = config;
        name = resource.name();

        // An enabled profile keeps UNKNOWN here until onStartup sets RUNNING.
        if (!resource.enabled()) {
            status = ProfileStatus.DISABLED;
        }

        log = LoggerEx.newBuilder()
                .mdcContext("alarm-notification-profile", name)
                .build("alarm.Notification.EmailNotificationProfile");

        EmailNotificationProfileConfig.Settings settings = this.config.getSettings();
        // The anonymous objects only carry identifying fields for log output. The SMTP profile
        // name is used when a named profile supplies settings; otherwise the host and port are
        // used.
        log.setIdentObject(
                settings.isUseSmtpProfile()
                        ? new Object() {
                            final String emailProfile = settings.getEmailProfile();
                        }
                        : new Object() {
                            final String hostname = settings.getHostname();
                            final int port = settings.getPort();
                        }
        );

        // Create the email session. Notifications are sent from a single-thread pool.
        emailSession = createSmtpSession();
        executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
                TPC.newThreadFactory(String.format("alarm-notification-email-profile[%s]", name), "Alarms")
        );

        auditProfile = config.getAuditProfile();
        // It is read once. It stays null when the system property is missing or is not a UUID, and
        // then POP3 replies that carry a system id never match it.
        systemId = getSystemId();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getProfileType() {
        return "EmailNotificationProfileType";
    }

    /**
     * Yields the secret text from a SecretConfig.
     *
     * @param secretConfig SecretConfig to retrieve the secret from.
     * @return Secret's plain text as a String.
     */
    @Nullable
    private String getSecret(SecretConfig secretConfig) {
        if (secretConfig == null) {
            return null;
        }

        // It returns null both when no secret is configured and when decoding throws
        // SecretException, so callers see the same missing password in both cases. The exception
        // is not logged.
        try {
            return Secret.create(context, secretConfig).getPlaintext().getAsString(StandardCharsets.UTF_8);
        } catch (SecretException e) {
            return null;
        }
    }

    private Session createPop3Session() {
        EmailNotificationProfileConfig.TwoWayPop3 pop3Settings = config.getTwoWayPop3();
        String username = pop3Settings.getPop3Username();
        String password = getSecret(config.getTwoWayPop3().getPop3Password());
        // Authentication counts as required when either value is non-blank. For example, a
        // username with a blank or undecodable password still gets an EmailAuthenticator, which
        // then supplies a null password.
        boolean authRequired = StringUtils.isNotBlank(username) || StringUtils.isNotBlank(password);

        Properties properties = new Properties();
        properties.put("mail.pop3.user", username);
        properties.put("mail.pop3.host", pop3Settings.getPop3Hostname());
        properties.put("mail.pop3.port", pop3Settings.getPop3Port());
        properties.put("mail.pop3.ssl.enable", pop3Settings.isPop3SslEnabled());
        // These are the connect and read timeouts in milliseconds, both fixed at 10000 whatever
        // the SMTP timeout settings are.
        properties.put("mail.pop3.connectiontimeout", 10000);
        properties.put("mail.pop3.timeout", 10000);

        return authRequired
                ? Session.getInstance(properties, new EmailAuthenticator(username, password))
                : Session.getInstance(properties);
    }

    /**
     * Polls the POP3 server and acknowledges events that have been replied to.
     */
    private synchronized void pollPop3Server() {
        // The method is synchronized, so two polls on the same instance never walk the inbox at
        // the same time. The session is created here only if onStartup has not already done so.
        if (pop3Session == null) {
            pop3Session = createPop3Session();
        }

        // The start time feeds the duration in the debug log at the end. msgCount stays 0 when the
        // connection fails before the inbox is read.
        LocalDateTime start = LocalDateTime.now();

        int msgCount = 0;
        // try-with-resources closes the store on every exit path, including the exception branches
        // below.
        try (Store store = pop3Session.getStore("pop3")) {
            EmailNotificationProfileConfig.TwoWayPop3 pop3Settings = config.getTwoWayPop3();
            // The password secret is decoded again on each poll rather than taken from the
            // session.
            store.connect(pop3Settings.getPop3Username(), getSecret(config.getTwoWayPop3().getPop3Password()));

            Folder inbox = store.getFolder("INBOX");
            boolean deleteMessages = pop3Settings.isPop3DeleteMessage();
            // Read-write access is requested only when deletion is configured, because the DELETED
            // flag set below needs it.
            inbox.open(deleteMessages ? Folder.READ_WRITE : Folder.READ_ONLY);
            msgCount = inbox.getMessageCount();
            // This 1-based counter exists only for the trace message.
            int currentMsg = 1;

            for (Message message : inbox.getMessages()) {
                if (log.isTraceEnabled()) {
                    log.tracef("Processing msg %d of %d", currentMsg, msgCount);
                }
                currentMsg++;

                Address[] from;
                try {
                    from = message.getFrom();
                } catch (AddressException e) {
                    // Skip messages whose From address cannot be parsed.
                    log.debug("Error thrown when retrieving the From address of a message", e);
                    continue;
                }

                // Content that is neither text/plain nor multipart comes back as an empty string,
                // which cannot match the pattern, so the message is skipped and never deleted.
                String content = contentToString(message);
                Pair<UUID, String> ackPair = parseSystemAndAckId(content);
                if (ackPair == null) {
                    continue;
                }

                // A null system id means the first group was not a valid UUID. Such replies still
                // reach the ack manager instead of being filtered by system.
                UUID sysId = ackPair.getLeft();
                if (sysId != null && !sysId.equals(systemId)) {
                    continue;  // If the message has an id then only process if it matches this system.
                }

                // The first sender address identifies who acknowledged it.
                String email = from == null ? "" : Arrays.stream(from).findFirst().map(this::getEmail).orElse("");

                // The ack manager judges the sender and code together. Only messages it accepts
                // are flagged for deletion, so replies with unknown codes stay in the inbox.
                boolean acked = pop3AckManager.acknowledgeCode(email, ackPair.getRight());
                if (deleteMessages && acked) {
                    message.setFlag(Flags.Flag.DELETED, true);
                }
            }

            if (deleteMessages) {
                // close(true) expunges the flagged messages. Without it, the DELETED flags set in
                // the loop would not remove anything.
                inbox.close(true);
            }
        } catch (NoSuchProviderException e) {
            // A missing POP3 provider is logged on every poll. Connection, folder and content
            // errors go through logOncePerMinute with ERROR and DEBUG levels, since a dead server
            // would otherwise log on every polling interval.
            log.errorf("Error getting POP3 store: %s", e.getMessage(), e);
        } catch (MessagingException | IOException e) {
            LogUtil.logOncePerMinute(
                    log,
                    Level.ERROR,
                    Level.DEBUG,
                    String.format("Error fetching messages from inbox: %s", e.getMessage()),
                    e
            );
        }

        // Elapsed milliseconds are logged even when the poll failed, together with whatever count
        // was reached.
        long totalMillis = start.until(LocalDateTime.now(), ChronoUnit.MILLIS);
        log.debugf("Processed %d message(s) in %d milliseconds", msgCount, totalMillis);
    }

    /**
     * Gets the text content from an Email Message object.
     *
     * @param message A message to extract the textual (plain text most-likely) content from.
     * @return String representation of the message.
     */
    private String contentToString(Message message) throws MessagingException, IOException {
        // Only a top-level text/plain or multipart message yields text. A message whose top-level
        // type is text/html returns an empty string.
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
     * Parts are walked in order. The first text/plain or text/html part at a level is appended
     * after a newline and stops the loop at that level. Nested multiparts met before it are
     * searched recursively. For example, a multipart/alternative with a plain part followed by an
     * HTML part yields "\n" plus only the plain text.
     */
    private String getTextFromMimeMultipart(MimeMultipart mimeMultipart) throws MessagingException, IOException {
        StringBuilder result = new StringBuilder();
        int count = mimeMultipart.getCount();
        for (int i = 0; i < count; i++) {
            BodyPart bodyPart = mimeMultipart.getBodyPart(i);
            if (bodyPart.isMimeType("text/plain") || bodyPart.isMimeType("text/html")) {
                result.append("\n");
                result.append(bodyPart.getContent());
                // Breaking here keeps alternative versions of the same text from being appended
                // twice.
                break;
            } else if (bodyPart.getContent() instanceof MimeMultipart content) {
                result.append(getTextFromMimeMultipart(content));
            }
        }
        return result.toString();
    }

    /**
     * Only the first match in the content counts. The result is null when there is no match or the
     * pattern does not have exactly two groups; otherwise it is the pair (system UUID or null, ack
     * code).
     */
    private Pair<UUID, String> parseSystemAndAckId(String content) {
        Pair<UUID, String> ackPair = null;

        Matcher match = Pop3AckManager.EMAIL_BODY_PATTERN.matcher(content);
        if (match.find() && match.groupCount() == 2) {
            UUID sysId = null;
            try {
                sysId = UUID.fromString(match.group(1));
            } catch (Exception ignored) {
            }
            ackPair = Pair.of(sysId, match.group(2));
        }

        return ackPair;
    }

    private String getEmail(Address address) {
        // An InternetAddress gives the bare mailbox without any display name, so the ack manager
        // compares plain addresses. Other Address types fall back to toString.
        if (address instanceof InternetAddress internetAddress) {
            return internetAddress.getAddress();
        } else {
            return address.toString();
        }
    }

    /**
     * Establishes an email session using the relevant credentials and protocols.
     *
     * @return email session to the configured server.
     * @see EmailSession
     */
    @SuppressWarnings("UnusedAssignment")
    private Session createSmtpSession() {
        // Defaults if using alarm notification profile.
        String hostName = "";
        // These defaults remain when a named SMTP profile cannot be found: port 25, a 10000 ms
        // timeout, no TLS, authentication required, no authenticator and blank credentials. The
        // blank hostname then triggers the warning below.
        int port = 25;
        int timeout = 10000;
        boolean useSsl = false;
        boolean useStartTls = false;
        String sslProtocols = "";
        String userName = "";
        String password = "";

        @Nullable Authenticator authenticator = null;
        boolean isDebug = false;
        boolean authRequired = true;
        @Nullable List<String> authMechanisms = null;

        EmailNotificationProfileConfig.Settings settings = config.getSettings();
        // This stores the source of the settings for EmailTask.run, which rebuilds the session on
        // every send when this is true, and for validateSession.
        isUseSmtpProfile = settings.isUseSmtpProfile();

        if (isUseSmtpProfile) {
            log.trace("Creating email session with SMTP profile.");

            Optional<? extends SmtpEmailProfile> optSmtpEmailProfile = getSmtpEmailProfile();
            if (optSmtpEmailProfile.isPresent()) {
                SmtpEmailProfile emailProfile = optSmtpEmailProfile.get();

                SmtpEmailProfile.ConnectionSettings connectionSettings = emailProfile.getConnectionSettings();
                hostName = StringUtils.defaultString(connectionSettings.getHostname());
                port = connectionSettings.getPort();
                // The profile's timeout is narrowed from long to int before it is used as
                // milliseconds.
                timeout = (int) connectionSettings.getTimeout();
                useSsl = connectionSettings.isTlsEnabled();
                useStartTls = connectionSettings.isStartTlsEnabled();
                // The protocol list is joined with spaces because JavaMail's
                // mail.smtp.ssl.protocols property takes a whitespace-separated list.
                sslProtocols = String.join(" ", connectionSettings.getTlsProtocols());
                isDebug = connectionSettings.isDebugEnabled();

                SmtpEmailProfile.AuthenticationSettings authenticationSettings = emailProfile.getAuthenticationSettings();
                if (!authenticationSettings.isEnabled()) {
                    // authRequired keeps its default of true unless the profile explicitly
                    // disables authentication.
                    authRequired = false;
                }
                authMechanisms = authenticationSettings.getMechanisms();

                // This branch always sets an authenticator, which also skips the username and
                // password warnings below because the credentials come from the profile.
                authenticator = new SmtpEmailProfileAuthenticator(emailProfile);
            }

        } else {
            EmailNotificationProfileConfig.Advanced advancedSettings = config.getAdvanced();
            log.trace("Creating email session using alarm profile settings.");

            hostName = StringUtils.defaultString(settings.getHostname());
            port = settings.getPort();
            timeout = (int) advancedSettings.getSmtpTimeout();
            useSsl = settings.isSslEnabled();
            useStartTls = advancedSettings.isStartTlsEnabled();
            userName = settings.getUsername();
            // The password can be null here when no secret is set or it fails to decode. The
            // StringUtils blank checks below treat null as blank.
            password = getSecret(config.getSettings().getPassword());
            authRequired = config.isAuthenticationRequired();
            isDebug = advancedSettings.isDebugModeEnabled();

            // Look for the mail.smtp.ssl.protocols system property with a default of TLSv1.2
            String protocols = System.getProperty("mail.smtp.ssl.protocols", "TLSv1.2");
            // A comma-separated value such as "TLSv1.2,TLSv1.3" becomes "TLSv1.2 TLSv1.3", the
            // same space-separated form as the profile branch.
            sslProtocols = String.join(" ", protocols.split(","));
        }

        // The log shows only whether a password exists, never its value.
        log.debugf(
                "Email settings: hostname = %s, port = %s, timeout = %d, useSsl = %s, useStartTls = %s, userName = %s, password exists = %s, authRequired = %s",
                hostName, port, timeout, useSsl, useStartTls, userName, StringUtils.isNotBlank(password), authRequired
        );

        // These warnings go through logOncePerMinute and do not stop creation, so a session is
        // still built with a blank host, zero timeout or invalid port, and the failure appears
        // only when connecting.
        if (StringUtils.isBlank(hostName)) {
            LogUtil.logOncePerMinute(log, Level.WARN, "In email notification profile " + getName() + " hostname is blank.");
        }

        // Only relevant to a non-SMTP profile authenticator.
        if (authenticator == null) {
            if (StringUtils.isBlank(userName)) {
                LogUtil.logOncePerMinute(log, Level.WARN, "In email notification profile " + getName() + " user name is blank.");
            }

            if (StringUtils.isBlank(password)) {
                LogUtil.logOncePerMinute(log, Level.WARN, "In email notification profile " + getName() + " password is blank.");
            }
        }

        if (timeout <= 0) {
            LogUtil.logOncePerMinute(log, Level.WARN, "In email notification profile " + getName() + " timeout is invalid.");
        }

        if (port <= 0) {
            LogUtil.logOncePerMinute(log, Level.WARN, "In email notification profile " + getName() + " port is invalid.");
        }

        // The same timeout value is used for both the connection timeout and the SSL timeout.
        return EmailSession.newBuilder().hostname(hostName).port(port).timeout(timeout).useSsl(useSsl)
                .sslTimeout(timeout).useStartTls(useStartTls).sslProtocols(sslProtocols)
                .authRequired(authRequired).authMechanisms(authMechanisms)
                .username(userName).password(password).authenticator(authenticator)
                .debug(isDebug).build();
    }

    /**
     * A null profile name returns empty without logging. A name that is unknown, or that resolves
     * to a profile without SMTP support, returns empty after a rate-limited warning.
     */
    private Optional<? extends SmtpEmailProfile> getSmtpEmailProfile() {
        String emailProfileName = config.getSettings().getEmailProfile();
        if (emailProfileName == null) {
            return Optional.empty();
        }
        Optional<? extends EmailProfile> optEmailProfile =
                context.getEmailProfileManager().getProfile(emailProfileName);
        if (optEmailProfile.isEmpty()) {
            LogUtil.logOncePerMinute(
                    log, Level.WARN, Level.DEBUG,
                    String.format("Email profile named '%s' does not exist", emailProfileName)
            );
            return Optional.empty();
        }
        // flatMap keeps only profiles that can be viewed as SMTP profiles, and or supplies the
        // logging fallback when the view is empty.
        return optEmailProfile
                .flatMap(EmailProfile::getAsSmtpEmailProfile)
                .or(() -> {
                    LogUtil.logOncePerMinute(
                            log, Level.WARN, Level.DEBUG,
                            String.format("Email profile named '%s' does not support SMTP", emailProfileName)
                    );
                    return Optional.empty();
                });
    }

    /**
     * Validates an email session by trying to connect.
     *
     * @return True if it validated a server's details, false if not.
     */
    private boolean validateSession() {
        try {
            // A transport is opened and closed only to prove connectivity. Any exception,
            // including bad credentials or an unreachable host, makes the method return false
            // after logging.
            Transport transport = emailSession.getTransport("smtp");
            // The choice of connect overload follows config.isAuthenticationRequired(), not the
            // authentication setting of a named SMTP profile.
            if (config.isAuthenticationRequired()) {
                // If using the SMTP profile, connect with that profile's credentials.
                if (isUseSmtpProfile) {
                    Optional<? extends SmtpEmailProfile> optSmtpEmailProfile = getSmtpEmailProfile();
                    if (optSmtpEmailProfile.isPresent()) {
                        SmtpEmailProfile smtpEmailProfile = optSmtpEmailProfile.get();
                        SmtpEmailProfile.AuthCredential authCredential = smtpEmailProfile.getAuthCredential();
                        String username = authCredential.getUsername();
                        String password = authCredential.getPassword();
                        transport.connect(username, password);
                    }
                } else {
                    transport.connect(config.getSettings().getUsername(), getSecret(config.getSettings().getPassword()));
                }
            } else {
                transport.connect();
            }
            transport.close();
        } catch (Exception e) {
            log.errorf("Error establishing connection to mail server.", e);
            return false;
        }
        return true;
    }

    @Override
    public ProfileStatus getStatus() {
        return status;
    }

    @Override
    public void onStartup() {
        EmailNotificationProfileConfig.Settings settings = config.getSettings();
        EmailNotificationProfileConfig.Advanced advancedSettings = config.getAdvanced();
        EmailNotificationProfileConfig.TwoWayPop3 pop3Settings = config.getTwoWayPop3();

        // The warning applies only to directly configured settings, because a named SMTP profile
        // manages its own TLS options.
        if (!settings.isUseSmtpProfile() && !settings.isSslEnabled() && !advancedSettings.isStartTlsEnabled()) {
            log.warnf(
                    "Email notification profile '%s' has SSL / TLS disabled for SMTP. " +
                            "It is highly recommended to enable SSL / TLS or STARTTLS " +
                            "to secure communications with the SMTP server.",
                    name);
        }

        if (pop3Settings.isPop3TwoWayEnabled()) {
            pop3Session = createPop3Session();
            // The ack manager is created only here. pollPop3Server and the POP3 branch of message
            // building dereference it, so both depend on onStartup having run with two-way mode
            // enabled.
            pop3AckManager = new Pop3AckManager(context, name);
            // The polling interval setting is narrowed to int for the registration, and the method
            // reference runs on the execution manager's threads rather than on this profile's
            // executor.
            context.getExecutionManager().register(
                    name,
                    POP3_POLL_TASK_NAME,
                    this::pollPop3Server,
                    (int) pop3Settings.getPop3PollingInterval()
            );

            if (!pop3Settings.isPop3SslEnabled()) {
                log.warnf(
                        "Email notification profile '%s' has SSL / TLS disabled for POP3. " +
                                "It is highly recommended to enable SSL / TLS to secure " +
                                "communications with the POP3 server.",
                        name);
            }
        }

        status = ProfileStatus.RUNNING;
    }

    @Override
    public void onShutdown() {
        // The check reads the current configuration and unregisters with the same name and task
        // key used in onStartup.
        if (config.getTwoWayPop3().isPop3TwoWayEnabled()) {
            context.getExecutionManager().unRegister(name, POP3_POLL_TASK_NAME);
        }
    }

    @Override
    public void setContextMap(Map<String, String> contextMap) {
        // The queued task in sendNotification reads this field when it runs, not when it is
        // queued, so it applies whatever map is current at that moment.
        this.contextMap = contextMap;
    }

    @Override
    public void sendNotification(NotificationContext notificationContext) {
        // Pool threads keep slf4j MDC values between tasks, so the context is either set or
        // cleared first to keep one notification's log context from leaking into the next.
        executor.execute(() -> {
            if (contextMap != null) {
                MDC.setContextMap(contextMap);
            } else {
                MDC.clear();
            }

            try {
                // Be super paranoid when getting retry count and don't let the retry count drop below 0. Keeps the
                // system from attempting to run code less than once or forever.
                int retryCount = Math.max(0, notificationContext.getNonNull(EmailProperties.RETRY_COUNT, 0));
                EmailTask emailTask = new EmailTask(notificationContext, retryCount);
                emailTask.setContextMap(contextMap);
                // The first attempt runs inline on the executor thread. Retries are later
                // scheduled on the gateway execution manager instead of this executor.
                emailTask.run();
            } catch (Exception e) {
                // Handle scenario where the code above encounters an error outside of the scope of the try block
                // inside of EmailTask.
                log.error("Uncaught error running EmailTask.", e);
                // Only exceptions that escape EmailTask.run reach here. The raw exception message
                // becomes the failure reason.
                notificationContext.notificationFailed(LocalizedString.createRaw(e.getMessage()));
            } finally {
                if (contextMap != null) {
                    // Clearing the field means a later notification uses only a map set again
                    // through setContextMap.
                    contextMap = null;
                    MDC.clear();
                }
            }
        });
    }

    @Override
    public Collection<NotificationProfileProperty<?>> getProperties() {
        // Nine properties are returned in this fixed order.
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
        return List.of(ContactType.EMAIL);
    }

    static boolean shouldAppendAckLink(boolean twoWayEnabled, boolean sendAckConfigured, List<AlarmEvent> alarmEvents) {
        // All three conditions must hold. For example, with two-way and send-ack enabled, three
        // events of which one is already acknowledged give false, and an empty event list gives
        // true because noneMatch on an empty stream is true.
        return twoWayEnabled && sendAckConfigured && alarmEvents.stream().noneMatch(AlarmEvent::isAcked);
    }

    /**
     * It returns null when the SystemUID property is absent, and logs and returns null when
     * reading or parsing it throws.
     */
    private UUID getSystemId() {
        UUID sysId = null;
        try {
            String id = context.getSystemPropertiesManager().getPropertyValue(GatewaySystemProperties.SystemUID);
            if (id != null) {
                sysId = UUID.fromString(id);
            }
        } catch (Exception e) {
            log.error("Error retrieving system id.", e);
        }
        return sysId;
    }

    /**
     * Configured recipient names are mapped to JavaMail recipient types through valueOf, so a name
     * must match TO, CC or BCC exactly, including case.
     */
    private enum RecipientType {
        TO(Message.RecipientType.TO),
        CC(Message.RecipientType.CC),
        BCC(Message.RecipientType.BCC);

        private final Message.RecipientType type;

        RecipientType(Message.RecipientType internalType) {
            type = internalType;
        }
    }

    /**
     * Each instance is one send attempt for one notification. remainingAttempts counts the retries
     * still allowed after this attempt, and each retry is a new EmailTask with one fewer.
     */
    private class EmailTask implements Runnable {
        private final ExpressionEvaluator evaluator;
        private final List<AlarmEvent> alarmEvents;
        private final NotificationContext notificationContext;
        private final int remainingAttempts;
        /**
         * The task keeps its own copy of the logging context so retries running on execution
         * manager threads can restore it.
         */
        private Map<String, String> contextMap = null;

        public EmailTask(NotificationContext notificationContext, int remainingAttempts) {
            this.notificationContext = notificationContext;
            this.alarmEvents = notificationContext.getAlarmEvents();

            this.remainingAttempts = remainingAttempts;

            // All expressions in this task use this evaluator, with reference escapes allowed in
            // the string parser.
            StringParser sp = new StringParser();
            sp.setAllowsReferenceEscape(true);
            evaluator = new ExpressionEvaluator(context, sp);
        }

        /**
         * Retries use this constructor to carry the logging context into the scheduled task.
         */
        public EmailTask(NotificationContext notificationContext, int remainingAttempts, Map<String, String> contextMap) {
            this(notificationContext, remainingAttempts);
            this.contextMap = contextMap;
        }

        /**
         * Besides storing the map, it also applies a non-null map to the calling thread's MDC
         * right away.
         */
        public void setContextMap(@Nullable Map<String, String> contextMap) {
            this.contextMap = contextMap;
            if (contextMap != null) {
                MDC.setContextMap(contextMap);
            }
        }

        @Override
        public void run() {
            // The map is applied again because a retry runs on a different thread than the one
            // that created it.
            if (contextMap != null) {
                MDC.setContextMap(contextMap);
            }

            // If using the SMTP profile, that profile information could have changed, so recreate session.
            if (isUseSmtpProfile) {
                log.trace("Using SMTP profile, rechecking profile info.");
                // This rebuilds the shared emailSession field on every run, so changes to the
                // named profile take effect on the next send.
                emailSession = createSmtpSession();
            }

            // Validation happens only when status is not RUNNING. Success restores RUNNING so
            // later sends skip the extra connection; failure sets ERRORED and fails the
            // notification.
            if (status != ProfileStatus.RUNNING) {
                status = validateSession() ? ProfileStatus.RUNNING : ProfileStatus.ERRORED;

                if (status != ProfileStatus.RUNNING) {
                    String message = "The email message will not be sent, the connection cannot be validated.";
                    log.debug(message);
                    notificationContext.notificationFailed(LocalizedString.createRaw(message));
                    return;
                }
            }

            // This callback is registered with EmailAckManager alongside the ack link. It records
            // the acknowledging user's path and any non-blank notes as event data, then asks the
            // alarm manager to acknowledge the given ids.
            EmailAckManager.EmailResponseCallback callback = (user, notes, acknowledgedIds) -> {
                PropertySet associatedData = new PropertySetBuilder()
                        .set(CommonAlarmProperties.AckUser, user.getPath())
                        .build();
                if (StringUtils.isNotBlank(notes)) {
                    associatedData.set(CommonAlarmProperties.AckNotes, notes);
                }
                EventData ackData = new EventData(associatedData);
                return context.getAlarmManager().acknowledge(acknowledgedIds, ackData);
            };

            boolean testMode = false;
            boolean messageSent = false;
            User user = null;
            try {
                // The first event supplies any custom subject and message. An empty event list
                // makes get(0) throw, and the catch below reports that as a failure.
                AlarmEvent event = notificationContext.getAlarmEvents().get(0);

                // More than one event means a throttled summary. For example, two events with a
                // custom subject still use the profile's SUBJECT property and THROTTLED_MESSAGE.
                boolean isThrottled = notificationContext.getAlarmEvents().size() > 1;

                String customSubject = event.get(EmailProperties.CUSTOM_SUBJECT);
                String subject;
                if (isThrottled || StringUtils.isBlank(customSubject)) {
                    subject = evaluate(notificationContext.getOrDefault(EmailProperties.SUBJECT));
                } else {
                    subject = evaluate(customSubject);
                }

                String customMessage = event.get(EmailProperties.CUSTOM_MESSAGE);
                String body;
                if (isThrottled || StringUtils.isBlank(customMessage)) {
                    String message;
                    if (isThrottled) {
                        message = notificationContext.getOrDefault(EmailProperties.THROTTLED_MESSAGE);
                    } else {
                        message = notificationContext.getOrDefault(EmailProperties.MESSAGE);
                    }
                    body = evaluate(message);
                } else {
                    body = evaluate(customMessage);
                }

                user = notificationContext.getUser();
                // It throws when the user has no valid email address, which sets ERRORED and fails
                // the notification below.
                Address[] addresses = getAddresses(user);

                RecipientType recipientType;
                try {
                    // An unset property means TO, and an unknown name such as lower-case "cc" also
                    // falls back to TO.
                    String type = notificationContext.getNonNull(EmailProperties.RECIPIENT_TYPE, RecipientType.TO.name());
                    recipientType = RecipientType.valueOf(type);
                } catch (IllegalArgumentException ignored) {
                    recipientType = RecipientType.TO;
                }
                // Test mode is on when the property is unset. In that case the message is only
                // logged, the notification is marked done, and no send or audit happens.
                testMode = notificationContext.getNonNull(EmailProperties.TEST_MODE, true);

                if (testMode) {
                    log.infof(
                            "THIS PROFILE IS RUNNING IN TEST MODE. The following email WOULD have been sent:\n" +
                                    "%s: %s\nSubject: %s\nMessage: %s", recipientType.type, Arrays.toString(addresses),
                            subject, body);
                    notificationContext.notificationDone();
                    return;
                }

                messageSent = buildAndMaybeSendMessage(callback, user, subject, body, addresses, recipientType);
                // buildAndMaybeSendMessage reports build and send failures to the context itself,
                // so reaching here sets RUNNING even if nothing was sent. Only exceptions thrown
                // outside its inner try, such as a blank or unparseable from address, set ERRORED.
                status = ProfileStatus.RUNNING;
            } catch (Exception ex) {
                status = ProfileStatus.ERRORED;
                log.error("Error sending email notification.", ex);
                notificationContext.notificationFailed(LocalizedString.createRaw(ex.getMessage()));
            }

            if (!testMode) {
                // Every non-test attempt is audited, including failed ones, and messageSent
                // selects SUCCESS or FAILURE.
                audit(messageSent, "email sent", user);
            }

            if (contextMap != null) {
                // The task's map and the thread's MDC are cleared so the next task on this thread
                // starts without them.
                contextMap = null;
                MDC.clear();
            }
        }

        private boolean buildAndMaybeSendMessage(
                EmailAckManager.EmailResponseCallback callback,
                User user,
                String subject,
                String body,
                Address[] addresses,
                RecipientType recipientType
        ) throws Exception {
            // A blank or unparseable from address throws out of this method. Every other build or
            // send error is caught below, reported to the context, and results in false.
            boolean messageSent = false;

            String from = notificationContext.getOrDefault(EmailProperties.FROM_ADDRESS);
            if (StringUtils.isBlank(from)) {
                throw new Exception("No 'from' address has been specified for the message.");
            }

            InternetAddress fromAddress = new InternetAddress(from);
            // The ack link is requested by default when the property is unset.
            boolean sendAck = notificationContext.getNonNull(EmailProperties.SEND_ACK, true);

            try {
                // A brand-new MimeMessage every time.
                MimeMessage message = new MimeMessage(emailSession);
                message.setFrom(fromAddress);
                message.setRecipients(recipientType.type, addresses);
                message.setSubject(subject, "UTF-8");
                message.setSentDate(new Date());

                StringBuilder messageContent = new StringBuilder();
                messageContent.append(body);
                // The platform line separator is used to set the appended acknowledgement sections
                // apart from the body.
                String newline = System.getProperty("line.separator");

                EmailNotificationProfileConfig.TwoWayPop3 pop3Settings = config.getTwoWayPop3();
                EmailNotificationProfileConfig.TwoWay twoWaySettings = config.getTwoWay();

                // If pop3 two-way is configured, append the acknowledgement code.
                if (pop3Settings.isPop3TwoWayEnabled()) {
                    // The events are registered with the POP3 ack manager for this user. The
                    // returned code is placed in the text through messageWith, together with this
                    // system's id, and the poll later matches reply bodies against that text.
                    String alarmCode = pop3AckManager.registerEvents(user, alarmEvents);

                    messageContent.append(newline);
                    messageContent.append(newline);
                    messageContent.append(Pop3AckManager.messageWith(systemId, alarmCode));

                    if (StringUtils.isNotBlank(pop3Settings.getPop3CustomMessage())) {
                        messageContent.append(newline);
                        messageContent.append(pop3Settings.getPop3CustomMessage());
                    }
                }

                // When a link is added, its scheme is https or http according to the setting, its
                // host is the configured gateway address, and its id is the callback id from
                // EmailAckManager.
                if (shouldAppendAckLink(twoWaySettings.isTwoWayEnabled(), sendAck, alarmEvents)) {
                    String callbackId = EmailAckManager.get().registerEvents(user, alarmEvents, callback);
                    messageContent.append(newline);
                    messageContent.append(newline);

                    String http = twoWaySettings.isHttpsLinkEnabled() ? "https" : "http";

                    messageContent.append(
                            String.format(
                                    "%s://%s/data/alarm-notification/ack?id=%s",
                                    http,
                                    twoWaySettings.getGatewayAddress(),
                                    callbackId
                            )
                    );
                }

                String mimeType;
                // The MIME type depends only on the evaluated body, not on the appended text. The
                // check is case-insensitive, so a body starting with "<HTML>" is sent as HTML,
                // while one with leading whitespace is sent as plain text.
                if (body != null && body.toLowerCase().startsWith("<html>")) {
                    log.tracef("Setting mimeType to HTML");
                    mimeType = "text/html; charset=utf-8";
                } else {
                    log.tracef("Setting mimeType to plain text");
                    mimeType = "text/plain; charset=utf-8";
                }

                message.setContent(messageContent.toString(), mimeType);
                // The result is true only when the transport accepted the message.
                messageSent = sendMessage(user, subject, body, message);
            } catch (Exception e) {
                log.error("Error building message.", e);
                notificationContext.notificationFailed(LocalizedString.createRaw("Error building message."));
            }
            return messageSent;
        }

        /**
         * Transport.send connects through the message's session. On a MessagingException with
         * retries left, a new EmailTask is scheduled that repeats the whole run, including
         * expression evaluation and ack registration. For example, a retry count of 2 allows sends
         * with 2, 1 and 0 remaining, three in total.
         */
        private boolean sendMessage(User user, String subject, String body, MimeMessage message) {
            boolean messageSent = false;
            try {
                Transport.send(message);
                log.debugf("Sending email to user '%s'.\nSubject: %s\nMessage: %s", notificationContext.getUser(), subject, body);
                messageSent = true;
                // The notification is marked done only after a successful send. Failures are
                // either retried or end in notificationFailed.
                notificationContext.notificationDone();
            } catch (MessagingException e) {
                log.error(
                        String.format("Error sending message to user '%s'. Remaining retries=%d", user.getPath(), remainingAttempts),
                        e
                );
                if (e instanceof SendFailedException sendFailedException) {
                    // Only a SendFailedException carries the invalid addresses that this extra log
                    // line reports.
                    log.errorf("Failed addresses=%s", Arrays.toString(sendFailedException.getInvalidAddresses()));
                }

                if (remainingAttempts > 0) {
                    // Be super paranoid when getting retry delay and don't let the retry delay drop below 0 seconds.
                    // Keeps the system from attempting to run code in the past or infinitely.
                    int delay = Math.max(0, notificationContext.getNonNull(EmailProperties.RETRY_DELAY, 0));
                    log.debugf("Notification attempt failed, trying again in %d seconds.", delay);
                    context.getExecutionManager().executeOnce(
                            new EmailTask(notificationContext, remainingAttempts - 1, contextMap),
                            TimeUnit.SECONDS.toMillis(delay)
                    );
                } else {
                    notificationContext.notificationFailed(LocalizedString.createRaw("Error sending message."));
                }
            }
            return messageSent;
        }

        private void audit(boolean success, String eventDesc, User user) {
            // No audit profile name means no auditing. An unknown profile name returns null, and
            // then nothing is recorded.
            if (StringUtils.isBlank(auditProfile)) {
                return;
            }

            try {
                AuditProfile p = context.getAuditManager().getProfile(auditProfile);

                if (p != null) {

                    // When no audit context is available, an unknown context built with the
                    // argument 0 is used instead.
                    AuditContext auditContext = context.getAuditManager().getAuditContext().orElseGet(AuditContext.unknown(0));
                    String qualifiedPath = auditContext.getPath().extend("notificationProfile", name).toString();

                    // One record is written per alarm event. Success gives the GOOD_DATA integer
                    // value as the status code, and failure gives 0.
                    for (AlarmEvent event : alarmEvents) {
                        p.audit(auditContext.toRecordBuilder()
                                .setAction(eventDesc)
                                .setActionTarget(event.getSource().extend("evt", event.getId().toString()).toString())
                                .setActionValue(success ? "SUCCESS" : "FAILURE")
                                .setActor(user.getPath().toString())
                                .setOriginatingSystem(qualifiedPath)
                                .setStatusCode(success ?
                                        DataQuality.GOOD_DATA.getIntValue() :
                                        0)
                                .build());
                    }
                }
            } catch (Exception e) {
                // Audit errors are logged and swallowed so they never change the notification's
                // outcome.
                log.error("Error auditing email event.", e);
            }
        }

        /**
         * Only EMAIL contact entries are used, and each is parsed and validated. Invalid entries
         * are dropped with a warning, so a user with one good and one malformed address gets a
         * one-element array.
         */
        private Address[] getAddresses(User user) throws Exception {
            Address[] addresses = user.getContactInfo().stream()
                    .filter(ci -> ContactType.EMAIL.getContactType().equals(ci.getContactType()))
                    .map(ContactInfo::getValue)
                    .map(to -> {
                        // Validate that the email "To" string is valid.
                        try {
                            // Simply do a basic check with InternetAddress validate.
                            InternetAddress address = new InternetAddress(to);
                            address.validate();
                            return address;
                        } catch (AddressException e) {
                            log.warnf("Email notification will not be sent to invalid email address: %s. User: %s",
                                    to, user.getNonNull(User.Username, ""), e);
                        }
                        return null;
                    })
                    .filter(Objects::nonNull)
                    .toArray(Address[]::new);

            if (addresses.length == 0) {
                // The method throws only when nothing valid remains, and the user's toString
                // appears in the message.
                throw new Exception(String.format("User '%s' has no valid email addresses assigned.", user));
            }
            return addresses;
        }

        private String evaluate(String expressionString) {
            try {
                // The expression is evaluated against all alarm events of the notification, not
                // only the first.
                return evaluator.evaluate(expressionString, alarmEvents);
            } catch (Exception e) {
                log.error(String.format("Error parsing expression \"%s\".", expressionString), e);
            }
            // On an evaluation error, the unevaluated expression text is returned so the email
            // still goes out with the raw text.
            return expressionString;
        }
    }

    /**
     * It returns the same fixed username and password whenever JavaMail asks for credentials. In
     * the code shown, only the POP3 session uses it.
     */
    private static class EmailAuthenticator extends Authenticator {
        private final String username;
        private final String password;

        public EmailAuthenticator(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(username, password);
        }
    }
}
