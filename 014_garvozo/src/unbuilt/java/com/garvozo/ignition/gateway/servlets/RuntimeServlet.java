package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.util.GatewayUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * Streams the packaged JRE for the operating system named by the "os" query parameter: "nix",
 * "mac" or "win".
 */
public class RuntimeServlet extends HttpServlet {

    private static final long serialVersionUID = 5780936026419880185L;
    private static final String OS_PARAM = "os";

    public static final String MOUNT_PATH = "runtime";

    private static final LoggerEx logger = new LoggerEx.Builder().build(RuntimeServlet.class);
    /**
     * The map is filled once in init and afterwards only read. Access goes through the
     * synchronized getter.
     */
    private static Map<String, File> jreMap = new HashMap<>();


    public void init() {


        File macRuntime = GatewayUtils.getSubFile(IgnitionGateway.get().getSystemManager().getLibDir(),
                "runtime/jre-mac.tar.gz");

        File nixRuntime = GatewayUtils.getSubFile(IgnitionGateway.get().getSystemManager().getLibDir(),
                "runtime/jre-nix.tar.gz");

        File winRuntime = GatewayUtils.getSubFile(IgnitionGateway.get().getSystemManager().getLibDir(),
                "runtime/jre-win.zip");

        // A missing archive only logs an error here. It is still put in the map, and requests for
        // it get 404 until the file appears.
        if (!macRuntime.exists()) {
            logger.errorf("Runtime required for Mac OS do not exist. Launching clients on " +
                    "Mac OS devices will fail if correct JRE is not installed locally.");
        }
        if (!nixRuntime.exists()) {
            logger.errorf("Runtime required for Unix Systems do not exist. Launching clients" +
                    " on *nix devices will fail if correct JRE is not installed locally.");
        }
        if (!winRuntime.exists()) {
            logger.errorf("Runtime required for Windows do not exist. Launching clients on " +
                    "windows devices will fail if correct JRE is not installed locally.");
        }

        getJreMap().put("nix", nixRuntime);
        getJreMap().put("mac", macRuntime);
        getJreMap().put("win", winRuntime);

    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
        long startTime = System.nanoTime();
        IgnitionGateway context = IgnitionGateway.get();

        ContextState state = context.getState();

        String query;
        File runtime;
        try {
            if (state != ContextState.RUNNING) {
                resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Context state is: " + state);
                return;
            }

            query = req.getParameter(OS_PARAM);
            // A missing or unknown os value gives a null lookup, which is answered with 400.
            runtime = getJreMap().get(query);

            if (runtime == null) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Malformed query request");
                return;
            } else if (!runtime.exists()) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Runtime does not exist");
                return;
            }

        } catch (IOException e) {
            logger.debugf("Unable to send response to %s", req.getRemoteHost(), e);
            return;
        }

        // The timing covers only the checks above, not the file transfer. For example, 2,500,000
        // ns divided by 1,000,000 is logged as 2 ms.
        logger.debugf("Runtime %s requested by %s took %d ms", runtime.getName(), req.getRemoteHost(), (System.nanoTime() - startTime) / 1000000);

        GatewayUtils.noCache(resp);
        // Only "win" maps to the zip archive; the other two are tarballs.
        resp.setContentType("win".equalsIgnoreCase(query) ? "application/zip" : "application/x-tar");
        resp.addHeader("content-disposition", "attachment; filename=" + runtime.getName());

        // The length sent is the file size on disk. Scrambling replaces each byte with another, so
        // the length stays the same.
        resp.setContentLengthLong(runtime.length());


        // write the file to the response stream
        try (FileInputStream runtimeInputStream = new FileInputStream(runtime)) {
            // this is what we write the bytes to.  We may substitute a ScrambleOutputStream
            // below for some added security through obscurity
            OutputStream ostream = resp.getOutputStream();

            // check to see if we should scramble the data.  this
            // is a security measure to try and make it a little
            // more difficult for others to observe the contents
            // of the zip file.
            String scrambleByteString = req.getHeader("scramble-byte");
            if (StringUtils.isNotBlank(scrambleByteString)) {
                // assuming scrambling enabled, set the ostream so that
                // bytes that are written have a certain byte xor'd with
                // them.
                int b = Integer.decode(scrambleByteString);
                ostream = new ScrambleOutputStream(ostream, (byte) b);

                // add a header w/ this value for the client to pick up,
                // so that it can reconstruct the original bytes
                resp.setHeader("scramble-byte", scrambleByteString);
            }

            // copy the file contents to the output stream
            byte[] buf = new byte[8192];
            int bytesRead;
            while ((bytesRead = runtimeInputStream.read(buf)) != -1) {
                ostream.write(buf, 0, bytesRead);
            }
            ostream.close();
        } catch (IOException e) {
            logger.debugf("Unable to send response to %s", req.getRemoteHost(), e);
        } catch (NumberFormatException ex) {
            logger.warn("Error in Runtime download.", ex);
        }
    }

    private static synchronized Map<String, File> getJreMap() {
        return jreMap;
    }


}
