package com.garvozo.ignition.common.sqltags.scripts;

import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.tags.model.TagPath;

/**
 * Defines the general framework for executing tag event subscription scripts.
 */
public interface CompiledTagScript {

    String getId();

    boolean isErrored();
    void setErrored(boolean errored);

    /**
     * parameters are event-specific, and AlarmEventScript expects an AlarmEvent at index 0.
     */
    void invoke(
        Tag source,
        TagPath sourcePath,
        Object[] parameters,
        boolean overflow)
            throws Exception;
}
