package com.garvozo.ignition.gateway.tags;

import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.gateway.tags.config.storage.TagStorageManager;
import com.garvozo.ignition.gateway.tags.evaluation.providers.ProviderContext;
import com.garvozo.ignition.gateway.tags.model.TagProviderLicenseManager;
import com.garvozo.ignition.gateway.tags.runtime.nodes.complex.TypeManager;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNodeFactory;
import com.garvozo.ignition.gateway.tags.scripting.TagScriptManager;
import com.garvozo.ignition.gateway.tags.subscriptions.ProviderSubscriptionManager;

/**
 * A context object with information and/or access to specific resources needed by the tag framework.
 */
public interface GatewayProviderContext extends ProviderContext {

    /**
     * Core services a tag provider needs from the gateway; implementations supply one instance per
     * provider.
     */
    TagProviderProps getProperties();

    TagNodeFactory getTagNodeFactory();

    TypeManager getTypeManager();

    TagStorageManager getStorageManager();

    ProviderSubscriptionManager getSubscriptionManager();

    TagScriptManager getScriptManager();

    TagProviderLicenseManager getLicenseManager();

    FunctionFactory getExpressionFunctionFactory();

    /**
     * If backfill is allowed in this provider.
     * @return True if backfill is allowed. Default 'false'.
     */
    default boolean allowBackfill() {
        return false;
    }
}
