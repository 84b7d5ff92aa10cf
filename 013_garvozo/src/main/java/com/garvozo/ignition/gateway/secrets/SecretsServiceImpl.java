/*
 * Gateway network service that lets remote callers list and read secrets; the manager registers it
 * at startup and removes it at shutdown. Each call first checks the class security config for the
 * named provider, then looks up the provider through the secret provider manager. By default,
 * access is denied.
 */
package com.garvozo.ignition.gateway.secrets;

import com.garvozo.ignition.gateway.gan.security.SecuredEntity;
import com.garvozo.ignition.gateway.gan.security.SecuredEntityImplementation;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.ex.AccessDeniedException;

import java.util.List;

@SecuredEntity(
    id = "SecretProvider",
    nameKey = "gan.security.services.secret.name",
    configPropDescriptionFactory = SecretProviderSecurityDescFactory.class,
    configFactory = SecretProviderSecurityConfigFactory.class,
    defaultAccessLevel = SecuredEntity.AccessLevel.Deny
)
public class SecretsServiceImpl implements SecretsService, SecuredEntityImplementation<SecretProviderSecurityConfig, Void> {

    private final GatewayContext context;

    public SecretsServiceImpl(GatewayContext context) {
        this.context = context;
    }

    @Override
    public List<String> listSecrets(String provider) throws SecretProviderException {
        // The access check runs before the lookup, so a denied caller gets AccessDeniedException
        // whether or not the provider exists.
        checkAccess(provider);

        return getSecretProvider(provider).list();
    }

    @Override
    public Plaintext readSecret(String provider, String secretName) throws SecretProviderException {
        checkAccess(provider);

        return getSecretProvider(provider).read(secretName);
    }

    /**
     * Returns the managed entry; a disabled or faulted entry throws UnsupportedOperationException
     * from list or read.
     */
    private SecretProvider getSecretProvider(String targetProvider) throws SecretProviderException {
        final var provider = context.getSecretProviderManager()
            .getProvider(targetProvider);

        if (provider.isEmpty()) {
            throw new SecretProviderNotFoundException("Secret provider not found: " + targetProvider);
        }

        return provider.get();
    }

    private void checkAccess(String provider) {
        var provSec = getClassSecurityConfig();

        if (!provSec.canAccess(provider)) {
            throw new AccessDeniedException("Service security policy has denied access");
        }
    }
}
