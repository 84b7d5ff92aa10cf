/*
 * Serves secret listing and reading by forwarding them to a named secret provider on another
 * gateway reached through the gateway network. startup looks up the target server handle and
 * shutdown clears it. Each call first goes through getSecretsService, which stops unless that
 * handle is set and the network reports the server as Connected, and then fetches the remote
 * SecretsService. Failures from the remote call are logged at debug level and rethrown as
 * SecretProviderException, while the not-found case stays a SecretNotFoundException.
 */
package com.garvozo.ignition.gateway.secrets.remote;

import com.garvozo.ignition.common.lifecycle.Lifecycle;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.secrets.Plaintext;
import com.garvozo.ignition.gateway.secrets.SecretNotFoundException;
import com.garvozo.ignition.gateway.secrets.SecretProvider;
import com.garvozo.ignition.gateway.secrets.SecretProviderContext;
import com.garvozo.ignition.gateway.secrets.SecretProviderException;
import com.garvozo.ignition.gateway.secrets.SecretsService;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;
import com.garvozo.metro.api.ServerState;

import java.util.List;
import java.util.Objects;

public class RemoteSecretProvider implements SecretProvider, Lifecycle {

    private final SecretProviderContext context;
    private final RemoteSecretProviderConfig config;

    private final ServerId targetServer;
    /**
     * Volatile so that a value written by startup or shutdown is seen by threads calling list and
     * read; it is null before startup and after shutdown, and in that state every call fails.
     */
    private volatile ServerInterface server;

    RemoteSecretProvider(SecretProviderContext context, RemoteSecretProviderConfig config) {
        this.context = Objects.requireNonNull(context, "context cannot be null");
        this.config = Objects.requireNonNull(config, "config cannot be null");

        // The configured gateway name is parsed once here; if parsing yields null, construction
        // fails at once instead of failing at the first lookup.
        this.targetServer = Objects.requireNonNull(ServerId.fromString(config.targetServer()), "Target server cannot be null");
    }

    private GatewayNetworkManager getGatewayNetworkManager() {
        return context.getGatewayContext().getGatewayNetworkManager();
    }

    @Override
    public void startup() {
        context.getLog().info("Starting up...");
        server = getGatewayNetworkManager().getServer(targetServer);
    }

    @Override
    public void shutdown() {
        context.getLog().info("Shutting down...");
        server = null;
    }

    @Override
    public List<String> list() throws SecretProviderException {
        SecretsService secretsService = getSecretsService();
        String targetProvider = config.targetProvider();
        try {
            return secretsService.listSecrets(targetProvider);
        }
        catch (Exception e) {
            String message = String.format("Error listing secrets from remote provider '%s' on remote gateway '%s'", targetProvider, config.targetServer());
            context.getLog().debug(message, e);
            throw new SecretProviderException(message, e);
        }
    }

    @Override
    public Plaintext read(String name) throws SecretProviderException {
        SecretsService secretsService = getSecretsService();
        String targetProvider = config.targetProvider();
        try {
            return secretsService.readSecret(targetProvider, name);
        }
        catch (SecretNotFoundException e) {
            String message = String.format("Secret '%s' not found in remote provider '%s' on remote gateway '%s'", name, targetProvider, config.targetServer());
            context.getLog().debug(message, e);
            throw new SecretNotFoundException(message, e);
        }
        catch (Exception e) {
            String message = String.format("Error reading secret '%s' from remote provider '%s' on remote gateway '%s'", name, targetProvider, config.targetServer());
            context.getLog().debug(message, e);
            throw new SecretProviderException(message, e);
        }
    }

    private SecretsService getSecretsService() throws SecretProviderException {
        GatewayNetworkManager networkManager = getGatewayNetworkManager();
        // Both checks are needed: the handle is only set between startup and shutdown, and the
        // state check catches a server that stopped being Connected after startup.
        if (server == null || networkManager.getServerState(targetServer) != ServerState.Connected) {
            throw new SecretProviderException(String.format("Cannot read secret: target server '%s' is not connected", config.targetServer()));
        }
        try {
            return networkManager.getServiceManager().getService(targetServer, SecretsService.class).getChecked();
        }
        catch (Exception e) {
            throw new SecretProviderException(String.format("Error obtaining SecretsService from remote server '%s'", config.targetServer()), e);
        }
    }
}
