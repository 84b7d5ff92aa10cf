/*
 * Base class for alarm scripting modules. Each scripted public method hands off directly to a
 * protected abstract Impl method, so subclasses supply behaviour while the documented entry points
 * stay here. When the class loads, it registers its resource bundle, whose prefix the
 * ScriptFunction annotations name as their docBundlePrefix.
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
        // Runs once at class load. It keys the bundle by the simple name
        // "AbstractAlarmScriptModule" and gives the slash-separated class path as its base name.
        BundleUtil.get().addBundle(
            AbstractAlarmScriptModule.class.getSimpleName(),
            AbstractAlarmScriptModule.class.getClassLoader(),
            AbstractAlarmScriptModule.class.getName().replace('.', '/'));
    }

    @Override
    @ScriptFunction(docBundlePrefix = "AbstractAlarmScriptModule")
    public Map getRosters() {
        return getRostersImpl();
    }

    protected abstract Map getRostersImpl();

    @Override
    @ScriptFunction(docBundlePrefix = "AbstractAlarmScriptModule")
    public void createRoster(@ScriptArg("name") String name, @ScriptArg("description") String description) {
        createRosterImpl(name, description);
    }

    protected abstract void createRosterImpl(String name, String description);

    @NoHint
    @Override
    public final List<String> listPipelines() {
        return listPipelines("alarm-pipelines");
    }

    @Override
    @ScriptFunction(docBundlePrefix = "AbstractAlarmScriptModule")
    abstract public List<String> listPipelines(String type);

}
