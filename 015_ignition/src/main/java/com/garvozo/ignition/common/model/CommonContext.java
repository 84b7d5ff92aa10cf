package com.garvozo.ignition.common.model;

import com.google.common.eventbus.EventBus;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.logging.LogFilterSettings;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Defines APIs shared by the application's contexts.
 */
public interface CommonContext {
	
	
	
    /**
     * The decorator forwards each of these methods, so a method added here has to be added there
     * too.
     */
    TagManager getTagManager();
    
    ScriptManager getScriptManager();
    
    XMLDeserializer createDeserializer();
    
    FunctionFactory getExpressionFunctionFactory();

    /**
     * @return the instance of the module with the given id, or null if it is not loaded in this context.
     */
    @Nullable
    Object getModule(String id);

    /**
     * @return the LicenseState for moduleId
     */
    LicenseState getLicenseState(String moduleId);

    /**
     * Get the list of Ignition Edge editions
     */
    List<EdgeEdition> getEdgeEditions();

    /**
     * Return a primary event bus instance that can be used to post events within the application.
     * @return an EventBus instance
     */
    EventBus getEventBus();

    LogFilterSettings getLoggingManager();
    
}
