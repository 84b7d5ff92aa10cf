/*
 * Streams the launcher jar from "core/launch/launchclient.jar" under the gateway's lib directory.
 * It answers 503 while the gateway is not running and 404 when the file does not exist. The file
 * served is fixed by the code, not by the request path.
 */
package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.common.util.ByteArrayPool;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.util.GatewayUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class LaunchJarServlet extends HttpServlet {

    public static final String MOUNT_PATH = "launchbin";
    /**
     * Evaluates to "/launchbin/launchclient.jar".
     */
    public static final String LAUNCH_JAR_PATH = "/" + MOUNT_PATH + "/launchclient.jar";

    /**
     * Shared by all requests; each buffer taken in doGet is returned in its finally block.
     */
    private static ByteArrayPool pool = new ByteArrayPool();

    private Logger log = Logger.getLogger(getClass());


    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        GatewayUtils.noCache(resp);
        IgnitionGateway context = IgnitionGateway.get();
        ContextState state = context.getState();
        if (state != ContextState.RUNNING) {
            resp.sendError(503, "Context state is: " + state);
            return;
        }

        String path = req.getPathInfo();
        if (!(path.equalsIgnoreCase(path))) {
            resp.sendError(404, "No jar file: " + path);
        } else {

            // The file is chosen only by this fixed relative path under the lib directory.
            File file = GatewayUtils.getSubFile(context.getSystemManager().getLibDir(), "core/launch/launchclient.jar");

            if (!file.exists()) {
                resp.sendError(404, "Missing jar file: " + path);
            } else {
                resp.setContentType("application/java-archive");
                resp.setHeader("content-disposition", "attachment; filename=" + file.getName());
                // Takes the file size from the file system at the time of the request, cast to int
                // for the header.
                resp.setContentLength((int) file.length());

                OutputStream ostream = null;
                FileInputStream in = new FileInputStream(file);
                byte[] buf = pool.takeArray(8192);
                try {
                    ostream = resp.getOutputStream();
                    int bytesRead;
                    while ((bytesRead = in.read(buf)) != -1) {
                        ostream.write(buf, 0, bytesRead);
                    }
                    ostream.close();
                } finally {
                    // A failure while closing the file is logged at warn level and not rethrown.
                    // The buffer is still returned to the pool after it.
                    try {
                        in.close();
                    } catch (IOException err) {
                        log.warn("Error closing file.", err);
                    }
                    pool.returnArray(buf);
                }
            }

        }
    }

}
