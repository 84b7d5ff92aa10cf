package com.garvozo.ignition.common.alarming;

/**
 * A enum constant representing different categories of event.
 *
 */
public enum AlarmType {
    /**
     * Has no constants, so values() is empty and valueOf always throws.
     */
    ;
}
