/*
 * Streams jar files for download from paths of the form /jar/m<moduleId>/<name>. An empty module
 * id looks in the system jars and then the optional library jars; any other id looks in that
 * loaded module's external jars. It answers 503 unless the gateway is running and 404 when the
 * path does not match or no jar is found. Copy buffers come from one static pool shared by all
 * requests and are returned in a finally block.
 */
package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.common.util.ByteArrayPool;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.modules.JarFile;
import com.garvozo.ignition.gateway.modules.ModuleManagerImpl;
import com.garvozo.ignition.gateway.util.GatewayUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JarDownloadServlet extends HttpServlet {

    // This is the relative path by which this servlet is accessible.
    public static final String MOUNT_PATH = "jar";

    /**
     * Group 1 may be empty and is greedy: "/jar/m/foo.jar" gives module "" and name "foo.jar",
     * while "/jar/ma/b/c.jar" gives module "a/b" and name "c.jar".
     */
    private static final Pattern argPattern = Pattern.compile("/jar/m(.*)/(.+)");

    private static ByteArrayPool pool = new ByteArrayPool();

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        GatewayUtils.noCache(resp);

        IgnitionGateway context = IgnitionGateway.get();
        ContextState state = context.getState();

        if (state != ContextState.RUNNING) {
            resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Context state is: " + state);
            return;
        }

        String path = req.getPathInfo();

        Matcher m = argPattern.matcher(path);
        if (m.matches()) {
            String moduleId = m.group(1);
            String jarFileName = m.group(2);

            JarFile file = null;

            if ("".equals(moduleId)) {
                file = context.getSystemJars().get(jarFileName);

                if (file == null) {
                    // Each map value is a collection of jars; the first jar across all of them
                    // whose name matches is used.
                    file = context.getOptionalLibraryJars()
                                  .values()
                                  .stream()
                                  .flatMap(Collection::stream)
                                  .filter(jar -> jarFileName.equals(jar.getName()))
                                  .findFirst()
                                  .orElse(null);
                }
            } else {
                ModuleManagerImpl.LoadedModule module = context.getModuleManager().getLoadedModule(moduleId);
                // An unknown module leaves file null and ends in 404.
                if (module != null) {
                    file = module.getExternalJarFiles().get(jarFileName);
                }
            }

            if (file == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No jar file: " + path);
            } else {
                resp.setContentType("application/java-archive");
                // Content-Length is set only when the size fits in an int; larger jars are sent
                // without it.
                if (file.getRawLength() < Integer.MAX_VALUE)
                    resp.setContentLength((int) file.getRawLength());
                resp.setHeader("content-encoding", "java-archive");
                resp.setHeader("content-disposition", "attachment; filename=" + file.getName());

                // The output stream is taken first, so the file is opened only where the finally
                // below closes it.
                OutputStream ostream = resp.getOutputStream();
                FileInputStream in = new FileInputStream(file.getSource());

                // The 8192-byte buffer goes back to the shared pool in the finally block even when
                // copying fails.
                byte[] buf = pool.takeArray(8192);
                try {
                    int bytesRead;
                    while ((bytesRead = in.read(buf)) != -1) {
                        ostream.write(buf, 0, bytesRead);
                    }

                    ostream.close();
                } finally {
                    pool.returnArray(buf);
                    in.close();
                }
            }
            // Returning here keeps a matched path from reaching the fallback 404 below.
            return;
        }

        resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No jar file: " + path);
    }
}
