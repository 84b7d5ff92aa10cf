/*
 * Callback that applies a value written to a tag path and reports the resulting Quality.
 */
package com.garvozo.ignition.gateway.sqltags.simple;

import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.sqltags.model.TagPath;

public interface WriteHandler {

	public Quality write(TagPath path, Object value);
}
