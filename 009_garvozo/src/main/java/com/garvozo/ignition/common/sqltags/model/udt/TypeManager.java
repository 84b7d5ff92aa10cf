/*
 * Looks up a complex tag type definition by tag path.
 */
package com.garvozo.ignition.common.sqltags.model.udt;

import com.garvozo.ignition.common.sqltags.model.TagPath;

public interface TypeManager {
    public ComplexTag getTypeDefinition(TagPath cmp);
}
