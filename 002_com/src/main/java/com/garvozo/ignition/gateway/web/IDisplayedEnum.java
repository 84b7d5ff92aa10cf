package com.garvozo.ignition.gateway.web;

/**
 * Enums for dropdowns
 */
public interface IDisplayedEnum {
    /**
     * Whether this constant should be offered as a choice.
     */
    boolean isEnabled();
}
