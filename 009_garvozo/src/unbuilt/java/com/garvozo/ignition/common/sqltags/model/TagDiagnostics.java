/*
 * Holds one tag's diagnostic state: its path, its definition, its last value, the text and cause
 * of its last error, and when its scan class last ran. The fields are set only in the constructors
 * and are read through getters, since there are no setters.
 */
package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.sqltags.model.types.TagValue;

import java.io.Serializable;
import java.util.Date;

@SuppressWarnings("unused")
public class TagDiagnostics implements Serializable {

    private TagPath path;
    private Tag definition;
    private TagValue lastValue;
    private String lastError;
    private Exception lastErrorCause;
    private Date lastScanClassExec;

    /**
     * Used for a tag with no error: it passes null for both the error text and its cause.
     */
    public TagDiagnostics(TagPath path, Tag definition, TagValue lastValue, Date lastScanClassExec) {
        this(path, definition, lastValue, null, null, lastScanClassExec);
    }

    /**
     * Stores each argument as given, with no null checks.
     */
    public TagDiagnostics(TagPath path, Tag definition, TagValue lastValue, String lastError, Exception lastErrorCause, Date lastScanClassExec) {
        this.path = path;
        this.definition = definition;
        this.lastValue = lastValue;
        this.lastError = lastError;
        this.lastErrorCause = lastErrorCause;
        this.lastScanClassExec = lastScanClassExec;
    }

    public TagPath getPath() {
        return path;
    }
    public Tag getDefinition() {
        return definition;
    }
    public TagValue getLastValue() {
        return lastValue;
    }
    public String getLastError() {
        return lastError;
    }
    public Exception getLastErrorCause() {
        return lastErrorCause;
    }
    public Date getLastScanClassExec() { return lastScanClassExec; }
}
