/*
 * Runs the SMS notification profile end to end against a fake modem on loopback UDP, then drives
 * the acknowledgement manager directly under a country-less locale. In the first test the profile
 * sends a hex-encoded text to the modem socket, the test answers with the modem's acknowledgement,
 * pulls the six-digit code out of the text, and sends it back to the profile's receive port.
 * Gateway services are fakes whose named methods return fixed values or call handlers that
 * complete futures. The second test shows that a reply's digits still match the user's formatted
 * number when the default locale has no country.
 */
package com.garvozo.ignition.alarming.notification.sms.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.alarming.Fakes;
import com.garvozo.ignition.alarming.TestNotification;
import com.garvozo.ignition.alarming.notification.sms.airlink.InboundSms;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.BasicAlarmEvent;
import com.garvozo.ignition.common.alarming.config.WellKnownAlarmPropertyDirectory;
import com.garvozo.ignition.common.config.PropertyResolver;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.gateway.alarming.AlarmManager;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

class SmsNotificationProfileTest {

    @Test
    void textGoesOutThroughTheModemAndTheRepliedCodeAcknowledgesTheAlarm() throws Exception {
        // The default locale is process-wide, so it is saved here and restored in the finally
        // block to keep it from leaking into other tests.
        Locale locale = Locale.getDefault();
        // Replies are matched to the user's number in E.164 form, read for the gateway's country.
        Locale.setDefault(Locale.US);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        int receivePort;
        // Binding to port 0 makes the OS pick a free port; the probe closes at once so the profile
        // can bind that port itself as its receive port.
        try (DatagramSocket probe = new DatagramSocket(0, loopback)) {
            receivePort = probe.getLocalPort();
        }
        // Completed by the acknowledgeBulk handler; the last assertion waits on it for up to ten
        // seconds.
        CompletableFuture<Collection<?>> acknowledged = new CompletableFuture<>();
        // The acknowledgeBulk handler gets the call's arguments as an array; args[0] is the
        // collection later compared with the event's id, and the empty set is the call's return
        // value.
        AlarmManager alarms = Fakes.of(AlarmManager.class, Map.of(
            "getPropertyResolver", (PropertyResolver) WellKnownAlarmPropertyDirectory::get,
            "acknowledgeBulk", (Function<Object[], Object>) args -> {
                acknowledged.complete((Collection<?>) args[0]);
                return Set.of();
            }));
        // The redundancy fake answers isMaster with true, and the execution manager fake answers
        // nothing.
        GatewayContext gateway = Fakes.of(GatewayContext.class, Map.of(
            "getAlarmManager", alarms,
            "getRedundancyManager", Fakes.of(RedundancyManager.class, Map.of("isMaster", true)),
            "getExecutionManager", Fakes.of(ExecutionManager.class, Map.of())));
        DecodedResource<?> resource = Fakes.of(DecodedResource.class, Map.of("name", "Airlink", "enabled", true));

        try (DatagramSocket modem = new DatagramSocket(0, loopback)) {
            // Without a timeout, a profile that never sends would leave receive blocked forever;
            // with one, it throws after ten seconds.
            modem.setSoTimeout(10_000);
            // Sends go to the modem socket's loopback port, and replies are read on the probed
            // receive port.
            SmsNotificationProfileConfig config = new SmsNotificationProfileConfig(
                loopback.getHostAddress(), modem.getLocalPort(), receivePort, null, 17341, 17342, true, true, null);
            @SuppressWarnings({"unchecked", "rawtypes"})
            SmsNotificationProfile profile = (SmsNotificationProfile) new SmsNotificationProfileExtensionPoint()
                .createNewProfile(gateway, (DecodedResource) resource, config);
            // Startup must come before sendNotification; the finally block shuts the profile down
            // even when an assertion fails.
            profile.onStartup();
            try {
                BasicAlarmEvent event = new BasicAlarmEvent(
                    QualifiedPath.of("prov", "default", "tag", "Tank/Level", "alm", "High Level"), "Tank/Level", AlarmPriority.High);
                // The contact is stored formatted as "+1 (555) 010-2000", while the modem payload
                // must carry it as the bare digits 15550102000.
                TestNotification notification = new TestNotification(new BasicUser("default", "ops", List.of(),
                    List.of(new ContactInfo(ContactType.SMS.getContactType(), "+1 (555) 010-2000"))), event);
                // With this event, "{name} at {displayPath}" renders as "High Level at
                // Tank/Level"; the acknowledge line's %s takes the generated code.
                notification.set(SmsProperties.MESSAGE, "{name} at {displayPath}");
                notification.set(SmsProperties.ACKNOWLEDGE_MESSAGE, "Reply %s to acknowledge");
                notification.set(SmsProperties.TEST_MODE, false);

                profile.sendNotification(notification);

                // The modem takes <<<number,ASCII,length,hex text>>> and answers ACK0ACK.
                DatagramPacket sent = new DatagramPacket(new byte[1024], 1024);
                // Blocks until the profile's datagram arrives or the ten-second timeout throws.
                modem.receive(sent);
                String payload = new String(sent.getData(), 0, sent.getLength(), StandardCharsets.US_ASCII);
                // Group 1 is the destination number, group 2 the declared length, group 3 the
                // message as hex.
                Matcher m = Pattern.compile("<<<(\\d+),ASCII,(\\d+),(\\p{XDigit}+)>>>").matcher(payload);
                assertTrue(m.matches(), payload);
                String text = new String(HexFormat.of().parseHex(m.group(3)), StandardCharsets.US_ASCII);
                // The answer goes to the socket the profile sent from, not to the receive port;
                // the outcome should only become "done" after it.
                modem.send(new DatagramPacket("ACK0ACK".getBytes(StandardCharsets.US_ASCII), 7, sent.getSocketAddress()));
                assertEquals("done", notification.outcome.get(10, TimeUnit.SECONDS));

                assertEquals("15550102000", m.group(1));
                // The declared length counts the characters of the decoded text, not the hex
                // digits, which are twice as many.
                assertEquals(text.length(), Integer.parseInt(m.group(2)));
                // The text must be exactly "High Level at Tank/Level", a newline, then "Reply
                // NNNNNN to acknowledge" with a six-digit code, captured for the reply.
                Matcher code = Pattern.compile("High Level at Tank/Level\nReply (\\d{6}) to acknowledge").matcher(text);
                assertTrue(code.matches(), text);

                // The operator's reply comes in through the modem to the profile's receive port.
                String reply = "<<<15550102000,ASCII,6," + HexFormat.of().formatHex(code.group(1).getBytes(StandardCharsets.US_ASCII)) + ">>>";
                // This reply goes to the profile's receive port and uses the same framing as
                // outbound texts, with length 6 for the six-digit code.
                modem.send(new DatagramPacket(reply.getBytes(StandardCharsets.US_ASCII), reply.length(),
                    new InetSocketAddress(loopback, receivePort)));
                // Exactly one id must be acknowledged, and it must be this event's.
                assertEquals(List.of(event.getId()), List.copyOf(acknowledged.get(10, TimeUnit.SECONDS)));
            } finally {
                profile.onShutdown();
                Locale.setDefault(locale);
            }
        }
    }

    @Test
    void replyAcknowledgesTheAlarmWhenTheGatewayLocaleHasNoCountry() {
        Locale locale = Locale.getDefault();
        // Locale.ENGLISH has a language but no country, so the number cannot be read with a
        // country taken from the locale.
        Locale.setDefault(Locale.ENGLISH);
        CompletableFuture<Collection<?>> acknowledged = new CompletableFuture<>();
        // Only acknowledgeBulk is faked, because no profile is started and nothing is sent.
        AlarmManager alarms = Fakes.of(AlarmManager.class, Map.of(
            "acknowledgeBulk", (Function<Object[], Object>) args -> {
                acknowledged.complete((Collection<?>) args[0]);
                return Set.of();
            }));
        GatewayContext gateway = Fakes.of(GatewayContext.class, Map.of(
            "getAlarmManager", alarms,
            "getExecutionManager", Fakes.of(ExecutionManager.class, Map.of())));
        try {
            // The manager is built directly with the profile name "Airlink" and a callback that
            // ignores the user and events it gets.
            SmsAckManager ackManager = new SmsAckManager(gateway, "Airlink", (user, events) -> { });
            BasicAlarmEvent event = new BasicAlarmEvent(
                QualifiedPath.of("prov", "default", "tag", "Tank/Level", "alm", "High Level"), "Tank/Level", AlarmPriority.High);
            // registerAlarms returns the code the user would send back to acknowledge this event.
            String code = ackManager.registerAlarms(new BasicUser("default", "ops", List.of(),
                List.of(new ContactInfo(ContactType.SMS.getContactType(), "+1 (555) 010-2000"))), List.of(event), true);

            // The inbound message carries the sender as bare digits and the code as plain text,
            // with no modem framing.
            ackManager.smsReceived(new InboundSms("15550102000", code));

            // getNow does not wait, so acknowledgement must finish before smsReceived returns;
            // otherwise the empty default fails the assertion.
            assertEquals(List.of(event.getId()), List.copyOf(acknowledged.getNow(List.of())));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
