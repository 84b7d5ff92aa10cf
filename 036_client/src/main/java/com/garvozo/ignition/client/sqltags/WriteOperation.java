/*
 * Represents one tag write: its target path and value, plus the response, message or error it
 * produced, and a change listener hook.
 */
package com.garvozo.ignition.client.sqltags;

import com.garvozo.ignition.common.sqltags.model.types.WriteResponse;
import com.garvozo.ignition.common.tags.model.TagPath;

import javax.swing.event.ChangeListener;

public interface WriteOperation {

    WriteResponse getWriteResponse();

    void setChangeListener(ChangeListener changeListener);

    String getResponseMessage();

    Throwable getResponseError();

    TagPath getTagPath();

    Object getValue();
}
