/*
 * Immutable record of the co-branding settings as the configuration system stores and transmits
 * them: colors, logo type and sizes stay raw strings and images stay ImmutableBytes. The get
 * methods parse those strings on each call into BrandColor, LogoTypes or BrandDimension, so a
 * malformed logo type or size surfaces as an IllegalArgumentException when it is read rather than
 * when the record is built.
 */
package com.garvozo.ignition.gateway.cobranding;

import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.resourcecollection.ResourceType;

import org.jspecify.annotations.Nullable;

/**
 * DTO for Perspective Co-branding resource for transmitting co-branding info.
 */
public record CoBrandingResource(

    boolean enabled,
    String backgroundColor,
    String textColor,
    String buttonColor,
    String buttonTextColor,
    ImmutableBytes logo,
    ImmutableBytes favicon,
    ImmutableBytes appIcon,
    String logoType,
    String logoName,
    String faviconName,
    String appIconName,
    String faviconSize,
    String appIconSize
) {

    public @Nullable BrandColor getBackgroundBrandColor() {
        return BrandColor.parseColor(this.backgroundColor);
    }

    public @Nullable BrandColor getTextBrandColor() {
        return BrandColor.parseColor(this.textColor);
    }

    public @Nullable BrandColor getButtonBrandColor() {
        return BrandColor.parseColor(this.buttonColor);
    }

    public @Nullable BrandColor getButtonTextColor() {
        return BrandColor.parseColor(this.buttonTextColor);
    }

    public @Nullable LogoTypes getLogoType() {
        return LogoTypes.fromString(this.logoType);
    }

    public @Nullable BrandDimension getFaviconBrandDimension() {
        return BrandDimension.parseDimension(this.faviconSize);
    }

    public @Nullable BrandDimension getAppIconBrandDimension() {
        return BrandDimension.parseDimension(this.appIconSize);
    }

    /**
     * The type identifier under which CoBrandingManager.META registers this record.
     */
    public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", "cobranding");

    /**
     * Given to CoBrandingManager.META as its default config: disabled, four preset colors, and
     * null for every image, name, type and size, so the routes answer 404 until enabled is set.
     */
    public static final CoBrandingResource DEFAULT_RESOURCE = new CoBrandingResource(
        false,
        "#697077",
        "#FFFFFF",
        "#0C7BB3",
        "#FFFFFF",
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null
    );

}
