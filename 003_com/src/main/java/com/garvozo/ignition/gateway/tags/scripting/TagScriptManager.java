/*
 * Contract that compiles a condensed set of tag event scripts, with a monitor, into one evaluator.
 */
package com.garvozo.ignition.gateway.tags.scripting;

import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.sqltags.scripts.TagScriptMonitor;

public interface TagScriptManager {

    TagScriptEvaluator compile(TagEventScripts condensedScripts, TagScriptMonitor scriptMonitor);

}
