package com.garvozo.ignition.client.gateway_interface;

import com.garvozo.ignition.client.gateway_interface.messages.MessageBuilder;
import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
import com.garvozo.ignition.client.util.HttpClientUtils;
import com.garvozo.ignition.client.util.gui.progress.ClientProgressManager;
import com.garvozo.ignition.client.util.gui.progress.TaskHandle;
import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.XMLReaderPool;
import com.garvozo.ignition.common.auth.messages.AuthAttempt;
import com.garvozo.ignition.common.auth.messages.LoginResult;
import com.garvozo.ignition.common.gateway.GatewayConstants;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.gateway.messages.PushNotification;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.reflect.TypeToken;
import com.garvozo.ignition.common.gui.progress.TaskCancellationException;
import com.garvozo.ignition.common.functional.FragileConsumer;
import com.garvozo.ignition.common.messages.HandshakeExchange;
import com.garvozo.ignition.common.messages.HandshakeRequest;
import com.garvozo.ignition.common.messages.HandshakeResponse;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.model.ScopeVersionHash;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.ProjectDiff;
import com.garvozo.ignition.common.project.ProjectSnapshot;
import com.garvozo.ignition.common.rpc.RpcCall;
import com.garvozo.ignition.common.script.PackageTreeNode;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.LoggerEx;

import java.awt.EventQueue;
import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.ConnectException;
import java.net.CookieStore;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventListener;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.StringRequestContent;
import org.eclipse.jetty.http.HttpCookieStore;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Contains all logic for communicating with the Gateway server.
 */

public class GatewayInterface implements GatewayConstants {
    public static final String ENCODING = "UTF-8";
    private static byte[] xmlProlog;
    private static byte[] xmlEnd;
    private static byte[] cookieStart;
    private static byte[] cookieEnd;
    private static byte[] versionStart;
    private static byte[] versionEnd;
    private static byte[] scopeStart;
    private static byte[] scopeEnd;
    // Cached locale bytes, recomputed only when the default locale changes.
    private byte[] localeBytes;
    private Locale lastLocale;

    static {
        try {
            xmlProlog = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><requestwrapper>".getBytes(ENCODING);
            xmlEnd = "</requestwrapper>".getBytes(ENCODING);
            cookieStart = "<cookie>".getBytes(ENCODING);
            cookieEnd = "</cookie>".getBytes(ENCODING);
            versionStart = "<version>".getBytes(ENCODING);
            versionEnd = "</version>".getBytes(ENCODING);
            scopeStart = "<scope>".getBytes(ENCODING);
            scopeEnd = "</scope>".getBytes(ENCODING);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private String gatewayUrl = null;
    private HttpURL gatewayUrlSource;
    private boolean isSsl = false;

    private String cookie = null;


    private static XMLReaderPool readerPool = new XMLReaderPool();

    private int connectTimeout = 10000;
    private int socketTimeout = 60000;
    private int opcBrowseTimeout = 120000;

    private StatMetric selectQueryMetric = new StatMetric();
    private StatMetric selectQueryRowMetric = new StatMetric();

    String timezoneId = TimeZone.getDefault().getID();
    GatewayExceptionMonitor exceptionMonitor;
    PushNotificationListener notificationListener;

    LoggerEx log = LoggerEx.newBuilder().build(getClass().getSimpleName());

    private int connectionMode = 3;

    // The time of the last successfully completed message exchange.
    private volatile long lastMessage = 0;

    private byte[] versionHash;
    private long versionHashValue;
    private byte[] scopeCode;
    private int scope;

    private ThreadLocal<GatewayThroughputMonitor> throughputMonitorTL = new ThreadLocal<GatewayThroughputMonitor>();

    private final ThreadLocal<Boolean> privilegedRequest = new ThreadLocal<Boolean>() {
        protected Boolean initialValue() {
            return Boolean.FALSE;
        }
    };

    private Semaphore concurrencyGate = null;

    private final CookieManager headerCookieManager = new CookieManager();

    private Exception lastPingException;

    /**
     * Special no-arg constructor for use only by subclasses.
     */
    protected GatewayInterface() {
    }

    /**
     * Create a new Gateway Interface, used to allow clients to communicate with the Gateway.
     *
     * @param version                 the server's version information.
     * @param url                     the HTTP URL of the server; '/system/gateway' is appended to it.
     * @param ssl                     a flag to indicate if the socket needs to be an SSL socket.
     * @param connectionTimeout       how long, in milliseconds, to wait for a connection to be made.
     * @param socketTimeout           how long, in milliseconds, the client will block to wait for a response.
     */
    public GatewayInterface(ScopeVersionHash version,
                            HttpURL url,
                            boolean ssl,
                            int connectionTimeout,
                            int socketTimeout,
                            int concurrencyLevel,
                            int opcBrowseTimeout) {
        try {
            // Hash and scope are encoded once here and written into every request.
            this.versionHash = Long.toString(version.getHash()).getBytes("UTF-8");
            this.versionHashValue = version.getHash();
            this.scopeCode = Integer.toString(version.getScope()).getBytes("UTF-8");
            this.scope = version.getScope();
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException(uee);
        }

        this.gatewayUrlSource = url;
        setSSL(ssl);
        this.connectTimeout = connectionTimeout;
        this.socketTimeout = socketTimeout;
        this.opcBrowseTimeout = opcBrowseTimeout;
        setHttpConcurrency(concurrencyLevel);

        headerCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        // Installs this manager as the JVM-wide default cookie handler, so cookies from any URL
        // connection in the process land in it.
        CookieHandler.setDefault(headerCookieManager);
    }

    public void setThroughputMonitor(final GatewayThroughputMonitor monitor) {
        throughputMonitorTL.set(monitor);
    }

    public HttpURL getGatewayAddress() {
        return gatewayUrlSource;
    }

    public boolean isSSL() {
        return isSsl;
    }

    public void setSSL(boolean ssl) {
        isSsl = ssl;
        // The Gateway endpoint is always the base address plus /system/gateway, rebuilt whenever
        // SSL changes.
        gatewayUrl = gatewayUrlSource.toString(ssl) + "/system/gateway";
    }

    public void setGatewayExceptionMonitor(GatewayExceptionMonitor listener) {
        exceptionMonitor = listener;
    }

    /**
     * This method should be called after constructing a GatewayException to make it display nicely on the client.
     * It will notify the exception monitor, if one is set.
     */
    private void fireGatewayException(GatewayException ex) {
        if (exceptionMonitor != null)
            exceptionMonitor.notifyGatewayException(ex);
    }

    public void setPushNotificationListener(PushNotificationListener listener) {
        this.notificationListener = listener;
    }

    private void dispatchPushNotification(PushNotification notification) {
        if (notificationListener != null)
            notificationListener.receiveNotification(notification);
    }

    private byte[] getLocaleBytes() {
        // The cached bytes are rebuilt whenever the JVM default locale differs from the one last
        // encoded, so a locale switch at runtime takes effect on the next request.
        if (localeBytes == null || !Locale.getDefault().equals(lastLocale)) {
            lastLocale = Locale.getDefault();
            try {
                localeBytes = ("<locale><l>" + lastLocale.getLanguage() + "</l><c>" + lastLocale.getCountry() + "</c><v>" + lastLocale.getVariant() + "</v></locale>").getBytes(ENCODING);
            } catch (UnsupportedEncodingException e) {
                log.error(e.getMessage());
                // On encoding failure the locale element is dropped from the request rather than
                // failing it.
                localeBytes = new byte[0];
            }
        }
        return localeBytes;
    }

    private HttpURLConnection getConnection(int connectTimeout, int socketTimeout) throws Exception {
        if (gatewayUrl == null) {
            throw new NullPointerException("No Gateway URL specified.");
        }

        HttpURLConnection con = (HttpURLConnection) (new URL(gatewayUrl)).openConnection();
        con.setConnectTimeout(connectTimeout);
        con.setReadTimeout(socketTimeout);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-type", "text/xml");
        con.setDoOutput(true);
        con.setDoInput(true);

        return con;
    }

    private static Dataset gatewayResponseToDataSet(GatewayResponse response) {
        // The optimized format carries one array per column in the first data row.
        if (response.isOptimizedFormat()) {
            Object[] columns = response.getData()[0];
            return new OptimizedDataSet(response.getColumnNames(), response.getColumnTypes(), columns, response.getQuality());
        } else {
            return new BasicDataset(response.getColumnNames(), response.getColumnTypes(), response.getData(), response.getQuality());
        }
    }

    /**
     * Send a message to the gateway, returning a result object or throwing an exception if there is an error.
     *
     * @param message the message being sent, as a string formatted as an XML document.
     *
     * @return the response object, if one was set. Otherwise the result set is returned as a Dataset.
     *
     * @throws GatewayException if there is an error.
     */
    public Object sendMessage(String message) throws GatewayException {
        return sendMessage(message, null, socketTimeout);
    }

    /**
     * Send a message to the gateway, returning a result object or throwing an exception if there is an error.
     *
     * @param messagePrinter the message being sent, as a object that has a printMessage() method, used to send the message to the gateway.
     *
     * @return the response object, if one was set. Otherwise the result set is returned as a Dataset.
     *
     * @throws GatewayException if there is an error.
     */
    public Object sendMessage(MessagePrinter messagePrinter) throws GatewayException {
        return sendMessage(null, messagePrinter, socketTimeout);
    }

    /**
     * Send a message to the gateway, returning a result object or throwing an exception if there is an error..
     *
     * @param message        a string that is sent to the gateway, if messagePrinter is null
     * @param messagePrinter a MessagePrinter that is used to print a message to the output stream to the gateway, if not null.
     * @param socketTimeout  the read timeout, in milliseconds
     *
     * @return the result object or null if there is no object
     *
     * @throws GatewayException caused by an error
     */
    public Object sendMessage(String message, MessagePrinter messagePrinter, int socketTimeout) throws GatewayException {
        GatewayResponse response = getResponse(message, messagePrinter, socketTimeout);

        if (response == null) {
            // A null response is reported as code 600.
            throw newGatewayException(600, "No response from gateway.", null);
        } else if (response.getErrorCode() == 60000) {
            String taskId = (String) response.getResponseObject();

            try {
                TaskHandle task = ClientProgressManager.getInstance().registerGatewayTask(taskId);

                // In the case of EDT-triggered Gateway functions, block the EDT with the UI paused until the task finishes.
                boolean isDispatch = EventQueue.isDispatchThread();
                if (EventQueue.isDispatchThread()) {
                    log.debug("Async task triggered on EDT- will block until finished.");
                    ClientProgressManager.getInstance().setUIPaused(true);
                }

                Object result;
                try {
                    result = task.waitForResult(socketTimeout);
                } finally {
                    if (isDispatch) {
                        ClientProgressManager.getInstance().setUIPaused(false);
                    }
                }

                return result;

            } catch (TaskCancellationException e) {
                return null;
            } catch (Exception e) {
                if (e instanceof GatewayException) throw (GatewayException) e;
                throw newGatewayException(60001, e.getMessage(), e);
            }
        } else if (response.getErrorCode() != 0) {
            GatewayException ex = newGatewayException(response.getErrorCode(), response.getErrorMessage(), response.getThrowable());
            // An error response can still carry a result object or a dataset, which is attached to
            // the thrown exception.
            if (response.isResponseObjectSet()) {
                ex.setResponseObject(response.getResponseObject());
            } else if (response.getData() != null) {
                ex.setResponseObject(gatewayResponseToDataSet(response));
            }
            throw ex;
        } else if (response.isResponseObjectSet()) {
            return response.getResponseObject();
        } else {
            return gatewayResponseToDataSet(response);
        }
    }

    private GatewayException newGatewayException(int errorNo, String message) {
        return newGatewayException(errorNo, message, null);
    }
    
    private GatewayException newGatewayException(int errorNo, String message, Throwable t) {
        GatewayException ex = new GatewayException(errorNo, message, t);
        fireGatewayException(ex);
        return ex;
    }

    GatewayResponse getResponse(String message) throws GatewayException {
        return getResponse(message, null, socketTimeout);
    }

    /**
     * Gets the response from the gateway.
     *
     * @param message       the message, if a messagePrinter is not being used.
     * @param printer       the object that is used to send the message to the gateway output stream.
     * @param socketTimeout the read timeout, in milliseconds.
     *
     * @return a gateway response
     *
     * @throws GatewayException thrown on some sort of error
     */
    GatewayResponse getResponse(String message, MessagePrinter printer, int socketTimeout) throws GatewayException {
        long start = System.currentTimeMillis();
        if (isDisconnectSimulated()) {
            throw newGatewayException(600, "Simulated disconnect.");
        }
        if (printer != null) {
            // Messages that need a higher connection mode than the current one fail with code 601
            // before any network use.
            if (connectionMode < printer.getMinConnectionMode()) {
                // The message is not sent when the current connection mode is too low for it.
                String mode = "?";
                switch (connectionMode) {
                    case 1:
                        mode = "disconnected";
                        break;
                    case 2:
                        mode = "read-only";
                        break;
                    case 3:
                        mode = "read/write";
                        break;
                    default:
                        log.debugf("Received unknown connection mode %d in getResponse()", connectionMode);
                }

                // This 601 exception is created directly and so is not passed to the exception
                // monitor.
                throw new GatewayException(601, String.format("Cannot run this function when in %s mode.", mode));
            }
        }

        // The privileged flag lasts for a single request: it bypasses the concurrency semaphore
        // and is reset to false in the finally block below.
        boolean privileged = privilegedRequest.get();
        Semaphore gate = privileged ? null : concurrencyGate;

        HttpURLConnection con = null;
        InputStream conInput = null;
        XMLReader reader = null;

        try {
            // Acquire blocks until a permit is free; the permit is released in the finally block,
            // so every exit path returns it.
            if (gate != null)
                gate.acquire();

            con = getConnection(connectTimeout, socketTimeout);

            // Apply cookies set by the resource server
            List<HttpCookie> headerCookies = headerCookieManager.getCookieStore().get(con.getURL().toURI());
            // Cookies captured by the shared CookieManager are copied onto the request as headers
            // named after each cookie.
            for (HttpCookie cookie : headerCookies) {
                con.setRequestProperty(cookie.getName(), cookie.getValue());
            }

            OutputStream conOutput = con.getOutputStream();
            try {
                // The request body order is fixed: prolog, version, scope, message, optional
                // cookie, locale, closing tag.
                conOutput.write(xmlProlog);
                //Add the Version
                conOutput.write(versionStart);
                conOutput.write(versionHash);
                conOutput.write(versionEnd);
                //Add the scope
                conOutput.write(scopeStart);
                conOutput.write(scopeCode);
                conOutput.write(scopeEnd);
                if (printer != null) {
                    printer.printMessage(conOutput);
                } else {
                    conOutput.write(message.getBytes(ENCODING));
                }
                // The session cookie is sent inside the XML body rather than as an HTTP header; it
                // is omitted until the Gateway has set one.
                if (!TypeUtilities.isNullOrEmpty(cookie)) {
                    conOutput.write(cookieStart);
                    conOutput.write(cookie.getBytes(ENCODING));
                    conOutput.write(cookieEnd);
                }
                conOutput.write(getLocaleBytes());
                conOutput.write(xmlEnd);
            } finally {
                if (conOutput != null) {
                    conOutput.close();
                }
            }

            // Follow Gateway redirects, switching to SSL if the new location requires it.
            if (con.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM ||
                    con.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                String newLocation = con.getHeaderField("Location");
                if (newLocation != null) {
                    URL newUrl = new URL(newLocation);

                    // A redirect replaces the stored Gateway address for all later requests, then
                    // the same message is resent to it. The rebuilt URL keeps only protocol, host
                    // and port.
                    gatewayUrlSource = new HttpURL(newUrl.getProtocol(), newUrl.getHost(), newUrl.getPort(), null);
                    gatewayUrl = gatewayUrlSource.toString() + "/system/gateway";
                    if (gatewayUrlSource.isSsl()) {
                        setSSL(true);
                    }

                    // The permit held by this call is returned before the redirected request
                    // takes its own from the same semaphore.
                    if (gate != null) {
                        gate.release();
                        gate = null;
                    }
                    return getResponse(message, printer, socketTimeout);
                }
            } else if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw newGatewayException(602, "Post Error, error code = " + con.getResponseCode());
            }

            reader = readerPool.checkOut();
            final GatewayResponse response = new GatewayResponse();

            reader.setContentHandler(new ResponseParser(response));

            conInput = con.getInputStream();

            final GatewayThroughputMonitor throughputMonitor = throughputMonitorTL.get();
            if (throughputMonitor != null) {
                conInput = new ThroughputMeasuringInputStream(conInput, throughputMonitor);
            }

            try {
                reader.parse(new InputSource(conInput));
            } catch (SAXException ex) {
                throw newGatewayException(500, "Unable to read response from Gateway.", ex);
            }

            // The throughput monitor is attached to one request only; it is cleared after the
            // parse succeeds.
            throughputMonitorTL.remove();

            // Compressed rows arrive as Base64 text of gzip data; text payloads are parsed again
            // as XML into the same response.
            if (response.isCompressed() && !response.isBinary()) {
                // if compressed and not binary, then we unzip the stuff inside the compressedRows tag and try to parse it again
                response.setCompressed(false);

                // needs to be UTF-8 to handle unicode characters    
                byte[] compressedStringBytes = response.getCompressedRows().getBytes("UTF-8");
                InputStream gzInput = new GZIPInputStream(new Base64.InputStream(new ByteArrayInputStream(compressedStringBytes)));

                reader.setContentHandler(new ResponseParser(response));
                reader.parse(new InputSource(gzInput));
                response.setCompressedRows(null);
                gzInput.close();
            } else if (response.isCompressed() && response.isBinary() && response.getCompressedRows().length() > 0) {
                // if compressed and marked as binary, then we unzip the stuff inside the compressedRows tag
                // and try to parse it as a sequence of bytes
                byte[] compressedStringBytes = response.getCompressedRows().getBytes("UTF-8");
                InputStream gzInput = new GZIPInputStream(new Base64.InputStream(new ByteArrayInputStream(compressedStringBytes)));
                response.setCompressed(false);


                response.setCompressedRows(null);
                parseBinaryBlock(gzInput, response);
                gzInput.close();
            }

            // A cookie returned by the Gateway replaces the stored one and is sent with every
            // later request.
            if (response.isCookieSet())
                this.cookie = response.getCookie();

            // notify listener of push notifications
            if (response.getNotifications() != null) {
                for (PushNotification n : response.getNotifications()) {
                    dispatchPushNotification(n);
                }
            }

            // Only completed exchanges update this timestamp; failed requests leave it unchanged.
            lastMessage = System.currentTimeMillis();

            if (printer != null && printer.getStatMetric() != null) {
                printer.getStatMetric().update(start);
            }

            return response;

        } catch (Exception ex) {
            // Any failure other than a GatewayException is wrapped as code 600 and reported to the
            // exception monitor.
            if (ex instanceof GatewayException) throw (GatewayException) ex;
            throw newGatewayException(600, ex.getMessage(), ex);
        } finally {
            IOUtils.closeQuietly(conInput);
            // Runs on every path so the XML reader goes back to the pool and the stream is closed
            // even after errors.
            readerPool.checkIn(reader);

            if (gate != null)
                gate.release();

            // In the case of privileged requests, we want to make sure the privileged flag is unset.
            if (privileged) {
                privilegedRequest.set(Boolean.FALSE);
            }

        }
    }

    /**
     * Wraps the response stream to report bytes read and throughput to the monitor, at most every
     * 50 ms.
     */
    private class ThroughputMeasuringInputStream extends FilterInputStream {
        StatMetric statMetric;

        protected ThroughputMeasuringInputStream(InputStream in, final GatewayThroughputMonitor monitor) {
            super(in);

            statMetric = new StatMetric() {
                protected void onSetThroughput(double throughput) {
                    monitor.onProgressUpdate(getTotal(), throughput);
                }
            };

            statMetric.setTimeBetweenThroughputCalcs(50);
        }

        public int read() throws IOException {
            long startTime = System.currentTimeMillis();
            int ret = super.read();
            statMetric.update(startTime);
            return ret;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            long startTime = System.currentTimeMillis();
            int ret = super.read(b, off, len);
            // End of stream (-1) and empty reads are not counted.
            if (ret > 0) {
                statMetric.update(startTime, ret);
            }
            return ret;
        }
    }

    /**
     * Interface for objects that will print messages to the gateway.
     */
    public interface MessagePrinter {
        public void printMessage(OutputStream os) throws IOException;

        public int getMinConnectionMode();

        public StatMetric getStatMetric();
    }

    /**
     * Returns the cookie which is used for client auth.
     *
     * @return the cookie string
     */
    public String getCookie() {
        return cookie;
    }

    /**
     * Sends an update query to the gateway to be run against the specified DSN.
     * To prevent SQL injection attacks, prepared statement arguments are preferred.
     *
     * @param query      the query to be run.
     * @param datasource the DSN to be used.
     *
     * @return a dataset with the result of the update.
     */
    @Deprecated
    public Dataset runUpdateQuery(String query, String datasource) throws GatewayException {
        return runUpdateQuery(query, datasource, null, false);
    }

    /**
     * Sends a transactional update query to the gateway to be run against the specified DSN.
     * If a transactionId is passed in, the query will run as part of that transaction, otherwise it will
     * be run immediately.
     *
     * @param query          the query to be run.
     * @param datasource     the DSN to be used.
     * @param transactionId  the tx id to use, or null
     * @param returnGenKeys  whether or not to have the result dataset contain the newly generated keys
     *
     * @return a dataset with the result of the update
     */
    @SuppressWarnings({"deprecation"})
    @Deprecated
    public Dataset runUpdateQuery(String query, String datasource, String transactionId, boolean returnGenKeys) throws GatewayException {
        return rpc(() -> PlatformRpcInstances.QUERY_RPC.update(query, datasource, transactionId, false, returnGenKeys));
    }

    @Deprecated
    public Dataset runPrepStmt(String query, String dsn, boolean getNewIds, Object... args) throws GatewayException {
        return runPrepStmt(query, dsn, null, getNewIds, args);
    }

    @SuppressWarnings({"deprecation"})
    @Deprecated
    public Dataset runPrepStmt(String query, String dsn, String transactionId, boolean getNewIds, Object... args) throws GatewayException {
        return rpc(() -> PlatformRpcInstances.QUERY_RPC.prepUpdate(query, dsn, args, transactionId, false, getNewIds));

    }

    /**
     * Gets a list of information about all the modules installed in the Gateway.
     *
     * @return the list of ModuleInfo objects.
     */
    public List<ModuleInfo> getModules() throws GatewayException {
        // the Gateway lists its active modules on the route /data/gateway/modules; it answers the
        // older protocol's message for this (136) with a version mismatch
        ContentResponse response = sendRouteRequest(newHttpRequest(HttpMethod.GET, "data", "gateway", "modules"));
        if (response.getStatus() != 200) {
            throw newGatewayException(602, "Module list error, error code = " + response.getStatus());
        }
        return GSON.fromJson(response.getContentAsString(), new TypeToken<List<ModuleInfo>>() {}.getType());
    }

    /**
     * Sends an e-mail from the gateway as the gateway.
     *
     * @param smtp          the name of the SMTP server to use.
     * @param sender        the address of the person sending the email.
     * @param subject       the subject of the email.
     * @param body          the body of the email message.
     * @param contentType   the content type, as a mime type.
     * @param recipients    an array of recipients
     * @param smtpUser      the name of the user, if the SMTP server requires authentication.
     * @param smtpPass      the password, if the SMTP server requires authentication.
     * @param priority      the priority of the email message.
     * @param attNames      the names of the attachments, if there are any.
     * @param attData       the base64 encoded data of the attachments.
     * @param timeout       the read timeout, in milliseconds, for the request to the gateway.
     * @param replyToEmails the reply-to addresses, may be null.
     */
    public void sendEmail(String smtp, String sender, String subject, String body, String contentType, String[] recipients,
                          String smtpUser, String smtpPass, String priority, String attNames[], String attData[], int timeout,
                          String[] replyToEmails) throws Exception {
        PlatformRpcInstances.sendEmail(smtp, sender, subject, body, contentType, recipients, smtpUser, smtpPass, priority,
            attNames, attData, timeout, replyToEmails);
    }

    public void sendEmail(String smtpProfileName, String sender, String subject, String body, String contentType, String[] to, String[] cc,
                          String[] bcc, String attNames[], String attData[], int timeoutSecs, int maxRetries,
                          String priority, String[] replyToEmails) throws Exception {
        PlatformRpcInstances.sendEmail(smtpProfileName, sender, subject, body, contentType, to, cc, bcc, attNames, attData,
            timeoutSecs, maxRetries, priority, replyToEmails);
    }

    /**
     * Runs a query on tag history to retrieve historical records for a list of tags.
     *
     * @param paths paths to query
     * @param startDate where the query will start from, may be null.
     * @param endDate where the query will end at, may be null.
     * @param returnSize how many to return.
     * @param aggregationMode The aggregation mode to restrict the records to, may be null.
     * @param returnFormat The format that the data will be returned in.
     * @param aliases An array of names to appear in the column headers for each requested tag. This list corresponds by index with the paths list. May be null.
     * @param colAggModes A list of column-specific aggregation modes, so that different tags can be aggregated differently.
     * @param queryFlags type of data to retrieve and return
     *
     * @return the result of the query, in the specified format.
     *
     * @throws GatewayException client-side or server-side exception
     */
    public Dataset runTagHistoryQuery(Collection<? extends Path> paths, Date startDate, Date endDate,
                                      int returnSize, Aggregate aggregationMode, ReturnFormat returnFormat,
                                      List<String> aliases, final List<? extends Aggregate> colAggModes, Flags queryFlags) throws GatewayException {
        return runTagHistoryQuery(paths, startDate, endDate, returnSize, aggregationMode, returnFormat,
                aliases, colAggModes, queryFlags, socketTimeout);
    }

    /**
     * Runs a query on tag history to retrieve historical records for a list of tags.
     *
     * @param paths paths to query
     * @param startDate where the query will start from, may be null.
     * @param endDate where the query will end at, may be null.
     * @param returnSize how many to return.
     * @param aggregationMode The aggregation mode to restrict the records to, may be null.
     * @param returnFormat The format that the data will be returned in.
     * @param aliases An array of names to appear in the column headers for each requested tag. This list corresponds by index with the paths list. May be null.
     * @param colAggModes A list of column-specific aggregation modes, so that different tags can be aggregated differently.
     * @param queryFlags type of data to retrieve and return
     * @param timeoutMillis length of time in milliseconds to allow for the query
     *
     * @return the result of the query, in the specified format.
     *
     * @throws GatewayException client-side or server-side exception
     */
    public Dataset runTagHistoryQuery(Collection<? extends Path> paths, Date startDate, Date endDate,
                                int returnSize, Aggregate aggregationMode, ReturnFormat returnFormat,
                                List<String> aliases, final List<? extends Aggregate> colAggModes,
                                Flags queryFlags, int timeoutMillis) throws GatewayException {
        return PlatformRpcInstances.runTagHistoryQuery(paths, startDate, endDate, returnSize, aggregationMode, returnFormat,
            aliases, colAggModes, queryFlags, timeoutMillis);
    }

    /**
     * Runs a query on tag history to retrieve summarizations for a list of tags.
     *
     * @param paths paths to query
     * @param startDate where the query will start from, may be null.
     * @param endDate where the query will end at, may be null.
     * @param queryFlags type of data to retrieve and return
     *
     * @return the result of the query, in the specified format.
     *
     * @throws GatewayException client-side or server-side exception
     */
    public Dataset runTagCalculationQuery(List<? extends Path> paths, List<? extends Aggregate> calculations, Date startDate, Date endDate,
                                          List<String> aliases, Flags queryFlags) throws GatewayException {
        return PlatformRpcInstances.runTagCalculationQuery(paths, calculations, startDate, endDate, aliases, queryFlags);
    }

    public Dataset runTagDensityQuery(Collection<? extends Path> paths,
                                      Date startDate, Date endDate) throws GatewayException {
        return PlatformRpcInstances.runTagDensityQuery(paths, startDate, endDate);
    }

    /**
     * Runs a query on the specified datasource.
     *
     * @param query          the query to be run.
     * @param datasourceName the DSN to be used.
     *
     * @return a dataset with the results of the query.
     */
    public Dataset runQuery(String query, String datasourceName) throws GatewayException {
        return runQuery(query, datasourceName, null);
    }

    /**
     * Runs a query on the specified datasource.
     *
     * @param query          the query to be run.
     * @param datasourceName the DSN to be used.
     * @param txId the transaction id, if applicable
     *
     * @return a dataset with the results of the query.
     */
    public Dataset runQuery(String query, String datasourceName, String txId) throws GatewayException {
        return runLimitQuery(query, datasourceName, txId, -1, null, null);
    }

    /**
     * Runs a prepared statement on the specified datasource.
     *
     * @param query          the query to be run.
     * @param datasourceName the DSN to be used.
     * @param params         the object array for the prepared statement.
     * @param types          the type array for the prepared statement.
     *
     * @return a dataset with the results of the query.
     */
    public Dataset runQuery(String query, String datasourceName, String txId, Serializable[] params, Class<?>[] types) throws GatewayException {
        return runLimitQuery(query, datasourceName, txId, -1, params, types);
    }

    /**
     * Runs a query on the specified datasource, but only returns the top specified number of records.
     *
     * @param query          the query to be run.
     * @param datasourceName the DSN to be used.
     * @param txId           the transaction id, if applicable
     * @param recordLimit    the maximum number of records to return.
     * @param queryParams          the object array for the prepared statement.
     * @param queryTypes          the type array for the prepared statement.
     *
     * @return a dataset with the results of the query.
     *
     * @throws GatewayException if the query fails
     */
    public Dataset runLimitQuery(String query, String datasourceName, String txId, Integer recordLimit, Serializable[] queryParams, Class<?>[] queryTypes) throws GatewayException {
        // Only mode 1 is refused here; queries do not declare a minimum mode.
        if (connectionMode == 1) {
            throw newGatewayException(601, "Cannot run query when Designer is in disconnected mode.");
        }

        long start = System.currentTimeMillis();
        Dataset returnValue;

        // Empty parameter arrays run as a plain query, same as missing ones; the Gateway finds the
        // parameters' types itself. -1 is used by runQuery for no limit.
        returnValue = rpc(() -> queryParams == null || queryParams.length == 0
            ? PlatformRpcInstances.QUERY_RPC.query(query, datasourceName, recordLimit, txId)
            : PlatformRpcInstances.QUERY_RPC.prepQuery(query, datasourceName, queryParams, recordLimit, txId));

        selectQueryMetric.update(start);
        // Row metric adds the row count of each result to the select statistics.
        selectQueryRowMetric.update(start, returnValue.getRowCount());
        return returnValue;
    }

    /**
     * Failures are ignored; the cookie is cleared only if the logout call succeeds. The Gateway
     * ends a session on the designer's logout route.
     */
    void logout() {
        logout("data", "designer", "logout");
    }

    public <T> T moduleInvokeSafe(String moduleId, String function, Class[] signature, Serializable... args) throws GatewayException {
        InvokeMessage message = new InvokeMessage("ModuleInvoke");

        try {
            message.addArg("moduleId", moduleId);
            message.addArg("moduleFunction", function);
            // The signature array lets the Gateway choose an overload when arguments could match
            // several.
            message.addArg("signature", Base64.encodeObject(signature, 2));
            message.setArgs(args);
        } catch (IOException e) {
            throw newGatewayException(500, "Error serializing parameters.", e);
        }

        return (T) sendMessage(message);
    }

    public <T> T moduleInvoke(String moduleId, String function, Serializable... args) throws GatewayException {
        InvokeMessage message = new InvokeMessage("ModuleInvoke");
        message.addArg("moduleId", moduleId);
        message.addArg("moduleFunction", function);

        try {
            message.setArgs(args);
        } catch (IOException e) {
            throw newGatewayException(500, "Error serializing parameters.", e);
        }

        return (T) sendMessage(message);
    }

    /**
     * The platform RPC interfaces (or their functions, "Interface.method") that serve the gateway
     * functions of a name under another name; several interfaces are separated by spaces.
     */
    private static final Map<String, String> RPC_NAMES = Map.ofEntries(
        Map.entry("OPCSystem", "OpcSystemRpc"),
        Map.entry("TxControl", "DatasourceRpc"),
        Map.entry("DatasourceMeta", "DatasourceRpc"),
        Map.entry("CallSProc", "DatasourceRpc.call"),
        Map.entry("Users", "UsersRpc ScheduleRpc HolidayRpc"),
        Map.entry("Users.getSchedules", "ScheduleRpc.getScheduleNames"),
        Map.entry("SecurityFuncs", "SecurityFunctionsRpc"),
        Map.entry("GanFunctions", "GatewayNetworkFunctionsRpc"),
        Map.entry("IntelliHints", "AutocompleteRpc"),
        Map.entry("GetSessionInfo", "SwingRpc"),
        Map.entry("Progress", "SwingRpc"),
        Map.entry("Audit", "AuditRpcFunctions.audit"),
        Map.entry("QueryAuditLog", "AuditRpcFunctions.queryAuditLog"),
        Map.entry("IALabs", "IALabsTagRpc TagProviderRpc"),
        Map.entry("TagProviderRpc.browseHistoricalTagsAsync", "TagProviderRpc.browseHistoricalTags"));

    public <T> T invoke(String function, Serializable... args) throws GatewayException {
        return (T) invokeRpcFunction(function, args);
    }

    public <T> T invokeWithTimeout(String function, int timeoutMillis, Serializable... args) throws GatewayException {
        return (T) invokeRpcFunction(function, args);
    }

    /**
     * The Gateway serves the gateway functions named "Name.method" as RPC functions: the method of
     * that name and argument count of the platform RPC interface {@code Name} or {@code NameRpc}
     * ({@link PlatformRpcInstances}), or its method with "Impl" appended; {@link #RPC_NAMES} gives
     * the interfaces and functions that serve a name under another. It answers the older
     * protocol's function messages with a version mismatch (309) whatever the version, so a
     * function that no RPC interface serves is refused here with 404, not reported to the
     * connection as a mismatch. Script hints come back in the older form, a map of hint lists.
     */
    private Object invokeRpcFunction(String function, Serializable[] args) throws GatewayException {
        String target = RPC_NAMES.getOrDefault(function, function);
        int dot = target.indexOf('.');
        String name = target.substring(0, Math.max(dot, 0));
        String methodName = target.substring(dot + 1);
        List<String> rpcNames = List.of(RPC_NAMES.getOrDefault(name, name + "Rpc").split(" "));
        for (Field field : PlatformRpcInstances.class.getFields()) {
            String rpcName = field.getType().getSimpleName();
            if (!rpcName.equals(name) && !rpcNames.contains(rpcName)) {
                continue;
            }
            for (Method method : field.getType().getMethods()) {
                if ((method.getName().equals(methodName) || method.getName().equals(methodName + "Impl"))
                    && method.getParameterCount() == args.length) {
                    try {
                        Object result = method.invoke(field.get(null), (Object[]) args);
                        return result instanceof PackageTreeNode hints ? ScriptManager.toHintsMap(hints) : result;
                    } catch (InvocationTargetException e) {
                        Throwable cause = e.getCause() instanceof UndeclaredThrowableException u ? u.getCause() : e.getCause();
                        if (cause instanceof GatewayException ge) {
                            throw ge;
                        }
                        throw newGatewayException(500, String.valueOf(cause.getMessage()), cause);
                    } catch (IllegalAccessException e) {
                        throw newGatewayException(500, function, e);
                    }
                }
            }
        }
        throw new GatewayException(404, "The Gateway serves no function " + function);
    }

    /**
     * A call of the Gateway's RPC functions; a failure other than a GatewayException is reported
     * as one (500).
     */
    private <T> T rpc(Callable<T> call) throws GatewayException {
        try {
            return call.call();
        } catch (GatewayException e) {
            throw e;
        } catch (Exception e) {
            throw newGatewayException(500, String.valueOf(e.getMessage()), e);
        }
    }

    /**
     * Invokes an RPC function on the Gateway and returns the raw response stream. The parameters
     * are written by {@code writer} as the body of a POST to
     * {@code /data/rpc/<module>/<package>/<function>}, sent with this connection's session and
     * scope; the call's serializer then reads the return value, or the error the Gateway sent in
     * its place, from the returned stream. The caller closes the stream.
     *
     * @param call          the module, package and function to invoke
     * @param timeoutMillis the read timeout, in milliseconds
     * @param writer        writes the encoded parameters to the request body
     * @throws GatewayException if the request cannot be sent or the Gateway refuses it
     */
    public InputStream invokeRaw(RpcCall call, int timeoutMillis, FragileConsumer<OutputStream, IOException> writer)
        throws GatewayException {
        if (isDisconnectSimulated()) {
            throw newGatewayException(600, "Simulated disconnect.");
        }
        try {
            URL url = new URL(gatewayUrlSource.toString(isSsl) + "/data/rpc/"
                + call.moduleId() + "/" + call.packageId() + "/" + call.function());
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(connectTimeout);
            con.setReadTimeout(timeoutMillis);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/octet-stream");
            con.setRequestProperty("Accept-Encoding", "gzip");
            if (!TypeUtilities.isNullOrEmpty(cookie)) {
                con.setRequestProperty("X-Ignition-Session", cookie);
            }
            con.setRequestProperty("X-Ignition-Scope", ApplicationScope.toCode(scope));
            con.setDoOutput(true);
            con.setDoInput(true);

            try (OutputStream out = con.getOutputStream()) {
                writer.accept(out);
            }

            int responseCode = con.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // the Gateway refuses a session it does not know (as after its restart) with 403:
                // the older protocol's "no session", on which the connection logs in again
                throw newGatewayException(responseCode == HttpURLConnection.HTTP_FORBIDDEN ? ERRNO_NO_SESSION : 602,
                    "Post Error, error code = " + responseCode);
            }

            InputStream in = con.getInputStream();
            if ("gzip".equalsIgnoreCase(con.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }
            lastMessage = System.currentTimeMillis();
            return in;
        } catch (GatewayException e) {
            throw e;
        } catch (Exception e) {
            throw newGatewayException(600, e.getMessage(), e);
        }
    }

    /**
     * The cookies of this Gateway connection, for an HTTP client that must take part in the same
     * Gateway session. Cookies either side stores are seen by the other.
     */
    public HttpCookieStore getCookieStore() {
        final CookieStore store = headerCookieManager.getCookieStore();
        return new HttpCookieStore() {
            @Override
            public boolean add(URI uri, org.eclipse.jetty.http.HttpCookie cookie) {
                store.add(uri, org.eclipse.jetty.http.HttpCookie.asJavaNetHttpCookie(cookie));
                return true;
            }

            @Override
            public List<org.eclipse.jetty.http.HttpCookie> all() {
                return toJetty(store.getCookies());
            }

            @Override
            public List<org.eclipse.jetty.http.HttpCookie> match(URI uri) {
                return toJetty(store.get(uri));
            }

            @Override
            public boolean remove(URI uri, org.eclipse.jetty.http.HttpCookie cookie) {
                return store.remove(uri, org.eclipse.jetty.http.HttpCookie.asJavaNetHttpCookie(cookie));
            }

            @Override
            public boolean clear() {
                return store.removeAll();
            }

            private List<org.eclipse.jetty.http.HttpCookie> toJetty(List<HttpCookie> cookies) {
                List<org.eclipse.jetty.http.HttpCookie> list = new ArrayList<>(cookies.size());
                for (HttpCookie c : cookies) {
                    list.add(org.eclipse.jetty.http.HttpCookie.from(c));
                }
                return list;
            }
        };
    }

    /**
     * Reports an error through the Gateway for support purposes.
     *
     * @param message     the error message.
     * @param details     a detailed error message that includes the stacktrace, if there is one.
     * @param sysProps    a String representation of the system properties in the client system.
     * @param userDesc    the user description of the problem.
     * @param userName    the user's name
     * @param userContact the user's contact information
     *
     * @throws Exception if the message fails to send.
     */
    public void reportError(String message, String details, String sysProps, String userDesc, String userName, String userContact) throws Exception {
        try {
            PlatformRpcInstances.SWING_RPC.reportError(message, details, sysProps, userDesc, userName, userContact);
        } catch (RuntimeException e) {
            throw new Exception("<HTML>Problem reporting error. (Your Gateway must have internet access for error reporting)<BR>" + e.getMessage(), e);
        }
    }

    /**
     * Gets a list of ProjectDiffs describing the differences between the projects on the gateway and the ones identified by the signatures.
     *
     * @param projectSignatures the signatures of the projects that you have in your catalogue
     *
     * @return an ordered list of ProjectDiff objects
     *
     * @throws Exception if there is an error
     */
    public List<ProjectDiff> pullProject(Collection<ProjectSnapshot> projectSignatures) throws Exception {
        return this.<List<ProjectDiff>>invoke("Projects.pull", new ArrayList<ProjectSnapshot>(projectSignatures));
    }

    /**
     * Pushes an ordered list of ChangeOperations to the gateway.
     *
     * @param operations The list of ChangeOperations that will be applied to projects on the gateway.
     *
     * @throws Exception if the push fails
     */
    public void pushProject(List<ChangeOperation> operations) throws Exception {
        invoke("Projects.push", new ArrayList<ChangeOperation>(operations));
    }

    /**
     * Sends an ping message to the gateway to see if it is up or not.
     *
     * @return the response error code, or 600 if the gateway did not respond.
     */
    public int ping() {
        return ping(80);
    }

    /**
     * Use to ping a gateway via its public interface
     * @return the response error code, or 600 if the gateway did not respond.
     */
    public int publicPing() {
        return ping(145);
    }

    /**
     * Any exception is recorded for getLastPingException and reported as 600; a successful
     * exchange clears it.
     */
    private int ping(int pingType) {
        try {
            GatewayResponse response = getResponse(createMessage(pingType));
            lastPingException = null;
            if (response == null) {
                return 600;
            } else {
                return response.getErrorCode();
            }
        } catch (Exception e) {
            lastPingException = e;
            log.debug("Error pinging gateway.", e);
            return 600;
        }
    }

    /**
     * Gets the last error generated by a call to ping() or publicPing().
     * @return `null` if there was no error or an exception if there was.
     */
    public Exception getLastPingException() {
        return lastPingException;
    }

    public void connectionCheck(boolean publicPing) throws GatewayException {
        try {
            GatewayResponse response = getResponse(createMessage(publicPing ? 145 : 80));
            
            if (response == null)
                throw newGatewayException(600, BundleUtil.get().getString("GatewayInterface.ConnectionCheck.NoResponse"));
            
            // A ping is only treated as healthy when the Gateway answers with code 1.
            if (response.getErrorCode() != 1)
                throw newGatewayException(response.getErrorCode(), BundleUtil.get().getString("GatewayInterface.ConnectionCheck.WrongResponse"), response.getThrowable());
            
        } catch (Exception ex) {
            if (ex instanceof GatewayException) throw (GatewayException)ex;
            throw newGatewayException(600, BundleUtil.get().getString("GatewayInterface.ConnectionCheck.Error"), ex);
        }
    }

    public Version getGatewayVersion() throws GatewayException {
        return rpc(PlatformRpcInstances.GATEWAY_INFO_RPC::getGatewayVersion);
    }

    /**
     * Returns the edition name.
     */
    public String getPlatformEdition() throws GatewayException {
        return rpc(() -> PlatformRpcInstances.GATEWAY_INFO_RPC.getPlatformEdition().toString());
    }

    /**
     * A function to test a particular datasource.
     *
     * @param datasource the datasource to test
     *
     * @return true if the test succeeded. False if it did not.
     */
    public boolean dbTest(String datasource) {
        try {
            // Prefixing with an empty string turns a null datasource into the text "null".
            GatewayResponse response = getResponse(createMessage(81, new String[]{"dsn"}, new String[]{"" + datasource}));

            if (response == null) {
                return false;
            }

            return response.getErrorCode() == 0;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Utility method.
     */
    public static String createMessage(int type, String[] argNames, String[] args) {
        StringBuilder sb = new StringBuilder();
        sb.append("<message><messagetype>").append(Integer.toString(type)).append("</messagetype>")
                .append("<messagebody>");
        // Ping messages, types 80 and 145, also report this JVM's heap usage.
        if (type == 80 || type == 145) // memory stats are included in ping messages
        {
            MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
            long memUsed = memoryBean.getHeapMemoryUsage().getUsed();
            long memMax = memoryBean.getHeapMemoryUsage().getMax();

            sb.append("<arg name=\"memUsed\">").append(Long.toString(memUsed)).append("</arg>");
            sb.append("<arg name=\"memMax\">").append(Long.toString(memMax)).append("</arg>");
        }
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                sb.append("<arg name=\"").append(argNames[i]);
                // Values are wrapped in CDATA without escaping, so a value containing "]]>" ends
                // the section early.
                if (args[i] == null) {
                    sb.append("\" isNull=\"true\"></arg>");
                } else {
                    sb.append("\"><![CDATA[").append(args[i]).append("]]></arg>");
                }
            }
        }
        sb.append("</messagebody></message>");

        return sb.toString();
    }

    public static String createDoubleArgMessage(int type,
                                                String argName1, String arg1,
                                                String argName2, String arg2) {

        // Null arguments here are written as the text "null" rather than flagged.
        return "<message><messagetype>" + type + "</messagetype><messagebody>" +
                "<arg name=\"" + argName1 + "\"><![CDATA[" + arg1 + "]]></arg>" +
                "<arg name=\"" + argName2 + "\"><![CDATA[" + arg2 + "]]></arg>" +
                "</messagebody></message>";
    }

    /**
     * A convenience method for creating a gateway message from basic info.
     *
     * @param type the gateway message type
     *
     * @return the message
     */
    public static String createMessage(int type) {
        return createMessage(type, null, (String[]) null);
    }

    /**
     * A message creation method that can support array args.
     *
     * @param type     the message type
     * @param argNames an array of the arg names
     * @param args     an array of args. Each element of these args is an array to send to the gateway. If there is only one element in that array, a single arg will be sent to the gateway. If there is more than one, then each one will be sent as an indexed array arg.
     *
     * @return a message string to send to the gateway
     */
    public static String createMessage(int type, String[] argNames, String[][] args) {
        StringBuilder sb = new StringBuilder();
        Formatter f = new Formatter(sb);
        f.format("<message><messagetype>%d</messagetype><messagebody>", type);

        // args must not be null; an inner array of length 1 is sent as a plain arg, any other
        // length as indexed args numbered from 0.
        for (int i = 0; i < args.length; i++) {
            if (args[i].length == 1) {
                f.format("<arg name=\"%s\" isNull=\"%b\"><![CDATA[%s]]></arg>", argNames[i], (args[i][0] == null), args[i][0]);
            } else {
                for (int j = 0; j < args[i].length; j++) {
                    f.format("<arg name=\"%s\" index=\"%d\" isNull=\"%b\"><![CDATA[%s]]></arg>", argNames[i], j, (args[i][j] == null), args[i][j]);
                }
            }
        }

        f.format("</messagebody></message>");
        f.flush();

        return sb.toString();
    }

    public static MessageBuilder newMessage(int type) {
        return new MessageBuilder(type);
    }

    private void parseBinaryBlock(InputStream input, GatewayResponse response) throws IOException {
        // need to get all the info necessary to properly parse this out: column types, width, and null-flags
        int[] widths = new int[response.getColumnTypes().size()];
        int[] types = new int[response.getColumnTypes().size()];

        for (int i = 0; i < widths.length; i++) {
            Class cls = (Class) response.getColumnTypes().get(i);
            if (cls == double.class || cls == Double.class) {
                types[i] = DOUBLE;
                widths[i] = 8;
            } else if (cls == int.class || cls == Integer.class) {
                types[i] = INT;
                widths[i] = 4;
            } else if (cls == short.class || cls == Short.class) {
                types[i] = SHORT;
                widths[i] = 2;

            } else if (cls == long.class || cls == Long.class) {
                types[i] = LONG;
                widths[i] = 8;
            } else if (cls == float.class || cls == Float.class) {
                types[i] = FLOAT;
                widths[i] = 4;
            } else if (cls == Date.class) {
                types[i] = DATE;
                widths[i] = 8;
            }
        }

        // the flags byte stores info about what's included:
        int flags = input.read();  // could return -1

        // bit 1 (0)  means quality values
        boolean qualityIncluded = (flags & 1) == 1;

        QualityCode[][] quality = null;
        if (qualityIncluded) {
            // Quality is indexed [column][row], the same order as the non-optimized data array.
            quality = new QualityCode[types.length][response.getRowCount()];
            response.setQuality(quality);
        }

        // now comes the columns

        double dval = 0;
        float fval = 0;
        int ival = 0;
        short sval = 0;
        long lval = 0;
        byte[] bytes = new byte[8];
        byte[] qualityBytes = new byte[2];  // two bytes wide
        Object[][] data = response.getData();


        for (int r = 0; r < response.getRowCount(); r++) {
            for (int c = 0; c < types.length; c++) {
                // A value of 1 marks a null cell; the value bytes are still present and must be
                // consumed so the stream stays aligned.
                int nullMarker = input.read();

                // read in THIS columns worth of data for this row
                int bytesRead = 0;
                // Loops because a single read may return fewer bytes than requested; each column
                // takes exactly widths[c] bytes from the stream.
                while (bytesRead < widths[c]) {
                    bytesRead += input.read(bytes, bytesRead, widths[c] - bytesRead);

                    if (bytesRead == -1) {
                        throw new IOException("End of stream reached before all data received. (Row " + (r + 1) + "/"
                                + response.getRowCount() + " , Column " + (c + 1) + "/" + types.length);
                    }
                }

                // convert back into what we need (little-endian)

                switch (types[c]) {
                    case LONG:
                    case DOUBLE:
                    case DATE:

                        // Little-endian assembly: bytes[0] is the lowest byte. For example, bytes
                        // 01 00 00 00 00 00 00 00 give 1. DATE values are this long taken as epoch
                        // milliseconds.
                        lval =
                                (((long) bytes[7] & 0xff) << 56) |
                                        (((long) bytes[6] & 0xff) << 48) |
                                        (((long) bytes[5] & 0xff) << 40) |
                                        (((long) bytes[4] & 0xff) << 32) |
                                        (((long) bytes[3] & 0xff) << 24) |
                                        (((long) bytes[2] & 0xff) << 16) |
                                        (((long) bytes[1] & 0xff) << 8) |
                                        (((long) bytes[0] & 0xff));

                        if (types[c] == DOUBLE)
                            dval = Double.longBitsToDouble(lval);
                        break;
                    case FLOAT:
                    case INT:
                        // Little-endian 32-bit assembly; FLOAT reuses the same bits through
                        // Float.intBitsToFloat. For example, bytes 00 00 80 3F give 0x3F800000,
                        // which is 1.0f.
                        ival = ((bytes[3] & 0xff) << 24) |
                                ((bytes[2] & 0xff) << 16) |
                                ((bytes[1] & 0xff) << 8) |
                                (bytes[0] & 0xff);
                        if (types[c] == FLOAT)
                            fval = Float.intBitsToFloat(ival);
                        break;
                    case SHORT:
                        // Masking with ~0xff00 keeps the sign bits of bytes[0], so a low byte of
                        // 0x80 or above sets the high bits of the result before the short cast.
                        sval = (short) (((bytes[1] & ~0xff00) << 8) |
                                (bytes[0] & ~0xff00));
                        break;
                    default:
                        log.debugf("Received unknown response type %d in parseBinaryBlock()", types[c]);
                }


                // store this off into the array location
                if (response.isOptimizedFormat()) {
                    switch (types[c]) {
                        case DOUBLE:
                            ((double[]) data[0][c])[r] = dval;
                            break;
                        case INT:
                            ((int[]) data[0][c])[r] = ival;
                            break;
                        case SHORT:
                            ((short[]) data[0][c])[r] = sval;
                            break;
                        case LONG:
                        case DATE:
                            ((long[]) data[0][c])[r] = lval;
                            break;
                        case FLOAT:
                            ((float[]) data[0][c])[r] = fval;
                            break;
                        default:
                            log.debugf("Received unknown response type %d in parseBinaryBlock()", types[c]);
                    }

                } else {
                    switch (types[c]) {
                        case DOUBLE:
                            // Only the non-optimized layout records nulls; the optimized primitive
                            // arrays keep whatever value was decoded.
                            data[c][r] = nullMarker == 1 ? null : new Double(dval);
                            break;
                        case INT:
                            data[c][r] = nullMarker == 1 ? null : new Integer(ival);
                            break;
                        case SHORT:
                            data[c][r] = nullMarker == 1 ? null : new Short(sval);
                            break;
                        case LONG:
                            data[c][r] = nullMarker == 1 ? null : new Long(lval);
                            break;

                        case FLOAT:
                            data[c][r] = nullMarker == 1 ? null : new Float(fval);
                            break;
                        case DATE:
                            data[c][r] = nullMarker == 1 ? null : new Date(lval);
                            break;
                        default:
                            log.debugf("Received unknown response type %d in parseBinaryBlock()", types[c]);
                    }
                }


                // ignore this next bit if quality flag is not set
                if (!qualityIncluded) continue;

                // Each cell's quality is two little-endian bytes that follow its value bytes, only
                // when bit 0 of the flags byte is set.
                int chk = IOUtils.read(input, qualityBytes, 0, 2);
                if (chk != 2) {
                    throw new IOException("End of stream reached before all data received. (Row " + (r + 1) + "/"
                            + response.getRowCount() + " , Column " + (c + 1) + "/" + types.length + " (quality)");
                }

                // dump into the quality array
                quality[c][r] = QualityCode.getQualityFor((short) (((qualityBytes[1] & ~0xff00) << 8) | (qualityBytes[0] & ~0xff00)));

            }
        }

    }

    /**
     * Simple extension of MessagePrinter that provides some common methods.
     */
    public abstract static class AbstractMessagePrinter implements MessagePrinter {

        protected static byte[] head1;
        protected static byte[] head2;

        protected static byte[] arg1;
        protected static byte[] arg2;
        protected static byte[] arg3;
        protected static byte[] argnull;
        protected static byte[] argindex;

        protected static byte[] end;

        static {
            try {
                head1 = "<message><messagetype>".getBytes(GatewayInterface.ENCODING);
                head2 = "</messagetype><messagebody>".getBytes(GatewayInterface.ENCODING);
                arg1 = "<arg name=\"".getBytes(GatewayInterface.ENCODING);
                arg2 = "\"><![CDATA[".getBytes(GatewayInterface.ENCODING);
                arg3 = "]]></arg>".getBytes(GatewayInterface.ENCODING);
                argindex = "\" index=\"".getBytes(GatewayInterface.ENCODING);
                // A null value closes the arg element itself with isNull, so no CDATA section
                // follows.
                argnull = "\" isNull=\"true\"/>".getBytes(GatewayInterface.ENCODING);
                end = "</messagebody></message>".getBytes(GatewayInterface.ENCODING);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        protected int type;

        public AbstractMessagePrinter(int type) {
            this.type = type;
        }


        protected void writeHead(OutputStream pw) throws IOException {
            pw.write(head1);
            pw.write(String.valueOf(type).getBytes(GatewayInterface.ENCODING));
            pw.write(head2);
        }

        /**
         * The value is written raw inside CDATA; callers choose the encoding, such as Base64.
         */
        protected void writeArg(OutputStream pw, String argName, String argVal) throws IOException {
            pw.write(arg1);
            pw.write(argName.getBytes(GatewayInterface.ENCODING));
            if (argVal == null) {
                pw.write(argnull);
            } else {
                pw.write(arg2);
                pw.write(argVal.getBytes(GatewayInterface.ENCODING));
                pw.write(arg3);
            }
        }

        protected void writeArg(OutputStream pw, String argName, String argVal, int idx) throws IOException {
            pw.write(arg1);
            pw.write(argName.getBytes(GatewayInterface.ENCODING));
            pw.write(argindex);
            pw.write(Integer.toString(idx).getBytes(GatewayInterface.ENCODING));
            if (argVal == null) {
                pw.write(argnull);
            } else {
                pw.write(arg2);
                pw.write(argVal.getBytes(GatewayInterface.ENCODING));
                pw.write(arg3);
            }
        }

        public int getMinConnectionMode() {
            return 0;
        }

        public StatMetric getStatMetric() {
            return null;
        }
    }

    /**
     * A simple implementation of {@link MessagePrinter} that takes an array of arg names and values. It's pretty simple.
     */
    public static class BasicMessage extends AbstractMessagePrinter {
        String[] names;
        String[] args;

        public BasicMessage(int type, String name1, String arg1, String name2, String arg2) {
            super(type);
            names = new String[]{name1, name2};
            args = new String[]{arg1, arg2};
        }

        public BasicMessage(int type, String[] names, String[] args) {
            super(type);
            assert names.length == args.length;
            this.names = names;
            this.args = args;
        }

        public void printMessage(OutputStream pw) throws IOException {
            writeHead(pw);
            for (int i = 0; i < names.length; i++) {
                writeArg(pw, names[i], args[i]);
            }
            pw.write(end);
        }
    }

    /**
     * A message printer for system invokes.
     */
    public static class InvokeMessage extends AbstractMessagePrinter {
        String functionName;
        String subFunction;

        String[] indexedArgs;
        List<String> argNames;
        List<String> argVals;


        /**
         * A name like "Login.logout" is split at the first dot into function and subfunction.
         */
        public InvokeMessage(String functionName) {
            super(199);

            int dot = functionName.indexOf(".");
            if (dot != -1) {
                this.functionName = functionName.substring(0, dot);
                this.subFunction = functionName.substring(dot + 1, functionName.length());
            } else {
                this.functionName = functionName;
                this.subFunction = null;
            }

        }

        public InvokeMessage(String functionName, String subFunction) {
            super(199);
            this.functionName = functionName;
            this.subFunction = subFunction;
        }

        /**
         * Each argument is Base64-serialized; null arguments stay null and are sent flagged as
         * null. Null or empty input leaves earlier indexed args in place.
         */
        public InvokeMessage setArgs(Serializable... args) throws IOException {
            if (args != null && args.length > 0) {
                String[] stringArgs = new String[args.length];
                for (int i = 0; i < args.length; i++) {
                    if (args[i] == null) {
                        stringArgs[i] = null;
                    } else {
                        stringArgs[i] = Base64.encodeObject(args[i], 2);
                    }
                }
                indexedArgs = stringArgs;
            }

            return this;
        }

        public void addArg(String name, String val) {
            if (argNames == null) {
                argNames = new ArrayList<String>();
                argVals = new ArrayList<String>();
            }
            argNames.add(name);
            argVals.add(val);
        }


        /**
         * Order on the wire: funcId, optional subFunction, indexed args, then named args.
         */
        public void printMessage(OutputStream pw) throws IOException {
            writeHead(pw);
            writeArg(pw, "funcId", functionName);

            if (subFunction != null) {
                writeArg(pw, "subFunction", subFunction);
            }
            if (indexedArgs != null) {
                for (int i = 0; i < indexedArgs.length; i++) {
                    writeArg(pw, "arg", indexedArgs[i], i);
                }
            }
            if (argNames != null) {
                for (int i = 0; i < argNames.size(); i++) {
                    writeArg(pw, argNames.get(i), argVals.get(i));
                }
            }

            pw.write(end);
        }
    }

    /**
     * Handler for exceptions that occur when trying to communicate with the Gateway.
     */
    public interface GatewayExceptionMonitor extends EventListener {
        /**
         * Implementations of this notify clients of exceptions that occur.
         *
         * @param ex The exception that has been constructed.
         */
        public void notifyGatewayException(GatewayException ex);
    }

    /**
     * Monitor for throughput out of the gateway. Used to measure throughput as it occurs and possibly bind it to a progress monitor.
     */
    public interface GatewayThroughputMonitor {
        public void onProgressUpdate(long total, double throughput);
    }


    // ======================================================
    // Stat methods

    public StatMetric getSelectQueryMetric() {
        return selectQueryMetric;
    }

    public StatMetric getSelectQueryRowMetric() {
        return selectQueryRowMetric;
    }


    // ======================================================


    void setConnectionMode(int connectionMode) {
        this.connectionMode = connectionMode;
    }

    int getConnectTimeout() {
        return connectTimeout;
    }

    void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    int getSocketTimeout() {
        return socketTimeout;
    }

    void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    int getOpcBrowseTimeout() {
        return opcBrowseTimeout;
    }

    void setOpcBrowseTimeout(int opcBrowseTimeout) {
        this.opcBrowseTimeout = opcBrowseTimeout;
    }

    public long getLastMessage() {
        return lastMessage;
    }

    /**
     * Marks the current thread's next gateway request as bypassing any concurrency checks on gateway communication.
     * This should be done sparingly!
     */
    public void setPrivilegedRequestFlag() {
        privilegedRequest.set(Boolean.TRUE);
    }

    /**
     * Set the number of max concurrent HTTP connections allowed.
     * @param concurrencyLevel the number of permits in the semaphore (number of connections)
     * Any concurrencyLevel less than 1 will be interpreted to mean that concurrency control is
     * disabled.
     */
    public void setHttpConcurrency(int concurrencyLevel) {
        // A level below 1 removes the gate; a new semaphore replaces the old one, and permits
        // still held on the old one are released to it, not the new one.
        if (concurrencyLevel < 1)
            concurrencyGate = null;
        else
            concurrencyGate = new Semaphore(concurrencyLevel);
    }

    // ---------------------------------------------------------------- data routes

    /**
     * The HTTP client of the Gateway's data routes (address + "/data/..."), made on first use. It
     * keeps its cookies in this interface's cookie store (see getCookieStore), so route requests
     * and a relayed identity-provider login run in the same Gateway session.
     */
    private HttpClient routeClient;

    /**
     * The System.nanoTime() reading until which requests fail as though the Gateway were
     * unreachable (see simulateDisconnect); 0 while no disconnect is simulated.
     */
    private volatile long simulatedDisconnectEnd;

    /**
     * The locale that handshakes report to the Gateway, for the session's translations.
     */
    private volatile Locale sessionLocale = Locale.getDefault();

    /**
     * A request to one of the Gateway's routes: the path components are joined under the
     * Gateway address, so ("data", "designer", "locales") addresses /data/designer/locales. The
     * request carries this interface's session id and scope, and the socket timeout.
     */
    public Request newHttpRequest(HttpMethod method, String... pathComponents) {
        StringBuilder path = new StringBuilder(gatewayUrlSource.toString(isSsl));
        for (String component : pathComponents) {
            path.append('/').append(URLEncoder.encode(component, StandardCharsets.UTF_8).replace("+", "%20"));
        }

        Request request = getRouteClient().newRequest(URI.create(path.toString()))
            .method(method)
            .timeout(socketTimeout, TimeUnit.MILLISECONDS)
            .headers(headers -> {
                if (!TypeUtilities.isNullOrEmpty(cookie)) {
                    headers.put(SESSION_ID_HEADER, cookie);
                }
                headers.put("X-Ignition-Scope", ApplicationScope.toCode(scope));
            });

        if (isDisconnectSimulated()) {
            request.onRequestBegin(r -> r.abort(new ConnectException("Simulated disconnect.")));
        }
        return request;
    }

    /**
     * The designer's first exchange with the Gateway: sends the version hash of this side's code
     * and the session locale, and returns what the Gateway answered. A request that fails to get
     * an answer comes back as an Unknown error response carrying the failure's message.
     */
    public HandshakeExchange handshake(String... pathComponents) {
        HandshakeRequest handshakeRequest = new HandshakeRequest(versionHashValue, sessionLocale);
        HandshakeResponse handshakeResponse;
        try {
            Request request = newHttpRequest(HttpMethod.POST, pathComponents)
                .body(new StringRequestContent("application/json;charset=UTF-8", GSON.toJson(handshakeRequest),
                    StandardCharsets.UTF_8));
            ContentResponse response = sendRouteRequest(request);
            handshakeResponse = GSON.fromJson(response.getContentAsString(), HandshakeResponse.class);
        } catch (Exception e) {
            log.debug("Handshake with the Gateway failed.", e);
            handshakeResponse = HandshakeResponse.Error.of(HandshakeResponse.Error.Code.Unknown, String.valueOf(e.getMessage()));
        }
        return new HandshakeExchange(handshakeRequest, handshakeResponse);
    }

    /**
     * Logs in through one of the Gateway's login routes. The request carries this side's build
     * number and time zone; the customizer adds the rest (project, credentials). On success the
     * session id of the result becomes this interface's session; a refused login throws with the
     * Gateway's error code and message.
     */
    public LoginResult login(Consumer<Request> customizer, String... pathComponents) throws GatewayException {
        Request request = newHttpRequest(HttpMethod.POST, pathComponents)
            .param("build_number", Integer.toString(BundleUtil.get().getPlatformVersion().getBuildNumber()))
            .param("timezone_id", timezoneId);
        customizer.accept(request);

        LoginResult result = GSON.fromJson(sendAuthAttempt(request), LoginResult.class);
        if (result == null) {
            throw newGatewayException(500, "Empty login result.");
        }
        cookie = result.sessionId();
        return result;
    }

    /**
     * Starts an identity-provider login: returns the address the user must open in a browser,
     * or null when the Gateway grants access without one.
     */
    public URI idpStart(String projectName, String... pathComponents) throws GatewayException {
        Request request = newHttpRequest(HttpMethod.POST, pathComponents)
            .param("build_number", Integer.toString(BundleUtil.get().getPlatformVersion().getBuildNumber()));
        if (projectName != null) {
            request.param("project_name", projectName);
        }

        JsonElement value = sendAuthAttempt(request);
        return value == null || value.isJsonNull() ? null : GSON.fromJson(value, URI.class);
    }

    /**
     * Ends the session through one of the Gateway's logout routes. Failures are ignored; the
     * session id is cleared only if the logout call succeeds.
     */
    public void logout(String... pathComponents) {
        try {
            ContentResponse response = sendRouteRequest(newHttpRequest(HttpMethod.POST, pathComponents));
            if (response.getStatus() == 200) {
                cookie = null;
            }
        } catch (Exception e) {
            log.debug("Error logging out.", e);
        }
    }

    /**
     * Makes every request of this interface fail for the given number of seconds, as though the
     * Gateway were unreachable, so that the reconnect handling can be tried out.
     */
    public void simulateDisconnect(int seconds) {
        log.infof("Simulating a disconnect for %d seconds.", seconds);
        simulatedDisconnectEnd = seconds > 0 ? System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds) : 0;
    }

    /**
     * The locale later handshakes report.
     */
    public void setSessionLocale(Locale locale) {
        this.sessionLocale = locale;
    }

    private boolean isDisconnectSimulated() {
        long end = simulatedDisconnectEnd;
        return end != 0 && end - System.nanoTime() > 0;
    }

    private synchronized HttpClient getRouteClient() {
        if (routeClient == null) {
            HttpClient client = HttpClientUtils.createHttpClient();
            client.setHttpCookieStore(getCookieStore());
            client.setConnectTimeout(connectTimeout);
            // Daemon threads, so an open client never keeps the application running.
            QueuedThreadPool threadPool = new QueuedThreadPool();
            threadPool.setName("GatewayInterface-http");
            threadPool.setDaemon(true);
            client.setExecutor(threadPool);
            LifeCycle.start(client);
            routeClient = client;
        }
        return routeClient;
    }

    /**
     * Stops the route client, when one was made. Called when the connection stops using this
     * interface.
     */
    synchronized void stopRouteClient() {
        if (routeClient != null) {
            LifeCycle.stop(routeClient);
            routeClient = null;
        }
    }

    private ContentResponse sendRouteRequest(Request request) throws GatewayException {
        try {
            ContentResponse response = request.send();
            lastMessage = System.currentTimeMillis();
            return response;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw newGatewayException(600, "Interrupted.", e);
        } catch (Exception e) {
            throw newGatewayException(600, e.getMessage(), e);
        }
    }

    /**
     * Sends a login-route request and returns the value of a successful attempt; a failed attempt
     * throws with the Gateway's error code and message.
     */
    private JsonElement sendAuthAttempt(Request request) throws GatewayException {
        ContentResponse response = sendRouteRequest(request);
        if (response.getStatus() != 200) {
            throw newGatewayException(602, "Post Error, error code = " + response.getStatus());
        }

        AuthAttempt attempt = GSON.fromJson(response.getContentAsString(), AuthAttempt.class);
        if (attempt instanceof AuthAttempt.Success success) {
            return success.value();
        } else if (attempt instanceof AuthAttempt.Failure failure) {
            throw newGatewayException(failure.errorCode(), failure.message());
        }
        throw newGatewayException(500, "Empty login response.");
    }

    /**
     * Internal type codes for parseBinaryBlock; they pick the decoding and the target array type.
     */
    private static final int DOUBLE = 0;
    private static final int INT = 1;
    private static final int SHORT = 2;
    private static final int LONG = 3;
    private static final int FLOAT = 4;
    private static final int DATE = 5;
}
