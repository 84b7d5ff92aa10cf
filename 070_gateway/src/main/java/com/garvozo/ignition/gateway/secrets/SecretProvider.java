package com.garvozo.ignition.gateway.secrets;

import java.util.List;

/**
 * Models a secrets provider.
 */
public interface SecretProvider {

    /**
     * List the secret names available from this provider. Implementers of this method should avoid returning large
     * results because this result is sent across the Gateway Network. Because of this limitation, this method should be
     * used rarely.
     *
     * @return a list of the names of secrets available from this provider
     * @throws SecretProviderException
     *     if a problem occurs retrieving the requested list
     * @throws UnsupportedOperationException
     *     if the provider does not support listing secrets
     */
    default List<String> list() throws SecretProviderException {
        // Providers that cannot enumerate keep this default, so callers of list must expect
        // UnsupportedOperationException as well as SecretProviderException.
        throw new UnsupportedOperationException("provider does not support listing secrets");
    }

    /**
     * Retrieves the secret with the given {@code name}.
     *
     * @param name
     *     the name of the secret to retrieve
     *
     * @return the requested secret
     *
     * @throws SecretProviderException
     *     if a problem occurs retrieving the requested secret
     */
    Plaintext read(String name) throws SecretProviderException;
}
