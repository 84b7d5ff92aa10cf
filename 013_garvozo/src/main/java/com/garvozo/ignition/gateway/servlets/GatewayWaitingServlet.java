/*
 * Answers GET requests with the HTML page "gateway-waiting.html", loaded as a resource resolved
 * against this class's package. A missing resource gives 404 with no body. A read failure is
 * logged and turned into a 500.
 */
package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.metro.utils.IOUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class GatewayWaitingServlet extends HttpServlet {

    private final LoggerEx log = LoggerEx.newBuilder().build("GatewayWaitingServlet");

    private static final String UTF_8 = StandardCharsets.UTF_8.name();

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // A relative name like this is resolved in this class's package, and null is returned when
        // nothing is found there.
        try (InputStream stream = getClass().getResourceAsStream("gateway-waiting.html")) {
            if (stream != null) {
                response.setContentType("text/html");
                // Set before the bytes are copied, so the headers are in place while the response
                // can still take them.
                response.setCharacterEncoding(UTF_8);
                response.setStatus(HttpServletResponse.SC_OK);
                IOUtils.copy(stream, response.getOutputStream());
            } else {
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            }
        } catch (IOException e) {
            log.errorf("Failed to read html template.", e);
            sendError(response);
        }
    }

    /**
     * When sendError itself fails, for example because the response is already committed, that
     * failure is only logged at debug level and the request ends without it.
     */
    private void sendError(HttpServletResponse response) {
        try {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (IOException ex) {
            log.debug("Error sending HTTP 500", ex);
        }
    }
}
