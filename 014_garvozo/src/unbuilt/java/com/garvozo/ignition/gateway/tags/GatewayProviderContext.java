/*
 * Extends the provider context with the gateway-side services that a tag provider reaches for
 * configuration, runtime nodes, storage, subscriptions, scripting, licensing and expressions. Two
 * default methods supply values that implementations need not provide themselves.
 */
package com.garvozo.ignition.gateway.tags;

import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.gateway.tags.config.BatchConfigOperation;
import com.garvozo.ignition.gateway.tags.config.storage.TagStorageManager;
import com.garvozo.ignition.gateway.tags.evaluation.providers.ProviderContext;
import com.garvozo.ignition.gateway.tags.model.TagProviderLicenseManager;
import com.garvozo.ignition.gateway.tags.runtime.nodes.complex.TypeManager;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNodeFactory;
import com.garvozo.ignition.gateway.tags.scripting.TagScriptManager;
import com.garvozo.ignition.gateway.tags.subscriptions.ProviderSubscriptionManager;

public interface GatewayProviderContext extends ProviderContext {

    TagProviderProps getProperties();

    TagNodeFactory getTagNodeFactory();

    TypeManager getTypeManager();

    TagStorageManager getStorageManager();

    ProviderSubscriptionManager getSubscriptionManager();

    TagScriptManager getScriptManager();

    /**
     * Looks up the batch operation registered under the key "cfg" in the inherited batch context,
     * typed as a BatchConfigOperation.
     */
    default BatchConfigOperation getBatchConfigurationOp() {
        return getBatchContext().getBatchOperation("cfg", BatchConfigOperation.class);
    }

    TagProviderLicenseManager getLicenseManager();

    FunctionFactory getExpressionFunctionFactory();

    /**
     * Backfill is off unless an implementation overrides this.
     */
    default boolean allowBackfill() {
        return false;
    }


}
