package com.garvozo.ignition.common.model;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.sqltags.model.TagSubscriptionManager;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;

/**
 * The services that the older tag system's expressions and scripts run against: modules and their
 * license state, scripting, tag subscriptions and deserialization.
 */
public interface BaseContext {

    XMLDeserializer createDeserializer();

    /**
     * Asked per module, keyed by the same id as getModule.
     */
    LicenseState getLicenseState(String moduleId);

    /**
     * @return the hook object of the module with the given id, or null if it is not installed.
     */
    Object getModule(String id);

    ScriptManager getScriptManager();

    /**
     * Returns the subscription manager that the older tag system's expressions and scripts run
     * against.
     */
    TagSubscriptionManager getTagManager();
}
