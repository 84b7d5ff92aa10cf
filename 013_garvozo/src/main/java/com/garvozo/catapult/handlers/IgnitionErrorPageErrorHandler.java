package com.garvozo.catapult.handlers;

import com.garvozo.catapult.filters.GatewayFilter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.eclipse.jetty.ee10.servlet.ErrorPageErrorHandler;
import org.eclipse.jetty.ee10.servlet.ServletContextRequest;
import org.eclipse.jetty.http.HttpStatus;

/**
 * Servlet-level error page handler applying the same message rules as IgnitionErrorHandler.
 */
public class IgnitionErrorPageErrorHandler extends ErrorPageErrorHandler {

    public IgnitionErrorPageErrorHandler() {
        setShowMessageInTitle(false);
        setShowStacks(false);
        setShowServlet(false);
    }
    @Override
    protected void generateAcceptableResponse(
        ServletContextRequest baseRequest,
        HttpServletRequest request,
        HttpServletResponse response,
        int code,
        String message,
        String contentType
    ) throws IOException {
        // we don't want the Exception to be written out
        Object attribute = request.getAttribute("jakarta.servlet.error.exception");

        // Held so the finally block can restore it for later handlers or logging.
        try {
            request.removeAttribute("jakarta.servlet.error.exception");

            // Without the sendError marker, the message becomes the standard phrase for the code,
            // hiding exception text.
            if (!Boolean.TRUE.equals(request.getAttribute(GatewayFilter.SEND_ERROR_REQUEST_ATTRIBUTE))) {
                // replace the message with the default message representing the status code
                message = HttpStatus.getMessage(code);
            }

            super.generateAcceptableResponse(baseRequest, request, response, code, message, contentType);
        }
        finally {
            // always reset the attribute
            request.setAttribute("jakarta.servlet.error.exception", attribute);
        }
    }
}
