package com.garvozo.ignition.gateway.auth.web.strategy;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.gateway.auth.adapter.AuthAdapter;
import com.garvozo.ignition.gateway.auth.http.HttpRequest;
import com.garvozo.ignition.gateway.auth.mapper.attr.user.UserAttributeMapperConfig;

import java.io.Reader;

import javax.annotation.Nonnull;

/**
 * Handles creation and registration of external identity provider strategies.
 * Provides associated mapper configs from the backing identity provider
 * configuration serialized data as well.
 */
public interface WebAuthStrategyAdapter extends AuthAdapter {
    /**
     * Returns the strategy adapter name.
     *
     * @return the strategy adapter name unique to the current strategy type
     */
    @Nonnull
    String getName();

    /**
     * Returns a strategy adapter description.
     *
     * @return the description
     */
    @Nonnull
    String getDescription();

    /**
     * Creates an implemented {@link WebAuthStrategy} from the given context.
     *
     * @param context containing relevant mutable state and configuration
     *                elements for strategy creation
     * @return a consumption-ready auth strategy
     */
    @Nonnull
    WebAuthStrategy create(
        @Nonnull WebAuthStrategyContext context
    ) throws WebAuthStrategyAdapterException;

    /**
     * Parses the state of the response from a call by an authentication
     * provider for the adapter to a request to this gateway from the specified
     * HTTP request.
     *
     * @param httpRequest HTTP request passed to the gateway from the auth
     *                    provider's response
     * @return the web authentication session state identifier as determined by
     * the state/relay token
     * @throws WebAuthStrategyAdapterException when a state is unable to be
     *                                         parsed from the request
     */
    @Nonnull
    String parseState(@Nonnull HttpRequest httpRequest) throws WebAuthStrategyAdapterException;

    /**
     * Imports an IdP configuration as a relying party configuration.
     *
     * @param xmlReader a reader backed by XML metadata
     * @return an IdP configuration enclosing the relevant parsed data from the
     * metadata reader
     * @throws WebAuthStrategyAdapterException if an error occurs during parsing
     *                                         the metadata document
     */
    @Nonnull
    WebAuthStrategyConfig importProviderMetadata(
        @Nonnull Reader xmlReader
    ) throws WebAuthStrategyAdapterException;

    /**
     * Provides the default attribute mapping configuration for an
     * implementation-tailored configuration UI. Implementors should provide a good faith
     * attempt on behalf of this IdP adapter in defining a suite of reasonable
     * defaults based on general usage and consumption with an appropriate
     * authenticator and provider.
     *
     * @return a default mapping configuration suitable to this provider
     */
    @Nonnull
    UserAttributeMapperConfig defaultUserAttributeMapperConfig();

    /**
     * Handles configuration changes for a web auth strategy adapter.
     * <p/>
     * Implementors should overwrite this method as needed in responding
     * to arbitrary configuration changes as they pertain to an existing web
     * auth strategy adapter. An instance of this adapter may pertain to many
     * distinct adapter configurations. As such, a state preserved in the adapter
     * response should be applied on an adapter configuration basis and returned
     * accordingly when serialized.
     * <p/>
     * A no-op implementation should revert the configuration back to its given state.
     *
     * @param newConfigJson updated adapter config in consumable JSON form
     * @return a JSON object representing a new updated config from which an
     * appropriate update should occur
     * @throws WebAuthStrategyAdapterException Should be thrown when an adapter cannot
     *                                         support a new configuration
     */
    @Nonnull
    JsonElement onConfigChange(
        @Nonnull JsonElement newConfigJson
    ) throws WebAuthStrategyAdapterException;
}
