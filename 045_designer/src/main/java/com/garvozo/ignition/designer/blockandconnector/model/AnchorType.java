/*
 * Marks whether an anchor may start a connection, end one, or both.
 */
package com.garvozo.ignition.designer.blockandconnector.model;

public enum AnchorType {
    Origin,
    Terminus
}
