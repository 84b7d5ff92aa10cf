/*
 * Declares dispatch of a tag event script by its id, given the source tag, its path, a
 * TagScriptMonitor and varargs parameters, plus the set of defined ids.
 */
package com.garvozo.ignition.common.sqltags.scripts;

import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.Set;

/**
 * Scripting evaluation class for tags.
 */
public interface TagScriptEvaluator {

	void invoke(String id, Tag source, TagPath sourcePath, TagScriptMonitor monitor, Object... parameters);

	Set<String> getDefinedIds();
}
