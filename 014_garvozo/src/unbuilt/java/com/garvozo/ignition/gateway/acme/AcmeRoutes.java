/*
 * Serves ACME challenge files from a directory over HTTP GET. mount registers one route whose last
 * path segment is the token. challenge checks that token, resolves it to a file in challengeDir
 * and copies the file into the response. Each failure maps to a status code and message from
 * Error.
 */
package com.garvozo.ignition.gateway.acme;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletResponse;

/**
 * Streams ACME challenge files to clients upon request.
 */
@SuppressWarnings("RedundantSuppression") // Nullable is used, but not sure the analyzer does this correctly
public class AcmeRoutes {
  private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.AcmeRoutes");
  // Base64 URL-safe characters, no padding
  private static final Pattern BASE64_URL_SAFE_PATTERN = Pattern.compile("^[A-Za-z0-9\\-_]+$");
  public static final String GROUP_KEY = "acme-challenge";
  static final String TOKEN_PARAM = "token";

  private final Path challengeDir;

  public AcmeRoutes(Path challengeDir) {
    this.challengeDir = challengeDir;
  }

  /**
   * Each constant pairs the HTTP status code and the message that toResponse passes to sendError.
   */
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
     * Send error response
     *
     * @return null
     */
    private Void toResponse(HttpServletResponse res) throws IOException {
      // Returning null lets a handler write return Error.X.toResponse(res) as its Void result.
      res.sendError(sc, msg);
      return null;
    }
  }

  @Nullable
  private Void challenge(RequestContext req, HttpServletResponse res) throws IOException {
    String token = req.getParameter(TOKEN_PARAM);
    if (token == null) return Error.MISSING_TOKEN.toResponse(res);

    Matcher matcher = BASE64_URL_SAFE_PATTERN.matcher(token);
    if (!matcher.matches()) return Error.INVALID_TOKEN.toResponse(res);

    Path challenge = challengeDir.resolve(token);
    OutputStream os = res.getOutputStream();
    // A file missing at open time yields 404. Any other failure while opening or copying is logged
    // with the resolved path and yields 500.
    try (InputStream is = Files.newInputStream(challenge)) {
      is.transferTo(os);
    } catch (FileNotFoundException | NoSuchFileException fne) {
      // File is not there? 404
      return Error.TOKEN_NOT_FOUND.toResponse(res);
    } catch (Exception e) {
      // Log and respond with an error
      LOG.errorf("Error streaming ACME challenge from %s", challenge, e);
      return Error.GENERAL.toResponse(res);
    }
    return null;
  }

  public void mount(RouteGroup routes) {
    // The route pattern is "/:token", so that segment's value is what challenge reads with
    // getParameter(TOKEN_PARAM). Responses are marked no-cache, and only GET is routed.
    routes.newRoute(String.format("/:%s", TOKEN_PARAM))
      .handler(this::challenge)
      .nocache()
      .method(HttpMethod.GET)
      .mount();
  }

}
