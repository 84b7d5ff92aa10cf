/*
 * Contract for a role record that exposes an ID, a profile name, a display name and notes.
 */
package com.garvozo.ignition.common.role;

public interface Role {
    String getId();
    String getProfileName();
    String getName();
    String getNotes();
}
