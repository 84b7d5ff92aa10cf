/*
 * Serves ACME challenge files over HTTP: mount registers an open-access GET route whose single
 * path segment is a token, and challenge streams the file of that name from challengeDir into the
 * response body. Each failure is answered through an Error constant's status and message: a
 * missing token, a token outside the URL-safe Base64 alphabet, a missing file, or any other read
 * error.
 */
package com.garvozo.ignition.gateway.acme;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.dataroutes.AccessControlStrategy;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;

import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

public class AcmeRoutes {
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.AcmeRoutes");

    /**
     * Letters, digits, '-' and '_' only, at least one character; with no '/' or '.' allowed,
     * resolving the token against challengeDir gives a direct child of that directory.
     */
    private static final Pattern BASE64_URL_SAFE_PATTERN = Pattern.compile("^[A-Za-z0-9\\-_]+$");

    public static final String GROUP_KEY = "acme-challenge";
    static final String TOKEN_PARAM = "token";

    private final Path challengeDir;

    public AcmeRoutes(Path challengeDir) {
        this.challengeDir = challengeDir;
    }

    enum Error {
        MISSING_TOKEN(400, "Missing token"),
        INVALID_TOKEN(400, "Invalid token"),
        TOKEN_NOT_FOUND(404, "Challenge associated with the given token not found"),
        GENERAL(500, "Unable to fetch challenge. Check the Gateway logs for details.");

        final int sc;
        final String msg;

        Error(int sc, String msg) {
            this.sc = sc;
            this.msg = msg;
        }

        /**
         * Returns null typed as Void so challenge can send the error and return it in one
         * statement.
         */
        private Void toResponse(HttpServletResponse res) throws IOException {
            res.sendError(sc, msg);
            return null;
        }
    }

    private @Nullable Void challenge(RequestContext req, HttpServletResponse res) throws IOException {
        String token = req.getParameter(TOKEN_PARAM);

        if (token == null) {
            return Error.MISSING_TOKEN.toResponse(res);
        }

        Matcher matcher = BASE64_URL_SAFE_PATTERN.matcher(token);
        if (!matcher.matches()) {
            return Error.INVALID_TOKEN.toResponse(res);
        }

        Path challenge = challengeDir.resolve(token);

        OutputStream os = res.getOutputStream();
        try (InputStream is = Files.newInputStream(challenge)) {
            is.transferTo(os);
        } catch (FileNotFoundException | NoSuchFileException e) {
            return Error.TOKEN_NOT_FOUND.toResponse(res);
        } catch (Exception e) {
            LOG.errorf("Error streaming ACME challenge from %s", challenge, e);
            return Error.GENERAL.toResponse(res);
        }

        return null;
    }

    public void mount(RouteGroup routes) {
        // The ':token' segment and the parameter lookup in challenge both use TOKEN_PARAM, which
        // keeps the route and the handler in step.
        routes.newRoute(String.format("/:%s", TOKEN_PARAM))
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .handler(this::challenge)
            .nocache()
            .method(HttpMethod.GET)
            .mount();
    }
}
