/*
 * Contract that runs a tag event script by its id against an object and blamed path, reporting
 * through a monitor, and lists the ids it defines.
 */
package com.garvozo.ignition.gateway.tags.scripting;

import com.garvozo.ignition.common.sqltags.scripts.TagScriptMonitor;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.Set;

public interface TagScriptEvaluator {
    void invoke(String tagEventScriptId, Object thisObject, TagPath blamedPath, TagScriptMonitor scriptMonitor, Object... parameters);
    Set<String> getDefinedIds();
}
