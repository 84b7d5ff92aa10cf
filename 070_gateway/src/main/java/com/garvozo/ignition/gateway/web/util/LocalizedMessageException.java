/*
 * Exception whose message is a resource bundle key, resolved on each getMessage call in the
 * current client request session's locale, or the JVM default when there is no session.
 */
package com.garvozo.ignition.gateway.web.util;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;

import java.util.Locale;
import java.util.Optional;

public class LocalizedMessageException extends Exception {
  /**
   * Format arguments for the bundle string; stays null when the one-argument constructor is used.
   */
  private Object[] args;

  public LocalizedMessageException(String message, Throwable cause, Object... args) {
    super(message, cause);
    this.args = args;
  }

  public LocalizedMessageException(String message, Object... args) {
    super(message);
    this.args = args;
  }

  public LocalizedMessageException(String message) {
    super(message);
  }

  @Override
  public String getMessage() {
    String key = super.getMessage();

    Locale locale =
        Optional.ofNullable(ClientReqSession.get())
            .map(ClientReqSession::getLocale)
            .orElseGet(Locale::getDefault);
    // A missing key goes through the lenient lookup, which ignores args.
    if (!BundleUtil.get().isKeyPresent(key)) {
      return BundleUtil.get().getStringLenient(locale, key);
    } else {
      return BundleUtil.get().getString(locale, key, args);
    }
  }
}
