/*
 * Answers robots.txt requests from a "robots" folder in the gateway data directory. With no
 * readable folder it sends rules that disallow every path to every crawler. With the folder but no
 * readable robots.txt it sends a 404 with an empty body. Otherwise it returns the file's text as
 * UTF-8 plain text.
 */
package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.util.GatewayUtils;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class RobotsServlet extends HttpServlet {

    private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(RobotsServlet.class);

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
        File robotsDir = GatewayUtils.getSubDir(IgnitionGateway.get().getSystemManager().getDataDir(), "robots");
        try {
            // A missing folder is the default case, so crawlers are kept out until the folder is
            // created.
            if (!robotsDir.exists() || !robotsDir.isDirectory() || !robotsDir.canRead()) {
                commonHeaders(resp);
                resp.getWriter().println("User-agent: *");
                resp.getWriter().println("Disallow: /");
                resp.getWriter().flush();
                resp.getWriter().close();
                return;
            }

            File robotsFile = GatewayUtils.getSubFile(robotsDir, "robots.txt");
            if (!robotsFile.exists() || !robotsFile.isFile() || !robotsFile.canRead()) {
                resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            } else {
                String contents = Files.readString(robotsFile.toPath(), StandardCharsets.UTF_8);
                commonHeaders(resp);
                resp.getOutputStream().write(contents.getBytes(StandardCharsets.UTF_8));
            }
            // The flush and close run on both branches, so the 404 is committed here as well; an
            // IOException is only logged with the client's host.
            resp.getOutputStream().flush();
            resp.getOutputStream().close();
        } catch (IOException e) {
            logger.warn("Unable to send response to " + req.getRemoteHost(), e);
        }
    }

    private static void commonHeaders(HttpServletResponse resp) {
        resp.setContentType("text/plain");
        resp.setCharacterEncoding(StandardCharsets.UTF_8.toString());
    }
}
