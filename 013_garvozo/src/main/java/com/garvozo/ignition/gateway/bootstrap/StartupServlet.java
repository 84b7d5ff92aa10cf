package com.garvozo.ignition.gateway.bootstrap;

import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * This is the servlet that intercepts a request for the root "/" gateway path and redirects for
 * convenience. By default it redirects to /app, which is where the gateway app lives. If the
 * gateway is running and a homepage URL is configured (other than "Start"), it redirects there
 * instead.
 */
public class StartupServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {

        IgnitionGateway context = IgnitionGateway.get();
        response.setCharacterEncoding("UTF-8");

        ContextState state = context.getState();
        String redirectUrl = "/app";

        // The homepage setting is read only when RUNNING; otherwise the redirect always goes to
        // /app.
        if (state == ContextState.RUNNING) {
            String homepageUrl = context.getSystemPropertiesManager()
                .getPropertyValue(GatewaySystemProperties.HomepageUrl);

            if (homepageUrl != null && !homepageUrl.isEmpty()) {
                // Set whenever a homepage is configured, even when it is rejected and /app is
                // used.
                response.setStatus(301);

                // "Start" or "/Start", in any case, is rejected, so a configured homepage is not
                // used in that case.
                Pattern isStart = Pattern.compile("^\\/?Start$", Pattern.CASE_INSENSITIVE);
                Matcher matcher = isStart.matcher(homepageUrl);

                if (!matcher.matches()) {
                    redirectUrl = homepageUrl;
                } else {
                    Logger.getLogger(getClass()).error(String.format("Homepage URL '%s' not valid, falling back to /app", homepageUrl));
                }
            }
        }


        try {
            // sendRedirect sets its own redirect status, so the 301 above may not be what the
            // client gets.
            response.sendRedirect(redirectUrl);
        } catch (IOException e) {
            Logger.getLogger(getClass()).error("Error redirecting from root gateway URL", e);
        }
    }
}
