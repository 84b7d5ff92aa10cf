/*
 * Builds and runs the embedded Jetty server for the gateway. The constructor imports supplemental
 * trust certificates, creates the thread pool and the web server and SSL managers, and then either
 * wires connectors and the main web app at once or waits for commissioning to report that startup
 * may continue before adding the web app. Connectors live in three wrapper objects: plain HTTP,
 * HTTPS, and the Gateway Network port, which requires client certificates. WebServerChangeListener
 * replaces these wrappers under connectorUpdateLock when an event-bus change makes their settings
 * stale. The Gateway Network side generates a self-signed keystore on first use and trusts clients
 * through a trust manager that reloads approved certificate files from disk and quarantines
 * unknown ones.
 */
package com.garvozo.catapult;

import com.google.common.base.Suppliers;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.garvozo.catapult.headers.SecurityHeader;
import com.garvozo.catapult.redirects.IgnitionSecureRedirectHandler;
import com.garvozo.catapult.util.FileUtil;
import com.garvozo.catapult.util.PersistentProperties;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SecurityUtils;
import com.garvozo.ignition.gateway.commissioning.CommissioningContext;
import com.garvozo.ignition.gateway.server.WebServerConfig;
import com.garvozo.ignition.gateway.server.WebServerManager;
import com.garvozo.ignition.gateway.ssl.SslManager;
import com.garvozo.ignition.gateway.web.WebResourceManagerImpl;
import com.garvozo.metro.pki.GatewayNetworkTrustManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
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
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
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
import java.util.regex.Matcher;

import javax.annotation.Nonnull;
import javax.net.ssl.TrustManager;
import javax.security.auth.x500.X500Principal;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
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
import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.PreEncodedHttpField;
import org.eclipse.jetty.rewrite.handler.RedirectRegexRule;
import org.eclipse.jetty.rewrite.handler.RedirectUtil;
import org.eclipse.jetty.rewrite.handler.RewriteHandler;
import org.eclipse.jetty.rewrite.handler.RewriteRegexRule;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.util.StringUtil;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.webapp.WebAppContext;

public class IgnitionServer {

    /**
     * Names of the system properties holding the Gateway Network keystore password and alias;
     * createConnectionFactory falls back to fixed defaults when they are unset.
     */
    private static final String SYSPROP_METRO_KEYSTORE_PW = "metro.keystore.password";

    private static final String SYSPROP_METRO_KEYSTORE_ALIAS = "metro.keystore.alias";

    /**
     * Public property names read once by doGetSameSite: the first switches SameSite handling on
     * via Boolean.getBoolean, the second picks STRICT, LAX or NONE, compared case-insensitively.
     */
    public static final String SYSPROP_SAMESITE_ENABLED = "ignition.http.session.cookie.same-site.enabled";

    public static final String SYSPROP_SAMESITE_VALUE = "ignition.http.session.cookie.same-site.value";

    private final org.eclipse.jetty.server.Server server;

    private final String serverDir;


    /**
     * The main webapp, i.e., the Ignition web console
     */
    private final MainWebAppContext mainContext;

    /**
     * Directory listings taken by the most recent loadLocalCerts. checkClientTrusted compares
     * fresh listings against them element by element to decide whether the cached certificate
     * lists must be reloaded.
     */
    private File[] localCertFiles;

    private File[] localQuarantineFiles;

    /**
     * A cached list of all valid certificates
     */
    private List<X509Certificate> localCertificates = null;

    /**
     * A cached list of all quarantine certificates
     */
    private List<X509Certificate> quarantineCertificates = null;

    /**
     * Gateway data directory from the data.dir property; the certificate directories and the
     * cert-chain store are resolved beneath it.
     */
    private final String dataDir;

    /**
     * Set by createConnectionFactory from system properties. createChainKeystore and saveChain
     * read them afterwards, so those methods depend on that call having happened first.
     */
    private String metroKeystorePW;

    private String metroKeystoreAlias;

    /**
     * Created by createChainKeystore and used by saveChain to mint a throwaway key pair, because a
     * KeyStore key entry needs a private key in order to carry a certificate chain.
     */
    private KeyPairGenerator keyPairGenerator;

    /**
     * Holds each rejected client chain, keyed by its quarantine file name. It is exposed to the
     * trust manager through getCertChainStore and written back to certChainStoreFile after each
     * addition.
     */
    private KeyStore certChainStore;

    private File certChainStoreFile;

    /**
     * Serialises the generate, insert and store sequence in saveChain, so concurrent TLS
     * handshakes do not interleave writes to the chain store file.
     */
    private final Object certChainStoreLock = new Object();


    /**
     * The collection of associated web apps
     */
    private final HandlerCollection handlerCollection;

    private final PersistentProperties gatewayProperties;

    private final Logger logger;

    private final WebServerManager webServerManager;

    private final SslManager sslManager;

    /**
     * Prevents concurrent connector updates
     */
    private final Object connectorUpdateLock = new Object();

    /**
     * Current connector wrappers, replaced only inside connectorUpdateLock. They are volatile so
     * that unlocked readers such as isHttpsConnectorStarted see the latest instance. A null field
     * means that no connector of that kind exists yet or that it was just torn down.
     */
    private volatile HttpServerConnectorWrapper httpConnectorWrapper;

    private volatile HttpsServerConnectorWrapper httpsConnectorWrapper;

    private volatile MetroServerConnectorWrapper metroConnectorWrapper;

    /**
     * Listens for changes to the web server or ssl manager configuration, and updates connectors accordingly.
     * Add additional {@code @Subscribe} methods to this class as necessary.
     */
    private final WebServerChangeListener webServerChangeListener;

    /**
     * Cache for performance and to prevent indeterminate results from multiple checks of System property
     */
    private final Supplier<Optional<HttpCookie.SameSite>> sameSite;

    /**
     * True while the gateway still awaits commissioning. The config listener reads it to hold back
     * the Gateway Network connector, and setupConnectors reads it to choose first-run port
     * probing.
     */
    private final AtomicBoolean needsCommissioning = new AtomicBoolean(false);


    public IgnitionServer(
        String serverDir,
        PersistentProperties gatewayProperties,
        ExecutorService executorService,
        ScheduledExecutorService scheduledExecutorService
    ) {
        // Read first because the Jetty thread pool built below is sized from it.
        int maxThreadCount = WebResourceManagerImpl.getMaxThreadCount(gatewayProperties);

        this.dataDir = gatewayProperties.getProperty("data.dir");
        this.serverDir = serverDir;
        this.gatewayProperties = gatewayProperties;

        this.logger = Logger.getLogger("IgnitionServer");
        // Memoized so the system properties are read at most once and every caller gets the same
        // SameSite answer, even if the properties change later.
        this.sameSite = Suppliers.memoize(this::doGetSameSite);


        // Runs before the server exists, so the supplemental certificates are already in the
        // default trust store file before any connector starts.
        importSupplementalCertificates();
        QueuedThreadPool qtp = new QueuedThreadPool(maxThreadCount);
        qtp.setName("webserver");
        this.server = new org.eclipse.jetty.server.Server(qtp);
        // Registers a JVM shutdown hook that stops the server, allowing up to 10000 ms for a
        // graceful stop.
        server.setStopAtShutdown(true);
        server.setStopTimeout(10_000);

        webServerChangeListener = new WebServerChangeListener();
        webServerManager = new WebServerManager(
            new EventBus((throwable, ctx) -> logger.error("Uncaught throwable in the WebServerManager Event Bus", throwable)),
            gatewayProperties
        );
        // Only setup happens here; startup, and registering the change listener on this manager's
        // bus, are left to setupConnectors.
        webServerManager.setup();

        sslManager = new SslManager(
            new EventBus((throwable, ctx) -> logger.error("Uncaught throwable in the SSL Manager Event Bus", throwable)),
            new KeyStoreMetaImpl(),
            new LegacyKeyStoreMetaImpl(),
            executorService,
            scheduledExecutorService
        );


        // The collection is created mutable (the true flag) so the main handler can be added after
        // the server is running, which the commissioning listener below relies on.
        handlerCollection = new HandlerCollection(true);

        String webdefaultXml = serverDir + File.separator + "webdefault.xml";
        // A malformed commissioning file surfaces as JsonParseException; the server is stopped and
        // the process exits with status 1 instead of starting half-configured.
        try {
            CommissioningContext commissioningContext = CommissioningContext.get();
            commissioningContext.setGatewayProperties(gatewayProperties);
            needsCommissioning.set(commissioningContext.needsCommissioning());
        } catch (JsonParseException e) {
            try {
                server.stop();
            } catch (Exception ignore) {
            }
            System.exit(1);
        }
        // Built after the commissioning check because that flag decides whether the context runs
        // preConfigure. It must also exist before createHandler, because the handler chain embeds
        // it.
        this.mainContext = new MainWebAppContext(serverDir, webdefaultXml, needsCommissioning.get());
        Handler handler = createHandler();
        // Commissioning path: the commissioning web app is installed and the connectors come up
        // first, while the real handler is only attached and started once the listener reports
        // continueStartup; a false report ends the process. needsCommissioning is cleared right
        // after the connectors are set up, so later config change events may create the Gateway
        // Network connector.
        if (needsCommissioning.get()) {
            try {
                CommissioningContext.get().setupWebAppContext(this, server, handlerCollection, webServerManager);
                setupConnectors();
                this.needsCommissioning.set(false);
            } catch (IllegalStateException e) {
                logger.error("Unable to start commissioning.", e);
                try {
                    server.stop();
                } catch (Exception ignore) {
                    System.exit(1);
                }
            }

            CommissioningContext.get().addListener(continueStartup -> {
                if (continueStartup) {
                    // Because handlerCollection is mutable, adding and starting the handler here
                    // takes effect on the live server without a restart.
                    handlerCollection.addHandler(handler);
                    try {
                        handler.start();
                    } catch (Exception e) {
                        logger.error("Unable to start the Ignition Web app.", e);
                    }
                } else {
                    logger.error("Gateway startup was disabled during commissioning.");
                    System.exit(1);
                }
            });
        } else {
            // Normal path: connectors first, then the main handler chain, all before start()
            // starts the server.
            setupConnectors();
            handlerCollection.addHandler(handler);
        }

        // Installed last, so the collection already holds whatever the branch above added when
        // Jetty starts.
        server.setHandler(handlerCollection);
    }

    public Optional<HttpCookie.SameSite> getSameSite() {
        return sameSite.get();
    }

    /**
     * Returns empty when the feature flag is off or the value is not recognised. Example: enabled
     * with value "lax" gives LAX; enabled with no value defaults to STRICT; enabled with "foo"
     * logs a warning and returns empty, which leaves session cookies without a SameSite setting.
     */
    private Optional<HttpCookie.SameSite> doGetSameSite() {
        if (Boolean.getBoolean(SYSPROP_SAMESITE_ENABLED)) {
            String sameSiteProp = System.getProperty(
                SYSPROP_SAMESITE_VALUE,
                HttpCookie.SameSite.STRICT.name()
            );

            HttpCookie.SameSite sameSiteResolved;
            if (HttpCookie.SameSite.STRICT.name().equalsIgnoreCase(sameSiteProp)) {
                sameSiteResolved = HttpCookie.SameSite.STRICT;
            } else if (HttpCookie.SameSite.LAX.name().equalsIgnoreCase(sameSiteProp)) {
                sameSiteResolved = HttpCookie.SameSite.LAX;
            } else if (HttpCookie.SameSite.NONE.name().equalsIgnoreCase(sameSiteProp)) {
                sameSiteResolved = HttpCookie.SameSite.NONE;
            } else {
                logger.warn(String.format("Unknown SameSite value '%s'", sameSiteProp));
                sameSiteResolved = null;
            }

            return Optional.ofNullable(sameSiteResolved);
        }
        return Optional.empty();
    }

    /**
     * Describes the current SSL key store for SslManager: a path relative to webserver, and an
     * alias and passwords from system properties with their defaults.
     */
    private static class KeyStoreMetaImpl implements SslManager.KeyStoreMeta {

        @Override
        @Nonnull
        public Path getPath() {
            return Paths.get("webserver", "ssl.pfx");
        }

        @Override
        @Nonnull
        public Optional<String> getAlias() {
            return getSslKeyStoreAlias();
        }

        @Override
        @Nonnull
        public Optional<char[]> getPassword() {
            return getSslKeyStorePassword().map(String::toCharArray);
        }

        @Override
        @Nonnull
        public Optional<char[]> getPrivateKeyPassword() {
            return getSslPrivateKeyPassword().map(String::toCharArray);
        }
    }

    /**
     * Describes the location, alias and password of the legacy SSL key store file.
     */
    private static class LegacyKeyStoreMetaImpl implements SslManager.KeyStoreMeta {

        @Override
        @Nonnull
        public Path getPath() {
            return Paths.get("webserver", "ssl.key");
        }

        @Override
        @Nonnull
        public Optional<String> getAlias() {
            return Optional.of("tomcat");
        }

        @Override
        @Nonnull
        public Optional<char[]> getPassword() {
            return Optional.of("ignition").map(String::toCharArray);
        }

        @Override
        @Nonnull
        public Optional<char[]> getPrivateKeyPassword() {
            // The legacy store keeps its private key under the same fixed password as the store
            // itself.
            return getPassword();
        }
    }

    /**
     * Base wrapper that owns one plain HTTP connector built from a WebServerConfig snapshot; the
     * lifecycle hooks attach it to the shared server and detach it again. Subclasses override
     * createConnector, getType and isConfigChanged. Because the constructor calls createConnector,
     * an override runs before the subclass's own field initialisers, so it must not rely on them.
     */
    private class HttpServerConnectorWrapper extends AbstractLifecycle {

        final WebServerConfig config;

        final ServerConnector connector;

        HttpServerConnectorWrapper(WebServerConfig config) {
            this.config = config;
            // When createConnector returns empty, the wrapper keeps a null connector and both
            // lifecycle hooks do nothing.
            this.connector = createConnector().orElse(null);
        }

        /**
         * Compares every setting that feeds this connector or its HttpConfiguration. The
         * public-address values count because the secure port chosen below depends on them.
         * Objects.equals is used for the values that may be null.
         */
        boolean isConfigChanged(WebServerConfig config) {
            return (
                config.getHttpPort() != this.config.getHttpPort() ||
                    config.getHttpsPort() != this.config.getHttpsPort() ||
                    config.isAutoDetectPublicAddress() != this.config.isAutoDetectPublicAddress() ||
                    !Objects.equals(config.getPublicAddress(), this.config.getPublicAddress()) ||
                    !Objects.equals(config.getPublicHttpPort(), this.config.getPublicHttpPort()) ||
                    !Objects.equals(config.getPublicHttpsPort(), this.config.getPublicHttpsPort())
            );
        }

        /**
         * Builds the settings shared by the plain and HTTPS connectors. Server version headers are
         * suppressed. The secure port is the local https port when public address auto-detection
         * is on or no public https port is set; otherwise it is the public https port.
         */
        HttpConfiguration createHttpConfiguration() {
            HttpConfiguration httpConfiguration = new HttpConfiguration();
            httpConfiguration.setSendServerVersion(false);
            httpConfiguration.setSendXPoweredBy(false);
            httpConfiguration.setSecureScheme("https");
            if (config.isAutoDetectPublicAddress()) {
                httpConfiguration.setSecurePort(config.getHttpsPort());
            } else if (config.getPublicHttpsPort() == null) {
                logger.warn("https public port redirection is enabled but no public https port is set. defaulting to server https port");
                httpConfiguration.setSecurePort(config.getHttpsPort());
            } else {
                httpConfiguration.setSecurePort(config.getPublicHttpsPort());
            }

            // Optional httpBlockingTimeout property, given in minutes. Unset or empty leaves the
            // Jetty default, and a non-numeric value is logged and ignored.
            String blockingTimeoutStr = System.getProperty("httpBlockingTimeout");
            if (blockingTimeoutStr != null && blockingTimeoutStr.length() > 0) {
                try {
                    // Example: "5" becomes 5 * 1000 * 60 = 300000 ms.
                    int timeoutMins = Integer.parseInt(blockingTimeoutStr);
                    /*
                     * convert the user specified value from minutes to milliseconds
                     * minutes -> seconds -> milliseconds
                     */
                    int blockingTimeout = (timeoutMins * 1000) * 60;
                    httpConfiguration.setBlockingTimeout(blockingTimeout);
                    logger.info(String.format("HttpConfiguration blocking timeout set to %s minutes", blockingTimeoutStr));
                } catch (NumberFormatException e) {
                    logger.error("httpBlockingTimeout property is not a valid integer", e);
                }
            }
            return httpConfiguration;
        }

        /**
         * Creates the connector on the configured HTTP port, with the accept queue size from the
         * gateway properties, but does not register or start it; onStartup does that.
         */
        Optional<ServerConnector> createConnector() {

            HttpConfiguration httpConfiguration = createHttpConfiguration();
            int acceptQueueSize = WebResourceManagerImpl.getAcceptQueueSize(gatewayProperties);

            ServerConnector httpConnector = new ServerConnector(
                server,
                new HttpConnectionFactory(httpConfiguration)
            );
            httpConnector.setPort(config.getHttpPort());
            httpConnector.setAcceptQueueSize(acceptQueueSize);
            return Optional.of(httpConnector);
        }

        String getType() {
            return "http";
        }

        /**
         * Adds the connector to the server. It is started here only when the server is already
         * running, because otherwise server.start starts every registered connector.
         */
        @Override
        protected void onStartup() {
            if (connector != null) {
                server.addConnector(connector);
                if (IgnitionServer.this.isStarted()) {
                    try {
                        connector.start();
                    } catch (Exception e) {
                        logger.error(String.format("Error starting %s connector for port %d", getType(), connector.getPort()), e);
                    }
                }
            }
        }

        /**
         * The finally block removes the connector from the server even when stopping it fails, so
         * a failed stop never leaves it registered.
         */
        @Override
        protected void onShutdown() {
            if (connector != null) {
                try {
                    connector.stop();
                } catch (Exception e) {
                    logger.warn(String.format("Unable to stop %s connector for port %d", getType(), connector.getPort()), e);
                } finally {
                    server.removeConnector(connector);
                }
            }
        }
    }

    /**
     * Wrapper for the Gateway Network connector, which runs TLS with mandatory client certificates
     * on the gateway network port. It reuses the base lifecycle but replaces connector creation,
     * and it looks only at that port when deciding whether to rebuild.
     */
    private class MetroServerConnectorWrapper extends HttpServerConnectorWrapper {

        MetroServerConnectorWrapper(WebServerConfig config) {
            super(config);
        }

        @Override
        boolean isConfigChanged(WebServerConfig config) {
            return config.getGatewayNetworkPort() != this.config.getGatewayNetworkPort();
        }

        /**
         * Prepares the TLS side in a fixed order. It reads the keystore password and alias,
         * ensures the trusted and quarantine directories exist, generates the self-signed keystore
         * if its file is absent, opens or creates the cert-chain store, and loads the approved
         * certificates. It then builds an SslContextFactory whose trust managers are replaced by
         * the gateway trust manager. A failed step throws, and createConnector turns that into an
         * empty result.
         */
        SslContextFactory.Server createConnectionFactory() throws Exception {
            metroKeystorePW = System.getProperty(SYSPROP_METRO_KEYSTORE_PW, "metro");
            metroKeystoreAlias = System.getProperty(SYSPROP_METRO_KEYSTORE_ALIAS, "metro-key");
            File certDir = new File(dataDir + File.separator + "certificates" + File.separator + "gateway_network");
            File quarantineDir = new File(certDir.getPath() + File.separator + "quarantine");
            if (!certDir.exists()) {
                certDir.mkdirs();
            }
            if (!quarantineDir.exists()) {
                quarantineDir.mkdir();
            }

            // Generate a self-signed certificate for this gateway
            String metroKeystorePath = serverDir + File.separator + "metro-keystore";
            // The keystore lives under the server directory and is generated only once. An
            // existing file is reused as is, so its certificate keeps the hostname and port it was
            // created with.
            File keystoreFile = new File(metroKeystorePath);
            if (!keystoreFile.exists()) {
                boolean success = generateMetroKeystore(config.getGatewayNetworkPort(), metroKeystorePath, metroKeystorePW, metroKeystoreAlias);
                if (!success) {
                    throw new Exception("Unable create to metro keystore");
                }
            }

            // Must follow the password assignment above, since the chain store is opened with
            // metroKeystorePW.
            boolean success = createChainKeystore();
            if (!success) {
                throw new Exception("Unable to create metro keystore");
            }


            // Add all valid certificates to our servertrustmanager keystore
            loadLocalCerts(certDir, quarantineDir);

            // Use the server trust manager to authorize inbound connections based on certificates
            GatewayNetworkServerTrustManager manager = new GatewayNetworkServerTrustManager(keystoreFile, certDir, quarantineDir);
            TrustManager[] trustManagers = new TrustManager[]{manager};

            // Create the SSL context factory for the Metro Server Connector
            SslContextFactory.Server metroFactory = new SslContextFactory.Server() {
                // Overriding getTrustManagers makes Jetty use only the gateway trust manager,
                // ignoring any trust store or CRLs it would otherwise load.
                @Override
                protected TrustManager[] getTrustManagers(KeyStore trustStore, Collection<? extends CRL> crls) {
                    return trustManagers;
                }
            };


            metroFactory.setKeyStorePath(metroKeystorePath);
            metroFactory.setKeyStorePassword(metroKeystorePW);
            metroFactory.setCertAlias(metroKeystoreAlias);
            // The protocols are TLSv1.2 and TLSv1.3, minus any name that also appears in the
            // excludedCiphers property. The same property list is added to the excluded cipher
            // suites when it is not empty.
            List<String> excludedCiphers = getUserExcludedCiphers();
            List<String> includedProtocols = getIncludedProtocols();
            includedProtocols.removeAll(excludedCiphers);
            metroFactory.setIncludeProtocols(arrayFromList(includedProtocols));
            if (!excludedCiphers.isEmpty()) {
                metroFactory.addExcludeCipherSuites(arrayFromList(excludedCiphers));
            }
            // Client certificates are required, so every inbound handshake passes through
            // checkClientTrusted.
            metroFactory.setWantClientAuth(true);
            metroFactory.setNeedClientAuth(true);
            return metroFactory;
        }

        /**
         * Adds SecureRequestCustomizer so that requests on this TLS connector are marked secure.
         * The secure port comes from the gateway properties rather than from this wrapper's
         * config.
         */
        HttpConfiguration createMetroConfiguration() {
            int metroSslPort = WebResourceManagerImpl.getMetroSslPort(gatewayProperties);

            HttpConfiguration metroConfig = new HttpConfiguration();
            metroConfig.setSendServerVersion(false);
            metroConfig.setSendXPoweredBy(false);
            metroConfig.setSecureScheme("https");
            metroConfig.setSecurePort(metroSslPort);
            metroConfig.addCustomizer(new org.eclipse.jetty.server.SecureRequestCustomizer());

            return metroConfig;
        }

        @Override
        Optional<ServerConnector> createConnector() {
            // Errors while building the SSL factory, including keystore generation failures, are
            // logged and yield an empty Optional, which leaves the wrapper with a null connector.
            int acceptQueueSize = WebResourceManagerImpl.getAcceptQueueSize(gatewayProperties);

            try (ServerConnector metroConnector = new ServerConnector(
                server,
                createConnectionFactory(),
                new HttpConnectionFactory(createMetroConfiguration())
            )) {
                metroConnector.setPort(config.getGatewayNetworkPort());
                metroConnector.setAcceptQueueSize(acceptQueueSize);
                return Optional.of(metroConnector);
            } catch (Exception e) {
                logger.error("Unable to create Gateway Network connector", e);
            }
            return Optional.empty();
        }

        @Override
        String getType() {
            return "Gateway Network";
        }
    }

    /**
     * Immutable pair holding the final include and exclude lists computed for the HTTPS connector.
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
     * Merges the defaults with the user's config. Included is the default list minus the default
     * exclusions and the user exclusions, plus the user inclusions that the user has not also
     * excluded. Excluded is the default exclusions minus those user inclusions, plus every user
     * exclusion. Example: defaults [TLSv1.2, TLSv1.3], user includes [X, Y] and user excludes [Y]
     * give included [TLSv1.2, TLSv1.3, X] and excluded [Y].
     */
    private static EffectiveCipherSuites computeEffectiveCipherSuites(WebServerConfig config) {
        List<String> defaultIncludedProtocols = getIncludedProtocols();
        List<String> defaultExcludedCiphers = getDefaultExcludedCiphers();

        List<String> effectiveDefaultIncludedProtocols = new ArrayList<>(defaultIncludedProtocols);
        effectiveDefaultIncludedProtocols.removeAll(defaultExcludedCiphers);

        List<String> effectiveDefaultExcludedCiphers = new ArrayList<>(defaultExcludedCiphers);

        List<String> userIncludedCiphers = config.getIncludedCipherSuites();
        List<String> userExcludedCiphers = config.getExcludedCipherSuites();

        List<String> effectiveUserIncludedCiphers = new ArrayList<>(userIncludedCiphers);
        effectiveUserIncludedCiphers.removeAll(userExcludedCiphers);
        List<String> effectiveUserExcludedCiphers = new ArrayList<>(userExcludedCiphers);

        List<String> effectiveIncludedCiphers = new ArrayList<>(effectiveDefaultIncludedProtocols);
        effectiveIncludedCiphers.removeAll(effectiveUserExcludedCiphers);
        effectiveIncludedCiphers.addAll(effectiveUserIncludedCiphers);

        List<String> effectiveExcludedCiphers = new ArrayList<>(effectiveDefaultExcludedCiphers);
        effectiveExcludedCiphers.removeAll(effectiveUserIncludedCiphers);
        effectiveExcludedCiphers.addAll(effectiveUserExcludedCiphers);
        return new EffectiveCipherSuites(effectiveIncludedCiphers, effectiveExcludedCiphers);
    }

    /**
     * SecureRequestCustomizer that also supports the preload directive of the Strict-Transport-Security header.
     */
    private static class IgnitionSecureRequestCustomizer extends org.eclipse.jetty.server.SecureRequestCustomizer {
        /**
         * Pre-encoded header that formatStsInternal rebuilds after every setter, so
         * customizeSecure only has to append it. A null value means no header is sent.
         */
        private HttpField stsField;
        private boolean stsPreload;

        /**
         * A negative max-age disables the header. Example: max-age 31536000 with subdomains and
         * preload gives "max-age=31536000; includeSubDomains; preload"; with both flags false only
         * "max-age=31536000" remains.
         */
        private void formatStsInternal() {
            long stsMaxAge = getStsMaxAge();
            if (stsMaxAge < 0) {
                stsField = null;
            } else {
                stsField = new PreEncodedHttpField(
                    HttpHeader.STRICT_TRANSPORT_SECURITY,
                    String.format("max-age=%d%s%s", stsMaxAge,
                        isStsIncludeSubDomains() ? "; includeSubDomains" : "",
                        isStsPreload() ? "; preload" : ""
                    )
                );
            }
        }

        /**
         * customizeSecure below sends only this class's own field, so each setter must refresh
         * that field after delegating to the parent.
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

        private void setStsPreload(boolean stsPreload) {
            this.stsPreload = stsPreload;
            formatStsInternal();
        }

        /**
         * Replaces the parent behaviour: marks the request secure and adds the locally formatted
         * Strict-Transport-Security header when one is enabled.
         */
        @Override
        protected void customizeSecure(Request request) {
            request.setSecure(true);
            if (stsField != null) {
                request.getResponse().getHttpFields().add(stsField);
            }
        }
    }

    /**
     * HTTPS wrapper. It builds its connector from the key store currently held by SslManager, can
     * swap certificates in place through reload, and also rebuilds when the user's cipher lists
     * change.
     */
    private class HttpsServerConnectorWrapper extends HttpServerConnectorWrapper {

        /**
         * Assigned inside createConnector, which runs from the base constructor. It stays null
         * when no key store was available, and reload treats that as failure.
         */
        private SslContextFactory.Server sslContextFactory;

        HttpsServerConnectorWrapper(WebServerConfig config) {
            super(config);
        }

        @Override
        boolean isConfigChanged(WebServerConfig config) {
            return (
                super.isConfigChanged(config) ||
                    !Objects.equals(config.getIncludedCipherSuites(), this.config.getIncludedCipherSuites()) ||
                    !Objects.equals(config.getExcludedCipherSuites(), this.config.getExcludedCipherSuites())
            );
        }

        /**
         * Applies the key store and its alias and passwords to a factory. It is used both for the
         * first configuration and as the callback passed to SslContextFactory.reload.
         */
        private class SslContextFactoryReloader implements Consumer<SslContextFactory> {

            private final KeyStore keyStore;

            private SslContextFactoryReloader(KeyStore keyStore) {
                this.keyStore = keyStore;
            }

            @Override
            public void accept(SslContextFactory sslContextFactory) {
                sslContextFactory.setKeyStore(keyStore);
                /*
                 * Outside of this class, SSL config is optional.
                 * We are definitely doing SSL here, so we insist on having config here
                 */
                sslContextFactory.setCertAlias(getSslKeyStoreAlias().orElseThrow());
                sslContextFactory.setKeyStorePassword(getSslKeyStorePassword().orElseThrow());
                sslContextFactory.setKeyManagerPassword(getSslPrivateKeyPassword().orElseThrow());
            }
        }


        @Override
        Optional<ServerConnector> createConnector() {
            // When SslManager holds no key store there is no HTTPS connector: the wrapper keeps a
            // null connector and isHttpsConnectorStarted stays false.
            SslManager.State state = sslManager.getState();

            KeyStore keyStore = state.getKeyStore().orElse(null);

            if (keyStore == null) {
                return Optional.empty();
            }

            int port = config.getHttpsPort();

            sslContextFactory = new SslContextFactory.Server();

            new SslContextFactoryReloader(keyStore).accept(sslContextFactory);
            sslContextFactory.setRenegotiationAllowed(false);

            EffectiveCipherSuites effectiveCipherSuites = computeEffectiveCipherSuites(config);

            sslContextFactory.setIncludeProtocols(arrayFromList(effectiveCipherSuites.included));

            if (!effectiveCipherSuites.excluded.isEmpty()) {
                sslContextFactory.addExcludeCipherSuites(arrayFromList(effectiveCipherSuites.excluded));
            }

            // Reuses the plain HTTP settings so both connectors agree on the secure port and
            // timeouts, then adds the customizer that supports the preload directive.
            HttpConfiguration sslConfig = createHttpConfiguration();

            IgnitionSecureRequestCustomizer customizer = new IgnitionSecureRequestCustomizer();
            sslConfig.addCustomizer(customizer);

            // ignition.https.sts.maxAge is given in seconds. Unset or malformed values yield -1,
            // which leaves the header off.
            long maxAge;
            try {
                maxAge = Long.parseLong(System.getProperty("ignition.https.sts.maxAge", "-1"));
            } catch (NumberFormatException e) {
                logger.warn("Ignoring malformed STS maxAge", e);
                maxAge = -1;
            }
            boolean includeSubDomains = Boolean.getBoolean("ignition.https.sts.includeSubDomains");
            boolean preload = Boolean.getBoolean("ignition.https.sts.preload");

            // Each setter reformats the header, so after these three calls it reflects all of
            // them.
            customizer.setStsMaxAge(maxAge);
            customizer.setStsIncludeSubDomains(includeSubDomains);
            customizer.setStsPreload(preload);

            ServerConnector connector = new ServerConnector(
                server,
                sslContextFactory,
                new HttpConnectionFactory(sslConfig)
            );
            connector.setPort(port);
            connector.setAcceptQueueSize(WebResourceManagerImpl.getAcceptQueueSize(gatewayProperties));
            return Optional.of(connector);
        }

        @Override
        String getType() {
            return "https";
        }

        /**
         * Swaps the key store on the running factory without replacing the connector. It returns
         * false when there is no factory, no key store, or the reload throws; the caller then
         * rebuilds the whole wrapper.
         */
        private boolean reload() {
            if (sslContextFactory == null) {
                return false;
            }

            SslManager.State state = sslManager.getState();
            KeyStore keyStore = state.getKeyStore().orElse(null);

            if (keyStore == null) {
                return false;
            }

            try {
                sslContextFactory.reload(
                    new SslContextFactoryReloader(keyStore)
                );
                return true;
            } catch (Exception e) {
                logger.warn(
                    "Problem reloading HTTPS connector's SSL Context Factory",
                    e
                );
                return false;
            }
        }
    }


    /**
     * Shuts down the Gateway Network connector, if there is one, and starts a new one
     * with the current web server config.
     */
    public void restartMetroConnector() {
        // Only an existing connector is replaced. If there is none, this method does nothing, so
        // it never creates the first one.
        synchronized (connectorUpdateLock) {
            if (metroConnectorWrapper != null) {
                metroConnectorWrapper.shutdown();
                WebServerConfig config = webServerManager.getConfig();
                metroConnectorWrapper = new MetroServerConnectorWrapper(config);
                metroConnectorWrapper.startup();
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug(server.dump());
        }
    }

    /**
     * Event-bus subscriber that setupConnectors registers on both the web server and the SSL
     * manager buses. Both handlers take connectorUpdateLock, so the connector fields change one
     * event at a time.
     */
    private class WebServerChangeListener {

        @Subscribe
        private void onWebServerConfigChange(WebServerManager.ChangeEvent changeEvent) {
            // First shuts down and nulls each wrapper whose config is stale, then creates every
            // missing wrapper from the current config. setupConnectors calls this directly with a
            // null event to create the initial connectors; the event argument is never read.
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

                // The Gateway Network connector is not set up while commissioning is still pending
                if (metroConnectorWrapper == null && !needsCommissioning.get()) {
                    metroConnectorWrapper = new MetroServerConnectorWrapper(config);
                    metroConnectorWrapper.startup();
                }
            }

            // When debug logging is on, dumps the full Jetty component tree after each change,
            // outside the lock.
            if (logger.isDebugEnabled()) {
                logger.debug(server.dump());
            }

        }

        /**
         * Handles certificate, password or key changes. It tries an in-place reload of the HTTPS
         * factory and rebuilds the wrapper when the reload fails or no wrapper exists. The plain
         * HTTP and Gateway Network connectors are left alone.
         */
        @Subscribe
        private void onSslManagerChange(SslManager.ChangeEvent changeEvent) {
            // CERTIFICATE, PASSWORD, OR KEY CHANGE

            synchronized (connectorUpdateLock) {
                WebServerConfig config = webServerManager.getConfig();

                if (httpsConnectorWrapper != null && !httpsConnectorWrapper.reload()) {
                    httpsConnectorWrapper.shutdown();
                    httpsConnectorWrapper = null;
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
     * When its property is unset, each of the three SSL getters falls back to a value that always
     * exists, so their Optionals are never empty and the orElseThrow calls in
     * SslContextFactoryReloader do not throw.
     */
    @Nonnull
    private static Optional<String> getSslKeyStoreAlias() {
        String alias = System.getProperty("ignition.ssl.keystore.alias", "ignition");
        return Optional.of(alias);
    }

    @Nonnull
    public static Optional<String> getSslKeyStorePassword() {
        String password = System.getProperty("ignition.ssl.keystore.password", "ignition");
        return Optional.of(password);
    }

    @Nonnull
    private static Optional<String> getSslPrivateKeyPassword() {
        // The private key password falls back to the key store password when
        // ignition.ssl.privatekey.password is unset.
        String password = System.getProperty("ignition.ssl.privatekey.password");
        return Optional.ofNullable(
            password
        ).or(
            IgnitionServer::getSslKeyStorePassword
        );
    }

    /**
     * Probes upward from port, skipping ports listed in usedPorts and ports where a ServerSocket
     * cannot be bound; each probe socket is closed at once. Past 65535 it gives up and returns the
     * starting port. Example: starting at 8088 with 8088 busy and usedPorts [8089], it returns
     * 8090 if that port binds. A start outside 1 to 65535 throws IllegalArgumentException.
     */
    private int getNextAvailablePort(int port, List<Integer> usedPorts) {

        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("Invalid start port: " + port);
        }

        int thePort = port;
        do {

            if (thePort > 65535) {
                break;
            }

            boolean valid = true;
            if (usedPorts != null && usedPorts.contains(thePort)) {
                valid = false;
            } else {
                try (ServerSocket sock = new ServerSocket(thePort)) {
                    sock.setReuseAddress(true);
                } catch (IOException e) {
                    valid = false;
                }
            }

            if (valid) {
                return thePort;
            }

            thePort++;
        } while (true);

        // didnt find one. Return the given
        // port and we'll just fail. We could
        // return something else but then the
        // user would be forced to retry more
        // than one time.
        return port;
    }

    @Nonnull
    public SslManager getSslManager() {
        return sslManager;
    }

    @Nonnull
    public WebServerManager getWebServerManager() {
        return webServerManager;
    }

    private boolean isHttpsConnectorStarted() {
        // False unless a wrapper exists, it produced a connector, and that connector is started.
        return Optional
            .ofNullable(httpsConnectorWrapper)
            .map(wrapper -> wrapper.connector)
            .map(AbstractLifeCycle::isStarted)
            .orElse(false);
    }

    public boolean isForceSecureRedirect() {
        // Secure redirects are forced only while an HTTPS connector is running, so requests are
        // not sent to HTTPS when none is up.
        return isHttpsConnectorStarted() && webServerManager.getConfig().isForceSecureRedirect();
    }

    /**
     * Base class for web app contexts under serverDir/webapps/<name>. The constructor calls the
     * overridable getWebAppName and init, so subclasses must not depend on their own field
     * initialisers there.
     */
    private abstract class IgnitionWebAppContext extends WebAppContext {

        private IgnitionWebAppContext(String serverDir, String webdefaultXml, boolean needsConfiguring) {

            String webAppName = getWebAppName();
            String resourceBase = serverDir + File.separator + "webapps/" + webAppName;
            String webXml = resourceBase + "/WEB-INF/web.xml";

            init(resourceBase, webdefaultXml, webXml);

            // preConfigure runs only when configuring is requested; its failures are logged and
            // construction still completes.
            if (needsConfiguring) {
                try {
                    preConfigure();
                } catch (Exception e) {
                    logger.error("unable to configure the web app context.", e);
                }
            }
        }


        abstract String getWebAppName();

        /**
         * Must be called before the overrides are done
         */
        @SuppressWarnings("Duplicates")
        void init(String resourceBase, String webdefaultXml, String webXml) {
            setDefaultsDescriptor(webdefaultXml);
            setDescriptor(webXml);
            setResourceBase(resourceBase);
            setParentLoaderPriority(true);
            setServer(server);
            // Error pages omit stack traces. A SameSite setting is applied to the session cookie
            // only when getSameSite returns a value.
            getErrorHandler().setShowStacks(false);
            IgnitionServer.this.getSameSite().ifPresent(ss -> {
                SessionHandler sessionHandler = getSessionHandler();
                sessionHandler.setSameSite(ss);
            });
        }
    }

    private class MainWebAppContext extends IgnitionWebAppContext {

        private MainWebAppContext(String serverDir, String webdefaultXml, boolean needsConfiguring) {
            super(serverDir, webdefaultXml, needsConfiguring);
        }

        @Override
        String getWebAppName() {
            return "main";
        }

        @Override
        void init(String resourceBase, String webdefaultXml, String webXml) {

            // Passes web.xml and its _clean sibling to FileUtil.ensureFileExists before super.init
            // registers the descriptor path.
            String webXmlClean = webXml + "_clean";
            FileUtil.ensureFileExists(webXml, webXmlClean);

            super.init(resourceBase, webdefaultXml, webXml);

            // Raise the limit on the number of form keys per request
            setMaxFormKeys(10000);
        }
    }


    /**
     * Builds the request chain in this order: optional security headers, secure redirect, the
     * /main/... redirect, the root-to-/Start redirect, the bare /main redirect, the legacy
     * websocket rewrites wrapping the main context, and finally the main context itself. A
     * HandlerList stops at the first handler that marks the request handled, so earlier redirects
     * take precedence.
     */
    private Handler createHandler() {

        // Redirects /main/... requests, except the websocket servlets, to the same path without /main,
        // keeping the query parameters.
        RewriteHandler rootRedirectHandler = new RewriteHandler();
        // Rewrites the request URI but not the path info, and keeps the original path in the
        // requestedPath attribute; the other rewrite handlers below use the same settings.
        rootRedirectHandler.setRewriteRequestURI(true);
        rootRedirectHandler.setRewritePathInfo(false);
        rootRedirectHandler.setOriginalPathAttribute("requestedPath");

        RedirectRegexRule redirectFromMain = new RedirectRegexRule() {
            @Override
            protected String apply(String target, HttpServletRequest request, HttpServletResponse response, Matcher matcher) throws IOException {
                // Strips the first /main, escapes spaces, and rebuilds the query from the
                // parameter map, keeping only the first value of each key. Example: /main/web/home
                // with parameter b = "x y" becomes /web/home?b=x+y. It is sent with status 307, so
                // clients repeat the same method.
                target = target.replaceFirst("/main", "");
                target = target.replace(" ", "%20");
                Map<String, String[]> params = request.getParameterMap();
                if (!params.isEmpty()) {
                    boolean isFirstParam = true;

                    for (String key : params.keySet()) {
                        String encodedKey = URLEncoder.encode(key, StandardCharsets.UTF_8);
                        String encodedValue = URLEncoder.encode(request.getParameter(key), StandardCharsets.UTF_8);
                        if (isFirstParam) {
                            target += String.format("?%s=%s", encodedKey, encodedValue);
                            isFirstParam = false;
                        } else {
                            target += String.format("&%s=%s", encodedKey, encodedValue);
                        }
                    }
                }
                target = response.encodeRedirectURL(target);
                response.setHeader("Location", RedirectUtil.toRedirectURL(request, target));

                response.setStatus(HttpServletResponse.SC_TEMPORARY_REDIRECT);
                // Flushing and closing here commits the redirect, so nothing later in the chain
                // can write a body.
                response.getOutputStream().flush();
                response.getOutputStream().close();
                return target;
            }
        };

        // The negative lookahead leaves any /main/ path containing ws-control-servlet or
        // ws-datachannel-servlet alone, so those paths reach legacyHandler to be rewritten instead
        // of redirected.
        redirectFromMain.setRegex("^/main/(?!.*ws-control-servlet|.*ws-datachannel-servlet)(.*)");
        rootRedirectHandler.addRule(redirectFromMain);

        IgnitionSecureRedirectHandler securedRedirectHandler = new IgnitionSecureRedirectHandler(this);

        // Redirects the root path to /Start
        RewriteHandler maybeCustomPageHandler = new RewriteHandler();
        maybeCustomPageHandler.setRewriteRequestURI(true);
        maybeCustomPageHandler.setRewritePathInfo(false);
        maybeCustomPageHandler.setOriginalPathAttribute("requestedPath");

        RedirectRegexRule maybeCustomPageRule = new RedirectRegexRule();
        maybeCustomPageRule.setRegex("^[/]?|$");
        maybeCustomPageRule.setReplacement("/Start");
        maybeCustomPageHandler.addRule(maybeCustomPageRule);

        // Redirects a bare /main to /web/
        RewriteHandler mainRedirectHandler = new RewriteHandler();
        mainRedirectHandler.setRewriteRequestURI(true);
        mainRedirectHandler.setRewritePathInfo(false);
        mainRedirectHandler.setOriginalPathAttribute("requestedPath");

        RedirectRegexRule redirectToWeb = new RedirectRegexRule();
        // Matches only the exact path /main, which the /main/ rule above does not cover.
        redirectToWeb.setRegex("^(?:/main)$");
        redirectToWeb.setReplacement("/web/");
        mainRedirectHandler.addRule(redirectToWeb);

        // Rewrites the legacy /main websocket servlet paths
        RewriteHandler legacyHandler = new RewriteHandler();
        // Wraps the main context, so the rewritten websocket paths are served by it directly.
        legacyHandler.setHandler(mainContext);

        RewriteRegexRule wsControl = new RewriteRegexRule();
        wsControl.setRegex("/main/system/ws-control-servlet");
        wsControl.setReplacement("/system/ws-control-servlet");
        legacyHandler.addRule(wsControl);

        RewriteRegexRule wsData = new RewriteRegexRule();
        wsData.setRegex("/main/system/ws-datachannel-servlet");
        wsData.setReplacement("/system/ws-datachannel-servlet");
        legacyHandler.addRule(wsData);

        Optional<Handler> securityHeadersHandler = SecurityHeader.createHandler();

        HandlerList handlers = new HandlerList();

        // When the Optional is empty, the chain starts with the secure redirect handler.
        securityHeadersHandler.ifPresent(handlers::addHandler);

        handlers.addHandler(securedRedirectHandler);
        handlers.addHandler(rootRedirectHandler);
        handlers.addHandler(maybeCustomPageHandler);
        handlers.addHandler(mainRedirectHandler);
        handlers.addHandler(legacyHandler);
        handlers.addHandler(mainContext);
        return handlers;
    }


    /**
     * Starts both managers and subscribes the change listener before any connector exists. On a
     * commissioning first run it probes for free HTTP, HTTPS and Gateway Network ports, each
     * skipping the ports already picked, and hands them to setPrimaryPorts. Otherwise it calls the
     * config handler directly to build the connectors.
     */
    private void setupConnectors() {
        webServerManager.startup();
        webServerManager.getEventBus().register(webServerChangeListener);
        sslManager.startup();
        sslManager.getEventBus().register(webServerChangeListener);
        if (needsCommissioning.get() && CommissioningContext.get().isFirstRun()) {
            WebServerConfig config = webServerManager.getConfig();
            int httpPort = getNextAvailablePort(config.getHttpPort(), null);
            int httpsPort = getNextAvailablePort(config.getHttpsPort(), List.of(httpPort));
            int gatewayNetworkPort = getNextAvailablePort(config.getGatewayNetworkPort(), List.of(httpPort, httpsPort));
            webServerManager.setPrimaryPorts(httpPort, httpsPort, gatewayNetworkPort);
        } else {
            webServerChangeListener.onWebServerConfigChange(null);
        }
    }

    //
    //• LIFECYCLE
    //

    public void start() throws Exception {

        // join blocks the calling thread until the server stops.
        server.start();
        server.join();
    }

    public void stop() throws Exception {
        // Stops the main web app before the rest of the server.
        mainContext.stop();
        server.stop();
    }

    public boolean isStarted() {
        return server.isStarted();
    }

    //
    //• ACCESSORS
    //

    public ContextHandler.Context getServletContext() {
        return mainContext.getServletContext();
    }

    /**
     * Adds any X.509 certificate files found in the supplemental certificates
     * directory to the default trust store.
     */
    private void importSupplementalCertificates() {
        File certificateDirectory =
            new File(dataDir + File.separator + "certificates" + File.separator + "supplemental");
        // The supplemental directory is created when missing, so an empty directory simply means
        // there is nothing to import.
        if (!certificateDirectory.exists()) {
            certificateDirectory.mkdirs();
        }

        Map<String, X509Certificate> certificates = SecurityUtils.parseX509Certificates(certificateDirectory);
        if (certificates.isEmpty()) {
            // no cert files in the supplemental certificates dir, so no need to update trust store
            return;
        }
        logger.debug("supplemental certificates found. Adding them to trust store.");

        File trustStore = SecurityUtils.getDefaultTrustStore();

        if (trustStore.exists()) {
            // The store password comes from javax.net.ssl.trustStorePassword, with the standard
            // JDK default used when it is unset.
            String password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit");
            File trustStoreBackup = SecurityUtils.getDefaultTrustStoreBackup();
            // A backup is made only once; an existing backup is never overwritten, so it keeps the
            // first store that was seen.
            if (!trustStoreBackup.exists()) {
                // lets back up the default cacert file if it exists
                try {
                    logger.debug("creating backup of default trust store");
                    FileUtil.copyFile(trustStore, trustStoreBackup);
                } catch (IOException e) {
                    logger.warn("unable to create a backup of the default trust store file", e);
                }
            }

            // file locks make sure cacert isn't currently being saved
            KeyStore keyStore;
            try {
                keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            } catch (KeyStoreException e) {
                logger.warn("Error creating trust store instance", e);
                return;
            }

            logger.debug("grabbing shared lock on trust store");
            // Reads under a shared lock over the whole file, so an exclusive writer cannot be
            // partway through a save; any failure returns before anything is written.
            try (
                FileChannel channel = FileChannel.open(trustStore.toPath(), StandardOpenOption.READ);
                InputStream inputStream = Channels.newInputStream(channel);
                FileLock ignored = channel.lock(0, Long.MAX_VALUE, true)
            ) {
                logger.debug("loading trust store with defaults");
                keyStore.load(inputStream, password.toCharArray());
            } catch (Exception e) {
                logger.warn("Error reading default trust store", e);
                return;
            }

            // The map key is used as the alias. Null certificates are skipped, and a failure on
            // one entry is logged without stopping the others.
            certificates.entrySet().stream()
                .filter(entry -> entry.getValue() != null)
                .forEach(entry -> {
                    try {
                        keyStore.setCertificateEntry(entry.getKey(), entry.getValue());
                        logger.info("Certificate Added to trust store: " + entry.getValue().getSubjectDN().getName());
                    } catch (KeyStoreException e) {
                        logger.warn(String.format("Unable to add certificate %s to trust store",
                            entry.getKey()), e);
                    }
                });

            logger.debug("grabbing exclusive lock on trust store for saving");
            // The file is truncated under the lock, so no stale bytes of the old store remain.
            try (
                FileChannel channel = FileChannel.open(
                    trustStore.toPath(),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.DSYNC
                );
                OutputStream out = Channels.newOutputStream(channel);
                FileLock ignored = channel.lock()
            ) {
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
     * Opens the cert-chain store at data/certificates/cert-chain-store, or creates and saves an
     * empty one. It also initialises keyPairGenerator for saveChain. A false return makes
     * createConnectionFactory throw.
     */
    private boolean createChainKeystore() {
        FileInputStream fis = null;
        certChainStoreFile = new File(dataDir + File.separator +
            "certificates" + File.separator + "cert-chain-store");

        try {
            keyPairGenerator = KeyPairGenerator.getInstance("RSA");
            certChainStore = KeyStore.getInstance(KeyStore.getDefaultType());

            if (certChainStoreFile.exists()) {
                // Already exists, just load up
                fis = new FileInputStream(certChainStoreFile);
                certChainStore.load(fis, metroKeystorePW.toCharArray());
                return true;
            }

            // Does not exist yet, create store:
            certChainStore.load(null, metroKeystorePW.toCharArray());
            FileOutputStream fos = null;
            try {
                // Save the new, empty store to disk:
                fos = new FileOutputStream(certChainStoreFile);
                certChainStore.store(fos, metroKeystorePW.toCharArray());
                fos.flush();
            } catch (Exception e) {
                logger.error(String.format("Could not generate %s", certChainStoreFile.getAbsolutePath()), e);
                e.printStackTrace();
                return false;
            } finally {
                IOUtils.closeQuietly(fos);
            }
        } catch (Exception e) {
            logger.error(String.format("Could not set up %s", certChainStoreFile.getAbsolutePath()), e);
            return false;
        } finally {
            IOUtils.closeQuietly(fis);
        }
        return true;
    }

    private File maybeAddQuarantine(File quarantineDir, X509Certificate certificate) {
        // Quarantined certificates get the same file naming as any other certificate file.
        return maybeAddFile(quarantineDir, certificate);
    }


    /**
     * Names the file after the first RDN of the subject, with everything up to '=' removed and
     * URL-encoded, plus the uppercase hex SHA-1 of the encoded certificate. Example: subject
     * CN=gw1:8060, OU=GatewayNetwork gives "gw1%3A8060 [<40 hex digits>].der". An existing file is
     * left untouched, so repeated rejections of the same certificate write it only once.
     */
    private File maybeAddFile(File theDir, X509Certificate certificate) {

        String[] ss = certificate.getSubjectX500Principal().getName().split(",");
        String nameCN = (ss.length > 0) ? ss[0] : certificate.getSubjectX500Principal().getName();
        String name;
        if (nameCN.contains("CN=")) {
            name = nameCN.substring(nameCN.indexOf('=') + 1);
        } else {
            name = nameCN;
        }

        String filename = "";
        try {
            String thumbprint = bytesToHex(sha1(certificate.getEncoded()));
            filename = String.format("%s [%s].der", URLEncoder.encode(name, StandardCharsets.UTF_8), thumbprint);
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            logger.error("Error encoding certificate entry.", e);
        }
        File f = new File(theDir.getAbsolutePath() + File.separator + filename);
        if (!f.exists()) {
            try (FileOutputStream fos = new FileOutputStream(f)) {
                fos.write(certificate.getEncoded());
                fos.flush();
            } catch (IOException | CertificateEncodingException e) {
                logger.error("Error adding quarantine certificate entry.", e);
            }
        }
        return f;
    }

    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two uppercase hex digits, high nibble first; masking with 0xFF removes
     * sign extension. Example: byte 0xAB is 171, so 171 >>> 4 = 10 gives A and 171 & 0x0F = 11
     * gives B.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Rebuilds both certificate caches in place and records the directory listings that are later
     * used for change detection. Files that fail to parse are logged and skipped, and a null
     * listing leaves the list empty.
     */
    private void loadLocalCerts(File certDir, File quarantineDir) {

        if (localCertificates == null) {
            localCertificates = new ArrayList<>();
        } else {
            localCertificates.clear();
        }
        // Subdirectories are excluded, which keeps the quarantine directory out of the trusted
        // list.
        localCertFiles = certDir.listFiles(new FileOnlyFilter());
        if (localCertFiles != null) {
            for (File certFile : localCertFiles) {
                FileInputStream fis = null;
                try {
                    fis = FileUtils.openInputStream(certFile);
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    X509Certificate cert = (X509Certificate) cf.generateCertificate(fis);
                    localCertificates.add(cert);
                } catch (Exception e) {
                    logger.error(String.format("Could not process certificate file %s",
                            certFile.getAbsolutePath()), e);
                } finally {
                    IOUtils.closeQuietly(fis);
                }
            }
        }

        if (quarantineCertificates == null) {
            quarantineCertificates = new ArrayList<>();
        } else {
            quarantineCertificates.clear();
        }
        localQuarantineFiles = quarantineDir.listFiles(new FileOnlyFilter());
        if (localQuarantineFiles != null) {
            for (File certFile : localQuarantineFiles) {
                FileInputStream fis = null;
                try {
                    fis = FileUtils.openInputStream(certFile);
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    X509Certificate cert = (X509Certificate) cf.generateCertificate(fis);
                    quarantineCertificates.add(cert);
                } catch (Exception e) {
                    logger.error(String.format("Could not process quarantine certificate file %s",
                            certFile.getAbsolutePath()), e);
                } finally {
                    IOUtils.closeQuietly(fis);
                }
            }
        }
    }

    /**
     * Chooses the hostname for the certificate subject: the local host name, or the address string
     * when the name is empty. If the local host cannot be resolved, it scans interfaces that are
     * up and not loopback and takes the last usable address. The subject then reads hostname:port,
     * for example gw1:8060.
     */
    private boolean generateMetroKeystore(int metroSslPort, String metroKeystorePath, String metroKeystorePW,
                                          String metroKeystoreAlias) {

        String hostname;
        try {
            InetAddress address = InetAddress.getLocalHost();
            hostname = address.getHostName();
            if (hostname == null || hostname.length() == 0) {
                hostname = address.toString();
            }
        } catch (UnknownHostException e) {
            logger.info("Hostname not found for metro keystore. Attempting to find one..");
            try {
                InetAddress address = NetworkInterface.networkInterfaces()
                    .filter(upAndNotLoopback)
                    .flatMap(NetworkInterface::inetAddresses)
                    .filter(add -> !add.isAnyLocalAddress() && !add.isLoopbackAddress() && !add.isMulticastAddress())
                    .reduce((first, second) -> second) // use the last matching address
                    .orElseThrow(Exception::new);
                hostname = address.getHostName();
            } catch (Exception any) {
                logger.error("Could not determine local hostname! A metro self-signed certificate cannot be " +
                    "automatically generated", any);
                return false;
            }
            logger.info(String.format("Hostname '%s' found for metro keystore", hostname));
        }

        return generateKeyStore(
                hostname + ":" + metroSslPort,
                metroKeystorePath,
                metroKeystorePW,
                metroKeystoreAlias,
                "GatewayNetwork",
                "Example Org",
                "Example City",
                "CA",
                "US",
                "/metro");
    }

    /**
     * Wraps the checked SocketException so the predicate fits into a stream; the wrapping
     * exception is caught by the catch around the interface scan.
     */
    private final Predicate<NetworkInterface> upAndNotLoopback = networkInterface -> {
        try {
            return networkInterface.isUp() && !networkInterface.isLoopback();
        } catch (SocketException e2) {
            throw new RuntimeException(e2);
        }
    };

    /**
     * Generates a 2048-bit RSA pair and a self-signed certificate, then writes a new keystore. The
     * keystore holds the private key under keyStoreAlias with that single certificate as its
     * chain, and keystorePW protects both the store and the key. Each failure is logged and
     * returns false.
     */
    private boolean generateKeyStore(String system, String keystorePath, String keystorePW, String keyStoreAlias,
                                     String organizationalUnit, String organization, String location, String state,
                                     String country, String altNamePath) {
        File keystoreFile = new File(keystorePath);

        KeyPair keyPair;
        KeyUsage keyUsage;
        ExtendedKeyUsage extendedKeyUsage;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048, new SecureRandom());
            keyPair = generator.generateKeyPair();
            // Key usage for the self-signed certificate
            keyUsage = new KeyUsage(
                KeyUsage.digitalSignature
                    | KeyUsage.nonRepudiation
                    | KeyUsage.keyEncipherment
                    | KeyUsage.dataEncipherment
                    | KeyUsage.keyCertSign
            );

            // Normal web server extended key usage
            Vector<KeyPurposeId> usages = new Vector<>();
            usages.add(KeyPurposeId.id_kp_clientAuth);
            usages.add(KeyPurposeId.id_kp_serverAuth);
            extendedKeyUsage = new ExtendedKeyUsage(usages);
        } catch (Exception e) {
            logger.error("Could not generate a local keypair! A self-signed certificate cannot be automatically " +
                    "generated", e);
            return false;
        }

        X509Certificate certificate;
        try {
            certificate = buildSelfSignedCertificate(
                system,
                keyPair,
                keyUsage,
                extendedKeyUsage,
                organizationalUnit,
                organization,
                location,
                state,
                country,
                altNamePath
            );
        } catch (Exception e) {
            logger.error(String.format("Error creating certificate for %s...", system), e);
            return false;
        }

        try (FileOutputStream fos = new FileOutputStream(keystoreFile)) {
            if (certificate != null) {
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(null, keystorePW.toCharArray());

                keyStore.setKeyEntry(
                    keyStoreAlias,
                    keyPair.getPrivate(),
                    keystorePW.toCharArray(),
                    new Certificate[]{certificate}
                );

                keyStore.store(fos, keystorePW.toCharArray());
            }
        } catch (IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException e) {
            logger.error("Could not save the generated keystore to disk.", e);
            return false;
        }

        return true;
    }

    /**
     * Issuer and subject are the same principal, and the certificate is signed with its own
     * private key using SHA256withRSA.
     */
    private X509Certificate buildSelfSignedCertificate(
        String sysName,
        KeyPair keyPair,
        KeyUsage keyUsage,
        ExtendedKeyUsage extendedKeyUsage,
        String organizationalUnit,
        String organization,
        String location,
        String state,
        String country,
        String altNamePath
    ) throws Exception {
        Calendar cal = Calendar.getInstance();
        Date startDate = cal.getTime();
        // The certificate is valid from now for 10 * 365 = 3650 days, added as 24 * 3650 = 87600
        // hours.
        int daysValid = 10 * 365;
        cal.add(Calendar.HOUR, 24 * daysValid);
        Date endDate = cal.getTime();

        long nextRandom = (new Random()).nextLong();
        nextRandom = Math.abs(nextRandom);
        BigInteger serial = BigInteger.valueOf(nextRandom);

        X500Principal prin = new X500Principal(String.format("CN=%s, OU=%s, O=%s, L=%s, ST=%s, C=%s",
            sysName, organizationalUnit, organization, location, state, country));

        X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
        certGen.setSerialNumber(serial);
        certGen.setIssuerDN(prin);
        certGen.setNotBefore(startDate);
        certGen.setNotAfter(endDate);
        certGen.setSubjectDN(prin);
        certGen.setPublicKey(keyPair.getPublic());
        certGen.setSignatureAlgorithm("SHA256withRSA");
        certGen.addExtension(X509Extensions.SubjectKeyIdentifier, false,
                new SubjectKeyIdentifier(keyPair.getPublic().getEncoded()));

        // also set the ip, dns and uri subject alternative names
        GeneralName[] subjectAltNames = null;

        try {
            List<GeneralName> altNames = new ArrayList<>();
            String[] sysNameParts = sysName.split(":");
            String hostName = sysNameParts[0];
            InetAddress address = InetAddress.getByName(hostName);
            if (address instanceof Inet4Address) {
                altNames.add(new GeneralName(GeneralName.iPAddress, new DEROctetString(address.getAddress())));
            }
            GeneralName hostNameFld = new GeneralName(GeneralName.dNSName, hostName);
            altNames.add(hostNameFld);
            String uri = new URI("uri", hostName, altNamePath, null).toString();
            GeneralName uriFld = new GeneralName(GeneralName.uniformResourceIdentifier, uri);
            altNames.add(uriFld);
            subjectAltNames = altNames.toArray(new GeneralName[0]);
        } catch (Exception e) {
            logger.info("Could not generate subject alt names, the self generated certificate will not have any " +
                    "metadata. More details in debug log");
            logger.debug(e);
        }

        if ((subjectAltNames != null) && (subjectAltNames.length > 0)) {
            GeneralNames names = new GeneralNames(subjectAltNames);
            certGen.addExtension(X509Extensions.SubjectAlternativeName, false, names);
        }

        if (keyUsage != null) {
            // The key usage extension is marked critical; the other extensions are not.
            certGen.addExtension(X509Extensions.KeyUsage, true, keyUsage);
        }

        if (extendedKeyUsage != null) {
            certGen.addExtension(X509Extensions.ExtendedKeyUsage, false, extendedKeyUsage);
        }

        certGen.addExtension(X509Extensions.AuthorityKeyIdentifier, false,
                new AuthorityKeyIdentifierStructure(keyPair.getPublic()));

        SecureRandom rand = new SecureRandom();
        return certGen.generate(keyPair.getPrivate(), rand);
    }

    /**
     * Parses the comma-separated ciphers property, trimming entries and dropping blank ones.
     * Example: " A, ,B " gives [A, B]; an unset property gives an empty list.
     */
    @Nonnull
    public static List<String> getIncludedCipherSuites() {
        String cipherProp = System.getProperty("ciphers");
        List<String> cipherList = new ArrayList<>();
        if (cipherProp != null) {
            String[] includeCiphers = cipherProp.split(",");
            for (int i = 0; i < includeCiphers.length; i++) {
                if (StringUtil.isNotBlank(includeCiphers[i])) {
                    cipherList.add(includeCiphers[i].trim());
                }
            }
        }
        return cipherList;
    }

    /**
     * Applies the same parsing to the excludedCiphers property and returns a mutable list.
     */
    @Nonnull
    public static List<String> getUserExcludedCiphers() {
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
     * Returns a fresh mutable list on each call because callers remove entries from it.
     */
    @Nonnull
    private static List<String> getIncludedProtocols() {
        List<String> includedProtocols = new ArrayList<>(2);
        includedProtocols.add("TLSv1.2");
        includedProtocols.add("TLSv1.3");
        return includedProtocols;
    }

    /**
     * Returns a new empty mutable list; computeEffectiveCipherSuites copies it before changing
     * anything.
     */
    @Nonnull
    private static List<String> getDefaultExcludedCiphers() {
        return new ArrayList<>();
    }

    @Nonnull
    private static String[] arrayFromList(@Nonnull List<String> list) {
        return list.toArray(new String[list.size()]);
    }

    /**
     * SHA-1 digest used only for the thumbprint part of certificate file names.
     */
    private byte[] sha1(byte[] input) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
        return messageDigest.digest(input);
    }

    /**
     * Trust manager for inbound Gateway Network handshakes. A client is accepted only when the
     * inherited path building succeeds against the approved certificate files; server checks
     * always fail here.
     */
    private class GatewayNetworkServerTrustManager extends GatewayNetworkTrustManager {

        final File keystoreFile;
        final File certDir;
        final File quarantineDir;

        GatewayNetworkServerTrustManager(File keystoreFile, File certDir, File quarantineDir) {
            this.keystoreFile = keystoreFile;
            this.certDir = certDir;
            this.quarantineDir = quarantineDir;
        }

        /**
         * Overrides checkClientTrusted to do some special processing. Normally this
         * method checks whether a client (or server) is "trusted" -- i.e., is
         * the certificate valid and not expired?
         *
         * To implement the "approve" feature for the Gateway Network certificates,
         * this method has been expanded to do a local search and match on valid certs
         * that are part of the Gateway Network.
         *
         * Probably inefficient and not a perfect match, but does allow custom certs
         * that are not issued by a CA (like self-signed certs) to be added in to the
         * trust chain and treated as valid, as long as it can be explicitly approved
         * by an authenticated user in the gateway.
         *
         * @param chain x509 certificate chain
         * @param authType authorization type
         * @throws CertificateException Unknown certificate or non-matching certificate
         * @see GatewayNetworkTrustManager
         */
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // An empty chain is rejected before any disk access.
            if (chain == null || chain.length < 1) {
                throw new CertificateException("The remote system did not send a certificate! Check the remote system" +
                        " keystore and verify the keystore alias and password.");
            }

            // Both listings are reread on every handshake, and the caches are reloaded only when
            // either differs from the last snapshot, so approving or deleting a file takes effect
            // on the next connection.
            File[] currentCertFiles = certDir.listFiles(new FileOnlyFilter());
            File[] currentQuarantineFiles = quarantineDir.listFiles(new FileOnlyFilter());
            boolean fileChange = false;
            if (!Arrays.equals(localCertFiles, currentCertFiles)) {
                fileChange = true;
            }
            if (!Arrays.equals(localQuarantineFiles, currentQuarantineFiles)) {
                fileChange = true;
            }

            if (localCertificates == null || fileChange) {
                loadLocalCerts(certDir, quarantineDir);
            }

            Set<X509Certificate> issuerCertificates = getIssuerCertificates();

            // copy the local certificates into the trusted cert set
            Set<X509Certificate> trustedCertificates = Optional.ofNullable(localCertificates)
                    .map(HashSet::new)
                    .orElseGet(HashSet::new);

            // At this point we are going to automatically verify that the certificate chain is valid
            // Passing it through our logic, but do not blindly trust it
            List<X509Certificate> certificateChain = Arrays.asList(chain);
            try {
                buildTrustedCertPath(
                    certificateChain,
                    trustedCertificates,
                    issuerCertificates
                );
            } catch (Exception e) {
                // On failure the leaf certificate is written to quarantine and the full chain is
                // saved under the same file name, so a later approval can be matched to its chain;
                // the handshake still fails.
                File savedCertFile = maybeAddQuarantine(quarantineDir, chain[0]);


                saveChain(savedCertFile, chain);
                LoggerEx log = this.getLogger();
                log.debugf("No matching local certificate could be found for sent certificate. You must " +
                    "approve this certificate in the Gateway. Certificate details:'%s'\n", chain[0].getSubjectDN().getName());
                throw new CertificateException("No matching local certificate could be found for the sent " +
                    "certificate! You must approve this certificate in the Gateway.");
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // This trust manager is installed only on the Gateway Network server connector, so it
            // never vouches for a remote server.
            throw new CertificateException("GatewayNetworkServerTrustManager only checks if clients are trusted");
        }

        @Override
        protected Optional<KeyStore> getCertChainStore() {
            // Exposes the chain store to the inherited logic; the result is empty until
            // createChainKeystore has run.
            return Optional.ofNullable(certChainStore);
        }
    }

    /**
     * Adds a chain once per quarantine file name; an existing key under that alias leaves the
     * store unchanged. A new entry pairs the chain with a freshly generated private key, because
     * key entries need one. The whole store is then rewritten to disk inside certChainStoreLock.
     */
    private void saveChain(File savedCertFile, X509Certificate[] chain) {
        if (certChainStore != null) {
            FileOutputStream outputStream = null;
            try {
                // chainStore contains all saved keys. Retrieve the private key corresponding to the saved cert file
                Key existingKey = certChainStore.getKey(savedCertFile.getName(), metroKeystorePW.toCharArray());

                if (existingKey == null) {
                    synchronized(certChainStoreLock) {
                        KeyPair keyPair = keyPairGenerator.generateKeyPair();
                        PrivateKey privateKey = keyPair.getPrivate();

                        certChainStore.setKeyEntry(savedCertFile.getName(), privateKey,
                                metroKeystorePW.toCharArray(), chain);

                        // Now save to the file
                        outputStream = new FileOutputStream(certChainStoreFile);
                        certChainStore.store(outputStream, metroKeystorePW.toCharArray());
                        outputStream.flush();
                    }
                }
            } catch (IOException | CertificateException | UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException e) {
                logger.error(String.format("Could not save certificate in %s", certChainStoreFile.getAbsolutePath()), e);
            } finally {
                IOUtils.closeQuietly(outputStream);
            }
        }
    }

    /**
     * Accepts anything that is not a directory, so both certificate listings skip subfolders.
     */
    private static class FileOnlyFilter implements FileFilter {
        @Override
        public boolean accept(File theFile) {
            return !theFile.isDirectory();
        }
    }
}
