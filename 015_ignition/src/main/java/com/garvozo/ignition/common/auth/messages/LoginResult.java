/*
 * Holds a login outcome; user and secret may be null, but a null session id fails on construction.
 */
package com.garvozo.ignition.common.auth.messages;

import com.garvozo.ignition.common.user.AuthenticatedUser;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

public record LoginResult(
    @Nullable AuthenticatedUser user,
    String sessionId,
    @Nullable String secret
) {
  public LoginResult {
    sessionId = Objects.requireNonNull(sessionId, "sessionId cannot be null");
  }
}
