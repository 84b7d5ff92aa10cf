package com.garvozo.ignition.common.sqltags.model.udt;

import com.garvozo.ignition.common.sqltags.model.Tag;

import java.util.List;

/**
 * Interface for complex tags. This includes UDTs and Tag expressions.
 * Expressions are a form of UDT that include a statement and an expected value "type".
 */
public interface MutableComplexTag extends ComplexTag {

    /**
     * Sets this tag's simple name. Unlike the member methods below, it takes a single name rather
     * than a fully qualified path.
     */
    public void setName(String newName);
    /**
     * Adds a member.
     * @param path fully qualified path to the new member
     * @param tag a tag that describes the member.
     * @return the resulting members
     */
    public List<Member> addMember(String path, Tag tag);

    /**
     * Removes a member.
     * @param path fully qualified path to the member to remove
     */
    public void removeMember(String path);
}
