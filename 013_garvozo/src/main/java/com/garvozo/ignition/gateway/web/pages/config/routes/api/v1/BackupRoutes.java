package com.garvozo.ignition.gateway.web.pages.config.routes.api.v1;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gateway.GatewayConstants;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.util.FileNamingHelper;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.auth.apitoken.ApiTokenManager;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.SecurityZoneAccessControlStrategy;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.project.IgnitionProjectManager;
import com.garvozo.ignition.gateway.redundancy.RedundancyManagerImpl;
import com.garvozo.ignition.gateway.util.BackupRestoreDelegate;
import com.garvozo.ignition.gateway.util.BackupRestoreDelegate.BackupInfo;
import com.garvozo.ignition.gateway.util.BackupRestoreDelegate.BackupType;
import com.garvozo.ignition.gateway.web.session.WebUiSession;

import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * Gateway backups (.gwbk): download a backup of this gateway and restore one.
 * <p>
 * A backup holds the configuration resources ({@code config/...}), the top-level config files named by
 * {@link #getConfigFiles}, the projects ({@code projects/...}), the module data ({@code modules/...}), the user
 * python library ({@code user-lib/pylib/...}), optionally the local files of the redundant peer, and
 * {@code backupinfo.xml} last. This is the layout that {@link BackupRestoreDelegate} and the redundancy manager's
 * restore read back.
 */
public class BackupRoutes {
    public static final String API_GROUP = "gateway-backups";

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.routes.config.Backup");

    /**
     * Minute resolution, so two backups made in the same minute get the same timestamp.
     */
    private static final String TIMESTAMP_FORMAT = "yyyyMMdd-HHmm";

    /**
     * Files and folders that go into a backup: hidden entries and {@code .bak} leftovers stay out.
     */
    public static final FileFilter backupFileFilter = file -> {
        String name = file.getName();
        // Applies to folders too, so a hidden folder is left out with everything under it. For
        // example, both ".cache" and "gateway.xml.bak" are skipped.
        return !name.startsWith(".") && !name.endsWith(".bak");
    };

    /**
     * @return the top-level config files of the data directory that a backup carries at its root: the gateway's
     *     settings, its launch (wrapper) config and its logging config
     */
    public static List<String> getConfigFiles(IgnitionGateway context) {
        return List.of("gateway.xml", context.getWrapperConfFileName(), "logback.xml");
    }

    /**
     * Fills in the tokens of a backup file name pattern: {@code ${gatewayName}} (the system name, without characters
     * that a file name can't hold), {@code ${edition}} (the edition followed by '_', nothing for the standard
     * edition) and {@code ${timestamp}} (now, as {@value #TIMESTAMP_FORMAT}).
     */
    public static String substituteKnownTokens(String filePattern) {
        String gatewayName = FileNamingHelper.stripIllegalCharacters(
            IgnitionGateway.get().getSystemPropertiesManager().getSystemName());
        String edition = PlatformEdition.get().toString();
        return filePattern
            .replace("${gatewayName}", gatewayName)
            .replace("${edition}", edition.isEmpty() ? "" : edition + "_")
            .replace("${timestamp}", new SimpleDateFormat(TIMESTAMP_FORMAT).format(new Date()));
    }

    /**
     * Writes a backup of the gateway to {@code os}, and closes it.
     *
     * @param includePeerLocal also take in the local files of the redundant peer gateway, when there is one
     */
    public static void generateBackup(IgnitionGateway context, OutputStream os, boolean includePeerLocal)
        throws Exception {
        File dataDir = context.getSystemManager().getDataDir();
        File userLibDir = context.getSystemManager().getUserLibDir();

        // Closing zipOut also closes os, as the method promises.
        try (ZipOutputStream zipOut = new ZipOutputStream(os)) {
            // Entries already written; a name can be in a zip only once.
            Set<String> written = new HashSet<>();

            // All local content is written while the redundancy manager's config lock is held. The
            // peer's files are fetched after the lock is released.
            synchronized (context.getRedundancyManager().getConfigLock()) {
                // Names written by addToGwbk are not recorded in written. ZipOutputStream throws a
                // ZipException on a repeated entry name, so later names must not repeat these.
                context.getConfigurationManager().addToGwbk(zipOut);

                for (String configFile : getConfigFiles(context)) {
                    File file = new File(dataDir, configFile);
                    // A config file that doesn't exist is left out without error.
                    if (file.isFile()) {
                        addFile(zipOut, written, configFile, file);
                    }
                }

                addFolder(zipOut, written, IgnitionProjectManager.getProjectsDir(context).toFile(), "projects/");
                addFolder(zipOut, written, new File(dataDir, "modules"), "modules/");
                addFolder(zipOut, written, new File(userLibDir, "pylib"), "user-lib/pylib/");
            }

            if (includePeerLocal && context.getRedundancyManager().isRedundancyEnabled()) {
                byte[] peerLocalFiles =
                    ((RedundancyManagerImpl) context.getRedundancyManager()).getPeerLocalFiles();
                // Local names are already in written, so a peer entry with the same name is
                // dropped and the local file wins.
                addZipEntries(zipOut, written, peerLocalFiles);
            }

            // backupinfo.xml identifies the file as a gateway backup and goes last.
            zipOut.putNextEntry(new ZipEntry("backupinfo.xml"));
            BackupInfo info = new BackupInfo(
                BundleUtil.get().getPlatformVersion(),
                new Date(),
                BackupType.ALL,
                PlatformEdition.get().toString());
            zipOut.write(info.asUTF8XML());
            zipOut.closeEntry();
        }
    }

    private static void addFolder(ZipOutputStream zipOut, Set<String> written, File dir, String path)
        throws IOException {
        // listFiles gives null for a missing folder, for a path that is not a folder, or on an I/O
        // error, and nothing is added then.
        File[] files = dir.listFiles(backupFileFilter);
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Entry names are always joined with '/', whatever the platform's file separator,
                // as zip entry names require.
                addFolder(zipOut, written, file, path + file.getName() + "/");
            } else {
                addFile(zipOut, written, path + file.getName(), file);
            }
        }
    }

    private static void addFile(ZipOutputStream zipOut, Set<String> written, String name, File file)
        throws IOException {
        // The first file written under a name wins; a later file with the same name is skipped
        // silently.
        if (written.add(name)) {
            zipOut.putNextEntry(new ZipEntry(name));
            Files.copy(file.toPath(), zipOut);
            zipOut.closeEntry();
        }
    }

    /**
     * Copies the file entries of a zip (the peer's local files) into the backup.
     */
    private static void addZipEntries(ZipOutputStream zipOut, Set<String> written, byte[] zip) throws IOException {
        try (ZipInputStream zipIn = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                // Directory entries are skipped, since folders follow from the file names.
                if (!entry.isDirectory() && written.add(entry.getName())) {
                    zipOut.putNextEntry(new ZipEntry(entry.getName()));
                    // ZipInputStream stops reading at the end of the current entry, so only this
                    // entry's bytes are copied.
                    zipIn.transferTo(zipOut);
                    zipOut.closeEntry();
                }
            }
        }
    }

    public void mount(RouteGroup routes) {
        routes.newRoute("/backup")
            .method(HttpMethod.GET)
            .handler(this::downloadBackup)
            // WRITE without the session's CSRF check, which only unsafe methods (not GET) may mount.
            .accessControl(new WebUiSession.WebUiSessionAccessControl(PermissionType.WRITE))
            .accessControl(ApiTokenManager.TOKEN_WRITE)
            .accessControl(SecurityZoneAccessControlStrategy.ZONE_WRITE)
            .nocache()
            .openApi(api -> api.tag(API_GROUP)
                .summary("Download Gateway Backup")
                .description("Creates a backup of this gateway and returns it as a .gwbk file.")
                .queryParameter("includePeerLocal",
                    "Also include the local files of the redundant peer gateway, if there is one.",
                    false, JsonType.BOOLEAN, null)
                .response(HttpServletResponse.SC_OK, "The gateway backup.", "application/octet-stream",
                    SchemaUtil.builder().type(JsonType.STRING).format("binary").build())
                .response(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error creating the backup."))
            .mount();

        routes.newRoute("/backup")
            .method(HttpMethod.POST)
            .handler(this::restoreBackup)
            .requirePermission(PermissionType.WRITE)
            .type("application/json")
            .renderer(GatewayConstants.GSON::toJson)
            .openApi(api -> api.tag(API_GROUP)
                .summary("Restore Gateway Backup")
                .description("Restores the uploaded .gwbk file onto this gateway, which then restarts.")
                .queryParameter("restoreDisabled",
                    "Restore the configuration resources disabled.", false, JsonType.BOOLEAN, null)
                .queryParameter("restoreLocal",
                    "Also restore the local-only files of the backup.", false, JsonType.BOOLEAN, null)
                .requestBody("The gateway backup file.", true, "application/octet-stream",
                    SchemaUtil.builder().type(JsonType.STRING).format("binary").build())
                .response(HttpServletResponse.SC_OK, "The outcome of the restore.", "application/json",
                    SchemaUtil.fromType(RestoreResult.class))
                .response(HttpServletResponse.SC_BAD_REQUEST, "The upload is empty."))
            .mount();
    }

    private Object downloadBackup(RequestContext request, HttpServletResponse response) throws IOException {
        IgnitionGateway context = IgnitionGateway.get();
        // A missing value or any value other than "true" means false.
        boolean includePeerLocal = Boolean.parseBoolean(request.getParameter("includePeerLocal"));
        // The file name comes from the default scheduled backup pattern, with its tokens filled
        // in.
        String filename = substituteKnownTokens(GatewaySystemProperties.ScheduledBackupFilename.getDefaultValue());

        // The backup is written to a temp file first, so a failure can still be answered with an error status.
        File backupFile = context.createTempFile("gatewayBackup", ".gwbk");
        try {
            try (OutputStream os = Files.newOutputStream(backupFile.toPath())) {
                generateBackup(context, os, includePeerLocal);
            } catch (Exception e) {
                LOG.error("Error creating gateway backup file.", e);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error creating gateway backup.");
                return null;
            }

            response.setContentType("application/octet-stream");
            response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
            // The length is known because the backup was completed before any output was sent.
            response.setContentLengthLong(backupFile.length());
            Files.copy(backupFile.toPath(), response.getOutputStream());
            return null;
        } finally {
            // The temp file is removed on every path: after a failed generation and after a
            // successful copy.
            FileUtils.deleteQuietly(backupFile);
        }
    }

    private Object restoreBackup(RequestContext request, HttpServletResponse response) throws IOException {
        IgnitionGateway context = IgnitionGateway.get();
        boolean restoreDisabled = Boolean.parseBoolean(request.getParameter("restoreDisabled"));
        boolean restoreLocal = Boolean.parseBoolean(request.getParameter("restoreLocal"));

        File upload = context.createTempFile("gatewayRestore", ".gwbk");
        try (InputStream in = request.getRequest().getInputStream()) {
            // REPLACE_EXISTING lets the copy overwrite the file createTempFile may already have
            // made, instead of failing.
            Files.copy(in, upload.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // An empty body is refused with 400 and its temp file is removed.
        if (upload.length() == 0) {
            FileUtils.deleteQuietly(upload);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No gateway backup was uploaded.");
            return null;
        }

        // The restore copies the upload into the data directory before restarting, so the upload can go after.
        String message = context.restoreBackup(upload.getAbsolutePath(), restoreDisabled, restoreLocal);
        FileUtils.deleteQuietly(upload);
        // success is true only when the message equals RESTORE_SUCESS_MSG exactly; any other
        // message is returned with success false.
        return new RestoreResult(BackupRestoreDelegate.RESTORE_SUCESS_MSG.equals(message), message);
    }

    /**
     * The outcome of a restore, with the message for the user.
     */
    private record RestoreResult(boolean success, String message) {
    }
}
