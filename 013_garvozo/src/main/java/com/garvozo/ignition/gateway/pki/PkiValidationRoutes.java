/*
 * Serves challenge files from one directory over an unauthenticated GET route whose last path
 * segment names the file. The handler checks that this segment is a single relative name on the
 * directory's file system. It then scans the directory for a regular file with exactly that name
 * and streams its bytes into the response. Every failure is turned into an HTTP error through the
 * Error enum, with detail kept in the logs rather than sent to the client.
 */
package com.garvozo.ignition.gateway.pki;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_INTERNAL_ERROR;
import static java.net.HttpURLConnection.HTTP_NOT_FOUND;

import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.dataroutes.AccessControlStrategy;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;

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

import org.apache.log4j.Level;
import org.jspecify.annotations.Nullable;

public class PkiValidationRoutes {

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.PkiValidationRoutes");

    public static final String GROUP_KEY = "pki-validation";
    /**
     * Must match both the ":file-name" segment built in mount and the parameter read in challenge,
     * otherwise every request ends in MISSING_FILE_NAME.
     */
    static final String FILE_NAME_PATH_PARAM = "file-name";

    /**
     * The only directory searched; candidate files are matched against its direct entries.
     */
    private final Path challengeDir;

    public PkiValidationRoutes(Path challengeDir) {this.challengeDir = challengeDir;}


    /**
     * Pairs each failure with its HTTP status and client-facing message; the detailed cause is
     * only ever logged, never sent.
     */
    enum Error {
        MISSING_FILE_NAME(HTTP_BAD_REQUEST, "Missing file name"),
        INVALID_FILE_NAME(HTTP_BAD_REQUEST, "Invalid file name"),
        FILE_NOT_FOUND(HTTP_NOT_FOUND, "Challenge associated with the given file name not found"),
        GENERAL(HTTP_INTERNAL_ERROR, "Unable to fetch challenge. Check the Gateway logs for details.");

        final int sc;
        final String msg;

        Error(int sc, String msg) {
            this.sc = sc;
            this.msg = msg;
        }

        /**
         * Returns null typed as Void so the handler can write "return Error.X.toResponse(res)" in
         * a single statement.
         */
        private Void toResponse(HttpServletResponse res) throws IOException {
            res.sendError(sc, msg);
            return null;
        }
    }

    /**
     * Parse a {@link Path} from the raw user input, which will be used to find the challenge file in the given {@link
     * #challengeDir challenge dir}.
     * <p>
     * This parse logic helps to ensure a few things about the user-provided input file name:
     * <ul>
     *     <li>The {@link FileSystem} of the user file path matches the {@link FileSystem} of the target of our
     *     search.</li>
     *     <li>The input file name is not an absolute path</li>
     *     <li>The input file name does not contain multiple directories. By enforcing this rule, we ensure that
     *     there's no possibility of user-provided relative paths from navigating away from this specific
     *     route/parent directory.</li>
     * </ul>
     * </p>
     *
     * @param fileName the raw user-provided input
     */
    private Path parsePath(String fileName) {
        // Building the path on the challenge directory's own file system keeps the later Path
        // comparison within one provider; getPath may also throw for malformed input, which
        // challenge reports as INVALID_FILE_NAME.
        FileSystem fileSystem = challengeDir.getFileSystem();
        Path path = fileSystem.getPath(fileName);
        if (path.isAbsolute()) throw new IllegalArgumentException(String.format("user path '%s' is absolute", path));
        // For example "cert.txt" has one name and passes, while "sub/cert.txt" or "../cert.txt"
        // have two and are rejected.
        int pathNameCount = path.getNameCount();
        if (pathNameCount != 1) throw new IllegalArgumentException(String.format("user path '%s' has name count of " +
            "%d", path, pathNameCount));

        return path;
    }

    /**
     * Accepts only regular files whose final name equals the user's name, so directories and other
     * entries never match.
     */
    private static DirectoryStream.Filter<Path> filter(Path userPath) {
        Path userPathFileName = userPath.getFileName();
        return candidatePath -> {
            if (Files.isRegularFile(candidatePath)) {
                Path candidatePathFileName = candidatePath.getFileName();
                return Objects.equals(candidatePathFileName, userPathFileName);
            } else return false;
        };
    }

    private @Nullable Void challenge(RequestContext req, HttpServletResponse res) throws IOException {
        String fileName = req.getParameter(FILE_NAME_PATH_PARAM);
        if (fileName == null) return Error.MISSING_FILE_NAME.toResponse(res);
        Path parsed;
        try {
            parsed = parsePath(fileName);
        } catch (Exception e) {
            LOG.debugf("Unable to parse path from raw user file name '%s'", fileName, e);
            return Error.INVALID_FILE_NAME.toResponse(res);
        }
        LOG.debugf("Parsed raw user file name input '%s' into path '%s'", fileName, parsed);

        Path found;
        // The try-with-resources block closes the directory stream even when iteration fails.
        try (
            DirectoryStream<Path> ds = Files.newDirectoryStream(challengeDir, filter(parsed))
        ) {
            Iterator<Path> it = ds.iterator();
            // Only the first matching entry is used; if there is none, found stays null and leads
            // to the 404 below.
            if (it.hasNext()) {
                found = it.next();
            } else found = null;
        } catch (Exception e) {
            // A failure to list the directory is logged through the once-per-minute helper but
            // answered as FILE_NOT_FOUND, not GENERAL.
            LogUtil.logOncePerMinute(
                LOG,
                Level.ERROR,
                Level.DEBUG,
                String.format("Unexpected problem while trying to stream contents of directory '%s'", challengeDir),
                e
            );
            return Error.FILE_NOT_FOUND.toResponse(res);
        }
        if (found == null) {
            LOG.debugf(
                "Unable to find challenge file with parsed user path '%s' within directory '%s'",
                parsed,
                challengeDir
            );
            return Error.FILE_NOT_FOUND.toResponse(res);
        }

        LOG.debugf(
            "Found challenge file '%s' from user-provided name '%s' within directory '%s'",
            found,
            fileName,
            challengeDir
        );

        // The file is opened only after the listing matched, so it can disappear in between; that
        // case is handled separately below.
        ServletOutputStream os = res.getOutputStream();
        try (InputStream is = Files.newInputStream(found)) {
            is.transferTo(os);
        } catch (FileNotFoundException | NoSuchFileException e) {
            LOG.debugf("File at path '%s' unexpectedly no longer exists", found, e);
            return Error.FILE_NOT_FOUND.toResponse(res);
        } catch (Exception e) {
            LogUtil.logOncePerMinute(LOG, Level.ERROR, Level.DEBUG, String.format("Error streaming challenge from %s", found), e);
            return Error.GENERAL.toResponse(res);
        }

        // A null return with no error sent means the file body has already been written to the
        // response.
        return null;
    }


    /**
     * Registers the GET handler at "/:file-name" within the given group, with caching disabled and
     * the OPEN_ROUTE access strategy.
     */
    public void mount(RouteGroup routes) {
        routes.newRoute(String.format("/:%s", FILE_NAME_PATH_PARAM))
            .handler(this::challenge)
            .nocache()
            .method(HttpMethod.GET)
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .mount();
    }

}
