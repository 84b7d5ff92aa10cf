/*
 * Exposes mail, local-host lookup and HTTP helpers to Python scripts under the mounted net
 * library. Script-facing functions unpack positional and keyword Python arguments through
 * PyArgumentMap and fill in defaults. Email calls end in the abstract _sendEmail that subclasses
 * implement. GET requests are built inline, while both POST forms funnel into one private httpPost
 * that does the connection work. Both HTTP paths share the same optional certificate and hostname
 * bypass, the same Basic auth header and the same header-dictionary conversion through
 * pyDictToMap. IOExceptions reach scripts as Python IOError, and other failures are wrapped as
 * Java errors.
 */
package com.garvozo.ignition.common.script.builtin;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PyString;

@PythonBuiltinLib(mountPath = "system.net", scope = "A")
public abstract class AbstractNetUtilities {

    /**
     * One shared array, installed into a fresh SSL context whenever a caller asks to skip
     * certificate validation; its only manager accepts every chain.
     */
    private static final TrustManager[] BYPASS_TRUST_MGR = new TrustManager[]{new TrustAllX509TrustManager()};

    /**
     * Paired with BYPASS_TRUST_MGR so that a bypassed connection also accepts any host name, not
     * just any certificate.
     */
    private static final HostnameVerifier BYPASS_HOSTNAME = new HostnameVerifier() {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    static {
        // Registers a resource bundle under the simple class name, which matches the
        // docBundlePrefix used by the script functions below; the base path is the fully qualified
        // class name with dots turned into slashes.
        BundleUtil.get().addBundle(
            AbstractNetUtilities.class.getSimpleName(),
            AbstractNetUtilities.class.getClassLoader(),
            AbstractNetUtilities.class.getName().replace('.', '/'));
    }

    /**
     * Timeouts are in milliseconds and are used when a script omits them; the POST path also falls
     * back to them for negative values.
     */
    final static int defaultConnectTimeout = 10000;
    final static int defaultReadTimeout = 60000;

    @NoHint
    public void sendAuthEmail(String smtp, String from, String subject, String body, boolean html, String recips[],
                              String username, String password) {
        // The overloads chain downward, first supplying null attachment names and data and then a
        // 300000 ms timeout, so every one of them ends at _sendEmail.
        sendAuthEmail(smtp, from, subject, body, html, recips, username, password, null, null);
    }

    @NoHint
    public void sendAuthEmail(String smtp, String from, String subject, String body, boolean html, String recips[],
                              String username, String password, String attachNames[], byte[][] attachBytes) {
        sendAuthEmail(smtp, from, subject, body, html, recips, username, password, attachNames, attachBytes, 300000);
    }

    @NoHint
    public void sendAuthEmail(String smtp, String from, String subject, String body, boolean html, String recips[],
                              String username, String password, String attachNames[], byte[][] attachBytes,
                              int timeout) {
        _sendEmail(smtp, from, subject, body, html, recips, username, password, attachNames, attachBytes, timeout);
    }

    /**
     * Sends an email with given parameters.
     */
    @ScriptFunction(docBundlePrefix = "AbstractNetUtilities")
    @KeywordArgs(names = {"smtp", "fromAddr", "subject", "body", "html", "to", "attachmentNames",
        "attachmentData", "timeout", "username", "password"},
        types = {String.class, String.class, String.class, String.class, Boolean.class, String[].class,
            String[].class, byte[][].class, Integer.class, String.class, String.class})
    public void sendEmail(PyObject[] pyArgs, String[] keywords) {

        // Binds positional and keyword arguments to the names declared in KeywordArgs for
        // sendEmail; every lookup below uses those names.
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractNetUtilities.class, "sendEmail");

        String smtp = args.getStringArg("smtp");
        String from = args.getStringArg("fromAddr");

        String subject = args.getStringArg("subject", "");

        String body = args.getStringArg("body", "");

        // The html flag is guessed from the body: a body that starts with "<html>" in any letter
        // case, for example "<HTML><body>hi", gives true, and a body shorter than six characters
        // stays false. An explicit html argument overrides the guess.
        boolean html = false;
        if (body != null && body.length() >= 6)
            html = body.substring(0, 6).toLowerCase().equals("<html>");
        html = args.getBooleanArg("html", html);

        String to[] = args.getStringArray("to");
        String attachNames[] = args.getStringArray("attachmentNames");
        byte[][] attachData = (byte[][]) args.get("attachmentData");
        // This is the same 300000 ms default that the overloads above pass.
        int timeout = args.getIntArg("timeout", 300000);
        String username = args.getStringArg("username");
        String password = args.getStringArg("password");

        _sendEmail(smtp, from, subject, body, html, to, username, password, attachNames, attachData, timeout);
    }

    /**
     * Subclass hook that does the actual sending; every email entry point reaches it with all
     * eleven values resolved.
     */
    protected abstract void _sendEmail(String smtp, String from, String subject, String body, boolean html, String recips[],
                                       String username, String password, String attachNames[], byte[][] attachBytes, int timeout);

    /**
     * Gets the IP address for the current host.
     *
     * @return The IP address string, or null if the local host cannot be resolved.
     */
    @ScriptFunction(docBundlePrefix = "AbstractNetUtilities")
    public static String getIpAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * Gets the host name for the current host.
     *
     * @return The host name or null if the current host name cannot be determined.
     */
    @ScriptFunction(docBundlePrefix = "AbstractNetUtilities")
    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * Sends an http get to the given url and returns the response.  Use this when the parameters you're passing are small as they will be inlined in the url. Otherwise, use {@link #httpPost} instead.
     *
     * @return The response body.
     */
    @ScriptFunction(docBundlePrefix = "AbstractNetUtilities")
    @KeywordArgs(names = {"url", "connectTimeout", "readTimeout", "username", "password", "headerValues", "bypassCertValidation"},
        types = {String.class, Integer.class, Integer.class, String.class, String.class, PyDictionary.class, Boolean.class})
    public static String httpGet(PyObject[] pyArgs, String[] keywords) {
        // Unlike the POST path, this path passes negative timeouts straight to the connection
        // instead of replacing them with defaults; setConnectTimeout then throws
        // IllegalArgumentException, which surfaces as a Java error.
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractNetUtilities.class, "httpGet");

        String url = args.getStringArg("url");
        int connectTimeout = args.getIntArg("connectTimeout", defaultConnectTimeout);
        int readTimeout = args.getIntArg("readTimeout", defaultReadTimeout);
        Boolean bypassCertValidation = args.getBooleanArg("bypassCertValidation", false);

        String username = args.getStringArg("username");
        // The password defaults to empty, so a username alone still produces a "user:" Basic
        // token.
        String password = args.getStringArg("password", "");

        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();

            // The bypass only acts on HTTPS connections, and plain HTTP ignores the flag. Each
            // call builds a new SSL context initialised with the accept-all trust manager.
            if (bypassCertValidation && (con instanceof HttpsURLConnection)) {
                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, BYPASS_TRUST_MGR, null);
                ((HttpsURLConnection) con).setSSLSocketFactory(sc.getSocketFactory());
                ((HttpsURLConnection) con).setHostnameVerifier(BYPASS_HOSTNAME);
            }

            // Set GET request; a failure here is ignored
            try {
                con.setRequestMethod("GET");
            } catch (ProtocolException e) {
            }

            // Set timeouts
            con.setConnectTimeout(connectTimeout);
            con.setReadTimeout(readTimeout);

            // Check to see if the http authorization header needs to be added
            if (!StringUtils.isBlank(username)) {
                // The token is "user:password" in Base64, taking its bytes from the platform
                // default charset; newlines that the encoder may insert are stripped so the header
                // stays on one line. For example, "bob" and "pw" give "Ym9iOnB3".
                String authToken = Base64.encodeBytes((username + ":" + password).getBytes()).replace("\n", "");
                con.setRequestProperty("Authorization", "Basic " + authToken);
            }

            // Dictionary headers are applied after Authorization, so a script-supplied
            // Authorization key replaces the generated one.
            Map<String, String> headerValues = pyDictToMap((PyDictionary) args.getArg("headerValues"));
            if (headerValues != null) {
                for (Map.Entry<String, String> e : headerValues.entrySet()) {
                    con.setRequestProperty(e.getKey(), e.getValue());
                }
            }

            // Turn on input, but not output.
            con.setDoOutput(false);
            con.setDoInput(true);

            // getInputStream sends the request and throws IOException when the connection fails or
            // the server answers with an error status, which ends up as a Python IOError; the body
            // is decoded with the platform default charset.
            Reader reader = new InputStreamReader(con.getInputStream());

            StringBuilder sb = new StringBuilder();
            char[] buf = new char[1024];
            int charsRead = 0;
            // Reads 1024-char chunks until read returns -1 at end of stream, appending only the
            // number of characters actually read.
            while ((charsRead = reader.read(buf)) != -1) {
                sb.append(buf, 0, charsRead);
            }

            reader.close();

            con.disconnect();

            return sb.toString();
        } catch (IOException ex) {
            // IOException is caught first so that network failures map to a Python IOError;
            // anything else, such as a failure while setting up the SSL context, is wrapped as a
            // Java error.
            throw Py.IOError(ex);
        } catch (Exception ex) {
            throw Py.JavaError(ex);
        }
    }

    /**
     * Sends an http post to the given url and returns the response. These parameters are sent in
     * the post body instead of the address. Otherwise, use {@link #httpGet}  instead.
     *
     * @param url    the url to send the request to
     * @param params a dictionary containing the parameters you wish to pass
     * @return The response to the http post
     */
    @ScriptFunction(docBundlePrefix = "AbstractNetUtilities")
    public static String httpPost(@ScriptArg("url") String url, @ScriptArg("postParams")
                                  PyDictionary params) {

        // The body is form-encoded: each key and value goes through __str__, is URL-encoded as
        // UTF-8, and the pairs are joined with "&" with none trailing. In the dictionary's key
        // order, {"a": 1, "b c": "x&y"} becomes a=1&b+c=x%26y.
        String contentType = "application/x-www-form-urlencoded";

        StringBuilder sb = new StringBuilder();
        PyList keys = params.keys();
        for (int i = 0; i < keys.__len__(); i++) {
            PyObject key = keys.__finditem__(i);
            PyObject val = params.__getitem__(key);
            sb.append(formEncode(key.__str__().toString()));
            sb.append("=");
            sb.append(formEncode(val.__str__().toString()));
            if (i < keys.__len__() - 1) {
                sb.append("&");
            }
        }
        String postData = sb.toString();
        // Uses the default timeouts, no credentials, no extra headers and normal certificate
        // validation.
        return httpPost(url, contentType, postData, defaultConnectTimeout, defaultReadTimeout, null, null, null, false);
    }

    @ScriptFunction(docBundlePrefix = "AbstractNetUtilities")
    @KeywordArgs(names = {"url", "contentType", "postData", "connectTimeout", "readTimeout", "username", "password", "headerValues", "bypassCertValidation"},
        types = {String.class, String.class, String.class, Integer.class, Integer.class, String.class, String.class, PyDictionary.class, Boolean.class})
    public static String httpPost(PyObject[] pyArgs, String[] keywords) {
        // A plain (url, dict) call goes to the older two-argument form.
        if((keywords == null || keywords.length == 0) && pyArgs != null && pyArgs.length == 2 && pyArgs[0] instanceof PyString && pyArgs[1] instanceof PyDictionary) {
            return httpPost(pyArgs[0].toString(), (PyDictionary) pyArgs[1]);
        }

        // The main path
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractNetUtilities.class, "httpPost");

        String url = args.getStringArg("url");
        // postData may be null here, and the private httpPost then sends an empty body;
        // contentType has no default and is passed on as given.
        String postData = args.getStringArg("postData");
        int connectTimeout = args.getIntArg("connectTimeout", defaultConnectTimeout);
        int readTimeout = args.getIntArg("readTimeout", defaultReadTimeout);
        String contentType = args.getStringArg("contentType");
        Boolean bypassCert = args.getBooleanArg("bypassCertValidation", false);
        String user = args.getStringArg("username");
        String pw = args.getStringArg("password", "");
        return httpPost(url, contentType, postData, connectTimeout, readTimeout, user, pw, (PyDictionary) args.getArg("headerValues"), bypassCert);
    }

    private static String httpPost(String url, String contentType, String postData, int connectTimeout, int readTimeout,
                                   String username, String password, PyDictionary headerParams, boolean bypassCertValidation) {

        // Declared before the try so that the finally block can disconnect even when a later step
        // throws.
        HttpURLConnection con = null;

        // Negative timeouts fall back to the default.
        if (connectTimeout < 0) {
            // Zero is not replaced, and for HttpURLConnection it means wait indefinitely.
            connectTimeout = defaultConnectTimeout;
        }

        // Negative timeouts fall back to the default.
        if (readTimeout < 0) {
            readTimeout = defaultReadTimeout;
        }

        try {
            con = (HttpURLConnection) new URL(url).openConnection();

            if (bypassCertValidation && (con instanceof HttpsURLConnection)) {
                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, BYPASS_TRUST_MGR, null);
                ((HttpsURLConnection) con).setSSLSocketFactory(sc.getSocketFactory());
                ((HttpsURLConnection) con).setHostnameVerifier(BYPASS_HOSTNAME);
            }

            // Set POST request; a failure here is ignored
            try {
                con.setRequestMethod("POST");
            } catch (ProtocolException e) {
            }

            // Set timeouts
            con.setConnectTimeout(connectTimeout);
            con.setReadTimeout(readTimeout);

            // Set the content type
            con.setRequestProperty("Content-type", contentType);

            // Check to see if the http authorization header needs to be added
            if (!StringUtils.isBlank(username)) {
                // A null password is treated as an empty string, so the token still has the form
                // "user:".
                String authToken = Base64.encodeBytes((username + ":" + (password == null ? "" : password)).getBytes()).replace("\n", "");
                con.setRequestProperty("Authorization", "Basic " + authToken);
            }

            Map<String, String> headerValues = pyDictToMap(headerParams);
            if (headerValues != null) {
                for (Map.Entry<String, String> e : headerValues.entrySet()) {
                    con.setRequestProperty(e.getKey(), e.getValue());
                }
            }

            // Turn on input and output.
            con.setDoOutput(true);
            // setDoOutput(true) has to come before getOutputStream; once the body is written,
            // getInputStream completes the exchange.
            con.setDoInput(true);

            if (postData == null) {
                postData = "";
            }

            // The body is written with the platform default charset whatever content type was
            // declared; closing the writer in finally releases the stream even if write throws.
            Writer writer = new OutputStreamWriter(con.getOutputStream());
            try {
                writer.write(postData);
            } finally {
                if (writer != null) {
                    writer.close();
                }
            }

            Reader reader = new InputStreamReader(con.getInputStream());
            StringBuilder sb = new StringBuilder();
            try {
                char[] buf = new char[1024];
                int charsRead = 0;
                while ((charsRead = reader.read(buf)) != -1) {
                    sb.append(buf, 0, charsRead);
                }
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }

            return sb.toString();
        } catch (IOException ex) {
            throw Py.IOError(ex);
        } catch (Exception ex) {
            throw Py.JavaError(ex);
        } finally {
            // Disconnect runs on every exit, including exceptions; any error it raises is
            // discarded so that it cannot replace the result or the original exception.
            try {
                if (con != null) {
                    con.disconnect();
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Every Java platform must support UTF-8; the catch turns the checked exception into a script
     * error.
     */
    private static String formEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw Py.JavaError(e);
        }
    }

    /**
     * Converts the python dictionary param into a java
     * <code>Map&lt;String,String&gt;</code>.
     */
    protected static Map<String, String> pyDictToMap(PyDictionary dict) {

        // A null dictionary returns null, which both HTTP callers treat as no extra headers; an
        // empty dictionary returns an empty map.
        if (dict == null) {
            return null;
        }

        Map<String, String> ret = new HashMap<String, String>();

        PyList keys = dict.keys();
        for (int i = 0; i < keys.__len__(); i++) {
            PyObject key = keys.__finditem__(i);
            PyObject val = dict.__getitem__(key);
            // Keys and values are both stringified through __str__, so {"X-Count": 5} becomes
            // "X-Count" to "5"; if two keys share the same string form, the later one in key order
            // wins.
            ret.put(TypeUtilities.toString(key.__str__()), TypeUtilities.toString(val.__str__()));
        }

        return ret;
    }

    /**
     * Accepts any client or server chain by returning without throwing; getAcceptedIssuers returns
     * null rather than an empty array.
     */
    protected static class TrustAllX509TrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }
}
