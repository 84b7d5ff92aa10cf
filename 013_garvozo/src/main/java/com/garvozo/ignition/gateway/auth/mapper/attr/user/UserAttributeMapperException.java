/*
 * Checked exception that carries a message together with the underlying cause passed to its
 * constructor.
 */
package com.garvozo.ignition.gateway.auth.mapper.attr.user;

public class UserAttributeMapperException extends Exception {
    public UserAttributeMapperException(String message, Throwable cause) {
        super(message, cause);
    }
}
