/*
 * Answers a GET with one plain-text line giving the raw length and CRC of the unpacked
 * launchclient.jar held by the gateway. The reply is 503 unless the gateway is running.
 */
package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.modules.JarFile;
import com.garvozo.ignition.gateway.util.GatewayUtils;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * A servlet that serves a plain-text document with the length and CRC of the jar file that should be used for the launcher.
 */
public class LaunchJarInfoServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    public static final String MOUNT_PATH = "launchclient-info";

    private static final Logger logger = Logger.getLogger(LaunchJarInfoServlet.class);

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        GatewayUtils.noCache(resp);

        IgnitionGateway context = IgnitionGateway.get();
        ContextState state = context.getState();

        if (state != ContextState.RUNNING) {
            resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Context state is: " + state);
            return;
        }

        JarFile theJar = context.getUnpackedSystemJar("launchclient.jar");

        // When the jar is absent only a warning is logged; nothing is written to the response.
        if (theJar == null) {
            logger.warn("launchclient.jar was not found in the context system jar map!");
        } else {
            PrintWriter out = resp.getWriter();
            // A reply looks like "length=52341, crc=123456789", both taken from the unpacked jar
            // record.
            out.print("length=" + theJar.getRawLength() + ", crc=" + theJar.getRawCrc());
            out.close();
        }
    }
}
