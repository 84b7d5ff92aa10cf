/*
 * Sends HTTP requests through the parent client unchanged, but first passes a warning about
 * bypassed certificate and hostname checks to a logger whose name is the application scope prefix
 * plus ".scripting.httpClient".
 */
package com.garvozo.ignition.common.script.builtin.http;

import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;

import org.apache.log4j.Level;

class InsecureJythonHttpClient extends JythonHttpClient {

    private final LoggerEx log = LoggerEx.newBuilder().build(String.format("%s.scripting.httpClient", ApplicationScope.getScopePrefix()));
    InsecureJythonHttpClient(HttpClient backingClient, CommonContext context, CookieManager cookieManager) {
        super(backingClient, context, cookieManager);
    }

    /**
     * The message includes the request's string form and goes to LogUtil.logOncePerMinute at WARN
     * level.
     */
    private void maybeLogWarning(HttpRequest request) {
        LogUtil.logOncePerMinute(log, Level.WARN, String.format("Bypassing certificate validation and hostname verification is" +
            " highly insecure and should only be used for testing purposes [%s]", request));
    }

    /**
     * The blocking path and the async path both call the warning before they delegate, so neither
     * route skips it.
     */
    @Override
    Response send(HttpRequest request) throws IOException {
        maybeLogWarning(request);
        return super.send(request);
    }

    @Override
    Promise<Response> sendAsync(HttpRequest request) {
        maybeLogWarning(request);
        return super.sendAsync(request);
    }

}
