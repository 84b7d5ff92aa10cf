/*
 * Runs the gateway's embedded Jetty web server. It builds the worker thread pool, the main web
 * application and its handler chain, and keeps the plain HTTP, HTTPS and gateway-network (mutual
 * TLS) connectors in step with the web-server and TLS settings. The constructor imports extra
 * trust certificates, moves older keystore files, and creates WebServerManager and SslManager. It
 * then installs the handler chain at once or waits until commissioning allows startup. A listener
 * on both managers' event buses replaces connector wrappers under connectorUpdateLock; each
 * wrapper builds its Jetty connector when constructed and attaches it to the server on startup.
 * When no gateway-network keystore exists, helpers generate a self-signed one, and client
 * certificates on that port are checked against the gateway-network trust list.
 */
package com.garvozo.catapult;

import com.google.common.base.Suppliers;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.garvozo.catapult.handlers.IgnitionErrorHandler;
import com.garvozo.catapult.handlers.IgnitionErrorPageErrorHandler;
import com.garvozo.catapult.headers.SecurityHeader;
import com.garvozo.catapult.redirects.IgnitionSecureRedirectHandler;
import com.garvozo.catapult.util.FileUtil;
import com.garvozo.catapult.util.PersistentProperties;
import com.garvozo.ignition.common.SystemProp;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SecurityUtils;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.commissioning.CommissioningContext;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.server.WebServerConfig;
import com.garvozo.ignition.gateway.server.WebServerManager;
import com.garvozo.ignition.gateway.ssl.SslManager;
import com.garvozo.ignition.gateway.ssl.SslManagerChangeEvent;
import com.garvozo.ignition.gateway.system.SystemManagerImpl;
import com.garvozo.ignition.gateway.web.WebResourceManagerImpl;
import com.garvozo.metro.pki.GatewayNetworkCertificate;
import com.garvozo.metro.pki.GatewayNetworkTrustListManager;
import com.garvozo.metro.pki.GatewayNetworkTrustManager;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionIdListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.net.ssl.TrustManager;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.eclipse.jetty.ee10.servlet.SessionHandler;
import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.http.BadMessageException;
import org.eclipse.jetty.http.HostPortHttpField;
import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpScheme;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.http.PreEncodedHttpField;
import org.eclipse.jetty.http.UriCompliance;
import org.eclipse.jetty.rewrite.handler.RedirectPatternRule;
import org.eclipse.jetty.rewrite.handler.RewriteHandler;
import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Handler.Sequence;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.session.ManagedSession;
import org.eclipse.jetty.session.SessionManager;
import org.eclipse.jetty.util.StringUtil;
import org.eclipse.jetty.util.URIUtil;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class IgnitionServer {

    /**
     * Built on the "webserver" QueuedThreadPool; every connector and handler created in this class
     * is registered against this instance.
     */
    private final Server server;

    private final Path pathToServerDir;

    /**
     * The webapps/main application. Its session handler backs the session lookups, which return
     * nothing until both this context and the server are started.
     */
    private final IgnitionWebAppContext mainContext;
    /**
     * Top-level handler given to the server. During commissioning it first holds only what
     * CommissioningContext adds, and handler joins it once commissioning allows startup to
     * continue.
     */
    private final Sequence handlerCollection;
    /**
     * Secure-redirect handler followed by the rewrite handler that wraps mainContext, built once
     * by createHandler.
     */
    private final Handler handler;
    private final PersistentProperties gatewayProperties;

    private final LoggerEx logger;

    private final WebServerManager webServerManager;
    private final SslManager sslManager;

    /**
     * Serialises replacing the three connector wrappers, so a config change, a TLS change and a
     * metro restart cannot interleave one connector's shutdown and startup.
     */
    private final Object connectorUpdateLock = new Object();

    /**
     * Replaced only under connectorUpdateLock; volatile so unlocked readers such as
     * isHttpsConnectorStarted see the latest wrapper.
     */
    private volatile @Nullable HttpServerConnectorWrapper httpConnectorWrapper;

    private volatile @Nullable HttpsServerConnectorWrapper httpsConnectorWrapper;

    private volatile @Nullable MetroServerConnectorWrapper metroConnectorWrapper;

    private final WebServerChangeListener webServerChangeListener;

    /**
     * Memoized, so the SameSite system properties are read and parsed only on the first call.
     */
    private final Supplier<Optional<HttpCookie.SameSite>> sameSite;

    /**
     * True while the server is being prepared for commissioning; while set, setupConnectors picks
     * free ports on a first run and no gateway-network connector is created.
     */
    private final AtomicBoolean needsCommissioning = new AtomicBoolean(false);

    /**
     * Invoked with the main web app's ServletContext when Jetty initialises that context.
     */
    private final Consumer<ServletContext> onContextInitialized;

    public IgnitionServer(Path pathToServerDir, PersistentProperties gatewayProperties, ExecutorService executorService,
                          ScheduledExecutorService scheduledExecutorService, EventBus gatewayEventBus,
                          Consumer<ServletContext> onContextInitialized) {
        // Read first because it sizes the thread pool the Server is constructed with.
        int maxThreadCount = WebResourceManagerImpl.getMaxThreadCount(gatewayProperties);

        this.pathToServerDir = pathToServerDir;
        this.gatewayProperties = gatewayProperties;

        logger = LoggerEx.newBuilder().build("IgnitionServer");

        // Must be assigned before mainContext is built, because the context's init reads
        // getSameSite().
        sameSite = Suppliers.memoize(this::doGetSameSite);

        this.onContextInitialized = onContextInitialized;

        // Runs before the server and SslManager exist, so the default trust store on disk already
        // holds the supplemental certificates when TLS components are created.
        importSupplementalCertificates();

        var qtp = new QueuedThreadPool(maxThreadCount);
        qtp.setName("webserver");
        server = new Server(qtp);
        // Registers Jetty's JVM shutdown hook and allows up to 10 000 ms for a graceful stop.
        server.setStopAtShutdown(true);
        server.setStopTimeout(10000L);

        // Unless error details are to be exposed, Jetty's default server-level error handler is
        // replaced with IgnitionErrorHandler.
        if (!SystemProps.HTTP_EXPOSE_ERROR_DETAILS.getValue()) {
            server.setErrorHandler(new IgnitionErrorHandler());
        }

        webServerChangeListener = new WebServerChangeListener();
        // The manager gets its own event bus whose exception handler only logs. A failing
        // subscriber, such as the connector listener, is reported instead of being swallowed
        // silently.
        webServerManager = new WebServerManager(new EventBus((t, c) ->
                logger.error("Uncaught throwable in the WebServerManager Event Bus", t)), gatewayProperties);
        webServerManager.setup();

        var keyStoreMeta = new KeyStoreMetaImpl();

        // Handle migrating old ssl.pfx locations
        Path keystoreFile = keyStoreMeta.getPath();
        Path dataLocalDir = SystemManagerImpl.get().getLocalDir().toPath();
        // The first candidate that is actually moved ends the search. If the server-dir copy is
        // deleted because the keystore already exists at the destination, the data-local copy is
        // still examined.
        migrateFiles(List.of(
            pathToServerDir.resolve("ssl.pfx"),
            dataLocalDir.resolve("ssl.pfx")
        ), keystoreFile, "TLS keystore");
        // Handle migrating the CSR keystore to the same location
        migrateFiles(List.of(
            pathToServerDir.resolve("csr.pfx"),
            dataLocalDir.resolve("csr.pfx")
        ), keystoreFile.getParent().resolve("csr.pfx"), "CSR keystore");

        // Both the current and the legacy keystore descriptions are handed over; which one is used
        // is decided inside SslManager.
        sslManager = new SslManager(
            gatewayEventBus,
            keyStoreMeta,
            new LegacyKeyStoreMetaImpl(),
            executorService,
            scheduledExecutorService
        );

        handlerCollection = new Sequence();
        handlerCollection.setServer(server);

        Path pathToWebDefaultXml = pathToServerDir.resolve("webdefault.xml");

        // A JSON parse failure stops the server and exits with status 1 without logging; any other
        // exception is logged first and then takes the same exit.
        try {
            var commissioningContext = CommissioningContext.get();
            commissioningContext.setGatewayProperties(gatewayProperties);
            commissioningContext.maybeCheckEnvPorts();
            needsCommissioning.set(commissioningContext.needsCommissioning());
        } catch (JsonParseException e) {
            try {
                server.stop();
            } catch (Exception ignored) {
                // intentional no-op
            }
            System.exit(1);
        } catch (Exception e) {
            logger.errorf("Error during server startup.", e);
            try {
                server.stop();
            } catch (Exception ignored) {
                // intentional no-op
            }
            System.exit(1);
        }

        mainContext = new IgnitionWebAppContext(pathToWebDefaultXml);
        handler = createHandler();

        // Commissioning path: CommissioningContext installs its own web app on handlerCollection.
        // Connectors are set up while needsCommissioning is still true, so first-run ports are
        // chosen and no metro connector is made, and the flag is cleared afterwards.
        if (needsCommissioning.get()) {
            try {
                CommissioningContext.get().setupWebAppContext(this, server, handlerCollection, webServerManager);
                setupConnectors();
                needsCommissioning.set(false);
            } catch (IllegalStateException e) {
                logger.error("Unable to start commissioning.", e);
                // Only a failure of stop itself exits the process here; otherwise construction
                // carries on and the listener below is still registered.
                try {
                    server.stop();
                } catch (Exception ignored) {
                    System.exit(1);
                }
            }
            //below, we will add the WebServer's Handler to the Server's Handler
            CommissioningContext.get().addListener(continueStartup -> {
                if (continueStartup) {
                    // Starting the handler loads the web app, so it runs with the gateway's class
                    // loader as the thread's context loader. The caller's loader is restored in
                    // finally even when start throws.
                    final ClassLoader currentContextClassLoader = Thread.currentThread().getContextClassLoader();
                    final ClassLoader gatewayContextClassLoader = IgnitionGateway.get().getClassLoader();
                    try {
                        Thread.currentThread().setContextClassLoader(gatewayContextClassLoader);
                        handlerCollection.addHandler(handler);
                        try {
                            handler.start();
                        } catch (Exception e) {
                            logger.error("Unable to start the Ignition Web app.", e);
                        }
                    } finally {
                        // Reset the current thread's ClassLoader
                        Thread.currentThread().setContextClassLoader(currentContextClassLoader);
                    }

                } else {
                    // Startup was declined during commissioning, so the gateway exits with status
                    // 1.
                    logger.error("Gateway startup was disabled during commissioning.");
                    System.exit(1);
                }
            });
        } else {
            // Normal path: connectors are registered first, then the handler chain is added;
            // server.start() later starts both.
            setupConnectors();
            handlerCollection.addHandler(handler);
        }

        // Set in both paths; because this Sequence stays the server's handler, the commissioning
        // callback can add to it later without replacing the server handler.
        server.setHandler(handlerCollection);
    }

    /**
     * Take some action to migrate something from one set of possible locations to a new location
     */
    private void migrateFiles(List<Path> sourceFiles, Path destFile, String desc) {
        // Candidates are tried in list order, so an earlier location takes precedence when several
        // hold a file.
        for (var sourceFile : sourceFiles) {
            if (migrateFile(sourceFile, destFile, desc)) {
                break;
            }
        }
    }

    /**
     * Returns true only when a file was moved to destFile. A missing source, a source deleted
     * because destFile exists, a dangling link and a logged IOException all return false, so
     * migrateFiles tries the next candidate. NOFOLLOW_LINKS makes a symlink be seen as a link
     * rather than as its target.
     */
    private boolean migrateFile(Path sourceFile, Path destFile, String desc) {
        boolean moveCompleted = false;
        try {
            if (!Files.exists(sourceFile, LinkOption.NOFOLLOW_LINKS)) {
                return false;
            }
            // The parent directory is created before either branch, so a move always has a
            // directory to land in.
            Files.createDirectories(destFile.getParent());

            if (Files.isRegularFile(sourceFile, LinkOption.NOFOLLOW_LINKS)) {
                logger.infof("Migrating %s: %s -> %s", desc, sourceFile, destFile);
                // An existing destination wins: the old regular file is deleted rather than
                // overwriting the newer one.
                if (!Files.exists(destFile)) {
                    Files.move(sourceFile, destFile);
                    moveCompleted = true;
                } else {
                    logger.warnf("%s already exists, removing: %s", desc, sourceFile);
                    Files.delete(sourceFile);
                }
            } else if (Files.isSymbolicLink(sourceFile)) {
                // For a symlink, the file it points to is what gets moved. The link itself is
                // deleted afterwards in every case, even when the target is missing or the
                // destination already exists.
                Path linkSource = Files.readSymbolicLink(sourceFile);
                if (Files.exists(linkSource)) {
                    logger.infof("Migrating %s: %s -> %s", desc, linkSource, destFile);
                    if (!Files.exists(destFile)) {
                        Files.move(linkSource, destFile);
                        moveCompleted = true;
                    } else {
                        logger.warnf("%s already exists, removing symlink: %s", desc, sourceFile);
                    }
                }

                logger.infof("Cleaning up old symlink: %s", sourceFile);
                Files.delete(sourceFile);
            }
        } catch (IOException e) {
            logger.errorf("Error migrating %s: %s -> %s", desc, sourceFile, destFile, e);
        }
        return moveCompleted;
    }

    /**
     * Session operations need both the server and the main context running; before that,
     * mainContext's session handler is not started.
     */
    private boolean isSessionHandlerAvailable() {
        return server.isStarted() && mainContext.isStarted();
    }


    /**
     * Returns empty when the server or context is not started, when the lookup throws (logged at
     * debug), when no session has that ID, or when the session exposes no API object.
     */
    public Optional<HttpSession> getHttpSession(String id) {
        if (!isSessionHandlerAvailable()) {
            return Optional.empty();
        }

        SessionManager sessionManager = mainContext.getSessionHandler();
        final ManagedSession managedSession;
        try {
            managedSession = sessionManager.getManagedSession(id);
        } catch (Exception e) {
            logger.debugf("Unable to get managed session for ID '%s'", id, e);
            return Optional.empty();
        }
        if (managedSession == null) {
            return Optional.empty();
        }
        // getApi returns the servlet-facing object for the managed session, which is cast to
        // HttpSession.
        HttpSession httpSession = (HttpSession) managedSession.getApi();
        return Optional.ofNullable(httpSession);
    }

    /**
     * Silently does nothing before the server and context have started, so callers must register
     * after start.
     */
    public void addHttpSessionIdListener(HttpSessionIdListener listener) {
        if (isSessionHandlerAvailable()) {
            SessionHandler sessionHandler = mainContext.getSessionHandler();
            sessionHandler.addEventListener(listener);
        }
    }

    /**
     * Like registration, removal is skipped when the session handler is not available.
     */
    public void removeHttpSessionIdListener(HttpSessionIdListener listener) {
        if (isSessionHandlerAvailable()) {
            SessionHandler sessionHandler = mainContext.getSessionHandler();
            sessionHandler.removeEventListener(listener);
        }
    }

    public Optional<HttpCookie.SameSite> getSameSite() {
        return sameSite.get();
    }

    /**
     * Yields a value only when SameSite is enabled and the configured text names a known mode,
     * compared case-insensitively.
     */
    private Optional<HttpCookie.SameSite> doGetSameSite() {
        if (SystemProps.HTTP_SAME_SITE_ENABLED.getValue()) {
            String sameSiteProp = SystemProps.HTTP_SAME_SITE_VALUE.getValueOrNull();
            HttpCookie.@Nullable SameSite sameSiteResolved;
            // For example, "lax" gives LAX and "Medium" logs a warning and gives empty. An unset
            // property gives null, which matches none of the branches and logs "Unknown SameSite
            // value 'null'".
            if ("Strict".equalsIgnoreCase(sameSiteProp)) {
                sameSiteResolved = HttpCookie.SameSite.STRICT;
            } else if ("Lax".equalsIgnoreCase(sameSiteProp)) {
                sameSiteResolved = HttpCookie.SameSite.LAX;
            } else if ("None".equalsIgnoreCase(sameSiteProp)) {
                sameSiteResolved = HttpCookie.SameSite.NONE;
            } else {
                logger.warn(String.format("Unknown SameSite value '%s'", sameSiteProp));
                sameSiteResolved = null;
            }

            return Optional.ofNullable(sameSiteResolved);
        } else {
            return Optional.empty();
        }
    }


    public void writeServerDump(Appendable out) throws IOException {

        server.dump(out);
    }

    /**
     * The cast holds because the constructor always builds the Server on a QueuedThreadPool.
     */
    public int getUsedThreads() {
        var threadPool = (QueuedThreadPool) server.getThreadPool();
        return threadPool.getBusyThreads();
    }

    /**
     * Reports the configured maximum, not the number of threads currently alive.
     */
    public int getTotalThreads() {
        var threadPool = (QueuedThreadPool) server.getThreadPool();
        return threadPool.getMaxThreads();
    }

    /**
     * Describes the current TLS keystore under the platform config local dir. Its path is also the
     * constructor's migration destination, and csr.pfx is placed next to it.
     */
    private static class KeyStoreMetaImpl implements SslManager.KeyStoreMeta {
        @Override
        public Path getPath() {
            return SystemManagerImpl.get()
                .getPlatformConfigLocalDir()
                .resolve("webserver")
                .resolve("keystore")
                .resolve("ssl.pfx");
        }

        @Override
        public Optional<String> getAlias() {
            // Alias and passwords come from system properties through the static helpers; the
            // private key password falls back to the keystore password.
            return getSslKeyStoreAlias();
        }

        @Override
        public Optional<char[]> getPassword() {
            // String.toCharArray returns a new array, so each call hands out its own copy of the
            // password.
            return getSslKeyStorePassword().map(String::toCharArray);
        }

        @Override
        public Optional<char[]> getPrivateKeyPassword() {
            return getSslPrivateKeyPassword().map(String::toCharArray);
        }
    }

    /**
     * Describes the older keystore with a fixed relative path and fixed alias and password
     * literals; the private key password equals the keystore password.
     */
    private static class LegacyKeyStoreMetaImpl implements SslManager.KeyStoreMeta {
        @Override
        public Path getPath() {
            // A relative path, so it is resolved against the process working directory when
            // opened.
            return Paths.get("webserver", "ssl.key");
        }

        @Override
        public Optional<String> getAlias() {
            return Optional.of("tomcat");
        }

        @Override
        public Optional<char[]> getPassword() {
            return Optional.of("ignition").map(String::toCharArray);
        }

        @Override
        public Optional<char[]> getPrivateKeyPassword() {
            return getPassword();
        }
    }

    /**
     * Holds one connector built from a snapshot of WebServerConfig. Subclasses reuse startup and
     * shutdown and override createConnector, getType, the idle-timeout property and the change
     * test. Because createConnector runs from this constructor, overrides run before the subclass
     * constructor body.
     */
    private class HttpServerConnectorWrapper extends AbstractLifecycle {

        final WebServerConfig config;
        /**
         * Null when creation produced nothing, for example when there is no HTTPS keystore or the
         * metro factory failed; startup and shutdown then do nothing.
         */
        final @Nullable ServerConnector connector;

        HttpServerConnectorWrapper(WebServerConfig config) {
            this.config = config;
            connector = createConnector().orElse(null);
        }

        /**
         * Compares every setting that feeds createHttpConfiguration. The HTTPS port is included
         * because it can become the secure redirect port, and any difference makes the listener
         * tear down and rebuild the connector.
         */
        boolean isConfigChanged(WebServerConfig config) {
            return config.getHttpPort() != this.config.getHttpPort() ||
                config.getHttpsPort() != this.config.getHttpsPort() ||
                config.isAutoDetectPublicAddress() != this.config.isAutoDetectPublicAddress() ||
                !Objects.equals(config.getPublicAddress(), this.config.getPublicAddress()) ||
                !Objects.equals(config.getPublicHttpPort(), this.config.getPublicHttpPort()) ||
                !Objects.equals(config.getPublicHttpsPort(), this.config.getPublicHttpsPort()) ||
                config.isUseProxyForwardedHeader() != this.config.isUseProxyForwardedHeader();
        }

        /**
         * Shared by the HTTP and HTTPS connectors, so both get the same secure port,
         * forwarded-header and URI compliance settings.
         */
        HttpConfiguration createHttpConfiguration() {
            var httpConfiguration = new HttpConfiguration();
            // Keeps the Server and X-Powered-By headers out of responses.
            httpConfiguration.setSendServerVersion(false);
            httpConfiguration.setSendXPoweredBy(false);

            httpConfiguration.setSecureScheme(HttpScheme.HTTPS.asString());
            int httpsPort;
            // For example, with auto-detect off, public HTTPS port 443 and server HTTPS port 8043,
            // the secure port is 443. With auto-detect on, or with no public port set, it is 8043.
            if (config.isAutoDetectPublicAddress()) {
                httpsPort = config.getHttpsPort();
            } else {
                Optional<Integer> optPublicHttpsPort = config.getPublicHttpsPort();
                if (optPublicHttpsPort.isEmpty()) {
                    logger.warn("https public port redirection is enabled but no public https port is set. defaulting to server https port");
                    httpsPort = config.getHttpsPort();
                } else {
                    httpsPort = optPublicHttpsPort.get();
                }
            }
            httpConfiguration.setSecurePort(httpsPort);

            // Forwarded or X-Forwarded headers from a proxy are applied to requests only when the
            // config asks for it.
            if (config.isUseProxyForwardedHeader()) {
                ForwardedRequestCustomizer forwardedRequestCustomizer = new ForwardedRequestCustomizer();
                httpConfiguration.addCustomizer(forwardedRequestCustomizer);
            }

            // Allow the URI compliance violations listed in the system property
            String allowedUriComplianceViolationsProp = SystemProps.HTTP_ALLOWED_URI_COMPLIANCE_VIOLATIONS
                .getValue();
            // A value such as "A, B" is split on commas and trimmed to A and B. Each piece is
            // looked up by exact enum constant name; Enum.valueOf throws IllegalArgumentException
            // for an unknown or wrongly-cased name, and that propagates out of connector creation.
            if (!allowedUriComplianceViolationsProp.isBlank()) {
                String[] allowedUriComplianceViolations = allowedUriComplianceViolationsProp.split(",");
                if (allowedUriComplianceViolations.length > 0) {
                    Set<UriCompliance.Violation> allowedUriComplianceViolationsSet =
                        new LinkedHashSet<>(allowedUriComplianceViolations.length);
                    for (int i = 0; i < allowedUriComplianceViolations.length; i++) {
                        allowedUriComplianceViolations[i] = allowedUriComplianceViolations[i].trim();
                        UriCompliance.Violation allowedUriComplianceViolation =
                            UriCompliance.Violation.valueOf(allowedUriComplianceViolations[i]);
                        allowedUriComplianceViolationsSet.add(allowedUriComplianceViolation);
                    }
                    // Replaces the default URI compliance with a mode allowing exactly the listed
                    // violations.
                    httpConfiguration.setUriCompliance(UriCompliance.from(allowedUriComplianceViolationsSet));
                }
            }

            return httpConfiguration;
        }

        /**
         * Each connector type reads its own idle-timeout property; the HTTPS and metro subclasses
         * override this.
         */
        SystemProp<Long> getIdleTimeoutProp() {
            return SystemProps.HTTP_IDLE_TIMEOUT;
        }

        /**
         * Read each time a connector is created. An unset property gives empty, so the connector
         * keeps Jetty's default idle timeout.
         */
        Optional<Long> getIdleTimeout() {
            SystemProp<Long> idleTimeoutProp = getIdleTimeoutProp();
            Long idleTimeout = idleTimeoutProp.getValueOrNull();
            logger.debugf("System property '%s' is set to '%s'", idleTimeoutProp.getKey(), idleTimeout);
            return Optional.ofNullable(idleTimeout);
        }

        Optional<ServerConnector> createConnector() {

            HttpConfiguration httpConfiguration = createHttpConfiguration();
            // Appended after any forwarded-header customizer, so it runs later in Jetty's
            // customizer chain and sees the request that customizer produced.
            httpConfiguration.addCustomizer(new IgnitionHostHeaderCustomizer());

            // The same accept-queue size from gateway properties is applied to all three connector
            // types.
            int acceptQueueSize = WebResourceManagerImpl.getAcceptQueueSize(gatewayProperties);

            var httpConnector = new ServerConnector(
                server,
                new HttpConnectionFactory(httpConfiguration)
            );
            httpConnector.setPort(config.getHttpPort());
            httpConnector.setAcceptQueueSize(acceptQueueSize);

            getIdleTimeout().ifPresent(httpConnector::setIdleTimeout);

            // The plain HTTP connector is always created; only subclasses can return empty.
            return Optional.of(httpConnector);
        }

        String getType() {
            return HttpScheme.HTTP.asString();
        }

        /**
         * The connector is added to the server and started right away only when the server is
         * already running; otherwise server.start() starts it with the rest.
         */
        @Override
        protected void onStartup() {
            if (connector != null) {
                server.addConnector(connector);
                if (IgnitionServer.this.isStarted()) {
                    try {
                        connector.start();
                    } catch (Exception e) {
                        logger.error(String.format("Error starting %s connector for port %d",
                            getType(), connector.getPort()), e);
                    }
                }
            }
        }

        /**
         * removeConnector sits in finally, so a connector whose stop failed is still detached from
         * the server.
         */
        @Override
        protected void onShutdown() {
            if (connector != null) {
                try {
                    connector.stop();
                } catch (Exception e) {
                    logger.warn(String.format("Unable to stop %s connector for port %d",
                        getType(), connector.getPort()), e);
                } finally {
                    server.removeConnector(connector);
                }
            }
        }
    }

    /**
     * The single location used for migration, generation and loading of the gateway-network
     * keystore.
     */
    public static Path getMetroKeystorePath() {
        return SystemManagerImpl.get()
            .getPlatformConfigLocalDir()
            .resolve("gateway-network")
            .resolve("keystore")
            .resolve("metro-keystore.pfx");
    }

    /**
     * Gateway-network connector: TLS that requires a client certificate checked against the
     * gateway-network trust list, carrying HTTP configured for the metro SSL port.
     */
    @SuppressWarnings({"NullAway", "UnnecessaryBox"})
    private class MetroServerConnectorWrapper extends HttpServerConnectorWrapper {

        MetroServerConnectorWrapper(WebServerConfig config) {
            super(config);
        }

        // Only the gateway-network port matters, so other web setting changes leave this connector
        // running.
        @Override
        boolean isConfigChanged(WebServerConfig config) {
            return config.getGatewayNetworkPort() != this.config.getGatewayNetworkPort();
        }

        // Runs on every metro connector creation. It moves any old keystore, generates a
        // self-signed one if the file is still missing, and throws if generation fails; the caller
        // logs that failure.
        SslContextFactory.Server createConnectionFactory() throws Exception {

            String metroKeystorePW = SystemProps.METRO_KEYSTORE_PASSWORD.getValue();
            String metroKeystoreAlias = SystemProps.METRO_KEYSTORE_ALIAS.getValue();

            Path keystoreFile = getMetroKeystorePath();

            Path pathToOldLocalDir = SystemManagerImpl.get().getLocalDir().toPath();
            migrateFiles(List.of(
                pathToServerDir.resolve("metro-keystore"),
                pathToOldLocalDir.resolve("metro-keystore")
            ), keystoreFile, "Gateway Network keystore");

            if (!Files.exists(keystoreFile)) {
                boolean success = generateMetroKeystore(
                    config.getGatewayNetworkPort(),
                    keystoreFile.toFile(),
                    metroKeystorePW,
                    metroKeystoreAlias
                );

                if (!success) {
                    throw new Exception("Unable create to metro keystore");
                }
            }

            // The anonymous subclass ignores Jetty's trust store and CRLs and always supplies this
            // one manager, so client certificates are judged only by
            // GatewayNetworkServerTrustManager.
            GatewayNetworkServerTrustManager manager = new GatewayNetworkServerTrustManager();
            TrustManager[] trustManagers = new TrustManager[]{manager};

            SslContextFactory.Server metroFactory = new SslContextFactory.Server() {
                @Override
                protected TrustManager[] getTrustManagers(KeyStore trustStore, Collection<? extends CRL> crls) {
                    return trustManagers;
                }
            };

            // The keystore is loaded here with the factory's keystore type and the configured
            // password, so a wrong password or corrupt file fails at creation rather than at
            // handshake time.
            KeyStore metroKeyStore = KeyStore.getInstance(metroFactory.getKeyStoreType());
            try (InputStream is = Files.newInputStream(keystoreFile)) {
                metroKeyStore.load(is, metroKeystorePW.toCharArray());
            }

            metroFactory.setKeyStore(metroKeyStore);
            metroFactory.setKeyStorePassword(metroKeystorePW);
            metroFactory.setCertAlias(metroKeystoreAlias);

            // Included protocols start as TLSv1.2 and TLSv1.3, minus any name also listed in the
            // excludedCiphers system property. Those names are also registered as excluded cipher
            // suites when the list is non-empty.
            var excludedCiphers = getUserExcludedCiphers();
            var includedProtocols = getIncludedProtocols();
            includedProtocols.removeAll(excludedCiphers);

            metroFactory.setIncludeProtocols(arrayFromList(includedProtocols));
            if (!excludedCiphers.isEmpty()) {
                metroFactory.addExcludeCipherSuites(arrayFromList(excludedCiphers));
            }

            // With need-client-auth set, a handshake without a client certificate fails, so every
            // caller on this port must present one.
            metroFactory.setWantClientAuth(true);
            metroFactory.setNeedClientAuth(true);

            return metroFactory;
        }

        // Secure port comes from the metro SSL port setting. SecureRequestCustomizer is built with
        // SNI host checking turned off, and the metro host customizer rejects any request that
        // reaches it without a Host header.
        HttpConfiguration createMetroConfiguration() {
            int metroSslPort = WebResourceManagerImpl.getMetroSslPort(gatewayProperties);

            HttpConfiguration metroConfig = new HttpConfiguration();
            metroConfig.setSendServerVersion(false);
            metroConfig.setSendXPoweredBy(false);
            metroConfig.setSecureScheme(HttpScheme.HTTPS.asString());
            metroConfig.setSecurePort(metroSslPort);

            metroConfig.addCustomizer(new SecureRequestCustomizer(false));
            metroConfig.addCustomizer(new MetroHostHeaderCustomizer());

            return metroConfig;
        }

        @Override
        SystemProp<Long> getIdleTimeoutProp() {
            return SystemProps.METRO_IDLE_TIMEOUT;
        }

        // Any failure from keystore migration, generation, loading or factory setup is logged and
        // returns empty. The wrapper then holds no connector, and the listener does not rebuild it
        // until the port changes or restartMetroConnector runs.
        @Override
        Optional<ServerConnector> createConnector() {

            int acceptQueueSize = WebResourceManagerImpl.getAcceptQueueSize(gatewayProperties);
            try (
                var metroConnector = new ServerConnector(
                    server,
                    createConnectionFactory(),
                    new HttpConnectionFactory(createMetroConfiguration())
                )
            ) {
                metroConnector.setPort(config.getGatewayNetworkPort());
                metroConnector.setAcceptQueueSize(acceptQueueSize);
                getIdleTimeout().ifPresent(metroConnector::setIdleTimeout);
                return Optional.of(metroConnector);
            } catch (Exception e) {
                logger.error("Unable to create Gateway Network connector", e);
                return Optional.empty();
            }
        }

        @Override
        String getType() {
            return "metro";
        }
    }

    /**
     * Result pair from computeEffectiveCipherSuites: names to include and names to exclude.
     */
    private static class EffectiveCipherSuites {
        private final List<String> included;
        private final List<String> excluded;

        private EffectiveCipherSuites(List<String> included, List<String> excluded) {
            this.included = included;
            this.excluded = excluded;
        }
    }

    /**
     * Example: defaults include [TLSv1.2, TLSv1.3] and exclude nothing; the user includes [A, B]
     * and excludes [B, C]. User includes become [A], included becomes [TLSv1.2, TLSv1.3, A], and
     * excluded becomes [B, C], so no name ends up in both lists.
     */
    private static EffectiveCipherSuites computeEffectiveCipherSuites(WebServerConfig config) {
        List<String> defaultIncludedProtocols = getIncludedProtocols();
        List<String> defaultExcludedCiphers = getDefaultExcludedCiphers();

        // When merging the default with the user values,
        // start with the default and remove any ciphers
        // that shouldn't be included

        List<String> effectiveDefaultIncludedProtocols = new ArrayList<>(defaultIncludedProtocols);
        effectiveDefaultIncludedProtocols.removeAll(defaultExcludedCiphers);

        List<String> effectiveDefaultExcludedCiphers = new ArrayList<>(defaultExcludedCiphers);

        // Conversely, when taking the user includes and removing
        // the user excludes, remove the user excludes in case they're
        // conflicting because the user excludes should win (Jetty
        // will throw if the same cipher is both included and excluded)

        List<String> userIncludedCiphers = config.getIncludedCipherSuites();
        List<String> userExcludedCiphers = config.getExcludedCipherSuites();

        List<String> effectiveUserIncludedCiphers = new ArrayList<>(userIncludedCiphers);
        effectiveUserIncludedCiphers.removeAll(userExcludedCiphers);

        List<String> effectiveUserExcludedCiphers = new ArrayList<>(userExcludedCiphers);

        // The list of included ciphers is constructed starting
        // with the effective default included ciphers, removing
        // any user exclusions (again, user exclusions win when
        // conflicting), and adding in the user-specified
        // includes (which is a modified list having been
        // already had its excludes removed).
        //
        // Since the default excludes weren't merged above, we
        // don't really need to remove them again here.

        List<String> effectiveIncludedCiphers = new ArrayList<>(effectiveDefaultIncludedProtocols);
        effectiveIncludedCiphers.removeAll(effectiveUserExcludedCiphers);
        effectiveIncludedCiphers.addAll(effectiveUserIncludedCiphers);

        // And for excluded ciphers, starting with effective defaults,
        // remove the user includes (user includes win when
        // conflicting), and add in the user excludes (which are
        // already have their includes removed)

        List<String> effectiveExcludedCiphers = new ArrayList<>(effectiveDefaultExcludedCiphers);
        effectiveExcludedCiphers.removeAll(effectiveUserIncludedCiphers);
        effectiveExcludedCiphers.addAll(effectiveUserExcludedCiphers);

        return new EffectiveCipherSuites(effectiveIncludedCiphers, effectiveExcludedCiphers);
    }

    /**
     * Adds a preload flag to Jetty's HSTS support by keeping its own pre-encoded
     * Strict-Transport-Security field and substituting it for the one the superclass adds.
     */
    @SuppressWarnings("UnnecessaryBox")
    private static class IgnitionSecureRequestCustomizer extends SecureRequestCustomizer {

        /**
         * Rebuilt after every HSTS setter; null when the max age is negative.
         */
        private HttpField stsField;
        private boolean stsPreload;

        private IgnitionSecureRequestCustomizer() {
            super(false);
        }

        /**
         * Example: max age 31536000, includeSubDomains true, preload false gives
         * "max-age=31536000; includeSubDomains". Adding preload appends "; preload".
         */
        private void formatStsInternal() {
            long stsMaxAge = getStsMaxAge();
            if (stsMaxAge < 0) {
                this.stsField = null;
            } else {
                this.stsField = new PreEncodedHttpField(HttpHeader.STRICT_TRANSPORT_SECURITY,
                    String.format("max-age=%d%s%s",
                        stsMaxAge,
                        isStsIncludeSubDomains() ? "; includeSubDomains" : "",
                        isStsPreload() ? "; preload" : ""));
            }
        }

        /**
         * Each setter stores the value in the superclass first, so formatStsInternal reads the
         * updated state when rebuilding the field.
         */
        @Override
        public void setStsMaxAge(long stsMaxAgeSeconds) {
            super.setStsMaxAge(stsMaxAgeSeconds);
            formatStsInternal();
        }

        @Override
        public void setStsMaxAge(long period, TimeUnit units) {
            super.setStsMaxAge(period, units);
            formatStsInternal();
        }

        @Override
        public void setStsIncludeSubDomains(boolean stsIncludeSubDomains) {
            super.setStsIncludeSubDomains(stsIncludeSubDomains);
            formatStsInternal();
        }

        private boolean isStsPreload() {
            return stsPreload;
        }

        /**
         * Private because only createConnector sets it, after max age and subdomains, so the last
         * rebuild reflects all three values.
         */
        private void setStsPreload(boolean stsPreload) {
            this.stsPreload = stsPreload;
            formatStsInternal();
        }

        /**
         * Intercepts header additions so that any Strict-Transport-Security field is swapped for
         * stsField.
         */
        private class MutableHttpFieldsWrapper extends HttpFields.Mutable.Wrapper {

            private MutableHttpFieldsWrapper(HttpFields.Mutable fields) {
                super(fields);
            }

            @Override
            public HttpField onAddField(HttpField field) {
                if (HttpHeader.STRICT_TRANSPORT_SECURITY.equals(field.getHeader())) {
                    return super.onAddField(stsField);
                }

                return super.onAddField(field);
            }
        }

        /**
         * The response headers are wrapped before the superclass runs, so the HSTS header it adds
         * for secure requests carries the locally formatted value.
         */
        @Override
        public Request customize(Request request, HttpFields.Mutable responseHeaders) {
            return super.customize(
                request,
                new IgnitionSecureRequestCustomizer.MutableHttpFieldsWrapper(responseHeaders)
            );
        }
    }

    /**
     * Handles requests that arrive with no Host header. By default they are rejected; when
     * allowed, a Host and URI authority are built from the configured public address and port.
     */
    private class IgnitionHostHeaderCustomizer implements HttpConfiguration.Customizer {
        private final LoggerEx log = logger.createSubLogger(getClass());

        private BadMessageException newBadMessageException() {
            throw new BadMessageException(HttpServletResponse.SC_BAD_REQUEST, "No Host");
        }

        /**
         * Non-final so the metro subclass can force denial; here it is the inverse of the
         * allow-no-Host property.
         */
        boolean areRequestsWithoutHostHeaderDenied() {
            return !SystemProps.ALLOW_REQ_NO_HOST_HEADER
                .getValue();
        }

        @Override
        public Request customize(Request request, HttpFields.Mutable mutable) {
            // Requests that are not HTTP/1.1 may arrive without a Host header

            if (request.getConnectionMetaData().getHttpVersion() != HttpVersion.HTTP_1_1 &&
                !request.getHeaders().contains(HttpHeader.HOST)) {

                boolean requestsWithoutHostHeaderDenied = areRequestsWithoutHostHeaderDenied();

                if (requestsWithoutHostHeaderDenied) {
                    log.debug("Requests without Host header are not allowed");
                    throw newBadMessageException();
                }


                // The two websocket servlet paths are always rejected without a Host header,
                // whatever the property says.
                String target = request.getHttpURI().getPath();
                if (!"/system/ws-control-servlet".equals(target) && !"/system/ws-datachannel-servlet".equals(target)) {
                    // The current config is read per request, so public address and port changes
                    // apply without rebuilding the connector.
                    WebServerConfig webServerConfig = getWebServerManager().getConfig();
                    if (webServerConfig.isAutoDetectPublicAddress()) {
                        log.debug("Auto Detect Public Address is enabled");
                        throw newBadMessageException();
                    }

                    @Nullable String publicAddress = webServerConfig.getPublicAddress().orElse(null);
                    if (StringUtils.isBlank(publicAddress)) {
                        log.debug("Public Address is blank");
                        throw newBadMessageException();
                    }

                    int publicPort;
                    String scheme = request.getHttpURI().getScheme();
                    // The request scheme selects the public port. For example, "ws" with public
                    // HTTP port 8088 uses 8088; a missing port or any other scheme gives 400.
                    if ("https".equalsIgnoreCase(scheme) || "wss".equalsIgnoreCase(scheme)) {
                        Optional<Integer> optPublicPort = webServerConfig.getPublicHttpsPort();
                        if (optPublicPort.isEmpty()) {
                            log.debug("Public HTTPS port is not set");
                            throw newBadMessageException();
                        }

                        publicPort = optPublicPort.get();
                    } else if ("http".equalsIgnoreCase(scheme) || "ws".equalsIgnoreCase(scheme)) {
                        Optional<Integer> optPublicPort = webServerConfig.getPublicHttpPort();
                        if (optPublicPort.isEmpty()) {
                            log.debug("Public HTTP port is not set");
                            throw newBadMessageException();
                        }

                        publicPort = optPublicPort.get();
                    } else {
                        log.debugf("Unsupported scheme '%s'", scheme);
                        throw newBadMessageException();
                    }

                    int port = URIUtil.normalizePortForScheme(request.getHttpURI().getScheme(), publicPort);

                    // The request URI keeps its path and query but takes the public address and
                    // port as its authority.
                    HttpURI uri = HttpURI.build(request.getHttpURI())
                        .authority(publicAddress, port)
                        .asImmutable();

                    HttpFields original = request.getHeaders();
                    // The new header list puts the synthesised Host field first, followed by all
                    // original headers; the capacity leaves room for that one extra field.
                    HttpFields.Mutable builder = HttpFields.build(original.size() + 1);
                    builder.add(new HostPortHttpField(publicAddress, port));
                    builder.add(request.getHeaders());

                    HttpFields headers = builder.asImmutable();

                    // Only the URI and headers are replaced; every other accessor delegates to the
                    // original request.
                    return new Request.Wrapper(request) {
                        @Override
                        public HttpURI getHttpURI() {
                            return uri;
                        }

                        @Override
                        public HttpFields getHeaders() {
                            return headers;
                        }
                    };
                } else {
                    log.debugf("Requests with path '%s' without Host header are not allowed", target);
                    throw newBadMessageException();
                }
            }

            return request;
        }
    }


    /**
     * Used only on the gateway-network connector, where the allow-no-Host property is ignored.
     */
    private class MetroHostHeaderCustomizer extends IgnitionHostHeaderCustomizer {

        @Override
        boolean areRequestsWithoutHostHeaderDenied() {
            // Requests without a Host header are always denied on the metro port
            return true;
        }
    }

    /**
     * HTTPS connector built from the keystore SslManager currently holds. A TLS change can reload
     * the keys in place, while a config change rebuilds the whole connector.
     */
    private class HttpsServerConnectorWrapper extends HttpServerConnectorWrapper {

        /**
         * Assigned inside createConnector, which runs from the superclass constructor; the field
         * has no initializer, so that assignment is kept.
         */
        private SslContextFactory.@Nullable Server sslContextFactory;

        HttpsServerConnectorWrapper(WebServerConfig config) {
            super(config);
        }

        /**
         * Cipher-suite lists are compared as well, because they shape the SslContextFactory built
         * for this connector.
         */
        boolean isConfigChanged(WebServerConfig config) {
            return super.isConfigChanged(config) ||
                !Objects.equals(config.getIncludedCipherSuites(), this.config.getIncludedCipherSuites()) ||
                !Objects.equals(config.getExcludedCipherSuites(), this.config.getExcludedCipherSuites());
        }

        /**
         * Sets the keystore, alias, keystore password and key manager password; used both for the
         * first setup and for reload, so both paths configure the same four values.
         */
        private static class SslContextFactoryReloader implements Consumer<SslContextFactory> {

            private final KeyStore keyStore;

            private SslContextFactoryReloader(KeyStore keyStore) {
                this.keyStore = keyStore;
            }

            @Override
            public void accept(SslContextFactory sslContextFactory) {
                sslContextFactory.setKeyStore(keyStore);
                sslContextFactory.setCertAlias(getSslKeyStoreAlias().orElseThrow());
                sslContextFactory.setKeyStorePassword(getSslKeyStorePassword().orElseThrow());
                sslContextFactory.setKeyManagerPassword(getSslPrivateKeyPassword().orElseThrow());
            }
        }


        @Override
        SystemProp<Long> getIdleTimeoutProp() {
            return SystemProps.HTTPS_IDLE_TIMEOUT;
        }

        /**
         * Returns empty when SslManager has no keystore, leaving the wrapper without a connector
         * and the gateway without an HTTPS listener.
         */
        @Override
        Optional<ServerConnector> createConnector() {
            Optional<ServerConnector> result;
            SslManager.State state = sslManager.getState();

            @Nullable KeyStore keyStore = state.getKeyStore().orElse(null);
            if (keyStore == null) {
                result = Optional.empty();
            } else {
                // Listen to normal port
                int port = config.getHttpsPort();

                sslContextFactory = new SslContextFactory.Server();
                new SslContextFactoryReloader(keyStore).accept(sslContextFactory);
                // TLS renegotiation is refused on the HTTPS port.
                sslContextFactory.setRenegotiationAllowed(false);

                // The effective included list (protocols plus user-included names) is passed as
                // included protocols; excluded names are added only when there are any.
                EffectiveCipherSuites effectiveCipherSuites = computeEffectiveCipherSuites(config);
                sslContextFactory.setIncludeProtocols(arrayFromList(effectiveCipherSuites.included));

                if (!effectiveCipherSuites.excluded.isEmpty()) {
                    sslContextFactory.addExcludeCipherSuites(arrayFromList(effectiveCipherSuites.excluded));
                }

                // Starts from the same HttpConfiguration as plain HTTP, then adds the HSTS
                // customizer and the host customizer, in that order.
                HttpConfiguration sslConfig = createHttpConfiguration();
                IgnitionSecureRequestCustomizer customizer = new IgnitionSecureRequestCustomizer();
                sslConfig.addCustomizer(customizer);

                // HSTS max age, subdomains and preload come from system properties, and each
                // setter rebuilds the header, so the final field reflects all three.
                long maxAge = (long) SystemProps.HSTS_MAX_AGE.getValue();
                boolean includeSubDomains = (boolean) SystemProps.HSTS_INCLUDE_SUBDOMAINS.getValue();
                boolean preload = (boolean) SystemProps.HSTS_PRELOAD.getValue();

                customizer.setStsMaxAge(maxAge);
                customizer.setStsIncludeSubDomains(includeSubDomains);
                customizer.setStsPreload(preload);

                sslConfig.addCustomizer(new IgnitionHostHeaderCustomizer());

                ServerConnector connector = new ServerConnector(
                    server,
                    sslContextFactory,
                    new HttpConnectionFactory(sslConfig)
                );
                connector.setPort(port);
                connector.setAcceptQueueSize(WebResourceManagerImpl.getAcceptQueueSize(gatewayProperties));
                getIdleTimeout().ifPresent(connector::setIdleTimeout);

                result = Optional.of(connector);
            }

            return result;
        }


        @Override
        String getType() {
            return HttpScheme.HTTPS.asString();
        }


        /**
         * Swaps keys into the running factory without dropping the connector. Returns false when
         * no factory was ever built, when SslManager now has no keystore, or when the reload
         * throws, so the caller rebuilds instead.
         */
        private boolean reload() {
            if (sslContextFactory == null) {
                return false;
            } else {
                SslManager.State state = sslManager.getState();
                @Nullable KeyStore keyStore = state.getKeyStore().orElse(null);
                if (keyStore == null) {
                    return false;
                } else {
                    try {
                        //noinspection NullableProblems
                        sslContextFactory.reload(new SslContextFactoryReloader(keyStore));

                        return true;
                    } catch (Exception e) {
                        logger.warn("Problem reloading HTTPS connector's SSL Context Factory", e);
                        return false;
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the gateway-network connector from the current config, which re-runs keystore
     * migration and generation. Nothing happens when no metro wrapper exists yet, for example
     * while commissioning.
     */
    public void restartMetroConnector() {
        synchronized (connectorUpdateLock) {
            if (metroConnectorWrapper != null) {
                metroConnectorWrapper.shutdown();
                WebServerConfig config = webServerManager.getConfig();
                metroConnectorWrapper = new MetroServerConnectorWrapper(config);
                metroConnectorWrapper.startup();
            }
        }

        // The server dump is built outside the lock and only at debug level, since it walks the
        // whole component tree.
        if (logger.isDebugEnabled()) {
            logger.debug(server.dump());
        }
    }

    /**
     * Subscribed to both the WebServerManager and SslManager buses in setupConnectors; its
     * handlers are the only event-driven path that replaces connector wrappers.
     */
    private class WebServerChangeListener {

        @Subscribe
        @SuppressWarnings("UnusedVariable")
        private void onWebServerConfigChange(WebServerManager.ChangeEvent changeEvent) {
            synchronized (connectorUpdateLock) {
                WebServerConfig config = webServerManager.getConfig();
                if (httpsConnectorWrapper != null && httpsConnectorWrapper.isConfigChanged(config)) {
                    httpsConnectorWrapper.shutdown();
                    httpsConnectorWrapper = null;
                }

                if (httpConnectorWrapper != null && httpConnectorWrapper.isConfigChanged(config)) {
                    httpConnectorWrapper.shutdown();
                    httpConnectorWrapper = null;
                }

                if (metroConnectorWrapper != null && metroConnectorWrapper.isConfigChanged(config)) {
                    metroConnectorWrapper.shutdown();
                    metroConnectorWrapper = null;
                }

                if (httpConnectorWrapper == null) {
                    httpConnectorWrapper = new HttpServerConnectorWrapper(config);
                    httpConnectorWrapper.startup();
                }

                if (httpsConnectorWrapper == null) {
                    httpsConnectorWrapper = new HttpsServerConnectorWrapper(config);
                    httpsConnectorWrapper.startup();
                }

                // The gateway-network connector is withheld while commissioning is still pending.
                if (metroConnectorWrapper == null && !needsCommissioning.get()) {
                    metroConnectorWrapper = new MetroServerConnectorWrapper(config);
                    metroConnectorWrapper.startup();
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug(server.dump());
            }
        }

        @Subscribe
        @SuppressWarnings("UnusedVariable")
        private void onSslManagerChange(SslManagerChangeEvent changeEvent) {
            synchronized (connectorUpdateLock) {
                WebServerConfig config = webServerManager.getConfig();

                if (httpsConnectorWrapper != null) {
                    boolean reloadSuccess = httpsConnectorWrapper.reload();
                    if (!reloadSuccess) {
                        httpsConnectorWrapper.shutdown();
                        httpsConnectorWrapper = null;
                    }
                }
                if (httpsConnectorWrapper == null) {
                    httpsConnectorWrapper = new HttpsServerConnectorWrapper(config);
                    httpsConnectorWrapper.startup();
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug(server.dump());
            }
        }

    }

    /**
     * The alias always comes back present; it wraps the system property value as read.
     */
    private static @NonNull Optional<String> getSslKeyStoreAlias() {
        final String alias = SystemProps.SSL_KEYSTORE_ALIAS.getValue();
        return Optional.of(alias);
    }

    /**
     * Public so other code can read the configured keystore password; the value is always present.
     */
    public static @NonNull Optional<String> getSslKeyStorePassword() {
        final String password = SystemProps.SSL_KEYSTORE_PASSWORD.getValue();
        return Optional.of(password);
    }

    private static @NonNull Optional<String> getSslPrivateKeyPassword() {
        // Falls back to the keystore password when no private key password is set
        final String password = SystemProps.SSL_PRIVATE_KEY_PASSWORD.getValueOrNull();
        return Optional.ofNullable(password).or(IgnitionServer::getSslKeyStorePassword);
    }

    /**
     * Searches upward from port for one that is not in usedPorts and can be bound right now;
     * usedPorts may be null. Past 65535 it gives up and returns the starting port.
     */
    private int getNextAvailablePort(int port, List<Integer> usedPorts) {

        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("Invalid start port: " + port);
        }

        int thePort = port;
        boolean valid;
        do {
            valid = true;

            // Example: starting at 65535 with that port busy, the next value 65536 resets to
            // 65535, which is returned.
            if (thePort > 65535) {
                thePort = port;
                break;
            }

            if (usedPorts != null && usedPorts.contains(thePort)) {
                valid = false;
                thePort++;
            } else {
                // The socket is opened and closed straight away, so the port is only known to have
                // been free at that moment.
                try (ServerSocket ss = new ServerSocket(thePort)) {
                    ss.setReuseAddress(true);
                } catch (IOException e) {
                    valid = false;
                    thePort++;
                }
            }
        } while (!valid);

        return thePort;
    }

    public @NonNull SslManager getSslManager() {
        return sslManager;
    }

    public @NonNull WebServerManager getWebServerManager() {
        return webServerManager;
    }

    public boolean isHttpsConnectorStarted() {
        // The wrapper may be replaced concurrently, so it is read only once
        return Optional.ofNullable(httpsConnectorWrapper)
            .map(wrapper -> wrapper.connector)
            .map(ServerConnector::isStarted)
            .orElse(false);
    }

    /**
     * Secure redirects are enabled only when HTTPS is actually listening, so they never point at a
     * port with no connector.
     */
    public boolean isForceSecureRedirect() {
        return isHttpsConnectorStarted() && webServerManager.getConfig().isForceSecureRedirect();
    }

    /**
     * Main web application served from webapps/main with its own web.xml and the shared
     * webdefault.xml defaults.
     */
    private class IgnitionWebAppContext extends WebAppContext {

        private IgnitionWebAppContext(Path pathToWebDefaultXml) {
            Path pathToResourceBase = pathToServerDir.resolve("webapps").resolve("main");
            Path pathToWebXml = pathToResourceBase.resolve("WEB-INF").resolve("web.xml");

            // Called from the constructor, so every setting in init is applied before the context
            // is attached to the handler chain.
            init(pathToResourceBase.toString(), pathToWebDefaultXml.toString(), pathToWebXml.toString());

            // Unless error details are exposed, the context's error page handler is replaced as
            // well as the server-level one.
            if (!SystemProps.HTTP_EXPOSE_ERROR_DETAILS.getValue()) {
                setErrorHandler(new IgnitionErrorPageErrorHandler());
            }

            // Makes the servlet handler decode ambiguous URIs instead of rejecting them.
            getServletHandler().setDecodeAmbiguousURIs(true);
        }

        void init(String resourceBase, String webdefaultXml, String webXml) {
            // The fallback name is the descriptor path with "_clean" appended, e.g. web.xml_clean.
            String webXmlClean = webXml + "_clean";

            // if the descriptor doesn't exist, attempt to find a file named [descriptor]_clean
            FileUtil.ensureFileExists(webXml, webXmlClean);

            setDefaultsDescriptor(webdefaultXml);
            setDescriptor(webXml);

            setBaseResourceAsString(resourceBase);

            // Classes also visible to the parent class loader are loaded from it in preference to
            // the web app's own copies.
            setParentLoaderPriority(true);

            setServer(server);

            // SameSite is applied to session cookies only when configured; otherwise Jetty's
            // default is left in place.
            getSameSite().ifPresent(ss -> {
                SessionHandler sessionHandler = getSessionHandler();
                sessionHandler.setSameSite(ss);
            });

            // Turns off logback's servlet container initializer for this web app.
            setInitParameter("logbackDisableServletContainerInitializer", "true");

            // Caps the number of form keys a request may carry at 10,000.
            setMaxFormKeys(10_000);


            addEventListener(new ServletContextListener() {
                @Override
                public void contextInitialized(ServletContextEvent sce) {
                    // Hands the initialised context to the callback the server was constructed
                    // with.
                    IgnitionServer.this.onContextInitialized.accept(sce.getServletContext());
                }

                @Override
                public void contextDestroyed(ServletContextEvent sce) {
                    // Destroying the context shuts down the whole gateway.
                    IgnitionGateway.get().shutdown("Stopped by container.", false);
                }
            });
        }

    }

    /**
     * Chain order: the secure-redirect handler runs first, then the rewrite handler applies
     * redirect and security-header rules before passing the request to mainContext.
     */
    private Handler createHandler() {
        IgnitionSecureRedirectHandler secureRedirectHandler = new IgnitionSecureRedirectHandler(this);
        // Redirects
        RewriteHandler rewriteHandler = new RewriteHandler();
        rewriteHandler.setServer(server);
        // An empty path redirects to /Start; /web and anything under /web/ redirect to /app.
        addRedirectRule(rewriteHandler, "", "/Start");
        addRedirectRule(rewriteHandler, "/web", "/app");
        addRedirectRule(rewriteHandler, "/web/*", "/app");

        // Add security headers
        SecurityHeader.apply(rewriteHandler);
        rewriteHandler.setHandler(mainContext);

        Sequence handlers = new Sequence();
        handlers.addHandler(secureRedirectHandler);
        handlers.addHandler(rewriteHandler);

        return handlers;
    }

    private static void addRedirectRule(RewriteHandler handler, String fromPattern, String toLocation) {
        RedirectPatternRule redirect = new RedirectPatternRule();
        redirect.setPattern(fromPattern);
        redirect.setLocation(toLocation);
        handler.addRule(redirect);
    }

    /**
     * Both managers are started before the listener registers on their buses. The connectors
     * themselves are then either given fresh first-run ports or created directly.
     */
    private void setupConnectors() {
        webServerManager.startup();
        webServerManager.getEventBus().register(webServerChangeListener);

        sslManager.startup();
        sslManager.getEventBus().register(webServerChangeListener);

        // On a first commissioning run each port is searched in turn, avoiding the ones already
        // picked. For example, if configured HTTP 8088 is busy it becomes 8089, and the HTTPS
        // search skips 8089.
        if (needsCommissioning.get() && CommissioningContext.get().isFirstRun()) {
            WebServerConfig config = webServerManager.getConfig();
            int httpPort = getNextAvailablePort(config.getHttpPort(), null);
            int httpsPort = getNextAvailablePort(config.getHttpsPort(), List.of(httpPort));
            int gatewayNetworkPort = getNextAvailablePort(config.getGatewayNetworkPort(),
                List.of(httpPort, httpsPort));
            webServerManager.setPrimaryPorts(httpPort, httpsPort, gatewayNetworkPort);
        } else {
            // Calls the config-change handler directly to build the initial connectors; it ignores
            // its event argument.
            webServerChangeListener.onWebServerConfigChange(null);
        }
    }

    /**
     * join blocks the caller until the server stops.
     */
    public void start() throws Exception {
        server.start();
        server.join();
    }

    /**
     * When the Sequence does not manage the main handler, stopping the server would not stop it,
     * so it is detached and stopped explicitly first.
     */
    public void stop() throws Exception {
        if (handlerCollection.contains(handler) && !handlerCollection.isManaged(handler)) {
            handlerCollection.removeHandler(handler);
            handler.stop();
        }
        server.stop();
    }

    public boolean isStarted() {
        return server.isStarted();
    }

    /**
     * Returns the main web app's context, not the commissioning one.
     */
    public ServletContext getServletContext() {
        return mainContext.getServletContext();
    }

    /**
     * Copies every certificate found in data/certificates/supplemental into the JVM's default
     * trust store file, creating the directory when absent and returning early when it holds none.
     */
    private void importSupplementalCertificates() {
        File certificateDirectory = SystemManagerImpl.get().getDataDir().toPath()
            .resolve("certificates").resolve("supplemental").toFile();
        if (!certificateDirectory.exists()) {
            //noinspection ResultOfMethodCallIgnored
            certificateDirectory.mkdirs();
        }
        Map<String, X509Certificate> certificates = SecurityUtils.parseX509Certificates(certificateDirectory);
        if (certificates.isEmpty()) {
            // no certificates to add. skip.
            return;
        }
        logger.debug("supplemental certificates found. Adding them to trust store.");

        File trustStore = SecurityUtils.getDefaultTrustStore();
        if (trustStore.exists()) {
            // need to update the trust store with the new certificate
            String password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit");
            File trustStoreBackup = SecurityUtils.getDefaultTrustStoreBackup();

            // The backup is made only once, so it keeps the trust store as it was before the first
            // import.
            if (!trustStoreBackup.exists()) {
                try {
                    logger.debug("creating backup of default trust store");
                    FileUtil.copyFile(trustStore, trustStoreBackup);
                } catch (IOException e) {
                    logger.warn("unable to create a backup of the default trust store file", e);
                }
            }

            // load keystore into local keystore
            KeyStore keyStore;
            try {
                keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            } catch (KeyStoreException e) {
                logger.warn("Error creating trust store instance", e);
                return;
            }

            logger.debug("grabbing shared lock on trust store");
            // A shared lock lets other readers proceed while keeping writers out during the load.
            try (FileChannel channel = FileChannel.open(trustStore.toPath(), StandardOpenOption.READ);
                 InputStream inputStream = Channels.newInputStream(channel);
                 var ignored = channel.lock(0, Long.MAX_VALUE, true)) {
                logger.debug("loading trust store with defaults");
                keyStore.load(inputStream, password.toCharArray());
            } catch (Exception e) {
                logger.warn("Error reading default trust store", e);
                return;
            }

            // add certificates to keystore
            certificates.entrySet().stream().filter(entry -> entry.getValue() != null).forEach(entry -> {
                try {
                    keyStore.setCertificateEntry(entry.getKey(), entry.getValue());
                    logger.info("Certificate Added to trust store: " + entry.getValue().getSubjectDN().getName());
                } catch (KeyStoreException e) {
                    logger.warn(String.format("Unable to add certificate %s to trust store", entry.getKey()), e);
                }
            });


            // write new keystore to trust store
            logger.debug("grabbing exclusive lock on trust store for saving");
            // The channel opens without truncation, so truncate(0) under the exclusive lock clears
            // the old bytes before the new store is written.
            try (FileChannel channel = FileChannel.open(trustStore.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.DSYNC);
                 OutputStream out = Channels.newOutputStream(channel);
                 var ignored = channel.lock()) {
                logger.debug("storing trust store with additional certificates");
                channel.truncate(0);
                keyStore.store(out, password.toCharArray());
                logger.info("default trust store updated with supplemental certificates");
            } catch (Exception e) {
                logger.warn("Error updating new default trust store", e);
            }
        } else {
            logger.warn("Unable to determine default trust store. supplemental certificates will not be added");
        }
    }

    /**
     * The certificate's CN is the hostname plus the metro port; for example, host gw01 and port
     * 8060 give "gw01:8060".
     */
    private boolean generateMetroKeystore(int metroSslPort, File metroKeystoreFile, String metroKeystorePW, String metroKeystoreAlias) {
        // Get the address the gateway server is going to run on
        String hostname;
        try {
            InetAddress address = InetAddress.getLocalHost();
            hostname = address.getHostName();
            //Covers edge case of an empty string hostname
            if (hostname == null || hostname.isEmpty()) {
                // An empty host name falls back to the InetAddress string form.
                hostname = address.toString();
            }
        } catch (UnknownHostException e) {
            logger.info("Hostname not found for metro keystore. Attempting to find one..");

            // This is for restricted/misconfigured networks
            // In a misconfigured network, you might have multiple local
            // addresses. For this case provide some best guesses.
            try {
                // Takes the last address of any up, non-loopback interface that is not a wildcard,
                // loopback or multicast address; no such address means the keystore is not
                // generated.
                InetAddress address = NetworkInterface.networkInterfaces()
                    .filter(upAndNotLoopback)
                    .flatMap(NetworkInterface::inetAddresses)
                    .filter(add -> (!add.isAnyLocalAddress() && !add.isLoopbackAddress() && !add.isMulticastAddress()))
                    .reduce((first, second) -> second)
                    .orElseThrow(Exception::new);
                hostname = address.getHostName();
            } catch (Exception any) {
                logger.error("Could not determine local hostname! A metro self-signed certificate cannot be automatically generated", any);
                return false;
            }

            logger.info(String.format("Hostname '%s' found for metro keystore", hostname));
        }

        // Generate the key pair and certificate, and store it to disk
        return generateKeyStore(
            hostname + ":" + metroSslPort,
            metroKeystoreFile,
            metroKeystorePW,
            metroKeystoreAlias,
            "GatewayNetwork",
            "Example Organization",
            "Example City",
            "CA",
            "US",
            "/metro");
    }

    /**
     * SocketException is rethrown unchecked so it can escape the stream lambda; the caller's catch
     * turns it into a logged false.
     */
    private final Predicate<NetworkInterface> upAndNotLoopback = networkInterface -> {
        try {
            return networkInterface.isUp() && !networkInterface.isLoopback();
        } catch (SocketException e1) {
            throw new RuntimeException(e1);
        }
    };

    /**
     * Generates an RSA key pair with the configured key length, wraps it in a self-signed
     * certificate and stores both under one alias. Returns false at the first failing step.
     */
    private boolean generateKeyStore(String systemName, File metroKeystoreFile, String keystorePW, String keyStoreAlias, String organizationalUnit, String organization, String location, String state, String country, String altNamePath) {
        KeyPair keyPair;
        KeyUsage keyUsage;
        ExtendedKeyUsage extendedKeyUsage;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(SystemProps.METRO_KEYPAIR_LENGTH.getValue(), new SecureRandom());
            keyPair = generator.generateKeyPair();

            // Set the key usage
            keyUsage = new KeyUsage(
                    KeyUsage.digitalSignature // for (1) handshaking
                            | KeyUsage.keyEncipherment // for (2) private key encryption
                            | KeyUsage.dataEncipherment // for (3) data encryption
                            | KeyUsage.keyCertSign // for certificate signing
                            | KeyUsage.nonRepudiation // Cryptographic verifying digital signatures.
            );
            // Both client and server authentication are allowed, because the same certificate
            // serves this side of mutual-TLS handshakes in either role.
            Vector<KeyPurposeId> usages = new Vector<>();
            usages.add(KeyPurposeId.id_kp_clientAuth);
            usages.add(KeyPurposeId.id_kp_serverAuth);
            // This limits the allowed by both handshake sides and further restricts the cert
            extendedKeyUsage = new ExtendedKeyUsage(usages);

        } catch (Exception e) {
            logger.error("Could not generate a local keypair! A self-signed certificate cannot be automatically generated", e);
            return false;
        }

        // Create self signed certificate.
        X509Certificate certificate;
        try {
            certificate = buildSelfSignedCertificate(
                systemName,
                keyPair,
                keyUsage,
                extendedKeyUsage,
                organizationalUnit,
                organization,
                location,
                state,
                country,
                altNamePath);
        } catch (Exception e) {
            logger.error(String.format("Error creating certificate for %s...", systemName), e);
            return false;
        }

        // Create the keystore directory if it doesn't exist
        try {
            // Parent directories are created so the FileOutputStream below can open the file.
            Files.createDirectories(metroKeystoreFile.getParentFile().toPath());
        } catch (IOException e) {
            logger.error("Could not create the metro keystore directory.", e);
            return false;
        }

        // Save the keystore to disk
        try (FileOutputStream fos = new FileOutputStream(metroKeystoreFile)) {
            if (certificate != null) {
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with a null stream creates an empty keystore; the same password protects
                // the store and the private key.
                keyStore.load(null, keystorePW.toCharArray());
                keyStore.setKeyEntry(keyStoreAlias, keyPair.getPrivate(), keystorePW.toCharArray(),
                    new Certificate[]{certificate});
                keyStore.store(fos, keystorePW.toCharArray());
            }
            return true;
        } catch (IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException e) {
            logger.error("Could not save the generated keystore to disk.", e);
            return false;
        }
    }

    /**
     * Issuer and subject are the same principal, and the certificate is signed with the key pair's
     * own private key using SHA256withRSA.
     */
    private X509Certificate buildSelfSignedCertificate(String sysName, KeyPair keyPair, KeyUsage keyUsage, ExtendedKeyUsage extendedKeyUsage, String organizationalUnit, String organization, String location, String state, String country, String altNamePath) throws Exception {

        Calendar cal = Calendar.getInstance();
        Date startDate = cal.getTime();
        // Validity runs from now for 3650 days, added as 87,600 hours.
        int daysValid = 365 * 10;
        cal.add(Calendar.HOUR, 24 * daysValid);
        Date endDate = cal.getTime();

        // The serial is the absolute value of a random long, converted to BigInteger.
        long nextRandom = new Random().nextLong();
        nextRandom = Math.abs(nextRandom);
        BigInteger serial = BigInteger.valueOf(nextRandom);
        X500Principal prin = new X500Principal(String.format(
            "CN=%s, OU=%s, O=%s, L=%s, ST=%s, C=%s",
            sysName,
            organizationalUnit,
            organization,
            location,
            state,
            country));
        X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
        certGen.setSerialNumber(serial);
        certGen.setIssuerDN(prin);
        certGen.setNotBefore(startDate);
        certGen.setNotAfter(endDate);
        certGen.setSubjectDN(prin);
        certGen.setPublicKey(keyPair.getPublic());
        certGen.setSignatureAlgorithm("SHA256withRSA");
        certGen.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifier(keyPair.getPublic().getEncoded()));

        // Try and build out a subject alt name list
        GeneralName[] subjectAltNames = null;
        try {
            List<GeneralName> altNames = new ArrayList<>();
            // The host part before ':' feeds the alternative names; e.g. "gw01:8060" gives "gw01".
            // An IPv4 address entry is added only when the name resolves to IPv4.
            String[] sysNameParts = sysName.split(":");
            // Host name and IP are the top entries so that systems that check only the first in the list pass
            String hostName = sysNameParts[0];
            InetAddress address = InetAddress.getByName(hostName);
            if (address instanceof Inet4Address) {
                altNames.add(new GeneralName(GeneralName.iPAddress, new DEROctetString(address.getAddress())));
            }
            // Note: Octstring size must be 4 for inet4Address and 16 for InetAddress
            GeneralName hostNameFld = new GeneralName(GeneralName.dNSName, hostName);
            altNames.add(hostNameFld);

            // These can be whatever ... they just need to be unique
            String uri = new URI("uri", hostName, altNamePath, null).toString();
            GeneralName uriFld = new GeneralName(GeneralName.uniformResourceIdentifier, uri);
            altNames.add(uriFld);

            subjectAltNames = altNames.toArray(new GeneralName[0]);
        } catch (Exception e) {
            logger.info("Could not generate subject alt names, the self generated certificate will not have any metadata", e);
        }

        // Add the alternative names as an extension if we were able to generate them
        if (subjectAltNames != null && subjectAltNames.length > 0) {
            GeneralNames names = new GeneralNames(subjectAltNames);
            certGen.addExtension(X509Extensions.SubjectAlternativeName, false, names);
        }

        // Add some key capability values to the certificate
        if (keyUsage != null) {
            // Key usage is marked critical; the other extensions are non-critical.
            certGen.addExtension(X509Extensions.KeyUsage, true, keyUsage);
        }
        if (extendedKeyUsage != null) {
            certGen.addExtension(X509Extensions.ExtendedKeyUsage, false, extendedKeyUsage);
        }

        // Add some more identifier
        certGen.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(keyPair.getPublic()));

        // Generate our cert and return it
        return certGen.generate(keyPair.getPrivate(), new SecureRandom());
    }

    /**
     * Splits the "ciphers" system property on commas, dropping blank pieces and trimming the rest;
     * for example " A, ,B" gives [A, B]. Unset gives an empty list.
     */
    public static @NonNull List<String> getIncludedCipherSuites() {
        String cipherProp = System.getProperty("ciphers");
        List<String> cipherList = new ArrayList<>();
        if (cipherProp != null) {
            String[] includeCiphers = cipherProp.split(",");
            for (String includeCipher : includeCiphers) {
                if (StringUtil.isNotBlank(includeCipher)) {
                    cipherList.add(includeCipher.trim());
                }
            }
        }
        return cipherList;
    }

    /**
     * Same parsing for the "excludedCiphers" system property, returned as a new mutable list each
     * call.
     */
    public static @NonNull List<String> getUserExcludedCiphers() {
        List<String> excludedCiphers = new LinkedList<>();
        String excludedCipherProps = System.getProperty("excludedCiphers");
        if (excludedCipherProps != null) {
            String[] explodedProps = excludedCipherProps.split(",");
            for (String explodedProp : explodedProps) {
                if (StringUtil.isNotBlank(explodedProp)) {
                    excludedCiphers.add(explodedProp.trim());
                }
            }
        }
        return excludedCiphers;
    }

    /**
     * A fresh mutable list each call, so callers can remove entries without affecting anyone else.
     */
    private static @NonNull List<String> getIncludedProtocols() {
        List<String> includedProtocols = new ArrayList<>(2);

        includedProtocols.add("TLSv1.2");
        includedProtocols.add("TLSv1.3");

        return includedProtocols;
    }

    /**
     * Currently no default exclusions; a fresh list is returned so callers may modify it.
     */
    private static @NonNull List<String> getDefaultExcludedCiphers() {
        return new ArrayList<>();
    }


    private static @NonNull String[] arrayFromList(@NonNull List<String> list) {
        return list.toArray(String[]::new);
    }

    /**
     * Trust manager for the gateway-network server side. It accepts a client chain only when a
     * path can be built from the trusted and issuer certificates in the default server trust list.
     */
    private static class GatewayNetworkServerTrustManager extends GatewayNetworkTrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // A missing or empty chain is rejected before the trust list is consulted.
            if (chain == null || chain.length < 1) {
                throw new CertificateException(
                    "The remote system did not send a certificate! Check the remote system keystore and verify the keystore alias and password.");
            }

            GatewayNetworkTrustListManager trustListManager = GatewayNetworkTrustListManager.getServerDefault()
                .orElseThrow(() -> new CertificateException(
                    "Default server GatewayNetworkTrustListManager is not initialized"));
            GatewayNetworkTrustListManager.Snapshot snapshot = trustListManager.snapshot();
            Collection<X509Certificate> issuerCertificates = snapshot.getIssuerCerts().stream()
                .map(GatewayNetworkCertificate::getCertificate)
                .collect(Collectors.toSet());
            Collection<X509Certificate> trustedCertificates = trustListManager.getTrustedCertificates().stream()
                .map(GatewayNetworkCertificate::getCertificate)
                .collect(Collectors.toSet());
            List<X509Certificate> certificateChain = Arrays.asList(chain);

            // On failure the chain is recorded as rejected, but only when the gateway is running
            // and this node is the redundancy master. The handshake is refused either way.
            try {
                buildTrustedCertPath(certificateChain, trustedCertificates, issuerCertificates);
            } catch (Exception e) {
                IgnitionGateway gateway = IgnitionGateway.get();
                if (gateway != null && gateway.getState() == ContextState.RUNNING) {
                    RedundancyManager redundancyManager = gateway.getRedundancyManager();
                    if (redundancyManager != null && redundancyManager.isMaster()) {
                        trustListManager.addRejectedCertificateChain(chain);
                    }
                }
                var log = getLogger();
                log.debugf(
                    "No matching local certificate could be found for sent certificate. You must approve this certificate in the Gateway. Certificate details:'%s'\n",
                    chain[0].getSubjectDN().getName());
                throw new CertificateException(
                    "No matching local certificate could be found for the sent certificate! You must approve this certificate in the Gateway.");
            }
        }

        /**
         * Always throws, because this manager is only installed on the server side of the metro
         * connector.
         */
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("GatewayNetworkServerTrustManager only checks if clients are trusted");
        }

    }

}
