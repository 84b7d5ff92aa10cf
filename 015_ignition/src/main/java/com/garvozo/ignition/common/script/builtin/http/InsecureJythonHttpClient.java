/*
 * Wraps the scripting HTTP client so that each synchronous and asynchronous send first logs a
 * warning about bypassed certificate and hostname checks, with the request in the message, and
 * then delegates to the parent unchanged.
 */
package com.garvozo.ignition.common.script.builtin.http;

import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;

import org.apache.log4j.Level;

class InsecureJythonHttpClient extends JythonHttpClient {
    /**
     * Each instance builds its own logger, named from the application scope prefix plus a fixed
     * scripting suffix.
     */
    private final LoggerEx log = LoggerEx.newBuilder().build(String.format("%s.scripting.httpClient", ApplicationScope.getScopePrefix()));

    InsecureJythonHttpClient(HttpClient backingClient, PromiseExecutor scriptExecutor, CookieManager cookieManager) {
        super(backingClient, scriptExecutor, cookieManager);
    }

    private void maybeLogWarning(HttpRequest request) {
        // The request is formatted into the message text, so the wording differs per request; how
        // often repeats are emitted is left to LogUtil.logOncePerMinute.
        LogUtil.logOncePerMinute(log, Level.WARN, String.format("Bypassing certificate validation and hostname verification " +
                "is highly insecure and should only be used for testing purposes [%s]", request));
    }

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
