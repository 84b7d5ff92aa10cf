/*
 * Contract for a compiled tag script: an id, an invoke call with tag and parameters, and an
 * errored flag.
 */
package com.garvozo.ignition.gateway.tags.scripting;

import com.garvozo.ignition.common.tags.model.TagPath;

public interface CompiledTagScript {

    String getId();

    void invoke(Object sqltag, TagPath tagPath, Object[] parameters, boolean async) throws Exception;

    boolean isErrored();

    void setErrored(boolean errored);
}
