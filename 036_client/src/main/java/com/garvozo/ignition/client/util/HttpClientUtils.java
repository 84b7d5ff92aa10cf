/*
 * Builds Jetty HTTP clients for the client and designer. Each client uses the JVM's default SSL
 * context, keeps cookies in a cookie store, sends a User-Agent naming the running application, and
 * refuses redirects that would move a request from https to plain http. The nested handler is
 * registered on each new client and inspects every redirect response that the request is set to
 * follow.
 */
package com.garvozo.ignition.client.util;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.ApplicationScope;

import java.net.URI;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpRedirector;
import org.eclipse.jetty.client.HttpRequestException;
import org.eclipse.jetty.client.ProtocolHandler;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.Response;
import org.eclipse.jetty.client.Result;
import org.eclipse.jetty.client.transport.HttpClientTransportOverHTTP;
import org.eclipse.jetty.client.transport.HttpConversation;
import org.eclipse.jetty.client.transport.HttpRequest;
import org.eclipse.jetty.http.HttpCookieStore;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public final class HttpClientUtils {

    private HttpClientUtils() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }


    /**
     * Serves as both the protocol handler and its own response listener, so onSuccess runs for
     * each redirect response that accept lets through.
     */
    private static class SecureRedirectProtocolHandler implements ProtocolHandler, Response.Listener {

        private final HttpRedirector redirector;

        private SecureRedirectProtocolHandler(HttpClient client) {
            redirector = new HttpRedirector(client);
        }

        @Override
        public String getName() {
            return "SecureRedirectProtocolHandler";
        }

        @Override
        public Response.Listener getResponseListener() {
            return this;
        }

        @Override
        public boolean accept(Request request, Response response) {
            // Both conditions must hold, so a request with redirect following turned off is not
            // handled here, even on a downgrade.
            return redirector.isRedirect(response) && request.isFollowRedirects();
        }

        @Override
        public boolean onHeader(Response response, HttpField field) {
            // Returning true keeps every header, so the Location header is there for onSuccess.
            return true;
        }


        @Override
        public void onSuccess(Response response) {
            URI uri = redirector.extractRedirectURI(response);
            if (uri != null) {
                Request request = response.getRequest();

                boolean requestWasSecure = request.getURI().getScheme().equalsIgnoreCase("https");
                boolean redirectIsSecure = uri.getScheme().equalsIgnoreCase("https");

                if (requestWasSecure && !redirectIsSecure) {
                    // https -> http, fail it
                    HttpConversation conversation = ((HttpRequest) request).getConversation();
                    // Rebuilds the conversation's listeners with no override, so the failure below
                    // reaches the listeners the request itself registered.
                    conversation.updateResponseListeners(null);
                    conversation.getResponseListeners().emitFailureComplete(
                            new Result(
                                    request,
                                    response,
                                    new HttpRequestException("Downgrade not allowed", request)
                            )
                    );
                }
            }
        }
    }


    /**
     * The returned client is not started, and Jetty requires start() before it can send requests,
     * so the caller owns its start and stop.
     */
    public static HttpClient createHttpClient() {
        HttpClientTransportOverHTTP transport = new HttpClientTransportOverHTTP();
        HttpClient client = new HttpClient(transport);

        SSLContext sslContext;
        try {
            sslContext = SSLContext.getDefault();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Unable to get the default SSL Context", e);
        }

        SslContextFactory.Client sslContextFactory = new SslContextFactory.Client();
        sslContextFactory.setSslContext(sslContext);

        client.setSslContextFactory(sslContextFactory);
        client.setDefaultRequestContentType("application/octet-stream");

        client.setHttpCookieStore(new HttpCookieStore.Default());

        // Each client gets its own handler, bound to a redirector for this same client.
        client.getProtocolHandlers().put(new SecureRedirectProtocolHandler(client));

        BundleUtil b10n = BundleUtil.get();

        // Gives for example "Ignition <designer name> - <version>" when the global scope is the
        // designer, and uses the client name otherwise.
        String userAgent = "Ignition %s - %s".formatted(
                ApplicationScope.isDesigner(ApplicationScope.getGlobalScope()) ?
                    b10n.getDesignerName() :
                    b10n.getClientName(),
                b10n.getPlatformVersionString()
        );

        client.setUserAgentField(new HttpField(HttpHeader.USER_AGENT, userAgent));

        return client;
    }

}
