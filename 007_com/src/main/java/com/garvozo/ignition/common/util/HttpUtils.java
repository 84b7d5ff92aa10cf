package com.garvozo.ignition.common.util;

import com.garvozo.ignition.common.TypeUtilities;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Utility methods for interacting with HTTP resources.
 */
public class HttpUtils {

    private static final TrustManager[] BYPASS_TRUST_MGR = new TrustManager[] { new TrustAllX509TrustManager() };

    private static final HostnameVerifier BYPASS_HOSTNAME = new HostnameVerifier()
    {
        public boolean verify(final String hostname, SSLSession session)
        {
            return true;
        }
    };

    /** The HTTP return code for an 'ok'. */
    public static final int RESPONSE_OK = 200;

    /**
     * Returns true if the given address responds to a HTTP request with an 'ok' response code.
     * @param address the base URL to connect to.
     * @return true if the provided URL responds 'ok'.
     * @throws IOException if an IO error occurs on accessing the provided URL.
     */
    public static boolean isOkResponse(URL address) throws IOException
    {
        // A zero connect timeout means no limit, so this overload can wait indefinitely for a
        // connection.
        return isOkResponse(address, 0);
    }


    /**
     * Returns true if the given address responds to a HTTP request with an 'ok' response code. A timeout is included so
     * a call to this method won't hang but rather will timeout when it cannot connect.
     * @param address the base URL to connect to.
     * @param timeout the number of milliseconds to wait for a connection.
     * @return true if the provided URL responds 'ok'.
     * @throws IOException if an IO error occurs on accessing the provided URL.
     */
    public static boolean isOkResponse(URL address, int timeout) throws IOException
    {
        boolean response = false;

        if (address.getProtocol().equals("https"))
        {
            response = isOkHttpsResponse(address, timeout);
        }
        else
        {
            response = isOkHttpResponse(address, timeout);
        }

        return response;
    }


    /**
     * Uses HttpURLConnection to connect to the address and returns true if the response is 'ok' (200) .
     * @param address the address to check
     * @param timeout the number of milliseconds to wait for a connection.
     * @return true if we fetched 'address' successfully
     * @throws IOException if an IO error occurs on accessing the provided URL.
     */
    private static boolean isOkHttpResponse(URL address, int timeout) throws IOException
    {
        HttpURLConnection conn = (HttpURLConnection) address.openConnection();
        conn.setRequestMethod("GET");
        // setConnectTimeout throws IllegalArgumentException for negative values, so -5 becomes 0,
        // which means no limit. Only the connect phase is bounded; reading the response is not.
        timeout = Math.max(timeout, 0); // Cannot be less than 0
        conn.setConnectTimeout(timeout);

        LogUtil.getLogger("platform.Common.Util.HttpUtils").tracef("Fetching %s ...", address);

        boolean success;

        // Only an unresolvable host becomes false here. Refused connections and timeouts throw
        // IOException to the caller.
        try
        {
            // This call sends the request. Only 200 counts, so 204 or 304 give false. Redirects
            // are followed by default, so a 301 to a page answering 200 counts as ok unless it
            // switches protocol.
            int responseCode = conn.getResponseCode();
            if (responseCode == RESPONSE_OK)
            {
                LogUtil.getLogger("platform.Common.Util.HttpUtils").tracef("Site is up, content length = %s", conn.getHeaderField("content-length"));
                success = true;
            } else
            {
                LogUtil.getLogger("platform.Common.Util.HttpUtils").tracef("Site is up, but returns non-ok status = %d", responseCode);
                success = false;

            }
        } catch (UnknownHostException e)
        {
            LogUtil.getLogger("platform.Common.Util.HttpUtils").tracef("Site is down", e);
            success = false;
        }

        if (!success)
        {
            conn.disconnect();
        }
        return success;
    }


    /**
     * Uses HttpsURLConnection, without certificate or hostname verification, to connect to the address and returns
     * true if the response is 'ok' (200) .
     * @param address the address to check
     * @param timeout the number of milliseconds to wait for a connection.
     * @return true if we fetched 'address' successfully
     * @throws IOException if an IO error occurs on accessing the provided URL.
     */
    private static boolean isOkHttpsResponse(URL address, int timeout) throws IOException
    {
        HttpsURLConnection conn = (HttpsURLConnection) address.openConnection();
        // Clamped as on the plain HTTP path, so setConnectTimeout never receives a negative value.
        timeout = Math.max(timeout, 0); // Cannot be less than 0
        try
        {

            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, BYPASS_TRUST_MGR, null);

            conn.setConnectTimeout(timeout);
            conn.setSSLSocketFactory(sc.getSocketFactory());
            conn.setHostnameVerifier(BYPASS_HOSTNAME);
        }
        catch (Exception ex)
        {
            LogUtil.getLogger("platform.Common.Util.HttpUtils").warnf("Could not find and set SSLContext instance", ex);
        }

        conn.setRequestMethod("GET");

        LogUtil.getLogger("platform.Common.Util.HttpUtils").tracef("Fetching %s ...", address);

        boolean success;
        try
        {
            int responseCode = conn.getResponseCode();
            if (responseCode == RESPONSE_OK)
            {
                LogUtil.getLogger("platform.Common.Util.HttpUtils").tracef("Site is up, content length = %s", conn.getHeaderField("content-length"));
                success = true;
            } else
            {
                LogUtil.getLogger("platform.Common.Util.HttpUtils").tracef("Site is up, but returns non-ok status = %d", responseCode);
                success = false;

            }
        } catch (UnknownHostException e)
        {
            LogUtil.getLogger("platform.Common.Util.HttpUtils").tracef("Site is down", e);
            success = false;
        }

        return success;
    }


    /**
     * Returns true if the given address responds to a HTTP request with an 'ok' response code.
     * @param address the base URL to connect to.
     * @return true if the provided URL responds 'ok'.
     */
    public static boolean isOkResponse(String address) throws MalformedURLException
    {
        // As with the URL overload, zero means no connect limit.
        return isOkResponse(address, 0);
    }


    /**
     * Returns true if the given address responds to a HTTP request with an 'ok' response code.
     * @param address the base URL to connect to.
     * @param timeout the number of milliseconds to wait for a connection.
     * @return true if the provided URL responds 'ok'.
     */
    public static boolean isOkResponse(String address, int timeout) throws MalformedURLException
    {
        boolean okResponse = false;
        // Null or empty input returns false without attempting a connection.
        if (!TypeUtilities.isNullOrEmpty(address))
        {
            URL url = null;

            try
            {
                url = new URL(address);
                // Malformed input and any IOException, including refused connections and timeouts,
                // are logged and become false. The declared MalformedURLException is therefore not
                // thrown from here, but a ClassCastException for a non-HTTP scheme still
                // propagates.
                okResponse = isOkResponse(url, timeout);
            }
            catch (MalformedURLException mfu)
            {
                LogUtil.getLogger("platform.Common.Util.HttpUtils").warnf("The provided address string was not a valid form of URL, ", mfu);
            }
            catch (IOException ioe)
            {
                // We were unable to access the URL.
                LogUtil.getLogger("platform.Common.Util.HttpUtils").warnf("Unable to connect to %s", address, ioe);
            }
        }

        return okResponse;
    }

    /**
     * Trust manager for the {@link HttpUtils#BYPASS_TRUST_MGR} strategy; accepts any certificate.
     */
    protected static class TrustAllX509TrustManager implements X509TrustManager
    {

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
        }

        public X509Certificate[] getAcceptedIssuers()
        {
            return null;
        }
    }
}
