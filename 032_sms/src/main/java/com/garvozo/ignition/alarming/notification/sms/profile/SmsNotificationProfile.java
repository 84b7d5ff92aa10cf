/*
 * Sends alarm notifications as SMS over an Airlink UDP connection and, when two-way mode is on,
 * accepts reply codes that acknowledge the alarms. Each sendNotification call checks or reopens
 * the connection on the caller's thread, then queues the work on a single-thread executor. That
 * work evaluates the message expression, may append an acknowledgement code from SmsAckManager,
 * splits the text into chunks of at most 140 characters, and sends every chunk to each SMS
 * contact, auditing each contact's result. Inbound messages arrive through SmsCallback and go to
 * the ack manager, whose acknowledgements are audited by the same method. onStartup opens the
 * connection; onShutdown closes it and stops the cleanup task and the executor.
 */
package com.garvozo.ignition.alarming.notification.sms.profile;

import com.google.common.collect.Lists;
import com.garvozo.ignition.alarming.common.notification.NotificationProfileProperty;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfile;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileConfig;
import com.garvozo.ignition.alarming.notification.NotificationContext;
import com.garvozo.ignition.alarming.notification.sms.airlink.AirlinkUdpConnection;
import com.garvozo.ignition.alarming.notification.sms.airlink.InboundSms;
import com.garvozo.ignition.alarming.notification.sms.airlink.OutboundSms;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.config.FallbackPropertyResolver;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.expressions.parsing.StringParser;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.expressions.AlarmEventCollectionExpressionParseContext;
import com.garvozo.ignition.gateway.expressions.FormattedExpressionParseContext;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ProfileStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;

public class SmsNotificationProfile implements AlarmNotificationProfile {

    /**
     * Set only by onStartup: RUNNING when the connection opened, ERRORED when it did not.
     */
    private ProfileStatus profileStatus = ProfileStatus.UNKNOWN;
    private final AtomicInteger queueSize = new AtomicInteger(0);


    private final AirlinkUdpConnection airlink;

    private final LoggerEx log;

    private final ScheduledExecutorService executor;

    private final SmsAckManager ackManager;

    private final GatewayContext context;
    private final String name;
    private final SmsNotificationProfileConfig config;

    private final String auditProfileName;

    /**
     * Logging context stored by setContextMap and applied again on the executor thread, since MDC
     * values belong to a single thread. Each queued task sets this field back to null when it
     * finishes.
     */
    private Map<String, String> contextMap;

    private static final int MAX_SMS_LEN = 140;

    public SmsNotificationProfile(GatewayContext context,
                                  DecodedResource<ExtensionPointConfig<AlarmNotificationProfileConfig, ?>> resource,
                                  SmsNotificationProfileConfig config)
    {
        this.context = context;
        this.config = config;

        this.name = resource.name();
        this.log = LoggerEx.newBuilder().build("alarm.Notification.Sms." + getClass().getSimpleName());
        log.setIdentObject(new Object() {final String name = resource.name();});

        // A single worker thread, so queued notifications are sent one at a time in submission
        // order.
        executor = Executors.newSingleThreadScheduledExecutor(
            TPC.newThreadFactory("sms-notification-profile-" + name, "Alarms")
        );

        SmsCallback callback = new SmsCallback();

        // A master gateway uses the primary host and ports, and any other node uses the backup
        // ones. The choice is fixed when the profile is built.
        if (context.getRedundancyManager().isMaster()) {
            airlink = AirlinkUdpConnection.newConnection(config.getHostAddress())
                .setSendPort(config.getSendPort())
                .setReceivePort(config.getReceivePort())
                .setCallback(callback)
                .build();
        } else {
            airlink = AirlinkUdpConnection.newConnection(config.getBackupHostAddress())
                .setSendPort(config.getBackupSendPort())
                .setReceivePort(config.getBackupReceivePort())
                .setCallback(callback)
                .build();
        }

        // Acknowledgements made by SMS reply are audited as successes through the same path used
        // for sends.
        ackManager = new SmsAckManager(
            context,
            name,
            (user, events) -> audit(true, "SMS acknowledgement received", user, events));

        auditProfileName = config.getAuditProfile();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getProfileType() {
        return "AirlinkSms";
    }

    @Override
    public ProfileStatus getStatus() {
        // Only a Good state gets the queued count added; for example, 3 queued items yield the
        // text 3 queued. Any other state is returned as it is.
        if (profileStatus.getState() != ProfileStatus.State.Good) {
            return profileStatus;
        }

        int qs = queueSize.get();
        return (qs > 0)
            ? new ProfileStatus(profileStatus.getState(), LocalizedString.createRaw(String.format("%d queued", qs)))
            : profileStatus;
    }

    @Override
    public void onStartup() {
        try {
            // Failure to open does not throw. The profile is marked ERRORED, and sendNotification
            // tries to open the connection again on each call.
            airlink.open();

            profileStatus = ProfileStatus.RUNNING;
        } catch (IOException e) {
            log.error("Error opening connection to Airlink.", e);
            profileStatus = ProfileStatus.ERRORED;
        }
    }

    @Override
    public void onShutdown() {
        try {
            airlink.close();
        } catch (IOException e) {
            log.error("Error closing connection to Airlink.", e);
        }

        // Removes the ack manager's cleanup task. Executor shutdown still runs tasks already
        // queued but accepts no new ones.
        ackManager.onShutdown();

        executor.shutdown();
    }

    @Override
    public void setContextMap(Map<String, String> contextMap) {
        this.contextMap = contextMap;

        if (contextMap != null) {
            // This affects only the calling thread; the queued task repeats it on the executor
            // thread.
            MDC.setContextMap(contextMap);
        } else {
            MDC.clear();
        }
    }

    @Override
    public void sendNotification(NotificationContext notificationContext) {
        // Reconnection happens before queueing, on the caller's thread, so a failure is reported
        // immediately and nothing is queued.
        if (!airlink.isConnected()) {
            try {
                airlink.open();
            } catch (Exception e) {
                String errorMessage = "Connection to Airlink cannot be established.";
                log.error(errorMessage, e);
                notificationContext.notificationFailed(LocalizedString.createRaw(errorMessage));
                return;
            }
        }

        executor.execute(() -> {
            if (contextMap != null) {
                MDC.setContextMap(contextMap);
            } else {
                MDC.clear();
            }

            // Only SMS-type contacts are sent to. A user with none still gets notificationDone,
            // with nothing sent.
            Collection<ContactInfo> smsContactInfos = notificationContext.getUser().getContactInfo().stream()
                .filter(contactInfo -> ContactType.SMS.getContactType().equals(contactInfo.getContactType()))
                .toList();

            // The ack code is registered here, before the test-mode check, so even a test-mode run
            // leaves a pending code.
            String message = maybeAppendAckCodeToMessage(
                notificationContext,
                evaluateMessageExpression(notificationContext)
            );

            // Splitting runs after the ack text is appended, so that text counts toward the
            // 140-character limit and ends up in the last chunk or chunks.
            List<String> splitMessage = splitMessage(message);

            // Falls back to true when the property gives no value, so real sending needs the
            // property explicitly set to false.
            boolean testMode = notificationContext.getNonNull(SmsProperties.TEST_MODE, true);
            if (testMode) {
                log.infof("""
                        THIS PROFILE IS RUNNING IN TEST MODE. The following sms WOULD have been sent:
                        Recipient(s): %s
                        Message: %s""",
                    smsContactInfos,
                    message
                );

                notificationContext.notificationDone();

                // Clearing the shared field means later tasks run without this context unless
                // setContextMap is called again.
                if (contextMap != null) {
                    contextMap = null;
                    MDC.clear();
                }

                return;
            }

            // Every chunk goes to one contact before the next contact starts. The first
            // IOException stops the loop. Contacts already sent to stay audited as successes, the
            // failing one is audited as a failure, the remaining contacts get nothing, and the
            // whole notification is marked failed.
            for (ContactInfo smsContactInfo : smsContactInfos) {
                try {
                    log.debugf("Sending notification to %s.", smsContactInfo.getValue());
                    for (String msg: splitMessage) {
                        airlink.sendSms(smsContactInfo.getValue(), msg);
                    }
                    audit(true, "SMS sent", notificationContext.getUser(), notificationContext.getAlarmEvents());
                } catch (IOException e) {
                    String failureMessage = String.format("Error sending notification to %s.", smsContactInfo.getValue());
                    log.errorf(failureMessage, e);
                    audit(false, "SMS sent", notificationContext.getUser(), notificationContext.getAlarmEvents());
                    notificationContext.notificationFailed(LocalizedString.createRaw(failureMessage));

                    if (contextMap != null) {
                        contextMap = null;
                        MDC.clear();
                    }

                    return;
                }
            }

            notificationContext.notificationDone();

            if (contextMap != null) {
                contextMap = null;
                MDC.clear();
            }

        });
    }

    /**
     * Splits greedily at the last space, tab or newline at or before index 140, and cuts hard at
     * 140 when there is none. Each broken-off chunk and the remainder are trimmed, which drops the
     * breaking whitespace. Example: a 200-character text whose last space before 140 is at index
     * 120 yields characters 0 to 119, then the remaining 79 characters. Text of 140 characters or
     * fewer, including an empty string, comes back as one element.
     */
    private List<String> splitMessage(String message) {
        String[] whiteSpaces = new String[] { " ", "\t", "\n" };
        List<String> messageList = new ArrayList<>((message.length() / MAX_SMS_LEN) + 2);
        String temp = message;
        log.tracef("Original message length %d", message.length());
        while (temp.length() > MAX_SMS_LEN) {
            int index = -1;
            for (String whiteSpace : whiteSpaces) {
                // lastIndexOf with fromIndex 140 searches backwards from that index, so whitespace
                // exactly at 140 gives a full 140-character chunk. Taking the max over the three
                // kinds picks the latest break.
                index = Math.max(index, temp.lastIndexOf(whiteSpace, MAX_SMS_LEN));
            }
            if (index == -1) {
                index = MAX_SMS_LEN;
            }
            messageList.add(temp.substring(0, index).trim());
            temp = temp.substring(index).trim();
            log.tracef("Broke off %d characters from message. %d characters left.", index, temp.length());
        }
        messageList.add(temp);
        return messageList;
    }


    /**
     * Writes one audit record per alarm event, but only when an audit profile name is configured
     * and the audit manager returns that profile. Any exception is logged and swallowed, so
     * auditing never changes the outcome of a send or an acknowledgement.
     */
    private void audit(boolean success, String eventDesc, User user, List<AlarmEvent> alarmEvents) {
        if (!StringUtils.isBlank(auditProfileName)) {
            try {
                AuditProfile profile = context.getAuditManager().getProfile(auditProfileName);
                if (profile != null) {
                    AuditContext auditContext = context.getAuditManager()
                        .getAuditContext()
                        .orElseGet(AuditContext.unknown(0));

                    for (AlarmEvent event : alarmEvents) {
                        // The target is the event's source path extended with an evt segment
                        // holding the event id. A success is recorded as SUCCESS with the
                        // good-data status code, a failure as FAILURE with 0.
                        profile.audit(auditContext.toRecordBuilder()
                            .setAction(eventDesc)
                            .setActionTarget(event.getSource().extend("evt", event.getId().toString()).toString())
                            .setActionValue(success ? "SUCCESS" : "FAILURE")
                            .setActor(user.getPath().toString())
                            .setOriginatingContext(1)
                            .setOriginatingSystem(
                                auditContext.getPath().extend("notificationProfile", getName()).toString()
                            )
                            .setStatusCode(success ? DataQuality.GOOD_DATA.getIntValue() : 0)
                            .build());
                    }
                }
            } catch (Exception e ) {
                log.error("Error auditing email event.", e);
            }
        }
    }

    /**
     * Needs at least one alarm event, since the first event is read for its custom message. If
     * parsing throws or the result quality is not good, the raw expression text is returned as the
     * message.
     */
    private String evaluateMessageExpression(NotificationContext notificationContext) {
        StringParser parser = new StringParser();
        parser.setAllowsReferenceEscape(true);

        FallbackPropertyResolver resolver = new FallbackPropertyResolver(context.getAlarmManager().getPropertyResolver());
        FormattedExpressionParseContext parseContext = new FormattedExpressionParseContext(
            new AlarmEventCollectionExpressionParseContext(
                resolver,
                notificationContext.getAlarmEvents()
            )
        );

        String customMessage = notificationContext.getAlarmEvents().get(0).get(SmsProperties.CUSTOM_MESSAGE);
        // More than one event means a throttled notification. A single event with a non-blank
        // custom message uses that message. Several events always use the throttled message, even
        // when the first event has a custom one. Otherwise the profile's default message is used.
        boolean isThrottled = notificationContext.getAlarmEvents().size() > 1;

        String expressionString = !isThrottled && !StringUtils.isBlank(customMessage)
            ? customMessage
            : isThrottled
                ? notificationContext.getOrDefault(SmsProperties.THROTTLED_MESSAGE)
                : notificationContext.getOrDefault(SmsProperties.MESSAGE);

        String evaluated = expressionString;

        // This second context is used only to expand collection references in the text before
        // parsing; the parse itself runs in parseContext.
        AlarmEventCollectionExpressionParseContext ctx = new AlarmEventCollectionExpressionParseContext(
            new FallbackPropertyResolver(context.getAlarmManager().getPropertyResolver()),
            notificationContext.getAlarmEvents()
        );

        // On success the value is converted to a string; on any failure, evaluated keeps the
        // unparsed expression text.
        try {
            QualifiedValue value = parser.parse(
                ctx.expandCollectionReferences(expressionString),
                parseContext
            ).execute();

            if (value.getQuality().isGood()) {
                evaluated = TypeUtilities.toString(value.getValue());
            }
        } catch (Exception e) {
            log.errorf("Error parsing expression '%s'.", expressionString, e);
        }

        log.tracef("Message evaluated to '%s'.", evaluated);

        return evaluated;
    }

    private String maybeAppendAckCodeToMessage(NotificationContext notificationContext, String message) {
        // With two-way enabled, a code is registered on every call, even when all events are
        // already acknowledged. The acknowledge text is appended only when at least one event is
        // still unacknowledged and that text is not blank.
        if (config.isTwoWayEnabled()) {
            List<AlarmEvent> events = notificationContext.getAlarmEvents();

            String ackCode = ackManager.registerAlarms(notificationContext.getUser(), events, config.isNumericOnlyAckCode());
            boolean allAcked = true;
            for (AlarmEvent event: events) {
                allAcked &= event.isAcked();
            }
            if (!allAcked) {
                String appendMsg = "";
                String acknowledgeMsg = notificationContext.getOrDefault(SmsProperties.ACKNOWLEDGE_MESSAGE);
                if (!StringUtils.isBlank(acknowledgeMsg)) {
                    try {
                        // The acknowledge message is a format string that receives the code: Reply
                        // %s to ack with code a1b2c3 gives a newline, then Reply a1b2c3 to ack. An
                        // invalid format, such as a stray % or a second %s, falls back to the
                        // bundle's default acknowledge text formatted the same way.
                        appendMsg = ("\n" + acknowledgeMsg).formatted(ackCode);
                    } catch (IllegalFormatException e) {
                        log.warnf("Bad format in Acknowledge Message %s, using default value instead",
                                notificationContext.getOrDefault(SmsProperties.ACKNOWLEDGE_MESSAGE));
                        appendMsg = ("\n" + BundleUtil.i18n("SmsNotification.Properties.AcknowledgeMessage.DefaultValue")).formatted(ackCode);
                    }
                }
                message = message + appendMsg;
            }
        }

        return message;
    }

    @Override
    public Collection<NotificationProfileProperty<?>> getProperties() {
        // CUSTOM_MESSAGE is not in this list; it is read from the alarm events themselves.
        return Lists.newArrayList(SmsProperties.MESSAGE, SmsProperties.THROTTLED_MESSAGE, SmsProperties.ACKNOWLEDGE_MESSAGE, SmsProperties.TEST_MODE);
    }

    @Override
    public Collection<ContactType> getSupportedContactTypes() {
        return Lists.newArrayList(ContactType.SMS);
    }

    /**
     * Receives events from the Airlink connection. Sent messages are only traced. Received ones go
     * to the ack manager while two-way mode is on; otherwise they are traced and dropped.
     */
    private class SmsCallback implements AirlinkUdpConnection.SmsCallback {

        @Override
        public void smsSent(OutboundSms sms) {
            log.trace("Sent: " + sms);
        }

        @Override
        public void smsReceived(InboundSms sms) {
            log.trace("Received: " + sms);

            if (config.isTwoWayEnabled()) {
                ackManager.smsReceived(sms);
            }
        }
    }
}
