package com.garvozo.ignition.launcher.common.utils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.error.HttpResponseException;
import com.garvozo.ignition.launcher.common.error.InvalidResponseException;
import com.garvozo.ignition.launcher.common.launch.Launcher;
import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.model.JpmsModule;
import com.garvozo.ignition.launcher.common.ui.ErrorModal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.output.NullOutputStream;
import org.xml.sax.SAXException;

public final class GatewayCommUtil {
    public static final LaunchLogger logger = LaunchLogger.newBuilder().build(GatewayCommUtil.class);

    public static final int LAUNCHER_API_VERSION = 5;
    public static final int INITIAL_JSON_API_VERSION = 5;
    public static final String CONTEXT_STATUS_FIELD = "ContextStatus";
    public static final String PLATFORM_NAME_FIELD = "PlatformName";
    public static final String USE_SSL = "RequireSsl";
    public static final String VERSION_FIELD = "Version";
    public static final String PLATFORM_EDITION_FIELD = "PlatformEdition";
    public static final String PLUGINS_FIELD = "Plugins";
    public static final String ALLOW_DESIGNER_SSO_FIELD = "AllowDesignerSSO";
    public static final String REDUNDANCY_STATUS_FIELD = "RedundancyStatus";
    public static final String REDUNDANT_NODE_ACTIVE_FIELD = "RedundantNodeActiveStatus";
    public static final String REDUNDANT_BACKUP_ADDRS = "RedundantBackupAddresses";
    public static final String OS_FIELD = "OS";
    public static final String RUNTIME_VERSION = "RuntimeVersion";
    public static final String API_VERSION_FIELD = "launcherApiVersion";
    public static final String USE_CONDENSED_DIALOG_FONT = "UseCondensedDialogFont";
    public static final String EQ = "=";
    public static final String SEPARATOR = ";";

    public static final int STATUS_OK = 200;
    public static final int STATUS_MOVED_PERMANENTLY = 301;
    public static final int STATUS_MOVED_TEMPORARILY = 302;
    public static final int STATUS_TEMP_OVERLOAD = 503;

    public static final int MAX_REDIRECTS = 10;

    private static final AtomicReference<SSLContext> SSL_CONTEXT = new AtomicReference<>();
    private static final ThreadLocal<X509Certificate[]> UNTRUSTED_CERT_CHAIN = new ThreadLocal<>();
    private static final ListChangeListener<X509Certificate> CERT_CHANGE_LISTENER =
        c -> SSL_CONTEXT.set(null);

    private static final Map<String, GatewayInfoBean.GwInfoHandler> gwInfoDirectHandlers =
        Map.ofEntries(
            Map.entry(
                CONTEXT_STATUS_FIELD,
                GatewayInfoBean::setContextStatus),
            Map.entry(
                PLATFORM_NAME_FIELD,
                GatewayInfoBean::setPlatformName),
            Map.entry(
                VERSION_FIELD,
                GatewayInfoBean::setPlatformVersion),
            Map.entry(
                REDUNDANCY_STATUS_FIELD,
                GatewayInfoBean::setRedundantStatus),
            Map.entry(
                RUNTIME_VERSION,
                GatewayInfoBean::setRuntimeVersion),
            Map.entry(
                OS_FIELD,
                GatewayInfoBean::setOperatingSystem),
            Map.entry(
                PLATFORM_EDITION_FIELD,
                GatewayInfoBean::setPlatformEdition),
            Map.entry(
                PLUGINS_FIELD,
                GatewayInfoBean::setLicensePlugins),
            Map.entry(
                USE_SSL,
                (info, val) -> info.setRequiresSsl(Boolean.parseBoolean(val))),
            Map.entry(
                REDUNDANT_NODE_ACTIVE_FIELD,
                (info, val) -> info.setRedundantNodeActiveStatus(
                    GatewayInfoBean.RedundantActiveStatus.valueOf(val.toUpperCase(Locale.ROOT)))),
            Map.entry(
                ALLOW_DESIGNER_SSO_FIELD,
                (info, val) -> info.setAllowSsoDesigner(Boolean.parseBoolean(val))),
            Map.entry(
                API_VERSION_FIELD,
                (info, val) -> info.setLauncherApiVersion(Integer.parseInt(val))),
            Map.entry(
                USE_CONDENSED_DIALOG_FONT,
                (info, val) -> info.setUseCondensedDialogFont(Boolean.parseBoolean(val))),
            Map.entry(
                REDUNDANT_BACKUP_ADDRS,
                (info, val) -> {
                    // Addresses are comma-separated; one unparsable address is logged and skipped
                    // without dropping the others.
                    String[] addrs = val.split(",");
                    for (String addr : addrs) {
                        try {
                            info.addRedundantBackup(addr);
                        } catch (GatewayAddress.GatewayAddressFormatException e) {
                            logger.warnf("unable to parse redundant address '%s'", addr);
                        }
                    }
                }));

    private GatewayCommUtil() {
    }

    /**
     * Opens a GET connection to the given address, following up to {@link #MAX_REDIRECTS} redirects.
     * Communications with the gateway can then be done with the returned connection.
     *
     * @param gatewayAddr The address of the Gateway to connect to.
     * @param timeout     a timeout in seconds for the connection to be established.
     * @param contentType The content-type of the request to be sent to the Gateway
     * @return the connection
     */
    public static HttpURLConnection getGatewayConnection(String gatewayAddr, int timeout, String contentType) throws IOException {
        // Wraps the recursive redirect-following call so an SSLException can be turned into
        // InvalidCertificateChainException when a rejected chain was recorded during this request.
        try {
            return getGatewayConnection(gatewayAddr, timeout, contentType, 0);
        } catch (SSLException e) {
            X509Certificate[] certificateChain = UNTRUSTED_CERT_CHAIN.get();
            logger.errorf("Unable to connect to %s due to SSL error", gatewayAddr, e);

            if (certificateChain != null) {
                throw new SslContextFactory.InvalidCertificateChainException(e, certificateChain);
            } else {
                throw e;
            }

        } finally {
            // Clearing in finally keeps a chain from one request from being attributed to a later,
            // unrelated failure on the same pooled thread.
            UNTRUSTED_CERT_CHAIN.remove();
        }
    }

    /**
     * Used as the update function of an AtomicReference, so it may run more than once under
     * contention; each run that finds no context registers the listener and builds a new context.
     * A failure shows a modal that exits the JavaFX platform when closed, then rethrows as an
     * unchecked exception.
     */
    private static SSLContext getOrCreateSslContext(SSLContext currentValue) {
        if (currentValue != null) {
            return currentValue;
        } else {
            CertificateUtilities.addListener(CERT_CHANGE_LISTENER);

            try {
                // The factory reports a rejected server chain through this callback, storing it in
                // a thread-local. The public getGatewayConnection reads it on the same thread to
                // tell an untrusted certificate apart from other SSL failures.
                return SslContextFactory.createSslContext(UNTRUSTED_CERT_CHAIN::set);
            } catch (Exception e) {
                logger.errorf("Unable to create SSL context", e);

                //noinspection Convert2MethodRef
                Platform.runLater(() -> new ErrorModal(
                    "Unable to create SSL context",
                    "Unable to create the SSL Context due to an unknown error. see the log for more details",
                    () -> Platform.exit(),
                    false
                ));

                throw new RuntimeException(e);
            }
        }
    }

    private static HttpURLConnection getGatewayConnection(
        String gatewayAddr,
        int timeout,
        String contentType,
        int redirectCount
    ) throws IOException {
        // Each redirect recurses with redirectCount + 1, so the initial request plus at most nine
        // redirects are followed; the tenth redirect target is refused before any connection is
        // opened.
        if (redirectCount >= MAX_REDIRECTS) {
            throw new IOException("Too many redirects");
        }

        URL url = new URL(gatewayAddr);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();

        if (con instanceof HttpsURLConnection httpsURLConnection) {
            // The SSL context is built lazily and shared by all connections. CERT_CHANGE_LISTENER
            // clears it whenever the certificate list changes, so the next HTTPS request rebuilds
            // it against the current certificates.
            SSLContext sslContext = SSL_CONTEXT.updateAndGet(GatewayCommUtil::getOrCreateSslContext);
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            httpsURLConnection.setSSLSocketFactory(sslSocketFactory);
        }

        // Timeout is in seconds. With timeout = 10 the connect timeout is 10000 ms and the read
        // timeout 50000 ms.
        con.setConnectTimeout(timeout * 1000);
        // allow overall timeout to be 5 times the individual timeout
        con.setReadTimeout(timeout * 1000 * 5);
        con.setUseCaches(false);
        con.setRequestMethod("GET");
        // connect() is called explicitly only when a content type is set; otherwise
        // getResponseCode() opens the connection implicitly.
        if (contentType != null) {
            con.setRequestProperty("Content-type", contentType);
            con.connect();
        }

        int responseCode = con.getResponseCode();
        logger.tracef("Received response code %s from %s", responseCode, gatewayAddr);

        if (STATUS_OK == responseCode) {
            return con;
        } else if (STATUS_MOVED_PERMANENTLY == responseCode || STATUS_MOVED_TEMPORARILY == responseCode) {
            List<String> locationCandidates = con.getHeaderFields().get("Location");
            // A 301/302 without a Location header falls through to HttpResponseException like any
            // other non-200 status.
            if (locationCandidates != null) {
                // When several Location headers are present, the last one is used.
                String location = locationCandidates.get(locationCandidates.size() - 1);

                logger.debugf("Following redirect (%s) from %s to %s", responseCode, gatewayAddr, location);

                // Refuses a redirect that would drop from https to plain http. Only the original
                // address of each hop is checked, so a chain stays secure once it starts on https.
                if (gatewayAddr.startsWith("https") && !location.startsWith("https")) {
                    throw new IOException(String.format("Illegal redirect from '%s' to '%s'", gatewayAddr, location));
                }

                return getGatewayConnection(location, timeout, contentType, redirectCount + 1);
            }
        }

        throw new HttpResponseException(gatewayAddr, responseCode, con.getResponseMessage());
    }

    /**
     * Get the state of the gateway.
     *
     * @param gatewayAddress The address of the Gateway to connect to
     * @return {@link ContextState#UNKNOWN} if a connection could not be established;
     *         or the relevant {@link ContextState}.
     *
     */
    public static ContextState getGatewayContextState(String gatewayAddress, int timeout) {
        try {
            var response = getGatewayRawResponse(gatewayAddress, "/StatusPing", timeout, null);

            // An HTML page instead of the status reply means the endpoint is served under the
            // /main context, so the same request is retried there once.
            if (response.startsWith("<!DOCTYPE html")) {
                response = getGatewayRawResponse(gatewayAddress, "/main/StatusPing", timeout, null);
            }

            return ContextState.parseResponse(response);
        } catch (SslContextFactory.InvalidCertificateChainException e) {
            logger.debugf("Gateway '%s' certificate not in keystore", gatewayAddress, e);
            // applyException mutates the shared enum constant, so the attached exception stays
            // visible to every later reader of SSL_CERTIFICATE_MISSING until overwritten.
            return ContextState.applyException(ContextState.SSL_CERTIFICATE_MISSING, e);
        } catch (SSLHandshakeException e) {
            logger.debugf("Gateway '%s' certificate not in keystore", gatewayAddress, e);
            return ContextState.SSL_CERTIFICATE_MISSING;
        } catch (SSLException e) {
            logger.debugf("Gateway '%s' unreachable due to ssl exception", gatewayAddress, e);
            return ContextState.applyException(ContextState.SSL_CERTIFICATE_MISSING, e);
        } catch (IOException e) {
            return ContextState.UNKNOWN;
        } catch (GatewayAddress.GatewayAddressFormatException e) {
            logger.debugf("Gateway address '%s' is malformed. use {protocol}://{address}:{port} format", gatewayAddress, e);
            return ContextState.INVALID_ADDRESS;
        }
    }

    /**
     * Retrieve the raw response text from a request to the given servlet path.
     *
     * @param gatewayAddr The address of the Gateway to connect to
     * @param timeoutSecs a timeout in seconds for the connection to be established
     * @return the raw response text
     * @throws IOException if the gateway cannot be reached or the connection fails.
     */
    public static String getGatewayRawResponse(
        String gatewayAddr, 
        String servletPath,
        int timeoutSecs, 
        String contentType
    ) throws IOException {
        GatewayAddress address = GatewayAddress.parse(gatewayAddr);
        // Every request carries the launcher version, API version, OS and architecture as query
        // parameters. The servlet path is appended after the parsed address, so it must start with
        // "/".
        String url = address + servletPath + String.format(
            "?launcherVersion=%s&launcherAPIVersion=%d&os=%s&arch=%s",
            BaseLauncher.VERSION,
            INITIAL_JSON_API_VERSION,
            SystemUtils.OS,
            SystemUtils.ARCH);

        logger.tracef("getGatewayRawResponse: using URL %s", url);

        HttpURLConnection con = getGatewayConnection(url, timeoutSecs, contentType);

        BufferedReader in = new BufferedReader(
            new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        String inputLine;
        // readLine strips line terminators, so a multi-line body is joined without separators;
        // callers parse the result as one line.
        while ((inputLine = in.readLine()) != null) {
            builder.append(inputLine);
        }
        in.close();

        // getGatewayConnection only returns on 200, so this check reads the code of an already
        // successful connection.
        if (con.getResponseCode() == STATUS_TEMP_OVERLOAD) {
            logger.errorf("Gateway reported a temporary overload (http status code %d)", STATUS_TEMP_OVERLOAD);
        }

        String response = builder.toString();
        logger.tracef("Raw response from %s: %s", gatewayAddr, response);

        return response;
    }

    /**
     * Ping the Gateway to validate a connection.
     *
     * @param gatewayAddr The address of the Gateway to connect to.
     * @param timeoutSecs a timeout in seconds for the connection to be established.
     * @return A {@link GatewayInfoBean} containing information about the gateway, or null if the gateway
     *         requires SSL and the given address is not https.
     * @throws IOException                    if the gateway cannot be reached or the connection fails.
     * @throws StringUtils.PatternConformanceException if the response does not match whats expected
     */
    public static GatewayInfoBean pingGateway(String gatewayAddr, int timeoutSecs) throws Exception {
        GatewayAddress address = GatewayAddress.parse(gatewayAddr);
        try {
            String response = getGatewayRawResponse(
                address.toString(), "/system/gwinfo", timeoutSecs, "text/xml;charset=utf-8");

            GatewayInfoBean infoBean = parseGatewayInfo(response, address);

            // A gateway that demands SSL is rejected with null when the caller's original address
            // is not https, even though parseGatewayInfo may already have resolved a secure
            // effective address.
            if (infoBean.isRequiresSsl() && !gatewayAddr.toLowerCase().startsWith("https")) {
                logger.errorf("Gateway requires SSL Connection");
                return null;
            }

            // Module requirements are fetched from the parsed address, so the URL is built from
            // its canonical form.
            infoBean.setJpmsRequirements(getJpmsRequirements(address.toString()));

            return infoBean;
        } catch (SSLHandshakeException e) {
            logger.errorf("SSL Certificate for gateway %s was not found in keystore. Import the certificate " +
                "to allow communication", gatewayAddr);

            throw new RuntimeException(String.format("SSL Certificate for gateway %s was not found in keystore. Import the certificate " +
                "to allow communication", gatewayAddr));
        }
    }

    /**
     * Issues request to gwinfo on the provided gateway address,
     * and catches the redirect that will occur if the server is only configured to accept https,
     * then returns what the effective gateway address is.
     * In the rare (but possible) case that an exception occurs from the connection the
     * provided address is simply returned.
     * @param gatewayAddr The address of the gateway
     * @return the effective gateway address that the gateway may be reallocated to
     */
    public static GatewayAddress getEffectiveGatewayAddress(String gatewayAddr) {
        GatewayAddress address = GatewayAddress.parse(gatewayAddr);
        HttpURLConnection con;
        try {
            con = getGatewayConnection(
                address + "/system/gwinfo", 10, null);
        } catch (IOException ioe) {
            logger.debugf("Unable to get the effective gateway address for %s", gatewayAddr, ioe);
            return address;
        }
        // getURL() reflects the final URL after the redirects followed above, which is how an http
        // address that redirects to https is discovered.
        URL url = con.getURL();
        try (InputStream is = con.getInputStream();
            OutputStream os = new NullOutputStream()) {
            // The body is drained and discarded; only the final URL is needed.
            is.transferTo(os);
        } catch (IOException ioe) {
            logger.debugf("Unexpected problem consuming the response", ioe);
        }
        try {
          return GatewayAddress.parse(new URI(
            url.getProtocol(),
            url.getUserInfo(),
            url.getHost(),
            url.getPort(),
            url.getPath() == null ? null : url.getPath().replace("/system/gwinfo", ""),
            null,
            null
          ).toString());
        } catch (URISyntaxException ue) {
            logger.debugf("Unable to get the effective gateway address for %s", gatewayAddr, ue);
            return address;
        }
    }

    /**
     * Retrieve information about an Ignition Gateway. This will attempt to parse the address if necessary.
     *
     * @param gatewayAddr A gateway address, in one of many permutations
     * @return A {@link GatewayInfoBean} containing information about the gateway.
     * @throws IOException                    if the gateway cannot be reached or the connection fails.
     * @throws StringUtils.PatternConformanceException if the response does not match whats expected
     */
    public static GatewayInfoBean getGatewayInfo(String gatewayAddr)
        throws IOException, StringUtils.PatternConformanceException {

        GatewayAddress address = GatewayAddress.parse(gatewayAddr);
        try {
            String response = getGatewayRawResponse(address.toString(), "/system/gwinfo", 10, null);
            // Same /main fallback as the status ping when an HTML page comes back.
            if (response.startsWith("<!DOCTYPE html")) {
                response = getGatewayRawResponse(address.toString(), "/main/system/gwinfo", 10, null);
            }
            GatewayInfoBean infoBean = parseGatewayInfo(response, address);

            infoBean.setJpmsRequirements(getJpmsRequirements(address.toString()));

            return infoBean;
        } catch (SslContextFactory.InvalidCertificateChainException e) {
            throw e;
        } catch (SSLException e) {
            logger.errorf("SSL Certificate for gateway %s was not found in keystore. Import the certificate " +
                "to allow communication", gatewayAddr);
            throw e;
        }
    }

    /**
     * A 404 means the gateway publishes no module requirements and yields an empty list; any other
     * HTTP error propagates.
     */
    private static List<JpmsModule> getJpmsRequirements(String gatewayAddress) throws IOException {
        String url = gatewayAddress + "/system/clientJavaModules/" + String.format(
            "?launcherVersion=%s&launcherAPIVersion=%d&os=%s&arch=%s",
            Launcher.VERSION,
            INITIAL_JSON_API_VERSION,
            SystemUtils.OS,
            SystemUtils.ARCH);

        HttpURLConnection conn;
        try {
            conn = getGatewayConnection(url, 10, "text/xml");
        } catch (HttpResponseException httpResponseException) {
            if (httpResponseException.getResponseCode() == 404) {
                logger.debugf("Unable to retrieve jpms requirements from %s", gatewayAddress);
                // no module requirements available from this gateway
                return Collections.emptyList();
            } else {
                throw httpResponseException;
            }
        }

        try (InputStream is = conn.getInputStream()) {
            return JpmsModule.readFrom(is);
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("XML parsing error", e);
        }
    }

    static GatewayInfoBean parseGatewayInfo(String response, GatewayAddress address)
        throws InvalidResponseException, StringUtils.PatternConformanceException {
        GatewayInfoBean info = new GatewayInfoBean(address.toString());

        // A reply is a list of key=value pairs separated by ';', e.g.:
        // ContextStatus=RUNNING;PlatformName=<name>;Version=<version>;<etc>

        String[] elements = response.split(SEPARATOR);
        // Look for a bare minimum of required fields before continuing.
        if (!elements[0].startsWith(CONTEXT_STATUS_FIELD)) {
            logger.errorf(
                "Valid HTTP response was received from %s, but required field %s was missing. "
                    + "Set logs to trace to view the raw response received.",
                address, CONTEXT_STATUS_FIELD);

            throw new InvalidResponseException("Missing required field ContextStatus");
        }

        for (String element : elements) {
            // split on "=" keeps only the text before a second "=", so a value containing "=" is
            // truncated to its first part. Elements with no value are ignored.
            String[] fields = element.split(EQ);

            if (fields.length > 1) {
                // Unknown keys are logged at trace level and ignored. A malformed value for a
                // parsed field (integer, enum) throws from the handler and aborts parsing.
                gwInfoDirectHandlers
                    .getOrDefault(fields[0], (gwInfo, val) -> logger.tracef("Unexpected field '%s'",  fields[0]))
                    .accept(info, fields[1]);
            }

        }

        // When the gateway requires SSL but was reached over plain http, the stored address is
        // replaced with the one found by following its redirect.
        if (info.isRequiresSsl() && !address.isSecure()) {
            info.setGatewayAddress(getEffectiveGatewayAddress(address.toString()));
        }

        return info;
    }

    /**
     * Downloads an image if it exists on the backend and adds it to the
     * images folder if it isn't already present.
     * @param imagePath the image path to download
     * @param gatewayAddress the backend address to download from
     * @param timeoutSecs the time limit to timeout the download
     * @throws IOException streaming fails
     */
    public static void downloadImage(String imagePath, String gatewayAddress, int timeoutSecs) throws IOException {
        Path imagesFolder = Path.of(Launcher.APP_HOME, "images");
        String filteredImagePath = imagePath;
        // The leading slash is removed so resolve treats the path as relative to the images folder
        // rather than as absolute.
        if (filteredImagePath.startsWith("/")) {
            filteredImagePath = filteredImagePath.substring(1);
        }
        Path image = imagesFolder.resolve(filteredImagePath).normalize();
        // Both paths are normalized and made absolute before comparing, so ".." segments cannot
        // place the file outside the images folder.
        if (!image.toAbsolutePath().normalize().startsWith(imagesFolder.toAbsolutePath().normalize())) {
            throw new IOException(String.format("Image path '%s' is outside of the images folder", imagePath));
        }
        if (Files.exists(image)) {
            logger.infof("Image %s already exists", image.toAbsolutePath());
            return;
        }

        // Only spaces are percent-encoded; other characters are sent as given.
        String imagePathUrl = imagePath.replace(" ", "%20");

        // Default the path to system/images/ if no path is specified. If not specified
        // then we wont have ambiguity with requests made to the root context path (/)
        if (!imagePathUrl.isEmpty() && !imagePathUrl.startsWith("/system/images/")) {
            imagePathUrl = "/system/images/" + imagePathUrl;
        }

        String url = GatewayAddress.parse(gatewayAddress) + imagePathUrl;
        downloadFile(url, timeoutSecs, image);
    }

    public static FileUtils.FileInfo downloadFile(String url, int timeoutSecs, Path outFile) throws IOException {
        return downloadFile(url, timeoutSecs, outFile, (cur, total) -> {
        });
    }

    /**
     * Downloads any file to the specified target location.
     *
     * @param url    the full URL that can be used to access the file.
     * @param timeoutSecs      a timeout in seconds for the contents of the downloaded file to be available.
     * @param outFile    where to save the file; parent dirs will be created as needed.
     * @param progressUpdater an object for updating the progress externally.
     * @return the size and CRC32 checksum of the downloaded file.
     * @throws IOException if the file cannot be downloaded.
     */
    public static FileUtils.FileInfo downloadFile(
        String url,
        int timeoutSecs,
        Path outFile,
        BiConsumer<Long, Long> progressUpdater
    ) throws IOException {

        logger.infof("Downloading \"%s\" (timeout=%d)...", url, timeoutSecs);

        Files.createDirectories(outFile.getParent());

        HttpURLConnection con = getGatewayConnection(url, timeoutSecs, null);

        // getContentLength() is -1 when the length is unknown, in which case the short-read check
        // below never fails.
        int len = con.getContentLength();
        InputStream input = con.getInputStream();

        long start = System.currentTimeMillis();
        long totalRead = 0;

        logger.infof("Starting download of %d bytes", len);

        try (
            Crc32InputStream unpackedInput = new Crc32InputStream(input);
            OutputStream unpackedOutput = Files.newOutputStream(outFile)
        ) {

            byte[] buf = new byte[8192];
            int bytesRead;

            // Reading stops at end of stream (-1); a read returning 0 would also end the loop.
            while ((bytesRead = unpackedInput.read(buf)) > 0) {
                totalRead += bytesRead;
                unpackedOutput.write(buf, 0, bytesRead);
            }

            // Progress is reported once, after the whole body is read, not per chunk.
            progressUpdater.accept(totalRead, (long) len);

            // A body shorter than the advertised Content-Length is treated as a failed download;
            // the partly written file is left in place.
            if (totalRead < len) {
                throw new IOException(
                    String.format("Only read %d bytes in %dms!", totalRead, System.currentTimeMillis() - start));
            } else {
                long checksum = unpackedInput.getChecksum();
                logger.debugf("Local checksum is %s", checksum);

                return new FileUtils.FileInfo(totalRead, checksum);
            }
        }
    }

    public enum ContextState {
        RUNNING("RUNNING"),
        STARTING("STARTING"),
        STOPPING("STOPPING"),
        STOPPED("STOPPED"),
        FAULTED("FAULTED"),
        INACTIVE("INACTIVE"),
        COMMISSIONING("COMMISSIONING"),
        INCOMPATIBLE("INCOMPATIBLE"),
        INVALID_ADDRESS("INVALID ADDRESS"),
        SSL_CERTIFICATE_MISSING("SSL CERTIFICATE MISSING"),
        UNKNOWN("UNKNOWN");

        private final String state;
        private String faultedReason;
        private Exception thrownException;

        ContextState(String state) {
            this.state = state;
        }

        @Override
        public String toString() {
            return this.state;
        }

        public String getFaultedReason() {
            return faultedReason;
        }

        public Exception getThrownException() {
            return thrownException;
        }

        public static ContextState parseResponse(String gatewayInfoResponse) {
            try {
                StatusModel status = new Gson().fromJson(gatewayInfoResponse, StatusModel.class);
                // An empty body makes Gson return null, reported as UNKNOWN.
                if (status == null || status.state == null) {
                    return UNKNOWN;
                }
                // State names are matched case-insensitively; an unrecognized name throws
                // IllegalArgumentException, caught below as UNKNOWN. "INVALID ADDRESS" style
                // labels never match because valueOf uses constant names.
                ContextState state = ContextState.valueOf(status.state.toUpperCase(Locale.ROOT));
                if (state.equals(FAULTED) && status.faultedReason != null) {
                    // Stored on the shared FAULTED constant, so the reason persists across later
                    // calls that do not supply one.
                    state.faultedReason = status.faultedReason;
                }
                if (state.equals(ContextState.RUNNING) && status.details != null &&
                    status.details.equals("COMMISSIONING")) {
                    state = COMMISSIONING;
                }
                return state;
            } catch (JsonSyntaxException | IllegalArgumentException e) {
                return UNKNOWN;
            }
        }

        public static ContextState applyException(ContextState state, Exception e) {
            state.thrownException = e;
            return state;
        }
    }

    /**
     * Target of Gson deserialization; field names must match the JSON keys of the status reply.
     */
    public static class StatusModel {
        private String state;
        private String faultedReason;
        private String details;

        public StatusModel() {
        }
    }
}
