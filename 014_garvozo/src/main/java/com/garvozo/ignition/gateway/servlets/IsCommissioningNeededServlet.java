/*
 * Answers a GET request with the plain text "true" or "false", saying whether the local path in
 * the localPath query parameter needs commissioning. The parameter is URL-decoded as UTF-8 and
 * checked for existence, then given to SimpleCommissioningContext, and its needsCommissioning
 * result becomes the response body.
 */
package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.gateway.commissioning.SimpleCommissioningContext;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IsCommissioningNeededServlet extends HttpServlet {
    public static final String MOUNT_PATH = "isCommissioningNeeded";

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String localPath = request.getParameter("localPath");
        // A missing parameter gets a 400 before anything touches the file system.
        if (localPath == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "localPath parameter required");
            return;
        }

        File explodedZip = new File(URLDecoder.decode(localPath, StandardCharsets.UTF_8));

        // A path that does not exist also gets a 400, and no context is built.
        if (!explodedZip.exists()) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "localPath parameter does not point to an exploded zip file on the local machine");
            return;
        }

        SimpleCommissioningContext context = new SimpleCommissioningContext(explodedZip);

        boolean needsCommissioning = context.needsCommissioning();

        // Try-with-resources closes the writer after the single word is written.
        try (PrintWriter writer = response.getWriter()) {
            writer.write(Boolean.toString(needsCommissioning));
        }
    }
}
