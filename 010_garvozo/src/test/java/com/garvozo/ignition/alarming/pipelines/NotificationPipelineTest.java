/*
 * Builds one-block alarm pipelines around a notification block and checks who gets notified once
 * an event leaves it. The first test wires a real e-mail profile to an in-process SMTP server and
 * expects one mail per roster user, with subject and body rendered from the event. The second uses
 * fake profiles that record their name when asked to send, and shows that a disabled profile is
 * skipped for a running one. Both run through runOneEvent, which points the block's output at a
 * no-op end block, waits until the event's tracking context is destroyed, then runs the check
 * before stopping the pipeline. Gateway, roster and profile lookups are fakes that answer named
 * methods with fixed values or handlers.
 */
package com.garvozo.ignition.alarming.pipelines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.alarming.AlarmNotificationContext;
import com.garvozo.ignition.alarming.Fakes;
import com.garvozo.ignition.alarming.common.pipelines.CommonBlockProperties;
import com.garvozo.ignition.alarming.common.pipelines.NotificationBlockProperties;
import com.garvozo.ignition.alarming.notification.AlarmNotificationManager;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfile;
import com.garvozo.ignition.alarming.notification.NotificationContext;
import com.garvozo.ignition.alarming.notification.email.EmailNotificationProfileConfig;
import com.garvozo.ignition.alarming.notification.email.EmailNotificationProfileExtensionPoint;
import com.garvozo.ignition.alarming.notification.email.EmailProperties;
import com.garvozo.ignition.alarming.pipelines.blocks.NoOpBlock;
import com.garvozo.ignition.alarming.pipelines.blocks.NotificationBlock;
import com.garvozo.ignition.alarming.pipelines.blocks.PipelineBlock;
import com.garvozo.ignition.alarming.roster.RosterManager;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.BasicAlarmEvent;
import com.garvozo.ignition.common.alarming.config.WellKnownAlarmPropertyDirectory;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.PropertyResolver;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.gateway.alarming.AlarmManager;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import jakarta.mail.internet.MimeMessage;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.function.Executable;

class NotificationPipelineTest {

    /**
     * A non-static registered extension gives each test its own SMTP server on a dynamic port, so
     * mail from one test never shows up in another.
     */
    @RegisterExtension
    final GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    @Test
    void notificationBlockMailsEachUserOnTheRosterThenLetsTheEventGo() throws Throwable {
        // Work the gateway would schedule runs at once here, delays included.
        ExecutionManager execution = Fakes.of(ExecutionManager.class, Map.of("executeOnce",
            (Function<Object[], Object>) args -> {
                ((Runnable) args[0]).run();
                return null;
            }));
        // The alarm manager fake resolves property names through
        // WellKnownAlarmPropertyDirectory::get.
        GatewayContext gateway = Fakes.of(GatewayContext.class, Map.of(
            "getExecutionManager", execution,
            "getAlarmManager", Fakes.of(AlarmManager.class,
                Map.of("getPropertyResolver", (PropertyResolver) WellKnownAlarmPropertyDirectory::get))));

        DecodedResource<?> resource = Fakes.of(DecodedResource.class, Map.of("name", "Plant Email", "enabled", true));
        EmailNotificationProfileConfig emailConfig = new EmailNotificationProfileConfig(
            new EmailNotificationProfileConfig.Settings(false, null, "127.0.0.1", smtp.getSmtp().getPort(), false, null, null),
            new EmailNotificationProfileConfig.TwoWay(), new EmailNotificationProfileConfig.TwoWayPop3(), null,
            new EmailNotificationProfileConfig.Advanced());
        @SuppressWarnings({"unchecked", "rawtypes"})
        AlarmNotificationProfile email = new EmailNotificationProfileExtensionPoint()
            .createNewProfile(gateway, (DecodedResource) resource, emailConfig);
        // The profile has to be started before the pipeline hands it anything to send.
        email.onStartup();

        // Both users have one e-mail contact; their order here is the order the mails are expected
        // to arrive in.
        List<BasicUser> operators = List.of(user("ops", "ops@plant.example"), user("lead", "lead@plant.example"));
        // getRoster returns the two operators only for "Operators" and an empty list for any other
        // name, and getProfile returns the e-mail profile only for "Plant Email", else null.
        AlarmNotificationContext context = Fakes.of(AlarmNotificationContext.class, Map.of(
            "getGatewayContext", gateway,
            "getRosterManager", Fakes.of(RosterManager.class, Map.of(
                "getRosters", List.of("Operators"),
                "getRoster", (Function<Object[], Object>) args -> "Operators".equals(args[0]) ? operators : List.of())),
            "getAlarmNotificationManager", Fakes.of(AlarmNotificationManager.class, Map.of(
                "getProfile", (Function<Object[], Object>) args -> "Plant Email".equals(args[0]) ? email : null))));

        // A notification block as the pipeline editor saves it: the roster, the profiles, and per profile its settings.
        BasicPropertySet emailSettings = new BasicPropertySet();
        emailSettings.set(EmailProperties.FROM_ADDRESS, "gateway@plant.example");
        emailSettings.set(EmailProperties.SUBJECT, "Alarm {name}");
        emailSettings.set(EmailProperties.MESSAGE, "{displayPath} needs attention.");
        emailSettings.set(EmailProperties.TEST_MODE, false);
        BasicPropertySet notify = new BasicPropertySet();
        // Block version 2 with a direct roster reads users from the roster named in
        // ON_CALL_ROSTER, here "Operators".
        notify.set(NotificationBlockProperties.BLOCK_VERSION, 2);
        notify.set(NotificationBlockProperties.ROSTER_TYPE, "Direct");
        notify.set(NotificationBlockProperties.ON_CALL_ROSTER, "Operators");
        notify.set(NotificationBlockProperties.IGNORE_SCHEDULE, true);
        // Profile names must match what getProfile answers; the array order is the order the block
        // tries them in.
        notify.set(NotificationBlockProperties.NOTIFICATION_PROFILES, new String[] {"Plant Email"});
        // Per-profile settings are stored under a property named "settingsFor_" plus the profile
        // name, with type PropertySet, so renaming the profile means renaming this key.
        notify.set(new BasicProperty<>("settingsFor_Plant Email", PropertySet.class), emailSettings);
        runOneEvent(context, notify, "Operators", () -> {
            MimeMessage[] mails = smtp.getReceivedMessages();
            // Two mails in roster order, the first to ops and the second to lead.
            assertEquals(List.of("ops@plant.example", "lead@plant.example"),
                Arrays.stream(mails).map(m -> recipient(m)).toList());
            for (MimeMessage mail : mails) {
                // "Alarm {name}" renders as "Alarm High Level", and "{displayPath} needs
                // attention." as "Tank/Level needs attention."; the body is trimmed before
                // comparing.
                assertEquals("Alarm High Level", mail.getSubject());
                assertEquals("Tank/Level needs attention.", mail.getContent().toString().trim());
            }
        });
    }

    @Test
    void disabledProfileIsPassedOverForTheNextOneThatReachesTheUser() throws Throwable {
        // A copy-on-write list lets the fake profiles record sends from any thread while the test
        // reads it afterwards.
        List<String> sentBy = new CopyOnWriteArrayList<>();
        // Both profiles reach e-mail contacts, and only their status differs.
        Map<String, AlarmNotificationProfile> profiles = Map.of(
            "Paused Email", profile("Paused Email", ProfileStatus.DISABLED, sentBy),
            "Plant Email", profile("Plant Email", ProfileStatus.RUNNING, sentBy));
        // Same inline execution manager and property resolver as the first test; this roster fake
        // returns the single ops user for any name.
        AlarmNotificationContext context = Fakes.of(AlarmNotificationContext.class, Map.of(
            "getGatewayContext", Fakes.of(GatewayContext.class, Map.of(
                "getExecutionManager", Fakes.of(ExecutionManager.class, Map.of("executeOnce",
                    (Function<Object[], Object>) args -> {
                        ((Runnable) args[0]).run();
                        return null;
                    })),
                "getAlarmManager", Fakes.of(AlarmManager.class,
                    Map.of("getPropertyResolver", (PropertyResolver) WellKnownAlarmPropertyDirectory::get)))),
            "getRosterManager", Fakes.of(RosterManager.class, Map.of(
                "getRosters", List.of("Operators"),
                "getRoster", (Function<Object[], Object>) args -> List.of(user("ops", "ops@plant.example")))),
            "getAlarmNotificationManager", Fakes.of(AlarmNotificationManager.class, Map.of(
                "getProfile", (Function<Object[], Object>) args -> profiles.get(args[0])))));

        BasicPropertySet notify = new BasicPropertySet();
        notify.set(NotificationBlockProperties.BLOCK_VERSION, 2);
        notify.set(NotificationBlockProperties.ROSTER_TYPE, "Direct");
        notify.set(NotificationBlockProperties.ON_CALL_ROSTER, "Operators");
        notify.set(NotificationBlockProperties.IGNORE_SCHEDULE, true);
        // "Paused Email" comes first, so the block meets the disabled profile before the running
        // one, and no per-profile settings are given.
        notify.set(NotificationBlockProperties.NOTIFICATION_PROFILES, new String[] {"Paused Email", "Plant Email"});
        // Only the running profile may have sent, and only once.
        runOneEvent(context, notify, "Fallback", () -> assertEquals(List.of("Plant Email"), sentBy));
    }

    /**
     * Runs one alarm event through a pipeline of the given notification block, then checks, while
     * the pipeline still runs, what the block did once the event has left it.
     */
    private static void runOneEvent(AlarmNotificationContext context, BasicPropertySet notify, String pipelineName,
                                    Executable check) throws Throwable {
        // This writes into the caller's property set: every event is sent from the notification
        // block to the no-op end block.
        notify.set(CommonBlockProperties.OUTPUT_ID, NoOpBlock.BLOCK_ID);
        // A random id keeps the notification block from clashing with NoOpBlock.BLOCK_ID in the
        // block map.
        UUID notifyId = UUID.randomUUID();
        Map<UUID, PipelineBlock> blocks = new HashMap<>();
        blocks.put(notifyId, NotificationBlock.FACTORY.create(context, notify));
        blocks.put(NoOpBlock.BLOCK_ID, new NoOpBlock(context, new BasicPropertySet()));
        QualifiedPath path = QualifiedPath.of("project", "plant", "pipeline", pipelineName);
        // The pipeline starts evaluation at the notification block's id, so the map must hold that
        // id and the output id.
        SingleThreadAlarmPipeline pipeline = new SingleThreadAlarmPipeline(path, blocks, notifyId);
        pipeline.start();
        try {
            BasicAlarmEvent event = new BasicAlarmEvent(
                QualifiedPath.of("prov", "default", "tag", "Tank/Level", "alm", "High Level"), "Tank/Level", AlarmPriority.High);
            CountDownLatch ended = new CountDownLatch(1);
            // The root tracking context's destroy callback opens the latch, marking the event's
            // exit from the pipeline.
            pipeline.evaluate(event, TrackingContext.newRootContext(path, event).addOnDestroyed(c -> ended.countDown()));

            // A twenty-second limit turns a stuck pipeline into a failure rather than a hang.
            assertTrue(ended.await(20, TimeUnit.SECONDS), "the event never left the pipeline");
            check.execute();
        } finally {
            // Stopping in finally ends the pipeline even when the check throws.
            pipeline.stop();
        }
    }

    /** A profile that reaches e-mail contacts, notes that it sent, and reports the send done. */
    private static AlarmNotificationProfile profile(String name, ProfileStatus status, List<String> sentBy) {
        // The profile claims only ContactType.EMAIL, which matches the contact that user() gives
        // each user.
        return Fakes.of(AlarmNotificationProfile.class, Map.of(
            "getName", name,
            "getStatus", status,
            "getSupportedContactTypes", List.of(ContactType.EMAIL),
            "sendNotification", (Function<Object[], Object>) args -> {
                // The name is recorded before notificationDone is called, so the send is logged by
                // the time the block sees it finish.
                sentBy.add(name);
                ((NotificationContext) args[0]).notificationDone();
                return null;
            }));
    }

    private static BasicUser user(String name, String address) {
        // Each user gets the source "default", an empty list, and exactly one e-mail contact.
        return new BasicUser("default", name, List.of(), List.of(new ContactInfo(ContactType.EMAIL.getContactType(), address)));
    }

    private static String recipient(MimeMessage mail) {
        try {
            // Only the first recipient is read; each mail here has one.
            return mail.getAllRecipients()[0].toString();
        } catch (Exception e) {
            // The checked exception is wrapped so this helper can be used inside the stream's map
            // lambda.
            throw new IllegalStateException(e);
        }
    }
}
