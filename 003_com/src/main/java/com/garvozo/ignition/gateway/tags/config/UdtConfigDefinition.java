/*
 * A tag configuration definition that can also hold nested member definitions, so definitions form
 * a tree. The member list is created lazily on the first addMember call.
 */
package com.garvozo.ignition.gateway.tags.config;

import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Expresses how to configure a UDT type or similar recursive structure.
 * <p></p>
 * Members of this UDT are presented in {@link #getMembers()}.
 */
public class UdtConfigDefinition extends TagConfigDefinition {

    /**
     * Stays null until the first addMember call, so a definition with no members allocates no
     * list. Reads go through getMembers, which covers the null case.
     */
    private List<TagConfigDefinition> members;

    public UdtConfigDefinition(NodeId id, TagObjectType type) {
        super(id);
        // Stores the type under TagType in the fresh property set that the one-argument parent
        // constructor creates.
        getConfig().set(WellKnownTagProps.TagType, type);
    }

    public UdtConfigDefinition(NodeId id, BoundPropertySet config) {
        // Passes no folder and rank 0, so the definition sits at the provider root.
        this(id, null, config, 0);
    }

    public UdtConfigDefinition(NodeId id, NodeId folder, BoundPropertySet config, int rank) {
        super(id, folder, config, rank);
    }

    public List<TagConfigDefinition> getMembers() {
        // With no members this returns an empty list that rejects additions. Otherwise it returns
        // the internal list itself, so changes made through it change this definition.
        return members == null ? Collections.emptyList() : this.members;
    }

    public void addMember(TagConfigDefinition memberDef) {
        if (members == null) {
            this.members = new ArrayList<>();
        }
        members.add(memberDef);
    }

    @Override
    public String toString() {
        // Prints the member count, not the members. Two added members print as members=2.
        return String.format("Udt[id=%s, members=%s, config=%s, folder=%s]",
            id,
            members == null ? 0 : members.size(),
            config,
            folder);
    }
}
