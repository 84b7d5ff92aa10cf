/*
 * Streams core/launch/launchclient.jar from the gateway lib directory as a jar attachment, after
 * disabling caching. It answers 503 unless the gateway is running and 404 when the file does not
 * exist on disk. The copy uses a buffer borrowed from a static pool; the finally block closes the
 * file, logging any close error as a warning, and returns the buffer.
 */
package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.common.util.ByteArrayPool;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.util.GatewayUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * A servlet that manually serves the launchclient.jar file from disk.
 */
public class LaunchJarServlet extends HttpServlet {
    public static final String MOUNT_PATH = "launchbin";
    /**
     * The mount path joined with the jar name, giving "/launchbin/launchclient.jar".
     */
    public static final String LAUNCH_JAR_PATH = "/" + MOUNT_PATH + "/launchclient.jar";

    private static ByteArrayPool pool = new ByteArrayPool();

    private Logger log = Logger.getLogger(getClass());

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        GatewayUtils.noCache(resp);

        IgnitionGateway context = IgnitionGateway.get();
        ContextState state = context.getState();

        if (state != ContextState.RUNNING) {
            resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Context state is: " + state);
            return;
        }

        String path = req.getPathInfo();

        if (path.equalsIgnoreCase(path)) {
            // The file is resolved under the lib directory and is never taken from the request
            // path.
            File file = GatewayUtils.getSubFile(context.getSystemManager().getLibDir(), "core/launch/launchclient.jar");

            if (!file.exists()) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Missing jar file: " + path);
            } else {
                resp.setContentType("application/java-archive");
                resp.setHeader("content-disposition", "attachment; filename=" + file.getName());

                // The declared length is the file size on disk, cast to int.
                resp.setContentLength((int) file.length());

                FileInputStream in = new FileInputStream(file);

                byte[] buf = pool.takeArray(8192);

                try {
                    OutputStream ostream = resp.getOutputStream();
                    int bytesRead;
                    while ((bytesRead = in.read(buf)) != -1) {
                        ostream.write(buf, 0, bytesRead);
                    }

                    ostream.close();
                } finally {
                    // A close error is only logged so it cannot replace an exception thrown by the
                    // copy loop, and the buffer is still returned after it.
                    try {
                        in.close();
                    } catch (IOException closeErr) {
                        log.warn("Error closing file.", closeErr);
                    }
                    pool.returnArray(buf);
                }
            }
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No jar file: " + path);
        }
    }

}
