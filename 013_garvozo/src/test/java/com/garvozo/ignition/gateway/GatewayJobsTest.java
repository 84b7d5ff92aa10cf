package com.garvozo.ignition.gateway;

import com.garvozo.catapult.control.HeadlessControlUtil;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;

import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The gateway's jobs, each through the gateway as {@code IgnitionGateway.main} starts it: a fresh
 * install directory (src/main/dist) in a temporary folder, on free ports of this machine, in a JVM
 * of its own. With no licence the gateway runs in its trial mode.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GatewayJobsTest {
    private static final String PASSWORD = "Passw0rd-123";

    private static Path install;
    private static Process gateway;
    private static int port;
    private static int sslPort;
    private static int networkPort;
    private static HttpClient http;

    @BeforeAll
    static void startFreshInstall() throws Exception {
        install = Files.createTempDirectory("gateway");
        Path dist = Path.of("src/main/dist");
        try (Stream<Path> files = Files.walk(dist)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = install.resolve(dist.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        for (String dir : List.of("pylib", "modules", "jdbc")) {
            Files.createDirectories(install.resolve("user-lib").resolve(dir));
        }
        port = freePort();
        sslPort = freePort();
        networkPort = freePort();
        Path gatewayXml = install.resolve("data/gateway.xml");
        Files.writeString(gatewayXml, Files.readString(gatewayXml).replace("</properties>",
            "<entry key=\"gateway.port\">%d</entry>\n<entry key=\"gateway.sslport\">%d</entry>\n<entry key=\"gateway.metroSSLPort\">%d</entry>\n</properties>"
                .formatted(port, sslPort, networkPort)));

        gateway = java(IgnitionGateway.class.getName())
            .redirectErrorStream(true)
            .redirectOutput(install.resolve("gateway.log").toFile())
            .start();
        http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        await(() -> get("/StatusPing").statusCode() == 200, 90);
    }

    @AfterAll
    static void stop() throws InterruptedException {
        if (gateway != null && gateway.isAlive()) {
            gateway.destroy();
            gateway.waitFor(30, TimeUnit.SECONDS);
        }
    }

    @Test
    @Order(1)
    void startAnswersStatusPingOnTheConfiguredPort() {
        HttpResponse<String> ping = get("/StatusPing");
        assertEquals(200, ping.statusCode());
        assertTrue(json(ping).has("state"), ping.body());
    }

    @Test
    @Order(2)
    void commissioningRefusesAnEmptyPasswordThenStartsTheContext() throws InterruptedException {
        assertEquals(400, postStep("{\"id\":\"authentication\",\"data\":{\"username\":\"admin\",\"password\":\"\"}}"));
        assertEquals(201, postStep("{\"id\":\"edition\",\"data\":{\"edition\":\"standard\"}}"));
        assertEquals(201, postStep("{\"id\":\"license\",\"step\":\"eula\",\"data\":{\"accept\":\"true\"}}"));
        assertEquals(201, postStep("{\"id\":\"authentication\",\"data\":{\"username\":\"admin\",\"password\":\"" + PASSWORD + "\"}}"));
        assertEquals(201, postStep("{\"id\":\"connections\",\"data\":{\"http\":\"%d\",\"https\":\"%d\",\"gan\":\"%d\",\"useSSL\":\"false\"}}"
            .formatted(port, sslPort, networkPort)));
        assertEquals(200, postStep("{\"id\":\"finished\",\"data\":{\"startGateway\":true}}"));

        await(() -> get("/StatusPing").body().contains("\"RUNNING\""), 180);
    }

    @Test
    @Order(3)
    void gatewayInfoForLaunchersStartsWithTheContextStatus() {
        String info = get("/system/gwinfo").body();
        assertTrue(info.startsWith("ContextStatus=RUNNING;"), info);
        assertTrue(info.contains(";OS="), info);
    }

    @Test
    @Order(4)
    void logInAndOutWithTheCommissionedAdmin() {
        assertFalse(logIn("wrong-password"));
        assertEquals(401, get("/data/app/session").statusCode());

        assertTrue(logIn(PASSWORD));
        HttpResponse<String> session = get("/data/app/session");
        assertEquals(200, session.statusCode());
        assertEquals("admin", json(session).getAsJsonObject("userPayload").getAsJsonObject("user").get("userName").getAsString());

        assertEquals(302, get("/data/app/logout").statusCode());
        assertEquals(401, get("/data/app/session").statusCode());
    }

    @Test
    @Order(5)
    void trialModeReportsItsTimeAndNoLicence() {
        JsonObject trial = json(get("/data/api/v1/trial"));
        assertEquals("Trial", trial.get("licenseMode").getAsString());
        assertTrue(trial.get("trialSecondsLeft").getAsLong() > 0);

        assertTrue(logIn(PASSWORD));
        JsonObject licenses = json(get("/data/api/v1/licenses"));
        for (String kind : List.of("hardware", "embedded", "cloud", "certificate", "leased")) {
            assertEquals(0, licenses.getAsJsonArray(kind).size(), kind);
        }
        assertFalse(licenses.getAsJsonObject("effective").has("license"));
    }

    @Test
    @Order(6)
    void apiTokenOpensARouteThatRefusesRequestsWithoutIt() {
        assertTrue(logIn(PASSWORD));
        String csrf = json(get("/data/app/session")).get("csrfToken").getAsString();
        JsonObject generated = json(post("/data/api/v1/api-token/generate", "{}", "X-CSRF-Token", csrf));

        // a token holding the level Authenticated/ApiToken, and read permission for that level
        assertEquals(200, post("/data/api/v1/resources/ignition/api-token",
            "[{\"name\":\"ci\",\"enabled\":true,\"config\":{\"profile\":{\"type\":\"basic-token\",\"securityLevels\":"
                + "[{\"name\":\"Authenticated\",\"children\":[{\"name\":\"ApiToken\"}]}],\"secureChannelRequired\":false,"
                + "\"timestamp\":0},\"settings\":{\"tokenHash\":\"" + generated.get("hash").getAsString() + "\"}}}]",
            "X-CSRF-Token", csrf).statusCode());
        JsonObject security = json(get("/data/api/v1/resources/singleton/ignition/security-properties"));
        JsonObject config = security.getAsJsonObject("config");
        JsonArray readLevels = config.getAsJsonObject("readPermissions").getAsJsonArray("securityLevels");
        readLevels.add(JsonParser.parseString("{\"name\":\"Authenticated\",\"children\":[{\"name\":\"ApiToken\"}]}"));
        assertEquals(200, send("PUT", "/data/api/v1/resources/ignition/security-properties",
            "[{\"name\":\"security-properties\",\"signature\":\"" + security.get("signature").getAsString()
                + "\",\"config\":" + config + "}]",
            "X-CSRF-Token", csrf).statusCode());
        get("/data/app/logout");

        assertEquals(403, get("/data/api/v1/overview").statusCode());
        assertEquals(403, get("/data/api/v1/overview", "X-Ignition-API-Token", "ci:wrong-key").statusCode());
        assertEquals(200, get("/data/api/v1/overview", "X-Ignition-API-Token",
            "ci:" + generated.get("key").getAsString()).statusCode());
    }

    @Test
    @Order(7)
    void controlUtilityPrintsGatewayInfoAndRestartsTheGateway() throws Exception {
        String info = runControlUtility("-i");
        assertTrue(info.contains("Gateway Status: RUNNING"), info);
        assertTrue(info.contains("Http Port: " + port), info);

        // The restart ends the JVM with the exit code that the service wrapper (gateway.sh)
        // answers by starting it again.
        Process restart = controlUtility("-r").redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            assertTrue(gateway.waitFor(90, TimeUnit.SECONDS));
            assertEquals(2, gateway.exitValue());
        } finally {
            restart.destroy();
        }
    }

    private static String runControlUtility(String option) throws Exception {
        Process control = controlUtility(option).start();
        String output = new String(control.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(control.waitFor(90, TimeUnit.SECONDS));
        return output;
    }

    private static ProcessBuilder controlUtility(String option) {
        return java(HeadlessControlUtil.class.getName(), "data", install.toString(), option).redirectErrorStream(true);
    }

    /**
     * The log-in flow of the gateway's web UI: /data/app/login sends the browser to the internal
     * identity provider, whose page answers the basic challenge and returns to its authorization
     * endpoint, which hands a code to the gateway's callback.
     */
    private static boolean logIn(String password) {
        String authorize = get("/data/app/login").headers().firstValue("Location").orElseThrow();
        String loginPage = get(authorize).headers().firstValue("Location").orElseThrow();
        URI page = URI.create(loginPage);
        String idp = page.getPath().substring(0, page.getPath().lastIndexOf('/'));
        Map<String, String> query = new java.util.LinkedHashMap<>();
        for (String pair : page.getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String token = json(post(idp + "/next-challenge", "{\"token\":\"" + query.get("token") + "\"}")).get("token").getAsString();
        JsonObject result = json(post(idp + "/submit-challenge/basic", "{\"token\":\"" + token
            + "\",\"challenge\":{\"username\":\"admin\",\"password\":\"" + password + "\"}}"));
        if (!result.get("success").getAsBoolean()) {
            return false;
        }
        token = json(post(idp + "/next-challenge", "{\"token\":\"" + result.get("token").getAsString() + "\"}")).get("token").getAsString();
        query.put("token", token);
        String callback = get(idp.replace("/authn", "/oidc") + "/auth?" + query.entrySet().stream()
            .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
            .collect(Collectors.joining("&"))).headers().firstValue("Location").orElseThrow();
        return get(callback).statusCode() == 302;
    }

    private static int postStep(String body) {
        return post("/post-step", body).statusCode();
    }

    private static HttpResponse<String> get(String path, String... headers) {
        return send("GET", path, null, headers);
    }

    private static HttpResponse<String> post(String path, String body, String... headers) {
        return send("POST", path, body, headers);
    }

    private static HttpResponse<String> send(String method, String path, String body, String... headers) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port).resolve(path))
            .timeout(Duration.ofSeconds(30))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (body != null) {
            request.header("Content-Type", "application/json");
        }
        if (headers.length > 0) {
            request.headers(headers);
        }
        try {
            return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    private static JsonObject json(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    private static ProcessBuilder java(String mainClass, String... args) {
        List<String> command = new ArrayList<>(List.of(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).directory(install.toFile());
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (System.nanoTime() < end) {
            if (!gateway.isAlive()) {
                throw new AssertionError("the gateway ended; see " + install.resolve("gateway.log"));
            }
            try {
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (RuntimeException notYet) {
                // not listening yet
            }
            Thread.sleep(500);
        }
        throw new AssertionError("timed out; see " + install.resolve("gateway.log"));
    }
}
