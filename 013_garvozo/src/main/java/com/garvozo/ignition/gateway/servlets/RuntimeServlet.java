/*
 * Streams the packaged client Java runtime archive for the operating system named by the "os"
 * request parameter. init registers one file per supported key in a static map before any request.
 * doGet looks the key up and checks that the file still exists. It then sets the download headers
 * and copies the file in 8 KB chunks, going through a ScrambleOutputStream when the
 * "scramble-byte" header is present.
 */
package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.util.GatewayUtils;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides an interface to download the client runtime (JRE) for a given OS
 *
 */
public class RuntimeServlet extends HttpServlet {
    private static final long serialVersionUID = 5780936026419880185L;
    private static final String OS_PARAM = "os";
    public static final String MOUNT_PATH = "runtime";
    // Logger for this servlet
    private static final LoggerEx logger = new LoggerEx.Builder().build(RuntimeServlet.class);
    /**
     * The map is shared by every instance of this servlet and is reached only through the
     * synchronized getJreMap; its keys are "nix", "mac" and "win".
     */
    private static Map<String, File> jreMap = new HashMap<>();

    @Override
    public void init() {
        File macRunntime = GatewayUtils.getSubFile(IgnitionGateway.get().getSystemManager().getLibDir(), "runtime/jre-mac.tar.gz");
        File nixRunntime = GatewayUtils.getSubFile(IgnitionGateway.get().getSystemManager().getLibDir(), "runtime/jre-nix.tar.gz");
        File winRunntime = GatewayUtils.getSubFile(IgnitionGateway.get().getSystemManager().getLibDir(), "runtime/jre-win.zip");

        if(!macRunntime.exists()) {
            logger.errorf("Runtime required for Mac OS do not exist. Launching clients on Mac OS devices will fail if correct JRE is not installed locally.");
        }

        if(!nixRunntime.exists()) {
            logger.errorf("Runtime required for Unix Systems do not exist. Launching clients on *nix devices will fail if correct JRE is not installed locally.");
        }

        if(!winRunntime.exists()) {
            logger.errorf("Runtime required for Windows do not exist. Launching clients on windows devices will fail if correct JRE is not installed locally.");
        }

        // Paths are registered even when the file is missing, because doGet re-checks existence on
        // each request; an archive added later is served without re-running init.
        getJreMap().put("nix", nixRunntime);
        getJreMap().put("mac", macRunntime);
        getJreMap().put("win", winRunntime);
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

            // Get the requested OS from the request parameters
            query = req.getParameter(OS_PARAM);

            // A missing or unknown os value, null included, misses the map and gets a 400; a known
            // key whose file is absent gets a 404.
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

        // The time logged covers only the lookup and is taken before any bytes are sent. A gap of
        // 2,500,000 ns prints as 2 ms because the division truncates.
        logger.debugf("Runtime %s requested by %s took %d ms",
                runtime.getName(), req.getRemoteHost(), (System.nanoTime() - startTime) / 1000000);

        GatewayUtils.noCache(resp);

        // Only "win" maps to a zip archive; the other keys name tar.gz files, which are served as
        // application/x-tar.
        resp.setContentType("win".equalsIgnoreCase(query) ? "application/zip" : "application/x-tar");

        resp.addHeader("content-disposition", "attachment; filename=" + runtime.getName());
        resp.setContentLengthLong(runtime.length());

        try (FileInputStream runtimeInputStream = new FileInputStream(runtime)) {
            OutputStream ostream = resp.getOutputStream();

            // If a scramble byte value has been sent to us, use it
            String scrambleByteString = req.getHeader("scramble-byte");

            if(StringUtils.isNotBlank(scrambleByteString)) {
                // Integer.decode accepts decimal, "0x" or "#" hex, and leading-zero octal, and the
                // cast keeps only the low eight bits, so "300" (0x12C) becomes 0x2C, which is 44.
                // Text that does not parse throws NumberFormatException, which is caught below
                // after the headers are already set.
                int scrambleByte = Integer.decode(scrambleByteString);;

                // Pipe all output through an obfuscatoring output stream to munge the bytes
                ostream = new ScrambleOutputStream(ostream, (byte) scrambleByte);

                // Return the byte to the caller so it can decode the stream
                resp.setHeader("scramble-byte", scrambleByteString);
            }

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

    /**
     * Static and synchronized, so it locks on the RuntimeServlet class object.
     */
    private static synchronized Map<String, File>getJreMap() {
        return jreMap;
    }
}
