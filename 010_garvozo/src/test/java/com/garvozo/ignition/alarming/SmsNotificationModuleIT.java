/*
 * Runs the alarm and SMS module files together in a new gateway and drives one text from end to
 * end. Two SMS profiles share a receive port, and only the first comes up healthy. A user with an
 * SMS contact is written into the user source file and put on a roster. A pipeline resource is
 * written into a project, and the test-pipeline route fires it. The steps depend on order: each
 * file written to disk is followed by a scan call and, where needed, a wait, so the gateway has
 * loaded it before the next step uses it.
 */
package com.garvozo.ignition.alarming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.TestGateway;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/**
 * The SMS notification module file beside the alarm notification one, in a fresh gateway: an SMS
 * profile texts the on-call roster's user through the modem, which this test plays on a UDP socket.
 */
class SmsNotificationModuleIT {

    private static final String PROFILES = "com.garvozo.alarm-notification/alarm-notification-profile";
    /**
     * A user record in the users.json form. Its uuid must equal the userId in the roster entry
     * posted below, and its only contact is an SMS number.
     */
    private static final String OPERATOR = "{\"uuid\":\"5e0c6a8e-0000-4000-8000-000000000001\",\"username\":\"ops\","
        + "\"createdDate\":\"20260101.000000000+0000\",\"lastModifiedDate\":\"20260101.000000000+0000\",\"roles\":[],"
        + "\"contactInfos\":[{\"contactType\":\"sms\",\"value\":\"+1 (555) 010-2000\"}]}";

    @Test
    void smsProfileTextsTheOnCallUserThroughTheModem() throws Exception {
        try (TestGateway gateway = TestGateway.start(TestGateway.withModules("target/alarm-notification.modl", "target/sms-notification.modl"));
             DatagramSocket modem = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            gateway.commission();
            assertTrue(gateway.logIn(TestGateway.PASSWORD));
            assertEquals("ACTIVE", gateway.moduleState("com.garvozo.alarm-notification"));
            assertEquals("ACTIVE", gateway.moduleState("com.garvozo.sms-notification"));
            // One CSRF token serves every later POST in this session.
            String csrf = gateway.csrfToken();

            int receivePort;
            // Binding port 0 makes the OS pick a free port. The probe closes at the end of the
            // block, which leaves that port for the first profile to bind as its receive port.
            try (DatagramSocket probe = new DatagramSocket(0)) {
                receivePort = probe.getLocalPort();
            }
            // The send port is the fake modem's, so the profile's texts arrive on the socket
            // opened above.
            JsonObject status = gateway.createAndAwaitStatus(PROFILES, "Airlink", smsProfile(modem.getLocalPort(), receivePort));
            assertTrue(status.get("healthy").getAsBoolean(), status.toString());
            // a second link cannot bind the receive port that the first one holds
            status = gateway.createAndAwaitStatus(PROFILES, "Busy", smsProfile(modem.getLocalPort(), receivePort));
            assertFalse(status.get("healthy").getAsBoolean(), status.toString());

            // an operator with an SMS number, added to the user source's users.json on disk, and an on-call roster of them
            Path users = gateway.install.resolve("data/config/resources/core/ignition/user-source/default/users.json");
            // replaceFirst puts OPERATOR first in the users array. The regex needs the file's
            // exact text "users": [ with one space; if it does not match, the file is written back
            // unchanged and the roster wait below runs out.
            Files.writeString(users, Files.readString(users).replaceFirst("\"users\": \\[", "\"users\": [" + OPERATOR + ","));
            // The scan makes the gateway reread configuration from disk, so it sees the edited
            // users file.
            assertEquals(200, gateway.post("/data/api/v1/scan/config", "", "X-CSRF-Token", csrf).statusCode());
            // Posts a roster named OnCall with one entry that points at the operator's uuid in the
            // default user source.
            assertEquals(200, gateway.post("/data/api/v1/resources/ignition/roster-config", "[{\"name\":\"OnCall\",\"config\":"
                + "{\"users\":[{\"userId\":\"5e0c6a8e-0000-4000-8000-000000000001\",\"profile\":\"default\"}]}}]", "X-CSRF-Token", csrf).statusCode());
            // Polls the module's roster route until the roster shows the username, which proves
            // the user id resolved against the rescanned user source.
            gateway.await(() -> gateway.get("/data/alarm-notification/rosters/OnCall").body().contains("\"ops\""), 120);

            // a pipeline that notifies the roster through the SMS profile, as a project resource on disk
            assertEquals(200, gateway.post("/data/api/v1/projects", "{\"name\":\"Plant\"}", "X-CSRF-Token", csrf).statusCode());
            // The directory path is the project, the module id, the resource type and the resource
            // name. data.bin holds the serialized pipeline, and resource.json lists that file
            // under gateway scope.
            Path pipeline = Files.createDirectories(gateway.install.resolve("data/projects/Plant/com.garvozo.alarm-notification/alarm-pipelines/OnCall"));
            Files.writeString(pipeline.resolve("data.bin"), pipeline());
            Files.writeString(pipeline.resolve("resource.json"), "{\"scope\":\"G\",\"version\":1,\"files\":[\"data.bin\"]}");
            assertEquals(200, gateway.post("/data/api/v1/scan/projects", "", "X-CSRF-Token", csrf).statusCode());
            // Retried until it returns 200, because the pipeline can be found only after the
            // project scan has loaded it.
            gateway.await(() -> gateway.post("/data/alarm-notification/api/v1/resources/com.garvozo.alarm-notification/test-pipeline",
                "{\"path\":\"project:Plant:/pipeline:OnCall\",\"displayPath\":\"Tank/Level\",\"priority\":\"High\"}",
                "X-CSRF-Token", csrf).statusCode() == 200, 60);

            // Waits up to 60 s for one datagram; a payload longer than the 1024-byte buffer would
            // be cut short. The regex expects the framed payload to start with the operator's
            // number as digits only, then ASCII, then a decimal field and a hex field.
            modem.setSoTimeout(60_000);
            DatagramPacket text = new DatagramPacket(new byte[1024], 1024);
            modem.receive(text);
            String payload = new String(text.getData(), 0, text.getLength(), StandardCharsets.US_ASCII);
            assertTrue(payload.matches("<<<15550102000,ASCII,\\d+,\\p{XDigit}+>>>"), payload);
        }
    }

    /**
     * The formatted call binds to the first literal before the concatenation. Only the two primary
     * ports vary, and the backup half must hold no format specifiers.
     */
    private static String smsProfile(int sendPort, int receivePort) {
        return "{\"profile\":{\"type\":\"AirlinkSms\"},\"settings\":{\"hostAddress\":\"127.0.0.1\",\"sendPort\":%d,\"receivePort\":%d,"
            .formatted(sendPort, receivePort) + "\"backupSendPort\":17341,\"backupReceivePort\":17342}}";
    }

    /**
     * The pipeline as the designer saves it (the serializer's XML form): its starting block leads to
     * a notification block for roster OnCall through profile Airlink, out of test mode.
     */
    private static String pipeline() {
        // The same UUID is the starting block's outputId and the notification block's blockId;
        // that shared value is what links the start to the block.
        String block = "<uuid>0b7f6c1e-5a55-4c6b-9d1e-000000000001</uuid>";
        // The notification block's properties: direct roster OnCall with its schedule ignored, one
        // profile Airlink, and a nested settingsFor_Airlink property set with test mode off so a
        // real text is sent.
        String notify = set(put("blockId", "java.util.UUID", block),
            put("factoryId", "java.lang.String", "<str>com.garvozo.notificationBlockFactory</str>"),
            put("blockVersion", "java.lang.Integer", "<int>2</int>"),
            put("rosterType", "java.lang.String", "<str>Direct</str>"),
            put("roster", "java.lang.String", "<str>OnCall</str>"),
            put("ignoreSchedule", "java.lang.Boolean", "<true/>"),
            put("notificationProfiles", "[java.lang.String", "<array cls=\"java.lang.String\" len=\"1\"><str>Airlink</str></array>"),
            put("settingsFor_Airlink", "com.garvozo.ignition.common.config.PropertySet", set(put("testMode", "java.lang.Boolean", "<false/>"))));
        // The root object calls setRawValueMap with a HashMap that holds exactly two entries, the
        // starting block and the one-element block array.
        return "<objects><o cls=\"com.garvozo.ignition.alarming.common.pipelines.PipelineDescriptor\">"
            + "<o-c m=\"setRawValueMap\" s=\"1;java.util.Map\"><o cls=\"java.util.HashMap\">"
            + put("startingBlock", "com.garvozo.ignition.common.config.ObservablePropertySet", set(put("outputId", "java.util.UUID", block)))
            + put("blocks", "[com.garvozo.ignition.common.config.ObservablePropertySet",
                "<array cls=\"com.garvozo.ignition.common.config.ObservablePropertySet\" len=\"1\">" + notify + "</array>")
            + "</o></o-c></o></objects>";
    }

    /**
     * Emits a put(Object, Object) call on the enclosing map. The key is a BasicProperty built from
     * the property name and the class name, and the value is the given XML.
     */
    private static String put(String property, String type, String value) {
        return "<o-c m=\"put\" s=\"2;java.lang.Object;java.lang.Object\"><o cls=\"com.garvozo.ignition.common.config.BasicProperty\">"
            + "<o-ctor s=\"2;java.lang.String;java.lang.Class\"><str>" + property + "</str><class>" + type + "</class></o-ctor></o>"
            + value + "</o-c>";
    }

    /**
     * Joins the put calls, in the order given, into a HashMap and passes it to the
     * BasicPropertySet constructor that takes a Map.
     */
    private static String set(String... entries) {
        return "<o cls=\"com.garvozo.ignition.common.config.BasicPropertySet\"><o-ctor s=\"1;java.util.Map\"><o cls=\"java.util.HashMap\">"
            + String.join("", entries) + "</o></o-ctor></o>";
    }
}
