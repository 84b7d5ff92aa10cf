/*
 * Exposes the alarm roster and pipeline script functions by pairing each public, annotated entry
 * point with an abstract hook that a subclass implements. The annotations' doc bundle prefix
 * equals the simple class name, which is the name the static block registers the resource bundle
 * under when the class loads. The no-argument pipeline listing routes through the one-argument
 * form.
 */
package com.garvozo.ignition.alarming.common.scripting;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.alarming.AlarmLoggers;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.List;
import java.util.Map;

public abstract class AbstractAlarmScriptModule implements AlarmScriptModule {

    protected static final LoggerEx LOG = AlarmLoggers.Notification.createSubLogger("Scripting");

    static {
        // The bundle path is the fully qualified class name with dots turned into slashes, so it
        // is looked up beside the class through the same class loader.
        BundleUtil.get().addBundle(
            AbstractAlarmScriptModule.class.getSimpleName(),
            AbstractAlarmScriptModule.class.getClassLoader(),
            AbstractAlarmScriptModule.class.getName().replace('.', '/'));
    }

    /**
     * Only adds the script annotations; the map comes entirely from the subclass hook and is
     * returned unchanged.
     */
    @Override
    @ScriptFunction(docBundlePrefix = "AbstractAlarmScriptModule")
    public Map getRosters() {
        return getRostersImpl();
    }

    protected abstract Map getRostersImpl();

    @Override
    @ScriptFunction(docBundlePrefix = "AbstractAlarmScriptModule")
    public void createRoster(
        @ScriptArg("name") String name,
        @ScriptArg("description") String description) {

        createRosterImpl(name, description);
    }

    protected abstract void createRosterImpl(String name, String description);


    @Override
    @NoHint
    public List<String> listPipelines() {
        // The no-argument form always lists pipelines for the project named "alarm-pipelines".
        return listPipelines("alarm-pipelines");
    }

    /**
     * Declared abstract again here only so the script annotations attach to this overload;
     * subclasses must implement it.
     */
    @ScriptFunction(docBundlePrefix = "AbstractAlarmScriptModule")
    @Override
    public abstract List<String> listPipelines(@ScriptArg("projectName") String projectName);
}
