/*
 * Issues a random code for each list of alarm events sent to a user, and later acknowledges those
 * events through the gateway alarm manager when a reply carrying that code comes from one of the
 * user's email addresses. messageWith and EMAIL_BODY_PATTERN format and parse the body token that
 * carries the system id and the code. A cleanup task registered in the constructor runs every
 * minute and drops codes that have waited about an hour. Registration, acknowledgement and cleanup
 * all touch the map only under its monitor, so they can run on different threads.
 */
package com.garvozo.ignition.alarming.notification.email;

import com.google.common.collect.Maps;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.Property;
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

/**
 * Keeps track of pending acknowledgements sent by email, and determines
 * if an email is valid for acknowledging a specific set of alarm events.
 */
public class Pop3AckManager {

    private final LoggerEx log;

    private final GatewayContext context;
    /**
     * Maps each issued code to the user and events it covers; an entry leaves only when it is
     * acknowledged or expires.
     */
    private final Map<String, AwaitingAcknowledgement> alarmCodes = Maps.newHashMap();

    public static final String EMAIL_BODY_MESSAGE = "Pop3AckId:%s:%s";
    /**
     * Both groups accept word characters and hyphens, so UUID strings match: group 1 is the system
     * id and group 2 the alarm code, in the order messageWith writes them.
     */
    public static final Pattern EMAIL_BODY_PATTERN = Pattern.compile(String.format(EMAIL_BODY_MESSAGE,
        "([\\w-]+)",
        "([\\w-]+)"));

    public Pop3AckManager(GatewayContext context, String profileName) {
        log = LoggerEx.newBuilder().build("alarm.Notification.Email." + this.getClass().getSimpleName());
        // The task name includes the profile name, so each profile's manager registers its own
        // cleanup task.
        context.getExecutionManager()
            .registerAtFixedRate(String.format("Pop3AckManager[%s]", profileName),
                "OrphanedAcknowledgementCleanup",
                new OrphanedAcknowledgementCleanup(), 1, TimeUnit.MINUTES);
        this.context = context;
    }

    public String registerEvents(User user, List<AlarmEvent> alarmEvents) {
        String alarmCode = UUID.randomUUID().toString();
        synchronized (alarmCodes) {
            if (!alarmCodes.containsKey(alarmCode)) {
                alarmCodes.put(alarmCode, new AwaitingAcknowledgement(user, alarmEvents));
            }
        }
        return alarmCode;
    }

    /**
     * Returns false, and keeps the entry, when the code is unknown or expired or the sender is not
     * one of the user's emails, so the right user can still acknowledge later.
     */
    public boolean acknowledgeCode(String email, String alarmCode) {
        synchronized (alarmCodes) {
            AwaitingAcknowledgement ack = alarmCodes.get(alarmCode);
            if (ack == null) {
                log.debugf("Pop3 acknoledgement with alarmcode %s not found; skipping acknowledgement.", alarmCode);
                return false;
            }
            User user = ack.user;
            if (!emailBelongsToUser(email, user)) {
                return false;
            }
            // Removing before acknowledging, inside the same lock, means a code acknowledges its
            // events at most once even if two replies arrive together.
            alarmCodes.remove(alarmCode);
            PropertySet associatedData = new PropertySetBuilder()
                .set((Property) CommonAlarmProperties.AckUser, user.getPath()).build();
            List<AlarmEvent> alarmEvents = ack.alarmEvents;
            if(log.isDebugEnabled()) {
                for (AlarmEvent alarmEvent : alarmEvents) {
                    log.debugf("User '%s' acknowledged AlarmEvent '%s'.", user.get(User.Username), alarmEvent.getId());
                }
            }
            context.getAlarmManager().acknowledge(alarmEvents.stream()
                    .map(AlarmEvent::getId).collect(Collectors.toList()),
                new EventData(associatedData));
            return true;
        }
    }

    private boolean emailBelongsToUser(String email, User user) {
        // Only contacts of the email type are checked, with exact case-sensitive String.equals, so
        // "Ops@x" does not match "ops@x".
        return user.getContactInfo().stream()
            .filter(i -> ContactType.EMAIL.getContactType().equals(i.getContactType()))
            .anyMatch(e -> e.getValue().equals(email));
    }

    private class AwaitingAcknowledgement {
        /**
         * Uses nanoTime so the age measured by the cleanup task is not affected by wall-clock
         * changes.
         */
        private final long createdAtNanos = System.nanoTime();
        private final User user;
        private final List<AlarmEvent> alarmEvents;

        private AwaitingAcknowledgement(User user, List<AlarmEvent> alarmEvents) {
            this.user = user;
            this.alarmEvents = alarmEvents;
        }
    }

    private class OrphanedAcknowledgementCleanup implements Runnable {
        @Override
        public void run() {
            long now = System.nanoTime();
            synchronized (alarmCodes) {
                Iterator<AwaitingAcknowledgement> iterator = alarmCodes.values().iterator();
                while (iterator.hasNext()) {
                    AwaitingAcknowledgement ack = iterator.next();
                    // The conversion truncates, so an entry 60 min 59 s old gives 60 and stays,
                    // while one 61 min old gives 61 and is removed on the next run.
                    long hoursElapsed = TimeUnit.MINUTES.convert(now - ack.createdAtNanos, TimeUnit.NANOSECONDS);
                    if (hoursElapsed > 60) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * The system id is written using its UUID string form.
     */
    public static String messageWith(UUID systemId, String alarmCode) {
        return String.format(EMAIL_BODY_MESSAGE, systemId, alarmCode);
    }

}
