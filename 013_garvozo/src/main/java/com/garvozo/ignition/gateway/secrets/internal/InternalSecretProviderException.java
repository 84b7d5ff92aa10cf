/*
 * Provider-specific SecretProviderException wrapping a cause, constructible only from within this
 * package.
 */
package com.garvozo.ignition.gateway.secrets.internal;

import com.garvozo.ignition.gateway.secrets.SecretProviderException;

public class InternalSecretProviderException extends SecretProviderException {
    InternalSecretProviderException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
