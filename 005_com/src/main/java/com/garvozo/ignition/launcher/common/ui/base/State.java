/*
 * Three states, RUNNING, INVALID and VALID, with no fields or behaviour.
 */
package com.garvozo.ignition.launcher.common.ui.base;

public enum State {
    RUNNING, INVALID, VALID;
}
