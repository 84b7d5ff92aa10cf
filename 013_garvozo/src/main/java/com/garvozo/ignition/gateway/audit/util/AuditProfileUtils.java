package com.garvozo.ignition.gateway.audit.util;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.audit.LocalAuditProfile;
import com.garvozo.ignition.gateway.system.SystemManager;

import java.nio.file.Files;
import java.nio.file.Path;

public final class AuditProfileUtils {

    private AuditProfileUtils() {
    }

    /**
     * Moves the idb audit files from old locations to the current canonical location.
     * Checked locations:
     * <ul>
     *     <li>{@code data}</li>
     *     <li>{@code data/audit-log}</li>
     *     <li>{@code local/audit-log}</li>
     * </ul>
     */
    public static void maybeMoveIdbFile(
            SystemManager systemManager,
            LoggerEx loggerEx,
            String profileName,
            String oldDbFileName
    ) {
        maybeMoveIdbFile(systemManager, loggerEx, profileName, oldDbFileName, profileName);
    }

    /*
     * Same as above, but the moved file is stored under newDbFileName instead of the profile name.
     */
    public static void maybeMoveIdbFile(
            SystemManager systemManager,
            LoggerEx loggerEx,
            String profileName,
            String oldDbFileName,
            String newDbFileName
    ) {
        // The profile name is put in the logging context only for the duration of the moves, so
        // every message from the helper below carries it.
        try (var unused = loggerEx.mdcPutClosable("audit-profile", profileName)) {
            final var newSqliteDatabase = LocalAuditProfile.getLocalSqliteFile(systemManager, newDbFileName);

            // legacy path before moving it to audit-log subfolder
            final var pre811File = systemManager.getDataDir().toPath().resolve(oldDbFileName);
            // The three legacy locations are tried oldest first; once one file has been moved the
            // target exists, so the later candidates are left where they are.
            maybeMoveLegacyDbFile(loggerEx, pre811File, newSqliteDatabase);

            // audit-log subfolder of the data dir
            final var pre83File = systemManager.getDataDir().toPath()
                    .resolve("audit-log").resolve(oldDbFileName);
            maybeMoveLegacyDbFile(loggerEx, pre83File, newSqliteDatabase);

            // LocalDir path that used to store audit files
            final var oldLocalDir = systemManager.getLocalDir().toPath()
                    .resolve("audit-log").resolve(oldDbFileName);
            maybeMoveLegacyDbFile(loggerEx, oldLocalDir, newSqliteDatabase);
        }
    }

    private static void maybeMoveLegacyDbFile(
            final LoggerEx loggerEx,
            final Path source,
            final Path target
    ) {
        // A missing source is the common case after the first migration and is not logged.
        if (!Files.exists(source.toAbsolutePath())) {
            // nothing to move
            return;
        }

        try {
            // An existing target is never overwritten, and a directory at the source path is
            // skipped, so repeated calls are harmless.
            if (Files.notExists(target) && Files.isRegularFile(source)) {
                // Create the dir if it doesn't exist
                Files.createDirectories(target.getParent());
                Files.move(source, target);
                loggerEx.debugf("Process complete. Local audit file '%s' has been moved to '%s'",
                                source.getFileName(), target.getParent().toAbsolutePath());
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, so a failed move does not stop the remaining
            // candidates or the caller.
            loggerEx.errorf("Unable to move existing local audit file from '%s' to new location '%s'",
                            source.toAbsolutePath(), target.toAbsolutePath(), e);
        }
    }

    /**
     * Prepends source=systemName to the provided origin string
     * @return The updated origin string
     */
    public static String qualifyOrigin(
            String originalValue,
            String systemName
    ) {
        // Qualify origin string if it's a path
        final QualifiedPath qualifiedPath = QualifiedPath.parseSafe(originalValue);
        // Path-shaped origins get source as a proper path component; anything parseSafe rejects
        // falls through to the plain prefix, e.g. "source=gw1; someText".
        if (qualifiedPath != null) {
            return qualifiedPath.prepend("source", systemName).toString();
        }

        // Add source to non-path
        return "source=" + systemName + "; " + originalValue;
    }
}
