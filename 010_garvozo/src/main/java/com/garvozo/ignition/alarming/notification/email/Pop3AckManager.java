/*
 * Holds alarm events sent to a user by email under a random code and acknowledges them when an
 * email from one of that user's email addresses returns the code. registerEvents stores the user
 * and events and returns the code, messageWith puts it in a body line, and EMAIL_BODY_PATTERN
 * reads it back. The alarmCodes map is shared by callers and a task that runs every minute, so all
 * access synchronizes on it. A code is removed once it is acknowledged, or after more than 60
 * minutes.
 */
package com.garvozo.ignition.alarming.notification.email;

import com.google.common.collect.Maps;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertySetBuilder;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class Pop3AckManager {

    public static final String EMAIL_BODY_MESSAGE = "Pop3AckId:%s:%s";
    /**
     * Both placeholders become capture groups of word characters or hyphens, so group 1 is the
     * system id and group 2 the alarm code; UUID strings, being hex digits and hyphens, always
     * match.
     */
    public static final Pattern EMAIL_BODY_PATTERN = Pattern.compile(String.format(EMAIL_BODY_MESSAGE, "([\\w-]+)", "([\\w-]+)"));

    private final LoggerEx log = LoggerEx.newBuilder().build("alarm.Notification.Email." + getClass().getSimpleName());
    /**
     * Maps each alarm code to its pending entry; a plain HashMap, so every read and write must
     * hold this map's own lock.
     */
    private final Map<String, AwaitingAcknowledgement> alarmCodes = Maps.newHashMap();
    private final GatewayContext context;

    public Pop3AckManager(GatewayContext context, String profileName) {
        // The profile name keeps the task name distinct per manager; the cleanup runs once a
        // minute for as long as the execution manager keeps it.
        context.getExecutionManager().registerAtFixedRate(String.format("Pop3AckManager[%s]", profileName),
            "OrphanedAcknowledgementCleanup", new OrphanedAcknowledgementCleanup(), 1, TimeUnit.MINUTES);

        this.context = context;
    }

    public String registerEvents(User user, List<AlarmEvent> alarmEvents) {
        String alarmCode = UUID.randomUUID().toString();
        synchronized (alarmCodes) {
            // If a random code is already in use, the existing entry is kept and the same code is
            // still returned.
            if (!alarmCodes.containsKey(alarmCode)) {
                alarmCodes.put(alarmCode, new AwaitingAcknowledgement(user, alarmEvents));
            }
        }
        return alarmCode;
    }

    /**
     * Acknowledge events associated with a registered alarmCode that was received via an email
     * from a user with matching email addresses.
     * @param email email address of the sender of the email
     * @param alarmCode alarm code
     * @return success
     */
    public boolean acknowledgeCode(String email, String alarmCode) {
        synchronized (alarmCodes) {
            AwaitingAcknowledgement ack = alarmCodes.get(alarmCode);

            if (ack == null) {
                log.debugf("Pop3 acknowledgement with alarmcode %s not found; skipping acknowledgement.", alarmCode);
                return false;
            }

            User user = ack.user;

            // On a sender mismatch the entry stays, so a later email from the right address can
            // still use the code until cleanup drops it.
            if (emailBelongsToUser(email, user)) {
                // Removing before acknowledging makes each code work at most once.
                alarmCodes.remove(alarmCode);

                // The acknowledging user's path goes with the acknowledgement so the alarm manager
                // records who acknowledged.
                PropertySet associatedData = new PropertySetBuilder()
                    .set(CommonAlarmProperties.AckUser, user.getPath())
                    .build();

                List<AlarmEvent> alarmEvents = ack.alarmEvents;

                if (log.isDebugEnabled()) {
                    for (AlarmEvent alarmEvent : alarmEvents) {
                        log.debugf("User '%s' acknowledged AlarmEvent '%s'.", user.get(User.Username), alarmEvent.getId());
                    }
                }

                context.getAlarmManager().acknowledge(
                    alarmEvents.stream().map(AlarmEvent::getId).collect(Collectors.toList()),
                    new EventData(associatedData)
                );

                return true;
            }

            return false;
        }
    }

    private boolean emailBelongsToUser(String email, User user) {
        // Only contacts of the email type count, and the address must match exactly with case; a
        // null email matches nothing.
        return user.getContactInfo().stream()
            .filter(i -> ContactType.EMAIL.getContactType().equals(i.getContactType()))
            .anyMatch(e -> e.getValue().equals(email));
    }

    public static String messageWith(UUID systemId, String alarmCode) {
        return String.format(EMAIL_BODY_MESSAGE, systemId, alarmCode);
    }

    private class OrphanedAcknowledgementCleanup implements Runnable {
        @Override
        public void run() {
            long now = System.nanoTime();
            synchronized (alarmCodes) {
                Iterator<AwaitingAcknowledgement> iterator = alarmCodes.values().iterator();

                while (iterator.hasNext()) {
                    AwaitingAcknowledgement awaiting = iterator.next();

                    // Despite the variable name, this is minutes. convert truncates, so an entry
                    // 60.9 minutes old gives 60 and is kept; at 61 minutes it is removed on the
                    // next run.
                    long hoursElapsed = TimeUnit.MINUTES.convert(now - awaiting.createdAtNanos, TimeUnit.NANOSECONDS);

                    if (hoursElapsed > 60) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    private class AwaitingAcknowledgement {
        /**
         * nanoTime is only compared with other nanoTime readings, which keeps the age unaffected
         * by wall-clock changes.
         */
        private final long createdAtNanos = System.nanoTime();
        private final User user;
        private final List<AlarmEvent> alarmEvents;

        private AwaitingAcknowledgement(User user, List<AlarmEvent> alarmEvents) {
            this.user = user;
            this.alarmEvents = alarmEvents;
        }
    }
}
