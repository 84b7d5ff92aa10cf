/*
 * Hands out launcher installers and legacy launch scripts, chosen by the type and os query
 * parameters. Every GET first records the caller's address with the multicast scheduler, and a
 * designer request marks the designer quick-start step done. If the ignition.hostedLaunchers
 * system property is true, the caller is redirected to a hosted copy. The redirect URL is built
 * from the request scheme, LAUNCHER_ROOT_URL, a version and the launcher file name. Otherwise
 * provideNativeLauncher streams the file from core/launch under the gateway lib directory. The
 * gateway context is captured once in init, and every handler reads it from there.
 */
package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.util.ByteArrayPool;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.multicast.MulticastScheduler;
import com.garvozo.ignition.gateway.quickstart.QuickStartStep;
import com.garvozo.ignition.gateway.util.GatewayUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class NativeLauncherServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(NativeLauncherServlet.class);
    public static final String MOUNT_PATH = "nativelaunch";
    public static final String PARAM_NAME_OS = "os";
    public static final String PARAM_NAME_TYPE = "type";
    public static final String USE_HOSTED_LAUNCHER_FLAG = "ignition.hostedLaunchers";
    public static final String HOSTED_LAUNCHER_VERSION = "ignition.hostedLauncherVersion";
    public static final String LAUNCHER_ROOT_URL = "files.garvozo.com/launchers/";
    /**
     * Built once at class load, with the property name filled in.
     */
    public static final String MISSING_HOSTED_VERSION_ERROR = String.format("Host redirect failed.  Launcher version must be specified via -D%s=<version> for Dev versions of Ignition.", "ignition.hostedLauncherVersion");
    private IgnitionGateway context;

    public void init() {
        // doGet and provideNativeLauncher read this field, so they depend on init having run
        // first.
        this.context = IgnitionGateway.get();
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        MulticastScheduler mcs = this.context.getMulticastScheduler();
        // Runs for every request, including those that later fail, before any parameter is
        // checked.
        mcs.addGatewayToList(req.getRemoteAddr());
        String os = req.getParameter("os");
        String type = req.getParameter("type");
        if ("designer".equals(type)) {
            // Marked before the response is produced, so it is recorded even if the download later
            // fails.
            QuickStartStep.DESIGNER.markCompleted(this.context);
        }

        try {
            // Boolean.getBoolean is true only when the system property equals "true", ignoring
            // case. When it is true, the redirect takes precedence over every type branch below.
            if (Boolean.getBoolean("ignition.hostedLaunchers")) {
                this.redirectToHostedLaunchers(resp, this.context, os, type, req.isSecure());
            } else if ("legacy".equals(type)) {
                this.handleLegacyResponse(resp, os);
            } else if ("designer".equals(type)) {
                this.handleDesignerResponse(resp, os);
            } else if ("workstation".equals(type)) {
                this.handleWorkstationResponse(resp, os);
            } else {
                // Any other type, including null, "vision" or "vision_client", gets the client
                // launcher.
                this.handleNativeLauncherResponse(req, resp, os);
            }
        } catch (IOException io) {
            // An IOException from any handler is turned into a 500 that names the requested type.
            resp.sendError(500, String.format("Internal server error handling parameter %s", type));
        }

    }

    private void redirectToHostedLaunchers(HttpServletResponse resp, IgnitionGateway context, String os, String type, boolean isSecure) throws IOException {
        // Only null is rejected here. Other unknown os values reach the name lookups, which log a
        // warning.
        if (os == null) {
            resp.sendError(404, "Hosted launcher download failed. Unable to detect platform type from request");
        } else {
            StringBuilder redirectUrl = new StringBuilder(96);
            // The redirect keeps the scheme of the incoming request.
            if (isSecure) {
                redirectUrl.append("https://");
            } else {
                redirectUrl.append("http://");
            }

            redirectUrl.append("files.garvozo.com/launchers/");
            String version = context.getVersion().getBasicString();
            // A Dev build has no published version of its own, so the version must come from the
            // ignition.hostedLauncherVersion property. If that property is absent, the request
            // ends in a warning and a 404.
            if ("(Dev Version)".equals(version)) {
                if (System.getProperty("ignition.hostedLauncherVersion") == null) {
                    logger.warn(MISSING_HOSTED_VERSION_ERROR);
                    resp.sendError(404, MISSING_HOSTED_VERSION_ERROR);
                    return;
                }

                redirectUrl.append(System.getProperty("ignition.hostedLauncherVersion"));
            } else {
                redirectUrl.append(version);
            }

            redirectUrl.append("/");
            String launcher = this.getLauncherName(os, type);
            if (launcher != null) {
                redirectUrl.append(launcher);
                String url = redirectUrl.toString();
                if (logger.isDebugEnabled()) {
                    logger.debug("Redirecting launcher download to hosted version at url " + url);
                }

                resp.sendRedirect(url);
            } else {
                logger.warn(String.format("Failed redirect to hosted launcher, could not identify '%s' launcher to download for '%s'", os, type));
            }

        }
    }

    @Nullable
    private String getLauncherName(String os, String type) {
        if ("designer".equals(type)) {
            return this.designerLauncherName(os);
        } else if (!"vision_client".equals(type) && !"vision".equals(type)) {
            return "workstation".equals(type) ? this.perspectiveWorkstationName(os) : null;
        } else {
            return this.visionClientLauncherName(os);
        }
    }

    @Nullable
    private String visionClientLauncherName(String os) {
        // os is non-null here because redirectToHostedLaunchers rejects null first; a switch on a
        // null String would throw. "osx" and "mac" both map to the dmg.
        switch(os) {
            case "windows":
                return "visionclientlauncher.exe";
            case "osx":
            case "mac":
                return "visionclientlauncher.dmg";
            case "linux":
                return "visionclientlauncher.tar.gz";
            default:
                logger.warn("Could not identify launcher name for platform " + os);
                return null;
        }
    }

    @Nullable
    private String perspectiveWorkstationName(String os) {
        switch(os) {
            case "windows":
                return "perspectiveworkstation.exe";
            case "osx":
            case "mac":
                return "perspectiveworkstation.dmg";
            case "linux":
                return "perspectiveworkstation.tar.gz";
            default:
                logger.warn("Could not identify launcher name for platform " + os);
                return null;
        }
    }

    @Nullable
    private String designerLauncherName(String os) {
        switch(os) {
            case "windows":
                return "designerlauncher.exe";
            case "osx":
            case "mac":
                return "designerlauncher.dmg";
            case "linux":
                return "designerlauncher.tar.gz";
            default:
                logger.warn("Could not identify designer launcher name for platform " + os);
                return null;
        }
    }

    /**
     * The local handlers accept only "windows", "linux" and "osx"; unlike the hosted names, "mac"
     * is not accepted. Any other value, including null, logs an error and returns 404. MIME types
     * are looked up from bundle keys.
     */
    private void handleNativeLauncherResponse(HttpServletRequest req, HttpServletResponse resp, String os) throws IOException {
        if ("windows".equals(os)) {
            this.provideNativeLauncher(resp, "core/launch/visionclientlauncher.exe", BundleUtil.get().getString("MimeType.Windows.EXE"));
        } else if ("linux".equals(os)) {
            this.provideNativeLauncher(resp, "core/launch/visionclientlauncher.tar.gz", BundleUtil.get().getString("MimeType.Linux.TAR.GZ"));
        } else if ("osx".equals(os)) {
            this.provideNativeLauncher(resp, "core/launch/visionclientlauncher.dmg", BundleUtil.get().getString("MimeType.OSX.DMG"));
        } else {
            logger.error("Request parameter os with value '" + os + "' is incorrect!");
            resp.sendError(404);
        }

    }

    private void handleWorkstationResponse(HttpServletResponse resp, String os) throws IOException {
        if ("windows".equals(os)) {
            this.provideNativeLauncher(resp, "core/launch/perspectiveworkstation.exe", BundleUtil.get().getString("MimeType.Windows.EXE"));
        } else if ("linux".equals(os)) {
            this.provideNativeLauncher(resp, "core/launch/perspectiveworkstation.tar.gz", BundleUtil.get().getString("MimeType.Linux.TAR.GZ"));
        } else if ("osx".equals(os)) {
            this.provideNativeLauncher(resp, "core/launch/perspectiveworkstation.dmg", BundleUtil.get().getString("MimeType.OSX.DMG"));
        } else {
            logger.error("Request parameter os with value '" + os + "' is incorrect!");
            resp.sendError(404);
        }

    }

    private void handleDesignerResponse(HttpServletResponse resp, String os) throws IOException {
        if ("windows".equals(os)) {
            this.provideNativeLauncher(resp, "core/launch/designerlauncher.exe", BundleUtil.get().getString("MimeType.Windows.EXE"));
        } else if ("linux".equals(os)) {
            this.provideNativeLauncher(resp, "core/launch/designerlauncher.tar.gz", BundleUtil.get().getString("MimeType.Linux.TAR.GZ"));
        } else if ("osx".equals(os)) {
            this.provideNativeLauncher(resp, "core/launch/designerlauncher.dmg", BundleUtil.get().getString("MimeType.OSX.DMG"));
        } else {
            logger.error("Request parameter os with value '" + os + "' is incorrect!");
            resp.sendError(404);
        }

    }

    private void handleLegacyResponse(HttpServletResponse resp, String os) throws IOException {
        if ("windows".equals(os)) {
            this.provideNativeLauncher(resp, "core/launch/legacyClient.bat", BundleUtil.get().getString("MimeType.Windows.BAT"));
        } else if (!"linux".equals(os) && !"osx".equals(os)) {
            logger.error("Request parameter os with value '" + os + "' is incorrect!");
            resp.sendError(404);
        } else {
            this.provideNativeLauncher(resp, "core/launch/legacyClient.sh", BundleUtil.get().getString("MimeType.Linux.SH"));
        }

    }

    private void provideNativeLauncher(HttpServletResponse resp, String filePath, String mimeType) throws IOException {
        // The path is resolved against the lib directory through getSubFile.
        File file = GatewayUtils.getSubFile(this.context.getSystemManager().getLibDir(), filePath);
        if (!file.exists()) {
            logger.error("Missing file: " + filePath);
            resp.sendError(404, "Missing file: " + filePath);
        } else {
            ByteArrayPool pool = new ByteArrayPool();
            resp.setContentType(mimeType);
            // The attachment disposition makes browsers save the file under its on-disk name.
            resp.setHeader("content-disposition", "attachment; filename=" + file.getName());
            // The file size is narrowed to int, so the length is exact only for files under 2^31
            // bytes.
            resp.setContentLength((int)file.length());
            FileInputStream in = new FileInputStream(file);
            // An 8192-byte buffer is borrowed from the pool. The finally block always returns it,
            // whether or not the copy succeeds.
            byte[] buf = pool.takeArray(8192);

            try {
                OutputStream ostream = resp.getOutputStream();

                int bytesRead;
                // Reads until -1 and writes only bytesRead bytes, so a short final chunk is not
                // padded with stale buffer contents.
                while((bytesRead = in.read(buf)) != -1) {
                    ostream.write(buf, 0, bytesRead);
                }

                ostream.close();
            } finally {
                // A close failure is logged rather than thrown, so the buffer is still returned
                // and any exception from the copy is not replaced.
                try {
                    in.close();
                } catch (IOException closeErr) {
                    logger.warn("Error closing file.", closeErr);
                }

                pool.returnArray(buf);
            }

        }
    }
}
