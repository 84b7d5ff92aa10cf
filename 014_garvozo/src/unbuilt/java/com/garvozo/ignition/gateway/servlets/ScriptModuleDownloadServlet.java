package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.common.util.LogUtil;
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

import org.apache.commons.lang3.StringUtils;

/**
 * Downloads the zip of third-party script modules. If the client sends a
 * "scramble-byte" header, the data is xor'd with that byte as it is written.
 */
public class ScriptModuleDownloadServlet extends HttpServlet {
    public static final String MOUNT_PATH = "scriptModules";

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        IgnitionGateway context = IgnitionGateway.get();

        ContextState state = context.getState();
        if (state != ContextState.RUNNING) {
            resp.sendError(503, "Context state is: " + state);
            return;
        }

        File zippedModules = context.getThirdPartyScriptZip();
        GatewayUtils.noCache(resp);

        resp.setContentType("application/octet-stream");

        // The length is only set when it fits in an int. Larger files are sent without a
        // Content-Length header.
        if (zippedModules.length() < Integer.MAX_VALUE)
            resp.setContentLength((int) zippedModules.length());
        resp.setHeader("content-disposition", "attachment; filename=" + zippedModules.getName());


        // write the file to the response stream
        FileInputStream in = new FileInputStream(zippedModules);

        // this is what we write the bytes to.  We may substitute a ScrambleOutputStream
        // below for some added security through obscurity
        OutputStream ostream = resp.getOutputStream();

        // check to see if we should scramble the data.  this
        // is a security measure to try and make it a little
        // more difficult for others to observe the contents
        // of the zip file.
        String scrambleByteString = req.getHeader("scramble-byte");
        if (StringUtils.isNotBlank(scrambleByteString)) {
            // An unparseable scramble-byte is logged and the data goes out unscrambled. No
            // scramble-byte header is returned, so the client can tell the data is plain.
            try {
                // assuming scrambling enabled, set the ostream so that
                // bytes that are written have a certain byte xor'd with
                // them.
                int b = Integer.decode(scrambleByteString);
                ostream = new ScrambleOutputStream(ostream, (byte) b);

                // add a header w/ this value for the client to pick up,
                // so that it can reconstruct the original bytes
                resp.setHeader("scramble-byte", scrambleByteString);
            } catch (NumberFormatException ex) {
                LogUtil.getLogger(ScriptModuleDownloadServlet.class.getSimpleName()).warn("Error in pylib download.", ex);
            }
        }

        // copy the file contents to the output stream
        byte buf[] = new byte[8192];
        int bytesRead;
        while ((bytesRead = in.read(buf)) != -1) {
            ostream.write(buf, 0, bytesRead);
        }
        ostream.close();
        in.close();
    }

}
