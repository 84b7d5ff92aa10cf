/*
 * Serves an XML launch manifest for one application scope, and only while the gateway is RUNNING.
 * The scope is taken from the first letter of the path after the mount prefix. doGet writes the
 * parts in a fixed order: a launch header, a system entry, one entry per loaded module, a
 * third-party modules hash, then a connect element carrying the SSL flag and port. printModule
 * uses remoteMatchesJar to keep only jars that fit the requested scope and the client's os and
 * arch query parameters. It omits any entry whose jar list ends up empty.
 */
package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.modules.JarFile;
import com.garvozo.ignition.gateway.modules.ModuleManagerImpl;
import com.garvozo.ignition.gateway.server.WebServerConfig;
import com.garvozo.ignition.gateway.util.GatewayUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class LaunchManifestServlet extends HttpServlet {
    /**
     * Same framework number that the launch header writes as the literal 7.
     */
    private static final int FRAMEWORK_VERSION = 7;
    public static final String MOUNT_PATH = "launchmf";

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        IgnitionGateway context = IgnitionGateway.get();
        ContextState state = context.getState();
        if (state != ContextState.RUNNING) {
            // Any state other than RUNNING gets a 503 whose message names the current state, and
            // no manifest is built.
            resp.sendError(503, "Context state is: " + state);
        } else {
            String path = req.getPathInfo();
            // strip the leading "/launchmf/" mount prefix
            if (path != null && path.startsWith("/launchmf/")) {
                // "launchmf".length() is 8, and the extra 2 skips both slashes, so
                // "/launchmf/client" becomes "client".
                path = path.substring("launchmf".length() + 2);
            }

            if (path != null && path.length() != 0) {
                // Only the first character is kept, upper-cased, so "client" becomes "C". That
                // single letter is both the input to parseScope and the scope attribute written in
                // the header.
                path = path.toUpperCase().substring(0, 1);
                int scope = ApplicationScope.parseScope(path);
                // parseScope returns 0 when the letter names no known scope, and that case gets a
                // 404.
                if (scope == 0) {
                    resp.sendError(404, "Error in LaunchManifestServlet. No valid scope :" + path);
                } else {
                    GatewayUtils.noCache(resp);
                    resp.setContentType("text/xml");
                    PrintWriter out = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), "UTF-8"));
                    String jreVersion = System.getProperty("java.version");
                    // The JRE version starts as this gateway's own java.version. It is replaced by
                    // the first line of runtime/version under the lib directory when that file
                    // exists and is not empty. Any read error is swallowed and the default is
                    // kept.
                    File versionFile = new File(context.getLibDirPath(), "runtime/version");
                    if (versionFile.exists()) {
                        try {
                            List<String> version = Files.readAllLines(versionFile.toPath());
                            if (!version.isEmpty()) {
                                jreVersion = version.get(0);
                            }
                        } catch (Exception e) {
                        }
                    }

                    boolean useCondensedDialogFont = context.getSystemProperties().useCondensedDialogFont();
                    out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                    // %b writes the font flag as true or false.
                    out.printf("<launch scope=\"%s\" framework=\"%d\" jreVersion=\"%s\" useCondensedDialogFont=\"%b\">", new Object[]{path, 7, jreVersion, useCondensedDialogFont});
                    out.println();
                    Version sysVersion = BundleUtil.get().getPlatformVersion();
                    // Either parameter may be null. A null value matches only jars with no OS or
                    // arch restriction (see remoteMatchesJar).
                    String reqArch = req.getParameter("arch");
                    String reqOS = req.getParameter("os");
                    List<ModuleManagerImpl.LoadedModule> modules = context.getModuleManager().getLoadedModulesFull();
                    // Gathers the libraries required by all loaded modules and removes duplicates
                    // with distinct(). It then expands each library name into its optional jars,
                    // so a library needed by two modules is listed once.
                    List<JarFile> libraryJars = modules.stream().flatMap((mod) -> {
                        return mod.getInfo().getLibsRequired().stream();
                    }).distinct().flatMap((libInf) -> {
                        return context.optionalLibraryJarsFor(libInf.getName()).stream();
                    }).collect(Collectors.toList());
                    // Works on a copy of the system jars keyed by name. A library jar with the
                    // same name as a system jar replaces it in the map.
                    Map<String, JarFile> allJars = new HashMap(context.getSystemJars());
                    libraryJars.forEach((j) -> {
                        allJars.put(j.getName(), j);
                    });
                    // The system entry has an empty module name and carries the platform version's
                    // build number.
                    this.printModule(out, "", sysVersion, allJars, scope, reqOS, reqArch);
                    Iterator<ModuleManagerImpl.LoadedModule> moduleIterator = modules.iterator();

                    ModuleManagerImpl.LoadedModule module;
                    while(moduleIterator.hasNext()) {
                        module = moduleIterator.next();
                        Version version = module.getInfo().getVersion();
                        this.printModule(out, module.getInfo().getId(), version, module.getExternalJarFiles(), scope, reqOS, reqArch);
                    }

                    this.printThirdPartyModulesHash(out, context);
                    WebServerConfig webServerConfig = context.getWebResourceManager().getWebServerManager().getConfig();
                    int port;
                    // With forced secure redirect the element says usessl true, otherwise false.
                    // Auto-detect takes the port the web resource manager reports; otherwise the
                    // configured public port is used. For example, forced secure without
                    // auto-detect writes getPublicHttpsPort().
                    if (webServerConfig.isForceSecureRedirect()) {
                        if (webServerConfig.isAutoDetectPublicAddress()) {
                            port = context.getWebResourceManager().getHttpsPort();
                            out.printf("\t<connect usessl=\"true\" port=\"%s\"/>", port);
                        } else {
                            out.printf("\t<connect usessl=\"true\" port=\"%s\"/>", webServerConfig.getPublicHttpsPort());
                        }
                    } else if (webServerConfig.isAutoDetectPublicAddress()) {
                        port = context.getWebResourceManager().getHttpPort();
                        out.printf("\t<connect usessl=\"false\" port=\"%s\"/>", port);
                    } else {
                        out.printf("\t<connect usessl=\"false\" port=\"%s\"/>", webServerConfig.getPublicHttpPort());
                    }

                    out.println();
                    out.println("</launch>");
                    // Closing flushes the UTF-8 writer into the response stream. Without it,
                    // buffered XML might never reach the client.
                    out.close();
                }
            } else {
                this.getServletContext().log("Error in LaunchManifestServlet. No path.");
                resp.sendError(404, "Error in LaunchManifestServlet. No path.");
            }
        }
    }

    /**
     * A jar matches when its scope bitmask shares a bit with the request (for example 0b011 &
     * 0b010 is nonzero) and its OS and arch both pass remoteMatchesJar. The build is -1 when
     * version is null, and each CRC is written as uppercase hex.
     */
    private void printModule(PrintWriter out, String moduleName, Version version, Map<String, JarFile> jars, int scope, String remoteOS, String remoteArch) {
        List<JarFile> matchedJars = new ArrayList(jars.size());
        Iterator<JarFile> jarIterator = jars.values().iterator();

        JarFile jar;
        while(jarIterator.hasNext()) {
            jar = jarIterator.next();
            if ((jar.getScope() & scope) != 0 && this.remoteMatchesJar(jar.getNativeLibOS(), remoteOS) && this.remoteMatchesJar(jar.getNativeLibArch(), remoteArch)) {
                matchedJars.add(jar);
            }
        }

        if (matchedJars.size() > 0) {
            out.printf("\t<module name=\"%s\" build=\"%d\">", moduleName, version == null ? -1 : version.getBuildNumber());
            out.println();
            jarIterator = matchedJars.iterator();

            while(jarIterator.hasNext()) {
                jar = jarIterator.next();
                out.printf("\t\t<jar name=\"%s\" crc=\"%X\" length=\"%d\"/>", jar.getName(), jar.getRawCrc(), jar.getRawLength());
                out.println();
            }

            out.println("\t</module>");
        }

    }

    /**
     * A blank jar value puts no restriction on the client and matches anything. Otherwise the
     * client value must be non-blank and contained in the jar value, ignoring case. For example,
     * jar "Windows,Linux" with client "linux" matches, but a null client value does not.
     */
    private boolean remoteMatchesJar(String jarStr, String remoteStr) {
        if (StringUtils.isBlank(jarStr)) {
            return true;
        } else {
            return StringUtils.isBlank(remoteStr) ? false : jarStr.toLowerCase().contains(remoteStr.toLowerCase());
        }
    }

    private void printThirdPartyModulesHash(PrintWriter out, IgnitionGateway context) {
        String md5 = context.getThirdPartyScriptModulesHash();
        // A null hash is written as the text "null" by %s.
        out.printf("\t<thirdPartyModules md5=\"%s\"/>", md5);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        this.doGet(req, resp);
    }
}
