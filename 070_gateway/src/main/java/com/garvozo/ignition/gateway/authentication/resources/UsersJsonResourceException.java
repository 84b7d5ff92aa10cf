/*
 * Unchecked error for invalid users.json contents; only this package can construct it.
 */
package com.garvozo.ignition.gateway.authentication.resources;

public class UsersJsonResourceException extends IllegalArgumentException {
    UsersJsonResourceException(String message) {
        super(message);
    }
}
