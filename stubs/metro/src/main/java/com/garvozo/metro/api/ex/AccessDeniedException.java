// Stands in for com.garvozo.metro.api.ex.AccessDeniedException of the gateway network library.
package com.garvozo.metro.api.ex;

/**
 * Thrown when the security policy of this gateway refuses a call to a service or an intent.
 */
public class AccessDeniedException extends Exception {
    public AccessDeniedException(String message) {
        super(message);
    }
}
