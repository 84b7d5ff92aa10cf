/*
 * Read-only view of one member of a complex tag: its tag, defining type path, qualified name and
 * two string identifiers.
 */
package com.garvozo.ignition.common.sqltags.model.udt;

import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagPath;

public interface Member {
    public Tag getObject();

    public TagPath getDefiningType();

    public TagPath getQualifiedName();

    public String getUID();

    public String getFolderUID();
}
