package com.garvozo.ignition.gateway.auth.web.strategy;

import com.garvozo.ignition.common.BundleUtil;

import javax.annotation.Nonnull;

/**
 * Base for adapters whose display name and description are resolved through BundleUtil from keys
 * supplied by the subclass.
 */
public abstract class AbstractWebAuthStrategyAdapter implements WebAuthStrategyAdapter {

    /**
     * Returns the i18n key for the adapter name.
     *
     * @return the i18n key for the adapter name
     */
    @Nonnull
    protected abstract String getNameKey();

    @Override
    @Nonnull
    public String getName() {
        // The key is looked up on every call, so the text follows the current bundle rather than
        // being fixed at construction.
        return BundleUtil.i18n(getNameKey());
    }

    /**
     * Returns the i18n key for the adapter description.
     *
     * @return the i18n key for the adapter description
     */
    @Nonnull
    protected abstract String getDescriptionKey();

    @Override
    @Nonnull
    public String getDescription() {
        return BundleUtil.i18n(getDescriptionKey());
    }

}
