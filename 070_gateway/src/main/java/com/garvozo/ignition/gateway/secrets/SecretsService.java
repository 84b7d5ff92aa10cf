/*
 * Declares a Gateway Network service through which a caller names a secret provider to list its
 * secret names or to read one secret as Plaintext.
 */
package com.garvozo.ignition.gateway.secrets;

import com.garvozo.metro.api.services.ServiceDescription;

import java.util.List;

@ServiceDescription(
    name = "Secret Service",
    description = "Manages secret providers across the Gateway Network"
)
public interface SecretsService {
    /**
     * Some providers may not support listing, so UnsupportedOperationException is declared
     * alongside SecretProviderException.
     */
    @ServiceDescription(description = "Returns a list of secrets from a remote secret provider", rethrowDeclaredExceptions = true)
    List<String> listSecrets(String secretProviderName) throws SecretProviderException, UnsupportedOperationException;

    @ServiceDescription(description = "Retrieves a secret from a remote secret provider", rethrowDeclaredExceptions = true)
    Plaintext readSecret(
        String secretProviderName,
        String secretName
    ) throws NullPointerException, SecretProviderException, UnsupportedOperationException;
}
