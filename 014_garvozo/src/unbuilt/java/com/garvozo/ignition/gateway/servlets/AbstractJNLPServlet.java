/*
 * Serves JNLP launch files for client applications. doGet checks that the gateway context is
 * running and matches the path against "/<mount>/<handler>/<app>.jnlp". It then looks up the named
 * launch handler and the app's descriptor, and requires the descriptor to support this servlet's
 * launch flavor. If all of that succeeds, it fills a JNLPGenerator with codebase, href, launch
 * jar, gateway addresses, request parameters and descriptor settings, and streams it to the
 * response. Subclasses supply the mount path, flavor and main class. Lookup failures are answered
 * with sendError rather than thrown.
 */
package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.common.gateway.GatewayAddressGroup;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.SRContext;
import com.garvozo.ignition.gateway.launch.ApplicationNotFoundException;
import com.garvozo.ignition.gateway.launch.LaunchDescriptor;
import com.garvozo.ignition.gateway.launch.LaunchFlavor;
import com.garvozo.ignition.gateway.launch.LaunchHandler;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.util.GatewayUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class AbstractJNLPServlet
        extends HttpServlet {
    /**
     * Group 1 is the handler name and cannot contain a slash; group 2 is the app name and cannot
     * contain a dot. With mount "client", the path "/client/proj/Main.jnlp" gives handler "proj"
     * and app "Main". getMountPath runs while the superclass constructor is still running, so
     * implementations must not read their own instance fields.
     */
    protected final Pattern argPattern = Pattern.compile("/" + getMountPath() + "/([^/]+)/([^\\.]+).jnlp");

    /**
     * Shared jar descriptor added to every generated file by doGet.
     */
    public static final JNLPGenerator.JarFileDescriptor LAUNCH_JAR =
            new JNLPGenerator.JarFileDescriptor("launchbin/launchclient.jar", false);

    protected abstract String getMountPath();
    protected abstract LaunchFlavor getLaunchFlavor();

    /**
     * Numbers addresses consecutively, masters first and then backups. With two masters and one
     * backup, the masters get addr.0 and addr.1 and the backup gets addr.2.
     */
    protected void setupGatewayAddresses(HttpServletRequest request, JNLPGenerator jnlp) {
        GatewayAddressGroup addrs = getGatewayAddressGroup(request);

        for (int i = 0; i < addrs.getMasterAddresses().size(); i++) {
            jnlp.addProperty("javaws.sr.gateway.addr." + i, addrs.getMasterAddresses().get(i).toStringFull());
        }

        // Backup indexes start after the last master index, so no property name is reused.
        int offset = addrs.getMasterAddresses().size();

        for (int i = 0; i < addrs.getBackupAddresses().size(); i++) {
            jnlp.addProperty("javaws.sr.gateway.addr." + (i + offset), addrs.getBackupAddresses().get(i).toStringFull());
        }
    }

    /**
     * Get the GatewayAddressGroup for the given request. If HTTP addresses are auto-detected and redundancy
     * is not enabled, the address used in the request is returned. Otherwise, all HTTP addresses of the
     * cluster are returned.
     */
    public static GatewayAddressGroup getGatewayAddressGroup(HttpServletRequest req) {

        // The redundancy manager decides whether the client gets a single address taken from the
        // request or the full cluster list.
        SRContext gatewayContext = SRContext.get();
        RedundancyManager red = gatewayContext.getRedundancyManager();

        // Build the address from the request itself
        if (red.isAutoDetectHttp() && !red.isRedundancyEnabled()) {
            String scheme = req.getScheme();
            String addr = req.getServerName();
            int reqPort = req.getServerPort();

            int httpPort;
            int httpsPort;
            // Only one port can be read from the request; the other comes from the context. An
            // HTTPS request on port 8043 yields httpsPort 8043 and the configured HTTP port.
            // Lowercasing lets "HTTPS" match too.
            if      ("https".equals(scheme.toLowerCase())) {
                httpPort = gatewayContext.getHttpPort();
                httpsPort = reqPort;
            } else {
                httpPort = reqPort;
                httpsPort = gatewayContext.getHttpsPort();
            }

            HttpURL url = new HttpURL(addr, httpPort, httpsPort, gatewayContext.getContextName());
            // Wraps the single URL as the only master address of the group.
            return new GatewayAddressGroup(Arrays.asList(new HttpURL[]{url}));
        } else {
            return red.getAllHttpAddresses();
        }
    }

    protected void setupJNLP(LaunchDescriptor descriptor, JNLPGenerator jnlp) {
        // Records when the file was generated, in milliseconds since the epoch.
        jnlp.addProperty("javaws.sr.launchts", Long.toString(System.currentTimeMillis()));
        jnlp.addProperty("javaws.sr.scope", descriptor.getScopeCode());
        jnlp.addProperty("javaws.sr.main", descriptor.getLaunchHook());

        if(descriptor.getProjectName() != null) {
            jnlp.addProperty("javaws.sr.project", descriptor.getProjectName());
            // A project version is written only when a project name is present.
            if(descriptor.getProjectVersion() != null)
                jnlp.addProperty("javaws.sr.project.version", descriptor.getProjectVersion().name());
        }

        // The i18n properties are forwarded only when the system property is exactly "true". The
        // source directory and locale list are then added only if set, and the locales only if not
        // blank.
        if ("true".equals(System.getProperty("ignition.i18n.debug"))) {
            jnlp.addProperty("javaws.ignition.i18n.debug", "true");
            String path = System.getProperty("ignition.i18n.sourcedir");
            if (path != null) {
                jnlp.addProperty("javaws.ignition.i18n.sourcedir", path);
            }

            String locales = System.getProperty("ignition.i18n.locales");
            if (!StringUtils.isBlank(locales)) {
                jnlp.addProperty("javaws.ignition.i18n.locales", locales);
            }
        }

        if (descriptor.isDisableDirect3D()) {
            jnlp.addProperty("sun.java2d.d3d", "false");
        }
        if (descriptor.isDisableDirectDraw()) {
            jnlp.addProperty("sun.java2d.noddraw", "true");
        }

        jnlp.setAllowedJREs(descriptor.getAllowedJREs());
        jnlp.setTitle(descriptor.getTitle());
        jnlp.setDescription(descriptor.getDescription());
        jnlp.setVendor(descriptor.getVendor());
        jnlp.setHomepage(descriptor.getHomepage());
        jnlp.setIcon(descriptor.getImagePath());

        // Heap sizes are applied as JNLP settings and also passed below as properties, so the
        // client can read the values it was given.
        jnlp.setInitHeapSize(descriptor.getInitHeapSize());
        jnlp.setMaxHeapSize(descriptor.getMaxHeapSize());

        jnlp.setShortcutOnDesktop(descriptor.isDesktopShortcut());
        jnlp.setShortcutInMenu(descriptor.isMenuShortcut());

        jnlp.addProperty("javaws.sr.memory.init", descriptor.getInitHeapSize());
        jnlp.addProperty("javaws.sr.memory.max", descriptor.getMaxHeapSize());

        jnlp.setAllPermissions(true);
        jnlp.setOfflineAllowed(true);

    }

    public static String getCodebaseURL(HttpServletRequest req) {
        String scheme = req.getScheme();
        String addr = req.getServerName();
        int port = req.getServerPort();
        return scheme + "://" + addr + ":" + port + SRContext.get().getContextName() + "/";
    }

    protected abstract String getMainClass();

    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        GatewayUtils.noCache_IE6(resp);

        SRContext gatewayContext = SRContext.get();
        ContextState cstate = gatewayContext.getState();
        // Any state other than RUNNING is answered with 503 plus the state, before the path is
        // parsed.
        if (cstate != ContextState.RUNNING) {
            resp.sendError(503, "Context state is: " + cstate);
            return;
        }

        String path = req.getPathInfo();
        String query = req.getQueryString();

        Matcher m = argPattern.matcher(path);
        if (m.matches()) {
            String launchHandler = m.group(1);
            String appName = m.group(2);

            LaunchHandler handler = SRContext.get().getLaunchManager().getLaunchHandler(launchHandler);

            // An unknown handler name is answered as a 404 carrying the path.
            if(handler == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, path);
                return;
            }

            try {
                LaunchDescriptor descriptor = handler.getLaunchDescriptor(appName);
                // A descriptor that does not list this servlet's flavor is refused with 404 rather
                // than served in the wrong form.
                if(!descriptor.getSupportedFlavors().contains(getLaunchFlavor())) {
                    resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Unsupported launch type: " + getLaunchFlavor());
                    return;
                }

                JNLPGenerator jnlp = new JNLPGenerator();

                jnlp.setCodebase(getCodebaseURL(req));

                // The href rebuilds the requested path relative to the codebase. It keeps the
                // query string so a launch from the href gets the same parameters.
                String href = "system/" + getMountPath() + "/" + launchHandler + "/" + appName + ".jnlp";
                if(StringUtils.isNotBlank(query))
                    href += "?" + query;
                jnlp.setHref(href);

                jnlp.addJar(LAUNCH_JAR);
                jnlp.setAppMainClass(getMainClass());

                setupGatewayAddresses(req, jnlp);

                // Pass through launch parameters
                StringBuilder paramNamesConcat = new StringBuilder();
                // Each named parameter becomes "javaws.launchparam.<name>", and the names are
                // joined with semicolons. For "?a=1&b=2" the list is "a;b;". getParameter returns
                // only the first value of a repeated name.
                Enumeration<?> paramNames = req.getParameterNames();
                int index = 0;
                while(paramNames != null && paramNames.hasMoreElements()) {
                    String paramName = (String) paramNames.nextElement();
                    String paramValue = req.getParameter(paramName);

                    // Skip parameters without a name
                    if (StringUtils.isBlank(paramName))
                        continue;

                    paramName = StringEscapeUtils.escapeXml(paramName);
                    paramValue = StringEscapeUtils.escapeXml(paramValue);

                    jnlp.addProperty("javaws.launchparam." + paramName, paramValue);
                    paramNamesConcat.append(paramName).append(";");
                    index++;
                }

                // index counts the parameters actually added, so the list property is omitted when
                // every name was blank or none were sent.
                if(index > 0) {
                    jnlp.addProperty("javaws.launchparams", paramNamesConcat.toString());
                }

                setupJNLP(descriptor, jnlp);

                // Content type and encoding are set before getWriter is called, because the
                // writer's charset is fixed once it is obtained.
                resp.setContentType("application/x-java-jnlp-file");
                resp.setCharacterEncoding("UTF-8");

                jnlp.generateJNLP(resp.getWriter());
            } catch (ApplicationNotFoundException e) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, path);
            }
        } else {
            // A path that does not fit the pattern is answered with 404.
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, path);
        }
    }
}
