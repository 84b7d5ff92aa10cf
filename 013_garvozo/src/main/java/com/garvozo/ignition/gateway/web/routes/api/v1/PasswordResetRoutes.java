package com.garvozo.ignition.gateway.web.routes.api.v1;

import com.garvozo.ignition.common.gateway.GatewayConstants;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.authentication.PendingPasswordResets;
import com.garvozo.ignition.gateway.dataroutes.AccessControlStrategy;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.user.UserSourceProfile;

import jakarta.servlet.http.HttpServletResponse;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Lets a user whose password has expired set a new one. A login that fails because the password expired answers
 * with a token ({@link GatewayConstants#ERRNO_PASSWORD_EXPIRED}) that names the user in {@link PendingPasswordResets};
 * these routes take that token, since the user cannot log in:
 * <ul>
 *     <li>{@code GET /:token}: the user and scope of a pending reset, or 404</li>
 *     <li>{@code POST /update-password} with {@code {"token", "oldPassword", "newPassword"}}: changes the password in
 *     the user's user source. A token is used once: a failed attempt answers with a new token for the next.</li>
 * </ul>
 */
public class PasswordResetRoutes {

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.routes.PasswordReset");

    private final IgnitionGateway gateway;

    public PasswordResetRoutes(IgnitionGateway gateway) {
        this.gateway = gateway;
    }

    public void mount(RouteGroup routes) {
        // Both routes are open: a user whose password has expired cannot log in, so the token is
        // the only credential.
        routes.newRoute("/update-password")
            .type("application/json")
            .method(HttpMethod.POST)
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .handler(this::updatePassword)
            .renderer(GatewayConstants.GSON::toJson)
            .nocache()
            .mount();

        routes.newRoute("/:token")
            .type("application/json")
            .method(HttpMethod.GET)
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .handler(this::getPendingReset)
            .renderer(GatewayConstants.GSON::toJson)
            .nocache()
            .mount();
    }

    private PendingReset getPendingReset(RequestContext request, HttpServletResponse response) throws Exception {
        // get only reads the entry, so the token stays usable for the POST.
        Optional<PendingPasswordResets.Entry> entry = pendingResets().get(request.getParameter("token"));
        if (entry.isEmpty()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Invalid token");
            return null;
        }
        return new PendingReset(entry.get().getUser(), entry.get().getScope());
    }

    private UpdateResult updatePassword(RequestContext request, HttpServletResponse response) throws Exception {
        UpdateRequest update;
        try {
            update = GatewayConstants.GSON.fromJson(request.readBody(), UpdateRequest.class);
        } catch (JsonParseException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid request");
            return null;
        }
        // This is checked before the token is removed, so a malformed body or a blank new password
        // leaves the token usable.
        if (update == null || StringUtils.isBlank(update.newPassword())) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "A new password is required");
            return null;
        }

        // The token is used up here; every failure below hands out a fresh one for the next attempt.
        Optional<PendingPasswordResets.Entry> optEntry = pendingResets().remove(update.token());
        if (optEntry.isEmpty()) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid token");
            return null;
        }
        PendingPasswordResets.Entry entry = optEntry.get();

        Optional<UserSourceProfile> profile = findProfile(entry.getUserSource(), entry.getUser());
        if (profile.isEmpty()) {
            // The entry's own user source is tried first, then its failover source if it has one.
            profile = entry.getFailoverUserSource().flatMap(failover -> findProfile(failover, entry.getUser()));
        }
        if (profile.isEmpty()) {
            LOG.debugf("Unable to reset password of user '%s': not found in user source '%s'",
                entry.getUser(), entry.getUserSource());
            return failed(entry, "User not found");
        }

        try {
            // If the user has vanished since findProfile, orElseThrow throws here; the catch below
            // answers that like any other failure.
            User user = profile.get().getUser(entry.getUser()).orElseThrow();
            String policyError = profile.get().validatePassword(user, update.newPassword());
            // A non-null result is the policy's message, and the password is left unchanged.
            if (policyError != null) {
                return failed(entry, policyError);
            }
            profile.get().alterPassword(user, update.oldPassword(), update.newPassword());
        } catch (Exception e) {
            LOG.debugf("Unable to reset password of user '%s' in user source '%s'",
                entry.getUser(), profile.get().getName(), e);
            // The exception's own message goes to the client; a blank one is replaced with a
            // general text.
            return failed(entry, StringUtils.defaultIfBlank(e.getMessage(), "Unable to change the password"));
        }

        LOG.infof("Password of user '%s' in user source '%s' was reset.", entry.getUser(), profile.get().getName());
        // No token goes back on success, because the reset is finished.
        return new UpdateResult(true, null, entry.getScope(), null);
    }

    private UpdateResult failed(PendingPasswordResets.Entry entry, String message) {
        // The same entry is stored again under a new token, which the client must send with its
        // next attempt.
        return new UpdateResult(false, pendingResets().add(entry), entry.getScope(), message);
    }

    /**
     * @return the named user source, if it exists and holds the user
     */
    private Optional<UserSourceProfile> findProfile(String userSource, String userName) {
        // Any lookup failure counts as not found, so the caller can still try the failover source.
        try {
            UserSourceProfile profile = gateway.getUserSourceManager().getProfile(userSource);
            return profile != null && profile.getUser(userName).isPresent() ? Optional.of(profile) : Optional.empty();
        } catch (Exception e) {
            LOG.debugf("Unable to look up user '%s' in user source '%s'", userName, userSource, e);
            return Optional.empty();
        }
    }

    private PendingPasswordResets pendingResets() {
        return gateway.getUserSourceManager().getPendingPasswordResets();
    }

    private record PendingReset(String user, String scope) {
    }

    private record UpdateRequest(String token, String oldPassword, String newPassword) {
    }

    /**
     * @param token the token for another attempt, when this one failed
     * @param scope where the user goes on: "gateway", "designer" or "client"
     */
    private record UpdateResult(boolean success, @Nullable String token, String scope, @Nullable String message) {
    }
}
