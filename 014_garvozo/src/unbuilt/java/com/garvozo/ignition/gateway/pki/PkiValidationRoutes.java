/*
 * Serves files from a fixed challenge directory over HTTP. A GET route reads a file name from the
 * request path and accepts it only as a single relative name. It then looks for a regular file
 * with exactly that name directly inside the directory and copies the file's bytes into the
 * response. Each failing step ends by sending one of the Error constants as an HTTP error status
 * and message. The directory, set at construction, is the only state, and mount must be called to
 * register the route.
 */
package com.garvozo.ignition.gateway.pki;

import static javax.servlet.http.HttpServletResponse.SC_BAD_REQUEST;
import static javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
import static javax.servlet.http.HttpServletResponse.SC_NOT_FOUND;

import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;

public class PkiValidationRoutes {

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.PkiValidationRoutes");

    public static final String GROUP_KEY = "pki-validation";

    /**
     * Used both in the route pattern built by mount and in the parameter lookup in challenge, so
     * the two always name the same path segment.
     */
    static final String FILE_NAME_PATH_PARAM = "file-name";

    private final Path challengeDir;

    public PkiValidationRoutes(Path challengeDir) {
        this.challengeDir = challengeDir;
    }

    /**
     * Pairs each failure with its HTTP status and the message sent to the client.
     */
    enum Error {
        MISSING_FILE_NAME(SC_BAD_REQUEST, "Missing file name"),
        INVALID_FILE_NAME(SC_BAD_REQUEST, "Invalid file name"),
        FILE_NOT_FOUND(SC_NOT_FOUND, "Challenge associated with the given file name not found"),
        GENERAL(SC_INTERNAL_SERVER_ERROR, "Unable to fetch challenge. Check the Gateway logs for details.");

        final int sc;
        final String msg;

        Error(int sc, String msg) {
            this.sc = sc;
            this.msg = msg;
        }

        /**
         * Returns null as Void so a handler can end with a single return of this call.
         */
        private Void toResponse(HttpServletResponse res) throws IOException {
            res.sendError(sc, msg);
            return null;
        }
    }

    /**
     * Resolves the name on the challenge directory's own file system, then accepts only a relative
     * single-segment path: "a.txt" passes, while "sub/a.txt" has a name count of 2 and is
     * rejected.
     */
    private Path parsePath(String fileName) {
        FileSystem fileSystem = challengeDir.getFileSystem();
        Path path = fileSystem.getPath(fileName);

        if (path.isAbsolute()) {
            throw new IllegalArgumentException(String.format("user path '%s' is absolute", path));
        }

        int pathNameCount = path.getNameCount();

        if (pathNameCount != 1) {
            throw new IllegalArgumentException(String.format("user path '%s' has name count of %d", path, pathNameCount));
        }

        return path;
    }

    /**
     * Matches only regular files whose final name element equals the user's, using that file
     * system's Path equality; directories never match.
     */
    private static DirectoryStream.Filter<Path> filter(Path userPath) {
        Path userPathFileName = userPath.getFileName();
        return candidatePath -> {
            final boolean result;
            if (Files.isRegularFile(candidatePath)) {
                Path candidatePathFileName = candidatePath.getFileName();
                result = Objects.equals(candidatePathFileName, userPathFileName);
            } else {
                result = false;
            }
            return result;
        };
    }

    /**
     * Checks the file name, finds the file and streams it, in that order; every exit either writes
     * the file or sends an error.
     */
    @Nullable
    private Void challenge(RequestContext req, HttpServletResponse res) throws IOException {
        String fileName = req.getParameter(FILE_NAME_PATH_PARAM);
        if (fileName == null) {
            return Error.MISSING_FILE_NAME.toResponse(res);
        }

        final Path parsed;
        // Any exception from parsing, not only the explicit rejections, is answered with 400
        // Invalid file name.
        try {
            parsed = parsePath(fileName);
        } catch (Exception e) {
            LOG.debugf("Unable to parse path from raw user file name '%s'", fileName, e);
            return Error.INVALID_FILE_NAME.toResponse(res);
        }

        LOG.debugf("Parsed raw user file name input '%s' into path '%s'", fileName, parsed);

        final Path found;

        // The directory stream lists only direct entries of challengeDir, and the first entry that
        // passes the filter is used.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(challengeDir, filter(parsed))) {
            Iterator<Path> it = ds.iterator();
            if (it.hasNext()) {
                found = it.next();
            } else {
                found = null;
            }
        } catch (Exception e) {
            // A failure to list the directory is logged and then answered with 404, not with the
            // general 500 error.
            LogUtil.logOncePerMinute(
                    LOG,
                    Level.ERROR,
                    Level.DEBUG,
                    String.format("Unexpected problem while trying to stream contents of directory '%s'", challengeDir),
                    e);
            return Error.FILE_NOT_FOUND.toResponse(res);
        }

        if (found == null) {
            LOG.debugf(
                    "Unable to find challenge file with parsed user path '%s' within directory '%s'",
                    parsed,
                    challengeDir);
            return Error.FILE_NOT_FOUND.toResponse(res);
        }

        LOG.debugf(
                "Found challenge file '%s' from user-provided name '%s' within directory '%s'",
                found,
                fileName,
                challengeDir
        );

        ServletOutputStream os = res.getOutputStream();

        // The stream is closed by try-with-resources; returning null means the response was fully
        // handled.
        try (InputStream is = Files.newInputStream(found)) {
            is.transferTo(os);
            return null;
        } catch (FileNotFoundException | NoSuchFileException e) {
            LOG.debugf("File at path '%s' unexpectedly no longer exists", found, e);
            return Error.FILE_NOT_FOUND.toResponse(res);
        } catch (Exception e) {
            LogUtil.logOncePerMinute(
                    LOG,
                    Level.ERROR,
                    Level.DEBUG,
                    String.format("Error streaming challenge from %s", found),
                    e
            );
            return Error.GENERAL.toResponse(res);
        }
    }

    /**
     * Registers GET "/:file-name" with caching disabled, so a request for "/abc.txt" reaches
     * challenge with file-name set to "abc.txt".
     */
    public void mount(RouteGroup routes) {
        routes
                .newRoute(String.format("/:%s", FILE_NAME_PATH_PARAM))
                .handler(this::challenge)
                .nocache()
                .method(HttpMethod.GET)
                .mount();
    }
}
