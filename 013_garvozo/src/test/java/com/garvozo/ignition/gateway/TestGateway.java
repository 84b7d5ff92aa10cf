package com.garvozo.ignition.gateway;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A gateway for tests, as {@code IgnitionGateway.main} starts it: a fresh install directory (the
 * layout of 013_garvozo/src/main/dist) in a temporary folder, on free ports of this machine, in a
 * JVM of its own on the test class path. Shared with other modules' tests through the test jar.
 */
public final class TestGateway implements AutoCloseable {
    public static final String ADMIN = "admin";
    public static final String PASSWORD = "Passw0rd-123";

    public final Path install;
    public final int port;
    public final int sslPort;
    public final int networkPort;
    public final Process process;
    private final String classPath;
    private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    /**
     * Lays out a fresh install, lets {@code prepare} add to it (module files, settings), starts the
     * gateway and waits until it answers /StatusPing (in commissioning).
     */
    public static TestGateway start(Consumer<Path> prepare) throws Exception {
        return start(prepare, entry -> true);
    }

    /**
     * As {@link #start(Consumer)}, with the gateway's JVM given only the entries of the test class
     * path that {@code onClassPath} keeps (a module's own classes or logging binding can stay off).
     */
    public static TestGateway start(Consumer<Path> prepare, Predicate<Path> onClassPath) throws Exception {
        return start(prepare, Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
            .filter(entry -> onClassPath.test(Path.of(entry)))
            .collect(Collectors.joining(File.pathSeparator)));
    }

    /**
     * As {@link #start(Consumer)}, with the gateway's JVM on the given class path (such as the
     * built gateway's {@code lib/core/gateway/*}, as gateway.sh starts it).
     */
    public static TestGateway start(Consumer<Path> prepare, String classPath) throws Exception {
        // This module's own tests run from 013_garvozo, and other modules' tests run from a
        // sibling directory. The webserver subdirectory tells the two apart.
        Path dist = Files.isDirectory(Path.of("src/main/dist/webserver"))
            ? Path.of("src/main/dist") : Path.of("../013_garvozo/src/main/dist");
        Path install = Files.createTempDirectory("gateway");
        try (Stream<Path> files = Files.walk(dist)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = install.resolve(dist.relativize(file).toString());
                // Files.walk visits a directory before its contents, so each directory exists
                // before its files are copied into it.
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        // These are created before prepare runs because withModules copies into user-lib/modules,
        // and Files.copy fails when the parent directory is absent.
        for (String dir : List.of("pylib", "modules", "jdbc")) {
            Files.createDirectories(install.resolve("user-lib").resolve(dir));
        }
        prepare.accept(install);
        // Each port is one the OS handed out for a moment and then released, so the gateway can
        // bind it.
        return new TestGateway(install, classPath, freePort(), freePort(), freePort());
    }

    private TestGateway(Path install, String classPath, int port, int sslPort, int networkPort) throws Exception {
        this.install = install;
        this.classPath = classPath;
        this.port = port;
        this.sslPort = sslPort;
        this.networkPort = networkPort;
        Path gatewayXml = install.resolve("data/gateway.xml");
        // The ports are written in as entries just before the closing tag. startAgain reruns this
        // on the same install with the same ports, so the entries added again carry the same
        // values.
        Files.writeString(gatewayXml, Files.readString(gatewayXml).replace("</properties>",
            "<entry key=\"gateway.port\">%d</entry>\n<entry key=\"gateway.sslport\">%d</entry>\n<entry key=\"gateway.metroSSLPort\">%d</entry>\n</properties>"
                .formatted(port, sslPort, networkPort)));
        // Output and errors both go to gateway.log in the install. It is opened in append mode, so
        // a restart keeps the earlier run's lines.
        process = java(IgnitionGateway.class.getName())
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(install.resolve("gateway.log").toFile()))
            .start();
        // Until the gateway listens, send throws a RuntimeException, and await counts that as "not
        // yet".
        await(() -> get("/StatusPing").statusCode() == 200, 90);
    }

    /**
     * First-run commissioning through the commissioning servlet's steps, as the admin with
     * {@link #PASSWORD}; waits until the full context is RUNNING.
     */
    public void commission() throws InterruptedException {
        // The steps are posted in this order, and each one must answer 201. The connections step
        // repeats the ports already written to gateway.xml.
        for (String step : List.of(
            "{\"id\":\"edition\",\"data\":{\"edition\":\"standard\"}}",
            "{\"id\":\"license\",\"step\":\"eula\",\"data\":{\"accept\":\"true\"}}",
            "{\"id\":\"authentication\",\"data\":{\"username\":\"" + ADMIN + "\",\"password\":\"" + PASSWORD + "\"}}",
            "{\"id\":\"connections\",\"data\":{\"http\":\"%d\",\"https\":\"%d\",\"gan\":\"%d\",\"useSSL\":\"false\"}}"
                .formatted(port, sslPort, networkPort))) {
            if (postStep(step) != 201) {
                throw new AssertionError("commissioning step refused: " + step);
            }
        }
        // The last step answers 200, not 201.
        if (postStep("{\"id\":\"finished\",\"data\":{\"startGateway\":true}}") != 200) {
            throw new AssertionError("commissioning not finished");
        }
        // /StatusPing answers RUNNING already during commissioning; gwinfo names the context's state
        await(() -> get("/system/gwinfo").body().startsWith("ContextStatus=RUNNING;"), 180);
    }

    /**
     * Starts the gateway again on this install and its ports, once it has ended (as the service
     * wrapper does when it asks for a restart), and waits until the full context is RUNNING.
     */
    public TestGateway startAgain() throws Exception {
        // The constructor already waits for /StatusPing. The caller must make sure the previous
        // process has ended first.
        TestGateway again = new TestGateway(install, classPath, port, sslPort, networkPort);
        try {
            again.await(() -> again.get("/system/gwinfo").body().startsWith("ContextStatus=RUNNING;"), 180);
        } catch (AssertionError e) {
            // The new process is stopped here so a failed start does not outlive the test.
            again.close();
            throw e;
        }
        return again;
    }

    /**
     * A prepare step for {@link #start}: copies the given module files (.modl) into the install's
     * user-lib/modules, where a fresh install takes them up at commissioning.
     */
    public static Consumer<Path> withModules(String... moduleFiles) {
        return install -> {
            for (String file : moduleFiles) {
                Path from = Path.of(file);
                try {
                    // The file keeps its name. Listing the same name twice fails, because
                    // Files.copy does not replace an existing file. The exception is wrapped
                    // because a Consumer cannot throw IOException.
                    Files.copy(from, install.resolve("user-lib/modules").resolve(from.getFileName()));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }

    /**
     * The state of a module in /data/api/v1/modules/healthy (ACTIVE, FAULTED, ...), or null when it is
     * not listed. Needs a logged-in session.
     */
    public String moduleState(String moduleId) {
        // json throws AssertionError on any status other than 200, such as when no session is
        // logged in.
        for (JsonElement item : json(get("/data/api/v1/modules/healthy")).getAsJsonArray("items")) {
            if (moduleId.equals(item.getAsJsonObject().get("id").getAsString())) {
                return item.getAsJsonObject().get("state").getAsString();
            }
        }
        return null;
    }

    /**
     * Creates a named resource of the given type ("module/type") through its resource route, as the
     * logged-in session, and waits until the resource list shows its status check; returns that
     * check's result (healthy, message).
     */
    public JsonObject createAndAwaitStatus(String resourceType, String name, String config) throws InterruptedException {
        // name and config are spliced into the body as they are. name must need no JSON escaping,
        // and config must be a JSON value.
        HttpResponse<String> created = post("/data/api/v1/resources/" + resourceType,
            "[{\"name\":\"" + name + "\",\"config\":" + config + "}]", "X-CSRF-Token", csrfToken());
        if (created.statusCode() != 200) {
            throw new AssertionError(created.statusCode() + " " + created.body());
        }
        // A one-element array lets the lambda hand its result out.
        JsonObject[] status = new JsonObject[1];
        await(() -> {
            for (JsonElement item : json(get("/data/api/v1/resources/list/" + resourceType)).getAsJsonArray("items")) {
                JsonObject checks = item.getAsJsonObject().getAsJsonObject("healthchecks");
                // A resource counts only once its healthchecks object is present and non-empty.
                // Listings made before its first check keep the wait going.
                if (name.equals(item.getAsJsonObject().get("name").getAsString()) && checks != null && !checks.isEmpty()) {
                    status[0] = checks.getAsJsonObject("status").getAsJsonObject("result");
                    return true;
                }
            }
            return false;
        }, 60);
        return status[0];
    }

    public int postStep(String body) {
        return post("/post-step", body).statusCode();
    }

    /**
     * The log-in flow of the gateway's web UI: /data/app/login sends the browser to the internal
     * identity provider, whose page answers the basic challenge and returns to its authorization
     * endpoint, which hands a code to the gateway's callback. False when the password is refused.
     */
    public boolean logIn(String password) {
        // The client follows no redirects by default, so each Location header can be read and
        // followed by hand. The CookieManager carries the session across the steps.
        String authorize = get("/data/app/login").headers().firstValue("Location").orElseThrow();
        URI page = URI.create(get(authorize).headers().firstValue("Location").orElseThrow());
        // The identity provider's base path is the page path without its last segment.
        String idp = page.getPath().substring(0, page.getPath().lastIndexOf('/'));
        Map<String, String> query = new LinkedHashMap<>();
        // Every query pair must contain '='. A LinkedHashMap keeps the order so the same pairs can
        // be replayed to the authorization endpoint.
        for (String pair : page.getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String token = json(post(idp + "/next-challenge", "{\"token\":\"" + query.get("token") + "\"}")).get("token").getAsString();
        JsonObject result = json(post(idp + "/submit-challenge/basic", "{\"token\":\"" + token
            + "\",\"challenge\":{\"username\":\"" + ADMIN + "\",\"password\":\"" + password + "\"}}"));
        if (!result.get("success").getAsBoolean()) {
            return false;
        }
        // After a successful challenge, one more next-challenge call gives the token that the
        // authorization endpoint accepts in place of the first one.
        token = json(post(idp + "/next-challenge", "{\"token\":\"" + result.get("token").getAsString() + "\"}")).get("token").getAsString();
        query.put("token", token);
        String callback = get(idp.replace("/authn", "/oidc") + "/auth?" + query.entrySet().stream()
            .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
            .collect(Collectors.joining("&"))).headers().firstValue("Location").orElseThrow();
        // The callback answers 302 only when it accepted the code.
        return get(callback).statusCode() == 302;
    }

    /**
     * The CSRF token of the logged-in session, which state-changing routes want in X-CSRF-Token.
     */
    public String csrfToken() {
        return json(get("/data/app/session")).get("csrfToken").getAsString();
    }

    public HttpResponse<String> get(String path, String... headers) {
        return send("GET", path, null, headers);
    }

    public HttpResponse<String> post(String path, String body, String... headers) {
        return send("POST", path, body, headers);
    }

    public HttpResponse<String> send(String method, String path, String body, String... headers) {
        // An absolute URI, such as one from a Location header, resolves to itself. Relative paths
        // go to this gateway.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port).resolve(path))
            .timeout(Duration.ofSeconds(30))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (body != null) {
            request.header("Content-Type", "application/json");
        }
        // headers takes name/value pairs, and HttpRequest.Builder.headers rejects an empty array,
        // so it is called only when pairs are given.
        if (headers.length > 0) {
            request.headers(headers);
        }
        try {
            return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            // This is unchecked so the calls fit a BooleanSupplier in await.
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before rethrowing.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    public static JsonObject json(HttpResponse<String> response) {
        if (response.statusCode() != 200) {
            throw new AssertionError(response.statusCode() + " " + response.body());
        }
        // The body must be a JSON object.
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /**
     * A JVM on the gateway's class path, working in the install directory.
     */
    public ProcessBuilder java(String mainClass, String... args) {
        // The child JVM uses the same Java installation as the test JVM.
        List<String> command = new ArrayList<>(List.of(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", classPath, mainClass));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).directory(install.toFile());
    }

    /**
     * The condition is polled every 500 ms until the limit passes. A RuntimeException from the
     * condition means "not yet", while an AssertionError, as from json, ends the wait at once. The
     * wait fails early if the gateway process has ended.
     */
    public void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        // nanoTime is monotonic, so clock changes do not stretch or cut the wait.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (System.nanoTime() < end) {
            if (process != null && !process.isAlive()) {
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

    @Override
    public void close() throws InterruptedException {
        // destroy asks for a normal shutdown. The process is waited on for up to 30 s and is not
        // forced.
        if (process.isAlive()) {
            process.destroy();
            process.waitFor(30, TimeUnit.SECONDS);
        }
    }

    private static int freePort() throws IOException {
        // Port 0 lets the OS choose a free port. The socket is closed again before the gateway
        // binds the port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
