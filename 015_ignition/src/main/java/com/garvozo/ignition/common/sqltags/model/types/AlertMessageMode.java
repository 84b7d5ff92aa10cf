package com.garvozo.ignition.common.sqltags.model.types;

/**
 * Whether a legacy alert uses the generated message or a custom subject and message.
 */
public enum AlertMessageMode {
    // Declaration order is the stored code of each value.
    Default,
    /**
     * New values go at the end; inserting or reordering would change what stored codes mean.
     */
    Custom
}
