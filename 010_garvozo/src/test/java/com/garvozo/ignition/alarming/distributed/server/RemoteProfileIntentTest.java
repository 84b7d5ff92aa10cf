/*
 * Checks the receiving side of a remote notification. A context naming a profile is encoded to
 * protobuf bytes and decoded, then handed to RemoteProfileIntent, and the results make the same
 * encode-decode trip back. The intent looks profiles up by name through a faked notification
 * manager: a real e-mail profile in test mode answers for one name, and no profile exists for any
 * other. Both round trips share one notification and one started profile.
 */
package com.garvozo.ignition.alarming.distributed.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.alarm_notification.protocolbuffers.RemoteNotifyContextProto.RemoteNotifyContextPB;
import com.garvozo.alarm_notification.protocolbuffers.RemoteProfileResultsProto.RemoteProfileResultsPB;
import com.garvozo.ignition.alarming.Fakes;
import com.garvozo.ignition.alarming.TestNotification;
import com.garvozo.ignition.alarming.distributed.common.RemoteNotificationContext;
import com.garvozo.ignition.alarming.distributed.common.RemoteProfileResults;
import com.garvozo.ignition.alarming.distributed.protoserializers.RemoteNotificationContextSerializer;
import com.garvozo.ignition.alarming.distributed.protoserializers.RemoteProfileResultsSerializer;
import com.garvozo.ignition.alarming.notification.AlarmNotificationManager;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfile;
import com.garvozo.ignition.alarming.notification.email.EmailNotificationProfileConfig;
import com.garvozo.ignition.alarming.notification.email.EmailNotificationProfileExtensionPoint;
import com.garvozo.ignition.alarming.notification.email.EmailProperties;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.BasicAlarmEvent;
import com.garvozo.ignition.common.alarming.config.WellKnownAlarmPropertyDirectory;
import com.garvozo.ignition.common.config.PropertyResolver;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.gateway.alarming.AlarmManager;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.ServerId;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import org.junit.jupiter.api.Test;

class RemoteProfileIntentTest {

    private final RemoteNotificationContextSerializer contextSerializer = new RemoteNotificationContextSerializer();
    private final RemoteProfileResultsSerializer resultsSerializer = new RemoteProfileResultsSerializer();

    @Test
    void notificationFromARemoteGatewayRunsThroughTheNamedLocalProfile() throws Exception {
        // The central gateway's e-mail profile, in test mode: it logs the mail it would send and reports done.
        GatewayContext central = Fakes.of(GatewayContext.class, Map.of("getAlarmManager", Fakes.of(AlarmManager.class,
            Map.of("getPropertyResolver", (PropertyResolver) WellKnownAlarmPropertyDirectory::get))));
        // The fake answers only name and enabled; every other DecodedResource method returns null,
        // false or zero.
        DecodedResource<?> resource = Fakes.of(DecodedResource.class, Map.of("name", "Plant Email", "enabled", true));
        @SuppressWarnings({"unchecked", "rawtypes"})
        AlarmNotificationProfile email = new EmailNotificationProfileExtensionPoint()
            .createNewProfile(central, (DecodedResource) resource, new EmailNotificationProfileConfig());
        email.onStartup();
        // getProfile answers through a function of the call's arguments, with the name as the
        // first one. Any name other than "Plant Email" yields null, which is the case the second
        // round trip relies on.
        RemoteProfileIntent intent = new RemoteProfileIntent(Fakes.of(AlarmNotificationManager.class,
            Map.of("getProfile", (Function<Object[], Object>) args -> "Plant Email".equals(args[0]) ? email : null)));

        // What the edge gateway's remote profile sends: the block's notification for the named central profile.
        BasicAlarmEvent event = new BasicAlarmEvent(
            QualifiedPath.of("prov", "default", "tag", "Tank/Level", "alm", "High Level"), "Tank/Level", AlarmPriority.High);
        TestNotification notification = new TestNotification(new BasicUser("default", "ops", List.of(),
            List.of(new ContactInfo(ContactType.EMAIL.getContactType(), "ops@plant.example"))), event);
        // These values are set like block properties on the context that the round trip carries to
        // the intent.
        notification.set(EmailProperties.SUBJECT, "Alarm {name}");
        notification.set(EmailProperties.TEST_MODE, true);

        // String.valueOf keeps the assertion message printable when there is no failure message.
        RemoteProfileResults sent = roundTrip(intent, new RemoteNotificationContext(notification, "Plant Email"));
        assertTrue(sent.isSuccess(), String.valueOf(sent.getFailureMessage()));

        RemoteProfileResults unknown = roundTrip(intent, new RemoteNotificationContext(notification, "Pager"));
        assertFalse(unknown.isSuccess());
        // The intent builds this text on the receiving side, and it must come through the results
        // serializer unchanged.
        assertEquals("No alarm notification profile named 'Pager' exists on the remote gateway.",
            unknown.getFailureMessage().toString());
    }

    /** Sends the context over the gateway network's wire form and reads back the answer the same way. */
    private RemoteProfileResults roundTrip(RemoteProfileIntent intent, RemoteNotificationContext context) throws Exception {
        // The context is turned into bytes and parsed back, as it would cross the gateway network.
        byte[] request = contextSerializer.toProtobufMessage(context).toByteArray();
        RemoteNotificationContext received = contextSerializer.fromProtobufMessage(RemoteNotifyContextPB.parseFrom(request));
        // Checks that the user's contact value and the event id survive decoding before the intent
        // sees them.
        assertEquals("ops@plant.example", received.getUser().getContactInfo().get(0).getValue());
        assertEquals(context.getEvents().get(0).getId(), received.getEvents().get(0).getId());

        // The intent gets the sending server's id together with the decoded context, and its
        // answer is serialized the same way.
        RemoteProfileResults answer = intent.receive(new ServerId("edge-1"), received);
        byte[] reply = resultsSerializer.toProtobufMessage(answer).toByteArray();
        return resultsSerializer.fromProtobufMessage(RemoteProfileResultsPB.parseFrom(reply));
    }
}
