package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.modules.JarFile;
import com.garvozo.ignition.gateway.modules.ModuleInstance;
import com.garvozo.ignition.gateway.server.WebServerConfig;
import com.garvozo.ignition.gateway.util.GatewayUtils;
import com.garvozo.ignition.gateway.util.JpmsRequirementsUtilities;
import com.garvozo.ignition.security.d13n.CompositeClassRejectListFilter;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * Servlet that responds with a launch manifest for client launches.
 * The requested application scope is taken from the first character of the path info.
 *
 */
public class LaunchManifestServlet extends HttpServlet {

    private final static int FRAMEWORK_VERSION = 7;
    public static final String MOUNT_PATH = "launchmf";


    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        IgnitionGateway context = IgnitionGateway.get();
        ContextState state = context.getState();
        if (state != ContextState.RUNNING) {
            resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Context state is: " + state);
            return;
        }

        // Get the scope bitmask paylod
        String path = req.getPathInfo();

        //Strip in the input to avoid picking up bad scope values.
        if (path != null && path.startsWith("/" + MOUNT_PATH + "/")) {
            // Drops the leading "/launchmf/" (mount path plus its two slashes) so the scope letter
            // is the first character left; e.g. "/launchmf/C" becomes "C".
            path = path.substring(MOUNT_PATH.length() + 2);
        }

        // Figure out what the argument was
        if (path == null || path.isEmpty()) {
            getServletContext().log("Error in LaunchManifestServlet. No path.");
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Error in LaunchManifestServlet. No path.");
            return;
        }

        // Only the first character is kept, upper-cased with the root locale so the result does
        // not depend on the server's default locale; "client" and "C..." both yield "C".
        path = path.toUpperCase(Locale.ROOT).substring(0, 1);

        // Get the int value for the scope
        int scope = ApplicationScope.parseScope(path);
        // parseScope returns 0 when the letter maps to no scope, and a zero mask would match no
        // jar in printModule, so the request is rejected instead.
        if (scope == 0) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Error in LaunchManifestServlet. No valid scope :" + path);
            return;
        }

        GatewayUtils.noCache(resp);

        resp.setContentType("text/xml");

        try (PrintWriter out = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), StandardCharsets.UTF_8))) {

            String jreVersion = GatewayInfoServlet.RUNTIME_VERSION;
            String reqArch = req.getParameter("arch");
            String reqOS = req.getParameter("os");

            // Only "osx" (any case) gets the ".aarch64" suffix on the runtime version; every other
            // or missing os value keeps the plain version.
            if ("osx".equalsIgnoreCase(reqOS)) {
                jreVersion += ".aarch64";
            }

            // A null property value falls back to the property's declared default, so the flag
            // printed below is never null.
            boolean useCondensedDialogFont = Objects.requireNonNullElseGet(
                context.getSystemPropertiesManager().getPropertyValue(GatewaySystemProperties.UseCondensedDialogFont),
                GatewaySystemProperties.UseCondensedDialogFont::getDefaultValue
            );

            out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            // The scope attribute echoes the single validated scope letter, not the raw path.
            out.printf("<launch scope=\"%s\" framework=\"%d\" jreVersion=\"%s\" useCondensedDialogFont=\"%b\">", path, FRAMEWORK_VERSION, jreVersion, useCondensedDialogFont);
            out.println();

            // get the system version jar entries
            Version sysVersion = com.garvozo.ignition.common.BundleUtil.get().getPlatformVersion();

            // Grab all the active loaded modules
            List<ModuleInstance> modules = context.getModuleManager().getLoadedModulesFull(false);

            // Gather all library jars -- since a library can be shared between modules, they are de-duped
            List<JarFile> libraryJars = modules.stream()
                .flatMap(mod -> mod.getInfo().getLibsRequired().stream())
                .distinct()
                .flatMap(libInf -> context.optionalLibraryJarsFor(libInf.getName()).stream())
                .toList();

            // System jars are copied into a fresh map so library jars can be added without
            // changing the gateway's own map; a library jar with the same name as a system jar
            // replaces it here.
            Map<String, JarFile> allJars = new HashMap<>(context.getSystemJars());
            libraryJars.forEach(j -> allJars.put(j.getName(), j));

            // Print the System's jars
            printModule(out, "", sysVersion, allJars, scope, reqOS, reqArch);

            // Print each module's data, filtering out any non-matching jars (jars with differing scope than the requested scope)
            for (ModuleInstance module : modules) {
                Version version = module.getInfo().getVersion();
                printModule(out, module.getInfo().getId(), version, module.getExternalJarFiles(), scope, reqOS, reqArch);
            }

            // The module entries above must be written before this block so the launch element
            // keeps its expected child order.
            out.println("<jpms>");
            JpmsRequirementsUtilities.writeCurrentXml(out);
            out.println("</jpms>");

            List<String> userClassRejectList = CompositeClassRejectListFilter.get()
                .getContext()
                .getUserClassMatchers()
                .getPatterns();
            // The reject-list element is written only when at least one user pattern exists; each
            // pattern is XML-escaped because it is arbitrary user text.
            if (!userClassRejectList.isEmpty()) {
                out.printf("<userClassRejectList size=\"%d\">%n", userClassRejectList.size());
                for (String pattern : userClassRejectList) {
                    out.print("<pattern>");
                    out.print(StringEscapeUtils.escapeXml10(pattern));
                    out.println("</pattern>");
                }
                out.println("</userClassRejectList>");
            }

            printThirdPartyModulesHash(out, context);

            WebServerConfig webServerConfig = context.getWebResourceManager().getWebServerManager().getConfig();

            // print out the host and ports from the web resource manager
            if (webServerConfig.isForceSecureRedirect()) {
                // With forced secure redirect the client is told to use SSL; the port comes from
                // the live listener when the public address is auto-detected, otherwise from the
                // configured public port.
                if (webServerConfig.isAutoDetectPublicAddress()) {
                    out.printf("\t<connect usessl=\"true\" port=\"%s\"/>", context.getWebResourceManager().getHttpsPort());
                } else {
                    // An unset configured port prints the literal "null" as the port value.
                    out.printf("\t<connect usessl=\"true\" port=\"%s\"/>", webServerConfig.getPublicHttpsPort().orElse(null));
                }
            } else {
                if (webServerConfig.isAutoDetectPublicAddress()) {
                    out.printf("\t<connect usessl=\"false\" port=\"%s\"/>", context.getWebResourceManager().getHttpPort());
                } else {
                    out.printf("\t<connect usessl=\"false\" port=\"%s\"/>", webServerConfig.getPublicHttpPort().orElse(null));
                }
            }

            // Ends the connect line before the closing tag, since printf above writes no line
            // break.
            out.println();

            out.println("</launch>");
        }
    }

    /**
     * Print data for any jars matching the provided scope, os, and arch.
     * @param out the output stream to be written to
     * @param moduleName the name of the module's jars to print
     * @param version the version of the module in which the jars are associated
     * @param jars the jars to print
     * @param scope the scope of the launching application
     * @param remoteOS OS of the launching application
     * @param remoteArch Architecture of the launching application
     */
    private void printModule(PrintWriter out,
                             String moduleName,
                             Version version,
                             Map<String, JarFile> jars,
                             int scope,
                             String remoteOS,
                             String remoteArch) {
        // Sized to the full map because at most every jar can match.
        List<JarFile> matchedJars = new ArrayList<>(jars.size());

        // A jar matches only when its scope mask shares a bit with the requested scope and both
        // its OS and architecture requirements accept the client; e.g. jar scope 0b011 with
        // request 0b010 matches.
        for (JarFile jar : jars.values()) {
            // If a jar is not associated with the launching client's scope, os, or architecture, we don't include its data
            // in the manifest. ie. Include only jars used by the launching application.
            if ((jar.getScope() & scope) != 0 && remoteMatchesJar(jar.getNativeLibOS(), remoteOS) && remoteMatchesJar(jar.getNativeLibArch(), remoteArch)) {
                matchedJars.add(jar);
            }
        }

        // A module with no matching jars writes no element at all, not an empty one.
        if (!matchedJars.isEmpty()) {
            // A module without a version is written with build -1.
            out.printf("\t<module name=\"%s\" build=\"%d\">", moduleName, version == null ? -1 : version.getBuildNumber());
            out.println();

            for (JarFile jar : matchedJars) {
                // The CRC is written as upper-case hex and the length in decimal, from the jar's
                // raw values.
                out.printf("\t\t<jar name=\"%s\" crc=\"%X\" length=\"%d\"/>",
                    jar.getName(), jar.getRawCrc(), jar.getRawLength());
                out.println();
            }

            out.println("\t</module>");
        }
    }

    /**
     * Check if the remote application's OS or Arch matches the provided jar's.
     * If the jar does not explicitly require a specific OS or Architecture, the remote application will match regardless of their own values.
     * If the jar does require a particular OS or Architecture, a match is required, partial matching is allowed, but will fail a match if the
     * remote application has no matching OS/Architecture.
     * @return true if <code>remoteStr</code> meets <code>jarStr</code>'s requirements.
     */
    private boolean remoteMatchesJar(String jarStr, String remoteStr) {
        // If the jar doesn't care, the remote automatically matches.
        if (StringUtils.isBlank(jarStr)) {
            // A blank jar requirement accepts any client value, including a missing one.
            return true;
        } else if (StringUtils.isBlank(remoteStr)) {
            // The jar requires a specific OS or Arch, but the remote OS is null.
            return false;
        }

        // Substring match ignoring case, so a client value of "x86" matches a jar value of
        // "x86_64"; it uses the default locale for lower-casing, unlike the scope parsing above.
        return jarStr.toLowerCase().contains(remoteStr.toLowerCase());
    }

    private void printThirdPartyModulesHash(PrintWriter out, IgnitionGateway context) {
        String md5 = context.getThirdPartyScriptModulesHash();
        // A null hash is written as the text "null".
        out.printf("\t<thirdPartyModules md5=\"%s\"/>", md5);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // POST is handled exactly like GET, so parameters may come from either request form.
        doGet(req, resp);
    }
}
