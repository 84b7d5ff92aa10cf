package com.garvozo.ignition.common.script.builtin;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.script.PyArgParser;
import com.garvozo.ignition.common.script.builtin.http.CookieManager;
import com.garvozo.ignition.common.script.builtin.http.JythonHttpClient;
import com.garvozo.ignition.common.script.builtin.http.JythonHttpClientBuilder;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;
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
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyFunction;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PyString;

/**
 * Exposed to scripts under system.net. Subclasses supply email sending and the remote server list.
 * The HTTP helpers are static and share setupHttpConnection.
 */
@PythonBuiltinLib(
    mountPath = "system.net",
    scope = "A"
)
public abstract class AbstractNetUtilities {

    /**
     * The logger name carries the scope prefix, so each application scope logs under its own name.
     */
    private static final LoggerEx LOG = LoggerEx.newBuilder()
        .build(String.format("%s.scripting.AbstractNetUtilities", ApplicationScope.getScopePrefix()));

    /**
     * Used as the only trust manager when a caller asks to bypass certificate validation.
     */
    private static final TrustManager[] BYPASS_TRUST_MGR = new TrustManager[] { new TrustAllX509ExtendedTrustManager() };
    /**
     * Accepts every host name. It is installed only together with BYPASS_TRUST_MGR.
     */
    private static final HostnameVerifier BYPASS_HOSTNAME = (hostname, session) -> true;

    /**
     * Both defaults are in milliseconds. They apply when a timeout argument is missing, and in
     * post, put and delete also when it is negative.
     */
    private static final int defaultConnectTimeout = 10 * 1000;  //10 seconds
    private static final int defaultReadTimeout = 60 * 1000;     // 60 seconds

    protected final CommonContext commonContext;

    static {
        // Registered once, at class load, under the simple class name. The base path is the full
        // class name with '.' replaced by '/'.
        BundleUtil.get().addBundle(
            AbstractNetUtilities.class.getSimpleName(),
            AbstractNetUtilities.class.getClassLoader(),
            AbstractNetUtilities.class.getName().replace('.', '/')
        );
    }

    protected AbstractNetUtilities(CommonContext commonContext) {
        this.commonContext = commonContext;
    }

    /**
     * Send an authenticated email without attachments.
     */
    @NoHint
    public void sendAuthEmail(String smtp, String from, String subject, String body, boolean html, String[] recips,
                              String username, String password) {
        // Delegates with null attachment names and data.
        sendAuthEmail(smtp, from, subject, body, html, recips, username, password, null, null);
    }

    /**
     * Send an authenticated email with attachments
     */
    @NoHint
    public void sendAuthEmail(String smtp, String from, String subject, String body, boolean html, String[] recips,
                              String username, String password, String[] attachNamesArg, byte[][] attachBytesArg) {
        // The default timeout is 5 * 60000 = 300000 ms, five minutes, the same default sendEmail
        // uses.
        sendAuthEmail(smtp, from, subject, body, html, recips, username, password, attachNamesArg, attachBytesArg, 5 * 60000);
    }

    /**
     * Send an authenticated email with attachments and timeout
     */
    @NoHint
    public void sendAuthEmail(String smtp, String from, String subject, String body, boolean html, String[] recips,
                              String username, String password, String[] attachNamesArg, byte[][] attachBytesArg, int timeout) {
        // Goes to the server-based overload with no priority and no reply-to addresses.
        _sendEmail(smtp, from, subject, body, html, recips, username, password, null, attachNamesArg, attachBytesArg, timeout, null);
    }

    /**
     * Without smtpProfile the message goes straight to the smtp host with optional credentials.
     * cc, bcc and retries are passed on only when a profile is used.
     */
    @ScriptFunction(docBundlePrefix = "AbstractNetUtilities")
    @KeywordArgs(names = {"smtp", "fromAddr", "subject", "body", "html", "to", "attachmentNames",
        "attachmentData", "timeout", "username", "password", "priority", "smtpProfile", "cc", "bcc", "retries",
        "replyTo"}, types = {String.class, String.class, String.class, String.class, Boolean.class, String[].class,
        String[].class, byte[][].class, Integer.class, String.class, String.class, String.class, String.class,
        String[].class, String[].class, Integer.class, String[].class})
    public void sendEmail(PyObject[] pyArgs, String[] keywords) {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractNetUtilities.class, "sendEmail");

        String smtpProfileName = args.getStringArg("smtpProfile");
        String from = args.getStringArg("fromAddr");
        String subject = args.getStringArg("subject", "");
        String body = args.getStringArg("body", "");
        // Priority is handed on as text, "3" when not given.
        String priority = args.getStringArg("priority", "3");

        //If the message is formatted as HTML, html defaults to true
        boolean html = false;
        // A body starting with "<html>", in any case, makes HTML the default. An explicit html
        // argument still wins. Bodies under six characters default to plain text.
        if (body != null && body.length() >= 6) {
            html = body.substring(0, 6).equalsIgnoreCase("<html>");
        }

        html = args.getBooleanArg("html", html);
        String[] to = args.getStringArray("to");
        String[] cc = args.getStringArray("cc");
        String[] bcc = args.getStringArray("bcc");
        String[] replyTo = args.getStringArray("replyTo");
        String[] attachNames = args.getStringArray("attachmentNames");
        // Unchecked cast: a value of any other type throws ClassCastException here.
        byte[][] attachData = (byte[][]) args.get("attachmentData");
        // 300000 ms is five minutes.
        int timeout = args.getIntArg("timeout", 300000);
        int retries = args.getIntArg("retries", 0);

        // A blank profile name, not only a missing one, selects the direct server path.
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

    /**
     * Sends an email through the given SMTP server.
     *
     * @deprecated replaced by {@link #_sendEmail(String, String, String, String, boolean, String[], String[],
     * String[], String[], byte[][], int, int, String, String[])}
     */
    @Deprecated
    protected abstract void _sendEmail(final String smtp, final String from, final String subject, final String body, final boolean html,
                                       final String[] recips, String username, String password, final String priority,
                                       final String[] attachNamesArg, final byte[][] attachBytesArg, final int timeout,
                                       final String[] replyTo);

    /**
     * Custom send_email implementation based on the smtpProfile
     */
    protected abstract void _sendEmail(String smtpProfileName, String from, String subject, String body, boolean html,
                                       String[] to, String[] cc, String[] bcc, String[] attachmentNames,
                                       byte[][] attachmentData, int timeout, int retries, String priority,
                                       String[] replyTo);

    /**
     * Resolve this device's IP address.
     *
     * @return the IP address.
     */
    @ScriptFunction(docBundlePrefix = "AbstractNetUtilities")
    public static String getIpAddress() {
        // Returns null rather than throwing when the local host cannot be resolved.
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * Resolve this device's host name.
     *
     * @return the host name.
     */
    @ScriptFunction(docBundlePrefix = "AbstractNetUtilities")
    public static String getHostName() {
        // Returns null rather than throwing when the local host cannot be resolved.
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * Send an HTTP GET to the URL specified and return the response as a string.
     *
     * @param url The URL to perform the GET method on.
     * @param connectTimeout - the time in milliseconds to wait for the connection to succeed before timing out.
     * 0 is interpreted as an infinite timeout. If this parameter is not specified, a default value of 10000ms (10s) will be used.
     * @param readTimeout - the time in milliseconds to wait for data to be available to read. 0 is interpreted
     * as an infinite timeout. If this parameter is not specified, a default value of 60000ms (60s) will be used
     * @param username the username to authorize, can be left blank.
     * @param password the password to authorize, can be left blank.
     * @param headerValues a dictionary of extra HTTP header parameters that should be included in the request. Will be null
     * if not specified by the user.
     * @param bypassCertValidation a boolean representing whether or not to bypass certificate and hostname verification.
     * This should only be used for testing purposes as it is highly insecure.
     * @return the response string.
     * @throws java.net.SocketTimeoutException if the timeout determined by the specified connectTimeout
     * and/or readTimeout parameters is exceeded while waiting for the response.
     */
    @ScriptFunction(docBundlePrefix = "AbstractNetUtilities")
    @KeywordArgs(names = {"url", "connectTimeout", "readTimeout", "username", "password", "headerValues", "bypassCertValidation", "useCaches", "throwOnError"},
        types = {String.class, Integer.class, Integer.class, String.class, String.class, PyDictionary.class, Boolean.class, Boolean.class, Boolean.class})
    public static String httpGet(final PyObject[] pyArgs, final String[] keywords) {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractNetUtilities.class, "httpGet");

        final String url = args.getStringArg("url");
        final int connectTimeout = args.getIntArg("connectTimeout", defaultConnectTimeout);
        final int readTimeout = args.getIntArg("readTimeout", defaultReadTimeout);
        final Boolean bypassCertValidation = args.getBooleanArg("bypassCertValidation", Boolean.FALSE);
        final String username = args.getStringArg("username");
        // The password defaults to "", so the Basic auth text never contains the word "null" for a
        // missing password.
        final String password = args.getStringArg("password", "");
        final boolean useCaches = args.getBooleanArg("useCaches", true);
        final boolean throwOnError = args.getBooleanArg("throwOnError", Boolean.TRUE);

        HttpURLConnection con = null;
        try {
            // A missing headerValues gives a null map, and then no extra headers are set.
            Map<String, String> headerValues = pyDictToMap((PyDictionary) args.getArg("headerValues"));
            con = setupHttpConnection(url, "GET", connectTimeout, readTimeout, username, password, headerValues, bypassCertValidation);
            // setupHttpConnection enables output for every method. A GET sends no body, so output
            // is turned off again.
            con.setDoOutput(false);
            con.setUseCaches(useCaches);

            return IOUtils.toString(con.getInputStream());
        } catch (IOException e) {
            // With throwOnError false, a failed request whose server sent an error body returns
            // that body. Failing before a connection exists, or with no error body, still raises
            // IOError.
            if (throwOnError || con == null || con.getErrorStream() == null) {
                throw Py.IOError(e);
            }

            try {
                return IOUtils.toString(con.getErrorStream());
            } catch (IOException ioe) {
                throw Py.IOError(ioe);
            }
        } catch (Exception e) {
            throw Py.JavaError(e);
        } finally {
            // Disconnect failures are ignored so they cannot replace the result or an exception
            // already thrown.
            try {
                if (con != null) {
                    con.disconnect();
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Send a post to the specified URL with the parameters in postParams encoded in the body of the request
     *
     * @param url The URL to perform the post method on.
     * @param postParams a dictionary of key/value pairs that will be posted as URL parameters.
     * @return the response string.
     */
    @ScriptFunction(docBundlePrefix = "AbstractNetUtilities")
    public static String httpPost(@ScriptArg("url") String url,
                                  @ScriptArg("postParams") PyDictionary postParams) {
        // The dictionary form always sends a form-encoded body. It uses default timeouts, no
        // credentials and no extra headers, keeps validation on, and throws on error.
        String contentType = "application/x-www-form-urlencoded";
        String postData = createQueryString(postParams);
        return httpPost(url, contentType, postData, defaultConnectTimeout, defaultReadTimeout, null, null, null, false, true);
    }

    /**
     * Sends a post message to the specified url and waits for a response.
     *
     * @param url The URL to perform the post method on.
     * @param postData the body of the post message that will be transmitted.
     * @param connectTimeout - the time in milliseconds to wait for the connection to succeed before timing out.
     * 0 is interpreted as an infinite timeout. If this parameter is not specified, a default value of 10000ms (10s) will be used.
     * @param readTimeout - the time in milliseconds to wait for data to be available to read. 0 is interpreted
     * as an infinite timeout. If this parameter is not specified, a default value of 60000ms (60s) will be used
     * @param contentType The MIME type to set the content-type header as.
     * @param username the username to authorize, can be left blank.
     * @param password the password to authorize, can be left blank.
     * @param headerValues a dictionary of extra HTTP header parameters that should be included in the request. Will be null
     * if not specified by the user.
     * @param bypassCertValidation a boolean representing whether or not to bypass certificate and hostname verification.
     * This should only be used for testing purposes as it is highly insecure.
     * @param throwOnError a boolean denoting whether or not an exception will be thrown upon error.
     * @return the response string.
     * @throws java.net.SocketTimeoutException if the timeout determined by the specified connectTimeout
     * and/or readTimeout parameters is exceeded while waiting for the response.
     */
    @ScriptFunction(docBundlePrefix = "AbstractNetUtilities")
    @KeywordArgs(names = {"url", "contentType", "postData", "connectTimeout", "readTimeout", "username", "password",
        "headerValues", "bypassCertValidation", "throwOnError"}, types = {String.class, String.class, String.class,
        Integer.class, Integer.class, String.class, String.class, PyDictionary.class, Boolean.class, Boolean.class})
    public static String httpPost(final PyObject[] pyArgs, final String[] keywords) {
        // A plain positional call with a string and a dictionary goes to the form-encoding
        // overload. Any keyword, or other argument types, goes through the parser, where the
        // second positional argument is contentType.
        if ((keywords == null || keywords.length == 0) &&
            pyArgs != null && pyArgs.length == 2 &&
             pyArgs[0] instanceof PyString && pyArgs[1] instanceof PyDictionary) {

            return httpPost(pyArgs[0].toString(), (PyDictionary) pyArgs[1]);
        }

        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractNetUtilities.class, "httpPost");

        final String url = args.getStringArg("url");
        final String postData = args.getStringArg("postData");
        final int connectTimeout = args.getIntArg("connectTimeout", defaultConnectTimeout);
        final int readTimeout = args.getIntArg("readTimeout", defaultReadTimeout);
        final String contentType = args.getStringArg("contentType");
        final Boolean bypassCert = args.getBooleanArg("bypassCertValidation", Boolean.FALSE);
        final String user = args.getStringArg("username");
        final String pw = args.getStringArg("password", "");
        final Boolean throwOnError = args.getBooleanArg("throwOnError", Boolean.TRUE);

        return httpPost(url, contentType, postData, connectTimeout, readTimeout, user, pw,
            (PyDictionary) args.getArg("headerValues"), bypassCert, throwOnError);
    }

    private static String httpPost(String url, String contentType, String postData, int connectTimeout, int readTimeout,
                                   String username, String password, PyDictionary headerParams, boolean bypassCertValidation,
                                   boolean throwOnError) {
        HttpURLConnection con = null;
        // Negative timeouts fall back to the defaults. 0 passes through and means no timeout.
        if (connectTimeout < 0) {
            connectTimeout = defaultConnectTimeout;
        }
        if (readTimeout < 0) {
            readTimeout = defaultReadTimeout;
        }
        try {
            Map<String, String> headerValues = pyDictToMap(headerParams);
            con = setupHttpConnection(url, "POST", connectTimeout, readTimeout, username, StringUtils.defaultString(password), headerValues, bypassCertValidation);
            // Set after setupHttpConnection, so it replaces a "Content-type" entry of the same
            // name given in headerValues.
            con.setRequestProperty("Content-type", contentType);
            return writeRequest(con, postData);
        }
        catch (IOException e) {
            if (throwOnError || con == null || con.getErrorStream() == null) {
                throw Py.IOError(e);
            }

            try {
                return IOUtils.toString(con.getErrorStream());
            }
            catch (IOException ioe) {
                throw Py.IOError(ioe);
            }
        }
        catch (Exception e) {
            throw Py.JavaError(e);
        }
        finally {
            try {
                if (con != null) {
                    con.disconnect();
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Send a put to the specified URL with the parameters in putParams encoded in the body of the request
     *
     * @param url The URL to perform the put method on.
     * @param putParams a PyDictionary of key/value pairs that will be put as URL parameters.
     * @return the response string.
     */
    @ScriptFunction(docBundlePrefix = "AbstractNetUtilities")
    public static String httpPut(@ScriptArg("url") String url,
                                  @ScriptArg("putParams") PyDictionary putParams) {
        String contentType = "application/x-www-form-urlencoded";
        String putData = createQueryString(putParams);
        // Same fixed choices as the dictionary form of httpPost. This path has no throwOnError, so
        // an error always raises.
        return httpPut(url, contentType, putData, defaultConnectTimeout, defaultReadTimeout, null, null, null, false);
    }

    /**
     * Sends a put message to the specified url and waits for a response.
     *
     * @param url The URL to perform the put method on.
     * @param putData the body of the put message that will be transmitted.
     * @param connectTimeout - the time in milliseconds to wait for the connection to succeed before timing out.
     * 0 is interpreted as an infinite timeout. If this parameter is not specified, a default value of 10000ms (10s) will be used.
     * @param readTimeout - the time in milliseconds to wait for data to be available to read. 0 is interpreted
     * as an infinite timeout. If this parameter is not specified, a default value of 60000ms (60s) will be used
     * @param contentType The MIME type to set the content-type header as.
     * @param username the username to authorize, can be left blank.
     * @param password the password to authorize, can be left blank.
     * @param headerValues a dictionary of extra HTTP header parameters that should be included in the request. Will be null
     * if not specified by the user.
     * @param bypassCertValidation a boolean representing whether or not to bypass certificate and hostname verification.
     * This should only be used for testing purposes as it is highly insecure.
     * @return the response string.
     */
    @ScriptFunction(docBundlePrefix = "AbstractNetUtilities")
    @KeywordArgs(names = {"url", "contentType", "putData", "connectTimeout", "readTimeout", "username", "password", "headerValues", "bypassCertValidation"},
        types = {String.class, String.class, String.class, Integer.class, Integer.class, String.class, String.class, PyDictionary.class, Boolean.class})
    public static String httpPut(final PyObject[] pyArgs, final String[] keywords) {
        // Same positional shortcut as httpPost: a string and a dictionary with no keywords select
        // the form-encoding overload.
        if ((keywords == null || keywords.length == 0) &&
            pyArgs != null && pyArgs.length == 2 &&
            pyArgs[0] instanceof PyString && pyArgs[1] instanceof PyDictionary) {

            return httpPut(pyArgs[0].toString(), (PyDictionary) pyArgs[1]);
        }

        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractNetUtilities.class, "httpPut");

        final String url = args.getStringArg("url");
        final String putData = args.getStringArg("putData");
        final int connectTimeout = args.getIntArg("connectTimeout", defaultConnectTimeout);
        final int readTimeout = args.getIntArg("readTimeout", defaultReadTimeout);
        final String contentType = args.getStringArg("contentType");
        final Boolean bypassCert = args.getBooleanArg("bypassCertValidation", Boolean.FALSE);
        final String user = args.getStringArg("username");
        final String pw = args.getStringArg("password", "");

        return httpPut(url, contentType, putData, connectTimeout, readTimeout, user, pw,
            (PyDictionary) args.getArg("headerValues"), bypassCert);
    }

    private static String httpPut(String url, String contentType, String putData, int connectTimeout, int readTimeout,
                                   String username, String password, PyDictionary headerParams, boolean bypassCertValidation) {
        HttpURLConnection con = null;
        if (connectTimeout < 0) {
            connectTimeout = defaultConnectTimeout;
        }
        if (readTimeout < 0) {
            readTimeout = defaultReadTimeout;
        }
        try {
            Map<String, String> headerValues = pyDictToMap(headerParams);
            con = setupHttpConnection(url, "PUT", connectTimeout, readTimeout, username, StringUtils.defaultString(password), headerValues, bypassCertValidation);
            // A missing content type defaults to form encoding here. Post and delete send whatever
            // value was given.
            con.setRequestProperty("Content-type", StringUtils.defaultString(contentType, "application/x-www-form-urlencoded"));
            return writeRequest(con, putData);
        }
        catch (IOException e) {
            // Any IO failure raises IOError; no error body is ever returned.
            throw Py.IOError(e);
        }
        catch (Exception e) {
            throw Py.JavaError(e);
        }
        finally {
            try {
                if (con != null) {
                    con.disconnect();
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Sends a delete message to the specified url
     *
     * @param url The URL to perform the delete method on.
     * @param connectTimeout - the time in milliseconds to wait for the connection to succeed before timing out.
     * 0 is interpreted as an infinite timeout. If this parameter is not specified, a default value of 10000ms (10s) will be used.
     * @param readTimeout - the time in milliseconds to wait for data to be available to read. 0 is interpreted
     * as an infinite timeout. If this parameter is not specified, a default value of 60000ms (60s) will be used
     * @param contentType The MIME type to set the content-type header as.
     * @param username the username to authorize, can be left blank.
     * @param password the password to authorize, can be left blank.
     * @param headerValues a dictionary of extra HTTP header parameters that should be included in the request. Will be null
     * if not specified by the user.
     * @param bypassCertValidation a boolean representing whether or not to bypass certificate and hostname verification.
     * This should only be used for testing purposes as it is highly insecure.
     * @return the response string.
     */
    @ScriptFunction(docBundlePrefix = "AbstractNetUtilities")
    @KeywordArgs(names = {"url", "contentType", "connectTimeout", "readTimeout", "username", "password", "headerValues" , "bypassCertValidation"}, types = {String.class, String.class, Integer.class, Integer.class, String.class, String.class, PyDictionary.class, Boolean.class})
    public static String httpDelete(final PyObject[] pyArgs, final String[] keywords) {
        // No body is written. The response is read straight from the input stream, and every IO
        // failure raises IOError.
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractNetUtilities.class, "httpDelete");

        final String url = args.getStringArg("url");
        int connectTimeout = args.getIntArg("connectTimeout", defaultConnectTimeout);
        int readTimeout = args.getIntArg("readTimeout", defaultReadTimeout);
        final String username = args.getStringArg("username");
        final String password = args.getStringArg("password", "");
        final String contentType = args.getStringArg("contentType");
        final Boolean bypassCertValidation = args.getBooleanArg("bypassCertValidation", Boolean.FALSE);


        HttpURLConnection con = null;
        if (connectTimeout < 0) {
            connectTimeout = defaultConnectTimeout;
        }
        if (readTimeout < 0) {
            readTimeout = defaultReadTimeout;
        }
        try {
            Map<String, String> headerValues = pyDictToMap((PyDictionary) args.getArg("headerValues"));
            con = setupHttpConnection(url, "DELETE", connectTimeout, readTimeout, username, password, headerValues, bypassCertValidation);
            con.setRequestProperty("Content-type", contentType);
            return IOUtils.toString(con.getInputStream());
        } catch (IOException e) {
            throw Py.IOError(e);
        } catch (Exception e) {
            throw Py.JavaError(e);
        } finally {
            try {
                if (con != null) {
                    con.disconnect();
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Builds a JythonHttpClient one option at a time. An invalid value stops with a ValueError or
     * TypeError naming the argument, before any client is built.
     */
    @ScriptFunction(docBundlePrefix = "AbstractNetUtilities")
    @KeywordArgs(
        names = {
            "timeout",
            "bypassCertValidation",
            "username",
            "password",
            "proxy",
            "cookiePolicy",
            "redirectPolicy",
            "customizer"
        },
        types = {
            Long.class,
            Boolean.class,
            String.class,
            String.class,
            String.class,
            String.class,
            String.class,
            PyFunction.class
        }
    )
    public JythonHttpClient httpClient(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgParser args = PyArgParser.parseArgs(pyArgs, keywords, AbstractNetUtilities.class, "httpClient");

        JythonHttpClientBuilder clientBuilder = JythonHttpClientBuilder.newBuilder(commonContext);

        try {
            // A missing timeout defaults to 10_000. The builder's IllegalArgumentException for a
            // bad value becomes a ValueError.
            clientBuilder.setConnectTimeout(args.getLong("timeout").orElse(10_000L));
        } catch (IllegalArgumentException iae) {
            throw Py.ValueError("Invalid duration provided for 'timeout' argument to system.net.httpClient(): '"
                + iae.getMessage() + "' - must be greater than 0.");
        }

        Optional<Boolean> bypassValidation = args.getBoolean("bypassCertValidation");

        // Only an explicit true bypasses verification. False or a missing value leaves the
        // builder's default.
        if (bypassValidation.isPresent() && bypassValidation.get()) {
            clientBuilder.setBypassSslVerification();
        }

        // A username turns on authentication, with a null password if none is given. A password
        // without a username is rejected with a TypeError.
        args.getString("username").ifPresentOrElse(
            username -> clientBuilder.setAuthentication(
                username,
                args.getString("password").orElse(null)
            ), () -> args.getString("password").ifPresent(password -> {
                throw Py.TypeError("Argument 'username' to system.net.httpClient() must be specified if 'password' is supplied");
            })
        );

        Optional<String> proxy = args.getString("proxy");
        // Both a malformed URI and a value the builder rejects are reported as the same
        // ValueError, with the reason appended.
        if (proxy.isPresent()) {
            try {
                clientBuilder.setProxy(proxy.get());
            } catch (URISyntaxException uri) {
                throw Py.ValueError("'" + proxy.get() + "' is not a valid proxy address - " + uri.getReason());
            } catch (IllegalArgumentException iae) {
                throw Py.ValueError("'" + proxy.get() + "' is not a valid proxy address - " + iae.getMessage());
            }
        }

        Optional<String> cookiePolicy = args.getString("cookiePolicy");
        if (cookiePolicy.isPresent()) {
            try {
                clientBuilder.setCookiePolicy(cookiePolicy.get());
            } catch (IllegalArgumentException ignored) {
                throw Py.ValueError(cookiePolicy.get() + " is not a valid value for 'cookiePolicy' - must be one of " +
                    collectEnum(CookieManager.Policy.class));
            }
        }

        Optional<String> redirectPolicy = args.getString("redirectPolicy");
        if (redirectPolicy.isPresent()) {
            try {
                clientBuilder.setRedirectPolicy(redirectPolicy.get());
            } catch (IllegalArgumentException ignored) {
                throw Py.ValueError(redirectPolicy.get() + " is not a valid value for 'redirectPolicy' - must be one of " +
                    collectEnum(HttpClient.Redirect.class));
            }
        }

        // runCustomizer gets a callback that hands the builder, wrapped by Py.java2py, to the
        // script's function.
        args.getPyObject("customizer")
            .ifPresent(customizer ->
                clientBuilder.runCustomizer(builder ->
                    customizer.__call__(Py.java2py(builder))
                )
            );

        return clientBuilder.build();
    }

    /**
     * Joins constant names in declaration order with ", ". For HttpClient.Redirect this gives
     * "NEVER, ALWAYS, NORMAL".
     */
    private static String collectEnum(Class<? extends Enum<?>> enumToCollect) {
        return Arrays.stream(enumToCollect.getEnumConstants())
            .map(Enum::name)
            .collect(Collectors.joining(", "));
    }

    @ScriptFunction(docBundlePrefix = "AbstractNetUtilities")
    @KeywordArgs(names = {"runningOnly"}, types = {Boolean.class})
    public List<String> getRemoteServers(final PyObject[] values, final String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(values, keywords, AbstractNetUtilities.class, "getRemoteServers");
        // Without runningOnly, all remote servers are listed, not only running ones.
        final Boolean getRunningOnly = args.getBooleanArg("runningOnly", Boolean.FALSE);
        return getRemoteServers(getRunningOnly);
    }

    protected abstract List<String> getRemoteServers(final Boolean runningOnly) throws Exception;

    /**
     * Each key and value is encoded from its __str__ text as UTF-8, in keys() order; {"a b": 1}
     * gives "a+b=1". An empty dictionary gives "", and a null one throws NullPointerException.
     */
    private static String createQueryString(PyDictionary postParams) {
        StringBuilder sb = new StringBuilder();
        PyList keys = postParams.keys();
        for (int i = 0; i < keys.__len__(); i++) {
            PyObject key = keys.__finditem__(i);
            PyObject val = postParams.__getitem__(key);

            sb.append(URLEncoder.encode(key.__str__().toString(), StandardCharsets.UTF_8))
                .append("=")
                .append(URLEncoder.encode(val.__str__().toString(), StandardCharsets.UTF_8));
            // '&' goes only between pairs, never at the end.
            if (i < keys.__len__() - 1) {
                sb.append("&");
            }
        }
        return sb.toString();
    }

    /**
     * The writer is closed before the response is requested, so the whole body is flushed first. A
     * null body sends an empty one. The response is always decoded as UTF-8.
     */
    private static String writeRequest(HttpURLConnection con, String data) throws IOException {
        try (Writer writer = new OutputStreamWriter(con.getOutputStream(), StandardCharsets.UTF_8)) {
            writer.write(StringUtils.defaultString(data));
        }

        StringBuilder sb = new StringBuilder();
        try (Reader reader = new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8)) {
            char[] buf = new char[1024];
            int charsRead;
            while ((charsRead = reader.read(buf)) != -1) {
                sb.append(buf, 0, charsRead);
            }
        }
        return sb.toString();
    }

    private static HttpURLConnection setupHttpConnection(String url, String method, int connectTimeout, int readTimeout,
                                                         String username, String password, Map<String, String> headerValues,
                                                         boolean bypassCertValidation) throws Exception {
        // new URL throws MalformedURLException, an IOException, before any connection exists. That
        // is why the callers' IOException handlers check con == null.
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();

        // Only HTTPS connections are changed; for plain HTTP the flag has no effect. The warning
        // is logged at most once per minute.
        if (bypassCertValidation && con instanceof HttpsURLConnection) {
            LogUtil.logOncePerMinute(LOG, Level.WARN, String.format("Bypassing certificate validation and hostname verification is highly insecure and should only be used for testing purposes [%s %s]", url, method));

            // Create an ssl socket factory with our all-trusting manager
            SSLContext sc;
            // Null key managers and random source take the providers' defaults. Only the trust
            // manager is replaced.
            sc = SSLContext.getInstance("SSL");
            sc.init(null, BYPASS_TRUST_MGR, null);

            ((HttpsURLConnection) con).setSSLSocketFactory(sc.getSocketFactory());

            // Create all-trusting host name verifier
            ((HttpsURLConnection) con).setHostnameVerifier(BYPASS_HOSTNAME);
        }

        try {
            con.setRequestMethod(method);
        } catch (ProtocolException ignored) {
            // Unsupported methods leave the connection's default method in place
        }
        con.setConnectTimeout(connectTimeout);
        con.setReadTimeout(readTimeout);
        // Output is enabled for every method; httpGet turns it off again.
        con.setDoOutput(true);
        con.setDoInput(true);
        // Basic auth is sent only for a non-blank username; "ann" and "pw" give "YW5uOnB3". Line
        // breaks are stripped so the token stays on one header line.
        if (!StringUtils.isBlank(username)) {
            String authToken = Base64.encodeBytes((username + ":" + password).getBytes(StandardCharsets.UTF_8)).replace("\n", "");
            con.setRequestProperty("Authorization", "Basic " + authToken);
        }

        // Extra headers are set last, so an "Authorization" entry here replaces the generated one.
        if (headerValues != null) {
            for (Map.Entry<String, String> e : headerValues.entrySet()) {
                con.setRequestProperty(e.getKey(), e.getValue());
            }
        }
        return con;
    }

    /**
     * Given a PyDictionary, convert it into a Map of strings mapped to strings. The keys and values
     * of the dictionary will be transformed to strings via the .__str__() method. Be prepared
     * for possible errors. If the input is null, then the output will be null.
     */
    @Nullable
    private static Map<String, String> pyDictToMap(@Nullable PyDictionary headerValues) {
        if (headerValues == null) {
            return null;
        }

        Map<String, String> ret = new HashMap<>();

        PyList keys = headerValues.keys();
        for (int i = 0; i < keys.__len__(); i++) {
            PyObject key = keys.__finditem__(i);
            PyObject val = headerValues.__getitem__(key);
            // Keys whose __str__ text matches an earlier key overwrite it, so 1 and "1" both map
            // to "1".
            ret.put(TypeUtilities.toString(key.__str__()), TypeUtilities.toString(val.__str__()));
        }

        return ret;
    }

    /**
     * true gives text/html; charset="UTF-8" and false gives text/plain; charset="UTF-8".
     */
    protected String generateEmailContentType(boolean isHtml) {
        return (isHtml ? "text/html" : "text/plain") + "; charset=\"" + (Charset.isSupported("UTF-8") ? "UTF-8" : Charset.defaultCharset().name()) + "\"";
    }

}
