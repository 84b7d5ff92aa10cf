/*
 * Runs the real e-mail profile against GreenMail's SMTP and POP3 servers. A faked gateway records
 * acknowledgements and captures the POP3 poll task instead of scheduling it. Each test builds a
 * profile through the extension point, sends one notification about one event to one operator, and
 * reads the delivered mail. The ack tests then acknowledge either through the link id or through a
 * reply quoting the code, and check the ids and ack data that reached the alarm manager.
 */
package com.garvozo.ignition.alarming.notification.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.alarming.Fakes;
import com.garvozo.ignition.alarming.TestNotification;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.BasicAlarmEvent;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.config.WellKnownAlarmPropertyDirectory;
import com.garvozo.ignition.common.config.PropertyResolver;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.gateway.alarming.AlarmManager;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.secrets.Plaintext;
import com.garvozo.ignition.gateway.secrets.SecretConfig;
import com.garvozo.ignition.gateway.secrets.SystemEncryptionService;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import jakarta.mail.internet.MimeMessage;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class EmailNotificationProfileTest {

    @RegisterExtension
    final GreenMailExtension smtp = new GreenMailExtension(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3));

    /**
     * Completes with the argument array of the first acknowledge call; later calls leave it
     * unchanged.
     */
    private final CompletableFuture<Object[]> acknowledged = new CompletableFuture<>();
    private final AtomicReference<Runnable> pop3Poll = new AtomicReference<>();
    private final GatewayContext gateway = Fakes.of(GatewayContext.class, Map.of(
        "getAlarmManager", Fakes.of(AlarmManager.class, Map.of(
            "getPropertyResolver", (PropertyResolver) WellKnownAlarmPropertyDirectory::get,
            "acknowledge", (Function<Object[], Object>) args -> acknowledged.complete(args))),
        "getExecutionManager", Fakes.of(ExecutionManager.class, Map.of("register", (Function<Object[], Object>) args -> {
            // The third argument of register is taken as the task. Running it by hand makes the
            // poll happen exactly when the reply is already in the mailbox.
            pop3Poll.set((Runnable) args[2]);
            return null;
        })),
        // The POP3 password is stored sealed; the gateway's encryption service opens it.
        "getSystemEncryptionService", Fakes.of(SystemEncryptionService.class,
            Map.of("decryptFromJson", (Function<Object[], Object>) args -> Plaintext.fromString("secret")))));
    private final BasicAlarmEvent event = new BasicAlarmEvent(
        QualifiedPath.of("prov", "default", "tag", "Tank/Level", "alm", "High Level"), "Tank/Level", AlarmPriority.High);
    private final BasicUser operator = new BasicUser("default", "ops", List.of(),
        List.of(new ContactInfo(ContactType.EMAIL.getContactType(), "ops@plant.example")));

    @Test
    void profileMailsTheMessageItBuildsFromTheAlarmEvent() throws Exception {
        MimeMessage mail = send(new EmailNotificationProfileConfig.TwoWay(), new EmailNotificationProfileConfig.TwoWayPop3());

        // {name} became the alarm name and {displayPath} the event's display path, in both the
        // subject and the body.
        assertEquals("Alarm High Level at Tank/Level", mail.getSubject());
        assertEquals("Check the level of Tank/Level.", mail.getContent().toString().trim());
        assertEquals("ops@plant.example", mail.getAllRecipients()[0].toString());
        assertEquals("gateway@plant.example", mail.getFrom()[0].toString());
    }

    @Test
    void linkInTwoWayMailAcknowledgesTheAlarmAsTheNotifiedUser() throws Exception {
        // The notification manager starts the acknowledgement links when the module sets up.
        EmailAckManager.initialize(gateway);
        // The host passed to the two-way settings is the one the link regex below expects.
        MimeMessage mail = send(new EmailNotificationProfileConfig.TwoWay(true, "gw.plant.example:8043", true),
            new EmailNotificationProfileConfig.TwoWayPop3());

        // Captures the id that follows ?id=, up to the first whitespace.
        Matcher link = Pattern.compile("https://gw\\.plant\\.example:8043/data/alarm-notification/ack\\?id=(\\S+)")
            .matcher(mail.getContent().toString());
        assertTrue(link.find(), mail.getContent().toString());
        // What the acknowledgement page posts for the id in the link.
        assertTrue(EmailAckManager.get().acknowledgeEvents(link.group(1), Set.of(event.getId()), "on my way"));

        // The first argument is the acknowledged ids and the second the ack data. Set.copyOf
        // compares them without depending on order or collection type.
        Object[] ack = acknowledged.get(5, TimeUnit.SECONDS);
        assertEquals(Set.of(event.getId()), Set.copyOf((Collection<?>) ack[0]));
        EventData ackData = (EventData) ack[1];
        assertEquals(operator.getPath(), ackData.get(CommonAlarmProperties.AckUser));
        assertEquals("on my way", ackData.get(CommonAlarmProperties.AckNotes));
        assertTrue(EmailAckManager.get().getEvents(link.group(1)).isEmpty(), "the link works once");
    }

    @Test
    void replyByMailWithTheCodeAcknowledgesTheAlarm() throws Exception {
        // Creates the POP3 account that the profile logs into with user alarms; its password
        // matches the value the fake encryption service returns for any sealed input.
        smtp.setUser("alarms@plant.example", "alarms", "secret");
        // POP3 points at GreenMail on localhost with the stored password in sealed form, which the
        // profile must decrypt through the gateway before it can log in.
        MimeMessage mail = send(new EmailNotificationProfileConfig.TwoWay(), new EmailNotificationProfileConfig.TwoWayPop3(
            true, false, true, "127.0.0.1", smtp.getPop3().getPort(), "alarms",
            SecretConfig.embedded(new JsonPrimitive("sealed")), null, 60_000L));
        // The sent mail must carry a code matching the POP3 manager's body pattern, and the reply
        // quotes the whole match.
        Matcher code = Pop3AckManager.EMAIL_BODY_PATTERN.matcher(mail.getContent().toString());
        assertTrue(code.find(), mail.getContent().toString());

        // The operator replies to the gateway's POP3 mailbox, quoting the code; the profile's poll reads the reply.
        GreenMailUtil.sendTextEmail("alarms@plant.example", "ops@plant.example", "Re: " + mail.getSubject(),
            "Acknowledged.\n> " + code.group(), smtp.getSmtp().getServerSetup());
        // Two messages: the notification and the operator's reply.
        assertTrue(smtp.waitForIncomingEmail(2));
        // One poll reads the reply, finds the code and acknowledges the event.
        pop3Poll.get().run();

        Object[] ack = acknowledged.get(5, TimeUnit.SECONDS);
        assertEquals(List.of(event.getId()), List.copyOf((Collection<?>) ack[0]));
        assertEquals(operator.getPath(), ((EventData) ack[1]).get(CommonAlarmProperties.AckUser));
    }

    /**
     * Builds a config with only the SMTP host and port set, creates and starts the profile, and
     * sends one notification. It waits up to 10 s for done and returns the first received message.
     * That is always the notification, because every test calls send before any other mail goes
     * out.
     */
    private MimeMessage send(EmailNotificationProfileConfig.TwoWay twoWay, EmailNotificationProfileConfig.TwoWayPop3 pop3) throws Exception {
        EmailNotificationProfileConfig config = new EmailNotificationProfileConfig(
            new EmailNotificationProfileConfig.Settings(false, null, "127.0.0.1", smtp.getSmtp().getPort(), false, null, null),
            twoWay, pop3, null, new EmailNotificationProfileConfig.Advanced());
        DecodedResource<?> resource = Fakes.of(DecodedResource.class, Map.of("name", "Plant Email", "enabled", true));
        @SuppressWarnings({"unchecked", "rawtypes"})
        EmailNotificationProfile profile = (EmailNotificationProfile) new EmailNotificationProfileExtensionPoint()
            .createNewProfile(gateway, (DecodedResource) resource, config);
        profile.onStartup();

        TestNotification notification = new TestNotification(operator, event);
        notification.set(EmailProperties.FROM_ADDRESS, "gateway@plant.example");
        notification.set(EmailProperties.SUBJECT, "Alarm {name} at {displayPath}");
        notification.set(EmailProperties.MESSAGE, "Check the level of {displayPath}.");
        // Test mode off, so the profile actually sends to the GreenMail SMTP server.
        notification.set(EmailProperties.TEST_MODE, false);
        profile.sendNotification(notification);

        assertEquals("done", notification.outcome.get(10, TimeUnit.SECONDS));
        assertTrue(smtp.waitForIncomingEmail(1));
        return smtp.getReceivedMessages()[0];
    }
}
