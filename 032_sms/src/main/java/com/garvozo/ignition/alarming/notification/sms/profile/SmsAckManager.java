/*
 * Tracks short reply codes sent out with alarm SMS messages and turns a matching reply into a bulk
 * alarm acknowledgement. A caller registers a user and their alarm events and gets back a
 * six-character code. An inbound SMS whose text equals that code, or the code with its leading
 * character pairs swapped, acknowledges those events, provided the sender's number matches one of
 * the user's SMS contacts. Every access to the shared code map is synchronized on the map itself.
 * A task scheduled once a minute drops old entries, and onShutdown must be called to unregister
 * that task.
 */
package com.garvozo.ignition.alarming.notification.sms.profile;

import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.garvozo.ignition.alarming.notification.sms.airlink.InboundSms;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertySetBuilder;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.alarming.AlarmManager;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.RandomStringUtils;

public class SmsAckManager {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final LoggerEx log = LoggerEx.newBuilder().build("alarm.Notification.Sms." + getClass().getSimpleName());

    /**
     * Maps each outstanding code to the user and events it was sent for. Only generated codes are
     * stored, never their swapped forms. Every read and write holds this map's monitor, including
     * the cleanup task's.
     */
    private final Map<String, AwaitingAcknowledgement> alarmCodes = Maps.newHashMap();

    private final AlarmManager alarmManager;
    private final GatewayContext context;
    private final String profileName;
    private final BiConsumer<User, List<AlarmEvent>> auditCallback;

    public SmsAckManager(GatewayContext context,
                         String profileName,
                         BiConsumer<User, List<AlarmEvent>> auditCallback) {
        this.context = context;
        this.profileName = profileName;
        this.auditCallback = auditCallback;
        alarmManager = context.getAlarmManager();

        // The task is identified by an owner string that includes the profile name plus a fixed
        // task name. onShutdown must pass the same two strings to remove it.
        context.getExecutionManager().registerAtFixedRate(
            String.format("SmsAckManager[%s]", profileName),
            "OrphanedAcknowledgementCleanup",
            new OrphanedAcknowledgementCleanup(),
            1,
            TimeUnit.MINUTES
        );
    }

    public void onShutdown() {
        context.getExecutionManager().unRegister(
            String.format("SmsAckManager[%s]", profileName),
            "OrphanedAcknowledgementCleanup"
        );
    }

    /**
     * numericOnlyCode must not be null, because it is unboxed when passed to nextAlarmCode. The
     * code is chosen under one hold of the lock and stored under a second one. If another thread
     * stored the same code in between, the existing entry is kept and the code is returned without
     * storing these events.
     */
    public String registerAlarms(User user, List<AlarmEvent> alarmEvents, Boolean numericOnlyCode) {
        String alarmCode = nextAlarmCode(numericOnlyCode);
        synchronized (alarmCodes){
            if (alarmCodes.containsKey(alarmCode)) {
                return alarmCode;
            }
            alarmCodes.put(alarmCode, new AwaitingAcknowledgement(user, alarmEvents));
            return alarmCode;
        }
    }

    public void smsReceived(InboundSms sms) {
        // Alphanumeric codes are stored in lower case, so the reply is lowercased to match. The
        // whole message text is used as the code, so any extra words or surrounding whitespace
        // make the lookup miss.
        acknowledgeAlarm(sms.message().toLowerCase(), sms.from());
    }

    /**
     * Search the list of registered alarms codes, pick the right
     * alarms for the code, verify the number sending the
     * code belongs to the user we originally sent the code to,
     * then submit the alarm acknowledgement. If any of those
     * things fail, don't acknowledge the alarm.
     *
     * @param alarmCode The code received via SMS
     * @param incomingNumber The source phone number
     */
    private void acknowledgeAlarm(String alarmCode, String incomingNumber) {
        synchronized (alarmCodes) {
            // The reply is checked both as typed and with its first character pairs swapped, so
            // either form finds an entry stored under the generated code.
            String swappedCode = vzwCharSwap(alarmCode);
            if (!alarmCodes.containsKey(alarmCode)
                && !alarmCodes.containsKey(swappedCode)) {
                log.warnf("Received an incoming SMS for an alarm code that is not registered: '%s'.", alarmCode);
                return;
            }
            // When only the swapped form is registered, the direct lookup yields null and the
            // swapped lookup is used. ack cannot be null here because of the check above.
            AwaitingAcknowledgement ack = alarmCodes.get(alarmCode);
            if (ack == null) {
                ack = alarmCodes.get(swappedCode);
            }
            User user = ack.user;
            boolean matchingPhoneNumber = incomingNumberBelongsToUser(incomingNumber, user);
            // Both forms are removed so the code cannot be used twice. A reply from a non-matching
            // number leaves the entry in place, either for a later reply from the right number or
            // for the cleanup task.
            if (matchingPhoneNumber) {
                alarmCodes.remove(alarmCode);
                alarmCodes.remove(swappedCode);

                PropertySet associatedData = new PropertySetBuilder().set(CommonAlarmProperties.AckUser, user.getPath()).build();
                List<AlarmEvent> alarmEvents = ack.alarmEvents;
                if (log.isDebugEnabled()) {
                        for (AlarmEvent alarmEvent : alarmEvents) {
                            log.debugf("User '%s' acknowledged AlarmEvent '%s'.", user.get(User.Username), alarmEvent.getId());
                        }

                }
                // The events are acknowledged in one bulk call with the user's path attached as
                // the acknowledging user. The audit callback then runs while the map lock is still
                // held.
                alarmManager.acknowledgeBulk(alarmEvents.stream().map(AlarmEvent::getId).toList(), new EventData(associatedData));
                auditCallback.accept(ack.user, alarmEvents);
                return;
            }
        }
        // Reached only when a registered code arrived from a number that matched none of the
        // user's SMS contacts.
        log.warnf("Received an Acknowledge for an alarm from a number (%s) that wasn't sent that alarm!", incomingNumber);
    }

    /**
     * True when at least one of the user's contacts is of SMS type and normalizes to the same
     * E.164 string as the sender. A contact that fails to parse is logged and counted as no match,
     * so one bad entry does not stop the others from being checked.
     */
    private boolean incomingNumberBelongsToUser(String incomingNumber, User user) {
        return !Collections2.filter(user.getContactInfo(),
            contactInfo -> {
                try {
                    boolean smsContact = ContactType.SMS.getContactType().equals(contactInfo.getContactType());
                    boolean sameNumber = smsContact && asE164(contactInfo.getValue()).equals(asE164(incomingNumber));
                    return smsContact && sameNumber;
                } catch (Exception e) {
                    log.warnf("Error recognizing phone number.", e);
                }
                return false;
            }).isEmpty();
    }

    /**
     * Draws six random characters: digits only, or letters and digits lowercased. The loop redraws
     * while either the code or its swapped form is already stored. As a result, a reply in either
     * form of the new code can match only the new entry.
     */
    private String nextAlarmCode(boolean numericOnlyCode){
        String key;
        if (numericOnlyCode) {
            key = RandomStringUtils.random(6, 0, 0, false, true, null, RANDOM);
        } else {
            key = RandomStringUtils.random(6, 0, 0, true, true, null, RANDOM).toLowerCase();
        }
        synchronized (alarmCodes) {
            String swappedKey = vzwCharSwap(key);
            while (alarmCodes.containsKey(key) || alarmCodes.containsKey(swappedKey)) {
                if (numericOnlyCode) {
                    key = RandomStringUtils.random(6, 0, 0, false, true, null, RANDOM);
                } else {
                    key = RandomStringUtils.random(6, 0, 0, true, true, null, RANDOM).toLowerCase();
                }
                swappedKey = vzwCharSwap(key);
            }
            return key;
        }
    }

    /**
     * Swaps characters in adjacent pairs starting at index 0, but the loop bound is half the
     * length, so only pairs that start below it are swapped. For six characters the bound is 3, so
     * pairs at 0 and 2 swap and abcdef becomes badcef. Input shorter than two characters comes
     * back unchanged, and applying the method twice restores the input.
     */
    private String vzwCharSwap(String code) {
        char[] cs = code.toCharArray();
        for (int i = 0; i < code.length()/2; i+=2) {
            // The three XORs exchange cs[i] and cs[i+1] without a temporary variable.
            cs[i] = (char) (cs[i] ^ cs[i+1]);
            cs[i+1] = (char) (cs[i+1] ^ cs[i]);
            cs[i] = (char) (cs[i] ^ cs[i+1]);
        }
        return new String(cs);
    }

    /**
     * Strips everything but digits, then parses using the JVM's default country, so a leading '+'
     * is lost and both numbers compared are read alike. Without a default country the digits are
     * read as an international number, country code first.
     */
    private static String asE164(String number) throws Exception {
        String normalized = PhoneNumberUtil.normalizeDigitsOnly( number );
        String countryCode = Locale.getDefault().getCountry();
        if (countryCode.isEmpty()) {
            normalized = "+" + normalized;
        }
        // A parse failure is thrown to the caller, which treats it as no match.
        Phonenumber.PhoneNumber phoneNumber = PhoneNumberUtil.getInstance().parse( normalized, countryCode );
        return PhoneNumberUtil.getInstance().format( phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164 );
    }

    /**
     * Pending entry for one registered code, holding the recipient and the events that a matching
     * reply acknowledges. Its nanoTime stamp is meaningful only as a difference taken within this
     * JVM, which is how the cleanup task uses it.
     */
    private static class AwaitingAcknowledgement {

        // keep track of time created so we can periodically time these out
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
                    AwaitingAcknowledgement awaiting = iterator.next();
                    // TimeUnit.convert truncates, so an entry becomes eligible only after six
                    // whole minutes: 5 min 59 s converts to 5 and is kept, while 6 min converts to
                    // 6 and is removed. With the one-minute schedule, an entry goes between six
                    // and about seven minutes after creation. Removing through the values iterator
                    // removes the whole map entry.
                    long minutesElapsed = TimeUnit.MINUTES.convert(now - awaiting.createdAtNanos, TimeUnit.NANOSECONDS);
                    if (minutesElapsed > 5) {
                        iterator.remove();
                    }
                }
            }
        }
    }
}
