/*
 * Installs the packaged module file into a new test gateway before its first start, then
 * commissions the gateway and logs in. From outside over HTTP it checks four things: the module
 * runs, its profile types appear on the resource type route, the designer launch manifest lists
 * its designer jar, and its RPC functions answer a designer session. The gateway is closed by
 * try-with-resources. Each run therefore starts from an empty install, and the roster created over
 * RPC is the only state the later calls see.
 */
package com.garvozo.ignition.alarming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.rpc.RpcCall;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.gateway.TestGateway;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/**
 * The module file that {@code mvn package} builds, installed into a fresh gateway as an operator
 * would (user-lib/modules before the first start), runs there. Failsafe starts the gateway with
 * -Dignition.allowunsignedmodules=true, since the .modl is not signed.
 */
class AlarmNotificationModuleIT {

    @Test
    void gatewayRunsTheModuleFromItsModuleFile() throws Exception {
        Path modl = Path.of("target/alarm-notification.modl");
        // The callback gets the install directory and runs before the gateway starts, so the
        // module file is already in place on first start.
        try (TestGateway gateway = TestGateway.start(install -> copy(modl, install.resolve("user-lib/modules/alarm-notification.modl")))) {
            gateway.commission();
            assertTrue(gateway.logIn(TestGateway.PASSWORD));
            // The module state is compared as a plain string, and the message names what the check
            // means if it fails.
            assertEquals("ACTIVE", gateway.moduleState("com.garvozo.alarm-notification"), "module listed as running");

            // the hook's notification profile types are served through the gateway's resource routes
            JsonObject type = TestGateway.json(gateway.get("/data/api/v1/resources/type/com.garvozo.alarm-notification/alarm-notification-profile"));
            List<String> typeIds = new ArrayList<>();
            // Collects the typeId of each extension point on the profile resource type; on failure
            // the assertion message prints the whole list.
            type.getAsJsonArray("extensionPoints").forEach(ep -> typeIds.add(ep.getAsJsonObject().get("typeId").getAsString()));
            assertTrue(typeIds.contains("EmailNotificationProfileType"), typeIds.toString());

            // the designer part is offered to designers: the designer launch manifest lists its jar
            String manifest = gateway.get("/system/launchmf/D").body();
            // (?s) lets .* cross line breaks. The pattern needs this module's element, then any
            // number of other jar elements, then a jar whose name contains the designer artifact
            // name, so the designer jar must sit inside this module's element and not another's.
            assertTrue(manifest.matches("(?s).*<module name=\"com\\.garvozo\\.alarm-notification\"[^>]*>\\s*(<jar [^>]*>\\s*)*<jar name=\"[^\"]*alarm-notification-designer[^\"]*\".*"), manifest);

            // a designer session calls the module's RPC functions, as the pipeline editor and system.alarm do
            String session = TestGateway.json(gateway.post("/data/designer/login/classic?build_number=0",
                    "{\"username\":\"" + TestGateway.ADMIN + "\",\"password\":\"" + TestGateway.PASSWORD + "\"}"))
                .getAsJsonObject("data").getAsJsonObject("value").get("sessionId").getAsString();
            // The calls run in order against shared gateway state. There are no profiles at first.
            // createRoster adds Operators with an empty second argument, and only after that do
            // both roster queries return it, with no users under it.
            assertEquals(List.of(), rpc(gateway, session, "getNotificationProfiles"));
            rpc(gateway, session, "createRoster", "Operators", "");
            assertEquals(List.of("Operators"), rpc(gateway, session, "getOnCallRosters"));
            assertEquals(Map.of("Operators", List.of()), rpc(gateway, session, "getRosters"));
            assertEquals(List.of(), rpc(gateway, session, "listPipelines", "alarm-pipelines"));
        }
    }

    /**
     * Encodes the arguments with the protobuf RPC serializer and posts them to the module's RPC
     * route with the session id and designer scope headers. The reply is decoded with the same
     * call object, so results come back as Java lists and maps. A status other than 200 fails the
     * test with the response body as the message.
     */
    private static Object rpc(TestGateway gateway, String session, String function, Object... params) throws Exception {
        RpcCall call = new RpcCall("com.garvozo.alarm-notification", "alarm-notification", function);
        ProtoRpcSerializer serializer = ProtoRpcSerializer.newBuilder().build();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        serializer.writeParameters(body, call, params);
        HttpResponse<byte[]> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                "http://localhost:" + gateway.port + "/data/rpc/" + call.moduleId() + "/" + call.packageId() + "/" + function))
            .header("X-Ignition-Session", session).header("X-Ignition-Scope", "D")
            .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, response.statusCode(), new String(response.body()));
        return serializer.readReturnValue(new ByteArrayInputStream(response.body()), call);
    }

    /**
     * Wraps the checked IOException so the copy can run inside the install callback. Files.copy
     * with no options throws if the target already exists or its directory is missing.
     */
    private static void copy(Path from, Path to) {
        try {
            Files.copy(from, to);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
