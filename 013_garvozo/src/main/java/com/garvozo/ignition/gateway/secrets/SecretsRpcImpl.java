package com.garvozo.ignition.gateway.secrets;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.secrets.SecretMeta;
import com.garvozo.ignition.common.secrets.SecretProviderMeta;
import com.garvozo.ignition.common.secrets.rpc.SecretsRpc;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.rpc.RpcDelegate;

import java.util.List;
import java.util.Objects;

/**
 * Client-facing RPC. Every method requires the "secrets" client permission.
 */
public class SecretsRpcImpl implements SecretsRpc {

    private final GatewayContext gatewayContext;

    public SecretsRpcImpl(GatewayContext gatewayContext) {
        this.gatewayContext = Objects.requireNonNull(gatewayContext, "gatewayContext cannot be null");
    }

    @RpcDelegate.RunsOnClient(clientPermissionId = "secrets")
    public List<SecretProviderMeta> getProviders() {
        // Each call throws IllegalStateException if the manager is not RUNNING.
        return gatewayContext.getSecretProviderManager()
            .getProviders()
            .stream()
            .map(provider -> {
                final var resource = provider.getResource();
                return new SecretProviderMeta(
                    resource.name(),
                    resource.description(),
                    resource.config().type()
                );
            })
            .toList();
    }

    /**
     * Lists the secrets of the given secret provider. Secret provider names are
     * case-insensitive.
     *
     * @param providerName The name of the secret provider in which to list secrets
     * @return The secrets stored in the given provider
     * @throws SecretProviderNotFoundException if the provider could not be found
     * @throws SecretProviderException         if an exception occurred when trying to
     *                                         access secrets
     */
    @RpcDelegate.RunsOnClient(clientPermissionId = "secrets")
    public List<SecretMeta> getSecrets(String providerName)
        throws SecretProviderException {

        return getSecretProvider(providerName).list()
            .stream()
            .map(SecretMeta::new)
            .toList();
    }

    /**
     * The returned provider may be a disabled, faulted or typeless wrapper. Calling list or read
     * on one of those throws UnsupportedOperationException, not SecretProviderException.
     */
    private SecretProvider getSecretProvider(String providerName) throws SecretProviderNotFoundException {
        return gatewayContext.getSecretProviderManager()
            .getProvider(providerName)
            .orElseThrow(() -> new SecretProviderNotFoundException(
                String.format("No secret provider found with name: %s", providerName)));
    }

    /**
     * Reads a secret value from the given secret provider. Secret provider names
     * are case-insensitive.
     *
     * @param providerName The name of the provider in which to read the secret from
     * @param secretName   The name of the secret to be read, i.e. `/mysql/username`
     * @return The plaintext secret
     * @throws SecretProviderNotFoundException if the provider could not be found
     * @throws SecretProviderException         if an exception occurred when trying to
     *                                         access secrets
     */
    @RpcDelegate.RunsOnClient(clientPermissionId = "secrets")
    public Plaintext readSecretValue(String providerName, String secretName)
        throws SecretProviderException {

        return getSecretProvider(providerName).read(secretName);
    }

    @RpcDelegate.RunsOnClient(clientPermissionId = "secrets")
    public JsonElement encryptToJson(Plaintext plaintext) throws SystemEncryptionServiceException {
        return gatewayContext.getSystemEncryptionService().encryptToJson(plaintext);
    }

    @RpcDelegate.RunsOnClient(clientPermissionId = "secrets")
    public Plaintext decryptFromJson(JsonElement json) throws SystemEncryptionServiceException {
        return gatewayContext.getSystemEncryptionService().decryptFromJson(json);
    }

    @RpcDelegate.RunsOnClient(clientPermissionId = "secrets")
    public Plaintext readConfiguredSecretValue(SecretConfig secretConfig) throws SecretException {
        // Resolves the secret through the given config. A null config fails here with its own
        // message, before any lookup.
        var secret = Secret.create(
            gatewayContext,
            Objects.requireNonNull(secretConfig, "secretConfig cannot be null")
        );
        return secret.getPlaintext();
    }
}
