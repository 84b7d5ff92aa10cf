/*
 * Defines the concrete "oidc" strategy type. It reports its type id and the i18n keys that the
 * base class resolves into a display name and description. create reads the stored JSON config,
 * builds an HTTP-backed OIDC client on the gateway's HTTP client manager, and wraps that client in
 * an OIDCWebAuthStrategy. It also supplies a default user attribute mapping on the "sub" claim,
 * and it normalizes config edits by parsing them and serializing them again.
 */
package com.garvozo.ignition.gateway.auth.web.strategy.oidc;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapperConfig;
import com.garvozo.ignition.gateway.auth.mapper.attr.direct.DirectAttributeMapperConfig;
import com.garvozo.ignition.gateway.auth.mapper.attr.user.UserAttributeMapperConfig;
import com.garvozo.ignition.gateway.auth.oidc.claims.StandardClaims;
import com.garvozo.ignition.gateway.auth.oidc.client.service.HttpOIDCClientService;
import com.garvozo.ignition.gateway.auth.oidc.client.service.HttpOIDCClientServiceConfig;
import com.garvozo.ignition.gateway.auth.oidc.client.service.OIDCClientService;
import com.garvozo.ignition.gateway.auth.web.strategy.WebAuthStrategy;
import com.garvozo.ignition.gateway.auth.web.strategy.WebAuthStrategyAdapterException;
import com.garvozo.ignition.gateway.auth.web.strategy.WebAuthStrategyContext;
import com.garvozo.ignition.gateway.http.HttpClientManager;

import java.io.UnsupportedEncodingException;

import javax.annotation.Nonnull;

public class OIDCWebAuthStrategyAdapter extends AbstractOIDCWebAuthStrategyAdapter {

    /**
     * Package-private so that OIDCWebAuthStrategy's package-private constructor can pass the same
     * id to its superclass, which keeps a strategy's type equal to this adapter's getType().
     */
    static final String TYPE_ID = "oidc";

    @Override
    @Nonnull
    public String getType() {
        return TYPE_ID;
    }

    @Override
    @Nonnull
    protected String getNameKey() {
        // This is a bundle key, not display text; getName in the base class passes it through
        // BundleUtil.i18n.
        return "idp.adapter.type.oidc.name";
    }

    @Override
    @Nonnull
    protected String getDescriptionKey() {
        return "idp.adapter.type.oidc.desc";
    }

    @Override
    @Nonnull
    public WebAuthStrategy create(
        @Nonnull final WebAuthStrategyContext context
    ) throws WebAuthStrategyAdapterException {

        // create an OIDC client instance from the config and pass it to a new OIDC strategy instance
        JsonElement jsonElement = context.getWebAuthStrategyConfig().getConfig();
        // The strategy's stored JSON is the HTTP client service config itself, so it is parsed
        // directly into that type.
        HttpOIDCClientServiceConfig httpOIDCClientServiceConfig = HttpOIDCClientServiceConfig.fromJson(jsonElement);
        HttpClientManager httpClientManager = context.getGatewayContext().getHttpClientManager();
        final OIDCClientService oidcClientService;
        try {
            oidcClientService = new HttpOIDCClientService(httpOIDCClientServiceConfig, httpClientManager);
        } catch (UnsupportedEncodingException e) {
            // Construction can raise UnsupportedEncodingException, which is rewrapped as an
            // adapter exception so create keeps a single checked exception type.
            throw new WebAuthStrategyAdapterException("Problem creating new HttpOIDCClientService instance", e);
        }

        // Uses the single-argument constructor, which sets the strategy type to TYPE_ID.
        return new OIDCWebAuthStrategy(oidcClientService);
    }

    @Nonnull
    @Override
    public UserAttributeMapperConfig defaultUserAttributeMapperConfig() {

        // the default implementation simply maps the "sub" (Subject) claim directly
        final AttributeMapperConfig attributeMapperConfig = new AttributeMapperConfig(
            "direct",
            new DirectAttributeMapperConfig(StandardClaims.sub.toString()).toJsonTree()
        );

        // The same direct "sub" mapping is passed for both builder arguments.
        return UserAttributeMapperConfig.builder(
            attributeMapperConfig,
            attributeMapperConfig
        ).build();
    }

    @Nonnull
    @Override
    public JsonElement onConfigChange(@Nonnull final JsonElement config) {
        // The result is what HttpOIDCClientServiceConfig serializes back after parsing, not the
        // incoming JSON as given, and unparseable input fails here.
        return HttpOIDCClientServiceConfig.fromJson(config).toJsonTree();
    }

}
