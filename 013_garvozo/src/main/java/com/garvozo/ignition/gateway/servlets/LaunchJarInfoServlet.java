/*
 * Reports the raw length and CRC of the unpacked system jar "launchclient.jar" as one plain-text
 * line, "length=<n>, crc=<c>". The response is marked no-cache, and the servlet answers 503 while
 * the gateway is not running.
 */
package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.modules.JarFile;
import com.garvozo.ignition.gateway.util.GatewayUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.log4j.Logger;

public class LaunchJarInfoServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    public static final String MOUNT_PATH = "launchclient-info";
    private static final Logger logger = Logger.getLogger(LaunchJarInfoServlet.class);


    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        GatewayUtils.noCache(resp);
        IgnitionGateway context = IgnitionGateway.get();
        ContextState state = context.getState();
        if (state != ContextState.RUNNING) {
            resp.sendError(503, "Context state is: " + state);
            return;
        }

        JarFile theJar = context.getUnpackedSystemJar("launchclient.jar");
        // When the jar is missing, only a warning is logged. No error status is set and no body is
        // written, so the client gets an empty response with the default status.
        if (theJar == null) logger.warn("launchclient.jar was not found in the context system jar map!");
        else {
            PrintWriter out = resp.getWriter();
            // The values come from the same JarFile, so a client can compare both against a copy
            // of launchclient.jar it already has.
            out.print("length=" + theJar.getRawLength() + ", crc=" + theJar.getRawCrc());
            out.close();
        }
    }
}
