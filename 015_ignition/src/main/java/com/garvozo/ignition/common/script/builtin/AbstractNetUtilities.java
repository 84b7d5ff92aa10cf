/*
 * Exposes network helpers to Jython scripts under system.net: email sending, local host lookups,
 * one-shot HTTP GET, POST, PUT and DELETE calls, and a reusable HTTP client. Script entry points
 * take raw PyObject arguments plus keyword names, resolve them through PyArgumentMap against their
 * KeywordArgs declarations, fill in defaults and pass typed values on to private workers. Each
 * HTTP worker gets a configured HttpURLConnection from setupHttpConnection, which sets the method,
 * timeouts, optional basic auth, headers and optional certificate bypass. The worker then reads
 * the response, or writes a body through writeRequest first, and disconnects in a finally block.
 * Email delivery and remote server listing are abstract, so a subclass supplies them. A static
 * initializer registers a resource bundle and three JSON type descriptors once, when the class
 * loads.
 */
package com.garvozo.ignition.common.script.builtin;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.script.builtin.http.JythonHttpClient;
import com.garvozo.ignition.common.script.builtin.http.JythonHttpClientBuilder;
import com.garvozo.ignition.common.script.hints.JythonElement;
import com.garvozo.ignition.common.script.hints.JythonThrows;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.SystemLibrary;
import com.garvozo.ignition.common.script.typing.TypeDescriptor;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.TrustAllX509ExtendedTrustManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.jspecify.annotations.Nullable;
import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyFunction;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PyString;

/**
 * An abstract base to provide all network related functionality common between Designer and Gateway scopes.
 */
@SuppressWarnings("unused")
@SystemLibrary(mountPath = "system.net")
public abstract class AbstractNetUtilities {
    /**
     * The logger name is whatever ApplicationScope.getScopePrefix returns, followed by
     * ".scripting.AbstractNetUtilities".
     */
    private static final LoggerEx LOG =
            LoggerEx.newBuilder().build(String.format("%s.scripting.AbstractNetUtilities", ApplicationScope.getScopePrefix()));

    /**
     * A single shared trust manager array that setupHttpConnection passes to SSLContext.init, only
     * when a caller sets bypassCertValidation on an https URL.
     */
    private static final TrustManager[] BYPASS_TRUST_MGR = new TrustManager[] {new TrustAllX509ExtendedTrustManager()};
    /**
     * Accepts every host name for every session, and is paired with BYPASS_TRUST_MGR in
     * setupHttpConnection.
     */
    private static final HostnameVerifier BYPASS_HOSTNAME = (hostname, session) -> true;

    /**
     * Both defaults are in milliseconds: 10 seconds to connect and 60 seconds to read. The POST,
     * PUT and DELETE paths also substitute them when a caller passes a negative value.
     */
    private static final int defaultConnectTimeout = 10 * 1000;
    private static final int defaultReadTimeout = 60 * 1000;
    private static final int DEFAULT_SEND_TIMEOUT = 1000 * 60;

    /**
     * Kept for subclasses, and used to reach the script manager that runs Python callbacks for
     * HTTP clients.
     */
    protected final CommonContext commonContext;
    /**
     * Built once per instance in the constructor and shared by every script that reads this field,
     * unlike httpClient(...), which builds a new client on each call.
     */
    @JythonElement(docBundlePrefix = "AbstractNetUtilities.field")
    public final JythonHttpClient httpClient;

    static {
        // Ensure that this package is included in the search path
        // when looking up localized resources.
        BundleUtil.get()
                .addBundle(AbstractNetUtilities.class.getSimpleName(),
                        AbstractNetUtilities.class.getClassLoader(),
                        AbstractNetUtilities.class.getName().replace('.', '/')
                );

        // The three descriptors are loaded from JSON resources beside this class and then
        // registered. This runs once per class load, before any instance exists.
        TypeDescriptor response = loadDescriptor("Response.json");
        TypeDescriptor promise = loadDescriptor("Promise.json");
        TypeDescriptor httpClient = loadDescriptor("HttpClient.json");

        TypeDescriptor.register(response);
        TypeDescriptor.register(promise);
        TypeDescriptor.register(httpClient);
    }

    /**
     * getResourceAsStream resolves the name relative to this class's package, so the JSON files
     * must sit in the same package path on the classpath.
     */
    private static TypeDescriptor loadDescriptor(String name) {
        return TypeDescriptor.ofJson(AbstractNetUtilities.class.getResourceAsStream(name), TypeDescriptor.Any);
    }


    /**
     * The callback lambda calls commonContext.getScriptManager() each time a callback fires, so
     * the script manager is looked up at call time rather than captured here.
     */
    protected AbstractNetUtilities(CommonContext commonContext) {
        this.commonContext = commonContext;
        this.httpClient = JythonHttpClientBuilder.newBuilder((callback, args) ->
                commonContext.getScriptManager().runFunction(callback, args)
        ).build();
    }

    //---------------------------------------------------------------------------------------------
    // Email
    //---------------------------------------------------------------------------------------------

    /**
     * Wraps {@link #sendAuthEmail(String, String, String, String, boolean, String[], String, String, String[], byte[][], int)}
     * with <code>null</code> attachNames and <code>null</code> attachData
     */
    @NoHint
    public void sendAuthEmail(String smtp, String from, String subject, String body,
                              boolean html, String[] recips, String username, String password) {
        // Passes null for both attachment arrays, and the next overload adds the 300000 ms default
        // timeout, which is five minutes.
        sendAuthEmail(smtp, from, subject, body, html, recips, username, password, null, null);
    }

    /**
     * Wraps {@link #sendAuthEmail(String, String, String, String, boolean, String[], String, String, String[], byte[][], int)} with a
     * default timeout of <code>300000</code> milliseconds.
     */
    @NoHint
    public void sendAuthEmail(String smtp, String from, String subject, String body,
                              boolean html, String[] recips, String username, String password,
                              String[] attachNamesArg, byte[][] attachBytesArg) {
        sendAuthEmail(smtp, from, subject, body, html, recips, username, password, attachNamesArg, attachBytesArg, 300000);
    }

    /**
     * Send an email using an authenticated SMTP server.
     *
     * @param smtpAddress the SMTP server address
     * @param fromAddress the <code>from</code> address
     * @param subject the subject
     * @param body the message body
     * @param html does the body contain HTML
     * @param to the array of recipient addresses
     * @param smtpUsername the username to authenticate the SMTP connection with.
     * @param smtpPassword the password to authenticate the SMTP connection with.
     * @param attachNamesArg the array of file names to use for the attachments
     * @param attachBytesArg the byte arrays for the attachments.
     * @param timeout the timeout value (in milliseconds)
     */
    @NoHint
    public void sendAuthEmail(
            final String smtpAddress,
            final String fromAddress,
            final String subject,
            final String body,
            final boolean html,
            final String[] to,
            final String smtpUsername,
            final String smtpPassword,
            final String[] attachNamesArg,
            final byte[][] attachBytesArg,
            final int timeout) {
        // Routes to the address-based _sendEmail with a null priority and a null replyTo, so these
        // overloads never set either.
        _sendEmail(smtpAddress,
                fromAddress,
                subject,
                body,
                html,
                to,
                smtpUsername,
                smtpPassword,
                null,
                attachNamesArg,
                attachBytesArg,
                timeout,
                null);
    }

    /**
     * Script entry point for email. A non-blank smtpProfile selects the profile-based _sendEmail,
     * which also carries cc, bcc and retries. Otherwise the smtp, username and password keywords
     * go to the address-based variant, and cc, bcc and retries are read but not passed on.
     */
    @JythonElement(docBundlePrefix = "AbstractNetUtilities")
    @KeywordArgs(names = {"smtp","fromAddr","subject","body","html","to","attachmentNames","attachmentData","timeout",
            "username","password","priority","smtpProfile", "cc", "bcc", "retries", "replyTo"},
            types = {String.class,String.class,String.class,String.class,Boolean.class,String[].class,String[].class,byte[][].class,
                    Integer.class,String.class,String.class,String.class,String.class, String[].class, String[].class,
                    Integer.class, String[].class})
    public void sendEmail(PyObject[] pyArgs, String[] keywords){
        // interpretPyArgs matches positional and keyword arguments to the names declared in this
        // method's KeywordArgs, which is looked up by the name "sendEmail".
        final PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractNetUtilities.class, "sendEmail");

        String smtpProfileName = args.getStringArg("smtpProfile");
        String from = args.getStringArg("fromAddr");
        String subject = args.getStringArg("subject", "");
        String body = args.getStringArg("body", "");
        // Subject and body default to empty strings, and priority defaults to the string "3"
        // rather than a number.
        String priority = args.getStringArg("priority", "3");

        // HTML is sniffed from the body: if the first six characters equal "<html>" ignoring case,
        // html defaults to true. For example, "<HTML><b>x</b>" gives true, while "hi" is shorter
        // than six characters and gives false. An explicit html keyword still overrides this at
        // the next step.
        boolean html = false;
        if (body != null && body.length() >= 6) {
            html = body.substring(0, 6).equalsIgnoreCase("<html>");
        }

        html = args.getBooleanArg("html", html);
        String[] to = args.getStringArray("to");
        String[] cc = args.getStringArray("cc");
        String[] bcc = args.getStringArray("bcc");
        String[] replyTo = args.getStringArray("replyTo");
        String[] attachNames = args.getStringArray("attachmentNames");
        // Cast without conversion, so the argument must already be a byte[][] or null, or the cast
        // throws ClassCastException.
        byte[][] attachData = (byte[][]) args.get("attachmentData");
        // The timeout defaults to 1000 * 60 * 5 = 300000 ms, the same as the overloads above, and
        // retries defaults to 0.
        int timeout = args.getIntArg("timeout", 1000 * 60 * 5);
        int retries = args.getIntArg("retries", 0);

        // isBlank treats null, an empty string and whitespace alike, so smtpProfile="  " still
        // takes the address-based path.
        if (StringUtils.isBlank(smtpProfileName)) {
            String smtp = args.getStringArg("smtp");
            String username = args.getStringArg("username");
            String password = args.getStringArg("password");

            _sendEmail(smtp, from, subject, body, html, to, username, password,
                    priority, attachNames, attachData, timeout, replyTo);
        } else {
            _sendEmail(smtpProfileName, from, subject, body, html, to, cc, bcc,
                    attachNames, attachData, timeout, retries, priority, replyTo);
        }
    }

    //Deprecated in favor of version allowing CC/BCC
    @Deprecated
    protected abstract void _sendEmail(final String smtpAddress,
                                       final String fromAddress,
                                       final String subject,
                                       final String body,
                                       final boolean html,
                                       final String[] to,
                                       final String smtpUsername,
                                       final String smtpPassword,
                                       final String priority,
                                       final String[] attachNamesArg,
                                       final byte[][] attachBytesArg,
                                       final int timeout,
                                       String[] replyTo
    );

    /**
     * Subclass hook for profile-based delivery. When it is called from sendEmail, profileName is
     * never blank.
     */
    protected abstract void _sendEmail(final String profileName,
                                       final String fromAddress,
                                       final String subject,
                                       final String body,
                                       final boolean html,
                                       final String[] to,
                                       final String[] cc,
                                       final String[] bcc,
                                       final String[] attachNamesArg,
                                       final byte[][] attachBytesArg,
                                       final int timeout,
                                       int retries,
                                       String priority,
                                       final String[] replyTo
    );

    /**
     * Resolves the local host and returns its textual IP address, or null when the local host name
     * cannot be resolved.
     */
    @JythonElement(docBundlePrefix = "AbstractNetUtilities")
    public static String getIpAddress(){
        try {
            return InetAddress.getLocalHost().getHostAddress();
        }
        catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * Same lookup as getIpAddress, but returns the local host name, or null on an
     * UnknownHostException.
     */
    @JythonElement(docBundlePrefix = "AbstractNetUtilities")
    public static String getHostName(){
        try {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e) {
            return null;
        }
    }

    //---------------------------------------------------------------------------------------------
    // HTTP
    //---------------------------------------------------------------------------------------------
    @JythonElement(docBundlePrefix = "AbstractNetUtilities")
    @KeywordArgs(names = {"url","connectTimeout","readTimeout","username","password","headerValues",
            "bypassCertValidation", "useCaches", "throwOnError"}, types = {String.class,Integer.class,Integer.class,String.class,
            String.class,PyDictionary.class,Boolean.class,Boolean.class, Boolean.class})
    public static String httpGet(PyObject[] pyArgs, String[] keywords){
        // Parses the script arguments against the KeywordArgs declared for "httpGet".
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractNetUtilities.class, "httpGet");

        String url = args.getStringArg("url");
        int connectTimeout = args.getIntArg("connectTimeout", defaultConnectTimeout);
        int readTimeout = args.getIntArg("readTimeout", defaultReadTimeout);
        // Certificate bypass is off by default and throwOnError is on. Password defaults to "", so
        // supplying only a username still sends the form "user:" in the auth header.
        Boolean bypassCertValidation = args.getBooleanArg("bypassCertValidation", Boolean.FALSE);
        String username = args.getStringArg("username");
        String password = args.getStringArg("password", "");
        boolean useCaches = args.getBooleanArg("useCaches", true);
        boolean throwOnError = args.getBooleanArg("throwOnError", Boolean.TRUE);

        // Declared outside the try so that the IOException handler can read the error stream and
        // the finally block can disconnect.
        HttpURLConnection con = null;

        try {
            // headerValues is optional, and a null dictionary gives a null map, which means no
            // extra headers are set.
            Map<String,String> headerValues = pyDictToMap((PyDictionary)args.getArg("headerValues"));

            con = setupHttpConnection(url, "GET", connectTimeout, readTimeout,
                    username, password, headerValues, bypassCertValidation);
            // setupHttpConnection enables output for every method. GET turns it back off because
            // no request body is written.
            con.setDoOutput(false);
            con.setUseCaches(useCaches);

            // IOUtils.toString without a charset decodes with the platform default charset,
            // whereas writeRequest used by POST and PUT decodes as UTF-8.
            return IOUtils.toString(con.getInputStream());
        }
        catch (IOException e) {
            // HttpURLConnection throws IOException from getInputStream for HTTP error statuses.
            // With throwOnError false, the error body is returned instead, so a 404 with an HTML
            // page returns that page's text. When there is no error stream, as when the connection
            // is refused, the IOError is raised anyway.
            if (!throwOnError && con != null && con.getErrorStream() != null) {
                try {
                    return IOUtils.toString(con.getErrorStream());
                }
                catch (IOException ioe) {
                    throw Py.IOError(ioe);
                }
            }
            else {
                throw Py.IOError(e);
            }
        }
        catch (Exception e) {
            // Anything other than an IOException, such as a malformed URL or a failure setting up
            // the SSL context, reaches the script as a Java error.
            throw Py.JavaError(e);
        }
        finally {
            try {
                // Failures while disconnecting are swallowed so they cannot replace the returned
                // value or the exception already in flight.
                if (con != null) {con.disconnect();}
            }
            catch (Exception ignore) {}
        }
    }

    /**
     * Run HTTP POST to a URL
     *
     * @param url final destination of the post
     * @param params parameters to be sent as a form-encoded request body.
     */
    @NoHint
    public static String httpPost(@ScriptArg("url")final String url,
                                  @ScriptArg("postParams") final PyDictionary params) {
        // Sends the dictionary as a form-encoded body with fixed 10000 ms and 60000 ms timeouts,
        // matching the defaults. It sends no auth and no extra headers, does not bypass
        // certificates, and raises on HTTP errors.
        final String contentType = "application/x-www-form-urlencoded";
        String queryString = createQueryString(params);

        return  httpPost(url, contentType, queryString, 10000, 60000, null, null, null, false, true);
    }

    @JythonElement(docBundlePrefix = "AbstractNetUtilities")
    @KeywordArgs(names = {"url","contentType", "postData","connectTimeout","readTimeout","username","password",
            "headerValues","bypassCertValidation", "throwOnError"}, types = {String.class,String.class,String.class,Integer.class,
            Integer.class,String.class,String.class,PyDictionary.class,Boolean.class,Boolean.class})
    public static String httpPost(PyObject[] pyArgs, String[] keywords) {

        if((keywords != null && keywords.length != 0) || (pyArgs == null || pyArgs.length != 2 || !(pyArgs[0] instanceof PyString) || !(pyArgs[1] instanceof PyDictionary))){
            final PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractNetUtilities.class, "httpPost");

            String url = args.getStringArg("url");
            String postData = args.getStringArg("postData");
            int connectTimeout = args.getIntArg("connectTimeout", defaultConnectTimeout);
            int readTimeout = args.getIntArg("readTimeout", defaultReadTimeout);
            // contentType has no default on this path, so a missing value reaches the worker as
            // null, unlike PUT, which falls back to form encoding.
            String contentType = args.getStringArg("contentType");
            Boolean bypassCert = args.getBooleanArg("bypassCertValidation", Boolean.FALSE);
            String user = args.getStringArg("username");
            String pw = args.getStringArg("password", "");
            Boolean throwOnError = args.getBooleanArg("throwOnError", Boolean.TRUE);

            return httpPost(url, contentType, postData, connectTimeout, readTimeout, user, pw, (PyDictionary) args
                    .getArg("headerValues"), bypassCert, throwOnError);
        }

        // Legacy path: the URL is taken with toString and the dictionary becomes the form body.
        return httpPost(pyArgs[0].toString(), (PyDictionary) pyArgs[1]);
    }

    /**
     * Shared POST worker. Negative timeouts are replaced with the defaults while zero is kept, and
     * HttpURLConnection treats zero as an infinite timeout. For example, connectTimeout -1 becomes
     * 10000.
     */
    private static String httpPost(String url, String contentType, String postData,
                                   int connectTimeout, int readTimeout, String username,
                                   String password, PyDictionary headerParams, boolean bypassCertValidation, boolean throwOnError) {
        HttpURLConnection con = null;
        if (connectTimeout < 0) {
            connectTimeout = defaultConnectTimeout;
        }
        if (readTimeout < 0) {
            readTimeout = defaultReadTimeout;
        }

        try {
            final Map<String,String> headerValues = pyDictToMap(headerParams);
            // defaultString turns a null password into "" before the Authorization header is
            // built.
            con = setupHttpConnection(url, "POST", connectTimeout, readTimeout, username, StringUtils.defaultString(password), headerValues, bypassCertValidation);
            // Set after setupHttpConnection has applied headerValues, so it replaces a header
            // given there under the same name.
            con.setRequestProperty("Content-type", contentType);

            // writeRequest sends the body and returns the UTF-8 decoded response.
            return writeRequest(con, postData);
        }
        catch (IOException e) {
            // Same error-body fallback as httpGet: an HTTP error status returns the server's error
            // text only when throwOnError is false and an error stream exists.
            if (!throwOnError && con != null && con.getErrorStream() != null) {
                try {
                    return IOUtils.toString(con.getErrorStream());
                }
                catch (IOException ioe) {
                    throw Py.IOError(ioe);
                }
            }
            else {
                throw Py.IOError(e);
            }
        }
        catch (Exception e) {
            throw Py.JavaError(e);
        }
        finally {
            try {
                if (con != null) {con.disconnect();}
            }
            catch (Exception ignore) {}
        }
    }

    /**
     * Run HTTP PUT to a URL
     *
     * @param url final destination of the put
     * @param params parameters to be sent as a form-encoded request body.
     */
    @NoHint
    public static String httpPut(@ScriptArg("url")String url, @ScriptArg("putParams") PyDictionary params) {
        // Legacy PUT form: the dictionary becomes a form-encoded body with the fixed 10000 ms and
        // 60000 ms timeouts, and no auth, headers or certificate bypass.
        final String contentType = "application/x-www-form-urlencoded";
        String queryString = createQueryString(params);

        // The PUT worker has no throwOnError flag, so PUT always raises on an HTTP error status.
        return  httpPut(url, contentType, queryString, 10000, 60000, null, null, null, false);
    }

    @JythonElement(docBundlePrefix = "AbstractNetUtilities")
    @KeywordArgs(names = {"url","contentType","putData","connectTimeout","readTimeout","username","password",
            "headerValues","bypassCertValidation"}, types = {String.class,String.class,String.class,Integer.class,
            Integer.class,String.class,String.class,PyDictionary.class,Boolean.class})
    public static String httpPut(PyObject[] pyArgs, String[] keywords) {

        // Uses the same two-argument dispatch rule as httpPost: a string plus a dictionary, with
        // no keywords, goes to the legacy form-encoding overload.
        if((keywords != null && keywords.length != 0) || (pyArgs == null || pyArgs.length != 2 || !(pyArgs[0] instanceof PyString) || !(pyArgs[1] instanceof PyDictionary))){
            final PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractNetUtilities.class, "httpPut");

            String url = args.getStringArg("url");
            String putData = args.getStringArg("putData");
            int connectTimeout = args.getIntArg("connectTimeout", defaultConnectTimeout);
            int readTimeout = args.getIntArg("readTimeout", defaultReadTimeout);
            String contentType = args.getStringArg("contentType");
            Boolean bypassCert = args.getBooleanArg("bypassCertValidation", Boolean.FALSE);
            String user = args.getStringArg("username");
            String pw = args.getStringArg("password", "");

            return httpPut(url, contentType, putData, connectTimeout, readTimeout, user, pw, (PyDictionary) args.getArg("headerValues"), bypassCert);
        }
        return httpPut(pyArgs[0].toString(), (PyDictionary) pyArgs[1]);
    }

    /**
     * Same steps as the POST worker, except that it has no error-body fallback and it defaults the
     * content type.
     */
    private static String httpPut(String url, String contentType, String putData,
                                  int connectTimeout, int readTimeout, String username,
                                  String password, PyDictionary headerParams, boolean bypassCertValidation) {
        HttpURLConnection con = null;
        if (connectTimeout < 0) {
            connectTimeout = defaultConnectTimeout;
        }
        if (readTimeout < 0) {
            readTimeout = defaultReadTimeout;
        }

        try {
            final Map<String,String> headerValues = pyDictToMap(headerParams);
            con = setupHttpConnection(url, "PUT", connectTimeout, readTimeout, username, StringUtils.defaultString(password), headerValues, bypassCertValidation);
            // A null contentType falls back to application/x-www-form-urlencoded, while an
            // explicit value is used as given.
            con.setRequestProperty("Content-type", StringUtils.defaultString(contentType, "application/x-www-form-urlencoded"));

            return writeRequest(con, putData);
        }
        catch (IOException e) {
            // Every IOException is raised, including one caused by an HTTP error status, and the
            // error body is never returned.
            throw Py.IOError(e);
        }
        catch (Exception e) {
            throw Py.JavaError(e);
        }
        finally {
            try {
                if (con != null) {con.disconnect();}
            }
            catch (Exception ignore) {}
        }
    }

    @JythonElement(docBundlePrefix = "AbstractNetUtilities")
    @KeywordArgs(names = {"url","contentType","connectTimeout","readTimeout","username",
            "password","headerValues","bypassCertValidation"}, types = {String.class,String.class,Integer.class,Integer.class,
            String.class,String.class,PyDictionary.class,Boolean.class})
    public static String httpDelete(PyObject[] pyArgs, String[] keywords) {
        // DELETE has no throwOnError keyword, so HTTP error statuses always surface as IOError.
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractNetUtilities.class, "httpDelete");

        String url = args.getStringArg("url");
        int connectTimeout = args.getIntArg("connectTimeout", defaultConnectTimeout);
        int readTimeout = args.getIntArg("readTimeout", defaultReadTimeout);
        String username = args.getStringArg("username");
        String password = args.getStringArg("password", "");
        String contentType = args.getStringArg("contentType");
        Boolean bypassCert = args.getBooleanArg("bypassCertValidation", Boolean.FALSE);

        // Negative timeouts fall back to the defaults, while zero passes through as an infinite
        // timeout.
        if (connectTimeout < 0) {
            connectTimeout = defaultConnectTimeout;
        }
        if (readTimeout < 0) {
            readTimeout = defaultReadTimeout;
        }

        HttpURLConnection con = null;

        try {
            final Map<String,String> headerValues = pyDictToMap((PyDictionary)args.getArg("headerValues"));

            // No body is written for DELETE. Output stays enabled from setupHttpConnection, and
            // the response is read directly.
            con = setupHttpConnection(url, "DELETE", connectTimeout, readTimeout,
                    username, password, headerValues, bypassCert);
            // A missing contentType is passed through as null.
            con.setRequestProperty("Content-type", contentType);

            // Decoded with the platform default charset, like GET.
            return IOUtils.toString(con.getInputStream());
        }
        catch (IOException e) {
            throw Py.IOError(e);
        }
        catch (Exception e) {
            throw Py.JavaError(e);
        }
        finally {
            try {
                if (con != null) {con.disconnect();}
            }
            catch (Exception ignore) {}
        }
    }

    /**
     * Returns a new {@link JythonHttpClient} with the settings specified.
     */
    @JythonElement(docBundlePrefix = "AbstractNetUtilities")
    @KeywordArgs(names = {"timeout", "bypassCertValidation", "username", "password",
            "proxy", "cookiePolicy", "redirectPolicy", "version", "customizer"},
            types = {Long.class, Boolean.class, String.class, String.class,
                    String.class, String.class, String.class, String.class, PyFunction.class}
    )
    @JythonThrows({"ValueError", "TypeError"})
    public JythonHttpClient httpClient(PyObject[] pyArgs, String[] keywords) throws Exception {
        // Builds a new client from the script arguments on every call. Callbacks are routed
        // through the script manager, which is looked up when each callback runs.
        return JythonHttpClient.buildHttpClient(pyArgs, keywords, (callback, argsArray) ->
                commonContext.getScriptManager().runFunction(callback, argsArray)
        );
    }

    @JythonElement(docBundlePrefix = "AbstractNetUtilities")
    @KeywordArgs(names = {"runningOnly"}, types = { Boolean.class })
    public List<String> getRemoteServers(PyObject[] values, String[] keywords) throws Exception {
        // runningOnly defaults to false, and the subclass decides what counts as a running server.
        final PyArgumentMap args = PyArgumentMap.interpretPyArgs(values, keywords, AbstractNetUtilities.class, "getRemoteServers");
        final Boolean getRunningOnly = args.getBooleanArg("runningOnly",Boolean.FALSE);

        return getRemoteServers(getRunningOnly);
    }

    /**
     * Subclass hook. The runningOnly value comes from the script entry point above, after defaults
     * are applied.
     */
    protected abstract List<String> getRemoteServers(Boolean runningOnly) throws Exception;


    //---------------------------------------------------------------------------------------------
    // Helpers
    //---------------------------------------------------------------------------------------------

    private static String createQueryString(final PyDictionary params) {
        // Builds key=value pairs in the order the dictionary's keys() list returns them,
        // URL-encoding both sides as UTF-8 from their Python str() form. For example, {"a b": 1,
        // "c": "x&y"} gives "a+b=1&c=x%26y", and an empty dictionary gives "".
        StringBuilder sb = new StringBuilder();

        final PyList keys = params.keys();
        for (int i = 0; i < keys.__len__(); i++) {
            final PyObject key = keys.__finditem__(i);
            final PyObject val = params.__getitem__(key);
            sb.append(URLEncoder.encode(key.__str__().toString(), StandardCharsets.UTF_8));
            sb.append("=");
            sb.append(URLEncoder.encode(val.__str__().toString(), StandardCharsets.UTF_8));
            // The separator is written only between pairs, so the result never ends with "&".
            if (i < keys.__len__() - 1) {
                sb.append("&");
            }
        }

        return sb.toString();
    }

    /**
     * The order matters: the body must be fully written and the writer closed before
     * getInputStream is called, because reading the input is what completes the request and
     * fetches the response.
     */
    private static String writeRequest(HttpURLConnection con, String data) throws IOException {
        // A null body is written as an empty string. Closing the writer flushes the UTF-8 bytes
        // and closes the output stream.
        try (Writer writer = new OutputStreamWriter(con.getOutputStream(), StandardCharsets.UTF_8)) {
            writer.write(StringUtils.defaultString(data));
        }
        StringBuilder sb = new StringBuilder();
        // The response is read in 1024-character chunks and always decoded as UTF-8, whatever
        // charset the server declares.
        try (Reader reader = new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8)) {
            char[] buf = new char[1024];
            int charsRead;
            while ((charsRead = reader.read(buf)) != -1) {
                sb.append(buf, 0, charsRead);
            }
        }

        return sb.toString();
    }

    private static HttpURLConnection setupHttpConnection(String url,
                                                         String method,
                                                         int connectTimeout,
                                                         int readTimeout,
                                                         String username,
                                                         String password,
                                                         Map<String, String> headerValues,
                                                         boolean bypassCertValidation
    ) throws Exception {

        // openConnection does not connect yet. A URL whose connection is not an HttpURLConnection
        // fails this cast, and the callers report that as a Java error.
        HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
        // The bypass applies only to https connections, so for plain http the flag has no effect.
        // The warning goes through logOncePerMinute.
        if (bypassCertValidation && (con instanceof HttpsURLConnection)) {
            LogUtil.logOncePerMinute(LOG, Level.WARN, String.format(
                    "Bypassing certificate validation and hostname verification " +
                    "is highly insecure and should only be used for testing purposes [%s %s]",
                    url, method
            ));

            // Creates a new TLS context for each bypassed connection, using the accept-all trust
            // manager. The null key managers and null random source select the defaults.
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, BYPASS_TRUST_MGR, null);
            ((HttpsURLConnection) con).setSSLSocketFactory(sc.getSocketFactory());
            ((HttpsURLConnection) con).setHostnameVerifier(BYPASS_HOSTNAME);
        }

        try {
            // The ProtocolException can be ignored because the callers in this class pass only
            // GET, POST, PUT or DELETE.
            con.setRequestMethod(method);
        }
        catch (ProtocolException ignore) {
            /* only standard methods are passed in here, so this is not expected */
        }
        con.setConnectTimeout(connectTimeout);
        con.setReadTimeout(readTimeout);
        // Output and input are enabled for every method here, and only httpGet turns output back
        // off.
        con.setDoOutput(true);
        con.setDoInput(true);

        // Basic auth is added only for a non-blank username. For example, "bob" and "pw" encode
        // "bob:pw" to give "Basic Ym9iOnB3". Newlines are stripped so a line-wrapped encoding
        // still forms one header value.
        if (!StringUtils.isBlank(username)) {
            String authToken = Base64
                    .encodeBytes((username + ":" + password).getBytes(StandardCharsets.UTF_8))
                    .replace("\n", "");
            con.setRequestProperty("Authorization", "Basic " + authToken);
        }

        // Headers are applied after the auth header, so an "Authorization" entry in headerValues
        // replaces the computed one.
        if (headerValues != null) {
            for (Map.Entry<String, String> e : headerValues.entrySet()) {
                con.setRequestProperty(e.getKey(), e.getValue());
            }
        }

        return con;
    }

    /**
     * A null dictionary gives a null map, which callers treat as no headers. Keys and values are
     * converted with their Python str() form. Two keys with the same string form, such as 1 and
     * "1", collapse into one entry, and the later one in key order wins.
     */
    private static @Nullable Map<String,String> pyDictToMap(@Nullable final PyDictionary dict){
        if(dict == null){
            return null;
        }
        Map<String,String> ret = new HashMap<>();

        final PyList keys = dict.keys();
        for (int i = 0; i < keys.__len__(); i++) {
            final PyObject key = keys.__finditem__(i);
            final PyObject val = dict.__getitem__(key);
            ret.put(TypeUtilities.toString(key.__str__()), TypeUtilities.toString(val.__str__()));
        }

        return ret;
    }

    /**
     * Construct the HTTP Content-Type with charset.
     *
     * @param isHtml    Does the body contain HTML.
     *
     * @return The formatted email header Content-type value. UTF-8 will be used or default charset if UTF-8 is unsupported.
     */
    protected String generateEmailContentType(final boolean isHtml) {
        // For example, isHtml true gives text/html; charset="UTF-8" when UTF-8 is supported. The
        // charset name is always quoted.
        return (isHtml ? "text/html" : "text/plain") + "; charset=\""
            + (Charset.isSupported("UTF-8") ? "UTF-8" : Charset.defaultCharset().name()) + "\"";
    }

}
