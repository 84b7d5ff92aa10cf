package com.garvozo.ignition.common.sqltags.model.types;

/**
 * Classifies a legacy tag execution error (see {@code TagExecutionError}).
 *
 * @deprecated this enumeration has no values: no legacy error is reported through it any more.
 */
@Deprecated
public enum ErrorSeverity {
}
