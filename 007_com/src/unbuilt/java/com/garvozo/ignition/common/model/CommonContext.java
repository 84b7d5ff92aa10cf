package com.garvozo.ignition.common.model;

import com.google.common.eventbus.EventBus;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.logging.LogFilterSettings;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;

import java.util.List;

/**
 * Allows APIs to access various common model objects.
 */
public interface CommonContext {
    /**
     * Accessors for services that the running environment shares.
     */
    TagManager getTagManager();

    ScriptManager getScriptManager();

    /**
     * Creates a new {@link XMLDeserializer} configured appropriately.
     *
     * @return new XMLDeserializer instance
     */
    XMLDeserializer createDeserializer();

    /**
     * Gets the {@link FunctionFactory} appropriate for the context.
     *
     * @return expression function factory.
     */
    FunctionFactory getExpressionFunctionFactory();

    /**
     * The module is returned as Object, so callers must cast it to the type they expect.
     */
    Object getModule(String moduleId);

    /**
     * Retrieves the current license state for a given module.
     *
     * @param moduleId the module's ID string.
     *
     * @return the module's license state.
     */
    LicenseState getLicenseState(String moduleId);

    /**
     * Retrieves a list of all currently activated Ignition Edge editions
     * for this Edge Gateway.
     *
     * @return List of activated {@link EdgeEdition}.
     */
    List<EdgeEdition> getEdgeEditions();

    /**
     * Gets the event bus for this environment
     *
     * @return The EventBus for this environment.
     */
    EventBus getEventBus();

    /**
     * Returns the filter settings that control logging in this environment.
     */
    LogFilterSettings getLoggingManager();
}
