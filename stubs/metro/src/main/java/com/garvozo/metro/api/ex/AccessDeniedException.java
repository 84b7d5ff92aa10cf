// Stands in for com.garvozo.metro.api.ex.AccessDeniedException of the gateway network library.
package com.garvozo.metro.api.ex;

/**
 * Thrown when the security policy of this gateway refuses a call to a service or an intent.
 * Unchecked, so a service method may refuse a call without declaring it.
 */
public class AccessDeniedException extends RuntimeException {
    public AccessDeniedException(String message) {
        super(message);
    }
}
