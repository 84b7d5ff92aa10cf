/*
 * Records one error reported while executing a tag-related object: the source object, which kind
 * of object it is, a severity, a lifecycle and a message, with either an attached Throwable or a
 * detail string as an optional extra. Instances are plain holders with getters only, but the
 * fields are package-visible, so code in the same package can change them directly.
 */
package com.garvozo.ignition.common.sqltags.exceptions;

import com.garvozo.ignition.common.metaproperties.RuntimeAttributesProvider;
import com.garvozo.ignition.common.sqltags.model.types.ErrorLifecycle;
import com.garvozo.ignition.common.sqltags.model.types.ErrorObjectType;
import com.garvozo.ignition.common.sqltags.model.types.ErrorSeverity;

public class TagExecutionError {

    ErrorSeverity _severity;
    ErrorLifecycle _lifeCycle;
    ErrorObjectType _objType;
    String _message;
    String _stack;
    Throwable _err;
    RuntimeAttributesProvider _sourceObject;

    public TagExecutionError(RuntimeAttributesProvider source, ErrorObjectType objType, ErrorSeverity severity, ErrorLifecycle lifeCycle, String message) {
        _sourceObject = source;
        _objType = objType;
        _severity = severity;
        _lifeCycle = lifeCycle;
        _message = message;
    }


    /**
     * Chains to the base constructor first, so only the Throwable is added and getDetails stays
     * null.
     */
    public TagExecutionError(RuntimeAttributesProvider source, ErrorObjectType objType, ErrorSeverity severity, ErrorLifecycle lifeCycle, String message, Throwable err) {
        this(source, objType, severity, lifeCycle, message);
        _err = err;
    }

    /**
     * The detail text is kept in _stack and returned by getDetails, while getError stays null.
     */
    public TagExecutionError(RuntimeAttributesProvider source, ErrorObjectType objType, ErrorSeverity severity, ErrorLifecycle lifeCycle, String message, String details) {
        this(source, objType, severity, lifeCycle, message);
        _stack = details;
    }

    public ErrorSeverity getSeverity() {
        return _severity;
    }

    public ErrorLifecycle getLifeCycle() {
        return _lifeCycle;
    }

    public String getMessage() {
        return _message;
    }

    public String getDetails() {
        return _stack;
    }

    public Throwable getError() {
        return _err;
    }

    public RuntimeAttributesProvider getSourceObject() {
        return _sourceObject;
    }

    public ErrorObjectType getObjectType() {
        return _objType;
    }
}
