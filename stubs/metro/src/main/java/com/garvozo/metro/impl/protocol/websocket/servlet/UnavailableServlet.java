// Stands in for com.garvozo.metro.impl.protocol.websocket.servlet.UnavailableServlet of the gateway network library.
package com.garvozo.metro.impl.protocol.websocket.servlet;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * The endpoint of the gateway network: this build has no network transport, so every request to
 * it is answered 503.
 */
public class UnavailableServlet extends HttpServlet {
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
            "Gateway network connections are not available on this gateway");
    }
}
