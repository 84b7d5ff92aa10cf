/*
 * Exposes an icon, name and description as a read-only descriptor.
 */
package com.garvozo.ignition.common.sqltags.model.udt;

import javax.swing.Icon;

public interface TypeMeta {
    public Icon getIcon();
    public String getName();
    public String getDescription();
}
