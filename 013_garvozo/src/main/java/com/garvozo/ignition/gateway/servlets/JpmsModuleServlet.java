/*
 * Returns the client Java-module configuration as XML: an XML header, a config element, then the
 * content written by JpmsRequirementsUtilities.writeVersion4Xml. The optional launcherAPIVersion
 * parameter defaults to 4. A value that is not an integer or is below 4 is refused with 400, and a
 * gateway that is not running gets 503.
 */
package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.util.JpmsRequirementsUtilities;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

public class JpmsModuleServlet extends HttpServlet {

    private static final long serialVersionUID = 2L;

    private static final LoggerEx LOGGER = LogUtil.getLogger(JpmsModuleServlet.class.getSimpleName());

    public static final String MOUNT_PATH = "clientJavaModules";

    private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
    private static final String CONFIG_BEGIN = "<config launcherAPIVersion=\"5\">";
    private static final String CONFIG_END = "</config>";

    private IgnitionGateway context;

    @Override
    public void init() {
        context = IgnitionGateway.get();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
        try {
            get(req, resp);
        } catch (Throwable t) {
            LOGGER.warnf(t.getMessage(), t);
        }
    }

    private void get(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The encoding is set before getWriter() is called, so the writer used below encodes
        // UTF-8.
        resp.setCharacterEncoding(StandardCharsets.UTF_8.name());

        ContextState state = context.getState();
        if (state != ContextState.RUNNING) {
            resp.sendError(503, "Context state is: " + state);
            return;
        }

        String launcherApiVersionStr = req.getParameter("launcherAPIVersion");
        int launcherApiVersion = 4;
        if (launcherApiVersionStr != null) {
            try {
                // For example "abc" fails to parse and gets a 400 here, while "3" parses and is
                // refused further down.
                launcherApiVersion = Integer.parseInt(launcherApiVersionStr);
            } catch (NumberFormatException e) {
                resp.sendError(400, "launcherApiVersion value was unexpected");
                return;
            }
        }

        // Any value of 4 or more gets the same output. The opening tag always declares
        // launcherAPIVersion="5", whatever the request asked for.
        if (launcherApiVersion >= 4) {
            resp.setContentType("text/xml");
            PrintWriter out = resp.getWriter();

            out.print(XML_HEADER);
            out.print(CONFIG_BEGIN);

            JpmsRequirementsUtilities.writeVersion4Xml(out);

            out.print(CONFIG_END);
            out.close();
        } else {
            resp.sendError(400, "Launcher needs to be upgraded");
        }
    }
}
