/*
 * Streams jar files to clients under the "jar" mount. The path has the form
 * /jar/m<moduleId>/<jarName>. An empty module ID means the jar is looked up among the gateway's
 * system jars and then in the optional library jars. A non-empty ID means the jar is taken from
 * that loaded module's external jars. Any lookup miss or a path that does not match gives 404, and
 * a gateway that is not running gives 503.
 */
package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.common.util.ByteArrayPool;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.modules.JarFile;
import com.garvozo.ignition.gateway.modules.ModuleInstance;
import com.garvozo.ignition.gateway.util.GatewayUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JarDownloadServlet extends HttpServlet {

    public static final String MOUNT_PATH = "jar";

    /**
     * Group 1 is everything after "/jar/m" up to the last slash and may be empty. Group 2 is the
     * file name. So "/jar/m/foo.jar" gives ("", "foo.jar"), and "/jar/mcom.x/lib.jar" gives
     * ("com.x", "lib.jar"). Because (.*) is greedy, "/jar/ma/b/c.jar" gives ("a/b", "c.jar").
     */
    private final static Pattern argPattern = Pattern.compile("/jar/m(.*)/(.+)");

    /**
     * Shared by all requests, so each taken buffer must be handed back in the finally block.
     */
    private static ByteArrayPool pool = new ByteArrayPool();


    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The no-cache headers are set before any early error return.
        GatewayUtils.noCache(resp);
        IgnitionGateway context = IgnitionGateway.get();
        ContextState state = context.getState();
        if (state != ContextState.RUNNING) {
            resp.sendError(503, "Context state is: " + state);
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
                    // Try looking in the library section..
                    file = context.getOptionalLibraryJars().values().stream()
                        .flatMap(Collection::stream)
                        .filter(jar -> jarFileName.equals(jar.getName()))
                        .findFirst()
                        .orElse(null);
                }

            } else {
                ModuleInstance module = context.getModuleManager().getLoadedModule(moduleId);
                // An unknown or unloaded module ID leaves file null, which leads to a 404.
                if (module != null) {
                    file = module.getExternalJarFiles().get(jarFileName);
                }

            }

            if (file == null) {
                resp.sendError(404, "No jar file: " + path);
            } else {
                resp.setContentType("application/java-archive");
                // A length of Integer.MAX_VALUE or more does not fit the int header, so no
                // Content-Length is set and the body is sent without it.
                if(file.getRawLength() < Integer.MAX_VALUE)
                	resp.setContentLength((int)file.getRawLength());
                resp.setHeader("content-encoding", "java-archive");
                resp.setHeader("content-disposition", "attachment; filename=" + file.getName());
                // The output stream is taken first, so the file is opened only where the finally
                // below closes it.
                OutputStream ostream = resp.getOutputStream();
                FileInputStream in = new FileInputStream(file.getSource());

                // Takes an 8192-byte buffer from the pool for the copy loop.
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

        } else {
            resp.sendError(404, "No jar file: " + path);
        }
    }
}
