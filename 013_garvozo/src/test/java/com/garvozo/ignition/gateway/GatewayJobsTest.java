/*
 * An ordered end-to-end test suite that starts one gateway process from a fresh install and checks
 * its jobs through HTTP routes, designer RPC connections and a control utility run in a separate
 * JVM. All tests share the static gateway and run in the order of their Order values, and later
 * tests depend on what earlier ones leave behind. Commissioning in order 2 sets the admin password
 * that every later login uses. The Speed tag from order 8, the db connection and project p from
 * order 9, and the Motor types from order 11 are reused later. The restart in order 12 replaces
 * the gateway, and order 13 checks what survived it.
 */
package com.garvozo.ignition.gateway;

import com.garvozo.catapult.control.HeadlessControlUtil;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.config.AlarmMode;
import com.garvozo.ignition.common.alarming.config.AlarmModeProperties;
import com.garvozo.ignition.common.alarming.config.BasicAlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.BasicAlarmDefinition;
import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BoundValue;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.images.ImageFormat;
import com.garvozo.ignition.common.images.ImageRpc;
import com.garvozo.ignition.common.rpc.impl.AlarmingRpc;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.tags.config.BasicTagConfigurationModel;
import com.garvozo.ignition.common.tags.config.properties.Parameter;
import com.garvozo.ignition.common.tags.config.properties.ParameterValue;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionContext;
import com.garvozo.ignition.client.gateway_interface.FilteredPushNotificationListener;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.gateway_interface.PushNotificationListener;
import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.client.tags.model.ClientTagProvider;
import com.garvozo.ignition.client.tags.impl.GatewayTagInterface;
import com.garvozo.ignition.client.util.gui.progress.ClientProgressManager;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.PathTree;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.gateway.messages.PushNotification;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.i18n.translation.TranslationPackageDiff;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.ScaleMode;
import com.garvozo.ignition.common.tags.client.PropertyChangePushNotification;
import com.garvozo.ignition.common.tags.client.TagChangeNotificationSerializer;
import com.garvozo.ignition.common.tags.config.BasicTagConfiguration;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.TagGroupConfiguration;
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.common.user.SimpleAuthChallenge;
import com.garvozo.ignition.designer.DesignerGatewayConnection;
import com.garvozo.ignition.designer.db.namedquery.DesignerNamedQueryManager;
import com.garvozo.ignition.designer.gui.IdentityProviderDropdown;
import com.garvozo.ignition.designer.i18n.DesignerLocalizationManager;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.propertyeditor.config.table.PropWrapper;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.tags.config.properties.TagHistoryProps;
import com.garvozo.ignition.common.tags.config.types.DBTagTypeProperties;
import com.garvozo.ignition.common.tags.config.types.ExpressionTypeProperties;
import com.garvozo.ignition.common.tags.config.types.OpcTagTypeProperties;
import com.garvozo.ignition.common.tags.config.types.ReferenceTagTypeProps;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.slf4j.LoggerFactory;

import static com.garvozo.ignition.gateway.TestGateway.PASSWORD;
import static com.garvozo.ignition.gateway.TestGateway.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The gateway's jobs, each through the gateway as {@code IgnitionGateway.main} starts it from a
 * fresh install. With no licence the gateway runs in its trial mode.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GatewayJobsTest {
    /**
     * Shared by every test and reassigned by the restart test, so tests after it and the AfterAll
     * hook see the new process.
     */
    private static TestGateway gateway;

    /**
     * Runs once before any test, handing TestGateway.start a callback that receives the install
     * directory.
     */
    @BeforeAll
    static void startFreshInstall() throws Exception {
        // The callback writes a small archive under lib/core/launch; order 7 expects its name and
        // its exact body, "archive".
        gateway = TestGateway.start(install -> {
            try {
                // a launcher archive where the gateway's mvn package lays them out
                Files.writeString(Files.createDirectories(install.resolve("lib/core/launch")).resolve("designerlauncher.tar.gz"), "archive");
            } catch (IOException e) {
                // A lambda here cannot throw the checked IOException, so it is rethrown unchecked
                // and fails the setup.
                throw new UncheckedIOException(e);
            }
        });
    }

    @AfterAll
    static void stop() throws InterruptedException {
        // After order 12 this closes the restarted gateway, because that test reassigns the field.
        gateway.close();
    }

    @Test
    @Order(1)
    void startAnswersStatusPingOnTheConfiguredPort() {
        // Sent before any commissioning or login, so the status route must answer without a
        // session.
        HttpResponse<String> ping = gateway.get("/StatusPing");
        assertEquals(200, ping.statusCode());
        assertTrue(json(ping).has("state"), ping.body());
    }

    @Test
    @Order(2)
    void commissioningRefusesAnEmptyPasswordThenStartsTheContext() throws InterruptedException {
        // An empty admin password is refused with 400 before the real commissioning runs;
        // commission then sets PASSWORD, which every later login relies on.
        assertEquals(400, gateway.postStep("{\"id\":\"authentication\",\"data\":{\"username\":\"admin\",\"password\":\"\"}}"));
        gateway.commission();
        // Once commissioning has started the context, the ping body carries the quoted RUNNING
        // state.
        assertTrue(gateway.get("/StatusPing").body().contains("\"RUNNING\""));
    }

    @Test
    @Order(3)
    void gatewayInfoForLaunchersStartsWithTheContextStatus() {
        // The launcher info is plain text of semicolon-separated key=value pairs, with the context
        // status first.
        String info = gateway.get("/system/gwinfo").body();
        assertTrue(info.startsWith("ContextStatus=RUNNING;"), info);
        assertTrue(info.contains(";OS="), info);
    }

    @Test
    @Order(4)
    void logInAndOutWithTheCommissionedAdmin() {
        // A failed login leaves no session, so the session route still answers 401.
        assertFalse(gateway.logIn("wrong-password"));
        assertEquals(401, gateway.get("/data/app/session").statusCode());

        // After a good login, the session payload names the commissioned admin user.
        assertTrue(gateway.logIn(PASSWORD));
        HttpResponse<String> session = gateway.get("/data/app/session");
        assertEquals("admin", json(session).getAsJsonObject("userPayload").getAsJsonObject("user").get("userName").getAsString());
        // The reset route passes only with the CSRF token from the logged-in session.
        assertEquals(200, gateway.post("/data/config/syncables/none/reset", "", "X-CSRF-Token", gateway.csrfToken()).statusCode());

        // Logout answers with a 302 redirect, after which the session route is 401 again and the
        // reset route is refused with 403 without a token.
        assertEquals(302, gateway.get("/data/app/logout").statusCode());
        assertEquals(401, gateway.get("/data/app/session").statusCode());
        assertEquals(403, gateway.post("/data/config/syncables/none/reset", "").statusCode());
    }

    @Test
    @Order(5)
    void trialModeReportsItsTimeAndNoLicence() {
        // Read while logged out, because the previous test ended with a logout, so the trial route
        // needs no session.
        JsonObject trial = json(gateway.get("/data/api/v1/trial"));
        assertEquals("Trial", trial.get("licenseMode").getAsString());
        assertTrue(trial.get("trialSecondsLeft").getAsLong() > 0);

        // The licence route needs a session, unlike the trial route above.
        assertTrue(gateway.logIn(PASSWORD));
        JsonObject licenses = json(gateway.get("/data/api/v1/licenses"));
        // With no licence installed, each of the five licence kinds has an empty array and the
        // effective entry holds no licence.
        for (String kind : List.of("hardware", "embedded", "cloud", "certificate", "leased")) {
            assertEquals(0, licenses.getAsJsonArray(kind).size(), kind);
        }
        assertFalse(licenses.getAsJsonObject("effective").has("license"));
    }

    @Test
    @Order(6)
    void apiTokenOpensARouteThatRefusesRequestsWithoutIt() {
        // The generate route returns a key and its hash; the hash is stored in the token resource,
        // and the client later sends "ci:" plus the key.
        assertTrue(gateway.logIn(PASSWORD));
        String csrf = gateway.csrfToken();
        JsonObject generated = json(gateway.post("/data/api/v1/api-token/generate", "{}", "X-CSRF-Token", csrf));

        // a token holding the level Authenticated/ApiToken, and read permission for that level
        assertEquals(200, gateway.post("/data/api/v1/resources/ignition/api-token",
            "[{\"name\":\"ci\",\"enabled\":true,\"config\":{\"profile\":{\"type\":\"basic-token\",\"securityLevels\":"
                + "[{\"name\":\"Authenticated\",\"children\":[{\"name\":\"ApiToken\"}]}],\"secureChannelRequired\":false,"
                + "\"timestamp\":0},\"settings\":{\"tokenHash\":\"" + generated.get("hash").getAsString() + "\"}}}]",
            "X-CSRF-Token", csrf).statusCode());
        // The current security properties are read together with their signature, which is sent
        // back with the PUT.
        JsonObject security = json(gateway.get("/data/api/v1/resources/singleton/ignition/security-properties"));
        JsonObject config = security.getAsJsonObject("config");
        // readLevels is the array inside config, so adding to it changes config in place before
        // config is written into the PUT body.
        JsonArray readLevels = config.getAsJsonObject("readPermissions").getAsJsonArray("securityLevels");
        readLevels.add(JsonParser.parseString("{\"name\":\"Authenticated\",\"children\":[{\"name\":\"ApiToken\"}]}"));
        assertEquals(200, gateway.send("PUT", "/data/api/v1/resources/ignition/security-properties",
            "[{\"name\":\"security-properties\",\"signature\":\"" + security.get("signature").getAsString()
                + "\",\"config\":" + config + "}]",
            "X-CSRF-Token", csrf).statusCode());
        // Logging out leaves the overview requests below to rely on the token header alone.
        gateway.get("/data/app/logout");

        // Three requests: without a token, with a wrong key, and with the generated key; only the
        // last gets 200.
        assertEquals(403, gateway.get("/data/api/v1/overview").statusCode());
        assertEquals(403, gateway.get("/data/api/v1/overview", "X-Ignition-API-Token", "ci:wrong-key").statusCode());
        assertEquals(200, gateway.get("/data/api/v1/overview", "X-Ignition-API-Token",
            "ci:" + generated.get("key").getAsString()).statusCode());
    }

    @Test
    @Order(7)
    void launcherArchiveInLibCoreLaunchIsListedAndDownloaded() {
        // Exactly one launcher is listed, the archive written in the BeforeAll callback.
        JsonArray listed = json(gateway.get("/data/api/v1/launcher/list")).getAsJsonArray("items");
        assertEquals(1, listed.size());
        assertEquals("designerlauncher.tar.gz", listed.get(0).getAsJsonObject().get("fileName").getAsString());
        String url = listed.get(0).getAsJsonObject().get("url").getAsString();
        // The download URL names the designer on linux x86_64, and its body is the archive's text
        // served as gzip.
        assertEquals("/data/api/v1/launcher/download/designer/linux/x86_64", url);
        HttpResponse<String> download = gateway.get(url);
        assertEquals(200, download.statusCode());
        assertEquals("archive", download.body());
        assertEquals("application/gzip", download.headers().firstValue("Content-Type").orElse(""));
        // no Windows installer is laid out
        assertEquals(404, gateway.get("/data/api/v1/launcher/download/designer/windows/x86_64").statusCode());
    }

    @Test
    @Order(8)
    void designerConnectsLogsInAndReadsTheModulesAndTagProviders() throws Exception {
        // designerConnection returns a connection already logged in as the admin.
        DesignerGatewayConnection connection = designerConnection();
        GatewayInterface designerInterface = connection.getGatewayInterface();
        // A fresh install has no modules, so the module list is empty.
        assertEquals(List.of(), designerInterface.getModules());
        // The RPC is invoked by its string name, and the result is expected to include the
        // provider named default.
        Collection<TagProviderProps> providers = designerInterface.invoke("TagProviderRpc.getAllProperties");
        assertTrue(providers.stream().anyMatch(provider -> "default".equals(provider.getName())), providers.toString());

        // a memory tag's value, subscribed to, reaches the designer pushed on the session's web socket
        TagPath speed = TagPathParser.parse("[default]Speed");
        // Speed is created here as a memory tag holding 42; with CollisionPolicy.Abort the save
        // relies on Speed not existing yet. Orders 10 and 11 reuse this tag.
        TagConfiguration tag = BasicTagConfiguration.createNew(speed);
        tag.setType(TagObjectType.AtomicTag);
        tag.set(WellKnownTagProps.ValueSource, WellKnownTagProps.MEMORY_TAG_TYPE);
        tag.set(WellKnownTagProps.Value, new BasicQualifiedValue(42));
        PlatformRpcInstances.TAG_PROVIDER_RPC.saveTagConfigs("default", List.of(tag), CollisionPolicy.Abort);
        // Completed by the first prop_sub_vals push; the listener is added before subscribing so
        // that the first push is not missed.
        CompletableFuture<PropertyChangePushNotification> pushed = new CompletableFuture<>();
        connection.addPushNotificationListener(PushNotificationListener.of("", "prop_sub_vals", pushed::complete),
            TagChangeNotificationSerializer.INSTANCE);
        PlatformRpcInstances.TAG_PROVIDER_RPC.manageSubscriptions(List.of(speed), false, false);
        // Waits up to 30 s; a TimeoutException fails the test. The first changed value in the push
        // must be 42.
        TagChangeEvent change = pushed.get(30, TimeUnit.SECONDS).getValues().get(0);
        assertEquals(42, ((Number) change.getValue().getValue()).intValue(), change.toString());
        // Each test disconnects its own designer connection, so the next one starts fresh.
        connection.disconnect();
    }

    @Test
    @Order(9)
    void designerCallsGatewayFunctionsByTheirOlderNamesQueriesADatabaseAndPingsItsSocket() throws Exception {
        assertTrue(gateway.logIn(PASSWORD));
        // Creates the database-connection resource "db" over a SQLite file inside the install and
        // waits for its status, which must report healthy. Later tests build on db.
        JsonObject status = gateway.createAndAwaitStatus("ignition/database-connection", "db", "{\"driver\":\"SQLite\","
            + "\"translator\":\"SQLITE\",\"connectURL\":\"jdbc:sqlite:" + gateway.install.resolve("db.sqlite") + "\"}");
        assertTrue(status.get("healthy").getAsBoolean(), status.toString());
        DesignerGatewayConnection connection = designerConnection();
        GatewayInterface gi = connection.getGatewayInterface();

        // Gateway functions are called by their older dotted names and checked for known content,
        // such as the Always schedule and an empty OPC server list.
        assertTrue(gi.<Collection<String>>invoke("Users.getSchedules").contains("Always"));
        assertEquals(List.of(), gi.invoke("OPCSystem.getServers", true));
        assertTrue(gi.<Map<String, ?>>invoke("IntelliHints.getHintsMap").containsKey("system"));
        // Begins a serializable transaction and gets back its id; the query runs inside it, and
        // SQLite returns the literal 42 as a Long.
        String tx = gi.invoke("TxControl.beginTransaction", "db", Connection.TRANSACTION_SERIALIZABLE, 5000L);
        assertEquals(42L, gi.runQuery("SELECT 42", "db", tx).getValueAt(0, 0));
        // Commit and then close, in that order, end the transaction by its id.
        gi.invoke("TxControl.commitTransaction", tx);
        gi.invoke("TxControl.closeTransaction", tx);

        // a named query with a parameter, run unsaved in a project as the editor's Testing tab runs it
        assertEquals(200, gateway.post("/data/api/v1/projects", "{\"name\":\"p\"}", "X-CSRF-Token", gateway.csrfToken()).statusCode());
        NamedQuery query = new NamedQuery();
        query.setType(NamedQuery.Type.Query);
        query.setDatabase("db");
        query.setQuery("SELECT :x * 2");
        query.setParameters(List.of(new NamedQuery.Parameter(NamedQuery.ParameterType.Parameter, "x", DataType.Int4)));
        // Parameter x is bound to 21, so the query yields 21 * 2 = 42 in the first cell.
        Dataset rows = (Dataset) new DesignerNamedQueryManager(null, null).execute("p", query, Map.of("x", 21), false, true, null, false);
        assertEquals(42, ((Number) rows.getValueAt(0, 0)).intValue());
        // a query-string parameter of a number type goes into the query text
        query.setQuery("SELECT {x} * 2");
        query.setParameters(List.of(new NamedQuery.Parameter(NamedQuery.ParameterType.QueryString, "x", DataType.Int4)));
        // As a QueryString parameter, {x} becomes the text 21, so the database runs SELECT 21 * 2
        // and again yields 42.
        rows = (Dataset) new DesignerNamedQueryManager(null, null).execute("p", query, Map.of("x", 21), false, true, null, false);
        assertEquals(42, ((Number) rows.getValueAt(0, 0)).intValue());
        // an error in the unsaved query reaches the designer instead of an empty result
        query.setQuery("SELECT * FROM missing_table");
        query.setParameters(List.of());
        // The missing table must surface as an exception rather than an empty Dataset.
        assertThrows(Exception.class,
            () -> new DesignerNamedQueryManager(null, null).execute("p", query, Map.of(), false, true, null, false));

        // the session's web socket, pinged with the designer's memory figures, stays open
        gateway.await(() -> json(gateway.get("/data/api/v1/designers")).getAsJsonArray("items").asList().stream()
            .anyMatch(item -> item.getAsJsonObject().getAsJsonObject("memory").get("used").getAsLong() > 0), 30);
        connection.disconnect();
    }

    @Test
    @Order(10)
    void designerMayCreateAtomicTagsAndWritesOnceSwitchedToReadWrite() throws Exception {
        // the designer's connection logged in again, read-only as a project opens it; a switch is
        // sent on the session's web socket, and the Gateway holds the session's writes to it
        DesignerGatewayConnection connection = designerConnection();
        // the tag browser's New Tag menu offers the atomic types that the provider allows
        assertTrue(PlatformRpcInstances.TAG_PROVIDER_RPC.getProperties("default").getAllowedTypes().contains(
            new TagTypeDescriptor(TagObjectType.AtomicTag, WellKnownTagProps.MEMORY_TAG_TYPE, null)));
        // Speed was made with 42 in order 8; this test writes 43 and then tries 44.
        List<TagPath> speed = List.of(TagPathParser.parse("[default]Speed"));
        // Switching to mode 3 travels over the socket and takes effect later, so the write below
        // is retried for up to 30 s until it comes back good.
        connection.setConnectionMode(2);
        connection.setConnectionMode(3);
        gateway.await(() -> PlatformRpcInstances.TAG_PROVIDER_RPC.write(speed, List.of(43)).get(0).isGood(), 30);
        // The read confirms the written 43.
        assertEquals(43, ((Number) PlatformRpcInstances.TAG_PROVIDER_RPC.read(speed).get(0).getValue()).intValue());
        // Back in mode 2, the next write is refused, and the refusal reaches the caller as an
        // UndeclaredThrowableException.
        connection.setConnectionMode(2);
        assertThrows(UndeclaredThrowableException.class,
            () -> PlatformRpcInstances.TAG_PROVIDER_RPC.write(speed, List.of(44)));
        connection.disconnect();
    }

    @Test
    @Order(10)
    void squareRootScaledTagShowsTheRootOfItsRawValueOverEqualRanges() throws Exception {
        // Uses its own tag, Level, so it does not share state with the other order-10 tests.
        DesignerGatewayConnection connection = designerConnection();
        // raw and scaled ranges both 0 to 100, so only the square root changes the value: 25 shows 50
        TagPath level = TagPathParser.parse("[default]Level");
        TagConfiguration tag = BasicTagConfiguration.createNew(level);
        tag.setType(TagObjectType.AtomicTag);
        tag.set(WellKnownTagProps.ValueSource, WellKnownTagProps.MEMORY_TAG_TYPE);
        tag.set(WellKnownTagProps.DataType, DataType.Float8);
        tag.set(WellKnownTagProps.ScaleMode, ScaleMode.SquareRoot);
        // Only ScaledHigh is set; per the comment above, the other range ends are taken as 0 to
        // 100. That makes 25 out of 100 a fraction of 0.25, whose root 0.5 across the 0 to 100
        // span gives 50.
        tag.set(WellKnownTagProps.ScaledHigh, 100.0);
        tag.set(WellKnownTagProps.Value, new BasicQualifiedValue(25.0));
        PlatformRpcInstances.TAG_PROVIDER_RPC.saveTagConfigs("default", List.of(tag), CollisionPolicy.Abort);
        Object value = null;
        // Polls up to 60 times with a 500 ms sleep in the update step, about 30 s in all.
        // Double.equals matches only a Double, so a Float 50.0 would keep looping. value is null
        // on the first check.
        for (int i = 0; i < 60 && !Double.valueOf(50.0).equals(value); i++, Thread.sleep(500)) {
            value = PlatformRpcInstances.TAG_PROVIDER_RPC.read(List.of(level)).get(0).getValue();
        }
        assertEquals(50.0, value);
        connection.disconnect();
    }

    @Test
    @Order(10)
    void exponentialFilterOnAnArrayTagFiltersEachElementOnItsOwn() throws Exception {
        DesignerGatewayConnection connection = designerConnection();
        // each element's first value passes its own filter unchanged
        TagPath levels = TagPathParser.parse("[default]Levels");
        TagConfiguration tag = BasicTagConfiguration.createNew(levels);
        tag.setType(TagObjectType.AtomicTag);
        tag.set(WellKnownTagProps.ValueSource, WellKnownTagProps.MEMORY_TAG_TYPE);
        tag.set(WellKnownTagProps.DataType, DataType.Float8Array);
        tag.set(WellKnownTagProps.ScaleMode, ScaleMode.ExponentialFilter);
        // With a factor of 0.5, any mixing between elements would change the result, while each
        // element's first value passes its own filter unchanged and so stays [10.0, 20.0].
        tag.set(WellKnownTagProps.ScaleFactor, 0.5);
        tag.set(WellKnownTagProps.Value, new BasicQualifiedValue(new Double[]{10.0, 20.0}));
        PlatformRpcInstances.TAG_PROVIDER_RPC.saveTagConfigs("default", List.of(tag), CollisionPolicy.Abort);
        String value = null;
        for (int i = 0; i < 60 && !"[10.0, 20.0]".equals(value); i++, Thread.sleep(500)) {
            Object v = PlatformRpcInstances.TAG_PROVIDER_RPC.read(List.of(levels)).get(0).getValue();
            // An array value is turned into its Arrays.toString text so it can be compared with
            // "[10.0, 20.0]"; any other value goes through String.valueOf.
            value = v instanceof Object[] a ? Arrays.toString(a) : String.valueOf(v);
        }
        assertEquals("[10.0, 20.0]", value);
        connection.disconnect();
    }

    @Test
    @Order(10)
    void alarmOnAnArrayTagOfOneElementComparesThatElement() throws Exception {
        DesignerGatewayConnection connection = designerConnection();
        // the one element, 20, is above the alarm's setpoint of 10
        TagPath tank = TagPathParser.parse("[default]Tank");
        TagConfiguration tag = BasicTagConfiguration.createNew(tank);
        tag.setType(TagObjectType.AtomicTag);
        tag.set(WellKnownTagProps.ValueSource, WellKnownTagProps.MEMORY_TAG_TYPE);
        tag.set(WellKnownTagProps.DataType, DataType.Float8Array);
        tag.set(WellKnownTagProps.Value, new BasicQualifiedValue(new Double[]{20.0}));
        // An AboveValue alarm with setpoint 10; the one element, 20.0, is above it, so the alarm
        // should become active.
        BasicAlarmDefinition high = new BasicAlarmDefinition();
        high.setName("High");
        high.set(AlarmModeProperties.Mode, AlarmMode.AboveValue);
        high.set(AlarmModeProperties.SetpointA, 10.0);
        BasicAlarmConfiguration alarms = new BasicAlarmConfiguration();
        alarms.add(high);
        tag.set(WellKnownTagProps.Alarms, alarms);
        PlatformRpcInstances.TAG_PROVIDER_RPC.saveTagConfigs("default", List.of(tag), CollisionPolicy.Abort);
        // the gateway's alarm status, as system.alarm.queryStatus asks for it
        AlarmingRpc alarming = GatewayConnection.getRpcInterface(AlarmingRpc.SERIALIZER, "ignition", AlarmingRpc.class);
        List<String> active = List.of();
        for (int i = 0; i < 60 && active.isEmpty(); i++, Thread.sleep(500)) {
            // Keeps the sources of active events only; the check expects a source on element
            // Tank[0], not on the tag as a whole.
            active = alarming.queryStatus(new AlarmFilter()).stream().filter(event -> event.getState().isActive())
                .map(event -> event.getSource().toString()).toList();
        }
        assertTrue(active.stream().anyMatch(source -> source.contains("Tank[0]")), active.toString());
        connection.disconnect();
    }

    @Test
    @Order(10)
    void designerReceivesTheTranslationsThatAnotherSessionStores() throws Exception {
        DesignerGatewayConnection connection = designerConnection();
        // Captures everything GatewayConnectionManager logs during the test; the final assertion
        // expects nothing was logged.
        ListAppender<ILoggingEvent> log = new ListAppender<>();
        log.start();
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(GatewayConnectionManager.class)).addAppender(log);
        // the tag subscriptions' listener, which filters for its own type, as the designer adds it
        connection.addPushNotificationListener((PushNotificationListener) new FilteredPushNotificationListener("", "prop_sub_vals") {
            @Override
            protected void receive(PushNotification notification) {
            }
        }, TagChangeNotificationSerializer.INSTANCE);
        // Albanian is picked by its language tag sq.
        Locale albanian = Locale.forLanguageTag("sq");
        TranslationPackageDiff start = new TranslationPackageDiff();
        start.addTranslation("Start Pump", albanian, "Nis Pompen");
        // This first diff is stored before the manager is set up, so it arrives through the
        // manager's first load.
        PlatformRpcInstances.LOCALIZATION_RPC.storeDiff(start);
        // the designer's translations, loaded once, then kept up to date by the gateway's pushes
        DesignerLocalizationManager translations = DesignerLocalizationManager.get();
        // The DesignerContext is a proxy that answers getProgressManager with the client's
        // progress manager; every other method returns null.
        translations.setup((DesignerContext) Proxy.newProxyInstance(DesignerContext.class.getClassLoader(),
            new Class<?>[]{DesignerContext.class},
            (proxy, method, args) -> method.getName().equals("getProgressManager") ? ClientProgressManager.getInstance() : null));
        gateway.await(() -> "Nis Pompen".equals(translations.getStrict(albanian, "Start Pump")), 30);
        // This second diff is stored after setup, so it can reach the manager only through a
        // gateway push.
        TranslationPackageDiff stop = new TranslationPackageDiff();
        stop.addTranslation("Stop Pump", albanian, "Ndal Pompen");
        PlatformRpcInstances.LOCALIZATION_RPC.storeDiff(stop);
        gateway.await(() -> "Ndal Pompen".equals(translations.getStrict(albanian, "Stop Pump")), 30);
        // Every formatted message captured by the appender must be absent; any logged error during
        // the pushes fails here.
        assertEquals(List.of(), log.list.stream().map(ILoggingEvent::getFormattedMessage).toList());
        connection.disconnect();
    }

    @Test
    @Order(11)
    void designerProjectPropertiesListTheGatewaysIdentityProviders() throws Exception {
        // its task shows a progress dialog, which needs a display
        assumeTrue(!GraphicsEnvironment.isHeadless(), "no display");
        DesignerGatewayConnection connection = designerConnection();
        IdentityProviderDropdown idp = new IdentityProviderDropdown(false);
        idp.setAllowNone(true);
        idp.refresh(false);
        // With none allowed, the provider named default is expected at index 1 of the dropdown
        // model.
        assertEquals("default", idp.getDropdown().getModel().getElementAt(1));
        connection.disconnect();
    }

    @Test
    @Order(11)
    void designerBrowsesOpcItemsInAProjectWithoutADefaultTagProvider() throws Exception {
        DesignerGatewayConnection connection = designerConnection();
        // project p, made through the routes, has a blank default tag provider: the tag browser selects
        // none, and the OPC browser browses the blank name, which the designer takes as "default"
        PlatformRpcInstances.PROJECTS_RPC.setProject("p", false);
        // clientContext("") makes every String the context returns blank, so the project's default
        // provider name is empty; get(null) picks no provider. The browse must still come back
        // with good quality within 30 s.
        Results<BrowseElement> servers = new GatewayTagInterface(clientContext(""), PlatformRpcInstances.TAG_PROVIDER_RPC)
            .get(null).browseTagDataSourcesAsync(null, null).get(30, TimeUnit.SECONDS);
        assertTrue(servers.getResultQuality().isGood(), servers.toString());
        connection.disconnect();
    }

    @Test
    @Order(11)
    void designerEditTagsReadsATagsSettingsAndTheTagGroupEditorsFunctionsSaveAndRemoveGroups() throws Exception {
        DesignerGatewayConnection connection = designerConnection();
        // the designer's tag provider, as the tag editor reads a tag's settings (Speed, made above)
        List<TagConfigurationModel> configs = new GatewayTagInterface(clientContext("default"), PlatformRpcInstances.TAG_PROVIDER_RPC)
            .get("default").getTagConfigsAsync(List.of(TagPathParser.parse("[default]Speed")), false, true).get();
        assertEquals("Speed", configs.get(0).getName());
        // its Diagnostics tab, as the designer's tag manager asks the provider: the tag's own sample,
        // its id and last value's quality; a path that locates nothing is not found
        ClientTagProvider tags = new GatewayTagInterface(clientContext("default"), PlatformRpcInstances.TAG_PROVIDER_RPC).get("default");
        // The diagnostics tree is keyed by StringPath entries such as "Tag id" and "Last published
        // value"; the latter holds a QualifiedValue whose quality must be good.
        PathTree<StringPath, DiagnosticsSample.Diagnostic> sample = tags.getDiagnosticsAsync(TagPathParser.parse("[default]Speed"))
            .get().getDiagnostics().getDiagnostics();
        assertNotNull(sample.get(StringPath.of("Tag id")));
        assertTrue(((QualifiedValue) sample.get(StringPath.of("Last published value")).getValue()).getQuality().isGood());
        // A path that locates no tag reports isTagFound false rather than throwing.
        assertFalse(tags.getDiagnosticsAsync(TagPathParser.parse("[default]Nothing")).get().isTagFound());
        // the provider's root is found and, like a folder, has no sample of its own
        assertEquals(0, tags.getDiagnosticsAsync(TagPathParser.parse("[default]")).get().getDiagnostics().getDiagnostics().size());

        // the tag group editor's functions, and the provider's tag-group resources after them
        GatewayInterface gi = connection.getGatewayInterface();
        // The file path where the tag-group resource Fast is written; saving and removing happen
        // asynchronously, so each step polls for up to 30 s.
        Path group = gateway.install.resolve("data/config/resources/core/ignition/tag-group/default/Fast");
        gi.invoke("TagProviderRpc.saveTagGroups", "default", new ArrayList<>(List.of(new TagGroupConfiguration("Fast", true))));
        gateway.await(() -> Files.exists(group), 30);
        gi.invoke("TagProviderRpc.removeTagGroups", "default", new ArrayList<>(List.of("Fast")));
        gateway.await(() -> !Files.exists(group), 30);
        connection.disconnect();

        // the editor's rows (PropWrapper) describe each tag setting with a text of the designer's bundle
        BundleUtil.get().addCommonBundle("designer");
        // Covers every Property constant in these six property classes, each paired with the Speed
        // config read above.
        for (Class<?> props : List.of(WellKnownTagProps.class, TagHistoryProps.class, OpcTagTypeProperties.class,
                ExpressionTypeProperties.class, DBTagTypeProperties.class, ReferenceTagTypeProps.class)) {
            for (Property<?> prop : PropertyUtils.values(props, Property.class)) {
                assertFalse(new PropWrapper<>(prop, configs.get(0)).getDescription().startsWith("¿"), prop.getName());
            }
        }
    }

    @Test
    @Order(11)
    void udtTypeKeepsItsParameterAndBoundMemberThroughTheDesignerAndTheImportRoute() throws Exception {
        DesignerGatewayConnection connection = designerConnection();
        // type Motor as the tag editor makes it: parameters set on its model, a member bound to one
        TagConfigurationModel type = new BasicTagConfigurationModel(BasicTagConfiguration.createNew(TagPathParser.parse("[default]_types_/Motor")), false);
        type.set(WellKnownTagProps.TagType, TagObjectType.UdtType);
        type.set(WellKnownTagProps.Parameters, new BasicBoundPropertySet(new PropertyValue(Parameter.get("BaseSpeed"), new ParameterValue(DataTypeClass.Integer, 25))));
        TagConfiguration speed = BasicTagConfiguration.createNew(TagPathParser.parse("[default]_types_/Motor/Speed"));
        speed.set(WellKnownTagProps.ValueSource, WellKnownTagProps.MEMORY_TAG_TYPE);
        // The member Speed takes its value from the {BaseSpeed} parameter through a binding, not a
        // fixed value.
        speed.setBoundValue(WellKnownTagProps.Value, BoundValue.parameter("{BaseSpeed}"));
        type.getLocalConfiguration().addChild(speed);
        // Index 0 is the type, and indexes 1 and 2 become Motor1 and Motor2, all saved in one
        // call.
        List<TagConfiguration> tags = new ArrayList<>(List.of(type.getLocalConfiguration()));
        for (int i : List.of(1, 2)) {
            TagConfiguration motor = BasicTagConfiguration.createNew(TagPathParser.parse("[default]Motor" + i));
            motor.setType(TagObjectType.UdtInstance);
            motor.set(WellKnownTagProps.TypeId, "Motor");
            tags.add(motor);
        }
        // tags.get(2) is Motor2; it overrides BaseSpeed with 30, so the expected speeds are 25 for
        // Motor1 and 30 for Motor2.
        tags.get(2).set(WellKnownTagProps.Parameters, new BasicBoundPropertySet(new PropertyValue(Parameter.get("BaseSpeed"), new ParameterValue(DataTypeClass.Integer, 30))));
        PlatformRpcInstances.TAG_PROVIDER_RPC.saveTagConfigs("default", tags, CollisionPolicy.Abort);
        // assertMotorSpeeds polls until both instances show their values; order 13 repeats it
        // after the restart.
        assertMotorSpeeds();
        connection.disconnect();

        // the same kind of type through the tag import route, and back through the export
        assertTrue(gateway.logIn(PASSWORD));
        // The import route answers with one quality per imported tag, here a single "Good".
        assertEquals("[\"Good\"]", gateway.post("/data/api/v1/tags/import?provider=default&path=_types_",
            "{\"name\":\"Pump\",\"tagType\":\"UdtType\",\"parameters\":{\"Flow\":{\"dataType\":\"Integer\",\"value\":5}},"
                + "\"tags\":[{\"name\":\"Rate\",\"tagType\":\"AtomicTag\",\"valueSource\":\"memory\","
                + "\"value\":{\"bindType\":\"parameter\",\"binding\":\"{Flow}\"}}]}",
            "X-CSRF-Token", gateway.csrfToken()).body());
        // The export must still carry both the Flow parameter and its {Flow} binding.
        String pump = gateway.get("/data/api/v1/tags/export?provider=default&path=_types_/Pump").body();
        assertTrue(pump.contains("\"Flow\"") && pump.contains("\"{Flow}\""), pump);
    }

    @Test
    @Order(11)
    void removingATagProviderKeepsTheTagsOfADisabledOne() throws Exception {
        assertTrue(gateway.logIn(PASSWORD));
        String csrf = gateway.csrfToken();
        String providers = "/data/api/v1/resources/ignition/tag-provider";
        String find = "/data/api/v1/resources/find/ignition/tag-provider/";
        // The default provider's config is copied to create the two new providers, Plant and
        // Scratch.
        JsonObject config = json(gateway.get(find + "default")).getAsJsonObject("config");
        for (String name : List.of("Plant", "Scratch")) {
            assertEquals(200, gateway.post(providers, "[{\"name\":\"" + name + "\",\"enabled\":true,\"config\":" + config + "}]",
                "X-CSRF-Token", csrf).statusCode());
        }
        // Waits up to 60 s until Plant's health check reports Running, before anything is imported
        // into it.
        gateway.await(() -> "Running".equals(json(gateway.get(find + "Plant")).getAsJsonObject("healthchecks")
            .getAsJsonObject("status").getAsJsonObject("result").get("message").getAsString()), 60);
        // Level is imported into Plant, and the test waits until Plant's tags.json exists on disk.
        assertEquals("[\"Good\"]", gateway.post("/data/api/v1/tags/import?provider=Plant",
            "{\"name\":\"Level\",\"tagType\":\"AtomicTag\",\"valueSource\":\"memory\"}", "X-CSRF-Token", csrf).body());
        gateway.await(() -> Files.exists(gateway.install.resolve("data/config/resources/core/ignition/tag-definition/Plant/tags.json")), 60);

        // Plant disabled, then another provider removed: Plant's tags stay for its next start
        String export = "/data/api/v1/tags/export?provider=Plant";
        // Once Plant is disabled, its export route answers 404; the test waits for that before
        // removing Scratch.
        assertEquals(200, enablePlant(false, csrf));
        gateway.await(() -> gateway.get(export).statusCode() == 404, 60);
        JsonObject scratch = json(gateway.get(find + "Scratch"));
        // Scratch is deleted by its current signature, with confirm=true.
        assertEquals(200, gateway.send("DELETE", providers + "/Scratch/" + scratch.get("signature").getAsString() + "?confirm=true",
            null, "X-CSRF-Token", csrf).statusCode());
        // After Plant is enabled again, its export must list Level, which shows that removing
        // Scratch left Plant's stored tags alone.
        assertEquals(200, enablePlant(true, csrf));
        gateway.await(() -> gateway.get(export).body().contains("\"Level\""), 60);
    }

    @Test
    @Order(11)
    void imageFolderIsRenamedAndDeletedAsImageManagementDoes() throws Exception {
        DesignerGatewayConnection connection = designerConnection();
        ImageRpc images = GatewayConnection.getRpcInterface(ProtoRpcSerializer.DEFAULT_INSTANCE, "ignition", ImageRpc.class, 120000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 32 by 32 RGB image is encoded as PNG in memory; its byte count and bytes are
        // passed to the upload.
        ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", png);
        images.createImageFolder("icons", null);
        images.uploadImage("blue32.png", null, ImageFormat.PNG, "icons", 32, 32, png.size(), png.toByteArray());
        // a rename copies the folder and removes the old one; a delete removes the folder
        images.renameImageFolder("icons/", "plant-icons/");
        images.removeImages(List.of("icons/"));
        assertEquals(404, gateway.get("/system/images/icons/blue32.png").statusCode());
        assertEquals(200, gateway.get("/system/images/plant-icons/blue32.png").statusCode());
        // Deleting the renamed folder makes its image answer 404 as well.
        images.removeImages(List.of("plant-icons/"));
        assertEquals(404, gateway.get("/system/images/plant-icons/blue32.png").statusCode());
        connection.disconnect();
    }

    @Test
    @Order(11)
    void logsRouteListsTheGatewaysLogAndItsDownloadsAnswer() {
        assertTrue(gateway.logIn(PASSWORD));
        // The listed entries, filtered by logger name, must include the gateway's startup message.
        JsonArray logs = json(gateway.get("/data/api/v1/logs?logger=IgnitionGateway")).getAsJsonArray("items");
        assertTrue(logs.toString().contains("Gateway started"), logs.toString());

        HttpResponse<String> download = gateway.get("/data/api/v1/logs/download");
        assertEquals(200, download.statusCode());
        // The log download is an SQLite database, whose file header begins with "SQLite format 3";
        // the diagnostics bundle must mention system_logs.idb.
        assertTrue(download.body().startsWith("SQLite format 3"));
        HttpResponse<String> bundle = gateway.get("/data/api/v1/diagnostics/bundle/download");
        assertEquals(200, bundle.statusCode());
        assertTrue(bundle.body().contains("system_logs.idb"));
    }

    @Test
    @Order(11)
    void logsDownloadAnswersAClientThatAcceptsCompress() {
        assertTrue(gateway.logIn(PASSWORD));
        // A client that asks only for compress still gets a 200 answer.
        assertEquals(200, gateway.get("/data/api/v1/logs/download", "Accept-Encoding", "compress").statusCode());
    }

    @Test
    @Order(11)
    void openApiPageShowsTheSpecWithItsTextsResolved() {
        assertTrue(gateway.logIn(PASSWORD));
        // The page must reference openapi.json, and the spec must hold a resolved bundle text and
        // no ¿ marker.
        HttpResponse<String> page = gateway.get("/openapi");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("openapi.json"));
        // the resource types' names, from the gateway's bundle
        String spec = gateway.get("/openapi.json").body();
        assertTrue(spec.contains("Create User Sources"));
        assertFalse(spec.contains("¿"), "a text shown as ¿key? in /openapi.json");
    }

    @Test
    @Order(11)
    void statusRoutesShowTheirTextsResolved() throws Exception {
        assertTrue(gateway.logIn(PASSWORD));
        // the store and forward engine of the database connection made in order 9, the modules, the
        // resources' metrics and the security levels that the first start made; an alarm journal
        // and an audit profile on that connection add their pipelines to its engine
        assertEquals(200, gateway.post("/data/api/v1/resources/ignition/alarm-journal", "[{\"name\":\"journal\",\"config\":"
            + "{\"profile\":{\"type\":\"DATASOURCE\",\"queryOnly\":false},\"settings\":{\"datasource\":\"db\"}}}]",
            "X-CSRF-Token", gateway.csrfToken()).statusCode());
        assertEquals(200, gateway.post("/data/api/v1/resources/ignition/audit-profile", "[{\"name\":\"audit\",\"config\":"
            + "{\"profile\":{\"type\":\"database\"},\"settings\":{\"databaseName\":\"db\"}}}]",
            "X-CSRF-Token", gateway.csrfToken()).statusCode());
        gateway.await(() -> {
            String engine = gateway.get("/data/status/store-forward/info/db").body();
            return engine.contains("alarm_journal_event") && engine.contains("audit_record");
        }, 30);
        // Each status route must answer 200 and show no text as an unresolved ¿key?.
        for (String route : List.of("/data/status/store-forward/all", "/data/status/store-forward/info/db",
            "/data/api/v1/modules/healthy", "/data/api/v1/modules/quarantined", "/data/api/v1/entity/browse",
            "/data/api/v1/resources/list/ignition/alarm-journal", "/data/api/v1/resources/singleton/ignition/security-levels")) {
            HttpResponse<String> status = gateway.get(route);
            assertEquals(200, status.statusCode(), route);
            assertFalse(status.body().contains("¿"), route + " shows a text as ¿key?: " + status.body());
        }
    }

    @Test
    @Order(12)
    void controlUtilityPrintsGatewayInfoAndRestartsTheGatewayWithAnEmailProfile() throws Exception {
        // Runs the control utility with -i and reads all of its output until it exits.
        // controlUtility merges stderr into stdout, so a full stderr pipe cannot stall this read.
        Process control = controlUtility("-i").start();
        String info = new String(control.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(control.waitFor(90, TimeUnit.SECONDS));
        assertTrue(info.contains("Gateway Status: RUNNING"), info);
        // The reported port must be the one the test gateway listens on.
        assertTrue(info.contains("Http Port: " + gateway.port), info);

        // Port 0 asks the system for any free port; the email profile points at it, and
        // receiveMail accepts on it later.
        ServerSocket smtp = new ServerSocket(0);
        assertTrue(gateway.logIn(PASSWORD));
        assertEquals(200, gateway.post("/data/api/v1/resources/ignition/email-profile",
            "[{\"name\":\"Mail\",\"config\":{\"profile\":{\"type\":\"smtp.classic\"},\"settings\":{\"settings\":"
                + "{\"hostname\":\"localhost\",\"port\":" + smtp.getLocalPort() + "}}}}]",
            "X-CSRF-Token", gateway.csrfToken()).statusCode());

        // A designer open across the restart, whose tag browser reloads the providers once the
        // connection is up and the session valid (SessionRefreshListener): the reload as the
        // connection comes back finds the session gone (305, on which the designer logs in again,
        // not a 403 "Post Error"), and the reload after the new login reads the providers.
        DesignerGatewayConnection designer = designerConnection();
        // A thread-safe list, because the property-change events may arrive on another thread
        // while the test polls it.
        List<Object> reloads = new CopyOnWriteArrayList<>();
        // Records the provider count, or the error code if the call fails, each time connectionUp
        // or sessionValid changes while both are true.
        designer.addPropertyChangeListener(e -> {
            if (List.of("sessionValid", "connectionUp").contains(e.getPropertyName()) && designer.isConnectionUp() && designer.isSessionValid()) {
                try {
                    reloads.add(designer.getGatewayInterface().<Collection<?>>invoke("TagProviderRpc.getAllProperties").size());
                } catch (GatewayException ex) {
                    reloads.add(ex.getErrorCode());
                }
            }
        });

        // The restart ends the JVM with the exit code that the service wrapper (gateway.sh)
        // answers by starting it again; the email profile starts with the context.
        Process restart = controlUtility("-r").redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            assertTrue(gateway.process.waitFor(90, TimeUnit.SECONDS));
            assertEquals(2, gateway.process.exitValue());
        } finally {
            // Whatever the outcome, the restart utility's process is destroyed so it does not
            // outlive the test.
            restart.destroy();
        }
        // startAgain gives a new gateway object, which replaces the shared field for every later
        // test.
        gateway = gateway.startAgain();
        // Passes once a 305 has been recorded and the latest entry is a positive provider count,
        // which shows the designer logged in again and reloaded.
        gateway.await(() -> reloads.contains(305) && reloads.getLast() instanceof Integer count && count > 0, 60);
        designer.disconnect();

        // Accepts the SMTP connection in the background before the test email is sent, so the
        // gateway finds a listener.
        CompletableFuture<String> mail = CompletableFuture.supplyAsync(() -> receiveMail(smtp));
        assertTrue(gateway.logIn(PASSWORD));
        JsonObject sent = json(gateway.post("/data/api/v1/email-profile/test", "{\"profileName\":\"Mail\","
            + "\"from\":\"gateway@localhost\",\"recipient\":\"admin@localhost\",\"subject\":\"After restart\"}",
            "X-CSRF-Token", gateway.csrfToken()));
        // The route must report success, and the captured message must contain the Subject header
        // within 30 s.
        assertTrue(sent.get("success").getAsBoolean(), sent.toString());
        assertTrue(mail.get(30, TimeUnit.SECONDS).contains("Subject: After restart"));
    }

    @Test
    @Order(13)
    void udtTypesAndInstancesStayAfterTheRestart() throws Exception {
        // Order 13 runs after the restart, so this checks that the Motor type and its instances
        // were kept.
        DesignerGatewayConnection connection = designerConnection();
        assertMotorSpeeds();
        connection.disconnect();
    }

    /** The bound member of each Motor instance: the type's parameter, and Motor2's override of it. */
    private static void assertMotorSpeeds() throws Exception {
        // Motor1 should show the type's default of 25, and Motor2 its own override of 30.
        List<TagPath> speeds = List.of(TagPathParser.parse("[default]Motor1/Speed"), TagPathParser.parse("[default]Motor2/Speed"));
        List<String> values = List.of();
        // Polls up to 60 times, 500 ms apart. Values are compared as strings, so an Integer 25 and
        // a Long 25 both match "25".
        for (int i = 0; i < 60 && !values.equals(List.of("25", "30")); i++, Thread.sleep(500)) {
            values = PlatformRpcInstances.TAG_PROVIDER_RPC.read(speeds).stream().map(v -> String.valueOf(v.getValue())).toList();
        }
        assertEquals(List.of("25", "30"), values);
    }

    /** Sets the Plant tag provider's enabled flag through its resource route; returns the status code. */
    private static int enablePlant(boolean enabled, String csrf) {
        // Reads Plant's current signature and config, and sends them back with only the enabled
        // flag replaced.
        JsonObject plant = json(gateway.get("/data/api/v1/resources/find/ignition/tag-provider/Plant"));
        return gateway.send("PUT", "/data/api/v1/resources/ignition/tag-provider", "[{\"name\":\"Plant\",\"enabled\":" + enabled
            + ",\"signature\":\"" + plant.get("signature").getAsString() + "\",\"config\":" + plant.get("config") + "}]",
            "X-CSRF-Token", csrf).statusCode();
    }

    /** A local SMTP server for one message: answers each command and returns the message's lines. */
    private static String receiveMail(ServerSocket server) {
        // The server socket is listed in try-with-resources, so it is closed after this one
        // message; accept blocks until the gateway connects.
        try (server; Socket client = server.accept();
             BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
            OutputStream out = client.getOutputStream();
            // An SMTP server greets first with 220, before the client sends anything.
            out.write("220 localhost\r\n".getBytes(StandardCharsets.US_ASCII));
            StringBuilder message = new StringBuilder();
            boolean data = false;
            for (String line; (line = in.readLine()) != null; ) {
                // Inside DATA, every line up to a lone "." is part of the message, headers
                // included.
                if (data && !line.equals(".")) {
                    message.append(line).append('\n');
                    continue;
                }
                // Trace: "DATA" while data is false sets it true and gets 354. The "." ending the
                // message meets data true, so it becomes false and gets 250. QUIT gets 221 and
                // ends the loop.
                data = !data && line.startsWith("DATA");
                boolean quit = line.startsWith("QUIT");
                out.write((data ? "354 go on\r\n" : quit ? "221 bye\r\n" : "250 ok\r\n").getBytes(StandardCharsets.US_ASCII));
                if (quit) {
                    break;
                }
            }
            // Returns the collected message lines, or an empty string if the client closes before
            // sending DATA.
            return message.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The designer's connection, as its start makes it, logged in as the admin (its HTTP client at
     * INFO: the test JVM has no logging configuration, and DEBUG prints every exchange).
     */
    private static DesignerGatewayConnection designerConnection() throws Exception {
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("org.eclipse.jetty")).setLevel(Level.INFO);
        // Sets the designer scope and the runtime bundle before the connection is built.
        ApplicationScope.init(ApplicationScope.DESIGNER);
        BundleUtil.get().addCommonBundle("runtime");
        // A LaunchContext proxy that answers false to every boolean method and null to everything
        // else.
        LaunchContext launch = (LaunchContext) Proxy.newProxyInstance(LaunchContext.class.getClassLoader(),
            new Class<?>[]{LaunchContext.class},
            (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
        DesignerGatewayConnection connection = new DesignerGatewayConnection(GatewayConnectionContext.builder(launch).build());
        // Registered as the manager's connection; the tests' later RPC calls through
        // PlatformRpcInstances and getRpcInterface are made without a connection argument.
        GatewayConnectionManager.setConnection(connection);
        // Connects over plain HTTP to localhost at the current gateway's port, so it follows the
        // port after a restart.
        connection.connect(List.of(new HttpURL("http", "localhost", gateway.port, null)));
        assertTrue(connection.isConnectionUp());
        // Logs in with the admin name and the password set during commissioning, and asserts the
        // login succeeded.
        connection.login(null, new SimpleAuthChallenge(TestGateway.ADMIN, PASSWORD));
        assertTrue(connection.isLoggedIn());
        return connection;
    }

    /**
     * A client context whose project names the given default tag provider (and whose other names
     * are the same text).
     */
    private static ClientContext clientContext(String defaultProvider) {
        // Answers 0 for int, false for boolean and defaultProvider for String; an interface return
        // type gets a nested proxy with this same handler, and anything else gets null. For
        // example, clientContext("default") makes a chain such as the project's default provider
        // name return "default".
        InvocationHandler defaults = new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                Class<?> type = method.getReturnType();
                return type == int.class ? 0 : type == boolean.class ? false : type == String.class ? defaultProvider
                    : type.isInterface() ? Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this) : null;
            }
        };
        return (ClientContext) Proxy.newProxyInstance(ClientContext.class.getClassLoader(),
            new Class<?>[]{ClientContext.class}, defaults);
    }

    /**
     * Runs the control utility's main class in a separate JVM with "data", the install path and
     * the option, merging stderr into stdout.
     */
    private static ProcessBuilder controlUtility(String option) {
        return gateway.java(HeadlessControlUtil.class.getName(), "data", gateway.install.toString(), option)
            .redirectErrorStream(true);
    }
}
