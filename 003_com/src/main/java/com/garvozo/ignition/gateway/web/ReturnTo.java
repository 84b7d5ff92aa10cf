/*
 * Carries a return-to URI through a JWT: toJwt puts the URI's string form into a "returnTo" claim
 * with an expiry and serializes it through AuthUtil, and fromJwt reverses this. Neither method
 * throws. Every failure is logged through LogUtil's once-per-minute throttle and gives an empty
 * Optional, so callers such as WebAuthPage can fall back to DEFAULT_RETURN_TO_URI.
 */
package com.garvozo.ignition.gateway.web;

import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.util.AuthUtil;

import java.net.URI;
import java.util.Optional;

import org.apache.log4j.Level;
import org.jose4j.jwt.JwtClaims;

public final class ReturnTo {

    private static final LoggerEx LOG = LoggerEx.newBuilder().build(ReturnTo.class);

    /**
     * Relative URI that callers use whenever no usable return-to value can be recovered.
     */
    public static final URI DEFAULT_RETURN_TO_URI = URI.create("/web/home");

    /**
     * Throwing here also blocks reflective instantiation of this static-only holder.
     */
    private ReturnTo() {
        throw new UnsupportedOperationException("Cannot instantiate util class");
    }

    public static Optional<String> toJwt(final URI returnTo) {
        try {
            JwtClaims jwtClaims = new JwtClaims();
            // The token is only valid for 12 hours
            jwtClaims.setExpirationTimeMinutesInTheFuture(12 * 60);
            jwtClaims.setStringClaim("returnTo", returnTo.toString());

            String jwt = AuthUtil.serializeJwt(jwtClaims);
            // ofNullable turns a null token from serializeJwt into an empty result instead of a
            // NullPointerException.
            return Optional.ofNullable(jwt);
        }
        catch (Exception e) {
            LogUtil.logOncePerMinute(LOG, Level.DEBUG, Level.TRACE, "Unable to generate return-to JWT", e);
            return Optional.empty();
        }
    }

    /**
     * Each stage has its own try, so the log message names the step that failed: deserializing the
     * token, reading the "returnTo" claim, or parsing it as a URI.
     */
    public static Optional<URI> fromJwt(final String jwt) {
        final JwtClaims jwtClaims;
        try {
            jwtClaims = AuthUtil.deserializeJwt(jwt);
        }
        catch (Exception e) {
            LogUtil.logOncePerMinute(LOG, Level.DEBUG, Level.TRACE, "Unable to deserialize returnTo JWT", e);
            return Optional.empty();
        }

        final String returnToClaim;
        try {
            returnToClaim = jwtClaims.getStringClaimValue("returnTo");
        }
        catch (Exception e) {
            LogUtil.logOncePerMinute(LOG, Level.DEBUG, Level.TRACE, "Unable to get returnTo JWT claim", e);
            return Optional.empty();
        }

        final URI returnTo;
        try {
            // URI.create throws on malformed text, and also on a null claim, so both cases end
            // here as an empty result.
            returnTo = URI.create(returnToClaim);
        }
        catch (Exception e) {
            LogUtil.logOncePerMinute(
                LOG, Level.DEBUG, Level.TRACE, String.format("Unable to parse returnTo claim '%s' as URI", returnToClaim), e
            );
            return Optional.empty();
        }
        return Optional.of(returnTo);
    }

}
