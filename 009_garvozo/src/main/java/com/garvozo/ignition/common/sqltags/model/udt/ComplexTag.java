package com.garvozo.ignition.common.sqltags.model.udt;

import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagPath;

import java.util.Collection;

/**
 * Interface for complex tags. This includes UDTs and Tag expressions.
 * Expressions are a form of UDT that include a statement and an expected value "type".
 */
public interface ComplexTag extends Tag {
    /**
     * Gets the path to the fully qualified type. The last element is the actual tag name.
     * @return fully qualified type
     */
    public TagPath getFullyQualifiedType();

    /**
     * Gets the first level of members in this complex tag.
     * @param asInstance if true, members will be mapped to local members based on UUID. Otherwise the at-rest configuration will be returned
     * @return collection of members
     */
    public Collection<Member> getMembers(boolean asInstance);

    /**
     * Gets the member with the given simple name
     * @param name a simple name identifier
     * @return the member or null if not present
     */
    public Member getMember(String name);

    /**
     * Does this tag define type members or does it derive them?
     * @return true if this UDT is in fact a UDT.
     */
    public boolean isTypeDef();

    /**
     * Gets a PropertySet consisting of overriden properties for the given member.
     * @param name name of the member
     * @return property set
     */
    public PropertySet getOverrides(String name);
}
