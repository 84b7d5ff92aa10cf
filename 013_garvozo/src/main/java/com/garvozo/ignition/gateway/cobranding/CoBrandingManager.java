/*
 * Owns the singleton co-branding configuration resource and turns it into CSS for Perspective
 * clients. META describes the resource type, with CoBrandingResource.DEFAULT_RESOURCE as its
 * default and a Gson codec that writes null fields. The constructor only builds the handler; setup
 * registers META and then starts the handler, and the static getCoBrandingCss is what the routes
 * call with the resource that getResource returns.
 */
package com.garvozo.ignition.gateway.cobranding;

import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.gateway.config.GsonResourceCodec;
import com.garvozo.ignition.gateway.config.JsonResourceCodec;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.config.SingletonResourceHandler;
import com.garvozo.ignition.gateway.model.GatewayContext;

import org.jspecify.annotations.NonNull;

/**
 * Manages configuration resource for Perspective Co-Branding.
 */
public class CoBrandingManager {

    /**
     * Co-branding is only allowed in Standard (or higher) editions. Cloud edition always allows co-branding.
     */
    public static boolean isEditionCompatible() {
        return PlatformEdition.isStandard() || PlatformEdition.isCloud();
    }

    public static final ResourceTypeMeta<CoBrandingResource> META =
        ResourceTypeMeta.newBuilder(CoBrandingResource.class)
            .resourceType(CoBrandingResource.RESOURCE_TYPE)
            .singleton()
            .categoryNameKey("Config.CoBranding.ResourceCategory")
            .defaultConfig(CoBrandingResource.DEFAULT_RESOURCE)
            .withCodec(
                new GsonResourceCodec<>(
                    CoBrandingResource.class,
                    JsonResourceCodec.buildGson(GsonBuilder::serializeNulls)
                )
            )
            .buildRouteDelegate(
                routes -> routes
                    .openApiGroupName("Perspective")
                    .openApiTagName("config-perspective-branding")
                    .configSchema(CoBrandingResource.class)
            )
            .build();

    private final SingletonResourceHandler<CoBrandingResource> configResource;


    public CoBrandingManager(GatewayContext context) {
        configResource = new SingletonResourceHandler<>(context, META);
    }

    public void setup(GatewayContext context) {
        // META is registered with the configuration manager before the handler's startup is
        // called.
        context.getConfigurationManager().getResourceTypeMetaRegistry().register(META);
        configResource.startup();
    }

    public @NonNull CoBrandingResource getResource() {
        return configResource.getResource();
    }


    /************************************************************************************************************
     * CSS
     ************************************************************************************************************/
    private static String getCssColorRule(String attribute, BrandColor color) {
        // A missing color gives an empty string, so its custom property is left out; a present
        // color gives, for example, '--co-branding-color: ' followed by the color's toString and a
        // semicolon.
        return color != null ? String.format("%s: %s;", attribute, color) : "";
    }

    public static String getCoBrandingCss(CoBrandingResource coBrandingRecord) {
        // Builds one :root block of CSS custom properties; the logo property appears only when
        // logo bytes exist, and its URL ends in the /logo path that CoBrandingRoutes mounts, while
        // the button border property is always written, so a resource with no colors and no logo
        // still yields a block with one property.
        return ":root {"
            + getCssColorRule("--co-branding-background", coBrandingRecord.getBackgroundBrandColor())
            + getCssColorRule("--co-branding-color", coBrandingRecord.getTextBrandColor())
            + getCssColorRule("--co-branding-button-color", coBrandingRecord.getButtonBrandColor())
            + getCssColorRule("--co-branding-button-text-color", coBrandingRecord.getButtonTextColor())
            + (coBrandingRecord.logo() != null ? "--co-branding-logo: url(/data/co-branding/logo);" : "")
            + "--co-branding-button-border: none;"
            + "}";
    }
}
