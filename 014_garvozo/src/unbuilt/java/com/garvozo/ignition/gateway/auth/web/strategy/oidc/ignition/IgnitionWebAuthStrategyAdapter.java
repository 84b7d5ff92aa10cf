/*
 * Registers the ignition sign-in type: it reports its type id and message keys, builds a strategy
 * per named configuration, supplies default claim-to-user mappings and normalizes saved config.
 * create makes a new IgnitionOIDCClientService from the type id, the context's name and the
 * provider manager, then wraps it in an IgnitionWebAuthStrategy. A URISyntaxException from that
 * constructor becomes a WebAuthStrategyAdapterException. The provider manager given at
 * construction is the adapter's only state and is handed to every client service it creates.
 */
package com.garvozo.ignition.gateway.auth.web.strategy.oidc.ignition;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapperConfig;
import com.garvozo.ignition.gateway.auth.mapper.attr.direct.DirectAttributeMapperConfig;
import com.garvozo.ignition.gateway.auth.mapper.attr.user.UserAttributeMapperConfig;
import com.garvozo.ignition.gateway.auth.oidc.claims.StandardClaims;
import com.garvozo.ignition.gateway.auth.oidc.client.service.IgnitionOIDCClientService;
import com.garvozo.ignition.gateway.auth.oidc.client.service.IgnitionOIDCClientServiceConfig;
import com.garvozo.ignition.gateway.auth.oidc.provider.OIDCProviderManager;
import com.garvozo.ignition.gateway.auth.web.strategy.WebAuthStrategyAdapterException;
import com.garvozo.ignition.gateway.auth.web.strategy.WebAuthStrategyContext;
import com.garvozo.ignition.gateway.auth.web.strategy.oidc.AbstractOIDCWebAuthStrategyAdapter;

import java.net.URISyntaxException;

import javax.annotation.Nonnull;

public class IgnitionWebAuthStrategyAdapter extends AbstractOIDCWebAuthStrategyAdapter
{
    /**
     * The same id is returned by getType, passed to each client service and given to the
     * strategy's base constructor, so all three stay consistent.
     */
    public static final String TYPE_ID = "ignition";

    /**
     * Shared by every client service this adapter creates; never replaced after construction.
     */
    private final OIDCProviderManager oidcProviderManager;

    public IgnitionWebAuthStrategyAdapter(
        @Nonnull final OIDCProviderManager oidcProviderManager
    ) {
        this.oidcProviderManager = oidcProviderManager;
    }

    @Override
    @Nonnull
    public String getType()
    {
        return TYPE_ID;
    }

    @Override
    @Nonnull
    protected String getNameKey()
    {
        // A message key for the display name, not the text itself; the description key below works
        // the same way.
        return "idp.adapter.type.ignition.name";
    }

    @Override
    @Nonnull
    protected String getDescriptionKey()
    {
        return "idp.adapter.type.ignition.desc";
    }

    @Override
    @Nonnull
    public IgnitionWebAuthStrategy create(@Nonnull WebAuthStrategyContext context) throws WebAuthStrategyAdapterException
    {
        String name = context.getName();
        IgnitionOIDCClientService ignitionOidcClientService;
        try {
            // The context's name and TYPE_ID together are what the client service is built from;
            // the URI error it may raise is the only failure handled here.
            ignitionOidcClientService = new IgnitionOIDCClientService(TYPE_ID, name, oidcProviderManager);
        }
        catch (URISyntaxException e) {
            throw new WebAuthStrategyAdapterException("Unable to create the Ignition Web Auth Strategy", e);
        }

        // Each call builds a fresh client service and strategy; nothing is cached between calls.
        return new IgnitionWebAuthStrategy(ignitionOidcClientService);
    }

    @Override
    @Nonnull
    public UserAttributeMapperConfig defaultUserAttributeMapperConfig()
    {
        // Every mapper uses the "direct" kind with one claim name serialized to JSON. The two
        // required builder arguments take sub and preferred_username, and the optional fields take
        // the standard name and email claims. Roles come from the custom roles claim in
        // IgnitionClaims rather than a standard one.
        return UserAttributeMapperConfig
            .builder(
                new AttributeMapperConfig(
                    "direct",
                    new DirectAttributeMapperConfig(StandardClaims.sub.toString()).toJsonTree()
                ),
                new AttributeMapperConfig(
                    "direct",
                    new DirectAttributeMapperConfig(StandardClaims.preferred_username.toString()).toJsonTree()
                )
            )
            .firstName(
                new AttributeMapperConfig(
                    "direct",
                    new DirectAttributeMapperConfig(StandardClaims.given_name.toString()).toJsonTree()
                )
            )
            .lastName(
                new AttributeMapperConfig(
                    "direct",
                    new DirectAttributeMapperConfig(StandardClaims.family_name.toString()).toJsonTree()
                )
            )
            .email(
                new AttributeMapperConfig(
                    "direct",
                    new DirectAttributeMapperConfig(StandardClaims.email.toString()).toJsonTree()
                )
            )
            .roles(
                new AttributeMapperConfig(
                    "direct",
                    new DirectAttributeMapperConfig(IgnitionClaims.roles.toString()).toJsonTree()
                )
            )
            .build();
    }

    @Nonnull
    @Override
    public JsonElement onConfigChange(@Nonnull JsonElement config)
    {
        // Parses and reserializes through IgnitionOIDCClientServiceConfig, so the returned JSON
        // has the shape that class writes; an exception from fromJson is not caught here.
        return IgnitionOIDCClientServiceConfig.fromJson(config).toJsonTree();
    }
}
